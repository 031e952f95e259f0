/*
 * Splits text at newlines and greedily packs each paragraph's space-separated words into lines no
 * wider than maxWidth, measured with a BitmapFont, keeping the widest line's width. draw stacks
 * the lines by the font's height, centring each within that widest width under HCENTER. setText
 * must run before draw or any size query, because it sets the font.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/* Text wrapped at word boundaries to a width; a newline starts a new line. */
public class TextBox {
	private BitmapFont font;
	private Vector lines = new Vector();
	private int width;

	public TextBox(BaseCanvas canvas) {
	}

	public void setText(BitmapFont font, String text, int maxWidth) {
		this.font = font;
		lines.removeAllElements();
		width = 0;
		int start = 0;
		// The <= lets empty text, or a trailing newline, produce one final empty line.
		while (start <= text.length()) {
			int newline = text.indexOf('\n', start);
			int end = newline < 0 ? text.length() : newline;
			wrap(text.substring(start, end), maxWidth);
			start = end + 1;
		}
	}

	private void wrap(String paragraph, int maxWidth) {
		String line = "";
		int i = 0;
		while (i < paragraph.length()) {
			int space = paragraph.indexOf(' ', i);
			String word = paragraph.substring(i, space < 0 ? paragraph.length() : space);
			i = space < 0 ? paragraph.length() : space + 1;
			String joined = line.length() == 0 ? word : line + " " + word;
			// A single word wider than maxWidth still gets a line of its own, because a break is
			// made only when the line already holds a word.
			if (line.length() > 0 && font.stringWidth(joined) > maxWidth) {
				addLine(line);
				line = word;
			} else {
				line = joined;
			}
		}
		addLine(line);
	}

	private void addLine(String line) {
		lines.addElement(line);
		width = Math.max(width, font.stringWidth(line));
	}

	public void draw(Graphics g, int x, int y, int anchor) {
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			int lineX = (anchor & Graphics.HCENTER) != 0 ? x + (width - font.stringWidth(line)) / 2 : x;
			font.drawString(g, line, lineX, y + i * getLineHeight(), Graphics.TOP | Graphics.LEFT);
		}
	}

	public int getWidth() {
		return width;
	}

	public int getLineHeight() {
		return font.stringHeight("A");
	}

	public int getLineCount() {
		return lines.size();
	}
}
