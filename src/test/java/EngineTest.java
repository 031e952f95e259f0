/*
 * JUnit tests of the engine pieces: the record store with the byte helpers, text wrapping in a
 * TextBox, sprite loop counting and the bit-stream map reader. Tests that need the display start
 * the emulated phone through Phone.boot. The map test writes its own map file beside the resources
 * and reads it through a BaseCanvas subclass that logs each callback in order.
 */
import static org.junit.Assert.*;

import java.io.FileOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class EngineTest {

	@Test
	public void recordsRoundTripAndAMissingRecordIsNull() {
		Phone.boot();
		BaseCanvas.writeBuffer = new byte[64];
		BaseCanvas.writeOffset = 0;
		// A non-ASCII letter checks that chars are stored in two bytes each, not one.
		BaseCanvas.writeString("Näme");
		BaseCanvas.writeInt(-123456);
		Phone.screen.writeRecord(3, BaseCanvas.writeBuffer);
		// Expects fewer than ten records in the store, so slot 9 reads as null.
		assertNull(Phone.screen.readRecord(9));
		BaseCanvas.readBuffer = Phone.screen.readRecord(3);
		BaseCanvas.readOffset = 0;
		assertEquals("Näme", BaseCanvas.readString());
		assertEquals(-123456, BaseCanvas.readInt());
	}

	@Test
	public void textWrapsAtWordsToTheWidthAndAtNewLines() {
		Phone.boot();
		BitmapFont font = BitmapFont.create(Resources.loadImageData(0x2401));
		TextBox box = new TextBox(null);
		int width = font.stringWidth("aaa bbb");
		// Expected lines: "aaa bbb", "ccc", the long word alone (wider than the limit), then "d"
		// after the explicit new line; the box width becomes the long word's width.
		box.setText(font, "aaa bbb ccc averyverylongword\nd", width);
		assertEquals(4, box.getLineCount());
		assertEquals(font.stringWidth("averyverylongword"), box.getWidth());
		box.setText(font, "aaa bbb", width);
		assertEquals(1, box.getLineCount());
	}

	@Test
	public void aSpriteEndsAfterItsLoopsAndAnEndlessOneNever() {
		SpriteSet set = new SpriteSet(2);
		set.loops = new byte[] { 2, -1 };
		set.frames = new byte[][] { { 0, 1 }, { 0 } };
		set.times = new short[][] { { 100, 100 }, { 100 } };
		Sprite sprite = new Sprite(set);
		// Loop one lasts 200 ms: 150 ms is inside it, and 250 ms in total finishes it, leaving 1
		// of 2 loops.
		assertTrue(sprite.update(150));
		assertTrue(sprite.update(100));
		assertEquals(1, sprite.getRemainingLoops());
		// At 450 ms the second loop has ended, so update returns false and stays false afterwards.
		assertFalse(sprite.update(200));
		assertEquals(0, sprite.getRemainingLoops());
		assertFalse(sprite.update(100));
		sprite.setAnimation(1);
		assertTrue(sprite.update(100000));
		assertEquals(-1, sprite.getRemainingLoops());
	}

	// a map's bit stream read back through the loader's callbacks
	@Test
	public void theMapReaderReadsBitsMostSignificantFirstInItsOrder() throws IOException {
		Phone.boot();
		// Header total 2, image 0x1234, 8x9 tiles, 2 columns by 1 row; "10" are the solid bits for
		// tiles 1 and 2; tiles 1 and 2; one property (5, 3); one object of kind 12 at 16,0 with
		// three extra bits "101"; then the start values 4, 5 and 90.
		String bits = bits(2, 16) + bits(0x1234, 16) + bits(8, 16) + bits(9, 16) + bits(2, 16) + bits(1, 16)
				+ "10" + bits(1, 8) + bits(2, 8) + bits(1, 8) + bits(5, 8) + bits(3, 16)
				+ bits(1, 16) + bits(12, 8) + bits(16, 16) + bits(0, 16) + "101" + bits(4, 16) + bits(5, 16)
				+ bits(90, 16);
		byte[] data = new byte[(bits.length() + 7) / 8];
		for (int i = 0; i < bits.length(); i++) {
			// Packs the characters most significant bit first; the last byte is padded with zero
			// bits.
			data[i / 8] |= (bits.charAt(i) - '0') << 7 - i % 8;
		}
		// Writes the map as res/7ff0 in the same folder as res/800, so Resources.readAll(0x7ff0)
		// finds it; 0x7ff0 is 32752 in the log.
		FileOutputStream out = new FileOutputStream(getClass().getResource("/res/800").getPath().replace("800", "7ff0"));
		out.write(data);
		out.close();
		Recorder map = new Recorder();
		map.loadMap(0x7ff0);
		assertEquals("init 32752 2 4660 8 9 2 1; solid 1 true; solid 2 false; create 2 1; tile 0 0 1;"
				+ " tile 1 0 2; property 5 3; object 12 16 0 5; start 4 5 90; ", map.log.toString());
	}

	static String bits(int value, int count) {
		String s = "";
		for (int i = count - 1; i >= 0; i--) {
			s += value >> i & 1;
		}
		return s;
	}

	static class Recorder extends BaseCanvas {
		StringBuffer log = new StringBuffer();

		Recorder() {
			super(Phone.midlet);
		}

		public void update() {
		}

		public void drawState(Graphics g) {
		}

		public void initMap(int mapId, int total, int imageId, int tileWidth, int tileHeight, int columns, int rows) {
			log.append("init " + mapId + " " + total + " " + imageId + " " + tileWidth + " " + tileHeight + " "
					+ columns + " " + rows + "; ");
		}

		public void setSolid(int mapId, int tile) {
			// Consumes the solid bit itself, as loadMap expects of setSolid.
			log.append("solid " + tile + " " + readBoolean() + "; ");
		}

		public void createMap(int columns, int rows) {
			log.append("create " + columns + " " + rows + "; ");
		}

		public void setTile(int i, int j, int tileNo) {
			log.append("tile " + i + " " + j + " " + tileNo + "; ");
		}

		public void setMapProperty(int condition, int value) {
			log.append("property " + condition + " " + value + "; ");
		}

		public void placeObject(int kind, int px, int py) {
			// Reads the three extra bits that follow the object, 101 giving 5.
			log.append("object " + kind + " " + px + " " + py + " " + readBits(3) + "; ");
		}

		public void readPlayerStart(int mapId) {
			// A zero-bit read returns 0 without moving the cursor, so the three 16-bit reads still
			// get 4, 5 and 90.
			readBits(0);
			log.append("start " + readBits(16) + " " + readBits(16) + " " + readBits(16) + "; ");
		}
	}
}
