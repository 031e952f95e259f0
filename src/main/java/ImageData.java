/*
 * Wraps a source rectangle of a shared image plus a placement offset, so drawing at (dx, dy) puts
 * the piece at offset plus (dx, dy), always anchored top-left.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/* One piece of a PNG (its source rectangle) with its placement offset. */
public class ImageData {
	private Image image;
	private int x;
	private int y;
	private int width;
	private int height;
	private int offsetX;
	private int offsetY;

	public ImageData(Image image, int x, int y, int width, int height, int offsetX, int offsetY) {
		this.image = image;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

	/**
	 * drawRegion turns the region itself, so offsetX and offsetY are added unturned.
	 */
	public void draw(Graphics g, int dx, int dy, int transform) {
		g.drawRegion(image, x, y, width, height, transform, offsetX + dx, offsetY + dy,
				Graphics.TOP | Graphics.LEFT);
	}

	public void paint(Graphics g) {
		draw(g, 0, 0, 0);
	}

	/**
	 * Only the horizontal extent swaps, since getHeight ignores any transform.
	 */
	public int getWidth(int transform) {
		// transforms 4..7 turn the piece by 90 degrees
		return transform >= Sprite.TRANS_MIRROR_ROT270 ? height : width;
	}

	public int getHeight() {
		return height;
	}
}
