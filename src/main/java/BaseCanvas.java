/*
 * Runs a fixed-rate game loop on its own thread, turns key presses into per-frame bit masks, keeps
 * byte records in a record store and reads maps as bit streams, leaving the game itself to a
 * subclass through abstract callbacks. onStateChange(0) starts the thread; each frame it times the
 * last frame, calls update, then repaints and waits for the paint before sleeping. Key callbacks
 * from the UI thread and updateKeys share the masks under the object lock. readBuffer and
 * writeBuffer, with their offsets, are static cursors that the caller sets before using the read
 * and write helpers.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/*
 * The engine under GameScreen: the game loop, the key and touch state, the record store
 * and the map reader.
 *
 * A map (res/<id in hex>) is a bit stream, most significant bit first:
 * 16 bits each: tile kinds T, tile-sheet image id, tile width, tile height, columns C, rows R;
 * T bits: solid flag of tile 1..T;
 * C x R tiles of 8 bits, column by column;
 * 8 bits count of properties, each 8 bits condition and 16 bits value;
 * 16 bits count of objects, each 8 bits kind, 16 bits x and y in pixels, then the kind's own fields;
 * last the player start (read by readPlayerStart).
 */
public abstract class BaseCanvas extends Canvas implements Runnable {
	/**
	 * Each read helper advances readOffset past the bytes it consumes, so consecutive calls read
	 * consecutive fields.
	 */
	public static byte[] readBuffer;
	public static int readOffset;
	public static byte[] writeBuffer;
	public static int writeOffset;

	private MIDlet midlet;
	private Thread loop;
	private volatile boolean running;
	private int frameDelay = 70;
	private int keyRepeatDelay = 700;
	private int frameDelta;
	private long frameStart;
	private int frameNumber;
	/**
	 * Frame at which updateKeys last ran; starting at -1 lets the first call always run.
	 */
	private int keysFrame = -1;

	// one bit per key index
	private int keysPending;
	private int keysHeld;
	private int keysPressed;
	/**
	 * Time of the latest press for each key bit, used for key repeat.
	 */
	private long[] keyTimes = new long[32];

	/**
	 * Set only while loadMap runs and cleared at its end, so readBits works only inside the map
	 * callbacks.
	 */
	private byte[] mapBits;
	private int mapBitOffset;

	public BaseCanvas(MIDlet midlet) {
		this.midlet = midlet;
		setFullScreenMode(true);
	}

	public abstract void update();

	public abstract void drawState(Graphics g);

	public abstract void initMap(int mapId, int total, int imageId, int tileWidth,
			int tileHeight, int columns, int rows);

	public abstract void setSolid(int mapId, int tile);

	public abstract void createMap(int columns, int rows);

	public abstract void setTile(int i, int j, int tileNo);

	public abstract void setMapProperty(int condition, int value);

	public abstract void placeObject(int kind, int px, int py);

	public abstract void readPlayerStart(int mapId);

	/**
	 * Only events 0 and 3 act here; event 3 ends the MIDlet only while the loop is running, so a
	 * second event 3 does nothing.
	 */
	public void onStateChange(int event) {
		if (event == 0) {
			running = true;
			frameStart = System.currentTimeMillis();
			loop = new Thread(this);
			loop.start();
		} else if (event == 3 && running) {
			running = false;
			midlet.notifyDestroyed();
		}
	}

	public void requestExit(int event) {
		onStateChange(event);
	}

	public void run() {
		while (running) {
			long now = System.currentTimeMillis();
			// On the first frame this measures from the moment onStateChange(0) set frameStart.
			frameDelta = (int) (now - frameStart);
			frameStart = now;
			frameNumber++;
			update();
			repaint();
			// Blocks until the paint is done, so drawState never overlaps the next update.
			serviceRepaints();
			// Sleeps what is left of frameDelay, at least 1 ms: with 70 ms frames and 50 ms of
			// work it sleeps 20 ms, and with 90 ms of work it sleeps 1.
			long rest = frameDelay - (System.currentTimeMillis() - now);
			try {
				Thread.sleep(rest > 1 ? rest : 1);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	protected void paint(Graphics g) {
		drawState(g);
	}

	public void setFrameDelay(int ms) {
		frameDelay = ms;
	}

	public void setKeyRepeatDelay(int ms) {
		keyRepeatDelay = ms;
	}

	public int getFrameDelta() {
		return frameDelta;
	}

	public int getScreenWidth() {
		return getWidth();
	}

	public int getScreenHeight() {
		return getHeight();
	}

	// ---------------- keys and touch ----------------

	private int keyIndex(int keyCode) {
		// Maps a key code to a bit index, or -1 to ignore it: -6 and -7 go to 27 and 29, digits to
		// 16..25, pound to 3, star to 10, and the MIDP game actions keep their values (UP 1, LEFT
		// 2, RIGHT 5, DOWN 6, FIRE 8), so no two keys share a bit.
		if (keyCode == -6) {
			return 27;
		}
		if (keyCode == -7) {
			return 29;
		}
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			return 16 + keyCode - KEY_NUM0;
		}
		if (keyCode == KEY_POUND) {
			return 3;
		}
		if (keyCode == KEY_STAR) {
			return 10;
		}
		int action = getGameAction(keyCode);
		if (action == UP || action == LEFT || action == RIGHT || action == DOWN || action == FIRE) {
			return action;
		}
		return -1;
	}

	protected synchronized void keyPressed(int keyCode) {
		int k = keyIndex(keyCode);
		if (k >= 0) {
			// Recording the press in keysPending as well lets a tap that is released before the
			// next frame still count once.
			keysPending |= 1 << k;
			keysHeld |= 1 << k;
			keyTimes[k] = System.currentTimeMillis();
		}
	}

	protected synchronized void keyReleased(int keyCode) {
		int k = keyIndex(keyCode);
		if (k >= 0) {
			keysHeld &= ~(1 << k);
		}
	}

	protected void pointerPressed(int x, int y) {
		TouchRegistry.press(x, y);
	}

	protected void pointerReleased(int x, int y) {
		TouchRegistry.release();
	}

	// takes in the keys and touches since the last frame, once a frame
	public synchronized void updateKeys() {
		// Runs once per frame however often it is called, so a second call in the same frame can't
		// wipe the presses taken in by the first.
		if (keysFrame == frameNumber) {
			return;
		}
		keysFrame = frameNumber;
		long now = System.currentTimeMillis();
		keysPressed = keysPending;
		keysPending = 0;
		for (int k = 0; k < 32; k++) {
			// A key held longer than keyRepeatDelay counts as pressed on every later frame: at 700
			// ms, a key pressed at t=0 fires again on each frame after t=700.
			if ((keysHeld & 1 << k) != 0 && now - keyTimes[k] > keyRepeatDelay) {
				keysPressed |= 1 << k;
			}
		}
		TouchRegistry.update(now, keyRepeatDelay);
	}

	public synchronized void resetKeys() {
		keysPressed = 0;
	}

	public boolean isKeyPressed(byte k) {
		return (keysPressed & 1 << k) != 0;
	}

	public boolean isAnyKeyPressed() {
		return keysPressed != 0;
	}

	// ---------------- record store ----------------

	public byte[] readRecord(int id) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("Games", true);
			// Record ids start at 1, so slot id is record id+1; a store with id or fewer records
			// has no such slot and yields null.
			if (store.getNumRecords() <= id) {
				return null;
			}
			return store.getRecord(id + 1);
		} catch (Exception e) {
			return null;
		} finally {
			close(store);
		}
	}

