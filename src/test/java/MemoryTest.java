/*
 * End-to-end tests of the memory game in the emulated phone, driven through the Phone helper in
 * name order because unlocked boards, scores and names are static and persist. Private GameScreen
 * and Sprite fields are read by reflection: a tile counts as face up when its sprite's frame is 0,
 * and two tiles pair when their sprites play the same animation. board() enters a board and waits
 * until the preview of all tiles is over; pick() taps a tile's touch area.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MemoryTest {

	static Object get(Object owner, String name) {
		try {
			// A Sprite owner reads Sprite fields; any other owner, or null for static fields,
			// reads GameScreen fields.
			Field f = (owner instanceof Sprite ? Sprite.class : GameScreen.class).getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static Sprite[] tiles() {
		return (Sprite[]) get(Phone.screen, "tileSprites");
	}

	static boolean faceUp(int i) {
		return (Integer) get(tiles()[i], "frame") == 0;
	}

	// from the menu to the chosen board, past its intro and its preview
	static void board(int index) {
		Phone.chooseLevel(1, index);
		Phone.waitFor("the intro", () -> GameScreen.screenState == 28 && Phone.screen.introActive);
		Phone.tap(180, 480);
		// The preview is treated as finished once the last tile's sprite has no loops left.
		Phone.waitFor("the preview over", () -> tiles()[tiles().length - 1].getRemainingLoops() == 0);
	}

	static void pick(int i) {
		TouchArea area = (TouchArea) Phone.screen.tileButtons.elementAt(i);
		// Taps 28,36 inside the tile's area, away from its edges.
		Phone.tap(area.x + 28, area.y + 36);
	}

	// the tile that pairs with tile i, or -1
	static int partner(int i) {
		for (int j = 0; j < tiles().length; j++) {
			if (j != i && tiles()[j].getAnimation() == tiles()[i].getAnimation()) {
				return j;
			}
		}
		return -1;
	}

	@Test
	public void j11Board1PreviewsPairsStayMismatchesTurnBackAndWinningOpensBoard2() {
		Phone.menu();
		GameScreen.memoryUnlockedLevels = 1;
		GameScreen.levelScores[6] = 0;
		board(0);
		for (int i = 0; i < 4; i++) {
			assertFalse(faceUp(i));
		}
		// Picks tile 1 or 2, whichever is not tile 0's partner, to force a mismatch.
		int other = partner(0) == 1 ? 2 : 1;
		pick(0);
		assertTrue(faceUp(0));
		pick(other);
		assertTrue(faceUp(other));
		Phone.waitFor("the mismatch turned back", () -> !faceUp(0) && !faceUp(other));
		pick(0);
		pick(partner(0));
		// Waits long enough that a mismatch would already have turned back.
		Phone.pause(1000);
		assertTrue(faceUp(0) && faceUp(partner(0)));
		pick(other);
		pick(partner(other));
		Phone.waitState(30);
		Phone.lsk();
		Phone.waitState(27);
		// Expected score: 200 for each of the two pairs plus 50 for each bonus unit left.
		assertEquals(2 * 200 + 50 * (Integer) get(null, "bonusCount"), GameScreen.levelScores[6]);
		assertEquals(GameScreen.nameText, GameScreen.levelNames[6]);
		assertEquals(2, GameScreen.memoryUnlockedLevels);
		Phone.lsk();
		// Board 2 is recognised by its 9 tiles.
		Phone.waitFor("board 2", () -> GameScreen.screenState == 28 && Phone.screen.introActive && tiles().length == 9);
		Phone.tap(180, 480);
		Phone.quitFromPlay();
		Phone.menuRow(3);
		Phone.waitState(31);
		GameScreen.levelNames[6] = "";
		// The memory game's name is read back from the second row, lower than the Jungle row
		// tapped in JungleTest.
		Phone.tap(180, 390);
		Phone.waitFor("the name read back", () -> GameScreen.nameText.equals(GameScreen.levelNames[6]));
		Phone.rsk();
		Phone.waitState(31);
		Phone.rsk();
		Phone.waitState(3);
	}

	@Test
	public void j08TheSixthBoardIsChosenByTouchingItsRow() {
		Phone.menu();
		GameScreen.memoryUnlockedLevels = 6;
		Phone.levelList(1);
		// The sixth row is touched directly; a 24-tile board confirms which board opened.
		Phone.tap(180, 485);
		Phone.waitFor("board 6", () -> GameScreen.screenState == 28 && Phone.screen.introActive && tiles().length == 24);
		Phone.tap(180, 480);
		Phone.quitFromPlay();
	}

	// the first name is edited at its second letter; the next one starts again at the first, with A
	@Test
	public void j10EachNewNameStartsAtItsFirstLetter() {
		Phone.menu();
		String[] names = { "ABAA", "BAAA" };
		for (int n = 0; n < 2; n++) {
			GameScreen.levelScores[6] = 0;
			board(0);
			Phone.cheat();
			Phone.waitState(30);
			if (n == 0) {
				// Only the first name moves to the second letter before the letter tap.
				Phone.tap(300, 350);
			}
			Phone.tap(180, 250);
			// Expected "ABAA" after a move and one tap, and "BAAA" from one tap alone, so each new
			// name starts at its first letter again.
			assertEquals(names[n], GameScreen.nameText);
			Phone.lsk();
			Phone.waitState(27);
			Phone.rsk();
			Phone.waitState(3);
		}
	}

	@Test
	public void j11ABoardIsLostWhenTheBonusRunsOutAndRetried() {
		board(0);
		// Without picks, the bonus runs down to 0 and the board is lost.
		Phone.waitState(26);
		assertEquals(0, get(null, "bonusCount"));
		Phone.lsk();
		Phone.waitFor("the board again", () -> GameScreen.screenState == 28 && Phone.screen.introActive);
		Phone.tap(180, 480);
		Phone.quitFromPlay();
	}

	@Test
	public void j12PauseResumesTheBoard() {
		board(0);
		Phone.tap(330, 625);
		Phone.waitState(13);
		Phone.tap(180, 360);
		Phone.waitState(28);
		pick(0);
		// After resuming, a pick is expected to work as before the pause.
		assertTrue(faceUp(0));
		Phone.quitFromPlay();
	}

	@Test
	public void j15Board6WonLeadsToTheFinalScreen() {
		Phone.menu();
		GameScreen.memoryUnlockedLevels = 6;
		GameScreen.levelScores[11] = 999999;
		board(5);
		Phone.cheat();
		Phone.waitState(27);
		Phone.tap(180, 320);
		Phone.waitState(29);
		Phone.tap(180, 320);
		Phone.waitState(3);
	}

	@Test
	public void everyBoardIsDealtInPairsWithTheCentreTileAloneOnOddBoards() {
		int[] sizes = { 4, 9, 12, 16, 20, 24 };
		Phone.menu();
		GameScreen.memoryUnlockedLevels = 6;
		for (int b = 0; b < 6; b++) {
			board(b);
			assertEquals(sizes[b], tiles().length);
			int centres = 0;
			for (int i = 0; i < tiles().length; i++) {
				// Animation 12 is used only for the single centre tile on odd-sized boards.
				if (tiles()[i].getAnimation() == 12) {
					centres++;
					assertEquals(tiles().length / 2, i);
				} else {
					int j = partner(i);
					assertTrue(j >= 0);
					for (int k = 0; k < tiles().length; k++) {
						// Each paired tile is expected to share its animation with exactly one
						// other tile.
						assertTrue(k == i || k == j || tiles()[k].getAnimation() != tiles()[i].getAnimation());
					}
				}
			}
			assertEquals(sizes[b] % 2, centres);
			Phone.quitFromPlay();
		}
	}

	@Test
	public void aMatchedTileIsNotPickedAgain() {
		board(0);
		pick(0);
		pick(partner(0));
		Phone.pause(1000);
		pick(0);
		// Tapping an already matched tile is expected to leave no first pick pending.
		assertFalse((Boolean) get(null, "hasFirstPick"));
		pick(partner(0));
		assertFalse((Boolean) get(null, "hasFirstPick"));
		Phone.quitFromPlay();
	}
}
