/*
 * Boots the game once per JVM in MicroEmulator's headless runner on a resizable 360×640 device.
 * The helpers press touch points and keys through the display, then poll the static
 * GameScreen.screenState until an expected number appears. midlet and screen are shared static
 * state set by attach, so boot, reached through menu, must run before any tap or key. Coordinates
 * are fixed points on that screen: soft keys sit at the bottom corners and menu rows are 30 pixels
 * apart from y 300. menu also records the start path, the splash time and whether title music is
 * playing.
 */
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/* The game running in MicroEmulator, booted once per JVM, driven by touches and keys. */
public class Phone {
	public static MIDlet midlet;
	public static GameScreen screen;
	public static String startPath = "";
	public static long splashMillis;
	public static boolean titleMusic;

	/**
	 * Synchronized together with the null check, so concurrent callers start at most one emulator.
	 */
	public static synchronized void boot() {
		if (midlet == null) {
			Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "360", "640", "GameMIDlet" });
			attach();
		}
	}

	public static void attach() {
		midlet = MIDletBridge.getCurrentMIDlet();
		// The MIDlet sets its Displayable after start-up, so this polls for it; the cast then
		// relies on that screen being a GameScreen.
		waitFor("the game shown", () -> Display.getDisplay(midlet).getCurrent() != null);
		screen = (GameScreen) Display.getDisplay(midlet).getCurrent();
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	public static void waitFor(String what, BooleanSupplier condition) {
		// Gives up after 20 seconds, polling every 20 ms, and names the state that was current
		// when time ran out.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " (state " + GameScreen.screenState + ")");
			}
			pause(20);
		}
	}

	public static void waitState(int state) {
		waitFor("state " + state, () -> GameScreen.screenState == state);
	}

	public static void pause(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	// a touch, then time for the game to take it in
	public static void tap(int x, int y) {
		display().pointerPressed(x, y);
		display().pointerReleased(x, y);
		pause(250);
	}

	public static void key(int keyCode) {
		display().keyPressed(keyCode);
		display().keyReleased(keyCode);
		pause(250);
	}

	public static void lsk() {
		// (40,600) is the lower-left corner and (320,600) in rsk is the lower-right corner.
		tap(40, 600);
	}

	public static void rsk() {
		tap(320, 600);
	}

	// from the start (answering the sound question) or from the menu itself
	public static void menu(boolean sound) {
		boot();
		if (GameScreen.screenState == 0) {
			long start = System.currentTimeMillis();
			waitState(1);
			splashMillis = System.currentTimeMillis() - start;
			// Resets the path here; a call that begins at the menu leaves the previous path
			// unchanged.
			startPath = "0 1";
		}
		if (GameScreen.screenState == 1) {
			if (sound) {
				lsk();
			} else {
				rsk();
			}
			waitState(2);
			// True only if sound is on and channel 0 holds a player in STARTED state at the moment
			// state 2 appears.
			titleMusic = GameScreen.musicOn && ((SoundPlayer) sound()).channels[0] != null
					&& ((SoundPlayer) sound()).channels[0].getState() == javax.microedition.media.Player.STARTED;
			startPath += " 2";
			tap(180, 320);
			waitState(3);
			startPath += " 3";
		}
		// Also covers calls that began at the menu, where neither branch runs.
		waitState(3);
	}

	public static void menu() {
		menu(true);
	}

	static SoundManager sound() {
		try {
			// Reads the private static field by reflection; the cast to SoundPlayer in menu
			// assumes that implementation.
			java.lang.reflect.Field f = GameScreen.class.getDeclaredField("soundManager");
			f.setAccessible(true);
			return (SoundManager) f.get(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// the main menu's rows, 0 Play .. 5 Exit
	public static void menuRow(int row) {
		// Row 0 is at y 300 and each row adds 30, so row 4 (About) is at 420 and row 5 (Exit) is
		// at 450.
		tap(180, 300 + 30 * row);
	}

	// from the menu to a game's level list (0 Jungle, 1 Memory)
	public static void levelList(int game) {
		menu();
		menuRow(0);
		waitState(4);
		// Games are 40 pixels apart: Jungle is tapped at y 215 and Memory at y 255.
		tap(180, 215 + 40 * game);
		waitState(5);
	}

	// the game's level list, then the level at index
	public static void chooseLevel(int game, int index) {
		levelList(game);
		// Each tap moves down one entry, so index 2 takes two taps before LSK opens it.
		for (int i = 0; i < index; i++) {
			tap(210, 620);
		}
		lsk();
	}

	public static void quitFromPlay() {
		tap(330, 625);
		waitState(13);
		rsk();
		waitState(22);
		lsk();
		waitState(3);
	}

	// the cheat: *, 1, 3, 7
	public static void cheat() {
		// Char literals serve as key codes, matching MIDP's KEY_STAR (42) and KEY_NUM1 (49).
		int[] keys = { '*', '1', '3', '7' };
		for (int i = 0; i < keys.length; i++) {
			key(keys[i]);
		}
	}
}
