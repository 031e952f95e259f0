/*
 * Draws strings left to right by taking one image piece per character and moving x on by that
 * piece's width. Measuring uses the same lookup, so measured and drawn widths agree. Characters
 * below 32, or past the end of the table, fall back to the '?' glyph.
 */
import javax.microedition.lcdui.Graphics;

/* A font drawn from images: glyph i is the character 32 + i. */
public class BitmapFont {
	private ImageData[] glyphs;

	public static BitmapFont create(ImageData[] glyphs) {
		BitmapFont font = new BitmapFont();
		font.setImages(glyphs);
		return font;
	}

	public void setImages(ImageData[] glyphs) {
		this.glyphs = glyphs;
	}

	private ImageData glyph(char c) {
		return c >= 32 && c - 32 < glyphs.length ? glyphs[c - 32] : glyphs['?' - 32];
	}

	/**
	 * Only the horizontal anchor bits are read: HCENTER with a width of 40 at x 100 starts drawing
	 * at 80, and RIGHT starts at 60.
	 */
	public void drawString(Graphics g, String str, int x, int y, int anchor) {
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= stringWidth(str) / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= stringWidth(str);
		}
		for (int i = 0; i < str.length(); i++) {
			ImageData piece = glyph(str.charAt(i));
			piece.draw(g, x, y, 0);
			x += piece.getWidth(0);
		}
	}

	public int stringWidth(String str) {
		return substringWidth(str, 0, str.length());
	}

	public int substringWidth(String str, int offset, int length) {
		int width = 0;
		for (int i = offset; i < offset + length; i++) {
			width += glyph(str.charAt(i)).getWidth(0);
		}
		return width;
	}

	public int stringHeight(String str) {
		return glyphs[0].getHeight();
	}
}