	// true once the record is stored
	public boolean writeRecord(int id, byte[] data) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("Games", true);
			// Pads the store with empty records until slot id exists, so setRecord can replace it.
			while (store.getNumRecords() <= id) {
				store.addRecord(null, 0, 0);
			}
			store.setRecord(id + 1, data, 0, data.length);
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			close(store);
		}
	}

	private void close(RecordStore store) {
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	public static int readInt() {
		int v = 0;
		for (int i = 0; i < 4; i++) {
			// Big-endian; masking each byte with 0xff stops sign extension, so the bytes FF FF FF
			// FE give -2.
			v = v << 8 | readBuffer[readOffset++] & 0xff;
		}
		return v;
	}

	public static String readString() {
		// A 16-bit length, then each char as two big-endian bytes, as writeString lays them out;
		// "ab" is 00 02 00 61 00 62.
		int length = (readBuffer[readOffset++] & 0xff) << 8 | readBuffer[readOffset++] & 0xff;
		char[] chars = new char[length];
		for (int i = 0; i < length; i++) {
			chars[i] = (char) ((readBuffer[readOffset++] & 0xff) << 8 | readBuffer[readOffset++] & 0xff);
		}
		return new String(chars);
	}

	public static void writeInt(int v) {
		// Writes four bytes, high byte first; the buffer must have room from writeOffset on.
		for (int i = 24; i >= 0; i -= 8) {
			writeBuffer[writeOffset++] = (byte) (v >> i);
		}
	}

	public static void writeString(String s) {
		writeBuffer[writeOffset++] = (byte) (s.length() >> 8);
		writeBuffer[writeOffset++] = (byte) s.length();
		for (int i = 0; i < s.length(); i++) {
			writeBuffer[writeOffset++] = (byte) (s.charAt(i) >> 8);
			writeBuffer[writeOffset++] = (byte) s.charAt(i);
		}
	}

	// ---------------- maps ----------------

	public int readBits(int count) {
		int v = 0;
		for (int i = 0; i < count; i++) {
			// Bit number mapBitOffset sits in byte offset>>3 at shift 7-(offset&7); offset 10
			// reads bit 5 of byte 1. A count of 0 returns 0 and moves nothing.
			int bit = mapBits[mapBitOffset >> 3] >> (7 - (mapBitOffset & 7)) & 1;
			v = v << 1 | bit;
			mapBitOffset++;
		}
		return v;
	}

	public boolean readBoolean() {
		return readBits(1) == 1;
	}

	public void loadMap(int id) {
		mapBits = Resources.readAll(id);
		mapBitOffset = 0;
		int total = readBits(16);
		int imageId = readBits(16);
		int tileWidth = readBits(16);
		int tileHeight = readBits(16);
		int columns = readBits(16);
		int rows = readBits(16);
		initMap(id, total, imageId, tileWidth, tileHeight, columns, rows);
		// Only the tile index is passed; the callback itself must read that tile's solid bit, or
		// every later field is read from the wrong position.
		for (int i = 1; i <= total; i++) {
			setSolid(id, i);
		}
		createMap(columns, rows);
		// The row index j changes fastest, which matches the stream's column-by-column order.
		for (int i = 0; i < columns; i++) {
			for (int j = 0; j < rows; j++) {
				setTile(i, j, readBits(8));
			}
		}
		int properties = readBits(8);
		for (int i = 0; i < properties; i++) {
			int condition = readBits(8);
			setMapProperty(condition, readBits(16));
		}
		int count = readBits(16);
		for (int i = 0; i < count; i++) {
			// Arguments are evaluated left to right, so y is read after x; any fields of the kind
			// itself must be read inside placeObject.
			int kind = readBits(8);
			int x = readBits(16);
			placeObject(kind, x, readBits(16));
		}
		// loadMap does not read the stream to its end; readPlayerStart reads whatever follows.
		readPlayerStart(id);
		mapBits = null;
	}
}
