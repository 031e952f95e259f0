/*
 * Runs a 360x640 touch canvas with two games, a tile-pair matching game (currentMode 1) and a
 * cell-based game where the player pushes and drops objects, collects items and avoids moving
 * enemies against a clock (currentMode 0), plus splash, menus, score tables, name entry and a
 * page-turn screen. screenState selects what update, handleInput and drawState do; code switches
 * screens by setting it and calling changeState, which resets header and softkey fields and loads
 * or frees assets. Game data sits mostly in static fields, scores and unlocks persist through
 * loadOrSaveRecords, and the callbacks at the end fill the mode 0 map.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameScreen extends BaseCanvas implements GameConstants {
	/**
	 * Created in onStateChange(0) with nine sounds loaded into ids 0 to 8; playSound passes one of
	 * those ids and stops channel 0 first, so only one sound plays at a time.
	 */
	private static SoundManager soundManager;
	private BitmapFont smallFont;
	private BitmapFont menuFont;
	public Image lockImage;
	public Image leftArrowImage;
	public Image rightArrowImage;
	/**
	 * Shared text box: drawText and drawScrollList both call setText on it before drawing, so its
	 * width, line count and line height describe whatever text was set last.
	 */
	private TextBox scroller;
	/**
	 * Every menu label, softkey and in-game caption is looked up here by numeric string id.
	 */
	private StringTable stringTable;
	public static Random random;
	public static boolean musicOn;
	/**
	 * Current screen; update, handleInput, drawState and drawFooter all branch on it. Softkeys,
	 * headers and assets only follow a new value once changeState runs, except where code assigns
	 * it directly (resume from the pause menu, the last-level win, state 7 in drawState).
	 */
	public static int screenState = 0;
	/**
	 * Frame counter shared by the splash timeline and the blinking prompts; those prompts reset it
	 * at 10 and show their text while it is below 7.
	 */
	public static int frameCounter;
	/**
	 * String ids drawn by drawFooter in the bottom corners; -1 hides the label. changeState sets
	 * both to -1 before applying the new screen's values.
	 */
	public static int leftSoftkeyId;
	public static int rightSoftkeyId;
	public static int titleId;
	public static int headerY;
	public static int headerTextId;
	public static int headerIndex;
	public static int stateFlag;
	public static int firstItemId;
	public static int lastItemId;
	public static int listY;
	public static int rowHeight;
	/**
	 * List cursor shared by the game choice, level list, options, pause and score screens;
	 * changeState resets it to 0 for most screens.
	 */
	public static int selectedIndex;
	public static int soundSetting;
	public static int menuItemCount;
	/**
	 * String ids of the two game entries. onStateChange fills them with 25 and 26 after the first
	 * record read, and loadOrSaveRecords reads and writes them too, so the record layout depends
	 * on menuItemCount.
	 */
	public static int[] menuItemIds;
	public static int levelCount;
	/**
	 * String ids 27 to 32 for the six level rows drawn by drawLevelList.
	 */
	public static int[] levelLabelIds;
	public static Image loadingImage;
	public static Image overlayImage;
	public static Image logoImage;
	public BitmapFont titleFont;
	public SpriteSet titleSprites;
	public SpriteSet menuSprites;
	public SpriteSet resultSprites;
	/**
	 * Menu backdrop, loaded lazily from several places; screens that need memory set it to null
	 * and drawBackground reloads it when it is needed again.
	 */
	private static Image backgroundImage;
	public SpriteSet pageSprites;
	public Sprite pageSprite;
	public boolean pageSkipped;
	public boolean pageFlag;
	/**
	 * Assets of the page-turn screen (state 33); changeState drops them whenever any other state
	 * is entered.
	 */
	private static Image pageBackground;

	// ----------Memory-----------//

	public Vector tileButtons;
	/**
	 * Backdrop of the matching board and the result screens; drawGameScreen reloads it when null
	 * and menu code nulls it to free memory.
	 */
	private Image gameBackground;
	/**
	 * Glyph images that become the image set of menuFont.
	 */
	private static ImageData[] menuGlyphs;
	private ImageData[] cursorFrames = null;
	private SpriteSet cursorSpriteSet = null;
	/**
	 * One sprite per grid cell in row-major order (index = row * gridCols + col); the touch area
	 * at the same index in tileButtons belongs to it.
	 */
	private Sprite[] tileSprites = null;
	private Sprite cursorSprite = null;
	private Sprite selectSprite = null;

	private static int gridRows;
	private static int gridCols;
	private static int tileCount;
	/**
	 * Indices of tiles already matched; only the first matchedCount entries matter, and taps on
	 * any of them are ignored.
	 */
	private static int[] matchedTiles;

	private int pickedIndex = 0;
	/**
	 * Index of the first tile turned in the current attempt; secondTile holds the second.
	 */
	private static int firstTile;
	private static int secondTile;
	/**
	 * True between the first and second pick; it makes updateCursorSprite build selectSprite and
	 * makes update and drawGameScreen animate and paint it.
	 */
	private static boolean hasFirstPick = false;
	/**
	 * Set on the second pick and cleared by drawGameScreen once delayTicks reaches 0, which is
	 * when a mismatched pair is turned back.
	 */
	private static boolean secondPicked = false;
	/**
	 * Number of pairable tile animations, 0 to 11; animation 12 is given to the unpaired centre
	 * tile of an odd grid.
	 */
	private static int tileTypeCount = 12;
	private int tileX;
	private int tileY;
	private int cursorX;
	private int cursorY;
	private int selectX;
	private int selectY;
	/**
	 * Cell where cursorSprite is drawn; the second pick moves it to the first pick's cell.
	 */
	private static int cursorCol = 0;
	private static int cursorRow = 0;
	/**
	 * Cell of the first pick, where selectSprite is drawn.
	 */
	private static int pickCol = 0;
	private static int pickRow = 0;
	/**
	 * Last frame index of each picked tile's animation, used as its face-down frame; the frame
	 * before it shows the face (see turnPickedFaceUp).
	 */
	private static int firstBackFrame = 0;
	private static int secondBackFrame = 0;
	/**
	 * Grid layout in pixels, set per level by setupLevelParams and read by placeTiles and
	 * updateCursorSprite.
	 */
	private static int marginLeft;
	private static int marginRight;
	private static int gapX;
	private static int marginTop;
	private static int gapY;
	private static int marginBottom;
	/**
	 * Size of one grid cell, derived in setupLevelParams from the screen size minus margins and
	 * gaps.
	 */
	private static int cellWidth;
	private static int cellHeight;
	/**
	 * Selected level, 0 to 5, for both games; score slots are levelIndex for mode 0 and levelIndex
	 * + 6 for mode 1.
	 */
	private static int levelIndex = 0;
	/**
	 * No-repeat pool of uniqueGridInRange for tile cells: the number of values drawn, one bit per
	 * drawn value, and a flag set whenever the pool resets, which dealTiles uses to stop.
	 */
	private static int gridCount = 0;
	private static int gridMask = 0;
	private static boolean gridFlag = false;
	/**
	 * The same kind of no-repeat pool for uniqueInRange, used to choose tile types.
	 */
	private static int uniqueCount = 0;
	private static int uniqueMask = 0;
	private static boolean uniqueFlag = false;
	private static int pendingCount = 0;
	/**
	 * Result of the last scan of matchedTiles for the tapped tile.
	 */
	private static boolean alreadyMatched = false;
	/**
	 * Tiles matched so far; it grows by two per pair, so matchedCount / 2 is the pair count used
	 * in scoring.
	 */
	private static int matchedCount = 0;
	/**
	 * Whether the last two picks had the same animation; decides whether drawGameScreen turns them
	 * face down again.
	 */
	private static boolean sameKind = false;
	/**
	 * Frame countdown used by two screens: in the matching game it is how long a shown pair stays
	 * up (set to 5), on the page-turn screen it times the automatic page advance (set to 20).
	 */
	private static byte delayTicks = 0;
	/**
	 * Frames drawGameScreen waits after a win before leaving the board; each second pick sets it
	 * to 20.
	 */
	private static byte endDelay = 0;
	/**
	 * Remaining time of the matching game; drawGameScreen lowers it by one roughly every 750 ms,
	 * awardScore pays bonusPoints for each unit left, and at 0 checkLevelEnd runs.
	 */
	private static int bonusCount;
	/**
	 * Blocks tile taps. It starts true and update clears it each frame once the last tile's
	 * animation has no loops left; each pick sets it again until that next update.
	 */
	private static boolean picksBlocked = true;
	/**
	 * Score of the level just played, computed by awardScore and compared with levelScores to
	 * decide whether name entry opens.
	 */
	private static int levelScore;
	private static int initialBonus;

	private int tileIndex;
	/**
	 * For an odd tile count the middle index, tileCount / 2, which dealTiles fills with the
	 * unpaired animation 12; on a 3x3 board that is index 4.
	 */
	private static int centerTile = 0;
	private static boolean hasCenterTile = false;

	/**
	 * Points per remaining bonusCount unit and per matched pair; setupLevelParams ends by setting
	 * them to 50 and 200 whatever the level.
	 */
	private static int bonusPoints;
	private static int pairPoints;
	/**
	 * Set once the matching level has ended; it stops the bonus countdown.
	 */
	private static boolean finishing;
	/**
	 * True while a second pick is face up; picks are refused until drawGameScreen clears it.
	 */
	private static boolean showingPair = false;
	private static boolean gameWon = false;
	private static boolean gameLost = false;
	/**
	 * 0 for the cell-based game, 1 for the matching game, -1 until a game is chosen; release, draw
	 * and input code branch on it.
	 */
	private static int currentMode = -1;

	// ---- JUNGLE--------//
	public int frameDelta;
	/**
	 * Milliseconds collected towards the next bonusCount decrement in the matching game.
	 */
	public int timerTick = 0;

	public Vector objects; // list of entities
	public Vector effects; // list of explosion effects

	/**
	 * Per path, a flat list of triples (cell x, cell y, direction 1 to 4) indexed by step, so step
	 * s sits at 3*s, 3*s+1 and 3*s+2.
	 */
	public short[][] pathData;
	/**
	 * Per path: whether it turns back at its ends instead of wrapping; pathReversed holds the
	 * walking direction and pathIndex the current step.
	 */
	public boolean[] pathLoops;
	public boolean[] pathReversed;
	public byte[] pathIndex;

	/**
	 * Player position in map cells; drawing multiplies by tileWidth and tileHeight.
	 */
	public int playerX;
	public int playerY;
	/**
	 * Seconds left in the mode 0 level: the map's value plus 30, lowered by tickTimer and raised
	 * by 20 per type 14 pickup.
	 */
	public int timeLeft;
	public Image hudImage;

	// for blinking the player
	public boolean blinkFlag;

	/**
	 * Outcome of a mode 0 level: 0 still playing, 1 reached the open type 0 object, 2 crushed,
	 * blown up or stuck, 3 caught by a moving enemy, 4 a type 1 object destroyed, 5 time up. Any
	 * non-zero value starts the end countdown in update.
	 */
	public byte gameOverCode;
	public final byte KEY_UP = 0;
	public final byte KEY_DOWN = 1;
	public final byte KEY_LEFT = 2;
	public final byte KEY_RIGHT = 3;
	public final byte KEY_FIRE = 4;
	public final byte KEY_SPECIAL = 5;

	/**
	 * Pixel size of one map cell, set by initMap.
	 */
	public int tileWidth;
	public int tileHeight;
	/**
	 * Cells per step; every movement and neighbour check is scaled by it.
	 */
	public int stepSize = 1;
	/**
	 * Size of the TileMap view: the screen size, capped at the map's pixel size.
	 */
	public int viewWidth;
	public int viewHeight;
	public int mapCols;
	public int mapRows;
	/**
	 * Tile map that draws the level and holds the view offset used to place entities, effects and
	 * the player on screen.
	 */
	public TileMap camera;
	/**
	 * Indexed [column][row]; true where the map cell blocks walking and falling.
	 */
	public boolean[][] solidGrid;
	/**
	 * Number of type 1 objects to deliver, from map property 5; crystalsLeft counts down as each
	 * lands on a type 0 object and scales the HUD bar.
	 */
	public byte crystalTotal;
	public byte crystalsLeft;
	/**
	 * Player direction, 1 up, 2 left, 3 down, 4 right; drawPlayer uses frame facing - 1.
	 */
	public int facing = 3;
	/**
	 * Time of the last accepted step, used by canMove to allow one step per 70 ms at most.
	 */
	public long lastMoveTime = 0L;
	public ImageData[] playerFrames;
	public ImageData[] effectFrames;
	public SpriteSet playerSprites;
	public SpriteSet effectSprites;
	public SpriteSet statusSprites;
	public SpriteSet coinSprites;
	public SpriteSet clockSprites;
	public SpriteSet crystalSprites;
	public SpriteSet portalSprites;
	public SpriteSet rockSprites;
	public SpriteSet dirtSprites;
	public SpriteSet pathSprites;
	public SpriteSet scoutSprites;
	public SpriteSet bombSprites;
	public SpriteSet blockSprites;
	public SpriteSet introSprites;
	public Sprite explosionSprite;
	public Sprite statusSprite;
	/**
	 * Set when a type 1 object is destroyed by an explosion or a fall; a type 10 object that goes
	 * off afterwards ends the level with code 4.
	 */
	public boolean crystalHit = false;
	/**
	 * Becomes true when crystalsLeft reaches 0; only then does standing above a type 0 object win.
	 */
	public boolean portalOpen = false;

	/**
	 * Number of path entries stored so far while the map loads.
	 */
	private int pathEntryCount;
	/**
	 * Raw path entries from the map, six shorts each: step, path id, cell x, cell y, direction
	 * code, loop flag; turned into pathData once loading is done.
	 */
	private short[][] pathEntries;
	/**
	 * Highest path id seen plus one.
	 */
	private int pathCount;
	/**
	 * Frames left after a mode 0 level ends before the next screen opens; reset to 20.
	 */
	public int deathCountdown;
	public int crystalsDelivered;
	public int coinCount;
	/**
	 * Enemies of types 8, 9 and 11 caught in explosions, worth 400 points each.
	 */
	public int killCount;
	/**
	 * Free camera mode toggled by the pan key or touch button 18; the player can't move and the
	 * clock doesn't lose seconds while it is on.
	 */
	public boolean panning;
	/**
	 * Fixed touch regions created once in onStateChange(0); each handler picks regions by index,
	 * not by label.
	 */
	public static TouchButton[] touchButtons;
	/**
	 * Frame delta read at the start of each update and used to advance sprites and timers.
	 */
	public static int frameTime;
	/**
	 * Progress through handleCheatInput's four-key sequence, 0 to 4.
	 */
	public byte cheatStep = 0;
	/**
	 * True while the level intro panel is shown; game logic and the clock wait until it is
	 * dismissed.
	 */
	public boolean introActive;
	/**
	 * Position of the intro text, set per level.
	 */
	public int msgX;
	public int msgY;
	public boolean inputBlocked;

	/**
	 * Main menu selection stored as 13 to 18; menuCursor - 13 is the row and menuCursor + 2 is the
	 * entry's string id, 15 to 20.
	 */
	public int menuCursor = 13;
	/**
	 * Top-left of the first lock marker in drawLevelList; row i is drawn 30 * (i + 1) pixels
	 * lower.
	 */
	public int levelCursorX = 130;
	public int levelCursorY = 299;
	public boolean menuLocked;

	// highscore name
	public static String nameText = "AAAA";
	/**
	 * Four-letter name edited on the name entry screen; nameCursor is the edited position 0 to 3
	 * and nameChar the letter there.
	 */
	public static StringBuffer nameBuffer = new StringBuffer("AAAA");
	public static int nameCursor;
	/**
	 * Incremented each frame of name entry; the cursor underline is drawn on even values.
	 */
	public static int nameBlink;
	public static char nameChar = 'A';

	/**
	 * While true, update returns at once.
	 */
	public static boolean quitting;
	public static int scrollMax;
	/**
	 * First visible line of drawScrollList's text; scrollTop is the pixel y of the text's top,
	 * itemCount and visibleCount the total and visible line counts from the last draw.
	 */
	public static int scrollIndex;
	public static int scrollTop;
	public static int itemCount;
	public static int visibleCount;
	public int defaultY = 225;
	public int scrollPixel = 0;
	public int listHeight = 0;
	public static int lastKeyTime = -1;
	public static long lastSoundTime = 0L;

	/**
	 * Playable level counts per game, 1 at the start; level row i is locked while i + 1 exceeds
	 * the count.
	 */
	public static int memoryUnlockedLevels;
	public static int jungleUnlockedLevels;
	/**
	 * Best scores, slots 0 to 5 for mode 0 levels and 6 to 11 for mode 1 levels; levelNames holds
	 * the matching names.
	 */
	public static int[] levelScores = new int[12];
	public static String[] levelNames = { "", "", "", "", "", "", "", "", "",
			"", "", "" };

	public HttpConnection httpConnection = null;
	public DataInputStream dataInput = null;
	public ByteArrayOutputStream byteOutput = null;
	public String separator = " ";
	/**
	 * First field of the saved record; a stored "0" is read back as "999".
	 */
	public String highScoreName = "0";
	/**
	 * Separate generator for tile cells, created anew by startGame for each matching level.
	 */
	private Random gridRandom;
	/**
	 * Milliseconds towards the next second of timeLeft; drawPlayfield and drawStatusBar also use
	 * its first 500 ms to flash the panning notice.
	 */
	public int timerAccum = 0;
	/**
	 * Cell the camera centres on while panning; entering pan mode sets it to the player's cell.
	 */
	public int anchorX;
	public int anchorY;
	public int mapImageId;
	/**
	 * Per tile number, whether that tile blocks; initMap sets index 0 solid.
	 */
	public boolean[] solidTiles;

	public GameScreen(MIDlet midlet) {
		super(midlet);
	}

	/**
	 * Handles numbered events before passing each to BaseCanvas: 0 builds sounds, fonts, images,
	 * records and touch regions once, 1 stops sound and moves a running game to the pause menu, 5
	 * restarts the music that fits the screen, 3 saves the record.
	 */
	public void onStateChange(int event) {
		if (event == 0) {
			// Default pacing of 70 ms frames and 700 ms key repeat; changeState restores these on
			// each screen change.
			setFrameDelay(70);
			setKeyRepeatDelay(700);
			// Each load puts one resource into a numbered slot; slots 1 and 2 are loaded from the
			// same resource.
			soundManager = new SoundPlayer(this, 9);
			soundManager.load(0, 0x3400, -1, 0);
			soundManager.load(1, 0x3401, -1, 0);
			soundManager.load(2, 0x3401, -1, 0);
			soundManager.load(3, 0x3402, -1, 0);
			soundManager.load(4, 0x403, -1, 0);
			soundManager.load(5, 0x404, -1, 0);
			soundManager.load(6, 0x405, 1, 0);
			soundManager.load(7, 0x406, 1, 0);
			soundManager.load(8, 0x407, 1, 0);
			soundManager.setEnabled(true);

			titleFont = BitmapFont.create(Resources.loadImageData(0x2401));
			smallFont = BitmapFont.create(Resources.loadImageData(0x2404));

			menuGlyphs = Resources.loadImageData(0x2402);

			menuFont = new BitmapFont();
			menuFont.setImages(menuGlyphs);

			scroller = new TextBox(this);
			stringTable = new StringTable(0x800);

			loadingImage = Resources.getImage(0x401);
			lockImage = Resources.getImage(0x402);
			rightArrowImage = Resources.getImage(0x1000);
			leftArrowImage = Resources.getImage(0x1001);
			logoImage = Resources.getImage(0x400);

			random = new Random();

			// menuItemIds has to exist before the record read below, because loadOrSaveRecords
			// reads menuItemCount ints into it.
			menuItemCount = 2;
			touchButtons = new TouchButton[27];
			menuItemIds = new int[menuItemCount];
			loadOrSaveRecords(0);
			// The body advances i a second time, so one pass sets entry 0 to 25 and entry 1 to 26
			// and the loop ends; these values replace what the record read put there.
			for (int i = 0; i < menuItemCount; i++) {
				menuItemIds[i++] = 25;
				menuItemIds[i] = 26;
			}

			levelCount = 6;
			levelLabelIds = new int[levelCount];
			loadOrSaveRecords(0);

			// Same pattern as above: i steps inside the body, so one pass writes ids 27 to 32 into
			// the six slots.
			for (int j = 0; j < levelCount; j++) {
				levelLabelIds[j++] = 27;
				levelLabelIds[j++] = 28;
				levelLabelIds[j++] = 29;
				levelLabelIds[j++] = 30;
				levelLabelIds[j++] = 31;
				levelLabelIds[j] = 32;
			}

			// Layout on a 360x640 screen: 0 and 1 soft keys, 2 fire, 3 the whole screen, 4 to 9
			// and 26 list rows 30 pixels apart from y 295, 10 and 11 game choice rows, 12 and 13
			// menu up and down, 14 to 17 movement zones, 18 pan toggle, 19 soft key during play,
			// 20 to 23 name entry, 24 and 25 scrolling during play.
			touchButtons[0] = new TouchButton(this, (byte) 27, "LSK", 0xff0000, 0x00, 80, 80);
			touchButtons[0].x = 0;
			touchButtons[0].y = 560;
			touchButtons[1] = new TouchButton(this, (byte) 29, "RSK", 0xff0000, 0x00, 80, 80);
			touchButtons[1].x = 280;
			touchButtons[1].y = 560;
			touchButtons[2] = new TouchButton(this, (byte) 28, "Fire", 0xff0000, 0x00, 80, 80);
			touchButtons[2].x = 140;
			touchButtons[2].y = 450;
			touchButtons[3] = new TouchButton(this, (byte) 28, "Screen", 0xff0000, 0x00, 360, 640);
			touchButtons[3].x = 0;
			touchButtons[3].y = 0;

			touchButtons[4] = new TouchButton(this, (byte) 27, "LSK", 0xff0000, 0x00, 120, 25);
			touchButtons[4].x = 120;
			touchButtons[4].y = 295;
			touchButtons[5] = new TouchButton(this, (byte) 27, "LSK", 0xff0000, 0x00, 120, 25);
			touchButtons[5].x = 120;
			touchButtons[5].y = 325;
			touchButtons[6] = new TouchButton(this, (byte) 27, "LSK", 0xff0000, 0x00, 120, 25);
			touchButtons[6].x = 120;
			touchButtons[6].y = 355;
			touchButtons[7] = new TouchButton(this, (byte) 27, "LSK", 0xff0000, 0x00, 120, 25);
			touchButtons[7].x = 120;
			touchButtons[7].y = 385;
			touchButtons[8] = new TouchButton(this, (byte) 27, "LSK", 0xff0000, 0x00, 120, 25);
			touchButtons[8].x = 120;
			touchButtons[8].y = 415;
			touchButtons[9] = new TouchButton(this, (byte) 27, "LSK", 0xff0000, 0x00, 120, 25);
			touchButtons[9].x = 120;
			touchButtons[9].y = 445;
			touchButtons[26] = new TouchButton(this, (byte) 27, "LSK", 0xff0000, 0x00, 120, 25);
			touchButtons[26].x = 120;
			touchButtons[26].y = 475;

			touchButtons[10] = new TouchButton(this, (byte) 27, "Level0", 0xff0000, 0x00, 180, 25);
			touchButtons[10].x = 90;
			touchButtons[10].y = 210;
			touchButtons[11] = new TouchButton(this, (byte) 27, "Level1", 0xff0000, 0x00, 180, 25);
			touchButtons[11].x = 90;
			touchButtons[11].y = 250;

			touchButtons[12] = new TouchButton(this, (byte) 27, "Up", 0xff0000, 0x00, 60, 35);
			touchButtons[12].x = 120;
			touchButtons[12].y = 605;
			touchButtons[13] = new TouchButton(this, (byte) 27, "Down", 0xff0000, 0x00, 60, 35);
			touchButtons[13].x = 180;
			touchButtons[13].y = 605;

			touchButtons[14] = new TouchButton(this, (byte) 27, "Up", 0xff0000, 0x00, 100, 300);
			touchButtons[14].x = 130;
			touchButtons[14].y = 0;
			touchButtons[15] = new TouchButton(this, (byte) 27, "Down", 0xff0000, 0x00, 100, 300);
			touchButtons[15].x = 130;
			touchButtons[15].y = 360;
			touchButtons[16] = new TouchButton(this, (byte) 27, "Left", 0xff0000, 0x00, 100, 300);
			touchButtons[16].x = 0;
			touchButtons[16].y = 190;
			touchButtons[17] = new TouchButton(this, (byte) 27, "Right", 0xff0000, 0x00, 100, 300);
			touchButtons[17].x = 260;
			touchButtons[17].y = 190;
			touchButtons[18] = new TouchButton(this, (byte) 27, "Center", 0xff0000, 0x00, 60, 60);
			touchButtons[18].x = 300;
			touchButtons[18].y = 32;
			touchButtons[19] = new TouchButton(this, (byte) 29, "RSK", 0xff0000, 0x00, 60, 25);
			touchButtons[19].x = 300;
			touchButtons[19].y = 615;

			touchButtons[20] = new TouchButton(this, (byte) 27, "Up", 0xff0000, 0x00, 110, 150);
			touchButtons[20].x = 125;
			touchButtons[20].y = 200;
			touchButtons[21] = new TouchButton(this, (byte) 27, "Down", 0xff0000, 0x00, 110, 150);
			touchButtons[21].x = 125;
			touchButtons[21].y = 380;
			touchButtons[22] = new TouchButton(this, (byte) 27, "Left", 0xff0000, 0x00, 110, 150);
			touchButtons[22].x = 0;
			touchButtons[22].y = 305;
			touchButtons[23] = new TouchButton(this, (byte) 27, "Right", 0xff0000, 0x00, 110, 150);
			touchButtons[23].x = 250;
			touchButtons[23].y = 305;

			touchButtons[24] = new TouchButton(this, (byte) 27, "Up", 0xff0000, 0x00, 80, 30);
			touchButtons[24].x = 140;
			touchButtons[24].y = 271;
			touchButtons[25] = new TouchButton(this, (byte) 27, "Down", 0xff0000, 0x00, 80, 30);
			touchButtons[25].x = 140;
			touchButtons[25].y = 387;

			// Every region is registered with TouchRegistry; showMessage has an empty body, so the
			// index string has no effect.
			for (int i = 0; i < touchButtons.length; i++) {
				showMessage(i + "");
				TouchRegistry.add(touchButtons[i]);
			}

		} else if (event == 1) {
			stopSound();
			// Only a running game (state 28) moves to the pause menu; scroll state is cleared and
			// changeState sets that menu up.
			if (screenState == 28) {
				scrollIndex = 0;
				scrollTop = 0;
				scrollPixel = 0;
				screenState = 13;
				changeState();
			}

		} else if (event != 2) {
			// Restarts the title music or the running game's music; playSound does nothing while
			// music is off.
			if (event == 5) {
				switch (screenState) {
				case 2:
					playSound(0);
					break;

				case 28:
					switch (currentMode) {
					case 0:
						playSound(2);
						break;

					case 1:
						playSound(3);
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
			} else if (event == 3) {
				// Writes scores, names and unlocks to the record.
				loadOrSaveRecords(1);
			}
		}
		super.onStateChange(event);
	}

	/**
	 * Per-frame logic: stores the frame delta, reads keys, lets handleInput act on the current
	 * screen, then runs the active game's step and finally the text scroll keys.
	 */
	public void update() {
		frameTime = getFrameDelta();
		if (quitting) {
			return;
		}
		updateKeys();
		handleInput();

		// Both game branches act only in state 28 and only after the intro panel is dismissed; the
		// result states animate through drawGameScreen.
		if ((screenState == 28 || screenState == 27 || screenState == 26) && !introActive) {
			switch (currentMode) {
			case 0:
				if (screenState != 28) {
					break;
				}
				if (introActive) {
					return;
				}
				handleCheatInput();
				// A pan press toggles free camera mode, anchoring the camera on the player's cell
				// when it starts. consumeInput keeps the same press from toggling again next
				// frame, and the return skips the clock and movement for this frame.
				if ((isPanKeyPressed() || touchButtons[18].isPressed()) && !introActive) {
					if (panning) {
						panning = false;
					} else {
						anchorX = playerX;
						anchorY = playerY;
						panning = true;
					}
					consumeInput();
					return;
				}

				// The clock runs only while the level is undecided.
				if (gameOverCode == 0 && !introActive) {
					tickTimer();
				}
				// Objects keep updating after the level has ended, so falls and explosions finish
				// during the countdown.
				updateObjects();

				if (gameOverCode == 0) {
					if (!panning && !introActive) {
						movePlayer();
					}
				} else {
					// After the level ends the player blinks as blinkFlag flips each frame; on a
					// win it is forced off once deathCountdown is 15 or less, so starting from 20
					// the player is hidden from the fifth frame on.
					if (blinkFlag) {
						blinkFlag = false;
					} else {
						blinkFlag = true;
					}
					deathCountdown--;
					if (deathCountdown <= 15 && gameOverCode == 1) {
						blinkFlag = false;
					}

					if (deathCountdown <= 0) {
						// awardScore sets levelScore and, on a win, raises the unlock count and
						// saves. A win that beats the level's stored best opens name entry (30),
						// any other win the results (27), and every other code the retry screen
						// (26).
						awardScore();

						switch (gameOverCode) {
						case 0:
							break;
						case 1:
							if (levelScores[levelIndex] < levelScore) {
								screenState = 30;
								changeState();
							} else {
								screenState = 27;
								changeState();
							}
							return;
						default:
							screenState = 26;
							changeState();
							return;
						}
					}
				}

				// The camera follows the player unless panning, when updatePanCamera moves it from
				// the anchor.
				if (!panning) {
					updateCamera();
				} else {
					updatePanCamera();
				}
				break;

			case 1:
				if (screenState == 28) {
					frameDelta = getFrameDelta();
					// Tile sprites play their opening animation here; once the last one has no
					// loops left, taps are allowed again by clearing picksBlocked.
					for (int i = 0; i < tileSprites.length; i++) {
						tileSprites[i].update(frameDelta);
					}
					cursorSprite.update(frameDelta);
					if (hasFirstPick) {
						selectSprite.update(frameDelta);
					}
					if (tileSprites[tileSprites.length - 1].getRemainingLoops() == 0) {
						picksBlocked = false;
					}
				}
				break;
			default:
				break;
			}
		}

		// On the main menu the arrow keys only reset the scroll position.
		if (screenState == 3) {
			if (isDownKeyPressed()) {
				scrollIndex = 0;
				scrollPixel = 0;
			} else if (isUpKeyPressed()) {
				scrollIndex = 0;
				scrollPixel = 0;
			} else if (screenState != 3) {
				if (!isDownKeyPressed() && (screenState == 28 || !touchButtons[25].isPressed())) {
					if ((isUpKeyPressed() || screenState != 28 && touchButtons[24].isPressed())
							&& scrollIndex > 0) {
						scrollIndex--;
						scrollTop += scroller.getLineHeight();
					}
				} else if (itemCount > visibleCount + scrollIndex) {
					scrollIndex++;
					scrollTop -= scroller.getLineHeight();
				}
			}
		}

		// Scrolls drawScrollList's text by whole lines: down (key, button 13 outside play, button
		// 25 in play) moves on while more lines lie below, up moves back while scrollIndex is
		// above 0, and scrollTop shifts one line height each time. With 20 lines and 8 visible,
		// scrollIndex stops at 12.
		if (!isDownKeyPressed() && (screenState == 28 || !touchButtons[13].isPressed())
				&& (screenState != 28 || !touchButtons[25].isPressed())) {
			if ((isUpKeyPressed() || screenState != 28 && touchButtons[12].isPressed()
					|| screenState == 28 && touchButtons[24].isPressed()) && scrollIndex > 0) {
				scrollIndex--;
				scrollTop += scroller.getLineHeight();
			}
		} else if (itemCount > visibleCount + scrollIndex) {
			scrollIndex++;
			scrollTop -= scroller.getLineHeight();
		}
	}

	// four-key cheat sequence that finishes the current level
	public void handleCheatInput() {
		// A key only advances the sequence from the step before it; any other key press, including
		// a correct key out of order, resets it to 0.
		if (isCheatKey1Pressed() && cheatStep == 0) {
			cheatStep = 1;
			consumeInput();
		} else if (isCheatKey2Pressed() && cheatStep == 1) {
			cheatStep = 2;
			consumeInput();
		} else if (isCheatKey3Pressed() && cheatStep == 2) {
			cheatStep = 3;
			consumeInput();
		} else if (isCheatKey4Pressed() && cheatStep == 3) {
			cheatStep = 4;
			consumeInput();
		} else if (isAnyKeyPressed()) {
			cheatStep = 0;
		}

		// Step 4 ends the level as a win: mode 0 sets code 1 so update's countdown runs, mode 1
		// marks every tile matched and lets checkLevelEnd declare the win.
		if (cheatStep == 4) {
			switch (currentMode) {
			case 0:
				gameOverCode = 1;
				break;

			case 1:
				matchedCount = tileCount;
				checkLevelEnd();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Draws the level intro panel: the matching game shows string titleId, mode 0 the scrollable
	 * text 60 + levelIndex. The 'Continue' prompt is visible for six of every ten frames as
	 * frameCounter runs 1 to 10.
	 */
	public void drawIntro(Graphics g) {
		introSprites.getFrame(0).draw(g, 0, 35, 0);
		if (currentMode == 1) {
			drawText(g, stringTable.get(titleId), 240, msgX, msgY + 35, 17, 1);
		} else {
			drawScrollList(g, 60 + levelIndex, msgY + 35, 230, 100);
		}
		frameCounter++;

		if (frameCounter < 7) {
			drawText(g, "Continue", 240, 181, 512, 17, 1);
		}
		if (frameCounter >= 10) {
			frameCounter = 0;
		}
	}

	/** --------Releasing Resources------------ **/

	public void releaseTitleResources() {
		// Drops the title assets so they can be collected; loadMenuResources and drawBackground
		// load them again when needed.
		titleSprites = null;
		backgroundImage = null;
	}

	/**
	 * Besides the menu sprites, frees the assets of whichever game currentMode names at the time
	 * of the call.
	 */
	public void releaseMenuResources() {
		menuSprites = null;
		switch (currentMode) {
		case 0:
			objects = null;
			effects = null;
			hudImage = null;
			playerFrames = null;
			playerSprites = null;
			effectFrames = null;
			effectSprites = null;
			explosionSprite = null;
			coinSprites = null;
			clockSprites = null;
			crystalSprites = null;
			portalSprites = null;
			rockSprites = null;
			dirtSprites = null;
			pathSprites = null;
			scoutSprites = null;
			bombSprites = null;
			blockSprites = null;
			portalOpen = false;
			pathData = null;
			pathLoops = null;
			pathReversed = null;
			pathIndex = null;
			pathEntries = null;
			camera = null;
			statusSprite = null;
			statusSprites = null;
			break;
		case 1:
			cursorFrames = null;
			cursorSpriteSet = null;
			cursorSprite = null;
			selectSprite = null;
			tileSprites = null;
			break;
		default:
			break;
		}
	}

	public void releaseResultResources() {
		resultSprites = null;
	}

	/**
	 * Loads the title sprite set once, makes sure the menu sprites exist and frees the result
	 * sprites; each asset is loaded only while its field is null.
	 */
	public void loadMenuResources() {
		if (titleSprites == null) {
			titleSprites = Resources.loadSpriteSet(0x2400);
			titleSprites.setImageData(Resources.loadImageData(0x2405));
		}
		loadMenuSprites();
		releaseResultResources();
		if (backgroundImage == null) {
			backgroundImage = Resources.getImage(0x240B);
		}
	}

	/**
	 * Loading the menu sprites also drops gameBackground, so going from a board to the menus frees
	 * the board backdrop.
	 */
	public void loadMenuSprites() {
		if (menuSprites == null) {
			menuSprites = Resources.loadSpriteSet(0x6800);
			menuSprites.setImageData(Resources.loadImageData(0x6801));
			gameBackground = null;
			if (backgroundImage == null) {
				backgroundImage = Resources.getImage(0x240B);
			}
		}
	}

	/**
	 * Lazy load of the result sprites used by states 26, 27, 29 and 30.
	 */
	public void loadResultResources() {
		if (resultSprites == null) {
			resultSprites = Resources.loadSpriteSet(0x6c00);
			resultSprites.setImageData(Resources.loadImageData(0x6c01));
		}
	}

	/**
	 * Frees the title sprites, the overlay and the menu backdrop; startGame and the page-turn
	 * setup call it.
	 */
	public void releaseGameResources() {
		titleSprites = null;
		overlayImage = null;
		backgroundImage = null;
	}

	/**
	 * Splash timeline driven by frameCounter: frames 1 to 30 show the logo on white, 31 to 60 the
	 * loading image, frame 59 loads the menu assets, 61 to 100 show the loading screen with a
	 * growing bar, and after 100 the images are dropped and state 1 opens.
	 */
	public void drawSplash(Graphics g) {
		if (frameCounter > 0 && frameCounter <= 30) {
			g.setColor(0xffffff);
			g.fillRect(0, 0, 360, 640);
		}
		g.drawImage(logoImage, 180, 320 - logoImage.getHeight() / 2,
				Graphics.TOP | Graphics.HCENTER);
		frameCounter++;

		if (frameCounter > 30 && frameCounter <= 60) {
			g.setColor(0xffffff);
			g.fillRect(0, 0, 360, 640);
			g.drawImage(loadingImage, 180,
					320 - loadingImage.getHeight() / 2, Graphics.TOP
							| Graphics.HCENTER);
		}
		if (frameCounter == 59) {
			loadMenuResources();
		}
		if (frameCounter > 60 && frameCounter <= 100) {

			showMessage(frameCounter + "");

			g.setColor(0xffffff);
			g.fillRect(0, 0, 360, 640);

			titleSprites.getFrame(1).paint(g);

			// The dots follow frameCounter % 4: 0 shows none, 1 one dot, 2 two, 3 three.
			drawText(g, "Loading "
					+ (frameCounter % 4 == 0 ? "" : frameCounter % 4 == 1 ? ". "
							: frameCounter % 4 == 2 ? ". ." : ". . ."),
					360, 145, 320, 20, 3);
			// Bar width is 7 + (frame - 60) * 265 / 40: 13 pixels at frame 61, 272 at frame 100.
			g.setColor(255, 0, 0);
			g.fillRoundRect(44, 384, 7 + (frameCounter - 60)
					* 265 / 40, 14, 3, 3);
		}
		if (frameCounter > 100) {
			loadingImage = null;
			logoImage = null;
			g.setColor(0xffffff);
			g.fillRect(0, 0, 360, 640);
			frameCounter = 0;
			screenState = 1;
			changeState();
		}
	}

	/**
	 * White fill, then the menu backdrop except in states 13 and 22, then menu sprite frame 0 on
	 * top.
	 */
	public final void drawBackground(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, 360, 640);
		if (screenState != 13 && screenState != 22) {
			if (backgroundImage == null) {
				backgroundImage = Resources.getImage(0x240B);
			}
			g.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
		}

		menuSprites.getFrame(0).paint(g);
	}

	/**
	 * Draws the message-style screens: state 1 on plain white, the rest on the menu backdrop.
	 * States 1, 8, 12 and 22 show string titleId as a header; states 10 and 11 add the scrolling
	 * text 39 or 45.
	 */
	public void drawMenu(Graphics g) {
		if (screenState == 1) {
			g.setColor(0xffffff);
			g.fillRect(0, 0, 360, 640);
		} else {
			drawBackground(g);
		}
		if (screenState == 1 || screenState == 8 || screenState == 12
				|| screenState == 22) {
			drawText(g, stringTable.get(titleId), 360, 180, headerY, 17, 3);
		}

		switch (screenState) {
		case 10:
			headerTextId = 39;
			drawText(g, stringTable.get(titleId), 360, 180, headerY, 17, 3);
			drawScrollList(g, 39, 320, 150, 170);
			break;
		case 11:
			headerTextId = 45;
			drawText(g, stringTable.get(titleId), 360, 180, headerY, 17, 3);
			drawScrollList(g, 45, 320, 150, 170);
			break;
		default:
			break;
		}

		drawFooter(g);
	}

	/**
	 * Draws the main menu (3), options (9) and pause menu (13) as rows 30 pixels apart with a
	 * highlight bar under the selected row, which uses font 3 while the others use font 1.
	 */
	public void drawMenuList(Graphics g) {
		int rowSpacing = 30;
		drawBackground(g);

		// Main menu rows are string ids 15 to 20 and the selected row is menuCursor - 13; with
		// listY 295 and menuCursor 15 the bar is drawn at 295 + 2 + 2 * 30 = 357.
		if (screenState == 3) {
			loadMenuResources();

			menuSprites.getFrame(1).draw(g,
					180 - menuSprites.getFrame(1).getWidth(0) / 2,
					listY - 5 + 7 + (menuCursor - 13) * rowSpacing, 0);

			for (int i = 0; i <= 5; i++) {
				if (i == menuCursor - 13) {
					drawText(g, stringTable.get(15 + i), 180, 180,
							listY + i * rowSpacing + 7, 17, 3);
				} else {
					drawText(g, stringTable.get(15 + i), 180, 180,
							listY + i * rowSpacing + 7, 17, 1);
				}
			}

		} else if (screenState == 9) {
			loadMenuResources();
			if (titleId != -1) {
				drawText(g, stringTable.get(titleId), 180, 180, headerY, 17, 3);
			}
			menuSprites.getFrame(1).draw(g,
					180 - menuSprites.getFrame(1).getWidth(0) / 2,
					listY + selectedIndex * rowSpacing - 5 + 30, 0);
			for (int i = 0; i <= lastItemId - firstItemId; i++) {
				// String 35 is the sound entry; 37 or 38 is appended to it depending on musicOn.
				if (firstItemId + i == 35) {
					if (i == selectedIndex) {
						drawText(g, stringTable.get(firstItemId + i) + " "
								+ stringTable.get(musicOn ? 37 : 38), 180, 180,
								listY + i * rowSpacing + 30, 17, 3);
					} else {
						drawText(g, stringTable.get(firstItemId + i) + " "
								+ stringTable.get(musicOn ? 37 : 38), 180, 180,
								listY + i * rowSpacing + 30, 17, 1);
					}
				} else if (i == selectedIndex) {
					drawText(g, stringTable.get(firstItemId + i), 180, 180,
							listY + i * rowSpacing + 30, 17, 3);
				} else {
					drawText(g, stringTable.get(firstItemId + i), 180, 180,
							listY + i * rowSpacing + 30, 17, 1);
				}
			}

		} else if (screenState == 13) {
			// The pause menu frees the title assets while drawing; its rows are ids 33 to 35,
			// matching handleInput's resume, restart and sound cases.
			releaseTitleResources();
			menuSprites.getFrame(1).draw(g,
					180 - menuSprites.getFrame(1).getWidth(0) / 2,
					listY + selectedIndex * rowSpacing - 5 + 30, 0);

			for (int i = 0; i <= lastItemId - firstItemId; i++) {
				if (firstItemId + i == 35) {
					if (i == selectedIndex) {
						drawText(g, stringTable.get(firstItemId + i) + " "
								+ stringTable.get(musicOn ? 37 : 38), 180, 180,
								listY + i * rowSpacing + 30, 17, 3);
					} else {
						drawText(g, stringTable.get(firstItemId + i) + " "
								+ stringTable.get(musicOn ? 37 : 38), 180, 180,
								listY + i * rowSpacing + 30, 17, 1);
					}
				} else if (i == selectedIndex) {
					drawText(g, stringTable.get(firstItemId + i), 180, 180,
							listY + i * rowSpacing + 30, 17, 3);
				} else {
					drawText(g, stringTable.get(firstItemId + i), 180, 180,
							listY + i * rowSpacing + 30, 17, 1);
				}
			}
		}
		g.drawImage(leftArrowImage, 150, 620, Graphics.TOP | Graphics.HCENTER);
		g.drawImage(rightArrowImage, 210, 620, Graphics.TOP | Graphics.HCENTER);

		drawFooter(g);
	}

	/**
	 * Lists the two games with the description of the highlighted one (string 66 or 67); it sets
	 * headerY and listY itself rather than using changeState's values.
	 */
	public void drawGameChoice(Graphics g) {
		int descriptionY = 320;
		headerY = 168;
		g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		menuSprites.getFrame(2).paint(g);

		int rowSpacing = 40;
		listY = 188;
		drawText(g, "GAMES", 220, 150, headerY, 20, 3);

		if (selectedIndex == 0) {
			drawText(g, stringTable.get(66), 215, 180, descriptionY, 17, 1);
		} else {
			drawText(g, stringTable.get(67), 210, 180, descriptionY + 30, 17, 1);
		}

		menuSprites.getFrame(3).draw(g,
				180 - menuSprites.getFrame(3).getWidth(0) / 2,
				listY + selectedIndex * rowSpacing - 5 + 25, 0);

		for (int i = 0; i < menuItemCount; i++) {
			if (i == selectedIndex) {
				drawText(g, stringTable.get(menuItemIds[i]), 210, 180,
						listY + i * rowSpacing + 25, 17, 3);
			} else {
				drawText(g, stringTable.get(menuItemIds[i]), 210, 180,
						listY + i * rowSpacing + 25, 17, 1);
			}
		}
		drawFooter(g);
		g.drawImage(leftArrowImage, 150, 620, Graphics.TOP | Graphics.HCENTER);
		g.drawImage(rightArrowImage, 210, 620, Graphics.TOP | Graphics.HCENTER);
		frameCounter++;
	}

	/**
	 * Six level rows with lock markers on rows the current game hasn't unlocked; a level count of
	 * 0 shows a placeholder text instead.
	 */
	public void drawLevelList(Graphics g) {
		drawBackground(g);

		int levelSpacing = 30;
		drawText(g, stringTable.get(menuItemIds[currentMode]), 220, 180, headerY, 17, 3);

		menuSprites.getFrame(1).draw(g,
				180 - menuSprites.getFrame(1).getWidth(0) / 2,
				listY + selectedIndex * levelSpacing - 5 + 5, 0);

		if (levelCount > 0) {
			for (int i = 0; i < levelCount; i++) {
				// locked levels get a marker
				if ((currentMode == 0 ? jungleUnlockedLevels : memoryUnlockedLevels) < i + 1) {
					// With 2 levels unlocked rows 2 to 5 get the marker, the first at y 299 + 30 *
					// 3 = 389.
					g.drawImage(lockImage, levelCursorX,
							levelCursorY + levelSpacing * (i + 1), Graphics.TOP | Graphics.LEFT);
				}
				if (i == selectedIndex) {
					drawText(g, stringTable.get(levelLabelIds[i]), 180, 180,
							listY + i * levelSpacing + 5, 17, 3);
				} else {
					drawText(g, stringTable.get(levelLabelIds[i]), 180, 180,
							listY + i * levelSpacing + 5, 17, 1);
				}
			}
		} else {
			drawFont(g, "NO GAMES INCLUDED", 180, 320, 17, 1);
		}
		g.drawImage(leftArrowImage, 150, 620, Graphics.TOP | Graphics.HCENTER);
		g.drawImage(rightArrowImage, 210, 620, Graphics.TOP | Graphics.HCENTER);
		drawFooter(g);
	}

	public void drawTitle(Graphics g) {
		g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		titleSprites.getFrame(0).paint(g);
		drawFooter(g);
	}

	/**
	 * State 31 picks which game's table to show, state 32 lists its six levels from slots 0 to 5
	 * for mode 0 or 6 to 11 for mode 1, with i % 6 giving the row.
	 */
	public void drawScores(Graphics g) {
		g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		switch (screenState) {
		case 31: {
			leftSoftkeyId = 4;
			rightSoftkeyId = 11;
			titleId = 18;
			headerY = 300;
			int highScoreSpacing = 30;
			listY = 330;
			menuSprites.getFrame(0).paint(g);
			drawText(g, stringTable.get(titleId), 180, 180, headerY, 17, 3);

			menuSprites.getFrame(3).draw(g,
					180 - menuSprites.getFrame(3).getWidth(0) / 2,
					listY + selectedIndex * highScoreSpacing - 5 + 25, 0);
			for (int i = 0; i < menuItemCount; i++) {
				if (i == selectedIndex) {
					drawText(g, stringTable.get(menuItemIds[i]), 210, 180,
							listY + i * highScoreSpacing + 25, 17, 3);
				} else {
					drawText(g, stringTable.get(menuItemIds[i]), 210, 180,
							listY + i * highScoreSpacing + 25, 17, 1);
				}
			}

			g.drawImage(leftArrowImage, 150, 620, Graphics.TOP | Graphics.HCENTER);
			g.drawImage(rightArrowImage, 210, 620, Graphics.TOP | Graphics.HCENTER);
			drawFooter(g);
			break;
		}
		case 32: {
			headerY = 150;
			menuSprites.getFrame(4).paint(g);

			switch (currentMode) {
			case 0:
				drawText(g, stringTable.get(25), 220, 180, headerY, 17, 3);

				for (int i = 0; i < 6; i++) {
					// Rows are 50 pixels apart: 240 + (i - 1) * 50 puts level 1 at y 190 and level
					// 6 at 440, with name and score 18 pixels lower.
					drawText(g, "Level : " + (i + 1), 180, 180,
							240 + (i - 1) * 50, 17, 1);
					if (levelScores[i] != 0) {
						drawText(g, levelNames[i] + " : ", 180, 160,
								258 + (i - 1) * 50, 17, 3);
						drawText(g, levelScores[i] + "", 180, 210,
								258 + (i - 1) * 50, 17, 3);
					} else {
						drawText(g, "------------", 180, 180,
								258 + (i % 6 - 1) * 50, 17, 1);
					}
					loadOrSaveRecords(0);
				}
				break;

			case 1:
				drawText(g, stringTable.get(26), 220, 180, headerY, 17, 3);

				for (int i = 6; i < levelScores.length; i++) {
					drawText(g, "Level : " + (i + 1 - 6), 180, 180,
							240 + (i % 6 - 1) * 50, 17, 1);
					if (levelScores[i] != 0) {
						drawText(g, levelNames[i] + " : ", 180, 160,
								258 + (i % 6 - 1) * 50, 17, 3);
						drawText(g, levelScores[i] + "", 180, 210,
								258 + (i % 6 - 1) * 50, 17, 3);
					} else {
						drawText(g, "------------", 180, 180,
								258 + (i % 6 - 1) * 50, 17, 1);
					}
					loadOrSaveRecords(0);
				}
				break;
			default:
				break;
			}
			drawFooter(g);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Draws the soft key labels. On the title screen (2) the left label becomes a 'Tap the Screen'
	 * prompt shown while frameCounter % 6 is 3, 4 or 5, and only there does this method advance
	 * frameCounter; states 20 and 30 use their own text or position.
	 */
	public final void drawFooter(Graphics g) {
		g.setColor(0);
		if (leftSoftkeyId != -1) {
			if (screenState == 2 && frameCounter % 6 != 0
					&& frameCounter % 6 != 1 && frameCounter % 6 != 2) {
				drawFont(g, "Tap the Screen", 180, 615, 17, 1);
			} else if (screenState == 20) {
				drawFont(g, stringTable.get(leftSoftkeyId), 5, 615, 20, 1);
			} else if (screenState == 30) {
				drawFont(g, "Ok", 180, 595, 17, 1);
			} else if (screenState != 2) {
				drawFont(g, stringTable.get(leftSoftkeyId), 2, 615, 20, 1);
			}
		}

		if (rightSoftkeyId != -1) {
			drawFont(g, stringTable.get(rightSoftkeyId), 357, 615, 24, 1);
		}
		if (screenState == 2) {
			frameCounter++;
		}
	}

	/**
	 * Dispatches painting on screenState; every game and result state (26 to 30) also goes through
	 * drawGameScreen after the switch.
	 */
	public void drawState(Graphics g) {
		switch (screenState) {
		case 0:
			drawSplash(g);
			break;

		case 1:
		case 8:
		case 10:
		case 11:
		case 12:
		case 19:
		case 22:
			drawMenu(g);
			break;

		case 2:
			drawTitle(g);
			break;

		case 3:
		case 9:
		case 13:
			drawMenuList(g);
			break;
		case 4:
			drawGameChoice(g);
			break;
		case 5:
			drawLevelList(g);
			break;
		case 7:
			// State 7 turns into 31 here without changeState, so the score selection relies on the
			// softkeys and header that drawScores sets itself.
			screenState = 31;
			drawScores(g);
			break;
		case 31:
			drawScores(g);
			break;
		case 32:
			drawScores(g);
			break;
		case 33:
			drawPageTurn(g);
			break;
		default:
			break;
		}
		if (screenState == 28 || screenState == 27 || screenState == 26
				|| screenState == 29 || screenState == 30) {
			drawGameScreen(g);
		}
	}

	/**
	 * Applies the current key and touch presses to the screen named by screenState. Most cases end
	 * with consumeInput so a press acts once; found marks a tap on a list row, which counts as
	 * confirming that row.
	 */
	public void handleInput() {
		boolean backPressed = isCancel();
		boolean tapNavUpPressed = touchButtons[12].isPressed();
		boolean tapNavDownPressed = touchButtons[13].isPressed();

		boolean found = false;
		switch (screenState) {
		case 1:
			// Confirm turns music on, cancel turns it off; both lead to the title screen.
			if (isConfirm()) {
				musicOn = true;
				screenState = 2;
				changeState();
				consumeInput();
				break;
			}
			if (isCancel()) {
				musicOn = false;
				screenState = 2;
				changeState();
				consumeInput();
			}
			break;

		case 2:
			if (isTapConfirm()) {
				screenState = 3;
				changeState();
				consumeInput();
			}
			break;

		case 3:
			scrollPixel = 0;
			// A tap on row button 4 to 9 selects entry 13 to 18; button 6 gives menuCursor 15.
			for (int i = 4; i <= 9; i++) {
				if (touchButtons[i].isPressed() && !inputBlocked) {
					menuCursor = i + 13 - 4;
					found = true;
				}
			}

			// Up and down wrap: up from 13 goes to 18, down from 18 back to 13.
			if (tapNavUpPressed && !inputBlocked) {
				if (menuCursor > 13) {
					menuCursor--;
				} else {
					menuCursor = 18;
				}
				consumeInput();
			} else if (tapNavDownPressed) {
				if (menuCursor < 18) {
					menuCursor++;
				} else {
					menuCursor = 13;
				}
				consumeInput();
			} else if ((isConfirm() || found) && !inputBlocked) {
				scrollPixel = 0;
				scrollIndex = 0;
				scrollTop = 0;

				// Turns the row into its string id 15 to 20 and opens 4 (game choice), 10, 9
				// (options), 7 (scores), 11 or 12 (exit prompt); menuCursor 15 gives id 17 and the
				// options.
				switch (menuCursor - 13 + 15) {
				case 15:
					screenState = 4;
					changeState();
					break;
				case 16:
					screenState = 10;
					changeState();
					break;
				case 17:
					screenState = 9;
					changeState();
					break;
				case 18:
					screenState = 7;
					changeState();
					break;
				case 19:
					screenState = 11;
					changeState();
					break;
				case 20:
					screenState = 12;
					changeState();
					break;
				default:
					break;
				}
			}
			consumeInput();
			break;

		case 4:
			// Two game rows; the confirmed row becomes currentMode and opens its level list.
			for (int i = 10; i <= 11; i++) {
				if (touchButtons[i].isPressed() && !inputBlocked) {
					selectedIndex = i - 10;
					found = true;
				}
			}
			if (tapNavUpPressed && !menuLocked) {
				if (selectedIndex > 0) {
					selectedIndex--;
				} else {
					selectedIndex = 1;
				}
			} else if (tapNavDownPressed && !menuLocked) {
				if (selectedIndex < 1) {
					selectedIndex++;
				} else {
					selectedIndex = 0;
				}
			} else if (!isConfirm() && !found || menuLocked) {
				if (backPressed) {
					scrollIndex = 0;
					scrollTop = 0;
					scrollPixel = 0;
					screenState = 3;
					changeState();
				}
			} else {
				scrollIndex = 0;
				scrollTop = 0;
				scrollPixel = 0;
				menuLocked = false;
				currentMode = selectedIndex;
				screenState = 5;
				changeState();
			}
			consumeInput();
			break;

		case 5:
			// Level rows use buttons 5 to 9 and 26; found is true only for an unlocked row, so a
			// tap on a locked level neither selects nor starts it.
			for (int i = 5; i <= 10; i++) {
				if (touchButtons[i < 10 ? i : 26].isPressed() && !inputBlocked) {
					found = currentMode == 0 ? i - 5 < jungleUnlockedLevels
							: i - 5 < memoryUnlockedLevels;
					if (found) {
						selectedIndex = i - 5;
					}
				}
			}
			// Up and down wrap within the unlocked rows; with 3 unlocked, up from row 0 goes to
			// row 2.
			if (tapNavUpPressed && !menuLocked) {
				if (selectedIndex > 0) {
					selectedIndex--;
				} else {
					selectedIndex = (currentMode == 0 ? jungleUnlockedLevels
							: memoryUnlockedLevels) - 1;
				}
			} else if (tapNavDownPressed && !menuLocked) {
				if (selectedIndex < (currentMode == 0 ? jungleUnlockedLevels
						: memoryUnlockedLevels) - 1) {
					selectedIndex++;
				} else {
					selectedIndex = 0;
				}
			} else if (!isConfirm() && !found || menuLocked) {
				if (backPressed) {
					scrollIndex = 0;
					scrollTop = 0;
					scrollPixel = 0;
					screenState = 4;
					changeState();
				}
			} else {
				scrollIndex = 0;
				scrollTop = 0;
				scrollPixel = 0;
				menuLocked = false;
				// Mode 0 goes through the page-turn screen (33) first; mode 1 starts the board at
				// once.
				levelIndex = selectedIndex;
				switch (currentMode) {
				case 0:
					screenState = 33;
					changeState();
					break;

				case 1:
					resetGameState();
					startGame();
					break;
				default:
					break;
				}
			}
			consumeInput();
			break;

		case 8:
			if (isConfirm()) {
				// Confirming clears all twelve best scores, keeps the names, and saves.
				for (int i = 0; i < levelScores.length; i++) {
					levelScores[i] = 0;
				}
				loadOrSaveRecords(1);
				selectedIndex = 0;
				screenState = 7;
				changeState();
			} else if (backPressed) {
				screenState = 3;
				changeState();
			}
			consumeInput();
			break;

		case 9:
			for (int i = 6; i <= 7; i++) {
				if (touchButtons[i].isPressed() && !inputBlocked) {
					selectedIndex = i - 6;
					found = true;
				}
			}
			if (tapNavUpPressed && !inputBlocked) {
				if (selectedIndex > 0) {
					selectedIndex--;
				} else {
					selectedIndex = lastItemId - firstItemId;
				}
			} else if (tapNavDownPressed && !inputBlocked) {
				if (selectedIndex < lastItemId - firstItemId) {
					selectedIndex++;
				} else {
					selectedIndex = 0;
				}
			} else if (!isConfirm() && !found || inputBlocked) {
				if (backPressed) {
					screenState = 3;
					changeState();
				}
			} else {
				// Row 0 (string 35) toggles music, row 1 (string 36) opens the reset prompt.
				switch (selectedIndex + 35) {
				case 35:
					musicOn = !musicOn;
					break;
				case 36:
					screenState = 8;
					changeState();
					break;
				default:
					break;
				}
			}
			consumeInput();
			break;

		case 10:
			// On the two text screens only back acts, and not while a nav button is held.
			if (!tapNavUpPressed && !tapNavDownPressed && backPressed) {
				scrollPixel = 0;
				scrollIndex = 0;
				scrollTop = 0;
				screenState = 3;
				changeState();
			}
			break;

		case 11:
			if (!tapNavUpPressed && !tapNavDownPressed && backPressed) {
				scrollPixel = 0;
				scrollIndex = 0;
				scrollTop = 0;
				screenState = 3;
				changeState();
			}
			break;

		case 12:
			// The record is saved before requestExit is called.
			if (isConfirm()) {
				loadOrSaveRecords(1);
				requestExit(3);
				consumeInput();
				break;
			}
			if (isCancel()) {
				screenState = 3;
				changeState();
				consumeInput();
			}
			break;

		case 13:
			// Pause rows come from buttons 6 to 8: row 0 resumes, 1 restarts, 2 toggles music.
			for (int i = 6; i <= 8; i++) {
				if (touchButtons[i].isPressed() && !inputBlocked) {
					selectedIndex = i - 6;
					found = true;
				}
			}
			if (tapNavUpPressed && !inputBlocked) {
				if (selectedIndex > 0) {
					selectedIndex--;
				} else {
					selectedIndex = lastItemId - firstItemId;
				}
			} else if (tapNavDownPressed && !inputBlocked) {
				if (selectedIndex < lastItemId - firstItemId) {
					selectedIndex++;
				} else {
					selectedIndex = 0;
				}
			} else if (!isConfirm() && !found || inputBlocked) {
				// Back from the pause menu opens the quit prompt (22) with default pacing.
				if (isCancel()) {
					scrollIndex = 0;
					scrollTop = 0;
					scrollPixel = 0;
					setFrameDelay(70);
					setKeyRepeatDelay(700);
					screenState = 22;
					changeState();
				}
			} else {
				switch (selectedIndex + 33) {
				case 33:
					// resume
					screenState = 28;
					// Resuming sets state 28 without changeState, so the board, timers and loaded
					// assets stay as they were; soundSetting 1 gives 40 ms frames and 100 ms
					// repeat, 0 gives 50 ms and 500 ms.
					switch (currentMode) {
					case 0:
						playSound(2);
						break;
					case 1:
						playSound(3);
						break;
					default:
						break;
					}
					leftSoftkeyId = -1;
					rightSoftkeyId = 6;
					if (soundSetting == 1) {
						setFrameDelay(40);
						setKeyRepeatDelay(100);
					}
					if (soundSetting == 0) {
						setFrameDelay(50);
						setKeyRepeatDelay(500);
					}
					break;
				case 34:
					// restart
					switch (currentMode) {
					case 0:
						playSound(2);
						break;
					case 1:
						playSound(3);
						break;
					default:
						break;
					}
					// Restart rebuilds the current level from scratch.
					resetGameState();
					startGame();
					break;
				case 35:
					musicOn = !musicOn;
					break;
				default:
					break;
				}
				consumeInput();
			}
			consumeInput();
			break;

		case 22:
			if (isConfirm()) {
				// Confirming the quit prompt returns to the main menu, whose changeState clears
				// the game; cancel returns to the pause menu.
				screenState = 3;
				changeState();
			} else if (isCancel()) {
				screenState = 13;
				changeState();
			}
			consumeInput();
			break;

		case 26:
			// Retry screen: confirm replays the same level, cancel goes to the main menu.
			if (isConfirm()) {
				stopSound();
				switch (currentMode) {
				case 0:
					resetGameState();
					startGame();
					break;
				case 1:
					resetGameState();
					startGame();
					break;
				default:
					break;
				}
				consumeInput();
			}
			if (isCancel()) {
				stopSound();
				resetGameState();
				releaseResultResources();
				screenState = 3;
				changeState();
				consumeInput();
			}
			break;

		case 27:
			if (isCancel()) {
				stopSound();
				resetGameState();
				releaseResultResources();
				screenState = 3;
				changeState();
				consumeInput();
			}

			// Continuing needs confirm, or on the last level (index 5) a tap anywhere.
			if (!isConfirm() && (!isTapConfirm() || levelIndex != 5)) {
				break;
			}
			stopSound();
			// Before the last level a mode 0 win advances levelIndex and shows the page turn while
			// a mode 0 loss replays; a mode 1 win advances and starts the next board while a loss
			// replays.
			if (levelIndex != 5) {
				switch (currentMode) {
				case 0:
					if (gameOverCode == 1) {
						resetGameState();
						levelIndex++;
						screenState = 33;
						changeState();
						break;
					}
					resetGameState();
					startGame();
					break;

				case 1:
					if (gameWon) {
						resetGameState();
						levelIndex++;
						startGame();
						break;
					}
					if (gameLost) {
						resetGameState();
						startGame();
					}
					break;
				default:
					break;
				}
			} else if (!gameWon && gameOverCode != 1) {
				if (gameLost || gameOverCode != 1) {
					resetGameState();
					startGame();
				}
			} else {
				screenState = 29;
			}
			consumeInput();
			break;

		case 28:
			switch (currentMode) {
			case 0:
				// Mode 0: during the intro, fire, tap-fire or confirm dismisses the panel and
				// starts the music; afterwards cancel opens the pause menu.
				if (!introActive) {
					if (isCancel()) {
						screenState = 13;
						changeState();
						consumeInput();
					}
					break;
				}
				if (!isTapFire() && !isFirePressed() && !isConfirm()) {
					break;
				}
				playSound(2);
				introActive = false;
				introSprites = null;
				consumeInput();
				break;

			case 1:
				if (!introActive) {
					if (isCancel()) {
						screenState = 13;
						changeState();
					}
					handleCheatInput();
					// Picks are taken only after the first tile's opening animation, with no
					// countdown running, picks unblocked, bonus time left and no pair on display.
					if (tileSprites[0].getRemainingLoops() == 0) {
						if (delayTicks == 0 && !picksBlocked && bonusCount != 0
								&& !showingPair && tileButtons != null) {
							// Pressed tile buttons are handled in index order; taps on already
							// matched tiles are ignored.
							for (int i = 0; i < tileButtons.size(); i++) {
								if (((TouchButton) tileButtons.elementAt(i)).isPressed()) {
									pickedIndex = i;
									// alreadyMatched ends true only when the tapped index is found
									// among the matched entries.
									for (int j = 0; j < matchedCount; j++) {
										if (matchedTiles[j] == pickedIndex) {
											alreadyMatched = true;
											break;
										}
										alreadyMatched = false;
									}
									if (!alreadyMatched) {
										// First pick: remember the tile and its cell, show the
										// selection marker and turn the tile face up.
										if (!hasFirstPick) {
											picksBlocked = true;
											firstTile = pickedIndex;
											hasFirstPick = true;
											updateCursorSprite();
											pickCol = i % gridCols;
											pickRow = i / gridCols;
											// The last frame of the tile's animation is its
											// face-down frame; turnPickedFaceUp shows the frame
											// before it.
											firstBackFrame = tileSprites[firstTile].getFrameCount() - 1;
											turnPickedFaceUp();
											continue;
										}
										// Second pick of a different tile: record it, mark the
										// pair as on display, move the cursor to the first pick's
										// cell and compare. delayTicks keeps the pair up for five
										// frames and endDelay gives a win 20 frames before leaving
										// the board.
										if (pickedIndex != firstTile) {
											picksBlocked = true;
											showingPair = true;
											secondTile = pickedIndex;
											secondPicked = true;
											hasFirstPick = false;
											updateCursorSprite();
											cursorCol = pickCol;
											cursorRow = pickRow;
											secondBackFrame = tileSprites[secondTile].getFrameCount() - 1;
											checkPair();
											delayTicks = 5;
											endDelay = 20;
										}
									}
								}
							}
						}
						// The cursor sprites are rebuilt every frame once the opening animation is
						// over.
						updateCursorSprite();
					}
				} else if (isTapFire()) {
					playSound(3);
					introActive = false;
					introSprites = null;
				}
				consumeInput();
				break;
			default:
				break;
			}
			break;

		case 29:
			// A tap on the closing screen returns to the main menu.
			if (isTapConfirm()) {
				stopSound();
				releaseResultResources();
				screenState = 3;
				changeState();
				consumeInput();
			}
			break;

		case 30:
			// Buttons 20 and 21 step the letter at nameCursor through A to Z with wrap-around and
			// write it into nameBuffer at once; 22 and 23 move nameCursor within 0 to 3 and pick
			// up the letter already there.
			if (touchButtons[20].isPressed()) {
				if (nameChar < 'Z') {
					nameChar++;
				} else {
					nameChar = 'A';
				}
				nameBuffer.setCharAt(nameCursor, nameChar);
				nameText = nameBuffer.toString();
				consumeInput();
			}
			if (touchButtons[21].isPressed()) {
				if (nameChar > 'A') {
					nameChar--;
				} else {
					nameChar = 'Z';
				}
				nameBuffer.setCharAt(nameCursor, nameChar);
				nameText = nameBuffer.toString();
				consumeInput();
			}
			if (touchButtons[22].isPressed() && nameCursor > 0) {
				nameCursor--;
				nameChar = nameBuffer.charAt(nameCursor);
			}
			if (touchButtons[23].isPressed() && nameCursor < 3) {
				nameCursor++;
				nameChar = nameBuffer.charAt(nameCursor);
			}
			// Confirm stores the name and levelScore in the level's slot (levelIndex for mode 0,
			// levelIndex + 6 for mode 1), saves, and shows the results.
			if (isConfirm()) {
				nameText = nameBuffer.toString();
				switch (currentMode) {
				case 0:
					showMessage("jungle");
					levelScores[levelIndex] = levelScore;
					levelNames[levelIndex] = nameText;
					loadOrSaveRecords(1);
					break;

				case 1:
					showMessage("memory");
					levelNames[levelIndex + 6] = nameText;
					levelScores[levelIndex + 6] = levelScore;
					loadOrSaveRecords(1);
					break;
				default:
					break;
				}
				screenState = 27;
				changeState();
			}
			consumeInput();
			break;

		// Score table selection mirrors the game choice: the confirmed row becomes currentMode and
		// opens its table (32).
		case 31:
			for (int i = 6; i <= 7; i++) {
				if (touchButtons[i].isPressed() && !inputBlocked) {
					selectedIndex = i - 6;
					found = true;
				}
			}
			if (tapNavUpPressed && !menuLocked) {
				if (selectedIndex > 0) {
					selectedIndex--;
				} else {
					selectedIndex = 1;
				}
			} else if (tapNavDownPressed && !menuLocked) {
				if (selectedIndex < 1) {
					selectedIndex++;
				} else {
					selectedIndex = 0;
				}
			} else if (!isConfirm() && !found || menuLocked) {
				if (backPressed) {
					scrollIndex = 0;
					scrollTop = 0;
					scrollPixel = 0;
					screenState = 3;
					changeState();
				}
			} else {
				scrollIndex = 0;
				scrollTop = 0;
				scrollPixel = 0;
				menuLocked = false;
				currentMode = selectedIndex;
				screenState = 32;
				changeState();
			}
			consumeInput();
			break;

		case 32:
			if (backPressed) {
				scrollIndex = 0;
				scrollTop = 0;
				scrollPixel = 0;
				screenState = 31;
				changeState();
			}
			consumeInput();
			break;

		case 33:
			// For levels after the first, the first tap completes the page animation and shows the
			// new page; once pageFlag is set, or on the first level, a tap starts the game.
			if (isTapConfirm()) {
				if (!pageFlag && levelIndex > 0) {
					pageFlag = true;
					pageSkipped = true;
					delayTicks = 0;
					pageSprite.setAnimation(levelIndex * 2);
				} else {
					resetGameState();
					startGame();
					screenState = 28;
					changeState();
				}
				consumeInput();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Sets up the screen named by screenState: restores default pacing, sets softkey, header and
	 * list fields to -1, stops sound, drops page-turn assets unless entering 33, then applies the
	 * new screen's values and loads or frees its assets.
	 */
	public void changeState() {
		setFrameDelay(70);
		setKeyRepeatDelay(700);

		leftSoftkeyId = -1;
		rightSoftkeyId = -1;
		headerY = -1;
		headerTextId = -1;
		headerIndex = -1;
		stateFlag = 0;
		firstItemId = -1;
		lastItemId = -1;
		listY = -1;
		rowHeight = -1;
		titleId = -1;

		stopSound();

		if (screenState != 33) {
			pageBackground = null;
			pageSprites = null;
			pageSprite = null;
		}
		switch (screenState) {
		case 1:
			leftSoftkeyId = 13;
			rightSoftkeyId = 14;
			titleId = 0;
			headerY = 310;
			break;

		case 2:
			leftSoftkeyId = 7;
			rightSoftkeyId = -1;
			playSound(0);
			break;

		case 3:
			// The main menu clears all game state and board assets, so the next game starts from
			// scratch.
			resetGameState();
			loadMenuSprites();
			statusSprites = null;
			leftSoftkeyId = 4;
			rightSoftkeyId = -1;
			firstItemId = 15;
			lastItemId = 20;
			listY = 295;
			rowHeight = 25;
			menuCursor = 13;
			selectedIndex = 0;
			cursorFrames = null;
			cursorSpriteSet = null;
			gameBackground = null;
			tileSprites = null;
			cursorSprite = null;
			selectSprite = null;
			introSprites = null;
			resetGameState();
			break;

		case 4:
			leftSoftkeyId = 4;
			rightSoftkeyId = 5;
			firstItemId = 0;
			lastItemId = menuItemCount;
			listY = 150;
			rowHeight = 25;
			selectedIndex = 0;
			headerY = 130;
			break;

		case 5:
			leftSoftkeyId = 4;
			rightSoftkeyId = 11;
			firstItemId = 0;
			lastItemId = menuItemCount;
			listY = 320;
			rowHeight = 25;
			selectedIndex = 0;
			headerY = 290;
			break;

		case 8:
			leftSoftkeyId = 13;
			rightSoftkeyId = 14;
			titleId = 2;
			headerY = 360;
			break;

		case 9:
			titleId = 17;
			leftSoftkeyId = 4;
			rightSoftkeyId = 11;
			firstItemId = 35;
			lastItemId = 36;
			listY = 325;
			rowHeight = 25;
			headerY = 300;
			selectedIndex = 0;
			break;

		case 10:
			leftSoftkeyId = -1;
			rightSoftkeyId = 11;
			titleId = 16;
			headerY = 290;
			selectedIndex = 0;
			// The help text of state 10 draws frames 4 to 8 of statusSprites, so they are loaded
			// here.
			if (statusSprites == null) {
				statusSprites = Resources.loadSpriteSet(0x540b);
			}
			statusSprites.setImageData(Resources.loadImageData(0x5410));
			break;

		case 11:
			leftSoftkeyId = -1;
			rightSoftkeyId = 11;
			titleId = 19;
			headerY = 290;
			selectedIndex = 0;
			break;

		case 12:
			leftSoftkeyId = 13;
			rightSoftkeyId = 14;
			titleId = 1;
			headerY = 370;
			break;

		case 13:
			gameBackground = null;
			leftSoftkeyId = 4;
			rightSoftkeyId = 5;
			firstItemId = 33;
			lastItemId = 35;
			listY = 325;
			rowHeight = 30;
			selectedIndex = 0;
			break;

		case 22:
			leftSoftkeyId = 13;
			backgroundImage = null;
			rightSoftkeyId = 14;
			titleId = 3;
			headerY = 370;
			break;

		// The retry screen plays its sound, frees menu and title assets and loads the result
		// sprites; gameBackground is reloaded here only if still set, otherwise drawGameScreen
		// loads it.
		case 26:
			playSound(7);
			releaseMenuResources();
			releaseTitleResources();
			loadResultResources();
			if (gameBackground != null) {
				gameBackground = Resources.getImage(0x2C07);
			}
			break;

		case 27:
			playSound(6);
			releaseTitleResources();
			releaseMenuResources();
			loadResultResources();
			if (gameBackground != null) {
				gameBackground = Resources.getImage(0x2C07);
			}
			break;

		// Entering play only clears scroll state and swaps in the menu sprites; startGame builds
		// the game assets.
		case 28:
			scrollTop = 0;
			scrollIndex = 0;
			scrollPixel = 0;
			releaseTitleResources();
			releaseResultResources();
			loadMenuSprites();
			break;

		// Name entry starts from AAAA with the cursor on the first letter.
		case 30:
			releaseMenuResources();
			releaseTitleResources();
			nameBuffer = new StringBuffer("AAAA");
			nameText = "AAAA";
			nameCursor = 0;
			nameChar = 'A';
			playSound(8);
			loadResultResources();
			if (gameBackground != null) {
				gameBackground = Resources.getImage(0x2C07);
			}
			break;

		case 31:
			leftSoftkeyId = 4;
			rightSoftkeyId = 5;
			titleId = 18;
			headerY = 290;
			selectedIndex = 0;
			break;

		case 32:
			leftSoftkeyId = -1;
			rightSoftkeyId = 11;
			titleId = 18;
			headerY = 130;
			selectedIndex = 0;
			break;

		// Page turn before a mode 0 level: levels 0 and 1 start with animation 0, later ones with
		// levelIndex * 2 - 2 (index 3 starts at 4). drawPageTurn counts delayTicks down from 20 to
		// advance the page by itself.
		case 33:
			releaseGameResources();
			pageSkipped = false;
			pageFlag = false;
			pageBackground = Resources.getImage(0x1803);
			pageSprites = Resources.loadSpriteSet(0x1800);
			pageSprites.setImageData(Resources.loadImageData(0x1801));
			pageSprite = new Sprite(pageSprites);
			pageSprite.setX(0);
			pageSprite.setY(0);
			if (levelIndex <= 1) {
				pageSprite.setAnimation(0);
			} else {
				pageSprite.setAnimation(levelIndex * 2 - 2);
			}
			delayTicks = 20;
			break;
		default:
			break;
		}
	}

	/**
	 * Clears key state and every touch button so the press just handled is not seen again by the
	 * next handler or frame.
	 */
	public void consumeInput() {
		resetKeys();
		for (int i = 0; i < touchButtons.length; i++) {
			touchButtons[i].reset();
		}
	}

	public boolean isCheatKey1Pressed() {
		return isKeyPressed((byte) 10);
	}

	/**
	 * Pan toggle key.
	 */
	public boolean isPanKeyPressed() {
		return isKeyPressed((byte) 3);
	}

	public boolean isCheatKey2Pressed() {
		return isKeyPressed((byte) 17);
	}

	/**
	 * Either of two key codes counts as up; the left, fire, right and down helpers below work the
	 * same way.
	 */
	public boolean isUpPressed() {
		if (!isKeyPressed((byte) 18) && !isKeyPressed((byte) UP)) {
			return false;
		}
		return true;
	}

	public boolean isCheatKey3Pressed() {
		return isKeyPressed((byte) 19);
	}

	public boolean isLeftPressed() {
		if (!isKeyPressed((byte) 20) && !isKeyPressed((byte) LEFT)) {
			return false;
		}
		return true;
	}

	public boolean isFirePressed() {
		if (!isKeyPressed((byte) 21) && !isKeyPressed((byte) FIRE)) {
			return false;
		}
		return true;
	}

	public boolean isRightPressed() {
		if (!isKeyPressed((byte) 22) && !isKeyPressed((byte) RIGHT)) {
			return false;
		}
		return true;
	}

	public boolean isCheatKey4Pressed() {
		return isKeyPressed((byte) 23);
	}

	public boolean isDownPressed() {
		if (!isKeyPressed((byte) 24) && !isKeyPressed((byte) DOWN)) {
			return false;
		}
		return true;
	}

	public boolean isUpKeyPressed() {
		return isKeyPressed((byte) UP);
	}

	public boolean isDownKeyPressed() {
		return isKeyPressed((byte) DOWN);
	}

	/**
	 * Confirm is key code 27 or the left soft key region.
	 */
	public boolean isConfirm() {
		if (!isKeyPressed((byte) 27) && !touchButtons[0].isPressed()) {
			return false;
		}
		return true;
	}

	/**
	 * Cancel is key code 29 or a right soft key region: button 19 during play, button 1 elsewhere.
	 */
	public boolean isCancel() {
		return isKeyPressed((byte) 29) || (screenState != 28 ? touchButtons[1].isPressed()
				: touchButtons[19].isPressed());
	}

	/**
	 * Fire is the FIRE key or touch button 2.
	 */
	public boolean isTapFire() {
		if (!isKeyPressed((byte) FIRE) && !touchButtons[2].isPressed()) {
			return false;
		}
		return true;
	}

	/**
	 * A tap anywhere, through the full-screen button 3.
	 */
	public boolean isTapConfirm() {
		return touchButtons[3].isPressed();
	}

	// ------------- ---------------------------------------------//
	public void drawScrollList(Graphics g, int textId, int startY, int width,
			int height) {
		// Draws text textId in a clipped window of height pixels from startY, offset by the scroll
		// state, then refreshes itemCount and visibleCount for update's scroll keys. The text is
		// set only in states 4, 6, 10, 11 and 28; elsewhere whatever the text box holds is drawn.
		if (screenState == 6 || screenState == 11 || screenState == 4
				|| screenState == 10 || screenState == 28) {
			scroller.setText(titleFont, stringTable.get(textId), width);
		}
		// On the first line the top is reset to startY + 5; after that update moves scrollTop a
		// line at a time.
		if (scrollIndex == 0) {
			scrollTop = startY + 5;
		}
		// Rounds the window down to whole lines: height 170 with 16-pixel lines shows 10 lines,
		// 160 pixels.
		int clipHeight = height / scroller.getLineHeight() * scroller.getLineHeight();
		updateKeys();

		listHeight = height;
		if (itemCount - visibleCount != 0) {
			// scrollPixel maps scrollIndex onto the window height; the check skips the division
			// when every line fits.
			scrollPixel = scrollIndex * listHeight / (itemCount - visibleCount);
		}

		g.setClip(0, startY, 360, clipHeight);
		scroller.draw(g, 180 - scroller.getWidth() / 2, scrollTop - 3, 17);
		// During a mode 0 intro, icons for the level are drawn between the lines of its text,
		// placed by line offset so they scroll with it.
		if (screenState == 28 && currentMode == 0) {
			switch (levelIndex) {
			case 0:
				crystalSprites.getFrame(0).draw(g,
						180 - crystalSprites.getFrame(0).getWidth(0) / 2,
						scrollTop + scroller.getLineHeight() * 2, 0);
				portalSprites.getFrame(0).draw(g,
						180 - rockSprites.getFrame(0).getWidth(0) / 2,
						scrollTop + scroller.getLineHeight() * 5, 0);
				rockSprites.getFrame(0).draw(g,
						180 - rockSprites.getFrame(0).getWidth(0) / 2,
						scrollTop + scroller.getLineHeight() * 11, 0);
				break;

			case 1:
				coinSprites.getFrame(0).draw(g,
						180 - coinSprites.getFrame(0).getWidth(0) / 2,
						scrollTop + scroller.getLineHeight() * 1, 0);
				break;

			case 2:
				pathSprites.getFrame(2).draw(g,
						140 - pathSprites.getFrame(2).getWidth(0) / 2,
						scrollTop + scroller.getLineHeight() * 1, 0);
				scoutSprites.getFrame(2).draw(g,
						210 - scoutSprites.getFrame(2).getWidth(0) / 2,
						scrollTop + scroller.getLineHeight() * 1, 0);
				break;

			case 3:
				clockSprites.getFrame(0).draw(g,
						180 - clockSprites.getFrame(0).getWidth(0),
						scrollTop + scroller.getLineHeight() * 3, 0);
				break;

			case 4:
				bombSprites.getFrame(0).draw(g,
						180 - bombSprites.getFrame(0).getWidth(0) / 2,
						scrollTop + scroller.getLineHeight() * 2, 0);
				blockSprites.getFrame(0).draw(g,
						180 - blockSprites.getFrame(0).getWidth(0) / 2,
						scrollTop + scroller.getLineHeight() * 5, 0);
				break;
			default:
				break;
			}
		}

		if (screenState == 10) {
			statusSprites.getFrame(4).draw(g, 180,
					scrollTop + scroller.getLineHeight() * 18 - 10, 0);
			statusSprites.getFrame(5).draw(g, 180,
					scrollTop + scroller.getLineHeight() * 22 - 10, 0);
			statusSprites.getFrame(6).draw(g, 180,
					scrollTop + scroller.getLineHeight() * 26 - 10, 0);
			statusSprites.getFrame(7).draw(g, 180,
					scrollTop + scroller.getLineHeight() * 30 - 10, 0);
			statusSprites.getFrame(8).draw(g, 182,
					scrollTop + scroller.getLineHeight() * 34 - 10, 0);
		}

		g.setClip(0, 0, 360, 640);

		// Line counts are read after drawing; 20 lines in a 170-pixel window with 16-pixel lines
		// give visibleCount 10.
		scrollMax = scroller.getLineHeight() * scroller.getLineCount();
		itemCount = scroller.getLineCount();
		visibleCount = height / scroller.getLineHeight();

		// Arrows show that lines lie below or above; in play and states 6 and 21 they sit just
		// above and below the text window, elsewhere in the footer.
		if (itemCount > visibleCount + scrollIndex) {
			if (screenState != 6 && screenState != 21 && screenState != 28) {
				g.drawImage(rightArrowImage, 210, 620, Graphics.TOP | Graphics.HCENTER);
			} else {
				g.drawImage(rightArrowImage, 180, 402, Graphics.TOP | Graphics.HCENTER);
			}
		}
		if (scrollIndex > 0) {
			if (screenState != 6 && screenState != 21 && screenState != 28) {
				g.drawImage(leftArrowImage, 150, 620, Graphics.TOP | Graphics.HCENTER);
			} else {
				g.drawImage(leftArrowImage, 180, 286, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	/**
	 * Wraps str to width with the font picked by fontNum (1 the title font, 2 and 3 the small
	 * font) and draws it; flags 17 centres the block on x, so a 120-pixel block at x 180 starts at
	 * 120. Other fontNum values draw whatever the text box holds.
	 */
	public void drawText(Graphics g, String str, int width, int x, int y,
			int flags, int fontNum) {
		switch (fontNum) {
		case 1: {
			scroller.setText(titleFont, str, width);
			break;
		}
		case 2: {
			scroller.setText(smallFont, str, width);
			break;
		}
		case 3: {
			scroller.setText(smallFont, str, width);
			break;
		}
		default:
			break;
		}
		scroller.draw(g, flags == 17 ? x - scroller.getWidth() / 2 : x, y, flags);
	}

	/**
	 * Draws one unwrapped line with the picked font; other fontNum values draw nothing.
	 */
	public void drawFont(Graphics g, String str, int x, int y, int flags,
			int fontNum) {
		switch (fontNum) {
		case 1:
			titleFont.drawString(g, str, x, y, flags);
			break;
		case 2:
			smallFont.drawString(g, str, x, y, flags);
			break;
		case 3:
			smallFont.drawString(g, str, x, y, flags);
			break;
		default:
			break;
		}
	}

	/**
	 * Empty body; the status strings passed here across the class have no effect.
	 */
	public void showMessage(String msg) {
	}

	/**
	 * Stops channel 0 and resets lastKeyTime.
	 */
	public void stopSound() {
		soundManager.stop(0);
		lastKeyTime = -1;
	}

	/**
	 * Starts sound id on channel 0 after stopping the current one, unless the pause menu is shown
	 * or music is off, and notes the start time.
	 */
	public void playSound(int id) {
		if (screenState == 13) {
			return;
		}
		if (musicOn) {
			stopSound();
			soundManager.setEnabled(true);
			soundManager.play(0, id);
			lastSoundTime = System.currentTimeMillis();
		}
	}

	// 0 loads the record store, 1 saves it
	public void loadOrSaveRecords(int operation) {
		// Record layout, read and written in the same order: highScoreName, the mode 1 unlock
		// count, the mode 0 unlock count, menuItemCount ints, twelve names, twelve scores. Both
		// branches have to change together or later fields shift.
		if (operation == 0) {
			BaseCanvas.readBuffer = readRecord(0);
			BaseCanvas.readOffset = 0;
			if (BaseCanvas.readBuffer != null) {
				highScoreName = BaseCanvas.readString();
				if ("0".equals(highScoreName)) {
					highScoreName = "999";
				}
				memoryUnlockedLevels = BaseCanvas.readInt();
				jungleUnlockedLevels = BaseCanvas.readInt();
				for (int i = 0; i < menuItemCount; i++) {
					menuItemIds[i] = BaseCanvas.readInt();
				}
				for (int i = 0; i < levelNames.length; i++) {
					levelNames[i] = BaseCanvas.readString();
				}
				for (int i = 0; i < levelScores.length; i++) {
					levelScores[i] = BaseCanvas.readInt();
				}
			} else {
				// Without a stored record both games start with one playable level.
				memoryUnlockedLevels = 1;
				jungleUnlockedLevels = 1;
			}
			BaseCanvas.readBuffer = null;
		} else if (operation == 1) {
			// The fields are serialised into a fresh 256-byte buffer that is written as record 0.
			BaseCanvas.writeBuffer = new byte[256];
			BaseCanvas.writeOffset = 0;
			BaseCanvas.writeString(highScoreName);
			BaseCanvas.writeInt(memoryUnlockedLevels);
			BaseCanvas.writeInt(jungleUnlockedLevels);
			for (int i = 0; i < menuItemCount; i++) {
				BaseCanvas.writeInt(menuItemIds[i]);
			}
			for (int i = 0; i < levelNames.length; i++) {
				BaseCanvas.writeString(levelNames[i]);
			}
			for (int i = 0; i < levelScores.length; i++) {
				BaseCanvas.writeInt(levelScores[i]);
			}
			writeRecord(0, BaseCanvas.writeBuffer);
			BaseCanvas.writeBuffer = null;
			return;
		}
	}

	/**
	 * Paints the play and result states and, for the matching game, also advances its timers and
	 * moves to the result screens, so those transitions happen while drawing. The local positions
	 * are shared by all states.
	 */
	public void drawGameScreen(Graphics g) {
		int scoreX = 96;
		int scoreY = 29;
		int levelX = 250;
		int levelY = 29;
		int highScoreX = 108;
		int highScoreY = getScreenHeight() - 35;
		int pauseStringX = getScreenWidth() - 57;
		int gameOverStringX = 20;
		int continueStringY = getScreenHeight() - 43;
		int resultTitleX = 135;
		int resultTitleY = 248;
		int bonusX = 130;
		int bonusY = 295;
		int bonusValueX = 234;
		int pairsY = 340;

		switch (screenState) {
		case 26: {
			if (gameBackground == null) {
				gameBackground = Resources.getImage(0x2C07);
			}
			int messageY = 270;
			int rightStringX = 360 - gameOverStringX;
			switch (currentMode) {
			case 0:
				g.drawImage(gameBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
				resultSprites.getFrame(0).paint(g);
				switch (gameOverCode) {
				// The headline depends on how the level ended, code 2, 3, 4 or 5.
				case 2:
					titleFont.drawString(g, "Ouch!", 180, messageY, 17);
					break;
				case 3:
					titleFont.drawString(g, "Caught!", 180, messageY, 17);
					break;
				case 4:
					titleFont.drawString(g, "Crystal Lost!", 180, messageY, 17);
					break;
				case 5:
					titleFont.drawString(g, "Time Up!", 180, messageY, 17);
					break;
				default:
					break;
				}
				titleFont.drawString(g, "Do you want to retry?", 180, messageY + 115, 17);
				// Header line: remaining bonus, level number levelIndex % 6 + 1 and the stored
				// best for this level's slot.
				menuFont.drawString(g, bonusCount + stringTable.get(70), scoreX, scoreY, 20);
				menuFont.drawString(g, stringTable.get(69) + (levelIndex % 6 + 1), levelX, levelY, 20);
				menuFont.drawString(g, stringTable.get(68) + levelScores[levelIndex % 6],
						highScoreX, highScoreY, 20);
				titleFont.drawString(g, stringTable.get(13), gameOverStringX, continueStringY, 20);
				titleFont.drawString(g, stringTable.get(14), rightStringX, continueStringY, 24);
				break;
			case 1:
				g.drawImage(gameBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
				resultSprites.getFrame(0).paint(g);
				titleFont.drawString(g, stringTable.get(74), 180, messageY, 17);
				titleFont.drawString(g, "Do you want to retry?", 180, messageY + 115, 17);
				menuFont.drawString(g, bonusCount + stringTable.get(70), scoreX, scoreY, 20);
				menuFont.drawString(g, stringTable.get(69) + (levelIndex % 6 + 1), levelX, levelY, 20);
				menuFont.drawString(g, stringTable.get(68) + levelScores[levelIndex % 6 + 6],
						highScoreX, highScoreY, 20);
				titleFont.drawString(g, stringTable.get(13), gameOverStringX, continueStringY, 20);
				titleFont.drawString(g, stringTable.get(14), rightStringX, continueStringY, 24);
				break;
			default:
				break;
			}
			break;
		}

		case 27:
			if (gameBackground == null) {
				gameBackground = Resources.getImage(0x2C07);
			}
			switch (currentMode) {
			case 0: {
				int totalTitleY = 110;
				int rowY = 220;
				int valueX = 235;
				int labelX = 120;
				int rowSpacing = 45;
				g.drawImage(gameBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
				// Levels 1 and 2 show three score rows; later levels add the kill row.
				if (levelIndex < 2) {
					totalTitleY = 144;
					int firstRowY = 250;
					int firstValueX = 230;
					int firstLabelX = 115;
					int firstSpacing = 50;
					resultSprites.getFrame(4).paint(g);
					titleFont.drawString(g, " Time Bonus", firstLabelX - 1, firstRowY, 20);
					// Rows repeat awardScore's formula: 10 per second left, 50 per delivered type
					// 1 object, 200 per coin, 400 per kill. For 42 s, 3 deliveries, 2 coins and 1
					// kill that is 420 + 150 + 400 + 400 = 1370.
					titleFont.drawString(g, " =  " + 10 * timeLeft, firstValueX, firstRowY, 20);
					titleFont.drawString(g, " :  " + crystalsDelivered + "x" + 50,
							firstLabelX, firstRowY + firstSpacing * 1, 20);
					titleFont.drawString(g, " = " + 50 * crystalsDelivered, firstValueX,
							firstRowY + firstSpacing * 1, 20);
					titleFont.drawString(g, " :  " + coinCount + "x" + 200,
							firstLabelX, firstRowY + firstSpacing * 2, 20);
					titleFont.drawString(g, " = " + 200 * coinCount, firstValueX,
							firstRowY + firstSpacing * 2, 20);
					titleFont.drawString(g, "      Total : " + levelScore, 110,
							firstRowY + 13 + firstSpacing * 3, 20);
				} else {
					resultSprites.getFrame(5).paint(g);
					titleFont.drawString(g, " Time Bonus", labelX - 1, rowY, 20);
					titleFont.drawString(g, " = " + 10 * timeLeft, valueX, rowY, 20);
					titleFont.drawString(g, " :  " + crystalsDelivered + "x" + 50,
							labelX, rowY + rowSpacing * 1, 20);
					titleFont.drawString(g, " = " + 50 * crystalsDelivered, valueX,
							rowY + rowSpacing * 1, 20);
					titleFont.drawString(g, " :  " + coinCount + "x" + 200,
							labelX, rowY + rowSpacing * 2, 20);
					titleFont.drawString(g, " = " + 200 * coinCount, valueX,
							rowY + rowSpacing * 2, 20);
					titleFont.drawString(g, " :  " + killCount + "x" + 400,
							labelX, rowY + rowSpacing * 3, 20);
					titleFont.drawString(g, " = " + 400 * killCount, valueX,
							rowY + rowSpacing * 3, 20);
					titleFont.drawString(g, "      Total : " + levelScore, 110,
							rowY + 13 + rowSpacing * 4 - 3, 20);
				}
				titleFont.drawString(g, stringTable.get(75), resultTitleX + 3, totalTitleY + 65, 20);
				// Time left as a leading 0, minutes and two-digit seconds; 125 seconds shows
				// 02:05.
				int minutes = timeLeft / 60;
				int seconds = timeLeft % 60;
				menuFont.drawString(g, "0" + minutes + ":" + (seconds < 10 ? "0" : "") + seconds,
						scoreX, scoreY, 20);
				menuFont.drawString(g, stringTable.get(69) + (levelIndex % 6 + 1), levelX, levelY, 20);
				menuFont.drawString(g, stringTable.get(68) + levelScores[levelIndex % 6],
						highScoreX, highScoreY, 20);
				// After the last level is won a blinking 'Tap the Screen' replaces the continue
				// label; otherwise string 12 follows a win and 71 a loss.
				if (levelIndex != 5 || gameOverCode != 1) {
					titleFont.drawString(g, stringTable.get(5), pauseStringX, continueStringY, 20);
				}
				if (gameOverCode == 1 && levelIndex == 5) {
					frameCounter++;
					if (frameCounter < 7) {
						titleFont.drawString(g, "Tap the Screen", 180, continueStringY - 40, 17);
						break;
					}
					if (frameCounter >= 10) {
						frameCounter = 0;
					}
					break;
				}
				if (gameOverCode == 1) {
					titleFont.drawString(g, stringTable.get(12), gameOverStringX, continueStringY, 20);
					break;
				}
				titleFont.drawString(g, stringTable.get(71), gameOverStringX, continueStringY, 20);
				break;
			}
			case 1:
				g.drawImage(gameBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
				resultSprites.getFrame(3).paint(g);
				titleFont.drawString(g, stringTable.get(75), resultTitleX, resultTitleY, 20);
				titleFont.drawString(g, "Time Bonus", bonusX - 15, bonusY, 20);
				// The bonus row is bonusCount * bonusPoints and the pair row matchedCount / 2 *
				// pairPoints; a finished 12-tile board with 14 left gives 14 * 50 + 6 * 200 =
				// 1900.
				titleFont.drawString(g, " = " + bonusCount * bonusPoints, bonusValueX, bonusY, 20);
				titleFont.drawString(g, ": " + matchedCount / 2 + "x" + pairPoints, bonusX, pairsY, 20);
				titleFont.drawString(g, " = " + matchedCount * pairPoints / 2, bonusValueX, pairsY, 20);
				titleFont.drawString(g, stringTable.get(81) + levelScore, 130, 410, 20);
				menuFont.drawString(g, bonusCount + stringTable.get(70), scoreX, scoreY, 20);
				menuFont.drawString(g, stringTable.get(69) + (levelIndex % 6 + 1), levelX, levelY, 20);
				menuFont.drawString(g, stringTable.get(68) + levelScores[levelIndex % 6 + 6],
						highScoreX, highScoreY, 20);
				if (levelIndex != 5 || !gameWon) {
					titleFont.drawString(g, stringTable.get(5), pauseStringX, continueStringY, 20);
				}
				if (gameWon && levelIndex == 5) {
					frameCounter++;
					if (frameCounter < 7) {
						titleFont.drawString(g, "Tap the Screen", 180, continueStringY - 40, 17);
						break;
					}
					if (frameCounter >= 10) {
						frameCounter = 0;
					}
					break;
				}
				if (gameWon) {
					titleFont.drawString(g, stringTable.get(12), gameOverStringX, continueStringY, 20);
					break;
				}
				titleFont.drawString(g, stringTable.get(71), gameOverStringX, continueStringY, 20);
				break;
			default:
				break;
			}
			break;

		case 28:
			// During play the title, result and menu backdrop assets are dropped every frame and
			// the menu sprites kept loaded.
			releaseTitleResources();
			releaseResultResources();
			backgroundImage = null;
			loadMenuSprites();
			switch (currentMode) {
			case 0: {
				drawPlayfield(g);
				if (introActive) {
					drawIntro(g);
					break;
				}
				// The status sprite is painted and advanced only after the intro panel is gone.
				statusSprite.paint(g);
				statusSprite.update(frameTime);
				break;
			}
			case 1:
				g.setColor(0xff0000);
				if (gameBackground == null) {
					gameBackground = Resources.getImage(0x2C07);
				}
				if (screenState != 13) {
					g.drawImage(gameBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
				}
				menuFont.drawString(g, bonusCount + stringTable.get(70), scoreX, scoreY, 20);
				menuFont.drawString(g, stringTable.get(69) + (levelIndex % 6 + 1), levelX, levelY, 20);
				menuFont.drawString(g, stringTable.get(68) + levelScores[levelIndex % 6 + 6],
						highScoreX, highScoreY, 20);
				if (!introActive) {
					menuFont.drawString(g, "Pause", 357, 615, 24);
				}
				for (int i = 0; i < tileSprites.length; i++) {
					tileSprites[i].paint(g);
				}
				if (hasFirstPick) {
					selectSprite.paint(g);
				}
				// When delayTicks reaches 0 the shown pair is cleared: a mismatched pair returns
				// to its face-down frames, a matched one stays up.
				if (secondPicked) {
					if (delayTicks == 0) {
						showingPair = false;
						secondPicked = false;
						if (!sameKind) {
							tileSprites[firstTile].setFrame(firstBackFrame);
							tileSprites[secondTile].setFrame(secondBackFrame);
						}
					} else {
						delayTicks--;
					}
				}
				// Bonus time runs only after the opening animation and the intro and before the
				// level has ended: timerTick collects frame deltas, and each time it passes 750 ms
				// it restarts and bonusCount drops by one.
				if (!finishing && bonusCount != 0 && tileSprites[0].getRemainingLoops() == 0
						&& !introActive) {
					if (timerTick <= 750) {
						timerTick += frameDelta;
					} else {
						timerTick = 0;
						bonusCount--;
					}
				}
				// Running out of bonus time runs the end check each frame while it stays at 0.
				if (bonusCount == 0) {
					checkLevelEnd();
				}
				// A win waits endDelay frames, then opens name entry if levelScore beats the
				// slot's best or the results otherwise; a loss opens the retry screen at once.
				if (gameWon) {
					if (endDelay == 0) {
						if (levelScores[levelIndex + 6] < levelScore) {
							screenState = 30;
							changeState();
						} else {
							screenState = 27;
							changeState();
						}
					} else {
						endDelay--;
					}
				}
				if (gameLost) {
					screenState = 26;
					changeState();
				}
				if (introActive) {
					drawIntro(g);
				}
				break;
			default:
				break;
			}
			break;

		// Closing screen after the last level: frees menu assets, shows the result sprites and a
		// blinking prompt.
		case 29:
			releaseMenuResources();
			releaseTitleResources();
			loadResultResources();
			if (gameBackground == null) {
				gameBackground = Resources.getImage(0x2C07);
			}
			switch (currentMode) {
			case 0:
				g.drawImage(gameBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
				resultSprites.getFrame(2).paint(g);
				titleFont.drawString(g, stringTable.get(72), 106, 256, 20);
				titleFont.drawString(g, stringTable.get(73), 50, 365, 20);
				menuFont.drawString(g, bonusCount + stringTable.get(70), scoreX, scoreY, 20);
				menuFont.drawString(g, stringTable.get(69) + (levelIndex % 6 + 1), levelX, levelY, 20);
				menuFont.drawString(g, stringTable.get(68) + levelScores[levelIndex],
						highScoreX, highScoreY, 20);
				frameCounter++;
				if (frameCounter < 7) {
					titleFont.drawString(g, "Tap the Screen", 180, continueStringY - 40, 17);
					break;
				}
				if (frameCounter >= 10) {
					frameCounter = 0;
				}
				break;
			case 1:
				g.drawImage(gameBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
				resultSprites.getFrame(2).paint(g);
				titleFont.drawString(g, stringTable.get(72), 106, 256, 20);
				titleFont.drawString(g, stringTable.get(73), 50, 365, 20);
				menuFont.drawString(g, bonusCount + stringTable.get(70), scoreX, scoreY, 20);
				menuFont.drawString(g, stringTable.get(69) + (levelIndex % 6 + 1), levelX, levelY, 20);
				menuFont.drawString(g, stringTable.get(68) + levelScores[levelIndex % 6 + 6],
						highScoreX, highScoreY, 20);
				frameCounter++;
				if (frameCounter < 7) {
					titleFont.drawString(g, "Tap the Screen", 180, continueStringY, 17);
					break;
				}
				if (frameCounter >= 10) {
					frameCounter = 0;
				}
				break;
			default:
				break;
			}
			break;

		// Name entry: the current letter is underlined on even nameBlink values. The bar starts at
		// 180 - width("WWWW") / 2 + width of the letters before the cursor + 12 and is as wide as
		// the current letter.
		case 30: {
			releaseMenuResources();
			if (gameBackground == null) {
				gameBackground = Resources.getImage(0x2C07);
			}
			rightSoftkeyId = -1;
			g.drawImage(gameBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
			resultSprites.getFrame(1).paint(g);
			menuFont.drawString(g, bonusCount + stringTable.get(70), scoreX, scoreY, 20);
			menuFont.drawString(g, stringTable.get(69) + (levelIndex % 6 + 1), levelX, levelY, 20);
			menuFont.drawString(g, stringTable.get(68)
					+ levelScores[levelIndex % 6 + (currentMode == 0 ? 0 : 6)],
					highScoreX, highScoreY, 20);

			nameBlink++;

			int rectLen = titleFont.stringWidth("WWWW");
			int rectBreadth = titleFont.stringHeight("WWWW");

			drawFont(g, "New High Score!", 180, 320 - rectBreadth / 2 - 30, 17, 1);
			drawFont(g, "Enter your Name", 180, 320 - rectBreadth / 2, 17, 1);
			drawFont(g, nameText, 180, 320 - rectBreadth / 2 + 42, 17, 3);
			if (nameBlink % 2 == 0) {
				g.setColor(0x00ff00);
				g.fillRect(180 - rectLen / 2 + titleFont.substringWidth(nameText, 0, nameCursor) + 12,
						320 + rectBreadth / 2 + 1 + 44,
						titleFont.substringWidth(nameText, nameCursor, 1), 3);
			}

			titleFont.drawString(g, "Ok", gameOverStringX, continueStringY, 20);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Starts the level named by currentMode and levelIndex: enters play through changeState, loads
	 * the intro panel, frees menu-side assets, then builds the board (mode 1) or loads the map
	 * (mode 0). changeState runs again after initGameMap to reset the screen fields.
	 */
	public void startGame() {
		screenState = 28;
		changeState();
		cheatStep = 0;

		ImageData[] introFrames = Resources.loadImageData(0x5C01);
		if (introSprites == null) {
			introSprites = Resources.loadSpriteSet(0x5C00);
		}
		introSprites.setImageData(introFrames);
		releaseGameResources();

		if (currentMode == 1) {
			cursorFrames = Resources.loadImageData(0x2c04);
			cursorSpriteSet = Resources.loadSpriteSet(0x2c01);
			cursorSpriteSet.setImageData(cursorFrames);
			gameBackground = Resources.getImage(0x2C07);

			gridRandom = new Random();

			// The order matters: setupLevelParams sets tileCount and the layout, dealTiles builds
			// tileSprites from it, placeTiles positions them with their touch areas, and
			// updateCursorSprite uses the same layout.
			setupLevelParams();
			dealTiles();
			placeTiles();
			updateCursorSprite();
		} else {
			initGameMap();
			changeState();
		}
	}

	/**
	 * Sets grid size, starting bonus time, margins and gaps for levelIndex % 6, then derives the
	 * cell size and allocates matchedTiles.
	 */
	public void setupLevelParams() {
		switch (levelIndex % 6) {
		case 0:
			gridRows = 2;
			gridCols = 2;
			tileCount = gridCols * gridRows;
			bonusCount = 10;
			initialBonus = bonusCount;
			marginTop = 210;
			marginBottom = 180;
			marginLeft = 70;
			marginRight = 70;
			gapX = 2;
			gapY = 2;
			bonusPoints = 20;
			pairPoints = 20;
			introActive = true;
			titleId = 54;
			msgX = getScreenWidth() / 2;
			msgY = getScreenHeight() / 2 - 25;
			break;
		case 1:
			gridRows = 3;
			gridCols = 3;
			tileCount = gridCols * gridRows;
			bonusCount = 20;
			initialBonus = bonusCount;
			marginTop = 200;
			marginBottom = 160;
			marginLeft = 55;
			marginRight = 55;
			gapX = 5;
			gapY = 5;
			bonusPoints = 20;
			pairPoints = 20;
			introActive = true;
			titleId = 55;
			msgX = getScreenWidth() / 2;
			msgY = getScreenHeight() / 2 - 25;
			break;
		case 2:
			gridRows = 4;
			gridCols = 3;
			tileCount = gridCols * gridRows;
			bonusCount = 30;
			initialBonus = bonusCount;
			marginLeft = 70;
			marginRight = 70;
			marginTop = 150;
			marginBottom = 115;
			gapX = 25;
			gapY = 2;
			bonusPoints = 20;
			pairPoints = 20;
			introActive = true;
			titleId = 56;
			msgX = getScreenWidth() / 2;
			msgY = getScreenHeight() / 2 - 15;
			break;
		case 3:
			gridRows = 4;
			gridCols = 4;
			tileCount = gridCols * gridRows;
			bonusCount = 45;
			initialBonus = bonusCount;
			marginLeft = 40;
			marginRight = 40;
			marginTop = 150;
			marginBottom = 110;
			gapX = 5;
			gapY = 0;
			bonusPoints = 20;
			pairPoints = 20;
			introActive = true;
			titleId = 57;
			msgX = getScreenWidth() / 2;
			msgY = getScreenHeight() / 2 - 15;
			break;
		case 4:
			gridRows = 5;
			gridCols = 4;
			tileCount = gridCols * gridRows;
			bonusCount = 60;
			initialBonus = bonusCount;
			marginLeft = 45;
			marginRight = 45;
			marginTop = 100;
			marginBottom = 70;
			gapX = 20;
			gapY = 0;
			bonusPoints = 20;
			pairPoints = 20;
			introActive = true;
			titleId = 58;
			msgX = getScreenWidth() / 2;
			msgY = getScreenHeight() / 2 - 5;
			break;
		case 5:
			gridRows = 6;
			gridCols = 4;
			tileCount = gridCols * gridRows;
			bonusCount = 90;
			initialBonus = bonusCount;
			marginTop = 95;
			marginBottom = 60;
			marginLeft = 45;
			marginRight = 45;
			gapX = 6;
			gapY = 6;
			bonusPoints = 20;
			pairPoints = 20;
			introActive = true;
			titleId = 59;
			msgX = getScreenWidth() / 2;
			msgY = getScreenHeight() / 2 - 10;
			break;
		default:
			break;
		}
		bonusPoints = 50;
		pairPoints = 200;
		// On a 360x640 screen, level index 1 (3x3, margins 55/55 and 200/160, gaps 5) gives cells
		// of (360 - 110 - 10) / 3 = 80 by (640 - 360 - 10) / 3 = 90 pixels.
		cellWidth = (getScreenWidth() - (marginRight + marginLeft) - (gridCols - 1)
				* gapX) / gridCols;
		cellHeight = (getScreenHeight() - marginTop - marginBottom - (gridRows - 1) * gapY) / gridRows;
		matchedTiles = new int[tileCount];

		// Odd counts leave the middle tile unpaired; of these levels only the 3x3 board has one,
		// at index 4. hasCenterTile is cleared by resetGameState, not here.
		if (tileCount % 2 != 0) {
			centerTile = tileCount / 2;
			hasCenterTile = true;
		}
	}

	/**
	 * Fills tileSprites in pairs: each pass draws an unused cell and an unused tile type, gives
	 * the cell that animation and then gives a second unused cell the same one. The type pool
	 * resets after 12 draws, so on these boards (12 pairs at most) each pair gets its own type.
	 */
	public void dealTiles() {
		ImageData[] tileFrames = Resources.loadImageData(0x2c03);
		SpriteSet tileSet = Resources.loadSpriteSet(0x2c00);
		tileSet.setImageData(tileFrames);
		tileSprites = new Sprite[tileCount];

		resetGridPool();
		resetPool();
		gridFlag = false;
		// each pass places one pair of equal tiles; the centre tile of an odd grid gets frame 12
		while (!gridFlag) {
			// uniqueGridInRange sets gridFlag when every cell has been drawn and the pool resets,
			// which ends the loop.
			int nextFree = uniqueGridInRange(0, tileSprites.length - 1);
			if (gridFlag) {
				break;
			}
			int colorId = uniqueInRange(0, tileTypeCount - 1);

			// When the drawn cell is the centre it gets animation 12 and the type drawn in this
			// pass is not applied.
			if (hasCenterTile && nextFree == centerTile) {
				tileSprites[nextFree] = new Sprite();
				tileSprites[nextFree].setSpriteSet(tileSet);
				tileSprites[nextFree].setAnimation(12);
				continue;
			}

			tileSprites[nextFree] = new Sprite();
			tileSprites[nextFree].setSpriteSet(tileSet);
			tileSprites[nextFree].setAnimation(colorId % tileTypeCount);

			// If the partner cell turns out to be the centre, the centre gets animation 12 and a
			// further cell takes the partner.
			int pairPos = uniqueGridInRange(0, tileSprites.length - 1);
			if (hasCenterTile && pairPos == centerTile) {
				tileSprites[pairPos] = new Sprite();
				tileSprites[pairPos].setSpriteSet(tileSet);
				tileSprites[pairPos].setAnimation(12);
				int otherPos = uniqueGridInRange(0, tileSprites.length - 1);
				tileSprites[otherPos] = new Sprite();
				tileSprites[otherPos].setSpriteSet(tileSet);
				tileSprites[otherPos].setAnimation(colorId % tileTypeCount);
				continue;
			}
			tileSprites[pairPos] = new Sprite();
			tileSprites[pairPos].setSpriteSet(tileSet);
			tileSprites[pairPos].setAnimation(colorId % tileTypeCount);
		}
	}

	/**
	 * Positions tiles row by row at their cell centres and adds a 56x72 touch area centred on
	 * each, so tileButtons has the same order as tileSprites. Column 1 of the 3x3 board sits at 55
	 * + 5 + 80 + 40 = 180.
	 */
	public void placeTiles() {
		tileButtons = new Vector(0, 0);
		tileIndex = 0;
		for (int row = 0; row < gridRows; row++) {
			for (int col = 0; col < gridCols; col++) {
				tileX = marginLeft + col * gapX + col * cellWidth
						+ cellWidth / 2;
				tileY = marginTop + row * gapY + row * cellHeight
						+ cellHeight / 2;
				tileSprites[tileIndex % tileCount].setX(tileX);
				tileSprites[tileIndex % tileCount].setY(tileY);

				TouchArea buttonZone = new TouchButton(this, (byte) 27, "C", 0xff0000, 0, 56, 72);
				buttonZone.x = tileX - 28;
				buttonZone.y = tileY - 36;
				TouchRegistry.add(buttonZone);
				tileButtons.addElement(buttonZone);

				tileIndex++;
			}
		}
	}

	/**
	 * Rebuilds the cursor sprite at (cursorCol, cursorRow) and, while a first pick is pending, the
	 * selection sprite at (pickCol, pickRow); both use placeTiles's cell-centre formula.
	 */
	public void updateCursorSprite() {
		cursorSprite = new Sprite();
		cursorSprite.setSpriteSet(cursorSpriteSet);
		cursorSprite.setAnimation(0);
		cursorX = marginLeft + cursorCol * gapX + cursorCol * cellWidth
				+ cellWidth / 2;
		cursorY = marginTop + cursorRow * gapY + cursorRow * cellHeight
				+ cellHeight / 2;
		cursorSprite.setX(cursorX);
		cursorSprite.setY(cursorY);

		if (hasFirstPick) {
			selectSprite = new Sprite();
			selectSprite.setSpriteSet(cursorSpriteSet);
			selectSprite.setAnimation(1);
			selectX = marginLeft + pickCol * gapX + pickCol * cellWidth
					+ cellWidth / 2;
			selectY = marginTop + pickRow * gapY + pickRow * cellHeight
					+ cellHeight / 2;
			selectSprite.setX(selectX);
			selectSprite.setY(selectY);
		}
	}

	/**
	 * Compares the two picks' animations; a match appends both indices to matchedTiles. It then
	 * shows the second tile's face and checks for the level end.
	 */
	public void checkPair() {
		if (tileSprites[firstTile].getAnimation() == tileSprites[secondTile].getAnimation()) {
			sameKind = true;
			matchedTiles[matchedCount % tileCount] = firstTile;
			matchedCount++;
			matchedTiles[matchedCount % tileCount] = secondTile;
			matchedCount++;
		} else {
			sameKind = false;
		}

		turnPickedFaceUp();
		checkLevelEnd();
	}

	/**
	 * Mode 0 only updates the score. Mode 1 is won when every tile is matched, or every tile but
	 * the unpaired centre (8 of 9 on the 3x3 board), and lost when bonus time hits 0 first; both
	 * outcomes block picks and compute levelScore.
	 */
	public void checkLevelEnd() {
		switch (currentMode) {
		case 0:
			awardScore();
			break;

		case 1:
			if (matchedCount < tileCount && (!hasCenterTile || matchedCount != tileCount - 1)) {
				if (bonusCount == 0 && matchedCount < tileCount
						|| bonusCount == 0 && hasCenterTile && matchedCount < tileCount - 1) {
					finishing = true;
					awardScore();
					picksBlocked = true;
					gameLost = true;
				}
				break;
			}
			finishing = true;
			picksBlocked = true;
			gameWon = true;
			awardScore();
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the newest pick's face: the first tile while no second pick is pending, otherwise the
	 * second, using the frame before its face-down frame.
	 */
	public void turnPickedFaceUp() {
		if (!secondPicked) {
			tileSprites[firstTile].setFrame(firstBackFrame - 1);
		} else if (secondPicked) {
			tileSprites[secondTile].setFrame(secondBackFrame - 1);
		}
	}

	/**
	 * Computes levelScore and, on a win, raises the game's unlock count to levelIndex + 2
	 * (finishing index 2 makes 4 levels playable) and saves. The count is only raised while it is
	 * below 6.
	 */
	public void awardScore() {
		switch (currentMode) {
		case 0:
			levelScore = 50 * crystalsDelivered + 200 * coinCount
					+ 400 * killCount + 10 * timeLeft;
			if (gameOverCode == 1) {
				if (jungleUnlockedLevels < 6) {
					jungleUnlockedLevels = levelIndex + 2 > jungleUnlockedLevels ? levelIndex + 2
							: jungleUnlockedLevels;
				}
				loadOrSaveRecords(1);
			}
			break;

		case 1: {
			int pairs = matchedCount / 2;
			levelScore = pairPoints * pairs + bonusPoints * bonusCount;
			if (gameWon) {
				if (memoryUnlockedLevels < 6) {
					memoryUnlockedLevels = levelIndex + 2 > memoryUnlockedLevels ? levelIndex + 2
							: memoryUnlockedLevels;
				}
				loadOrSaveRecords(1);
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Clears the per-level fields of both games and frees their assets so the next startGame
	 * begins fresh; levelIndex, currentMode and the score tables are kept.
	 */
	public void resetGameState() {
		tileButtons = null;
		backgroundImage = null;
		cursorFrames = null;
		cursorSpriteSet = null;
		tileSprites = null;
		cursorSprite = null;
		selectSprite = null;
		gridFlag = false;
		matchedCount = 0;
		cursorCol = 0;
		cursorRow = 0;
		firstTile = 0;
		secondTile = 0;
		pickedIndex = 0;
		centerTile = 0;
		hasCenterTile = false;
		picksBlocked = true;
		matchedTiles = null;
		pickCol = 0;
		pickRow = 0;
		hasFirstPick = false;
		finishing = false;
		alreadyMatched = false;
		gameWon = false;
		gameLost = false;
		levelScore = 0;
		delayTicks = 0;

		// --------------- for jungle game-----------------------//
		objects = null;
		effects = null;
		hudImage = null;
		deathCountdown = 20;
		playerFrames = null;
		playerSprites = null;
		effectFrames = null;
		effectSprites = null;
		explosionSprite = null;
		coinSprites = null;
		clockSprites = null;
		crystalSprites = null;
		portalSprites = null;
		rockSprites = null;
		dirtSprites = null;
		pathSprites = null;
		scoutSprites = null;
		bombSprites = null;
		blockSprites = null;
		portalOpen = false;
		pathData = null;
		pathLoops = null;
		pathReversed = null;
		pathIndex = null;
		pathEntries = null;
		camera = null;
		statusSprite = null;
		statusSprites = null;
		pathCount = 0;
	}

	/**
	 * Value in [min, max] from the shared Random: the remainder of nextInt by the span, made
	 * positive, plus min; min 0 and max 11 give 0 to 11.
	 */
	public short randomInRange(int min, int max) {
		return (short) (Math.abs(random.nextInt() % (max + 1 - min)) + min);
	}

	public void resetPool() {
		uniqueCount = 0;
		uniqueMask = 0;
		uniqueFlag = true;
	}

	/**
	 * Draws values in [min, max] without repeats, recording each as a bit relative to min; once
	 * every value (or 32) has been drawn the pool resets and values can recur. The retry loop ends
	 * because at least one value is free whenever it runs.
	 */
	public int uniqueInRange(int min, int max) {
		short pick;
		do {
			if (uniqueCount >= 32 || uniqueCount >= max - min + 1) {
				resetPool();
			}
			pick = randomInRange(min, max);
		} while ((uniqueMask & 1 << pick - min) != 0);
		uniqueMask |= 1 << pick - min;
		uniqueCount++;
		return pick;
	}

	/**
	 * Same range draw as randomInRange, using gridRandom.
	 */
	public short gridRandomInRange(int min, int max) {
		return (short) (Math.abs(gridRandom.nextInt() % (max + 1 - min)) + min);
	}

	public void resetGridPool() {
		gridCount = 0;
		gridMask = 0;
		gridFlag = true;
	}

	/**
	 * No-repeat draw over grid cells; each reset sets gridFlag, which dealTiles reads to stop.
	 */
	public int uniqueGridInRange(int min, int max) {
		short pick;
		do {
			if (gridCount >= 32 || gridCount >= max - min + 1) {
				resetGridPool();
			}
			pick = gridRandomInRange(min, max);
		} while ((gridMask & 1 << pick - min) != 0);
		gridMask |= 1 << pick - min;
		gridCount++;
		return pick;
	}

	/**
	 * Animates the page-turn screen: delayTicks counts down for levels after the first and
	 * advances the page animation when it reaches 1, and the page also advances when its animation
	 * ends. Earlier levels' pages are drawn as done, and the current level's pieces appear once
	 * pageSkipped or pageFlag is set.
	 */
	public void drawPageTurn(Graphics g) {
		releaseResultResources();
		gameBackground = null;

		if (delayTicks != 0 && levelIndex >= 1) {
			delayTicks--;
		}

		if (!pageSprite.update(frameTime)) {
			pageSprite.setAnimation(pageSprite.getAnimation() + 1);
			pageFlag = true;
		}

		if (delayTicks == 1) {
			pageSprite.setAnimation(pageSprite.getAnimation() + 1);
			pageSkipped = true;
		}

		g.setColor(0xffffff);
		g.fillRect(0, 0, 360, 640);
		g.drawImage(pageBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
		pageSprite.paint(g);
		for (int i = 1; i < levelIndex; i++) {
			pageSprites.getFrame(i).paint(g);
			pageSprites.getFrame(5 + i).paint(g);
		}
		if (pageSkipped) {
			pageSprites.getFrame(5 + levelIndex).paint(g);
		}
		if (pageFlag) {
			pageSprites.getFrame(levelIndex).paint(g);
		}

		frameCounter++;
		if (frameCounter < 7) {
			menuFont.drawString(g, "Tap the Screen", 180, 615, 17);
		} else if (frameCounter >= 10) {
			frameCounter = 0;
		}
	}

	// --------------- Jungle game-----------------------------//

	private void initGameMap() {
		// Resets the level counters, loads each sprite set once and reattaches its images, then
		// loads the map for levelIndex and builds the path tables from the entries collected
		// during loading.
		blinkFlag = true;
		killCount = 0;
		coinCount = 0;
		crystalsDelivered = 0;
		levelScore = 0;
		introActive = true;
		panning = false;
		crystalHit = false;
		stateFlag = 0;
		scrollPixel = 0;
		scrollIndex = 0;
		scrollTop = 0;
		gameOverCode = 0;
		msgX = getScreenWidth() / 2;
		msgY = getScreenHeight() / 2 - 50;
		objects = new Vector(0, 0);
		effects = new Vector(0, 0);
		if (hudImage == null) {
			hudImage = Resources.getImage(0x5425);
		}
		deathCountdown = 20;
		if (playerFrames == null) {
			playerFrames = Resources.loadImageData(0x5419);
		}
		if (playerSprites == null) {
			playerSprites = Resources.loadSpriteSet(0x540c);
		}
		playerSprites.setImageData(playerFrames);
		if (effectFrames == null) {
			effectFrames = Resources.loadImageData(0x540d);
		}
		if (effectSprites == null) {
			effectSprites = Resources.loadSpriteSet(0x5400);
		}
		effectSprites.setImageData(effectFrames);
		explosionSprite = new Sprite(effectSprites);
		explosionSprite.setAnimation(1);
		if (coinSprites == null) {
			coinSprites = Resources.loadSpriteSet(0x5403);
		}
		if (clockSprites == null) {
			clockSprites = Resources.loadSpriteSet(0x5405);
		}
		if (crystalSprites == null) {
			crystalSprites = Resources.loadSpriteSet(0x5406);
		}
		if (portalSprites == null) {
			portalSprites = Resources.loadSpriteSet(0x540a);
		}
		if (rockSprites == null) {
			rockSprites = Resources.loadSpriteSet(0x5407);
		}
		if (dirtSprites == null) {
			dirtSprites = Resources.loadSpriteSet(0x5408);
		}
		if (pathSprites == null) {
			pathSprites = Resources.loadSpriteSet(0x5401);
		}
		if (scoutSprites == null) {
			scoutSprites = Resources.loadSpriteSet(0x5402);
		}
		if (bombSprites == null) {
			bombSprites = Resources.loadSpriteSet(0x5404);
		}
		if (blockSprites == null) {
			blockSprites = Resources.loadSpriteSet(0x5409);
		}
		coinSprites.setImageData(Resources.loadImageData(0x5410));
		clockSprites.setImageData(Resources.loadImageData(0x5412));
		crystalSprites.setImageData(Resources.loadImageData(0x5413));
		portalSprites.setImageData(Resources.loadImageData(0x5417));
		rockSprites.setImageData(Resources.loadImageData(0x5414));
		dirtSprites.setImageData(Resources.loadImageData(0x5415));
		pathSprites.setImageData(Resources.loadImageData(0x540e));
		scoutSprites.setImageData(Resources.loadImageData(0x540f));
		bombSprites.setImageData(Resources.loadImageData(0x5411));
		blockSprites.setImageData(Resources.loadImageData(0x5416));
		if (statusSprites == null) {
			statusSprites = Resources.loadSpriteSet(0x540b);
		}
		statusSprites.setImageData(Resources.loadImageData(0x5410));
		statusSprite = new Sprite(statusSprites);
		statusSprite.setAnimation(0);
		statusSprite.setX(180);
		statusSprite.setY(336);
		portalOpen = false;
		pathData = null;
		pathLoops = null;
		pathReversed = null;
		pathIndex = null;
		pathEntries = null;
		pathCount = 0;
		// objects and the sprite sets are set up before this call because placeObject adds
		// entities built from them.
		loadMap(0x5800 + levelIndex);
		// the map loader collected the path entries, now build the per-path tables
		if (pathCount > 0) {
			pathData = new short[pathCount][];
			pathLoops = new boolean[pathCount];
			pathReversed = new boolean[pathCount];
			pathIndex = new byte[pathCount];
			int entries = 0;
			// Sizes each path: count its entries and allocate three shorts per step.
			for (int path = 0; path < pathCount; path++) {
				for (int i = 0; i < pathEntries.length; i++) {
					if (pathEntries[i][1] == path) {
						entries++;
					}
				}
				pathData[path] = new short[3 * entries];
				entries = 0;
			}
			for (int i = 0; i < pathEntries.length; i++) {
				short step = pathEntries[i][0];
				// Entries go to their step slot, so steps may arrive in any order; the direction
				// is stored plus one so it matches the 1 to 4 codes.
				pathData[pathEntries[i][1]][3 * step] = pathEntries[i][2];
				pathData[pathEntries[i][1]][3 * step + 1] = pathEntries[i][3];
				pathData[pathEntries[i][1]][3 * step + 2] = (short) (pathEntries[i][4] + 1);
				pathLoops[pathEntries[i][1]] = pathEntries[i][5] == 1;
			}
			// Each path gets one type 11 entity at its step 0, with the path id as its state,
			// walking from index 0.
			for (int i = 0; i < pathData.length; i++) {
				objects.addElement(new Entity(pathData[i][0], pathData[i][1], (byte) 11,
						(byte) 0, (byte) i, new Sprite(pathSprites)));
				pathIndex[i] = 0;
			}
		}
		// The player starts facing down.
		facing = 3;
	}

	/**
	 * Counts frame time to 1000 ms, then starts over and takes one second off timeLeft unless
	 * panning; the frame that ticks adds no time. Reaching 0 ends the level with code 5.
	 */
	public void tickTimer() {
		if (timerAccum >= 1000) {
			timerAccum = 0;
			if (!panning) {
				timeLeft--;
			}
			if (timeLeft == 0) {
				showMessage("You are Dead: Time Up");
				gameOverCode = 5;
			}
		} else {
			timerAccum += frameTime;
		}
	}

	/**
	 * Draws map, entities, the player (hidden on blink-off frames) and running effects, then the
	 * HUD. Effects advance here and are removed once their animation reports it has finished; i--
	 * keeps the loop on the next effect after a removal.
	 */
	public void drawPlayfield(Graphics g) {
		camera.draw(g);
		drawEntities(g);

		if (blinkFlag) {
			drawPlayer(g);
		}

		for (int i = 0; i < effects.size(); i++) {
			boolean running = ((Sprite) effects.elementAt(i)).update(frameTime);
			((Sprite) effects.elementAt(i)).draw(g, -camera.getViewX(),
					-camera.getViewY(), 0);
			if (!running) {
				effects.removeElementAt(i);
				i--;
			}
		}
		drawStatusBar(g);

		// show that panning is activated
		if (panning && timerAccum < 500) {
			menuFont.drawString(g, "Panning Mode", 180, 320, 17);
		}
	}

	/**
	 * HUD with a bar scaled to the type 1 objects still to deliver: 54 * crystalsLeft /
	 * crystalTotal, so 3 of 4 left gives 40 pixels.
	 */
	private void drawStatusBar(Graphics g) {
		g.drawImage(hudImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.setColor(0);
		g.fillRect(258, 12, 54 * crystalsLeft / crystalTotal, 8);

		int ltX = 85, ltY = 5; // time left
		int lvlX = 190, lvlY = 5; // level

		int m = timeLeft / 60;
		int s = timeLeft % 60;
		menuFont.drawString(g, "0" + m + ":" + (s < 10 ? "0" : "") + s, ltX, ltY, 17);
		menuFont.drawString(g, "Level " + (levelIndex + 1), lvlX, lvlY, 17);

		// Status frame 3 replaces frame 2 during the first half of each second while panning.
		if (panning && timerAccum < 500) {
			statusSprites.getFrame(3).paint(g);
		} else {
			statusSprites.getFrame(2).paint(g);
		}
		if (!introActive && screenState == 28) {
			menuFont.drawString(g, "Pause", 357, 615, 24);
		}
	}

	/**
	 * Moves the player one cell, at most every 70 ms; a direction other than facing only turns the
	 * player. The entered cell must be inside the map and not solid, and an object there can
	 * block, be pushed one cell further, be collected or be removed.
	 */
	public void movePlayer() {
		int newX = playerX, newY = playerY;
		int targetX = playerX, targetY = playerY;

		boolean move = false;

		// the first press only turns the player, the next one moves
		if ((isUpPressed() || touchButtons[14].isPressed()) && canMove()) {
			// Turning uses up the press; the step happens on a later one.
			if (facing != 1) {
				facing = 1;
				return;
			}
			// newX/newY is the cell entered, targetX/targetY the cell beyond it where a pushed
			// object would go.
			newY -= 1 * stepSize;
			targetY -= 2 * stepSize;
			move = true;
		} else if ((isDownPressed() || touchButtons[15].isPressed()) && canMove()) {
			if (facing != 3) {
				facing = 3;
				return;
			}
			newY += 1 * stepSize;
			targetY += 2 * stepSize;
			move = true;
		} else if ((isLeftPressed() || touchButtons[16].isPressed()) && canMove()) {
			if (facing != 2) {
				facing = 2;
				return;
			}
			newX -= 1 * stepSize;
			targetX -= 2 * stepSize;
			move = true;
		} else if ((isRightPressed() || touchButtons[17].isPressed()) && canMove()) {
			if (facing != 4) {
				facing = 4;
				return;
			}
			newX += 1 * stepSize;
			targetX += 2 * stepSize;
			move = true;
		}

		// Leaving the map is refused before solidGrid is indexed.
		if (move && (newX < 0 || newX >= mapCols || newY < 0 || newY >= mapRows)) {
			move = false;
		}

		if (move && solidGrid[newX][newY]) {
			move = false;
		}

		if (move) {
			int index = -1, pushObjIndex = -1;

			// One scan finds a type 12 object covering the entered cell (it covers a 2x2 block
			// from its own cell and ends the level with code 2), the object on the entered cell
			// and any object on the push target.
			for (int i = 0; i < objects.size(); i++) {
				Entity obj = (Entity) objects.elementAt(i);

				if (obj.type == 12 && (newX == obj.x && newY == obj.y || newX == obj.x + 1 && newY == obj.y
						|| newX == obj.x && newY == obj.y + 1 || newX == obj.x + 1 && newY == obj.y + 1)) {
					showMessage("You are Dead: Stuck in Quicksand");
					gameOverCode = 2;
				}

				if (newX == obj.x && newY == obj.y) {
					index = i;
				}

				if (targetX == obj.x && targetY == obj.y) {
					pushObjIndex = i;
				}
			}

			// Types 0, 3 and 7 block; 1, 4 and 5 are pushed; 2 is removed; 6 removes itself and
			// the first type 7 with the same state; 14 adds 20 seconds and 13 adds a coin.
			if (index != -1) {
				Entity obj = (Entity) objects.elementAt(index);
				switch (obj.type) {
				case 0:
				case 3:
				case 7:
					move = false;
					break;

				case 1:
				case 4:
				case 5:
					// pushable objects can not be pushed upwards
					if (facing == 1) {
						move = false;
						break;
					}
					// A push needs a free target: not solid and no object on it.
					if (solidGrid[targetX][targetY]) {
						move = false;
						break;
					}
					if (pushObjIndex != -1) {
						move = false;
						break;
					}
					obj.x = targetX;
					obj.y = targetY;
					break;

				case 2:
					objects.removeElementAt(index);
					break;

				case 6: {
					// picking up a key also removes the door with the same number
					byte keyNum = obj.state;
					// The key is removed before the search, so index no longer points to it.
					objects.removeElementAt(index);
					for (int i = 0; i < objects.size(); i++) {
						Entity door = (Entity) objects.elementAt(i);
						if (door.type == 7 && door.state == keyNum) {
							objects.removeElementAt(i);
							break;
						}
					}
					break;
				}

				case 13:
				case 14:
					if (obj.type == 14) {
						showMessage("ADD TIME");
						timeLeft += 20;
						objects.removeElementAt(index);
						break;
					}
					showMessage("ADD POINTS");
					coinCount++;
					objects.removeElementAt(index);
					break;
				default:
					break;
				}
			}
		}

		// The player moves only when every check above passed.
		if (move) {
			playerX = newX;
			playerY = newY;
		}
	}

	/**
	 * Accepts a step when more than 70 ms passed since the last accepted one and records the time;
	 * a step that movePlayer then refuses still uses up the window.
	 */
	public boolean canMove() {
		long currentTime = System.currentTimeMillis();
		if (currentTime - lastMoveTime > 70L) {
			lastMoveTime = currentTime;
			return true;
		}
		return false;
	}

	/**
	 * Centres the view on the player's cell and clamps it to the map: with 24-pixel tiles and
	 * playerX 10 the left edge is 240 - (360 - 24) / 2 = 72, kept between 0 and 24 * mapCols -
	 * 360.
	 */
	public void updateCamera() {
		int playerPixelX = playerX * tileWidth;
		int playerPixelY = playerY * tileHeight;
		int cameraX = playerPixelX - (360 - tileWidth) / 2;
		int cameraY = playerPixelY - (640 - tileHeight) / 2;

		cameraX = Math.max(0, Math.min(cameraX, tileWidth * mapCols - 360));
		cameraY = Math.max(0, Math.min(cameraY, tileHeight * mapRows - 640));

		camera.setView(cameraX, cameraY);
	}

	/**
	 * Moves the pan anchor one cell per frame in the pressed direction, then centres and clamps
	 * the view like updateCamera; only the view is clamped, not the anchor.
	 */
	public void updatePanCamera() {
		if (isUpPressed() || touchButtons[14].isPressed()) {
			anchorY -= 1 * stepSize;
		} else if (isDownPressed() || touchButtons[15].isPressed()) {
			anchorY += 1 * stepSize;
		} else if (isLeftPressed() || touchButtons[16].isPressed()) {
			anchorX -= 1 * stepSize;
		} else if (isRightPressed() || touchButtons[17].isPressed()) {
			anchorX += 1 * stepSize;
		}

		int cameraAnchorX = anchorX * tileWidth;
		int cameraAnchorY = anchorY * tileHeight;
		int cameraX = cameraAnchorX - (360 - tileWidth) / 2;
		int cameraY = cameraAnchorY - (640 - tileHeight) / 2;

		cameraX = Math.max(0, Math.min(cameraX, tileWidth * mapCols - 360));
		cameraY = Math.max(0, Math.min(cameraY, tileHeight * mapRows - 640));
		camera.setView(cameraX, cameraY);
	}

	/**
	 * Advances each entity once per frame by type; a removal decrements i so the next entity isn't
	 * skipped. Types 1, 4 and 5 share the falling logic, 8, 9 and 11 move on their own timers, and
	 * type 10 is a delayed explosion.
	 */
	public void updateObjects() {
		for (int i = 0; i < objects.size(); i++) {
			Entity ent = (Entity) objects.elementAt(i);

			switch (ent.type) {
			case 0:
				// player standing on the open portal wins
				if (playerX == ent.x && playerY == ent.y - 1 && portalOpen) {
					showMessage("You Win");
					gameOverCode = 1;
					// The win animation starts once the end countdown in update reads 15, a few
					// frames after the win.
					if (ent.sprite.getAnimation() != 3 && deathCountdown == 15) {
						ent.sprite.setAnimation(3);
					}
				}
				break;

			case 1:
			case 4:
				// Animation 1 on types 1 and 4 is their destruction; when its loops run out they
				// are removed, and a removed type 1 ends the level with code 4. Otherwise they
				// fall through to the falling logic shared with type 5.
				if (ent.sprite.getAnimation() == 1) {
					if (ent.sprite.getRemainingLoops() == 0) {
						if (ent.type == 1) {
							gameOverCode = 4;
						}
						objects.removeElementAt(i);
						i--;
					}
					break;
				}
			case 5:
				// State 3 marks a falling object; if it falls while the player is in its cell or
				// directly below, the level ends with code 2 and it explodes.
				if (playerX == ent.x && (playerY == ent.y + 1 * stepSize || playerY == ent.y)
						&& ent.state == 3) {
					showMessage("You are dead: A " + ent.type + " fell on you");
					gameOverCode = 2;
					objects.removeElementAt(i);
					i--;
					if (ent.type == 4) {
						spawnExplosion(ent.x, ent.y, (byte) 4);
					} else {
						spawnExplosion(ent.x, ent.y, (byte) 5);
					}
				} else {
					// the player right below delays the fall
					if (playerX == ent.x && (playerY == ent.y + 1 * stepSize || playerY == ent.y)
							&& ent.state != 3) {
						// A resting object above the player holds its fall: types 1 and 4 restart
						// their delay each frame, and a type 5 with timer -1 is armed with twice
						// its delay.
						if (ent.type == 1 || ent.type == 4) {
							ent.timer = GameConstants.ENTITY_DELAYS[ent.type];
							break;
						}
						if (ent.timer == -1) {
							ent.timer = (byte) (2 * GameConstants.ENTITY_DELAYS[ent.type]);
							break;
						}
					}
					// A falling object checks the cell below: solid ground stops it (type 5
					// explodes instead), and another object there stops it, makes it explode or
					// sets crystalHit depending on both types.
					if (ent.state == 3) {
						int newX = ent.x;
						int newY = ent.y + 1 * stepSize;
						if (solidGrid[newX][newY]) {
							if (ent.type != 5) {
								ent.state = 0;
								break;
							}
							showMessage("Explosion occured at " + ent.x + "," + ent.y);
							objects.removeElementAt(i);
							i--;
							spawnExplosion(ent.x, ent.y, (byte) 5);
							break;
						}
						Entity pushedEnt = null;
						boolean encountered = false;
						for (int j = 0; j < objects.size(); j++) {
							pushedEnt = (Entity) objects.elementAt(j);
							if (newX == pushedEnt.x && newY == pushedEnt.y) {
								encountered = true;
								break;
							}
						}
						if (encountered) {
							switch (pushedEnt.type) {
							case 0:
							case 2:
							case 3:
							case 4:
							case 7:
							case 13:
							case 14:
								if (ent.type != 1 && ent.type != 4) {
									showMessage("Explosion occured at " + ent.x + "," + ent.y);
									objects.removeElementAt(i);
									i--;
									spawnExplosion(ent.x, ent.y, (byte) 5);
									break;
								}
								ent.state = 0;
								break;
							case 1:
							case 6:
								if (ent.type == 1) {
									ent.state = 0;
									break;
								}
								showMessage("Explosion occured at " + ent.x + "," + ent.y);
								objects.removeElementAt(i);
								i--;
								if (ent.type == 4) {
									spawnExplosion(ent.x, ent.y, (byte) 4);
									break;
								}
								spawnExplosion(ent.x, ent.y, (byte) 5);
								break;
							case 5:
							case 8:
							case 9:
							case 11:
								showMessage("Explosion occured at " + ent.x + "," + ent.y
										+ " and " + newX + "," + newY);
								objects.removeElementAt(i);
								i--;
								if (ent.type == 4) {
									spawnExplosion(ent.x, ent.y, (byte) 4);
								} else {
									spawnExplosion(ent.x, ent.y, (byte) 5);
								}
								if (ent.type == 1) {
									crystalHit = true;
								}
								break;
							default:
								break;
							}
						}
					}
					// Between steps the timer counts down; at 0 or -1 the object tries to move
					// down a cell.
					if (ent.timer != 0 && ent.timer != -1) {
						if (ent.timer != -1) {
							ent.timer--;
						}
					} else {
						// blocks fall only if nothing is below them
						int newX = ent.x;
						// A free cell below lets it move down, mark itself falling and restart its
						// delay. A type 1 landing on a type 0 object is delivered: removed,
						// crystalsLeft lowered, portalOpen set at 0. Objects of types 0 to 4, 6
						// and 7 below stop it (type 5 keeps its state); other types leave it
						// waiting.
						int newY = ent.y + 1 * stepSize;
						boolean encountered = false;
						Entity pushedEnt = null;
						if (!solidGrid[newX][newY]) {
							for (int j = 0; j < objects.size(); j++) {
								pushedEnt = (Entity) objects.elementAt(j);
								if (newX == pushedEnt.x && newY == pushedEnt.y) {
									encountered = true;
									break;
								}
							}
							if (encountered) {
								switch (pushedEnt.type) {
								case 0:
									if (ent.type == 1) {
										showMessage("Package Delivered");
										crystalsLeft--;
										crystalsDelivered++;
										if (crystalsLeft == 0) {
											showMessage("Portal Open");
											portalOpen = true;
										}
										pushedEnt.sprite.setAnimation(1);
										objects.removeElementAt(i);
										i--;
										continue;
									}
									break;
								case 1:
								case 2:
								case 3:
								case 4:
								case 6:
								case 7:
									break;
								default:
									continue;
								}
								if (ent.type != 5) {
									ent.state = 0;
								}
							} else {
								ent.timer = GameConstants.ENTITY_DELAYS[ent.type];
								ent.x = newX;
								ent.y = newY;
								ent.state = 3;
							}
						}
					}
				}
				break;

			case 3:
				// Type 3 is removed once its animation 1, started by an explosion, has played out.
				if (ent.sprite.getAnimation() == 1 && ent.sprite.getRemainingLoops() == 0) {
					objects.removeElementAt(i);
					i--;
				}
				break;

			case 8:
				// Type 8 ends the level with code 3 on contact and every ENTITY_DELAYS[8] frames
				// steps the way chooseDirection returns; 0 leaves it in place.
				if (playerX == ent.x && playerY == ent.y) {
					showMessage("You are dead: Scout attached you");
					gameOverCode = 3;
				}
				if (ent.timer == 0) {
					ent.timer = GameConstants.ENTITY_DELAYS[8];
					ent.state = chooseDirection(ent.x, ent.y, ent.state, ent.type);
					switch (ent.state) {
					case 1:
						ent.y -= 1 * stepSize;
						break;
					case 2:
						ent.x -= 1 * stepSize;
						break;
					case 3:
						ent.y += 1 * stepSize;
						break;
					case 4:
						ent.x += 1 * stepSize;
						break;
					default:
						break;
					}
				} else {
					ent.timer--;
				}
				break;

			case 9:
				if (playerX == ent.x && playerY == ent.y) {
					showMessage("You are dead: Mummy attached you");
					gameOverCode = 3;
				}
				// Type 9 steps towards the player every ENTITY_DELAYS[9] frames, horizontally
				// first and vertically only when no horizontal step was made; a solid or occupied
				// cell blocks the step.
				if (ent.timer == 0) {
					ent.timer = GameConstants.ENTITY_DELAYS[9];
					boolean objMoved = false;
					// the mummy walks towards the player, horizontally first
					if (playerX != ent.x) {
						int newX = playerX > ent.x ? ent.x + 1 * stepSize : ent.x - 1 * stepSize;
						int newY = ent.y;
						if (!solidGrid[newX][newY]) {
							boolean toBeMoved = true;
							for (int j = 0; j < objects.size(); j++) {
								Entity temp = (Entity) objects.elementAt(j);
								if (newX == temp.x && newY == temp.y) {
									toBeMoved = false;
								}
							}
							if (toBeMoved) {
								ent.x = newX;
								ent.y = newY;
								objMoved = true;
							}
						}
					}
					if (playerY - ent.y != 0 && !objMoved) {
						int newX = ent.x;
						int newY = playerY > ent.y ? ent.y + 1 * stepSize : ent.y - 1 * stepSize;
						if (!solidGrid[newX][newY]) {
							boolean toBeMoved = true;
							for (int j = 0; j < objects.size(); j++) {
								Entity temp = (Entity) objects.elementAt(j);
								if (newX == temp.x && newY == temp.y) {
									toBeMoved = false;
								}
							}
							if (toBeMoved) {
								ent.x = newX;
								ent.y = newY;
							}
						}
					}
				} else {
					ent.timer--;
				}
				break;

			case 10:
				// Type 10 goes off when its timer runs out; if a type 1 object was destroyed
				// earlier (crystalHit), the level ends with code 4.
				if (ent.timer == 0) {
					spawnExplosion(ent.x, ent.y, (byte) 5);
					objects.removeElementAt(i);
					i--;
					if (crystalHit) {
						gameOverCode = 4;
					}
				} else {
					ent.timer--;
				}
				break;

			case 11:
				if (playerX == ent.x && playerY == ent.y) {
					showMessage("You are dead: Path follower attached you");
					gameOverCode = 3;
				}
				// Type 11 follows its path; when followPath reports blocked (0) the timer stays at
				// 0 so it retries next frame.
				if (ent.timer == 0) {
					ent.timer = GameConstants.ENTITY_DELAYS[ent.type];
					switch (followPath(ent.x, ent.y, ent.state, ent.type)) {
					case 0:
						ent.timer = 0;
						break;
					case 1:
						ent.y -= 1 * stepSize;
						break;
					case 2:
						ent.x -= 1 * stepSize;
						break;
					case 3:
						ent.y += 1 * stepSize;
						break;
					case 4:
						ent.x += 1 * stepSize;
						break;
					default:
						break;
					}
				} else {
					ent.timer--;
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Moves a path follower along the path it is assigned to.
	 * Directions are 1 up, 2 left, 3 down, 4 right; 0 means blocked.
	 */
	private int followPath(int x, int y, byte path, byte type) {
		// Direction codes index this table as code - 1: 0 up, 1 left, 2 down, 3 right. A neighbour
		// counts as blocked only when an entity stands there; map solidity is not checked.
		int[][] preview = new int[4][2];
		boolean[] freePath = { true, true, true, true };

		// left
		preview[1][0] = x - 1 * stepSize;
		preview[1][1] = y;
		// up
		preview[0][0] = x;
		preview[0][1] = y - 1 * stepSize;
		// right
		preview[3][0] = x + 1 * stepSize;
		preview[3][1] = y;
		// down
		preview[2][0] = x;
		preview[2][1] = y + 1 * stepSize;

		for (int j = 0; j < objects.size(); j++) {
			Entity ent = (Entity) objects.elementAt(j);
			for (int k = 0; k < 4; k++) {
				if (preview[k][0] == ent.x && preview[k][1] == ent.y) {
					freePath[k] = false;
				}
			}
		}

		// Walking forward, reaching the next step's cell makes that step current; walking back,
		// reaching the current step's cell makes the previous one current. The current step's
		// direction, reversed when walking back, is then tried.
		if (!pathReversed[path]) {
			byte index = (byte) nextPathIndex(path);
			if (pathData[path][index * 3 + 0] == x
					&& pathData[path][index * 3 + 1] == y) {
				pathIndex[path] = (byte) nextPathIndex(path);
			}
		} else if (pathData[path][pathIndex[path] * 3 + 0] == x
				&& pathData[path][pathIndex[path] * 3 + 1] == y) {
			pathIndex[path] = (byte) prevPathIndex(path);
		}

		short direction = !pathReversed[path] ? pathData[path][pathIndex[path] * 3 + 2]
				: oppositeDirection(pathData[path][pathIndex[path] * 3 + 2]);

		if (freePath[direction - 1]) {
			return direction;
		}
		// Blocked ahead: if the opposite way is free the walking direction flips for the next try;
		// either way the entity waits this turn.
		if (freePath[oppositeDirection(direction) - 1]) {
			// blocked ahead, walk the path the other way
			pathReversed[path] = !pathReversed[path];
		}
		return 0;
	}

	/**
	 * Maps 1 to 3, 2 to 4 and back; any other value gives 0.
	 */
	private short oppositeDirection(short d) {
		switch (d) {
		case 1:
			return 3;
		case 2:
			return 4;
		case 3:
			return 1;
		case 4:
			return 2;
		default:
			return 0;
		}
	}

	/**
	 * Next step index; past the last step a looping path turns back (setting pathReversed and
	 * returning the second-to-last index) and a non-looping one wraps to 0. With 4 steps at index
	 * 3, a loop gives 2 and a non-loop 0.
	 */
	private int nextPathIndex(byte path) {
		int i = pathIndex[path];
		i++;
		if (i == pathData[path].length / 3) {
			if (pathLoops[path]) {
				// loop path, walk it back
				pathReversed[path] = true;
				return i - 2;
			}
			return 0;
		}
		return i;
	}

	/**
	 * Previous step index; before step 0 a looping path turns forward again at 0 and a non-looping
	 * one wraps to its last step.
	 */
	private int prevPathIndex(byte path) {
		int i = pathIndex[path];
		if (--i < 0) {
			if (pathLoops[path]) {
				// loop path, walk it forward again
				pathReversed[path] = false;
				return 0;
			}
			return pathData[path].length / 3 - 1;
		}
		return i;
	}

	/**
	 * Creates an explosion effect at the tile tX,tY and affects everything
	 * in the surrounding 3x3 tiles.
	 */
	public void spawnExplosion(int tX, int tY, byte t) {
		// The effect sprite sits at the pixel position of tX, tY with animation 1 for t 4 and 0
		// otherwise; a player anywhere in the blast ends the level with code 2.
		Sprite spr = new Sprite(effectSprites);
		switch (t) {
		case 4:
			spr.setAnimation(1);
			break;
		default:
			spr.setAnimation(0);
			break;
		}

		spr.setX(tX * tileWidth);
		spr.setY(tY * tileHeight);
		effects.addElement(spr);

		showMessage("Explosion occured at " + tX + "," + tY);

		if (playerX == tX && playerY == tY
				|| playerX == tX + 1 * stepSize && playerY == tY + 1 * stepSize
				|| playerX == tX && playerY == tY + 1 * stepSize
				|| playerX == tX - 1 * stepSize && playerY == tY + 1 * stepSize
				|| playerX == tX + 1 * stepSize && playerY == tY
				|| playerX == tX - 1 * stepSize && playerY == tY
				|| playerX == tX + 1 * stepSize && playerY == tY - 1 * stepSize
				|| playerX == tX && playerY == tY - 1 * stepSize
				|| playerX == tX - 1 * stepSize && playerY == tY - 1 * stepSize) {
			showMessage("You are dead: caught in explosion");
			gameOverCode = 2;
		}

		// Entities in the blast: types 2 and 6 vanish, 3 and 4 start their destruction animation,
		// and 1, 5, 8, 9 and 11 become type 10 with a fresh delay, which explodes later and so
		// chains blasts. 8, 9 and 11 count as kills and a type 1 sets crystalHit; other types are
		// untouched.
		for (int ii = 0; ii < objects.size(); ii++) {
			Entity ent = (Entity) objects.elementAt(ii);

			if (ent.x == tX && ent.y == tY
					|| ent.x == tX + 1 * stepSize && ent.y == tY + 1 * stepSize
					|| ent.x == tX && ent.y == tY + 1 * stepSize
					|| ent.x == tX - 1 * stepSize && ent.y == tY + 1 * stepSize
					|| ent.x == tX + 1 * stepSize && ent.y == tY
					|| ent.x == tX - 1 * stepSize && ent.y == tY
					|| ent.x == tX + 1 * stepSize && ent.y == tY - 1 * stepSize
					|| ent.x == tX && ent.y == tY - 1 * stepSize
					|| ent.x == tX - 1 * stepSize && ent.y == tY - 1 * stepSize) {

				switch (ent.type) {
				case 1:
				case 5:
					break;
				case 2:
				case 6:
					objects.removeElementAt(ii);
					ii--;
					continue;
				case 3:
				case 4:
					ent.sprite.setAnimation(1);
					continue;
				case 8:
				case 9:
				case 11:
					killCount++;
					break;
				default:
					continue;
				}
				if (ent.type == 1) {
					crystalHit = true;
				}
				ent.type = 10;
				ent.timer = GameConstants.ENTITY_DELAYS[ent.type];
			}
		}
	}

	/**
	 * Returns the next direction of a scout (1 up, 2 left, 3 down, 4 right),
	 * preferring the turn that follows its current direction; 0 when boxed in.
	 */
	public byte chooseDirection(int pX, int pY, byte direction, byte type) {
		// The neighbour table here is 0 left, 1 up, 2 right, 3 down, unlike followPath. After
		// marking cells held by entities it tries the turn to the right of the heading, then
		// straight, left and back, so the entity keeps a wall on its right; heading 0 is treated
		// as up.
		int[][] preview = new int[4][2];
		boolean[] freePath = { true, true, true, true };

		// left
		preview[0][0] = pX - 1 * stepSize;
		preview[0][1] = pY;
		// up
		preview[1][0] = pX;
		preview[1][1] = pY - 1 * stepSize;
		// right
		preview[2][0] = pX + 1 * stepSize;
		preview[2][1] = pY;
		// down
		preview[3][0] = pX;
		preview[3][1] = pY + 1 * stepSize;

		// Every entity is scanned first; the direction choice runs once j has passed the last one.
		int j = 0;
		while (true) {
			if (j >= objects.size()) {
				switch (direction) {
				case 0:
				case 1:
					if (freePath[2] && !solidGrid[preview[2][0]][preview[2][1]]) {
						return 4;
					}
					if (freePath[1] && !solidGrid[preview[1][0]][preview[1][1]]) {
						return 1;
					}
					if (freePath[0] && !solidGrid[preview[0][0]][preview[0][1]]) {
						return 2;
					}
					if (freePath[3] && !solidGrid[preview[3][0]][preview[3][1]]) {
						return 3;
					}
					break;
				case 2:
					if (freePath[1] && !solidGrid[preview[1][0]][preview[1][1]]) {
						return 1;
					}
					if (freePath[0] && !solidGrid[preview[0][0]][preview[0][1]]) {
						return 2;
					}
					if (freePath[3] && !solidGrid[preview[3][0]][preview[3][1]]) {
						return 3;
					}
					if (freePath[2] && !solidGrid[preview[2][0]][preview[2][1]]) {
						return 4;
					}
					break;
				case 3:
					if (freePath[0] && !solidGrid[preview[0][0]][preview[0][1]]) {
						return 2;
					}
					if (freePath[3] && !solidGrid[preview[3][0]][preview[3][1]]) {
						return 3;
					}
					if (freePath[2] && !solidGrid[preview[2][0]][preview[2][1]]) {
						return 4;
					}
					if (freePath[1] && !solidGrid[preview[1][0]][preview[1][1]]) {
						return 1;
					}
					break;
				case 4:
					if (freePath[3] && !solidGrid[preview[3][0]][preview[3][1]]) {
						return 3;
					}
					if (freePath[2] && !solidGrid[preview[2][0]][preview[2][1]]) {
						return 4;
					}
					if (freePath[1] && !solidGrid[preview[1][0]][preview[1][1]]) {
						return 1;
					}
					if (freePath[0] && !solidGrid[preview[0][0]][preview[0][1]]) {
						return 2;
					}
					break;
				default:
					break;
				}
				return 0;
			}
			Entity ent = (Entity) objects.elementAt(j);
			for (int k = 0; k < 4; k++) {
				if (preview[k][0] == ent.x && preview[k][1] == ent.y) {
					freePath[k] = false;
				}
			}
			j++;
		}
	}

	/**
	 * Draws each entity that has a sprite at its cell minus the camera offset, advancing its
	 * animation; entities created without a sprite are not drawn here.
	 */
	public void drawEntities(Graphics g) {
		for (int i = 0; i < objects.size(); i++) {
			Entity ent = (Entity) objects.elementAt(i);

			int fx = ent.x * tileWidth - camera.getViewX();
			int fy = ent.y * tileHeight - camera.getViewY();

			if (ent.sprite != null) {
				boolean running = ent.sprite.update(frameTime);
				switch (ent.type) {
				case 0:
					// Each time its animation ends, a type 0 object switches to animation 2 once
					// every type 1 object is delivered, or back to 0 before that.
					if (!running) {
						if (crystalsLeft == 0) {
							ent.sprite.setAnimation(2);
							break;
						}
						ent.sprite.setAnimation(0);
					}
					break;
				case 8:
					// Type 8 uses the frame of its heading, with 0 drawn as down; type 11 the
					// frame of the direction it is currently walking.
					scoutSprites.getFrame((ent.state == 0 ? 3 : ent.state) - 1).draw(g, fx, fy, 0);
					continue;
				case 11:
					pathSprites.getFrame((!pathReversed[ent.state] ? pathData[ent.state][3 * pathIndex[ent.state] + 2]
							: oppositeDirection(pathData[ent.state][3 * pathIndex[ent.state] + 2])) - 1)
							.draw(g, fx, fy, 0);
					continue;
				default:
					break;
				}
				ent.sprite.draw(g, fx, fy, 0);
			}
		}
	}

	/**
	 * Frame facing - 1 at the player's cell minus the camera offset.
	 */
	public void drawPlayer(Graphics g) {
		int x = playerX * tileWidth;
		int y = playerY * tileHeight;

		int fx = x - camera.getViewX();
		int fy = y - camera.getViewY();

		playerSprites.getFrame(facing - 1).draw(g, fx, fy, 0);
	}

	/**
	 * Reads the start cell and the time limit as 16-bit fields; the level gets 30 seconds more
	 * than the stored value.
	 */
	public void readPlayerStart(int mapId) {
		playerX = readBits(16);
		playerY = readBits(16);
		timeLeft = readBits(16) + 30;
	}

	/*
	 * ------------ map loader callbacks -----------------
	 */

	public void initMap(int mapId, int total, int imageId, int tileWidth,
			int tileHeight, int columns, int rows) {
		// One entry per tile number up to total, so tile numbers index it directly; tile 0 starts
		// solid.
		solidTiles = new boolean[total + 1];
		solidTiles[0] = true;
		mapImageId = imageId;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
	}

	/**
	 * Reads whether tile number tile blocks.
	 */
	public void setSolid(int mapId, int tile) {
		solidTiles[tile] = readBoolean();
	}

	/**
	 * Sizes the view to the screen or the map, whichever is smaller, builds the tile map and
	 * allocates solidGrid as [columns][rows]; setTile fills both.
	 */
	public void createMap(int columns, int rows) {
		mapCols = columns;
		mapRows = rows;

		viewWidth = Math.min(getScreenWidth(), columns * tileWidth);
		viewHeight = Math.min(getScreenHeight(), rows * tileHeight);
		camera = TileMap.create(viewWidth, viewHeight);
		camera.init(columns, rows, Resources.getImage(mapImageId), tileWidth,
				tileHeight);

		solidGrid = new boolean[columns][];
		for (int i = 0; i < columns; i++) {
			solidGrid[i] = new boolean[rows];
		}
	}

	/**
	 * Sets cell i, j to tileNo and copies that tile's solidity from solidTiles into solidGrid.
	 */
	public void setTile(int i, int j, int tileNo) {
		camera.setCell(i, j, tileNo);
		solidGrid[i][j] = solidTiles[tileNo];
	}

	/**
	 * Property 5 sets both type 1 counts; property 10 allocates room for value path entries and
	 * resets the path counters, which placeObject's path entries rely on.
	 */
	public void setMapProperty(int condition, int value) {
		switch (condition) {
		case 5:
			crystalTotal = crystalsLeft = (byte) value;
			break;
		case 10:
			pathEntries = new short[value][];
			pathEntryCount = 0;
			pathCount = 0;
			break;
		default:
			break;
		}
	}

	/**
	 * Creates the entity for a map object kind at the cell holding pixel px, py: kinds 1, 2, 3, 4,
	 * 5, 6, 7, 8, 9, 11, 12, 13 and 14 give types 13, 5, 8, 14, 1, 7, 0, 6, 9, 12, 4, 2 and 3,
	 * while kind 10 records a path entry. Some kinds read property fields whose values are not
	 * kept.
	 */
	public void placeObject(int kind, int px, int py) {
		switch (kind) {
		case 1:
			readBits(0);
			objects.addElement(new Entity(px / tileWidth, py / tileWidth, (byte) 13,
					(byte) 0, (byte) 0, new Sprite(coinSprites)));
			break;
		case 2:
			readBits(2);
			objects.addElement(new Entity(px / tileWidth, py / tileWidth, (byte) 5,
					(byte) -1, (byte) 0, new Sprite(bombSprites)));
			break;
		case 3:
			readBits(2);
			objects.addElement(new Entity(px / tileWidth, py / tileWidth, (byte) 8,
					(byte) 0, (byte) 0, new Sprite(scoutSprites)));
			break;
		case 4:
			readBits(4);
			objects.addElement(new Entity(px / tileWidth, py / tileWidth, (byte) 14,
					(byte) 0, (byte) 0, new Sprite(clockSprites)));
			break;
		case 5:
			readBits(2);
			objects.addElement(new Entity(px / tileWidth, py / tileWidth, (byte) 1,
					(byte) 0, (byte) 0, new Sprite(crystalSprites)));
			break;
		case 6: {
			readBits(0);
			// Door and key objects keep a 16-bit number as their state; picking up a key removes
			// the door with the same number.
			int doorNum = readBits(16);
			objects.addElement(new Entity(px / tileWidth, py / tileWidth, (byte) 7,
					(byte) 0, (byte) doorNum));
			break;
		}
		case 7:
			readBits(5);
			objects.addElement(new Entity(px / tileWidth, py / tileWidth, (byte) 0,
					(byte) 0, (byte) 0, new Sprite(portalSprites)));
			break;
		case 8: {
			readBits(0);
			int keyNum = readBits(16);
			objects.addElement(new Entity(px / tileWidth, py / tileWidth, (byte) 6,
					(byte) 0, (byte) keyNum));
			break;
		}
		case 9:
			readBits(0);
			objects.addElement(new Entity(px / tileWidth, py / tileWidth, (byte) 9,
					(byte) 0, (byte) 0));
			break;
		case 10: {
			int face = readBits(2);
			int step = readBits(16);
			int pathId = readBits(16);
			boolean loop = readBoolean();
			// kept aside until the whole map is loaded
			pathEntries[pathEntryCount] = new short[6];
			// Path entry fields as pathEntries lists them; pathCount grows to the highest id plus
			// one, so ids 0 and 2 give 3 paths.
			pathEntries[pathEntryCount][0] = (short) step;
			pathEntries[pathEntryCount][1] = (short) pathId;
			pathEntries[pathEntryCount][2] = (short) (px / tileWidth);
			pathEntries[pathEntryCount][3] = (short) (py / tileHeight);
			pathEntries[pathEntryCount][4] = (short) face;
			pathEntries[pathEntryCount][5] = (short) (loop ? 1 : 0);
			if (pathCount <= pathEntries[pathEntryCount][1]) {
				pathCount = pathEntries[pathEntryCount][1] + 1;
			}
			pathEntryCount++;
			break;
		}
		case 11:
			readBits(0);
			objects.addElement(new Entity(px / tileWidth, py / tileWidth, (byte) 12,
					(byte) 0, (byte) 0));
			break;
		case 12:
			readBits(3);
			objects.addElement(new Entity(px / tileWidth, py / tileWidth, (byte) 4,
					(byte) 0, (byte) 0, new Sprite(rockSprites)));
			break;
		case 13:
			readBits(0);
			objects.addElement(new Entity(px / tileWidth, py / tileWidth, (byte) 2,
					(byte) 0, (byte) 0, new Sprite(dirtSprites)));
			break;
		case 14:
			readBits(3);
			objects.addElement(new Entity(px / tileWidth, py / tileWidth, (byte) 3,
					(byte) 0, (byte) 0, new Sprite(blockSprites)));
			break;
		default:
			break;
		}
	}
}
