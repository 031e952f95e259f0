/*
 * Drives the game's start-up and main menu through one emulator instance shared by all tests,
 * acting by taps, soft keys and key presses and checking the numeric screen state after each step.
 * The tests depend on each other and must run in name order. j01 records whether title music
 * started on a sound-on start, and j14 compares that with a sound-off start. j06 writes level 8's
 * score and name to the record store, j07 ends the MIDlet, and j13 restarts it and expects those
 * values to come back. Every other test returns to the menu, state 3, before it ends.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order is required: j13 needs the records written by j06 and the MIDlet ended by j07, and
 * j14 needs the field set in j01.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	/**
	 * Static so that j14, which runs after the restart, can still read the value captured on the
	 * first start.
	 */
	static boolean firstTitleMusic;

	@Test
	public void j01StartShowsSplashSoundQuestionTitleThenMenu() {
		Phone.menu();
		// Copied now because Phone.titleMusic is only rewritten when a later menu call passes the
		// sound question again.
		firstTitleMusic = Phone.titleMusic;
		// The full path "0 1 2 3" appears only if this first call found the game still in state 0.
		assertEquals("0 1 2 3", Phone.startPath);
		// Measured from when menu first saw state 0, so it can only be shorter than the real
		// splash.
		assertTrue("splash " + Phone.splashMillis, Phone.splashMillis > 5000);
	}

	@Test
	public void j02MainMenuMovesWithUpDownAndOpensByLskOrRow() {
		Phone.menu();
		// Two taps at (210,620) move the cursor down twice and one tap at (150,620) moves it back
		// up, so the expected values differ by exactly one.
		Phone.tap(210, 620);
		Phone.tap(210, 620);
		assertEquals(15, Phone.screen.menuCursor);
		Phone.tap(150, 620);
		assertEquals(14, Phone.screen.menuCursor);
		// LSK opens the highlighted row and reaches state 10, the same state that row 1 reaches in
		// j03.
		Phone.lsk();
		Phone.waitState(10);
		Phone.rsk();
		Phone.waitState(3);
		Phone.menuRow(4);
		Phone.waitState(11);
		Phone.rsk();
		Phone.waitState(3);
	}

	@Test
	public void j03HelpScrollsByArrowsAndKeysOneLineAPressAndRepeatsWhileHeld() {
		Phone.menu();
		Phone.menuRow(1);
		Phone.waitState(10);
		Phone.tap(210, 620);
		assertEquals(1, GameScreen.scrollIndex);
		Phone.key(Phone.screen.getKeyCode(Canvas.DOWN));
		assertEquals(2, GameScreen.scrollIndex);
		Phone.tap(150, 620);
		assertEquals(1, GameScreen.scrollIndex);
		// At least 35 lines leaves room for the held key and the held touch to scroll several
		// lines.
		assertTrue(GameScreen.itemCount >= 35);
		// held past the repeat delay, the key reads as pressed again each frame
		Phone.display().keyPressed(Phone.screen.getKeyCode(Canvas.DOWN));
		Phone.pause(1200);
		Phone.display().keyReleased(Phone.screen.getKeyCode(Canvas.DOWN));
		// A held key must scroll past 3, further than the single press that reached 2.
		assertTrue("" + GameScreen.scrollIndex, GameScreen.scrollIndex > 3);
		int held = GameScreen.scrollIndex;
		// Holding the upper arrow's touch point for the same time must scroll back by more than
		// one line.
		Phone.display().pointerPressed(150, 620);
		Phone.pause(1200);
		Phone.display().pointerReleased(150, 620);
		assertTrue(GameScreen.scrollIndex < held - 1);
		Phone.rsk();
		Phone.waitState(3);
	}

	@Test
	public void j04AboutScrollsAndGoesBack() {
		Phone.menu();
		Phone.menuRow(4);
		Phone.waitState(11);
		Phone.key(Phone.screen.getKeyCode(Canvas.DOWN));
		assertEquals(1, GameScreen.scrollIndex);
		Phone.rsk();
		Phone.waitState(3);
		// the right soft key itself goes back too
		Phone.menuRow(4);
		Phone.waitState(11);
		Phone.key(-7);
		Phone.waitState(3);
	}

	@Test
	public void j05OptionsTogglesSoundAndResetsScoresOnYesOnly() {
		Phone.menu();
		// A nonzero score lets the test show that answering no keeps it.
		GameScreen.levelScores[3] = 77;
		Phone.menuRow(2);
		Phone.waitState(9);
		// (180,360) toggles musicOn, so two taps leave sound on as it was.
		Phone.tap(180, 360);
		assertFalse(GameScreen.musicOn);
		Phone.tap(180, 360);
		assertTrue(GameScreen.musicOn);
		Phone.tap(180, 390);
		Phone.waitState(8);
		Phone.rsk();
		Phone.waitState(3);
		assertEquals(77, GameScreen.levelScores[3]);
		Phone.menuRow(2);
		Phone.waitState(9);
		Phone.tap(180, 390);
		Phone.waitState(8);
		// Confirming the reset lands in state 31, the same state that menu row 3 opens in j06.
		Phone.lsk();
		Phone.waitState(31);
		for (int i = 0; i < 12; i++) {
			assertEquals(0, GameScreen.levelScores[i]);
		}
		Phone.rsk();
		Phone.waitState(3);
	}

	@Test
	public void j06HighScoresListsTheChosenGameFromTheRecordStore() {
		Phone.menu();
		GameScreen.levelScores[8] = 300;
		GameScreen.levelNames[8] = "ABCD";
		// Stores score 300 and name "ABCD" for level 8. The in-memory score is then zeroed, so
		// only a read from the store can bring 300 back.
		Phone.screen.loadOrSaveRecords(1);
		GameScreen.levelScores[8] = 0;
		Phone.menuRow(3);
		Phone.waitState(31);
		Phone.tap(180, 390);
		Phone.waitState(32);
		// Polled rather than asserted at once, because the read may finish after state 32 appears.
		Phone.waitFor("scores read", () -> GameScreen.levelScores[8] == 300);
		Phone.rsk();
		Phone.waitState(31);
		Phone.rsk();
		Phone.waitState(3);
	}

	@Test
	public void j07ExitAsksThenEndsTheMidlet() {
		Phone.menu();
		Phone.menuRow(5);
		Phone.waitState(12);
		Phone.rsk();
		Phone.waitState(3);
		Phone.menuRow(5);
		Phone.waitState(12);
		Phone.lsk();
		// The bridge's current MIDlet changes away from the attached one once this MIDlet has
		// ended.
		Phone.waitFor("the MIDlet ended", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != Phone.midlet);
	}

	@Test
	public void j13ProgressIsReadAtTheNextStart() {
		// Clears in-memory progress so the values checked after the restart can only come from the
		// store. State 0 also makes j14's menu call take the start path again.
		GameScreen.memoryUnlockedLevels = 0;
		GameScreen.levelScores[8] = 0;
		GameScreen.levelNames[8] = "";
		GameScreen.screenState = 0;
		((org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator()).initMIDlet(true);
		Phone.waitFor("a new start", () -> org.microemu.MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
		// Rebinds Phone.midlet and Phone.screen to the new instance, since the old one ended in
		// j07.
		Phone.attach();
		assertEquals(1, GameScreen.memoryUnlockedLevels);
		assertEquals(300, GameScreen.levelScores[8]);
		assertEquals("ABCD", GameScreen.levelNames[8]);
	}

	@Test
	public void j14TitleMusicPlaysOnlyWhenSoundIsOn() {
		Phone.menu(false);
		assertTrue(firstTitleMusic);
		assertFalse(Phone.titleMusic);
	}
}
