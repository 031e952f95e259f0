/*
 * Steps a frame index through one animation of a SpriteSet by elapsed milliseconds and draws that
 * frame's ImageData at the sprite's position. A set must be given before update or draw, since
 * setAnimation reads the set's loop counts.
 */
import javax.microedition.lcdui.Graphics;

/* Plays one animation of a SpriteSet at a position. */
public class Sprite {
	private SpriteSet set;
	private int animation;
	private int frame;
	private int elapsed;
	private int remainingLoops;
	private int x;
	private int y;

	public Sprite() {
	}

	public Sprite(SpriteSet set) {
		setSpriteSet(set);
	}

	public void setSpriteSet(SpriteSet set) {
		this.set = set;
		setAnimation(0);
	}

	public void setAnimation(int animation) {
		this.animation = animation;
		frame = 0;
		elapsed = 0;
		// A count of 0 makes update return false at once, and a negative count is never
		// decremented, so that animation repeats without end.
		remainingLoops = set.loops[animation];
	}

	public int getAnimation() {
		return animation;
	}

	// advances by ms; false once the animation has ended
	public boolean update(int ms) {
		if (remainingLoops == 0) {
			return false;
		}
		elapsed += ms;
		// One call can pass several frames: with three 100 ms frames and one loop, update(250)
		// reaches frame 2 with 50 ms left, and a further update(50) ends the loop and returns
		// false.
		while (elapsed >= set.times[animation][frame]) {
			elapsed -= set.times[animation][frame];
			if (frame + 1 < set.frames[animation].length) {
				frame++;
			} else if (remainingLoops > 0 && --remainingLoops == 0) {
				elapsed = 0;
				return false;
			} else {
				frame = 0;
			}
		}
		return true;
	}

	public int getRemainingLoops() {
		return remainingLoops;
	}

	public void setFrame(int frame) {
		this.frame = frame;
	}

	public int getFrameCount() {
		return set.frames[animation].length;
	}

	public void setX(int x) {
		this.x = x;
	}

	public void setY(int y) {
		this.y = y;
	}

	public void paint(Graphics g) {
		draw(g, 0, 0, 0);
	}

	public void draw(Graphics g, int dx, int dy, int transform) {
		set.getFrame(set.frames[animation][frame]).draw(g, x + dx, y + dy, transform);
	}
}
