/* A touch area that reads as pressed in the frame after a touch, and again while held. */
public class TouchButton extends TouchArea {
	public byte key;
	public String label;
	public int colour;
	public int pressedColour;
	private boolean pending;
	private boolean held;
	private boolean pressed;
	private long downTime;

	public TouchButton(BaseCanvas canvas, byte key, String label, int colour, int pressedColour,
			int width, int height) {
		super(width, height);
		this.key = key;
		this.label = label;
		this.colour = colour;
		this.pressedColour = pressedColour;
	}

	/**
	 * Pointer events arrive here while latch reads and clears pending; synchronizing both keeps a
	 * touch that arrives mid-latch from being dropped.
	 */
	public synchronized void touch(boolean down, long time) {
		if (down) {
			pending = true;
			downTime = time;
		}
		held = down;
	}

	public synchronized void latch(long now, int repeatDelay) {
		// With repeatDelay 300 and a touch at 1000, a latch at 1100 reads pressed, one at 1200
		// does not, and one at 1400 does again.
		pressed = pending || held && now - downTime > repeatDelay;
		pending = false;
	}

	public boolean isPressed() {
		return pressed;
	}

	public void reset() {
		pressed = false;
	}
}
