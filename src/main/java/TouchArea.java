/* A rectangle of the screen that a touch can press. */
public abstract class TouchArea {
	public int x;
	public int y;
	public int width;
	public int height;

	public TouchArea(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public boolean contains(int px, int py) {
		return px >= x && px < x + width && py >= y && py < y + height;
	}

	// a pointer went down on the area (true) or was lifted (false)
	public abstract void touch(boolean down, long time);

	// takes in the touches since the last frame
	public abstract void latch(long now, int repeatDelay);
}
