/*
 * Holds a TiledLayer and a scroll position. draw moves the layer by minus that position and
 * narrows the clip to a viewWidth by viewHeight box at the screen origin, then restores the
 * caller's clip. init must run before setCell or draw.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

/* The Jungle's tile map, seen through a view of the screen's size; drawn by MIDP's TiledLayer. */
public class TileMap {
	private TiledLayer layer;
	private int viewWidth;
	private int viewHeight;
	private int viewX;
	private int viewY;

	public static TileMap create(int viewWidth, int viewHeight) {
		TileMap map = new TileMap();
		map.viewWidth = viewWidth;
		map.viewHeight = viewHeight;
		return map;
	}

	public void init(int columns, int rows, Image image, int tileWidth, int tileHeight) {
		layer = new TiledLayer(columns, rows, image, tileWidth, tileHeight);
	}

	public void setCell(int column, int row, int tile) {
		layer.setCell(column, row, tile);
	}

	public void setView(int x, int y) {
		viewX = x;
		viewY = y;
	}

	public int getViewX() {
		return viewX;
	}

	public int getViewY() {
		return viewY;
	}

	public void draw(Graphics g) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.clipRect(0, 0, viewWidth, viewHeight);
		// A view at (32, 16) places the layer at (-32, -16), so map pixel (32, 16) lands at the
		// screen's top-left.
		layer.setPosition(-viewX, -viewY);
		layer.paint(g);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
}
