/*
 * End-to-end tests of the Jungle game, run in the emulated phone through the Phone helper: they
 * tap screen points, press soft keys and wait for GameScreen states. Static game state such as
 * unlocked levels, scores and names carries over from test to test, so the methods run in name
 * order. Many tests build their own scene: they enter a level's intro, replace its objects and the
 * player position through layout, start play, then move by tapping one of the four side points.
 * They check the results through GameScreen's fields and the entities' positions.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JungleTest {
	static final int UP = 0, DOWN = 1, LEFT = 2, RIGHT = 3;
	/**
	 * Tap points for up, down, left and right, indexed by the constants above.
	 */
	static final int[][] SIDES = { { 180, 150 }, { 180, 400 }, { 50, 340 }, { 310, 340 } };

	static GameScreen game() {
		return Phone.screen;
	}

	// from the menu to the chosen level's intro
	static void level(int index) {
		Phone.chooseLevel(0, index);
		Phone.waitState(33);
		// Taps repeatedly until the screen leaves state 33.
		while (GameScreen.screenState == 33) {
			Phone.tap(180, 320);
		}
		Phone.waitFor("the intro", () -> GameScreen.screenState == 28 && game().introActive);
	}

	static void play() {
		Phone.lsk();
		Phone.waitFor("play", () -> !game().introActive);
	}

	static void move(int side, int times) {
		for (int i = 0; i < times; i++) {
			Phone.tap(SIDES[side][0], SIDES[side][1]);
		}
	}

	static Entity thing(int type, int x, int y) {
		GameScreen g = game();
		// Indexed by entity type; types 6 and 7 and any type above 8 get no sprite.
		SpriteSet[] sets = { g.portalSprites, g.crystalSprites, g.dirtSprites, g.blockSprites, g.rockSprites,
				g.bombSprites, null, null, g.scoutSprites };
		SpriteSet set = type < sets.length ? sets[type] : null;
		// Type 5, the one with bombSprites, starts with timer -1; all others start with 0.
		return new Entity(x, y, (byte) type, (byte) (type == 5 ? -1 : 0), (byte) 0, set == null ? null : new Sprite(set));
	}

	// during the intro nothing moves: the test lays out the level's things, then play starts
	static void layout(int playerX, int playerY, Entity... things) {
		Vector objects = new Vector();
		for (int i = 0; i < things.length; i++) {
			objects.addElement(things[i]);
		}
		// The whole object list is replaced while the intro holds everything still, so play starts
		// with only these things.
		game().objects = objects;
		game().playerX = playerX;
		game().playerY = playerY;
		play();
	}

	static Entity at(int x, int y) {
		Vector objects = game().objects;
		for (int i = 0; i < objects.size(); i++) {
			Entity e = (Entity) objects.elementAt(i);
			if (e.x == x && e.y == y) {
				return e;
			}
		}
		return null;
	}

	@Test
	public void j08OnlyOpenLevelsCanBeChosen() {
		Phone.menu();
		// The menu is entered twice so the lowered unlock count is in effect when the level list
		// is built.
		GameScreen.jungleUnlockedLevels = 1;
		Phone.menu();
		Phone.menuRow(0);
		Phone.waitState(4);
		Phone.tap(180, 215);
		Phone.waitState(5);
		// Taps on rows of locked levels are expected to leave the selection at 0 and the screen in
		// state 5.
		Phone.tap(180, 360);
		Phone.tap(210, 620);
		assertEquals(0, GameScreen.selectedIndex);
		assertEquals(5, GameScreen.screenState);
		Phone.rsk();
		Phone.waitState(4);
		Phone.rsk();
		Phone.waitState(3);
	}

	@Test
	public void j09Level1WonByRealMovesAsksANameThatStandsInHighScoresAndOpensLevel2() {
		Phone.menu();
		GameScreen.jungleUnlockedLevels = 1;
		GameScreen.levelScores[0] = 0;
		level(0);
		play();
		// Three moves right are expected to deliver the level's crystal and open the portal.
		move(RIGHT, 3);
		Phone.waitFor("the crystal delivered", () -> game().portalOpen);
		assertEquals(1, game().crystalsDelivered);
		move(RIGHT, 1);
		move(DOWN, 11);
		Phone.waitState(30);
		// Edits the name with three taps, so it is expected to differ from "AAAA".
		Phone.tap(180, 250);
		Phone.tap(300, 350);
		Phone.tap(180, 450);
		Phone.lsk();
		Phone.waitState(27);
		assertEquals(GameScreen.nameText, GameScreen.levelNames[0]);
		assertNotEquals("AAAA", GameScreen.nameText);
		String name = GameScreen.nameText;
		assertTrue(GameScreen.levelScores[0] >= 50 + 10 * 100);
		assertEquals(2, GameScreen.jungleUnlockedLevels);
		Phone.lsk();
		Phone.waitState(33);
		while (GameScreen.screenState == 33) {
			Phone.tap(180, 320);
		}
		Phone.waitFor("level 2", () -> GameScreen.screenState == 28 && game().introActive);
		// Level 2 is expected to end its object list with a type-13 entity.
		assertEquals(13, ((Entity) game().objects.lastElement()).type);
		play();
		Phone.quitFromPlay();
		// Blanks the stored name in memory; the high-score screen must read it back from the
		// record store.
		GameScreen.levelNames[0] = "";
		Phone.menuRow(3);
		Phone.waitState(31);
		Phone.tap(180, 360);
		Phone.waitState(32);
		Phone.waitFor("the name read back", () -> name.equals(GameScreen.levelNames[0]));
		Phone.rsk();
		Phone.waitState(31);
		Phone.rsk();
		Phone.waitState(3);
	}

	@Test
	public void j10LostByTimeThenRetried() {
		level(0);
		play();
		// One unit of time left makes the level run out almost at once, which is expected to give
		// gameOverCode 5.
		game().timeLeft = 1;
		Phone.waitState(26);
		assertEquals(5, game().gameOverCode);
		Phone.lsk();
		Phone.waitFor("the level again", () -> GameScreen.screenState == 28 && game().introActive);
		play();
		Phone.quitFromPlay();
	}

	@Test
	public void j10LostWhenThePathFollowerCatchesThePlayer() {
		Phone.menu();
		GameScreen.jungleUnlockedLevels = 6;
		level(2);
		play();
		// The moves are expected to lead the player into the path follower, giving gameOverCode 3.
		move(DOWN, 3);
		move(RIGHT, 6);
		Phone.waitState(26);
		assertEquals(3, game().gameOverCode);
		Phone.rsk();
		Phone.waitState(3);
	}

	@Test
	public void j09TappingContinueStartsPlayWithoutAMove() {
		level(0);
		int y = game().playerY;
		// Tapping continue must start play without also moving the player.
		Phone.tap(180, 480);
		Phone.waitFor("play", () -> !game().introActive);
		assertEquals(y, game().playerY);
		Phone.quitFromPlay();
	}

	@Test
	public void j12PauseResumesRestartsTogglesSoundAndQuits() throws Exception {
		level(0);
		play();
		// Pauses and resumes through the emulator's MIDlet access, as the platform would.
		org.microemu.MIDletBridge.getMIDletAccess(Phone.midlet).pauseApp();
		assertEquals(13, GameScreen.screenState);
		org.microemu.MIDletBridge.getMIDletAccess(Phone.midlet).startApp();
		Phone.tap(180, 360);
		Phone.waitState(28);
		Phone.tap(330, 625);
		Phone.waitState(13);
		boolean music = GameScreen.musicOn;
		Phone.tap(180, 420);
		// One tap is expected to flip musicOn; the second tap restores it.
		assertEquals(!music, GameScreen.musicOn);
		Phone.tap(180, 420);
		Phone.tap(180, 360);
		Phone.waitState(28);
		move(RIGHT, 2);
		assertEquals(3, game().playerX);
		Phone.tap(330, 625);
		Phone.waitState(13);
		Phone.tap(180, 390);
		// A restart is expected to return to the intro with the player back at column 2.
		Phone.waitFor("a restart", () -> GameScreen.screenState == 28 && game().introActive && game().playerX == 2);
		play();
		Phone.tap(330, 625);
		Phone.waitState(13);
		Phone.rsk();
		Phone.waitState(22);
		Phone.rsk();
		Phone.waitState(13);
		Phone.rsk();
		Phone.waitState(22);
		Phone.lsk();
		Phone.waitState(3);
	}

	@Test
	public void j09PanModeMovesTheViewNotThePlayer() {
		level(0);
		play();
		Phone.tap(330, 60);
		assertTrue(game().panning);
		move(RIGHT, 4);
		// While panning, the moves are expected to shift the view and leave the player at column
		// 2.
		assertEquals(2, game().playerX);
		assertTrue(game().camera.getViewX() > 0);
		Phone.key(Canvas.KEY_POUND);
		Phone.waitFor("pan off", () -> !game().panning && game().camera.getViewX() == 0);
		Phone.quitFromPlay();
	}

	@Test
	public void j15CheatWinsLevel6ThenTheFinalScreenLeadsToTheMenu() {
		Phone.menu();
		GameScreen.jungleUnlockedLevels = 6;
		// With the stored score set high, the win is expected to go straight to state 27 instead
		// of through state 30 as in j09.
		GameScreen.levelScores[5] = 999999;
		level(5);
		play();
		Phone.cheat();
		Phone.waitState(27);
		assertEquals(1, game().gameOverCode);
		Phone.tap(180, 320);
		Phone.waitState(29);
		Phone.tap(180, 320);
		Phone.waitState(3);
	}

	@Test
	public void pushesSidewaysButNeverUpNorIntoAWallOrASecondThing() {
		level(0);
		Entity held = thing(1, 7, 12);
		// The player stands under the crystal at 7,12; with the crystal at 3,14, rocks at 5,14 and
		// 10,14 and the player in the row, the sideways pushes can be checked.
		layout(7, 13, thing(1, 3, 14), thing(4, 5, 14), thing(4, 10, 14), held);
		move(UP, 2);
		// Upward moves are expected to leave both the player and the crystal above it where they
		// are.
		assertEquals(13, game().playerY);
		assertEquals(12, held.y);
		game().playerX = 2;
		game().playerY = 14;
		move(RIGHT, 2);
		// The rock at 4,14 is expected to stay put, with the player stopping at column 3.
		assertNotNull(at(4, 14));
		assertEquals(3, game().playerX);
		move(RIGHT, 1);
		assertNotNull(at(4, 14));
		assertEquals(3, game().playerX);
		game().playerX = 9;
		move(RIGHT, 1);
		// From column 9 the rock at 10,14 is expected not to move, and neither is the player.
		assertEquals(9, game().playerX);
		assertNotNull(at(10, 14));
		Phone.quitFromPlay();
	}

	@Test
	public void thingsFallUnlessThePlayerHoldsThemAndAFallingOneCrushes() {
		level(0);
		Entity crystal = thing(1, 7, 12), rock = thing(4, 3, 10);
		layout(7, 13, crystal, rock);
		Phone.waitFor("the rock landed", () -> rock.y == 14 && rock.state == 0);
		// The crystal resting on the player's head is expected not to fall.
		assertEquals(12, crystal.y);
		move(LEFT, 2);
		Phone.waitFor("the crystal fell", () -> crystal.y == 14);
		game().playerX = 9;
		game().playerY = 14;
		// A rock dropped straight above the player is expected to end the game with gameOverCode
		// 2.
		game().objects.addElement(thing(4, 9, 8));
		Phone.waitState(26);
		assertEquals(2, game().gameOverCode);
		Phone.rsk();
		Phone.waitState(3);
	}

	@Test
	public void aKeyOpensOnlyTheDoorWithItsNumber() {
		level(0);
		Entity key = new Entity(8, 10, (byte) 6, (byte) 0, (byte) 1);
		Entity other = new Entity(3, 10, (byte) 7, (byte) 0, (byte) 2);
		// The door at 5,14 and the key both carry number 1 in state; the door at 3,10 carries 2.
		layout(4, 14, new Entity(5, 14, (byte) 7, (byte) 0, (byte) 1), key, other);
		move(RIGHT, 2);
		// Without the key, the door is expected to stop the player at column 4.
		assertEquals(4, game().playerX);
		game().playerX = 7;
		game().playerY = 10;
		move(RIGHT, 1);
		assertEquals(8, game().playerX);
		// Taking key 1 is expected to leave door 2 in place.
		assertTrue(game().objects.indexOf(other) >= 0);
		game().playerX = 4;
		game().playerY = 14;
		move(RIGHT, 1);
		assertEquals(5, game().playerX);
		Phone.quitFromPlay();
	}

	@Test
	public void aFallingBombClears3x3AndItsVictimsGoOffInTurn() {
		level(0);
		Entity far = thing(2, 5, 12), chained = thing(2, 9, 13), scout = thing(8, 8, 13);
		// A bomb above dirt at 7,13 together with a packed group of things; only the dirt at 5,12
		// is expected to remain, with the scout counted as the one kill and the game not lost.
		layout(2, 3, thing(5, 7, 9), thing(2, 7, 13), thing(2, 8, 12), thing(2, 8, 14), chained, scout, far,
				thing(4, 6, 13), thing(3, 6, 11));
		Phone.waitFor("the chain over", () -> game().objects.size() == 1);
		assertSame(far, game().objects.elementAt(0));
		assertEquals(1, game().killCount);
		assertEquals(0, game().gameOverCode);
		Phone.quitFromPlay();
	}

	@Test
	public void aScoutTurnsAlongTheWalls() {
		level(0);
		Entity corner = thing(8, 10, 14), top = thing(8, 1, 1);
		corner.state = 4;
		top.state = 2;
		// The corner scout starts with state 4 at 10,14 and the top one with state 2 at 1,1.
		layout(5, 8, corner, top);
		Phone.waitFor("the scouts turned", () -> corner.y < 14 && top.y > 1);
		assertEquals(10, corner.x);
		// Each scout is expected to turn and leave along its column, ending in states 1 and 3.
		assertEquals(1, corner.state);
		assertEquals(1, top.x);
		assertEquals(3, top.state);
		Phone.quitFromPlay();
	}

	@Test
	public void aPathFollowerWalksItsPathBackAndForthAndTurnsBackWhenBlocked() {
		Phone.menu();
		GameScreen.jungleUnlockedLevels = 6;
		level(2);
		Entity follower = new Entity(7, 6, (byte) 11, (byte) 0, (byte) 0, new Sprite(game().pathSprites));
		layout(2, 3, follower);
		String walk = watch(follower, 4000);
		// Over 4 s the follower is expected to go from column 7 to 10 and back to 7.
		assertTrue(walk, walk.contains("789A987"));
		Phone.quitFromPlay();
		level(2);
		follower = new Entity(7, 6, (byte) 11, (byte) 0, (byte) 0, new Sprite(game().pathSprites));
		layout(2, 3, follower, thing(3, 9, 6));
		walk = watch(follower, 3000);
		// With a block at 9,6, the follower is expected to turn back at column 8 and never reach
		// 9.
		assertTrue(walk, walk.contains("787") && walk.indexOf('9') < 0);
		Phone.quitFromPlay();
	}

	// the columns a follower stands in, one character a step (10 is A)
	static String watch(Entity follower, int ms) {
		String walk = "";
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			// Hex digit of the column, which fits one character for columns up to 15.
			char column = Character.forDigit(follower.x, 16);
			// Only changes are recorded, so a column occupied for many polls appears once.
			if (!walk.endsWith("" + column)) {
				walk += column;
			}
			Phone.pause(10);
		}
		return walk.toUpperCase();
	}
}
