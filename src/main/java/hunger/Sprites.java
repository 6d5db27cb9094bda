/*
 * Runs a full-screen game with a menu, a room hub and five timed mini-games, all driven by one
 * worker thread. Each pass of run() calls update(), which loads or advances whatever gameMode and
 * screenState select, then updateTime() to move gameTime forward, then handleInput() to apply the
 * single pending keyState code, and finally repaints and blocks until paint() has drawn the frame.
 * A run lasts five days: the room picks a game not yet played, the game plays until its clock runs
 * out and sets resultState, and handleInput adds its score to currentScore and returns to the
 * room, until day 6 offers the total to the high-score table. Every room and game loader empties
 * the image cache and replaces the shared sprites array, so only one screen's graphics are held at
 * a time. Run progress and the top-ten table are kept as one record in a record store, read in
 * init() and written by quit().
 */
package hunger;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Sprites extends FullCanvas implements Runnable
{
	/**
	 * Holds the image path of the sheet being loaded; each loader sets it just before calling
	 * loadSprites with the same path.
	 */
	public static String resourcePath = "";

	/**
	 * Character list handed with uiSprites to setCharset in init.
	 */
	static String glyphCharset = " \t" + "\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u041A\u041B\u041C\u041D\u041E" + "\u041F\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042B\u042A\u042C\u042D\u042E\u042F" + "\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u043A\u043B\u043C\u043D\u043E\u043F" + "\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044B\u044A\u044C\u044D\u044E\u044F" + ":;\'.,-()!*#%?/1234567890";

	/**
	 * First dancer frame in the dance sheet: 0 or 6, set in initDance. drawDance adds danceMove (0
	 * to 5), so each set spans six poses.
	 */
	private static byte danceSpriteBase = 0;

	/**
	 * Barman base frame: 6 walking down and 9 walking up, or 48 and 54 for the same directions
	 * while pouring; drawBarman adds animFrame (0 to 2).
	 */
	private byte playerFrame = 0;

	/**
	 * Base frame of each barman customer kind 0 to 5; drawBarman adds customerFrame (0 to 2), so
	 * kind 2 at frame 1 draws sprite 34.
	 */
	private static final byte[] customerFrames = {12, 21, 33, 36, 39, 42};

	/**
	 * Sprite for each of the 13 room characters, using the same index as Layout.characterPositions
	 * and characterNames.
	 */
	private static final byte[] crowdSprites = {5, 6, 7, 10, 11, 14, 8, 13, 12, 15, 9, 16, 17};

	/**
	 * gameTime at the previous game tick. Each game update takes delta = gameTime - lastTickTime,
	 * and the intro and the leave prompt keep resetting it so the time spent there never reaches
	 * the game's timers.
	 */
	public static long lastTickTime = 0;

	private int titleY = 184;

	private Image backgroundImage;

	private Image textBackImage;

	private Random random;

	/**
	 * Worker created by start(); run() loops while running is true.
	 */
	public volatile Thread gameThread = null;
	public boolean running;

	/**
	 * Milliseconds of unpaused play since start(), advanced only by updateTime(). Every game timer
	 * is driven by its deltas, not by the frame count.
	 */
	public static long gameTime = 0;

	/**
	 * Wall-clock time of start(); elapsedTime is measured from it.
	 */
	public static long startTime;

	/**
	 * Current screen: 1 main menu, 8 continue prompt, 64 difficulty choice, 9 high scores, 10
	 * rules, 11 about, 12 exit prompt, 512 room, 1000 in game.
	 */
	private int screenState = 0;

	/**
	 * Sprite frames of the current room or game sheet. Every loader nulls it and rebuilds it at
	 * that sheet's size: 18 for the room, 23 gas, 17 apple, 51 pizza, 22 dance, 67 barman.
	 */
	static Glyph[] sprites;

	/**
	 * Frames of the interface sheet, 84 entries. They are loaded once in init and kept for the
	 * whole run, because every drawString call passes them.
	 */
	static Glyph[] uiSprites;

	/**
	 * Maps an image path such as "/gas_ingame.png" to a Hashtable from Integer frame id to Glyph,
	 * built by loadFrames from the frame description file.
	 */
	public static Hashtable spriteFrameMap;

	/**
	 * Wall-clock milliseconds since startTime, as of the last updateTime() call.
	 */
	public static long elapsedTime;

	/**
	 * While true, updateTime keeps elapsedTime current but adds nothing to gameTime, so no game
	 * timer advances.
	 */
	private boolean paused = false;

	/**
	 * Images created by getImage, keyed by resource name; clearImages empties it before each
	 * screen loads its own images.
	 */
	public Hashtable imageCache;

	/**
	 * Screen size in pixels; paint clips to screenWidth by clipHeight, and the layout code uses
	 * viewHeight.
	 */
	public static short screenWidth = 176;

	public static short viewHeight = 208;

	public static short clipHeight = 208;

	/**
	 * Pending key as one code: 1 up, 2 down, 4 left, 8 right, 16 fire, 32 the star key, 96 and 97
	 * the 1 and 3 keys. handleInput clears it after use, except in the pizza game, where only
	 * keyReleased clears it so a held key keeps the player walking.
	 */
	public byte keyState = 0;

	/**
	 * True from choosing a difficulty until a run ends. It makes Start open the continue prompt
	 * (8) instead of the difficulty list, and it is saved with the run.
	 */
	private boolean continueAvailable = false;

	/**
	 * 1 to 3 while a run is active, 0 otherwise; the time and target tables are read at
	 * [difficulty - 1][stage - 1].
	 */
	private int difficulty = 0;

	/**
	 * First visible line of a scrolled text box or score list. The draw methods clamp it, so input
	 * may move it past either end.
	 */
	private int scrollPos = 0;

	/**
	 * Top ten scores in descending order, matched by index to highScoreNames; saveRecords stores
	 * both.
	 */
	private int[] highScores = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	private String[] highScoreNames = {"", "", "", "", "", "", "", "", "", ""};

	/**
	 * Score of the current run; handleInput adds a finished game's score when it returns to the
	 * room.
	 */
	private int currentScore = 0;

	/**
	 * Text of the room dialog: either the day briefing built by prepareLevel or the game-over text
	 * built by updateRoom.
	 */
	private String messageText = "";

	/**
	 * Day of the run, starting at 1. Each finished or abandoned game adds one, and reaching 6
	 * sends the room to the game-over dialog.
	 */
	private int day = 0;

	/**
	 * Game result: -1 while the rules intro shows, 0 while playing, then 1 (under half the
	 * target), 2 (at least half) or 3 (target reached). The room uses resultState - 1 to pick the
	 * post-game speech row.
	 */
	private int resultState = -1;

	/**
	 * Score goal of the pending game, taken from that game's target table by prepareLevel.
	 */
	private int targetValue = 0;

	/**
	 * Raised by a result under half the target and saved with the run; the game result code resets
	 * it on better results.
	 */
	private int failCount = 0;

	/**
	 * Random level 1 to 3, chosen once per run (0 means not chosen yet); it is the second index
	 * into the time and target tables.
	 */
	private int stage = 0;

	/**
	 * Active game: 0 none (menu or room), 1 gas, 2 apple, 3 dance, 4 barman, 5 pizza. update,
	 * render and the rules lookup (gameMode - 1) all follow this order.
	 */
	private int gameMode = 0;

	/**
	 * True while the leave-game prompt is open. Every game update then only resets lastTickTime,
	 * which freezes the game.
	 */
	private boolean showingPopup = false;

	/**
	 * Index into activeMenuItems; updateMenuItems clamps it after each key.
	 */
	private int menuCursor = 0;

	/**
	 * False while a loader swaps images. render then draws only the loading box, so no half-loaded
	 * screen appears.
	 */
	private boolean screenReady = true;

	/**
	 * 1-based index into characterNames of the player's character, 0 until one is confirmed.
	 * Portraits use sprite 66 + chosenCharacter - 1.
	 */
	private int chosenCharacter = 0;

	/**
	 * Height of text_back.png; it is the top of the text area on the rules, about and score
	 * screens.
	 */
	private int textTop = 0;

	/**
	 * One flag per game, at index gameMode - 1. prepareLevel only picks a game whose flag is true
	 * and then clears it, so the five days of a run play five different games. At least one flag
	 * must be true whenever a new game is picked.
	 */
	private boolean[] unlockedFlags;

	/**
	 * Text metrics taken from the font height: halfLineHeight is half of it and lineSpacing is one
	 * and a half times it, so a height of 8 gives 4 and 12.
	 */
	int lineHeight = 0;
	int halfLineHeight = 0;
	int lineSpacing = 0;

	/**
	 * Menu list shown by drawMenu; updateMenuItems switches it according to screenState.
	 */
	private String[] activeMenuItems;

	private String[] mainMenuItems;

	private String[] continueMenuItems;

	private String[] difficultyMenuItems;

	private String[] exitMenuItems;

	private String startLabel;

	private String scoresLabel;

	private String rulesTitle;

	private String aboutTitle;

	private String exitLabel;

	private String rulesText;

	/**
	 * Rules for each game, in gameMode - 1 order. Each is shown in that game's intro, and
	 * loadStrings appends all of them to rulesText.
	 */
	private String[] gameRules;

	private String aboutText;

	private String nameHeader;

	private String scoreHeader;

	/**
	 * Six pre-game lines in each table. Layout.characterTypes of the chosen character selects
	 * table A for type 0 and table B for type 1.
	 */
	private String[] preGameSpeechesA;

	private String[] preGameSpeechesB;

	/**
	 * Post-game lines indexed as [resultState - 1][speechIndex]: three result rows of five lines
	 * each.
	 */
	private String[][] postGameSpeechesA;

	private String[][] postGameSpeechesB;

	private String gameOverText;

	private String dayLabel;

	private String confirmCharacterText;

	private String choiceFirst;

	private String choiceSecond;

	/**
	 * Name of each game, in gameMode - 1 order; it is placed at the front of the day briefing.
	 */
	private String[] gameNames;

	private String targetLabel;

	private String loadingText;

	/**
	 * Draws sprites and text, and reads the binary fields in loadFrames. It is created in the
	 * constructor so it exists before init.
	 */
	Font spriteSheet;

	private String leaveGameText;

	/**
	 * Set by run() before repaint and cleared by paint(). The worker waits while it is true, so
	 * the next update does not start until a paint has finished.
	 */
	private boolean frameReady;

	/**
	 * Guard for loadMenu: true once the cover images are loaded. It is cleared whenever a game,
	 * the room or the end of a run means they must be loaded again.
	 */
	boolean menuLoaded = false;

	/**
	 * Names of the 13 characters, using the same index as crowdSprites; the chosen name is also
	 * what the high-score table stores.
	 */
	private String[] characterNames;

	/**
	 * Only creates the sprite font. run() needs the images, strings and record store that init()
	 * sets up, so init() must come first.
	 */
	public Sprites()
	{
		spriteSheet = new Font();
	}

	/**
	 * When false, the next room tick calls loadRoom; it is set false whenever play enters or
	 * returns to the room.
	 */
	private boolean roomInitialized = false;

	/**
	 * Game chosen for the next day, 1 to 5, or 0 when none is chosen. It is saved, so a resumed
	 * run keeps the same game.
	 */
	private int pendingMode = 0;

	/**
	 * Character highlighted while choosing, 0 to 12.
	 */
	private int selectedItem = 0;

	/**
	 * Cursor shared by the character list, the yes/no choice and the leave prompt; for the
	 * two-button choices it is held at 0 or 1.
	 */
	private int cursorPos = 0;

	/**
	 * Room phase: 0 not set, 1 choosing a character, 2 confirming it, 3 day briefing, 4 pre-game
	 * speech, 5 post-game speech, 6 game over, 7 launching the game.
	 */
	private int subState = 0;

	/**
	 * Index 0 to 12 of the speaking character, chosen by updateRoom. It also selects the bubble
	 * position and the name shown on the plate.
	 */
	private int speaker = 0;

	/**
	 * True once the current room phase has its text or speaker; clearing it makes updateRoom pick
	 * new ones.
	 */
	private boolean dialogShown = false;

	/**
	 * Line chosen from the speech table of the current phase, or -1 when none is chosen.
	 */
	private int speechIndex = -1;

	/**
	 * Wait in ms after a game's clock reaches 0 before its result is set; each game resets it to
	 * 3000 after use.
	 */
	int nextEventTimer = 3000;

	/**
	 * Flips every 250 ms during the game ticks; drawScoreAndTime uses it to blink the clock.
	 */
	boolean blinkToggle = false;

	/**
	 * Three score digits from setDigits, highest first; -1 hides an unused position.
	 */
	int[] scoreDigits = {0, 0, 0};

	/**
	 * Clock digits from setDigits: minutes, tens of seconds and seconds.
	 */
	int[] timeDigits = {0, 0, 0};

	/**
	 * Record store "hunger", opened in loadRecords and written by saveRecords; the run is held as
	 * record 1.
	 */
	public static RecordStore recordStore;

	/**
	 * Gas time limits in seconds, by [difficulty - 1][stage - 1]. prepareLevel multiplies them by
	 * 1000, so difficulty 2 at stage 3 gives 120000 ms.
	 */
	final int[][] gasTimeLimits = {{180, 150, 120}, {180, 150, 120}, {180, 150, 120}};

	/**
	 * Gas score goals, indexed the same way; difficulty 3 at stage 1 needs 100.
	 */
	final int[][] gasTargetScores = {{60, 50, 40}, {80, 70, 60}, {100, 90, 80}};

	int gasTimeLimit = 0;

	/**
	 * Six gas customer places. Place i belongs to lane i >> 1, so places 0 and 1 share lane 0.
	 */
	boolean[] stationFree = {true, true, true, true, true, true};
	/**
	 * Per lane: [0] is whether the approach slot is free and [1] whether the counter slot is free.
	 * Spawning needs [0] and reaching the counter needs [1], so each lane holds at most one
	 * customer approaching and one at the counter.
	 */
	boolean[][] slotFree = {{true, true}, {true, true}, {true, true}};

	/**
	 * Fixed-point positions of the six gas customers, x in [0] and y in [1], at 1024 units per
	 * pixel.
	 */
	long[][] stationPos = {{0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}};
	/**
	 * Customer state: 1 walking in, 2 waiting for the counter, 3 walking to it, 4 waiting to
	 * order, 5 leaving without ordering, 6 food cooking, 7 food ready, 8 leaving after the food
	 * waited too long, 9 walking off. 0 means the place is free.
	 */
	int[] stationState = {0, 0, 0, 0, 0, 0};
	int occupiedCount = 0;

	/**
	 * Sprite id 1 to 7 of each customer; usedOrders keeps the ids unique among the six places.
	 */
	int[] orderIds = {0, 0, 0, 0, 0, 0};
	boolean[] usedOrders = {false, false, false, false, false, false, false};
	/**
	 * Per-lane countdowns in ms for waiting to order, cooking, waiting for the food and leaving;
	 * freeStation restores them.
	 */
	int[] orderWaitTimer = {5000, 5000, 5000};
	int[] cookingTimer = {8000, 8000, 8000};
	int[] foodWaitTimer = {6000, 6000, 6000};
	int[] leaveTimer = {1500, 1500, 1500};

	/**
	 * Countdown to the next flip of blinkOnFlag and blinkToggle, which happens every 250 ms.
	 */
	int blinkTimer = 250;

	/**
	 * Walk animation countdown: one frame change every 150 ms.
	 */
	int walkTimer = 150;

	/**
	 * Serving animation countdown: one frame every 100 ms.
	 */
	int serveAnimTimer = 100;

	/**
	 * Only index 2 is set at first, so play begins with the player at the middle lane; the up and
	 * down code moves the set flag one stop at a time.
	 */
	boolean[] playerAtStop = {false, false, true, false, false};

	boolean serving = false;
	boolean movingUp = false;
	boolean movingDown = false;
	int gasScore = 0;

	boolean blinkOnFlag = false;

	int animFrame = 0;

	/**
	 * Per lane: true while the player is dealing with that lane's customer. It is set when an
	 * order is taken or food is handed over.
	 */
	boolean[] stationBusy = {false, false, false};

	/**
	 * Lane whose serving animation is playing, or -1 when none is.
	 */
	int servingLane = -1;

	/**
	 * Direction of the serving animation: true counts animFrame up to 3 when taking an order,
	 * false counts it down to 0 when handing over food.
	 */
	boolean takingOrder = true;

	int gasTimeLeft = 0;

	boolean gasLoaded = false;

	boolean swayDir = true;

	boolean swayPhase = true;

	/**
	 * Gas player position, in the same fixed point as stationPos.
	 */
	long[] playerPos = {Layout.gasPlayerStart[0], Layout.gasPlayerStart[1]};

	/**
	 * Countdown to the spawn roll made once a second.
	 */
	int tickTimer = 1000;

	/**
	 * A quarter sine in 30 steps, 1000 * sin(i * 90 / 29 degrees): index 1 is 54 and index 15 is
	 * 726. The apple throw takes its vertical speed from this table and its horizontal speed from
	 * easeCurveRev.
	 */
	final int easeCurve[] = {0, 54, 108, 162, 215, 268, 319, 370, 420, 468, 516, 561, 605, 647, 688, 726, 762, 796, 828, 857, 884,
			908, 929, 948, 964, 977, 987, 994, 998, 1000};

	/**
	 * easeCurve reversed, so easeCurveRev[i] equals easeCurve[29 - i]. Together they make index 0
	 * a flat throw and index 29 a vertical one.
	 */
	final int easeCurveRev[] = {easeCurve[29], easeCurve[28], easeCurve[27], easeCurve[26], easeCurve[25], easeCurve[24], easeCurve[23], easeCurve[22], easeCurve[21], easeCurve[20],
		easeCurve[19], easeCurve[18], easeCurve[17], easeCurve[16], easeCurve[15], easeCurve[14], easeCurve[13], easeCurve[12], easeCurve[11], easeCurve[10],
		easeCurve[9], easeCurve[8], easeCurve[7], easeCurve[6], easeCurve[5], easeCurve[4], easeCurve[3], easeCurve[2], easeCurve[1], easeCurve[0]};

	/**
	 * Apple time limits in seconds, by [difficulty - 1][stage - 1].
	 */
	final int[][] appleTimeLimits = {{150, 120, 90}, {120, 90, 60}, {90, 60, 40}};
	final int[][] appleTargetScores = {{40, 30, 20}, {50, 40, 30}, {60, 50, 40}};

	int appleTimeLimit = 0;
	/**
	 * Width of the power bar fill in fixed point, from 0 up to the width of sprite 8 shifted left
	 * by 10.
	 */
	int powerFill = 0;
	int appleScore = 0;
	int appleTimeLeft = appleTimeLimit;
	boolean appleLoaded = false;
	boolean appleDir = true;
	/**
	 * Fixed-point aim built up during the swing; curveIndex is derived from it at launch.
	 */
	int aimAngle = 0;
	int curveIndex = 10;
	/**
	 * Throw phase: 0 idle, 1 aiming, 2 power, 3 flight, 4 hit target falling, 5 shot reset, 6 hit
	 * blinking, 7 trail cleared, 8 all targets gone.
	 */
	int appleStage = 0;

	/**
	 * Idle thrower animation countdown, 333 ms per frame.
	 */
	int idleSwingTimer = 333;

	/**
	 * Throw animation countdown, 100 ms per frame.
	 */
	int throwTimer = 100;

	/**
	 * Thrower frame offset: 0 or 9 while idle, then -1 to -4 while throwing. drawApple draws
	 * sprite 4 + throwerFrame.
	 */
	int throwerFrame = 0;

	boolean throwing = false;

	/**
	 * Target positions in fixed point for six targets, x in [0] and y in [1].
	 */
	int[][] targetPos;
	int[] targetKinds;
	int targetCount = 4;
	int[] targetBob;
	int[] targetBobTimer;
	int[] targetFrame;
	int[] targetFrameTimer;
	/**
	 * Apple offset from the launch point in fixed point. drawApple subtracts the x offset, so a
	 * growing x moves the apple left.
	 */
	long[] shotPos = {0L, 0L};
	int shotTime = 0;
	boolean shotActive = false;
	/**
	 * Targets still standing; 6 at the start.
	 */
	int targetsLeft = 6;
	boolean[] targetAlive;
	/**
	 * Screen points of the apple trail, x in [0] and y in [1]; trailLength is the last index used.
	 */
	int[][] trailPoints;
	int trailLength = 0;
	int hitIndex = -1;
	int hitBlink = 250;
	int hitCount = 0;
	int clearTimeLeft = 0;

	/**
	 * Sling end as an offset from the rubber anchor, starting at (0, 16 px); the swing trades x
	 * for y.
	 */
	int[] swingPos = {0, 16384};

	int deliveryPoints = 7;
	int tripPoints = -3;
	int latePoints = -5;
	/**
	 * Pizza time limits in seconds, by [difficulty - 1][stage - 1].
	 */
	final int pizzaTimeLimits[][] = {{150, 120, 90}, {150, 120, 90}, {150, 120, 90}};

	final int pizzaTargetScores[][] = {{42, 35, 28}, {56, 49, 42}, {63, 56, 49}};
	int pizzaTimeLimit = 0;
	boolean pizzaLoaded = false;
	int pizzaScore = 0;
	int pizzaTimeLeft = pizzaTimeLimit;
	/**
	 * Delivery phase: 0 reset, 1 showing the target, 2 walking, 3 tripping, 4 failed delivery, 5
	 * successful delivery.
	 */
	int pizzaState = 1;

	int pizzaWalkTimer = 150;

	/**
	 * Walk animation countdown for each cell [column][lane], 150 ms.
	 */
	int[][] cellTimers;

	/**
	 * Pizza player sprite: 25 down, 28 left, 31 right, 34 up, each ±1 for the walking frames; 36
	 * to 38 are the tripping frames.
	 */
	int playerSprite = 25;
	boolean leftHeld = false;
	boolean rightHeld = false;
	boolean moving = false;
	boolean stepForward = true;

	boolean[][] cellStepForward;

	boolean walkPhase = true;

	boolean[][] cellWalkPhase;

	int pizzaBlinkTimer = 250;

	/**
	 * Blink period in ms while the target or the player blinks between deliveries, 2500.
	 */
	int targetBlinkTimer = 2500;

	/**
	 * Delivery target 1 to 4; the marker uses index targetZone - 1 into Layout.pizzaTargets.
	 */
	int targetZone = 0;

	boolean playerVisible = true;

	/**
	 * Countdown for the current delivery, 20 s.
	 */
	int deliveryTimer = 20000;

	/**
	 * Height in pixels of the delivery meter fill; it grows as deliveryTimer runs down.
	 */
	int pizzaMeter = 0;

	/**
	 * Per [column][lane]: whether a moving piece sits in that cell.
	 */
	boolean[][] cellOccupied;
	/**
	 * Fixed-point position of each cell's piece, 0 when the cell is empty.
	 */
	long[][][] cellPos;

	/**
	 * Item 0 to 4 in each cell, -1 when the cell is empty.
	 */
	int[][] cellItem;
	/**
	 * Direction of each lane: 1 moves pieces toward column 0, -1 toward the last column, and 0
	 * marks a lane that emptied and is waiting for refillLanes to give it a direction.
	 */
	int[] laneDir;

	/**
	 * Number of pieces the board aims to keep: half of (columns - 2) times lanes, so 6 columns and
	 * 4 lanes give 8. placedPieces counts the pieces present.
	 */
	int totalPieces = 0;
	int placedPieces = 0;

	/**
	 * Sprite drawn for each cell, -1 when the cell is empty.
	 */
	int[][] cellSprite;
	/**
	 * Items in play per direction: slots 0 to 4 for lanes with direction 1 and 5 to 9 for
	 * direction -1. assignPiece caps each slot at 2.
	 */
	int itemCounts[];

	/**
	 * Trip animation countdown, 50 ms per frame.
	 */
	int tripTimer = 50;

	int tripStep = 0;

	/**
	 * Cell of the last piece found above the player's middle, or -1 in [0] when there is none.
	 */
	int hoverCell[] = {-1, -1};

	/**
	 * Fixed-point y of each delivery target marker, computed in initPizza.
	 */
	int targetYs[];

	/**
	 * Pizza player position in fixed point.
	 */
	int[] pizzaPlayerPos = {Layout.pizzaStart[0], Layout.pizzaStart[1]};

	/**
	 * Target zone the player stands in, as returned by findTarget; 0 when none.
	 */
	int playerZone = 0;
	/**
	 * True on the first pizza tick, which drops the key that started the game.
	 */
	boolean firstFrame = true;

	/**
	 * Dance time limits in seconds, by [difficulty - 1][stage - 1].
	 */
	final int[][] danceTimeLimits = {{180, 150, 120}, {180, 150, 120}, {180, 150, 120}};
	final int[][] danceTargetScores = {{25, 20, 15}, {40, 30, 25}, {50, 45, 35}};
	int danceTimeLimit = 0;
	boolean danceLoaded = false;
	int danceScore = 0;
	/**
	 * Points for completing the current sequence, set from its length.
	 */
	int danceGain;
	int danceTimeLeft = danceTimeLimit;
	/**
	 * Round phase: 0 start, 1 pause, 2 showing moves, 3 pause before input, 4 player input, 5
	 * wrong move, 6 sequence done.
	 */
	int danceState = 0;
	int dancePauseTimer = 2000;
	int danceShowTimer = 750;
	int danceGapTimer = 100;
	int danceHoldTimer = 250;
	boolean danceShow = true;
	/**
	 * Pose shown by the dancer, 0 to 5.
	 */
	int danceMove = 0;
	/**
	 * Move entered by the player, 0 to 5.
	 */
	int danceInput = 0;
	/**
	 * Difficulty level of the dance rounds, 0 to 4.
	 */
	int danceLevel = 0;
	/**
	 * Moves still to show; counts down while the sequence plays.
	 */
	int danceLen = 0;
	/**
	 * Index of the next move the player must match; counts down to 0.
	 */
	int danceIdx = 0;
	/**
	 * Moves are stored from index length down to 1; eight entries fit the longest sequence, which
	 * has 7 moves.
	 */
	int danceSeq[];
	/**
	 * Set when a key gave a new move in danceInput during this tick.
	 */
	boolean danceInputOk = false;
	/**
	 * Last move shown, so that consecutive moves of a sequence differ.
	 */
	int danceLast = 0;
	/**
	 * Barman points per served customer and per customer who left unserved.
	 */
	int servedPoints = 3;
	int unservedPoints = -2;
	/**
	 * Barman time limits in seconds, by [difficulty - 1][stage - 1].
	 */
	final int[][] barmanTimeLimits = {{180, 150, 120}, {180, 150, 120}, {180, 150, 120}};
	final int[][] barmanTargetScores = {{50, 40, 30}, {70, 60, 50}, {80, 70, 60}};

	// customers enter from a point up and to the left of each counter
	final int[][] customerStart = {
			{Layout.counterPositions[0][0] - 86016, Layout.counterPositions[0][1] + 43008 - Layout.counterOffsets[0]},
			{Layout.counterPositions[1][0] - 86016, Layout.counterPositions[1][1] + 43008 - Layout.counterOffsets[1]},
			{Layout.counterPositions[2][0] - 86016, Layout.counterPositions[2][1] + 43008 - Layout.counterOffsets[2]},
			{Layout.counterPositions[3][0] - 86016, Layout.counterPositions[3][1] + 43008 - Layout.counterOffsets[3]}};
	int barmanTimeLimit = 0;
	/**
	 * spawnCustomer compares customerCount with this and spawns nothing once it is reached.
	 */
	int maxCustomers = 4;
	boolean barmanLoaded = false;
	int barmanScore = 0;
	int barmanTimeLeft = barmanTimeLimit;

	/**
	 * Barman walk direction: 1 toward barmanEnds[0] (x falling), -1 toward barmanEnds[1], 0
	 * standing.
	 */
	int barmanDir = 0;

	/**
	 * Walk animation state, using the same scheme as swayDir and swayPhase in the gas game.
	 */
	boolean barmanFacing = true;

	boolean barmanSwap = true;

	/**
	 * Row 0 to 3 the barman stands at. A pour can only start at 1, and returning empties are only
	 * caught at their own row.
	 */
	int barmanStop = 0;

	/**
	 * While true, the next fire press places a drink instead of starting a pour; frames 48 and 54
	 * show the pour.
	 */
	boolean barmanPouring = false;
	/**
	 * Per row and drink slot: whether a drink is in play.
	 */
	boolean drinkUsed[][];

	/**
	 * Drink state: 1 sliding to the customers, 0 held by a customer, -1 sliding back empty, 2
	 * falling off the counter, 3 breaking.
	 */
	int drinkStage[][];

	/**
	 * Drink type 0 to 2, or -1 when the slot is unused.
	 */
	int drinkType[][];

	/**
	 * Fixed-point drink position per row and slot.
	 */
	int drinkPos[][][];

	/**
	 * Per row and seat: whether a customer is there.
	 */
	boolean customerPresent[][];

	int customerPos[][][];

	/**
	 * Kind 0 to 5 of each customer, or -1 when the seat is empty.
	 */
	int customerKind[][];

	/**
	 * Number of customers of each kind present.
	 */
	int kindCount[];

	/**
	 * Customers present across all rows.
	 */
	int customerCount = 0;

	/**
	 * True while a customer is moving toward the counter.
	 */
	boolean customerWalking[][];

	/**
	 * Customer countdown: 150 ms per walking frame, then 3000 ms standing still.
	 */
	int customerTimer[][];

	boolean customerWalkPhase[][];

	boolean customerStepForward[][];

	/**
	 * Customer frame 0 to 2, added to customerFrames.
	 */
	int customerFrame[][];

	/**
	 * Time in ms a marked customer stays before leaving, 2500.
	 */
	int customerLeaveTimer[][];

	/**
	 * Drinks in play per row; a pour is only placed while this is below rowCustomers.
	 */
	int rowDrinks[];

	/**
	 * Customers per row.
	 */
	int rowCustomers[];

	/**
	 * Customer outcome: 0 none yet, 1 reached the counter without a drink, 2 got a drink.
	 */
	int customerMark[][];

	/**
	 * Per-row countdown and frame of the breaking-glass animation.
	 */
	int breakTimer[];

	int breakFrame[];

	/**
	 * Glasses that may still break; reaching 0 ends the round by setting barmanTimeLeft to 0.
	 */
	int livesLeft = 3;

	/**
	 * Countdown to the next spawn attempt, 5 s.
	 */
	int spawnTimer = 5000;

	/**
	 * Per row, ms until another customer may spawn there; spawnCustomer needs it to be exactly 0.
	 */
	int[] rowBlockTimer;

	/**
	 * Barman position in fixed point, starting at barmanEnds[0].
	 */
	int barmanPos[] = {Layout.barmanEnds[0][0], Layout.barmanEnds[0][1]};

	/**
	 * Order matters here. The static Font.canvas and the frame map are set before any sheet is
	 * read, and the interface sheet and charset come before the text metrics. loadRecords runs
	 * last so saved values replace the defaults set here.
	 */
	public final void init()
	{
		random = new Random();
		backgroundImage = null;
		Font.canvas = this;
		imageCache = new Hashtable();
		spriteFrameMap = new Hashtable();
		loadFrames("/gfx.obj");
		resourcePath = "/interface.png";
		uiSprites = new Glyph[84];
		spriteSheet.loadSprites("/interface.png", uiSprites);
		spriteSheet.setCharset(glyphCharset, uiSprites);
		spriteSheet.initFont();
		loadStrings();
		// All five games start available. loadRecords may overwrite these flags with saved ones,
		// so the array must exist before it runs.
		unlockedFlags = new boolean[5];
		for (int i = 0; i < 5; i++)
		{
			unlockedFlags[i] = true;
		}
		lineHeight = spriteSheet.height;
		halfLineHeight = lineHeight >> 1;
		lineSpacing = lineHeight + halfLineHeight;
		// Starts at the main menu; update() loads the cover images on the first tick because
		// menuLoaded is false.
		setScreen(1);
		loadRecords();
	}

	/**
	 * Adds the wall-clock time since the last call to gameTime unless paused. For example, if
	 * elapsedTime was 1000 and the clock now reads 1040 ms after start, gameTime grows by 40.
	 * elapsedTime is updated either way, so paused time is dropped rather than added later.
	 */
	private void updateTime()
	{
		if (elapsedTime != System.currentTimeMillis() - startTime)
		{
			if (!paused)
			{
				long delta = System.currentTimeMillis() - startTime - elapsedTime;
				gameTime += delta;
			}
			elapsedTime = System.currentTimeMillis() - startTime;
		}
	}

	/**
	 * One pass per frame: state, then time, then input, then a repaint and a wait for frameReady
	 * to clear. The games measure deltas of gameTime, so their speed does not depend on how long a
	 * pass takes.
	 */
	public final void run()
	{
		while (running)
		{
			update();
			updateTime();
			handleInput();
			frameReady = true;
			repaint();
			synchronized (this)
			{
				try
				{
					// wait until paint() has drawn the frame
					while (frameReady)
					{
						wait();
					}
				}
				catch (Throwable e)
				{
					e.printStackTrace();
				}
			}
		}
		// Reached once quit() has cleared running; it asks the midlet to destroy itself.
		if (!running)
		{
			try
			{
				HungerMidlet.getInstance().destroyApp(false);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Dispatches one tick by gameMode. With mode 0, the room advances when screenState is 512;
	 * otherwise the menu images are loaded if needed.
	 */
	public final void update()
	{
		// Any game mode drops menuLoaded, because the game loaders free the cover images and the
		// menu must load them again when play returns there.
		if (menuLoaded && gameMode != 0)
		{
			menuLoaded = false;
		}
		switch (gameMode)
		{
			case 0:
				if (screenState == 512)
				{
					updateRoom();
					return;
				}
				loadMenu();
				return;
			case 1:
				updateGas();
				return;
			case 2:
				updateApple();
				return;
			case 3:
				updateDance();
				return;
			case 4:
				updateBarman();
				return;
			case 5:
				updatePizza();
				break;
			default:
				break;
		}
	}

	/**
	 * Clips to the screen and draws, then clears frameReady and wakes run(), which waits on this
	 * object.
	 */
	public final void paint(Graphics graphics)
	{
		graphics.setClip(0, 0, screenWidth, clipHeight);
		render(graphics);
		synchronized (this)
		{
			frameReady = false;
			notifyAll();
		}
	}

	/**
	 * Synchronized with handleInput, so a key never changes screen state halfway through a frame.
	 * In-game screens draw by gameMode, screens 10 and 11 share drawTextScreen, and any other
	 * screen that is not the room or the scores is drawn as a menu.
	 */
	private synchronized void render(Graphics graphics)
	{
		if (screenReady)
		{
			if (screenState == 1000)
			{
				switch (gameMode)
				{
					case 1:
						drawGas(graphics);
						break;
					case 2:
						drawApple(graphics);
						break;
					case 3:
						drawDance(graphics);
						break;
					case 4:
						drawBarman(graphics);
						break;
					case 5:
						drawPizza(graphics);
						break;
					default:
						break;
				}
				return;
			}
			if (screenState != 10 && screenState != 11)
			{
				if (screenState == 9)
				{
					drawHighScores(graphics, 3, textTop + 3, screenWidth - 3, viewHeight - 3);
					return;
				}
				if (screenState == 512)
				{
					drawRoom(graphics);
					return;
				}
				drawMenu(graphics);
				return;
			}
			drawTextScreen(graphics, screenState);
			return;
		}
		// While screenReady is false a loader is swapping images, so only the loading box is drawn
		// instead of half-loaded screens.
		if (screenState == 1000 || subState == 5 || subState == 0 || screenState == 64)
		{
			drawLoading(graphics);
		}
	}

	/**
	 * Starts the worker and resets the clocks, so gameTime counts from here.
	 */
	final void start()
	{
		running = true;
		gameThread = new Thread(this);
		gameThread.start();
		startTime = System.currentTimeMillis();
		gameTime = 0L;
		elapsedTime = 0L;
	}

	/**
	 * Loads an image once by resource name and returns the cached one on later calls, until
	 * clearImages empties the cache.
	 */
	public final Image getImage(String name)
	{
		Image image;
		if ((image = (Image) imageCache.get(name)) == null)
		{
			try
			{
				image = Image.createImage(name);
			}
			catch (IOException e)
			{
				System.err.println(new StringBuffer().append("GetImageFromMgr( name:").append(name).append(") ")
						.append(e.toString()).toString());
			}
			imageCache.put(name, image);
		}
		return image;
	}

	/**
	 * Reads the frame description: a leading string that is read and dropped, a sheet count, then
	 * per sheet a name, a frame count and five ints per frame (id, x, y, width, height). Each
	 * sheet's frames are stored under "/" + name without its last four characters + ".png", so
	 * "gas_ingame.xyz" becomes "/gas_ingame.png".
	 */
	public final void loadFrames(String path)
	{
		DataInputStream stream = null;
		try
		{
			// Emptied first so a second load replaces the sheets instead of merging with them.
			spriteFrameMap.clear();
			InputStream resourceAsStream = getClass().getResourceAsStream(path);
			stream = new DataInputStream(resourceAsStream);
			spriteSheet.readString(stream);
			int sheetCount = spriteSheet.readInt(stream);
			for (int i = 0; i != sheetCount; i++)
			{
				Hashtable frames = new Hashtable();
				String sheetName = spriteSheet.readString(stream);
				int frameCount = spriteSheet.readInt(stream);
				for (int k = 0; k != frameCount; k++)
				{
					int id = spriteSheet.readInt(stream);
					int x = spriteSheet.readInt(stream);
					int y = spriteSheet.readInt(stream);
					int width = spriteSheet.readInt(stream);
					int height = spriteSheet.readInt(stream);
					frames.put(new Integer(id), new Glyph(x, y, width, height));
				}
				String key = new StringBuffer().append("/").append(sheetName.substring(0, sheetName.length() - 4)).append(".png")
						.toString();
				spriteFrameMap.put(key, frames);
			}
		}
		catch (IOException e)
		{
			System.err.println(e.toString());
		}
		finally
		{
			try
			{
				stream.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	/**
	 * Only the pizza game clears the key on release, because it moves while a key is held; the
	 * other modes clear keyState after each use.
	 */
	protected final void keyReleased(int keyCode)
	{
		if (gameMode == 5)
		{
			keyState = 0;
		}
	}

	/**
	 * Turns a key press into one keyState code; an unused code blocks new presses, except in the
	 * pizza game. Game actions are mapped first (UP 1, LEFT 4, RIGHT 8, DOWN 2, FIRE 16), then raw
	 * codes override them: '*' gives 32, '1' 96, '3' 97, and '2', '4', '5', '6', '8' act as up,
	 * left, fire, right and down.
	 */
	protected final void keyPressed(int keyCode)
	{
		if (keyState != 0 && gameMode != 5)
		{
			return;
		}
		int action = -1;
		// getGameAction throws IllegalArgumentException for a code that is not a valid key; action
		// then stays -1 and only the raw-code switch applies.
		try
		{
			action = getGameAction(keyCode);
		}
		catch (IllegalArgumentException e)
		{
		}
		switch (action)
		{
			case 1:
				keyState = 1;
				break;
			case 2:
				keyState = 4;
				break;
			case 5:
				keyState = 8;
				break;
			case 6:
				keyState = 2;
				break;
			case 8:
				keyState = 16;
				break;
			default:
				break;
		}
		switch (keyCode)
		{
			case 42:
				keyState = 32;
				break;
			case 49:
				keyState = 96;
				return;
			case 50:
				keyState = 1;
				return;
			case 51:
				keyState = 97;
				return;
			case 52:
				keyState = 4;
				return;
			case 53:
				keyState = 16;
				return;
			case 54:
				keyState = 8;
				return;
			case 56:
				keyState = 2;
				return;
			default:
				break;
		}
	}

	/**
	 * Puts currentScore before the first entry it beats, shifting the rest down and dropping the
	 * last; ties go below the older entry. For example, with scores 50, 40, 30 a new 40 lands at
	 * index 2. chosenCharacter must be at least 1 to supply the name.
	 */
	private void insertHighScore()
	{
		int length = highScores.length;
		for (int i = 0; i < length; i++)
		{
			if (currentScore > highScores[i])
			{
				if (i != length)
				{
					for (int k = length - 1; k > i; k--)
					{
						highScores[k] = highScores[k - 1];
						highScoreNames[k] = highScoreNames[k - 1];
					}
				}
				highScores[i] = currentScore;
				highScoreNames[i] = characterNames[chosenCharacter - 1];
				return;
			}
		}
	}

	/**
	 * Applies keyState to the current screen, then refreshes the menu list and clears the key.
	 */
	private synchronized void handleInput()
	{
		if (keyState != 0)
		{
			// The star key backs out of the menus; the game and the room handle it themselves
			// below.
			if (screenState != 1000 && screenState != 512 && keyState == 32)
			{
				goBack();
			}
			if (screenState == 12)
			{
				if (keyState == 4)
				{
					menuCursor--;
				}
				else if (keyState == 8)
				{
					menuCursor++;
				}
				else if (keyState == 16)
				{
					// The choice is made by position in continueMenuItems: cursor 0 quits and
					// saves, cursor 1 returns.
					if (continueMenuItems[menuCursor].equals(continueMenuItems[0]))
					{
						quit();
					}
					else if (continueMenuItems[menuCursor].equals(continueMenuItems[1]))
					{
						goBack();
					}
				}
			}
			else if (screenState == 8)
			{
				if (keyState == 4)
				{
					menuCursor--;
				}
				else if (keyState == 8)
				{
					menuCursor++;
				}
				else if (keyState == 16)
				{
					if (continueMenuItems[menuCursor].equals(continueMenuItems[0]))
					{
						screenReady = false;
						setScreen(512);
						roomInitialized = false;
					}
					else if (continueMenuItems[menuCursor].equals(continueMenuItems[1]))
					{
						setScreen(64);
					}
				}
			}
			else if (screenState == 64)
			{
				if (keyState == 4)
				{
					menuCursor--;
				}
				else if (keyState == 8)
				{
					menuCursor++;
				}
				else if (keyState == 16)
				{
					roomInitialized = false;
					day = 1;
					currentScore = 0;
					chosenCharacter = 0;
					difficulty = menuCursor + 1;
					screenReady = false;
					continueAvailable = true;
					stage = 0;
					pendingMode = 0;
					resultState = -1;
					failCount = 0;
					subState = 0;
					for (int i = 0; i < 5; i++)
					{
						unlockedFlags[i] = true;
					}
					setScreen(512);
				}
			}
			else if (screenState == 512)
			{
				if (keyState == 4)
				{
					cursorPos--;
				}
				else if (keyState == 8)
				{
					cursorPos++;
				}
				else if (keyState == 1)
				{
					scrollPos--;
				}
				else if (keyState == 2)
				{
					scrollPos++;
				}
				else if (keyState == 16)
				{
					screenReady = false;
					if (subState == 1)
					{
						subState = 2;
						cursorPos = 0;
					}
					else if (subState == 2)
					{
						if (cursorPos == 0)
						{
							// Selection index 0 to 12 becomes the 1-based chosenCharacter.
							chosenCharacter = selectedItem + 1;
							subState = 3;
						}
						else if (cursorPos == 1)
						{
							subState = 1;
							// Back to the list, with the cursor on the character that was
							// highlighted.
							cursorPos = selectedItem;
						}
					}
					else if (subState == 3)
					{
						subState = 4;
						// resultState -1 makes the coming game start with its rules intro.
						resultState = -1;
					}
					else if (subState == 4)
					{
						subState = 7;
					}
					else if (subState == 5)
					{
						subState = 3;
						if (day == 6)
						{
							subState = 6;
							dialogShown = false;
						}
					}
					else if (subState == 6)
					{
						// Ends the run: the score enters the table, the run fields return to their
						// empty values and the scores screen opens. continueAvailable false makes
						// Start lead to the difficulty list.
						insertHighScore();
						screenReady = false;
						gameMode = 0;
						pendingMode = 0;
						failCount = 0;
						setScreen(9);
						menuLoaded = false;
						continueAvailable = false;
						day = 1;
						currentScore = 0;
						stage = 0;
						difficulty = 0;
					}
				}
				else if (keyState == 32 && subState != 6)
				{
					goBack();
				}
				// The list wraps: moving right from 12 gives 0, and moving left from 0 gives 12.
				if (subState == 1)
				{
					if (cursorPos >= 13)
					{
						selectedItem = 0;
					}
					else if (cursorPos < 0)
					{
						selectedItem = 12;
					}
					else
					{
						selectedItem = cursorPos;
					}
					cursorPos = selectedItem;
				}
				else if (subState == 2)
				{
					// The yes/no cursor stays at 0 or 1.
					if (cursorPos > 1)
					{
						cursorPos = 1;
					}
					else if (cursorPos < 0)
					{
						cursorPos = 0;
					}
				}
				else if (subState == 3)
				{
					dialogShown = false;
				}
				else if (subState == 7)
				{
					// This runs in the same pass as the fire press that set subState 7. The game's
					// loader runs on the next update, and pendingMode returns to 0 so prepareLevel
					// picks a new game the next day.
					dialogShown = false;
					gameMode = pendingMode;
					pendingMode = 0;
					screenReady = false;
					setScreen(1000);
				}
			}
			else if (screenState == 1000)
			{
				// While the intro shows, up and down scroll the rules.
				if (resultState == -1)
				{
					if (keyState == 1)
					{
						scrollPos--;
					}
					else if (keyState == 2)
					{
						scrollPos++;
					}
				}
				// A game that sets its result also sets keyState 16, so this branch returns to the
				// room in the same pass. Each game zeroes its score when it loads and these
				// branches zero it after use, so at most one score is nonzero and only that one is
				// added.
				if (resultState > 0)
				{
					if (keyState == 16)
					{
						screenReady = false;
						gameMode = 0;
						day++;
						subState = 5;
						setScreen(512);
						roomInitialized = false;
						keyState = 0;
						if (gasScore != 0)
						{
							currentScore += gasScore;
							gasScore = 0;
						}
						else if (appleScore != 0)
						{
							currentScore += appleScore;
							appleScore = 0;
						}
						else if (pizzaScore != 0)
						{
							currentScore += pizzaScore;
							pizzaScore = 0;
						}
						else if (danceScore != 0)
						{
							currentScore += danceScore;
							danceScore = 0;
						}
						else if (barmanScore != 0)
						{
							currentScore += barmanScore;
							barmanScore = 0;
						}
					}
				}
				else if (keyState == 32)
				{
					// The first star opens the leave prompt; once the intro has been dismissed, a
					// second star while the prompt is open leaves the game the same way as its
					// first button.
					if (!showingPopup)
					{
						cursorPos = 0;
						firstFrame = true;
						scrollPos = 0;
						showingPopup = true;
					}
					else if (resultState != -1)
					{
						showingPopup = false;
						screenReady = false;
						gameMode = 0;
						day++;
						subState = 5;
						resultState = 1;
						setScreen(512);
						roomInitialized = false;
						keyState = 0;
						gasScore = 0;
						appleScore = 0;
						pizzaScore = 0;
						danceScore = 0;
						barmanScore = 0;
					}
				}
				else if (showingPopup)
				{
					// Prompt navigation: left and right pick a button, up and down scroll its
					// text.
					if (keyState == 4)
					{
						cursorPos--;
					}
					else if (keyState == 8)
					{
						cursorPos++;
					}
					else if (keyState == 1)
					{
						scrollPos--;
					}
					else if (keyState == 2)
					{
						scrollPos++;
					}
					else if (keyState == 16)
					{
						// Choosing the first button leaves the game as a result of 1 and drops its
						// score, so it is never added; the second button just closes the popup.
						if (cursorPos == 0)
						{
							showingPopup = false;
							screenReady = false;
							gameMode = 0;
							day++;
							subState = 5;
							resultState = 1;
							setScreen(512);
							roomInitialized = false;
							keyState = 0;
							gasScore = 0;
							appleScore = 0;
							pizzaScore = 0;
							danceScore = 0;
							barmanScore = 0;
						}
						else if (cursorPos == 1)
						{
							showingPopup = false;
						}
					}
					if (cursorPos > 1)
					{
						cursorPos = 1;
					}
					else if (cursorPos < 0)
					{
						cursorPos = 0;
					}
				}
			}
			else if (screenState == 1)
			{
				// Main menu: items are matched by label text, so Start opens the continue prompt
				// when a run can be continued and the difficulty list otherwise.
				if (keyState == 4)
				{
					menuCursor--;
				}
				else if (keyState == 8)
				{
					menuCursor++;
				}
				else if (keyState == 16)
				{
					if (activeMenuItems[menuCursor].equals(startLabel))
					{
						if (continueAvailable)
						{
							setScreen(8);
						}
						else
						{
							setScreen(64);
						}
					}
					if (activeMenuItems[menuCursor].equals(scoresLabel))
					{
						setScreen(9);
					}
					if (activeMenuItems[menuCursor].equals(rulesTitle))
					{
						setScreen(10);
					}
					if (activeMenuItems[menuCursor].equals(aboutTitle))
					{
						setScreen(11);
					}
					else if (activeMenuItems[menuCursor].equals(exitLabel))
					{
						setScreen(12);
					}
				}
			}
			else if (screenState == 9)
			{
				// Scores, rules and about: fire returns to the main menu, and up and down scroll.
				if (keyState == 16)
				{
					goBack();
				}
				else if (keyState == 1)
				{
					scrollPos--;
				}
				else if (keyState == 2)
				{
					scrollPos++;
				}
			}
			else if (screenState == 10)
			{
				if (keyState == 16)
				{
					goBack();
				}
				else if (keyState == 1)
				{
					scrollPos--;
				}
				else if (keyState == 2)
				{
					scrollPos++;
				}
			}
			else if (screenState == 11)
			{
				if (keyState == 16)
				{
					goBack();
				}
				else if (keyState == 1)
				{
					scrollPos--;
				}
				else if (keyState == 2)
				{
					scrollPos++;
				}
			}
			// Runs after every key, so menuCursor is clamped to the list of the screen just
			// entered.
			updateMenuItems();
			// In the pizza game the key stays set while it is held; keyReleased clears it.
			if (gameMode != 5)
			{
				keyState = 0;
			}
		}
	}

	private void goBack()
	{
		// After a post-game speech the star key skips to the briefing, or to game over on day 6.
		// From any other room phase the room is left through screen 64, which the shift below
		// turns into 8, and then into 1 when no run can be continued.
		if (screenState == 512)
		{
			if (subState == 5)
			{
				if (day < 6)
				{
					subState = 3;
				}
				else
				{
					subState = 6;
				}
				screenReady = false;
				dialogShown = false;
				return;
			}
			screenReady = false;
			subState = 0;
			screenState = 64;
			menuLoaded = false;
		}
		if (screenState >= 8 && screenState < 64)
		{
			// Example: leaving screen 10 gives cursor 2, which is rulesTitle in mainMenuItems,
			// the entry that opened it. Screens 9, 11 and 12 map to 1, 3 and 4 the same way.
			menuCursor = screenState - 8;
		}
		else if (screenState >= 64 && screenState < 512)
		{
			// From the difficulty list (64) the cursor goes to 0, the first continue item.
			menuCursor = screenState - 64;
		}
		else if (screenState >= 512 && screenState < 4096)
		{
			menuCursor = screenState - 512;
		}
		else
		{
			menuCursor = 0;
		}
		// screen ids are nested in steps of 8; going back moves one level up
		if (screenState >= 8)
		{
			screenState >>= 3;
		}
		// The continue prompt only exists for a saved run; otherwise go one more level up, to the
		// main menu.
		if (screenState == 8 && !continueAvailable)
		{
			screenState >>= 3;
		}
	}

	/**
	 * Loads the cover images once per visit (menuLoaded guards it), frees the previous screen's
	 * images first, and clears every game's loaded flag so the next game initializes again.
	 */
	private void loadMenu()
	{
		if (menuLoaded)
		{
			return;
		}
		menuLoaded = true;
		try
		{
			clearImages();
			sprites = null;
			backgroundImage = null;
			textBackImage = null;
			System.gc();
			backgroundImage = Image.createImage("/cover.png");
			textBackImage = Image.createImage("/text_back.png");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		gasLoaded = false;
		appleLoaded = false;
		pizzaLoaded = false;
		danceLoaded = false;
		barmanLoaded = false;
		// The text area of the rules, about and score screens starts below this image.
		textTop = textBackImage.getHeight();
		screenReady = true;
	}

	/**
	 * Saves the run before stopping the loop; run() then destroys the midlet.
	 */
	private void quit()
	{
		saveRecords();
		running = false;
	}

	/**
	 * Prepares the next game and its briefing. It runs on every room tick in phase 3, so the
	 * random stage and game are only drawn while still 0, which keeps the choice stable. For
	 * example, difficulty 3, stage 2 and game 2 give appleTimeLimits[2][1] = 60 s, that is 60000
	 * ms, and a target of 50.
	 */
	private void prepareLevel()
	{
		if (stage == 0)
		{
			stage = Math.abs(random.nextInt() % 3) + 1;
		}
		if (pendingMode == 0)
		{
			do
			{
				pendingMode = Math.abs(random.nextInt() % 5) + 1;
			}
			while (!unlockedFlags[pendingMode - 1]);
			// Used up for this run; choosing a difficulty makes all five available again.
			unlockedFlags[pendingMode - 1] = false;
			speechIndex = -1;
		}
		if (pendingMode == 1)
		{
			gasTimeLimit = 1000 * gasTimeLimits[difficulty - 1][stage - 1];
			targetValue = gasTargetScores[difficulty - 1][stage - 1];
			// Fills the digits for the room score and for the time text below.
			setDigits(currentScore, gasTimeLimit);
		}
		else if (pendingMode == 2)
		{
			appleTimeLimit = 1000 * appleTimeLimits[difficulty - 1][stage - 1];
			targetValue = appleTargetScores[difficulty - 1][stage - 1];
			setDigits(currentScore, appleTimeLimit);
		}
		else if (pendingMode == 3)
		{
			danceTimeLimit = 1000 * danceTimeLimits[difficulty - 1][stage - 1];
			targetValue = danceTargetScores[difficulty - 1][stage - 1];
			setDigits(currentScore, danceTimeLimit);
		}
		else if (pendingMode == 4)
		{
			barmanTimeLimit = 1000 * barmanTimeLimits[difficulty - 1][stage - 1];
			targetValue = barmanTargetScores[difficulty - 1][stage - 1];
			setDigits(currentScore, barmanTimeLimit);
		}
		else if (pendingMode == 5)
		{
			pizzaTimeLimit = 1000 * pizzaTimeLimits[difficulty - 1][stage - 1];
			targetValue = pizzaTargetScores[difficulty - 1][stage - 1];
			setDigits(currentScore, pizzaTimeLimit);
		}
		// Formats the limit as M:SS from timeDigits, so 60000 ms gives "1:00".
		String time = new StringBuffer().append(timeDigits[0]).append(":").append(timeDigits[1]).append(timeDigits[2]).toString();
		if (pendingMode != 0)
		{
			messageText = new StringBuffer().append(gameNames[pendingMode - 1]).append(time).append(targetLabel).append(targetValue).toString();
		}
	}

	/**
	 * Loads the room background and its 18-frame sheet and marks every game as needing a reload.
	 * It then picks the phase: returning from a game keeps 5 or 6; otherwise 1 without a character
	 * and 3 with one.
	 */
	private void loadRoom()
	{
		try
		{
			clearImages();
			sprites = null;
			backgroundImage = null;
			textBackImage = null;
			backgroundImage = Image.createImage("/room_back.png");
			System.gc();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		resourcePath = "/room_ingame.png";
		sprites = new Glyph[18];
		spriteSheet.loadSprites(resourcePath, sprites);
		spriteSheet.finishLoading();
		gasLoaded = false;
		appleLoaded = false;
		pizzaLoaded = false;
		danceLoaded = false;
		barmanLoaded = false;
		speechIndex = -1;
		selectedItem = 0;
		cursorPos = 0;
		if (subState != 5 && subState != 6)
		{
			if (chosenCharacter == 0)
			{
				subState = 1;
			}
			else
			{
				subState = 3;
			}
		}
		speaker = 0;
		dialogShown = false;
		if (subState == 3)
		{
			prepareLevel();
		}
		screenReady = true;
	}

	/**
	 * Room tick: loads once per visit, keeps the score digits current, refreshes the briefing in
	 * phase 3, builds the game-over text once in phase 6, and in phases 4 and 5 picks a speech
	 * line and a speaker once per phase.
	 */
	private void updateRoom()
	{
		if (!roomInitialized)
		{
			loadRoom();
			roomInitialized = true;
		}
		setDigits(currentScore, 0);
		if (subState != 1 && subState != 2)
		{
			if (subState == 3)
			{
				prepareLevel();
				screenReady = true;
				return;
			}
			if (subState == 6 && !dialogShown)
			{
				messageText = new StringBuffer().append(" \n \n").append(gameOverText).toString();
				dialogShown = true;
				screenReady = true;
				return;
			}
			if (!dialogShown)
			{
				if (subState == 4)
				{
					// The pre-game speech picks from 6 texts and the post-game speech from 5,
					// matching the pre-game and post-game speech tables.
					speechIndex = Math.abs(random.nextInt() % 6);
				}
				else if (subState == 5)
				{
					speechIndex = Math.abs(random.nextInt() % 5);
				}
				// The speaker is any of the 13 characters except the one the player chose
				// (chosenCharacter is 1-based).
				do
				{
					speaker = Math.abs(random.nextInt() % 13);
				}
				while (speaker + 1 == chosenCharacter);
				dialogShown = true;
				screenReady = true;
			}
			return;
		}
		screenReady = true;
	}

	/**
	 * Draws the background, the bottom bar, the player portrait (the highlighted one while
	 * choosing), the score digits and every character except the chosen one, then the overlay for
	 * the current phase.
	 */
	private void drawRoom(Graphics graphics)
	{
		graphics.drawImage(backgroundImage, 0, 0, 20);
		spriteSheet.drawSprite(graphics, 11, 1, 0, backgroundImage.getHeight());
		if (subState != 1 && subState != 2)
		{
			spriteSheet.drawSprite(graphics, 66 + chosenCharacter - 1, 1, 0, viewHeight - spriteSheet.spriteSize(1, 66 + chosenCharacter - 1, 1));
		}
		else
		{
			spriteSheet.drawSprite(graphics, 66 + selectedItem, 1, 0, viewHeight - spriteSheet.spriteSize(1, 66 + selectedItem, 1));
		}
		// Score digits sit digitWidth + 1 apart below the background, and -1 entries are skipped,
		// so a score of 42 draws two digits.
		int digitsY = backgroundImage.getHeight() + Layout.scorePosition[1];
		int digitWidth = spriteSheet.spriteSize(1, 0, 0);
		spriteSheet.drawSprite(graphics, 0 + scoreDigits[0], 1, Layout.scorePosition[0], digitsY);
		if (scoreDigits[1] != -1)
		{
			spriteSheet.drawSprite(graphics, 0 + scoreDigits[1], 1, Layout.scorePosition[0] + digitWidth + 1, digitsY);
		}
		if (scoreDigits[2] != -1)
		{
			spriteSheet.drawSprite(graphics, 0 + scoreDigits[2], 1, Layout.scorePosition[0] + (digitWidth << 1) + 2, digitsY);
		}
		for (int i = 0; i < 13; i++)
		{
			// Crowd sprites are centred on their positions; the chosen character is left out
			// because it already appears as the portrait.
			if (chosenCharacter != i + 1)
			{
				spriteSheet.drawSprite(graphics, crowdSprites[i], 0, Layout.characterPositions[i][0] - (spriteSheet.spriteSize(0, crowdSprites[i], 0) >> 1), Layout.characterPositions[i][1]);
			}
		}
		// Choosing: an arrow over the highlighted character, and its name on the name plate.
		if (subState == 1)
		{
			spriteSheet.drawSprite(graphics, 0, 0, Layout.characterPositions[selectedItem][0], Layout.characterPositions[selectedItem][1] - spriteSheet.spriteSize(0, 0, 1));
			spriteSheet.drawSprite(graphics, 83, 1, (screenWidth >> 1) - (spriteSheet.spriteSize(1, 83, 0) >> 1), viewHeight - (spriteSheet.spriteSize(1, 11, 1) << 1));
			spriteSheet.drawString(graphics, (screenWidth >> 1) - (spriteSheet.stringWidth(characterNames[selectedItem]) >> 1),
					viewHeight - (spriteSheet.spriteSize(1, 11, 1) << 1) - (lineHeight >> 1) + (spriteSheet.spriteSize(1, 83, 1) >> 1), uiSprites,
					characterNames[selectedItem], true);
			return;
		}
		// Confirming: the name plate, a box with the question, and the two answers at one and
		// three quarters of the box width, with the chosen one framed twice.
		if (subState == 2)
		{
			int boxX = (screenWidth >> 1) - (spriteSheet.spriteSize(0, 2, 0) >> 1);
			int boxY = viewHeight - spriteSheet.spriteSize(0, 2, 1) >> 2;
			spriteSheet.drawSprite(graphics, 83, 1, (screenWidth >> 1) - (spriteSheet.spriteSize(1, 83, 0) >> 1), viewHeight - (spriteSheet.spriteSize(1, 11, 1) << 1));
			spriteSheet.drawString(graphics, (screenWidth >> 1) - (spriteSheet.stringWidth(characterNames[selectedItem]) >> 1),
					viewHeight - (spriteSheet.spriteSize(1, 11, 1) << 1) - (lineHeight >> 1) + (spriteSheet.spriteSize(1, 83, 1) >> 1), uiSprites,
					characterNames[selectedItem], true);
			spriteSheet.drawSprite(graphics, 2, 0, boxX, boxY);
			int boxHeight = spriteSheet.spriteSize(0, 2, 1) - 2;
			drawTextBox(graphics, "", confirmCharacterText, boxX + 1, boxY + 1, boxX + spriteSheet.spriteSize(0, 2, 0) - 2, boxY + boxHeight - lineHeight, 1);
			// The answers go on the box's last full line. For example, a box 40 high with
			// lineSpacing 12 holds 3 lines, so they sit 28 px below its top.
			int choiceY = boxY + ((boxHeight / lineSpacing - 1) * lineSpacing + 4);
			spriteSheet.drawString(graphics, boxX + (spriteSheet.spriteSize(0, 2, 0) >> 2) - (spriteSheet.stringWidth(choiceFirst) >> 1), choiceY, uiSprites, choiceFirst, true);
			spriteSheet.drawString(graphics, boxX + 3 * (spriteSheet.spriteSize(0, 2, 0) >> 2) - (spriteSheet.stringWidth(choiceSecond) >> 1), choiceY, uiSprites, choiceSecond, true);
			graphics.setColor(12327018);
			if (cursorPos == 0)
			{
				graphics.drawRect(boxX - 1 + (spriteSheet.spriteSize(0, 2, 0) >> 2) - (spriteSheet.stringWidth(choiceFirst) >> 1), choiceY - 1, 2 + spriteSheet.stringWidth(choiceFirst), lineHeight);
				graphics.drawRect(boxX - 2 + (spriteSheet.spriteSize(0, 2, 0) >> 2) - (spriteSheet.stringWidth(choiceFirst) >> 1), choiceY - 2, 4 + spriteSheet.stringWidth(choiceFirst), 2 + lineHeight);
				return;
			}
			if (cursorPos == 1)
			{
				graphics.drawRect(boxX - 1 + 3 * (spriteSheet.spriteSize(0, 2, 0) >> 2) - (spriteSheet.stringWidth(choiceSecond) >> 1), choiceY - 1, 2 + spriteSheet.stringWidth(choiceSecond), lineHeight);
				graphics.drawRect(boxX - 2 + 3 * (spriteSheet.spriteSize(0, 2, 0) >> 2) - (spriteSheet.stringWidth(choiceSecond) >> 1), choiceY - 2, 4 + spriteSheet.stringWidth(choiceSecond), 2 + lineHeight);
				return;
			}
		}
		else
		{
			// Phase 3 shows the briefing, titled with the day number.
			if (subState == 3 && messageText != "")
			{
				drawDialog(graphics, new StringBuffer().append(dayLabel).append(" ").append(day).toString(), messageText, 0);
				return;
			}
			// Speech: a bubble above the speaker and the speaker's name on the plate, with a tail
			// sprite chosen by which half of the screen the speaker stands in.
			if (subState == 4 || subState == 5)
			{
				int bubbleX;
				// The bubble starts one 64th of its width left of the speaker; if that would pass
				// the screen edge, it is right-aligned with the same margin. A width of 128 gives
				// a margin of 2.
				if (Layout.characterPositions[speaker][0] + spriteSheet.spriteSize(0, 2, 0) + (spriteSheet.spriteSize(0, 2, 0) >> 6) > screenWidth)
				{
					bubbleX = screenWidth - spriteSheet.spriteSize(0, 2, 0) - (spriteSheet.spriteSize(0, 2, 0) >> 6);
				}
				else
				{
					bubbleX = Layout.characterPositions[speaker][0] - (spriteSheet.spriteSize(0, 2, 0) >> 6);
				}
				int bubbleY = 2 + Layout.characterPositions[speaker][1] - spriteSheet.spriteSize(0, 2, 1) - spriteSheet.spriteSize(0, 3, 1);
				spriteSheet.drawSprite(graphics, 83, 1, (screenWidth >> 1) - (spriteSheet.spriteSize(1, 83, 0) >> 1), viewHeight - (spriteSheet.spriteSize(1, 11, 1) << 1));
				spriteSheet.drawSprite(graphics, 2, 0, bubbleX, bubbleY);
				if (Layout.characterPositions[speaker][0] < screenWidth >> 1)
				{
					spriteSheet.drawSprite(graphics, 3, 0, Layout.characterPositions[speaker][0], Layout.characterPositions[speaker][1] - spriteSheet.spriteSize(0, 3, 1));
				}
				else
				{
					spriteSheet.drawSprite(graphics, 4, 0, Layout.characterPositions[speaker][0], Layout.characterPositions[speaker][1] - spriteSheet.spriteSize(0, 4, 1));
				}
				// The player's character type picks between the A and B speech tables.
				if (Layout.characterTypes[chosenCharacter - 1] == 0)
				{
					if (subState == 4)
					{
						drawTextBox(graphics, "", preGameSpeechesA[speechIndex], bubbleX + 1, bubbleY + 1, bubbleX + spriteSheet.spriteSize(0, 2, 0) - 2, bubbleY + spriteSheet.spriteSize(0, 2, 1) - 2, 1);
					}
					else if (subState == 5)
					{
						drawTextBox(graphics, "", postGameSpeechesA[resultState - 1][speechIndex], bubbleX + 1, bubbleY + 1, bubbleX + spriteSheet.spriteSize(0, 2, 0) - 2, bubbleY + spriteSheet.spriteSize(0, 2, 1) - 2, 1);
					}
				}
				else if (Layout.characterTypes[chosenCharacter - 1] == 1)
				{
					if (subState == 4)
					{
						drawTextBox(graphics, "", preGameSpeechesB[speechIndex], bubbleX + 1, bubbleY + 1, bubbleX + spriteSheet.spriteSize(0, 2, 0) - 2, bubbleY + spriteSheet.spriteSize(0, 2, 1) - 2, 1);
					}
					else if (subState == 5)
					{
						drawTextBox(graphics, "", postGameSpeechesB[resultState - 1][speechIndex], bubbleX + 1, bubbleY + 1, bubbleX + spriteSheet.spriteSize(0, 2, 0) - 2, bubbleY + spriteSheet.spriteSize(0, 2, 1) - 2, 1);
					}
				}
				spriteSheet.drawString(graphics, (screenWidth >> 1) - (spriteSheet.stringWidth(characterNames[speaker]) >> 1),
						viewHeight - (spriteSheet.spriteSize(1, 11, 1) << 1) - (lineHeight >> 1) + (spriteSheet.spriteSize(1, 83, 1) >> 1), uiSprites,
						characterNames[speaker], true);
				return;
			}
			// Game over uses a dialog with no title and centred text.
			if (subState == 6)
			{
				drawDialog(graphics, "", messageText, 1);
			}
		}
	}

	/**
	 * Draws wrapped text in a box; a title takes two line rows. If the lines fit, all are drawn,
	 * left-aligned for align 0 and centred otherwise; if not, the branch below shows visibleLines
	 * lines starting at scrollPos.
	 */
	private void drawTextBox(Graphics graphics, String title, String text, int left, int top, int right, int bottom, int align)
	{
		int width = right - left;
		int height = bottom - top;
		int hasTitle = 1;
		if (title == "")
		{
			hasTitle = 0;
		}
		int titleLines = 0;
		if (hasTitle != 0)
		{
			titleLines = 2;
			spriteSheet.drawString(graphics, left + (width - spriteSheet.stringWidth(title) >> 1), 3 + top + (lineSpacing >> 1), uiSprites, title, true);
		}
		String[] lines = Font.wrapText(text, width - 6);
		// Line rows that fit: for example, a height of 100 with lineHeight 8 gives (100 - 6 + 4 +
		// 1) / 12 = 8, or 6 with a title.
		int visibleLines = (height - 6 + halfLineHeight + 1) / lineSpacing - titleLines;
		if (visibleLines >= lines.length)
		{
			if (align == 0)
			{
				for (int k = 0; k < lines.length; k++)
				{
					spriteSheet.drawString(graphics, left + 3, 3 + top + lineSpacing * (titleLines + k), uiSprites, lines[k], true);
				}
			}
			else
			{
				for (int k = 0; k < lines.length; k++)
				{
					spriteSheet.drawString(graphics, left + (width - spriteSheet.stringWidth(lines[k]) >> 1), 3 + top + lineSpacing * (titleLines + k), uiSprites, lines[k], true);
				}
			}
		}
		else
		{
			// text does not fit: wrap narrower and draw a scroll bar on the right
			String[] scrolledLines = Font.wrapText(text, width - 6 - 5 - 3);
			int length = scrolledLines.length;
			// Keeps scrollPos between 0 and length - visibleLines, so the last page fills the box.
			if (scrollPos >= length - visibleLines)
			{
				scrollPos = length - visibleLines;
			}
			else if (scrollPos <= 0)
			{
				scrollPos = 0;
			}
			// Thumb size and offset are proportional: track 80, 6 of 12 lines visible and
			// scrollPos 3 give a thumb 41 high at offset 20.
			int trackHeight = visibleLines * lineSpacing - halfLineHeight - 10;
			int thumbHeight = trackHeight * visibleLines / length + 1;
			int thumbOffset = trackHeight * scrollPos / length;
			graphics.setColor(12327018);
			int barY = top + 3 + lineSpacing * titleLines;
			// Draws a three-row up arrow, the track outline, then a down arrow below the track,
			// all 3 px in from the right edge.
			graphics.drawLine(right - 2 - 3, barY, right - 2 - 3, barY);
			graphics.drawLine(right - 3 - 3, barY + 1, right - 1 - 3, barY + 1);
			graphics.drawLine(right - 4 - 3, barY + 2, right - 3, barY + 2);
			graphics.drawLine(right - 4 - 3, barY + 4, right - 3, barY + 4);
			graphics.drawLine(right - 4 - 3, barY + 4, right - 4 - 3, barY + trackHeight + 5);
			graphics.drawLine(right - 3, barY + 4, right - 3, barY + trackHeight + 5);
			graphics.drawLine(right - 4 - 3, barY + trackHeight + 5, right - 3, barY + trackHeight + 5);
			barY += 5;
			graphics.drawLine(right - 4 - 3, barY + 2 + trackHeight, right - 3, barY + 2 + trackHeight);
			graphics.drawLine(right - 3 - 3, barY + 3 + trackHeight, right - 1 - 3, barY + 3 + trackHeight);
			graphics.drawLine(right - 2 - 3, barY + 4 + trackHeight, right - 2 - 3, barY + 4 + trackHeight);
			graphics.fillRect(right - 3 - 3, thumbOffset + barY, 3, thumbHeight);
			if (align == 0)
			{
				for (int k = 0; k < visibleLines; k++)
				{
					spriteSheet.drawString(graphics, left + 3, 3 + top + lineSpacing * (titleLines + k), uiSprites, scrolledLines[k + scrollPos], true);
				}
			}
			else
			{
				for (int k = 0; k < visibleLines; k++)
				{
					spriteSheet.drawString(graphics, left + (width - 5 - 3 - spriteSheet.stringWidth(scrolledLines[k + scrollPos]) >> 1), 3 + top + lineSpacing * (titleLines + k), uiSprites,
							scrolledLines[k + scrollPos], true);
				}
			}
		}
	}

	/**
	 * Rules or about screen: a filled frame with the header image, and a titled text box below it,
	 * left-aligned for the rules and centred for about.
	 */
	private void drawTextScreen(Graphics graphics, int screen)
	{
		graphics.setColor(9503062);
		graphics.fillRect(0, 0, screenWidth, viewHeight);
		graphics.setColor(12327018);
		graphics.drawRect(1, 1, screenWidth - 2 - 1, viewHeight - 2 - 1);
		graphics.drawImage(textBackImage, (screenWidth >> 1) - (textBackImage.getWidth() >> 1), 2, 20);
		if (screen == 10)
		{
			drawTextBox(graphics, new StringBuffer().append("--- ").append(rulesTitle).append(" ---").toString(), rulesText, 3, textTop + 3, screenWidth - 3,
					viewHeight - 3, 0);
			return;
		}
		if (screen == 11)
		{
			drawTextBox(graphics, new StringBuffer().append("--- ").append(aboutTitle).append(" ---").toString(), aboutText, 3, textTop + 3, screenWidth - 3,
					viewHeight - 3, 1);
		}
	}

	/**
	 * Draws a filled, outlined box inset by a 32nd of the width (5 px at 176) and ending above the
	 * bottom bar, with the text inside.
	 */
	private void drawDialog(Graphics graphics, String title, String text, int align)
	{
		graphics.setColor(9503062);
		int margin = screenWidth >> 5;
		graphics.fillRect(margin, margin, screenWidth - (margin << 1), viewHeight - (margin << 1) - spriteSheet.spriteSize(1, 11, 1));
		graphics.setColor(12327018);
		graphics.drawRect(margin, margin, screenWidth - (margin << 1), viewHeight - (margin << 1) - spriteSheet.spriteSize(1, 11, 1));
		drawTextBox(graphics, title, text, margin, margin, screenWidth - margin, viewHeight - margin - spriteSheet.spriteSize(1, 11, 1), align);
	}

	/**
	 * Score table with a title row, a blank row and a header row above the entries, hence three
	 * rows fewer for entries. When the ten rows do not fit, it scrolls the same way as
	 * drawTextBox.
	 */
	private void drawHighScores(Graphics graphics, int left, int top, int right, int bottom)
	{
		graphics.setColor(9503062);
		graphics.fillRect(0, 0, screenWidth, viewHeight);
		graphics.setColor(12327018);
		graphics.drawRect(1, 1, screenWidth - 2 - 1, viewHeight - 2 - 1);
		graphics.drawImage(textBackImage, (screenWidth >> 1) - (textBackImage.getWidth() >> 1), 2, 20);
		int height = bottom - top;
		spriteSheet.drawString(graphics, left + (right - left - spriteSheet.stringWidth(new StringBuffer().append("--- ").append(scoresLabel).append(" ---").toString()) >> 1),
				3 + top + (lineSpacing >> 1), uiSprites, new StringBuffer().append("--- ").append(scoresLabel).append(" ---").toString(), true);
		int length = highScoreNames.length;
		int visibleLines = (height - 6 + halfLineHeight + 1) / lineSpacing - 3;
		int digitWidth = spriteSheet.stringWidth("0");
		if (visibleLines >= length)
		{
			spriteSheet.drawString(graphics, left + 3, 3 + top + lineSpacing * 2, uiSprites, "#", true);
			// Names start after room for "10." plus one digit, so one- and two-digit ranks share a
			// column.
			spriteSheet.drawString(graphics, left + 3 + digitWidth + spriteSheet.stringWidth("10."), 3 + top + lineSpacing * 2, uiSprites, nameHeader, true);
			spriteSheet.drawString(graphics, right - 3 - spriteSheet.stringWidth(scoreHeader), 3 + top + lineSpacing * 2, uiSprites, scoreHeader, true);
			for (int k = 0; k < length; k++)
			{
				spriteSheet.drawString(graphics, left + 3, 3 + top + lineSpacing * (3 + k), uiSprites,
						new StringBuffer().append(k + 1).append(".").toString(), true);
				spriteSheet.drawString(graphics, left + 3 + digitWidth + spriteSheet.stringWidth("10."), 3 + top + lineSpacing * (3 + k), uiSprites, highScoreNames[k], true);
				spriteSheet.drawString(graphics, right - 3 - spriteSheet.stringWidth(scoreHeader), 3 + top + lineSpacing * (3 + k), uiSprites,
						new StringBuffer().append("").append(highScores[k]).toString(), true);
			}
		}
		else
		{
			spriteSheet.drawString(graphics, left + 3, 3 + top + lineSpacing * 2, uiSprites, "#", true);
			spriteSheet.drawString(graphics, left + 3 + digitWidth + spriteSheet.stringWidth("10."), 3 + top + lineSpacing * 2, uiSprites, nameHeader, true);
			spriteSheet.drawString(graphics, right - 3 - spriteSheet.stringWidth(scoreHeader), 3 + top + lineSpacing * 2, uiSprites, scoreHeader, true);
			if (scrollPos >= length - visibleLines)
			{
				scrollPos = length - visibleLines;
			}
			else if (scrollPos <= 0)
			{
				scrollPos = 0;
			}
			int trackHeight = visibleLines * lineSpacing - halfLineHeight - 10;
			int thumbHeight = trackHeight * visibleLines / length + 1;
			int thumbOffset = trackHeight * scrollPos / length;
			graphics.setColor(12327018);
			int barY = top + 3 + lineSpacing * 3;
			graphics.drawLine(right - 2 - 3, barY, right - 2 - 3, barY);
			graphics.drawLine(right - 3 - 3, barY + 1, right - 1 - 3, barY + 1);
			graphics.drawLine(right - 4 - 3, barY + 2, right - 3, barY + 2);
			graphics.drawLine(right - 4 - 3, barY + 4, right - 3, barY + 4);
			graphics.drawLine(right - 4 - 3, barY + 4, right - 4 - 3, barY + trackHeight + 5);
			graphics.drawLine(right - 3, barY + 4, right - 3, barY + trackHeight + 5);
			graphics.drawLine(right - 4 - 3, barY + trackHeight + 5, right - 3, barY + trackHeight + 5);
			barY += 5;
			graphics.drawLine(right - 4 - 3, barY + 2 + trackHeight, right - 3, barY + 2 + trackHeight);
			graphics.drawLine(right - 3 - 3, barY + 3 + trackHeight, right - 1 - 3, barY + 3 + trackHeight);
			graphics.drawLine(right - 2 - 3, barY + 4 + trackHeight, right - 2 - 3, barY + 4 + trackHeight);
			graphics.fillRect(right - 3 - 3, thumbOffset + barY, 3, thumbHeight);
			for (int k = 0; k < visibleLines; k++)
			{
				spriteSheet.drawString(graphics, left + 3, 3 + top + lineSpacing * (3 + k), uiSprites,
						new StringBuffer().append(k + 1 + scrollPos).append(".").toString(), true);
				spriteSheet.drawString(graphics, left + 3 + digitWidth + spriteSheet.stringWidth("10."), 3 + top + lineSpacing * (3 + k), uiSprites, highScoreNames[k + scrollPos], true);
				spriteSheet.drawString(graphics, right - 3 - spriteSheet.stringWidth(scoreHeader), 3 + top + lineSpacing * (3 + k), uiSprites,
						new StringBuffer().append("").append(highScores[k + scrollPos]).toString(), true);
			}
		}
	}

	/**
	 * Leave prompt: a box three line spacings plus half a line high, centred above the bottom bar.
	 * The question is at the top and the two answers on the last line at one and three quarters of
	 * the width, with the chosen one framed twice.
	 */
	private void drawConfirm(Graphics graphics)
	{
		graphics.setColor(9503062);
		int boxX = screenWidth >> 4;
		int boxHeight = lineSpacing * 3 + halfLineHeight;
		int boxY = (viewHeight - spriteSheet.spriteSize(1, 11, 1) >> 1) - (boxHeight >> 1);
		int boxWidth = screenWidth - (boxX << 1);
		int firstHalf = spriteSheet.stringWidth(choiceFirst) >> 1;
		int secondHalf = spriteSheet.stringWidth(choiceSecond) >> 1;
		graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
		graphics.setColor(12327018);
		graphics.drawRect(boxX, boxY, boxWidth, boxHeight);
		drawTextBox(graphics, "", leaveGameText, boxX, boxY, screenWidth - boxX, boxY + boxHeight - lineSpacing, 1);
		int choiceY = boxY + boxHeight - lineSpacing + 3 - halfLineHeight;
		int quarter = boxWidth >> 2;
		spriteSheet.drawString(graphics, boxX + quarter - firstHalf, choiceY, uiSprites, choiceFirst, true);
		spriteSheet.drawString(graphics, boxX + 3 * quarter - secondHalf, choiceY, uiSprites, choiceSecond, true);
		graphics.setColor(12327018);
		if (cursorPos == 0)
		{
			graphics.drawRect(boxX - 1 + quarter - firstHalf, choiceY - 1, 2 + (firstHalf << 1), 2 + lineHeight);
			graphics.drawRect(boxX - 2 + quarter - firstHalf, choiceY - 2, 4 + (firstHalf << 1), 4 + lineHeight);
			return;
		}
		if (cursorPos == 1)
		{
			graphics.drawRect(boxX - 1 + 3 * quarter - secondHalf, choiceY - 1, 2 + (secondHalf << 1), 2 + lineHeight);
			graphics.drawRect(boxX - 2 + 3 * quarter - secondHalf, choiceY - 2, 4 + (secondHalf << 1), 4 + lineHeight);
		}
	}

	/**
	 * Draws the score digits as in drawRoom and the clock as M:SS, with sprite 10 as the
	 * separator.
	 */
	private void drawScoreAndTime(Graphics graphics, int time, boolean blink)
	{
		int digitsY = backgroundImage.getHeight() + Layout.scorePosition[1];
		int digitWidth = spriteSheet.spriteSize(1, 0, 0);
		spriteSheet.drawSprite(graphics, 0 + scoreDigits[0], 1, Layout.scorePosition[0], digitsY);
		if (scoreDigits[1] != -1)
		{
			spriteSheet.drawSprite(graphics, 0 + scoreDigits[1], 1, Layout.scorePosition[0] + digitWidth + 1, digitsY);
		}
		if (scoreDigits[2] != -1)
		{
			spriteSheet.drawSprite(graphics, 0 + scoreDigits[2], 1, Layout.scorePosition[0] + (digitWidth << 1) + 2, digitsY);
		}
		// once time is up the clock blinks
		if (time <= 0 && !blink)
		{
			return;
		}
		int secondsX = Layout.timePosition[0] + spriteSheet.spriteSize(1, 10, 0) + 1;
		spriteSheet.drawSprite(graphics, 0 + timeDigits[0], 1, Layout.timePosition[0], digitsY);
		spriteSheet.drawSprite(graphics, 10, 1, secondsX - 1 + (spriteSheet.spriteSize(1, 0, 0) >> 1), digitsY);
		if (timeDigits[1] != -1)
		{
			spriteSheet.drawSprite(graphics, 0 + timeDigits[1], 1, secondsX + digitWidth + 1, digitsY);
		}
		if (timeDigits[2] != -1)
		{
			spriteSheet.drawSprite(graphics, 0 + timeDigits[2], 1, secondsX + (digitWidth << 1) + 2, digitsY);
		}
	}

	/**
	 * Picks the list for the current screen; other screens keep the previous list. menuCursor is
	 * then passed through clamp with 0 and the last index.
	 */
	private void updateMenuItems()
	{
		if (screenState == 1)
		{
			activeMenuItems = mainMenuItems;
		}
		else if (screenState == 8)
		{
			activeMenuItems = continueMenuItems;
		}
		else if (screenState == 64)
		{
			activeMenuItems = difficultyMenuItems;
		}
		else if (screenState == 12)
		{
			activeMenuItems = exitMenuItems;
		}
		menuCursor = spriteSheet.clamp(menuCursor, 0, activeMenuItems.length - 1);
	}

	/**
	 * Switching screens resets scrolling and the menu cursor.
	 */
	private void setScreen(int screenState)
	{
		scrollPos = 0;
		this.screenState = screenState;
		menuCursor = 0;
	}

	/**
	 * Shows one menu item between two arrows around sprite 83, centred at titleY.
	 */
	private void drawMenu(Graphics graphics)
	{
		int arrowY = titleY + (lineHeight >> 1) - (spriteSheet.spriteSize(1, 83, 1) >> 1);
		graphics.drawImage(backgroundImage, 0, 0, 20);
		spriteSheet.drawSprite(graphics, 83, 1, (screenWidth >> 1) - (spriteSheet.spriteSize(1, 83, 0) >> 1), arrowY);
		spriteSheet.drawSprite(graphics, 81, 1, (screenWidth >> 1) - (spriteSheet.spriteSize(1, 83, 0) >> 1) - (spriteSheet.spriteSize(1, 81, 0) << 2) / 3, arrowY);
		spriteSheet.drawSprite(graphics, 82, 1, (screenWidth >> 1) + (spriteSheet.spriteSize(1, 83, 0) >> 1) + spriteSheet.spriteSize(1, 82, 0) / 3, arrowY);
		spriteSheet.drawString(graphics, (screenWidth - spriteSheet.stringWidth(activeMenuItems[menuCursor]) + 1) / 2, titleY, uiSprites, activeMenuItems[menuCursor], true);
	}

	/**
	 * Reads every text by index: 0 to 4 menu labels, 5 to 11 prompt items, 12 and 13 about and
	 * rules, 14 to 18 game rules, 19 and 20 column headers, 21 to 62 speeches, 63 to 75 names, 81
	 * to 85 game names, and the rest single labels.
	 */
	private void loadStrings()
	{
		startLabel = Font.getString(0);
		scoresLabel = Font.getString(1);
		rulesTitle = Font.getString(2);
		aboutTitle = Font.getString(3);
		exitLabel = Font.getString(4);
		continueMenuItems = new String[]{Font.getString(5), Font.getString(6)};
		difficultyMenuItems = new String[]{Font.getString(7), Font.getString(8), Font.getString(9)};
		exitMenuItems = new String[]{Font.getString(10), Font.getString(11)};
		rulesText = Font.getString(13);
		aboutText = Font.getString(12);
		gameRules = new String[5];
		gameRules[0] = Font.getString(14);
		gameRules[1] = Font.getString(15);
		gameRules[2] = Font.getString(16);
		gameRules[3] = Font.getString(17);
		gameRules[4] = Font.getString(18);
		// The rules text is followed by the five game rules; the same parts are shown alone as each
		// game's intro, with index gameMode - 1.
		rulesText = new StringBuffer().append(rulesText).append(gameRules[0]).append(gameRules[1]).append(gameRules[2]).append(gameRules[3]).append(gameRules[4])
				.toString();
		nameHeader = Font.getString(19);
		scoreHeader = Font.getString(20);
		preGameSpeechesA = new String[6];
		for (int i = 0; i < 6; i++)
		{
			preGameSpeechesA[i] = Font.getString(21 + i);
		}
		preGameSpeechesB = new String[6];
		for (int i = 0; i < 6; i++)
		{
			preGameSpeechesB[i] = Font.getString(27 + i);
		}
		postGameSpeechesA = new String[3][5];
		for (int i = 0; i < 3; i++)
		{
			postGameSpeechesA[i] = new String[5];
			for (int k = 0; k < 5; k++)
			{
				postGameSpeechesA[i][k] = Font.getString(33 + k + i * 5);
			}
		}
		postGameSpeechesB = new String[3][5];
		for (int i = 0; i < 3; i++)
		{
			postGameSpeechesB[i] = new String[5];
			for (int k = 0; k < 5; k++)
			{
				postGameSpeechesB[i][k] = Font.getString(48 + k + i * 5);
			}
		}
		characterNames = new String[13];
		for (int i = 0; i < 13; i++)
		{
			characterNames[i] = Font.getString(63 + i);
		}
		gameOverText = Font.getString(76);
		dayLabel = Font.getString(77);
		confirmCharacterText = Font.getString(78);
		choiceFirst = Font.getString(79);
		choiceSecond = Font.getString(80);
		gameNames = new String[5];
		for (int i = 0; i < 5; i++)
		{
			gameNames[i] = Font.getString(81 + i);
		}
		targetLabel = Font.getString(86);
		loadingText = Font.getString(87);
		leaveGameText = Font.getString(88);
		// mainMenuItems and activeMenuItems start as separate arrays holding the same labels.
		mainMenuItems = new String[]{startLabel, scoresLabel, rulesTitle, aboutTitle, exitLabel};
		activeMenuItems = new String[]{startLabel, scoresLabel, rulesTitle, aboutTitle, exitLabel};
	}

	/**
	 * Opens the store, creating it if needed. An empty store gets the defaults as its first
	 * record; otherwise record 1 is read in this order: day, continue flag, score, stage,
	 * difficulty, pending game, fail count, character, five game flags, ten scores and ten names.
	 * saveRecords writes the same order, and the two must stay in step.
	 */
	private void loadRecords()
	{
		try
		{
			recordStore = RecordStore.openRecordStore("hunger", true);
			if (0 == recordStore.getNumRecords())
			{
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				DataOutputStream output = new DataOutputStream(stream);
				day = 1;
				output.writeInt(day);
				continueAvailable = false;
				output.writeBoolean(continueAvailable);
				currentScore = 0;
				output.writeInt(currentScore);
				stage = 0;
				output.writeInt(stage);
				difficulty = 0;
				output.writeInt(difficulty);
				pendingMode = 0;
				output.writeInt(pendingMode);
				failCount = 0;
				output.writeInt(failCount);
				chosenCharacter = 0;
				output.writeInt(chosenCharacter);
				for (int i = 0; i < 5; i++)
				{
					output.writeBoolean(unlockedFlags[i]);
				}
				int length = highScores.length;
				for (int i = 0; i < length; i++)
				{
					output.writeInt(highScores[i]);
				}
				for (int i = 0; i < length; i++)
				{
					output.writeUTF(highScoreNames[i]);
				}
				output.close();
				byte[] bytes = stream.toByteArray();
				recordStore.addRecord(bytes, 0, bytes.length);
			}
			else
			{
				try
				{
					byte[] record = recordStore.getRecord(1);
					DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
					day = stream.readInt();
					continueAvailable = stream.readBoolean();
					currentScore = stream.readInt();
					stage = stream.readInt();
					difficulty = stream.readInt();
					pendingMode = stream.readInt();
					failCount = stream.readInt();
					chosenCharacter = stream.readInt();
					for (int i = 0; i < 5; i++)
					{
						unlockedFlags[i] = stream.readBoolean();
					}
					int length = highScores.length;
					for (int i = 0; i < length; i++)
					{
						highScores[i] = stream.readInt();
					}
					for (int i = 0; i < length; i++)
					{
						highScoreNames[i] = stream.readUTF();
					}
					stream.close();
				}
				catch (Exception e)
				{
				}
			}
		}
		catch (Exception e)
		{
			System.out.println(e.toString());
		}
	}

	/**
	 * Writes the run in the same order that loadRecords reads, overwriting record 1.
	 */
	private void saveRecords()
	{
		try
		{
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(stream);
			output.writeInt(day);
			output.writeBoolean(continueAvailable);
			output.writeInt(currentScore);
			output.writeInt(stage);
			output.writeInt(difficulty);
			output.writeInt(pendingMode);
			output.writeInt(failCount);
			output.writeInt(chosenCharacter);
			for (int i = 0; i < 5; i++)
			{
				output.writeBoolean(unlockedFlags[i]);
			}
			int length = highScores.length;
			for (int i = 0; i < length; i++)
			{
				output.writeInt(highScores[i]);
			}
			for (int i = 0; i < length; i++)
			{
				output.writeUTF(highScoreNames[i]);
			}
			output.close();
			byte[] bytes = stream.toByteArray();
			recordStore.setRecord(1, bytes, 0, bytes.length);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Loads the gas background and its 23-frame sheet, then resets every place, lane and player
	 * value so each visit starts clean. gasTimeLeft starts at the limit prepareLevel set.
	 */
	private void initGas()
	{
		screenReady = false;
		try
		{
			clearImages();
			sprites = null;
			backgroundImage = null;
			System.gc();
			backgroundImage = Image.createImage("/gas_back.png");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		resourcePath = "/gas_ingame.png";
		sprites = new Glyph[23];
		spriteSheet.loadSprites(resourcePath, sprites);
		spriteSheet.finishLoading();
		for (int i = 0; i < 6; i++)
		{
			usedOrders[i] = false;
			orderIds[i] = 0;
			stationFree[i] = true;
			stationState[i] = 0;
		}
		// usedOrders has seven entries, one per order id, so the last one is reset separately from
		// the six places.
		usedOrders[6] = false;
		for (int i = 0; i < 3; i++)
		{
			slotFree[i][0] = true;
			slotFree[i][1] = true;
			orderWaitTimer[i] = 5000;
			cookingTimer[i] = 8000;
			foodWaitTimer[i] = 6000;
			leaveTimer[i] = 1500;
			stationBusy[i] = false;
		}
		nextEventTimer = 3000;
		blinkTimer = 250;
		occupiedCount = 0;
		gasScore = 0;
		movingUp = false;
		movingDown = false;
		serving = false;
		takingOrder = true;
		servingLane = -1;
		gasTimeLeft = gasTimeLimit;
		swayDir = true;
		swayPhase = true;
		playerPos[0] = Layout.gasPlayerStart[0];
		playerPos[1] = Layout.gasPlayerStart[1];
		setDigits(gasScore, gasTimeLeft);
		tickTimer = 1000;
		screenReady = true;
	}

	/**
	 * Puts one customer in a random free place whose lane approach slot is free, retrying until
	 * one is placed. It returns at once when all three approach slots are taken. The id loop ends
	 * because seven ids serve at most six places.
	 */
	private void spawnGasCustomer()
	{
		int placed = 0;
		do
		{
			if (!slotFree[0][0] && !slotFree[1][0] && !slotFree[2][0])
			{
				return;
			}
			int station = Math.abs(random.nextInt() % 6);
			int lane = station >> 1;
			if (stationFree[station] && slotFree[lane][0])
			{
				stationState[station] = 1;
				int found = 0;
				do
				{
					int order = Math.abs(random.nextInt() % 7) + 1;
					orderIds[station] = order;
					if (!usedOrders[order - 1])
					{
						usedOrders[order - 1] = true;
						found = 1;
					}
				}
				while (found == 0);
				// Takes the lane's approach slot; it is released when the customer reaches the
				// counter.
				slotFree[lane][0] = false;
				placed = 1;
				occupiedCount++;
				stationFree[station] = false;
				// Customers enter at the right edge, at half the view height plus the lane offset,
				// so 104 + offset px for a viewHeight of 208.
				stationPos[0][station] = screenWidth << 10;
				switch (station)
				{
					case 0:
					case 1:
						stationPos[1][station] = (viewHeight >> 1) + Layout.laneOffsets[0] << 10;
						break;
					case 2:
					case 3:
						stationPos[1][station] = (viewHeight >> 1) + Layout.laneOffsets[1] << 10;
						break;
					case 4:
					case 5:
						stationPos[1][station] = (viewHeight >> 1) + Layout.laneOffsets[2] << 10;
						break;
					default:
						break;
				}
			}
		}
		while (placed == 0);
	}

	/**
	 * Releases a place after its customer has walked off: frees the order id and the counter slot,
	 * and restores the lane timers for the next customer.
	 */
	private void freeStation(int station)
	{
		int lane = station >> 1;
		usedOrders[orderIds[station] - 1] = false;
		orderIds[station] = 0;
		stationFree[station] = true;
		stationState[station] = 0;
		occupiedCount--;
		slotFree[lane][1] = true;
		orderWaitTimer[lane] = 5000;
		cookingTimer[lane] = 8000;
		foodWaitTimer[lane] = 6000;
		leaveTimer[lane] = 1500;
		stationBusy[lane] = false;
	}

	/**
	 * Gas game tick. The intro dialog waits for fire; the timers then run on gameTime deltas until
	 * gasTimeLeft reaches 0. After a 3 s pause the result is set and fire is faked to close the
	 * game.
	 */
	private void updateGas()
	{
		if (!gasLoaded)
		{
			initGas();
			gasLoaded = true;
		}
		if (keyState == 16 && resultState == -1)
		{
			// lastTickTime is reset here so the time spent on the intro is not counted.
			resultState = 0;
			lastTickTime = gameTime;
		}
		if (resultState != 0)
		{
			return;
		}
		if (showingPopup)
		{
			// Keeping lastTickTime at gameTime means the first delta after the prompt closes
			// excludes the frozen time.
			lastTickTime = gameTime;
			return;
		}
		long delta = gameTime - lastTickTime;
		lastTickTime = gameTime;
		// Movement per tick is 30 fixed-point units per ms, so 40 ms gives 1200, about 1.2 px.
		// Figures move 2 px across for every 1 px down.
		long step = delta * 30L;
		// Fire away from a customer starts a serve attempt; the order or the food is handled in
		// the state machine below.
		if (keyState == 16 && servingLane == -1)
		{
			serving = true;
			animFrame = 1;
		}
		if (keyState == 1)
		{
			movingUp = true;
			movingDown = false;
			animFrame = 0;
		}
		if (keyState == 2)
		{
			movingDown = true;
			movingUp = false;
			animFrame = 0;
		}
		if (blinkTimer > 0)
		{
			blinkTimer = (int) (blinkTimer - delta);
		}
		else
		{
			blinkTimer = 250;
			blinkOnFlag = !blinkOnFlag;
			blinkToggle = !blinkToggle;
		}
		if (gasTimeLeft > 0)
		{
			gasTimeLeft = (int) (gasTimeLeft - delta);
			if (occupiedCount == 0)
			{
				// With nobody present, a customer is added at once.
				spawnGasCustomer();
			}
			if (tickTimer > 0)
			{
				tickTimer = (int) (tickTimer - delta);
			}
			else
			{
				// Once a second, a one-in-five chance adds a customer, up to six.
				if (Math.abs(random.nextInt() % 5) == 0 && occupiedCount < 6)
				{
					spawnGasCustomer();
				}
				tickTimer = 1000;
			}
			for (int i = 0; i < 6; i++)
			{
				if (!stationFree[i])
				{
					// Only states 1, 3 and 9 move. Customers in state 3 in lane 0 halt while the
					// player stands in gap 1, and those in lane 1 halt while he stands in gap 3,
					// so they never walk through him.
					if (stationState[i] != 2 && stationState[i] != 4 && stationState[i] != 5 && stationState[i] != 6 && stationState[i] != 7 && stationState[i] != 8)
					{
						if (stationState[i] <= 3 && stationState[i] != 1)
						{
							if (i < 4)
							{
								if (i == 0 && !playerAtStop[1] || i == 1 && !playerAtStop[1] || i == 2 && !playerAtStop[3] || i == 3 && !playerAtStop[3])
								{
									stationPos[0][i] -= step << 1;
									stationPos[1][i] -= step;
								}
							}
							else
							{
								stationPos[0][i] -= step << 1;
								stationPos[1][i] -= step;
							}
						}
						else
						{
							stationPos[0][i] -= step << 1;
							stationPos[1][i] -= step;
						}
					}
					int lane = i >> 1;
					switch (stationState[i])
					{
						// Walks in until the lane's first stop x, then waits.
						case 1:
							if (stationPos[0][i] <= Layout.stopPositions[0][lane])
							{
								stationState[i] = 2;
							}
							break;
						// Needs the counter slot free and, for lanes 0 and 1, the player out of
						// the gap the walk crosses.
						case 2:
							if (slotFree[lane][1])
							{
								if (i < 4)
								{
									if (i == 0 && !playerAtStop[1] || i == 1 && !playerAtStop[1] || i == 2 && !playerAtStop[3] || i == 3 && !playerAtStop[3])
									{
										stationState[i] = 3;
									}
									break;
								}
								stationState[i] = 3;
							}
							break;
						// At the counter, the approach slot is freed for the next customer and the
						// counter slot is taken.
						case 3:
							if (stationPos[0][i] <= Layout.stopPositions[1][lane])
							{
								stationState[i] = 4;
								slotFree[lane][0] = true;
								slotFree[lane][1] = false;
							}
							break;
						case 4:
							// playerAtStop[2 * lane] is true when the player stands at that lane;
							// indexes 1 and 3 mean between lanes.
							if (playerAtStop[2 * lane] && serving && !stationBusy[lane])
							{
								stationBusy[lane] = true;
								servingLane = lane;
								animFrame = 1;
								takingOrder = true;
								stationState[i] = 6;
								break;
							}
							// Without service for 5 s, the customer leaves and the score drops by
							// 2, but not below 0.
							if (orderWaitTimer[lane] > 0)
							{
								orderWaitTimer[lane] = (int) (orderWaitTimer[lane] - delta);
								break;
							}
							orderWaitTimer[lane] = 5000;
							stationState[i] = 5;
							gasScore -= 2;
							if (gasScore < 0)
							{
								gasScore = 0;
							}
							break;
						// Leaving takes 1.5 s before walking off.
						case 5:
							if (leaveTimer[lane] > 0)
							{
								leaveTimer[lane] = (int) (leaveTimer[lane] - delta);
								break;
							}
							stationState[i] = 9;
							leaveTimer[lane] = 1500;
							break;
						// The food cooks for 8 s.
						case 6:
							if (cookingTimer[lane] > 0)
							{
								cookingTimer[lane] = (int) (cookingTimer[lane] - delta);
								break;
							}
							cookingTimer[lane] = 8000;
							stationState[i] = 7;
							break;
						case 7:
							// Handing over needs the player at this lane with fire pressed. The
							// first tick plays the serving animation backwards from frame 3, and
							// the customer leaves served, for +5, once the animation reaches frame
							// 1. Otherwise the lane is released and the 6 s wait runs, ending with
							// -5.
							if (playerAtStop[2 * lane] && serving)
							{
								if (!stationBusy[lane])
								{
									stationBusy[lane] = true;
									servingLane = lane;
									animFrame = 3;
									takingOrder = false;
									break;
								}
								if (animFrame == 1)
								{
									stationState[i] = 9;
									gasScore += 5;
								}
								break;
							}
							if (foodWaitTimer[lane] > 0)
							{
								stationBusy[lane] = false;
								foodWaitTimer[lane] = (int) (foodWaitTimer[lane] - delta);
								break;
							}
							foodWaitTimer[lane] = 6000;
							stationState[i] = 8;
							gasScore -= 5;
							if (gasScore < 0)
							{
								gasScore = 0;
							}
							break;
						case 8:
							// After 1.5 s the customer walks off.
							if (leaveTimer[lane] > 0)
							{
								leaveTimer[lane] = (int) (leaveTimer[lane] - delta);
								break;
							}
							stationBusy[lane] = false;
							leaveTimer[lane] = 1500;
							stationState[i] = 9;
							break;
						case 9:
							// The place is freed once its x is more than 80 px left of the screen
							// edge.
							if (stationPos[0][i] < -81920L)
							{
								freeStation(i);
							}
							break;
						default:
							break;
					}
				}
			}
			// Up moves one stop toward lane 0: from lane 1 or gap 1 toward lane 0, otherwise from
			// lane 2 or gap 3 toward lane 1. Gap 1 cannot be entered while a lane 0 customer walks
			// to its counter, nor gap 3 while a lane 1 customer does; this mirrors the rule that
			// halts those customers.
			if (movingUp)
			{
				if (!playerAtStop[2] && !playerAtStop[1] || playerAtStop[0] || stationState[0] == 3 || stationState[1] == 3)
				{
					if (!playerAtStop[4] && !playerAtStop[3] || playerAtStop[2] || stationState[2] == 3 || stationState[3] == 3)
					{
						movingUp = false;
					}
					else
					{
						playerPos[0] += step;
						playerPos[1] -= step;
						playerAtStop[3] = true;
						playerAtStop[4] = false;
						// Arrival happens when y reaches the stop: the gap flag is cleared and the
						// lane flag is set.
						if (Layout.playerStops[1] >= playerPos[1])
						{
							movingUp = false;
							playerAtStop[3] = false;
							playerAtStop[2] = true;
						}
					}
				}
				else
				{
					playerPos[0] += step;
					playerPos[1] -= step;
					playerAtStop[1] = true;
					playerAtStop[2] = false;
					if (Layout.playerStops[0] >= playerPos[1])
					{
						movingUp = false;
						playerAtStop[1] = false;
						playerAtStop[0] = true;
					}
				}
			}
			else if (movingDown)
			{
				if (!playerAtStop[2] && !playerAtStop[3] || playerAtStop[4] || stationState[2] == 3 || stationState[3] == 3)
				{
					if (!playerAtStop[0] && !playerAtStop[1] || playerAtStop[2] || stationState[0] == 3 || stationState[1] == 3)
					{
						movingDown = false;
					}
					else
					{
						playerPos[0] -= step;
						playerPos[1] += step;
						playerAtStop[1] = true;
						playerAtStop[0] = false;
						if (Layout.playerStops[1] <= playerPos[1])
						{
							movingDown = false;
							playerAtStop[1] = false;
							playerAtStop[2] = true;
						}
					}
				}
				else
				{
					playerPos[0] -= step;
					playerPos[1] += step;
					playerAtStop[3] = true;
					playerAtStop[2] = false;
					if (Layout.playerStops[2] <= playerPos[1])
					{
						movingDown = false;
						playerAtStop[3] = false;
						playerAtStop[4] = true;
					}
				}
			}
			// Walk frames run 0, 1, 2, 1 at 150 ms each: swayPhase alternates, and every second
			// change flips swayDir.
			if (movingUp || movingDown)
			{
				if (walkTimer > 0)
				{
					walkTimer = (int) (walkTimer - delta);
				}
				else
				{
					walkTimer = 150;
					swayPhase = !swayPhase;
					if (swayPhase)
					{
						swayDir = !swayDir;
						animFrame = 1;
					}
					else if (swayDir)
					{
						animFrame = 0;
					}
					else
					{
						animFrame = 2;
					}
				}
			}
			// Serving animation at 100 ms per frame: taking an order counts animFrame up to 3,
			// handing over food counts it down to 0, and reaching either end stops serving.
			if (serving && servingLane != -1)
			{
				if (stationBusy[servingLane])
				{
					if (serveAnimTimer > 0)
					{
						serveAnimTimer = (int) (serveAnimTimer - delta);
					}
					else
					{
						serveAnimTimer = 100;
						if (takingOrder)
						{
							if (animFrame < 3)
							{
								animFrame++;
							}
							else
							{
								serving = false;
								servingLane = -1;
							}
						}
						else if (animFrame > 0)
						{
							animFrame--;
						}
						else
						{
							serving = false;
							servingLane = -1;
						}
					}
				}
			}
			else if (serving && servingLane == -1)
			{
				serving = false;
			}
			setDigits(gasScore, gasTimeLeft);
			return;
		}
		if (nextEventTimer > 0)
		{
			nextEventTimer = (int) (nextEventTimer - delta);
			return;
		}
		// Results: the target or more gives 3; under half gives 1 and counts a fail; anything
		// between gives 2. With a target of 60, scores of 60 or more give 3 and 29 or less give 1.
		if (gasScore >= targetValue)
		{
			failCount = 0;
			resultState = 3;
			setDigits(gasScore, gasTimeLeft);
		}
		else if (gasScore < targetValue >> 1)
		{
			resultState = 1;
			failCount++;
		}
		else
		{
			failCount = 0;
			resultState = 2;
			setDigits(gasScore, gasTimeLeft);
		}
		nextEventTimer = 3000;
		keyState = 16;
	}

	/**
	 * Splits score and time into sprite digits, leading digit first with unused trailing places
	 * set to -1: 7 gives 7, -1, -1; 42 gives 4, 2, -1; 305 gives 3, 0, 5. Time in ms becomes
	 * minutes, tens of seconds and seconds, so 95000 gives 1, 3, 5.
	 */
	private void setDigits(int score, int time)
	{
		if (score < 0)
		{
			score = 0;
		}
		// digit sprites start at frame 0, -1 hides a digit
		if (score < 10)
		{
			scoreDigits[0] = 0 + score;
			scoreDigits[1] = -1;
			scoreDigits[2] = -1;
		}
		else if (score < 100)
		{
			int tens = score / 10;
			scoreDigits[0] = 0 + tens;
			scoreDigits[1] = 0 + score - 10 * tens;
			scoreDigits[2] = -1;
		}
		else
		{
			int hundreds = score / 100;
			scoreDigits[0] = 0 + hundreds;
			int tens = (score - hundreds * 100) / 10;
			scoreDigits[1] = 0 + tens;
			int ones = score - 100 * (score / 100) - 10 * tens;
			scoreDigits[2] = 0 + ones;
		}
		int minutes = time / 60 / 1000;
		int seconds = (time - minutes * 60 * 1000) / 1000;
		timeDigits[0] = 0 + minutes;
		int secondTens = seconds / 10;
		timeDigits[1] = 0 + secondTens;
		timeDigits[2] = 0 + seconds - 10 * secondTens;
	}

	/**
	 * Customers of lanes the player is not standing at are drawn before him, and those at his lane
	 * after him, so they overlap correctly at the counter.
	 */
	private void drawGas(Graphics graphics)
	{
		graphics.drawImage(backgroundImage, 0, 0, 20);
		for (int i = 0; i < 6; i++)
		{
			if (!stationFree[i] && !playerAtStop[2 * (i >> 1)])
			{
				spriteSheet.drawSprite(graphics, orderIds[i], 0, (int) (stationPos[0][i] >> 10), (int) (stationPos[1][i] >> 10));
			}
		}
		if (movingDown)
		{
			spriteSheet.drawSprite(graphics, 13 + animFrame, 0, (int) (playerPos[0] >> 10), (int) (playerPos[1] >> 10));
		}
		else if (movingUp)
		{
			spriteSheet.drawSprite(graphics, 16 + animFrame, 0, (int) (playerPos[0] >> 10), (int) (playerPos[1] >> 10));
		}
		else if (serving && servingLane != -1)
		{
			spriteSheet.drawSprite(graphics, 19 + animFrame, 0, (int) (playerPos[0] >> 10), (int) (playerPos[1] >> 10));
		}
		else
		{
			spriteSheet.drawSprite(graphics, 14, 0, (int) (playerPos[0] >> 10), (int) (playerPos[1] >> 10));
		}
		for (int i = 0; i < 6; i++)
		{
			if (!stationFree[i] && playerAtStop[2 * (i >> 1)])
			{
				spriteSheet.drawSprite(graphics, orderIds[i], 0, (int) (stationPos[0][i] >> 10), (int) (stationPos[1][i] >> 10));
			}
		}
		// Drawn after all the figures, so it lies over them.
		spriteSheet.drawSprite(graphics, 0, 0, 0, 0);
		// Icons go over a lane's counter at x 112 - 43 * lane and y 50 * lane (lane 2 is at (26,
		// 100)), and only while a customer holds that counter.
		if (gasTimeLeft > 0)
		{
			for (int i = 0; i < 6; i++)
			{
				int lane = i >> 1;
				if (!slotFree[lane][1] && !stationFree[i] && stationState[i] >= 4 && stationState[i] <= 9)
				{
					switch (stationState[i])
					{
						case 4:
							if (blinkOnFlag)
							{
								spriteSheet.drawSprite(graphics, 12, 0, 112 - 43 * lane, 50 * lane);
							}
							break;
						case 5:
							if (blinkOnFlag)
							{
								spriteSheet.drawSprite(graphics, 10, 0, 112 - 43 * lane, 50 * lane + (spriteSheet.spriteSize(0, 11, 1) >> 1));
							}
							break;
						case 6:
							spriteSheet.drawSprite(graphics, 8, 0, 112 - 43 * lane, 50 * lane);
							// The cooking bar grows with elapsed time: (8000 - cookingTimer) * 46 /
							// 10000, so 4000 ms left gives 18 px and a full wait gives 36 px.
							spriteSheet.drawSpriteClipped(graphics, 9, (spriteSheet.spriteSize(0, 8, 0) >> 1) - 1 + 112 - 43 * lane, 50 * lane + spriteSheet.spriteSize(0, 9, 0),
									spriteSheet.spriteSize(0, 9, 0), (8000 - cookingTimer[lane]) * 46 / 10000, 0);
							break;
						case 7:
							spriteSheet.drawSprite(graphics, 8, 0, 112 - 43 * lane, 50 * lane);
							if (blinkOnFlag)
							{
								spriteSheet.drawSpriteClipped(graphics, 9, (spriteSheet.spriteSize(0, 8, 0) >> 1) - 1 + 112 - 43 * lane,
										50 * lane + spriteSheet.spriteSize(0, 9, 0), spriteSheet.spriteSize(0, 9, 0), spriteSheet.spriteSize(0, 9, 1), 0);
							}
							break;
						case 8:
							if (blinkOnFlag)
							{
								spriteSheet.drawSprite(graphics, 11, 0, 112 - 43 * lane, 50 * lane + (spriteSheet.spriteSize(0, 11, 1) >> 1));
							}
							break;
						default:
							break;
					}
				}
			}
		}
		// Bottom bar, portrait, score and clock, then the rules intro or the leave prompt on top.
		spriteSheet.drawSprite(graphics, 11, 1, 0, backgroundImage.getHeight());
		spriteSheet.drawSprite(graphics, 66 + chosenCharacter - 1, 1, 0, viewHeight - spriteSheet.spriteSize(1, 66 + chosenCharacter - 1, 1));
		drawScoreAndTime(graphics, gasTimeLeft, blinkToggle);
		if (resultState == -1)
		{
			drawDialog(graphics, rulesTitle, gameRules[0], 0);
			return;
		}
		if (showingPopup)
		{
			drawConfirm(graphics);
		}
	}

	/**
	 * Loads the apple background and its 17-frame sheet, resets the trail, gives the targets
	 * staggered animation phases, places six targets apart from each other and resets the throw.
	 */
	private void initApple()
	{
		screenReady = false;
		try
		{
			clearImages();
			sprites = null;
			backgroundImage = null;
			System.gc();
			backgroundImage = Image.createImage("/apple_back.png");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		resourcePath = "/apple_ingame.png";
		sprites = new Glyph[17];
		spriteSheet.loadSprites(resourcePath, sprites);
		spriteSheet.finishLoading();
		trailLength = 0;
		trailPoints = new int[2][70];
		trailPoints[0] = new int[70];
		trailPoints[1] = new int[70];
		for (int i = 0; i < 70; i++)
		{
			trailPoints[0][i] = 0;
			trailPoints[1][i] = 0;
		}
		targetAlive = new boolean[6];
		for (int i = 0; i < 6; i++)
		{
			targetAlive[i] = true;
		}
		targetPos = new int[2][6];
		targetPos[0] = new int[6];
		targetPos[1] = new int[6];
		for (int i = 0; i < 6; i++)
		{
			targetPos[0][i] = 0;
			targetPos[1][i] = 0;
		}
		targetKinds = new int[6];
		for (int i = 0; i < 6; i++)
		{
			targetKinds[i] = 0;
		}
		targetFrameTimer = new int[6];
		targetBobTimer = new int[6];
		// Start phases are drawn from 0 to 499 ms. A phase in the same 71 ms bucket as an earlier
		// one is rejected, so the targets do not bob in step.
		int next = 1;
		do
		{
			int phase = Math.abs(random.nextInt() % 500);
			int clash = 0;
			for (int k = 0; k < next; k++)
			{
				if (phase / 71 == targetBobTimer[k] / 71)
				{
					clash = 1;
					break;
				}
			}
			if (clash == 0)
			{
				targetBobTimer[next - 1] = phase;
				targetFrameTimer[next - 1] = phase;
				next++;
			}
		}
		while (next != 6);
		targetBob = new int[6];
		for (int i = 0; i < 6; i++)
		{
			targetBob[i] = 0;
		}
		targetFrame = new int[6];
		for (int i = 0; i < 6; i++)
		{
			targetFrame[i] = 0;
		}
		// Target placement: the first random point is taken as it is. Each later point must lie in
		// one of the two allowed areas and be more than two target widths away, on at least one
		// axis, from every earlier target; empty slots are skipped because their position is 0.
		int placing = 1;
		int placed = 1;
		int targetSize = spriteSheet.spriteSize(0, 12, 0);
		do
		{
			int x = targetSize + Math.abs(random.nextInt() % (Layout.fieldBounds[0][2] - 3 * targetSize));
			int y = targetSize + Math.abs(random.nextInt() % (Layout.fieldBounds[1][0] - 3 * targetSize));
			if (placed == 1)
			{
				targetPos[0][placed - 1] = x << 10;
				targetPos[1][placed - 1] = y << 10;
				targetKinds[placed - 1] = Math.abs(random.nextInt() % targetCount);
				placed++;
			}
			int clearCount = 0;
			if (x < Layout.fieldBounds[0][0] && y < Layout.fieldBounds[1][0])
			{
				for (int k = 0; k < placed; k++)
				{
					int otherX = targetPos[0][k] >> 10;
					int otherY = targetPos[1][k] >> 10;
					if (otherX != 0 && otherY != 0
							&& (x < otherX - 2 * targetSize || x > otherX + 2 * targetSize || y < otherY - 2 * targetSize || y > otherY + 2 * targetSize))
					{
						clearCount++;
						if (clearCount == placed - 1)
						{
							targetPos[0][placed - 1] = x << 10;
							targetPos[1][placed - 1] = y << 10;
							targetKinds[placed - 1] = Math.abs(random.nextInt() % targetCount);
							placed++;
							break;
						}
					}
				}
			}
			else
			{
				int clearCount2 = 0;
				if (x > Layout.fieldBounds[0][1] && x < Layout.fieldBounds[0][2] && y > Layout.fieldBounds[1][1] && y < Layout.fieldBounds[1][2])
				{
					for (int k = 0; k < placed; k++)
					{
						int otherX = targetPos[0][k] >> 10;
						int otherY = targetPos[1][k] >> 10;
						if (otherX != 0 && otherY != 0
								&& (x < otherX - 2 * targetSize || x > otherX + 2 * targetSize || y < otherY - 2 * targetSize || y > otherY + 2 * targetSize))
						{
							clearCount2++;
							if (clearCount2 == placed - 1)
							{
								targetPos[0][placed - 1] = x << 10;
								targetPos[1][placed - 1] = y << 10;
								targetKinds[placed - 1] = Math.abs(random.nextInt() % targetCount);
								placed++;
								break;
							}
						}
					}
				}
			}
			// The loop ends once six targets are placed.
			if (placed == 7)
			{
				placing = 0;
			}
		}
		while (placing != 0);
		nextEventTimer = 3000;
		appleStage = 0;
		swingPos[0] = 0;
		swingPos[1] = 16384;
		curveIndex = 0;
		appleScore = 0;
		powerFill = 0;
		appleTimeLeft = appleTimeLimit;
		aimAngle = 0;
		blinkOnFlag = true;
		hitCount = 0;
		targetsLeft = 6;
		clearTimeLeft = 0;
		setDigits(appleScore, appleTimeLeft);
		screenReady = true;
	}

	private void updateApple()
	{
		if (!appleLoaded)
		{
			initApple();
			appleLoaded = true;
		}
		if (keyState == 16 && resultState == -1)
		{
			resultState = 0;
			lastTickTime = gameTime;
		}
		if (resultState != 0)
		{
			return;
		}
		if (showingPopup)
		{
			lastTickTime = gameTime;
			return;
		}
		long delta = gameTime - lastTickTime;
		lastTickTime = gameTime;
		// Movement per tick is 20 fixed-point units per ms.
		long step = delta * 20L;
		// Fire steps the throw: idle to aiming, aiming to power, and power to flight, which starts
		// the throw animation.
		if (keyState == 16 && appleStage < 3)
		{
			appleStage++;
			if (appleStage == 3)
			{
				throwing = true;
			}
			appleDir = true;
		}
		if (appleTimeLeft > 0)
		{
			appleTimeLeft = (int) (appleTimeLeft - delta);
			// Each live target bobs 2 px every 500 ms and changes frame every 250 ms. Adding the
			// period instead of resetting the timer keeps the staggered phases.
			for (int i = 0; i < 6; i++)
			{
				if (targetAlive[i])
				{
					if (targetBobTimer[i] > 0)
					{
						targetBobTimer[i] = (int) (targetBobTimer[i] - delta);
					}
					else
					{
						if (targetBob[i] == 0)
						{
							targetBob[i] = 2;
						}
						else
						{
							targetBob[i] = 0;
						}
						targetBobTimer[i] += 500;
					}
				}
			}
			for (int i = 0; i < 6; i++)
			{
				if (targetAlive[i])
				{
					if (targetFrameTimer[i] > 0)
					{
						targetFrameTimer[i] = (int) (targetFrameTimer[i] - delta);
					}
					else
					{
						if (targetFrame[i] == 0)
						{
							targetFrame[i] = 1;
						}
						else
						{
							targetFrame[i] = 0;
						}
						targetFrameTimer[i] += 250;
					}
				}
			}
			// Idle thrower frames swap every 333 ms. A throw steps the frame from 0 down to -4
			// every 100 ms, releases the apple at -3, then returns to idle.
			if (!throwing)
			{
				if (idleSwingTimer > 0)
				{
					idleSwingTimer = (int) (idleSwingTimer - delta);
				}
				else
				{
					if (throwerFrame == 0)
					{
						throwerFrame = 9;
					}
					else
					{
						throwerFrame = 0;
					}
					idleSwingTimer = 333;
				}
			}
			else if (throwTimer > 0)
			{
				throwTimer = (int) (throwTimer - delta);
			}
			else
			{
				if (throwerFrame == 9 | throwerFrame == 0)
				{
					throwerFrame = 0;
				}
				if (throwerFrame > -4)
				{
					throwerFrame--;
				}
				else
				{
					throwerFrame = 0;
					throwing = false;
				}
				if (throwerFrame == -3)
				{
					shotActive = true;
				}
				throwTimer = 100;
			}
			switch (appleStage)
			{
				case 1:
					// aiming: the sling end swings back and forth (fixed point, 16384 = full)
					if (appleDir)
					{
						if (swingPos[0] < 16384)
						{
							if (swingPos[0] < 4096)
							{
								swingPos[0] = (int) (swingPos[0] + step);
								swingPos[1] = (int) (swingPos[1] - (step << 1));
							}
							else if (swingPos[0] < 8192)
							{
								swingPos[0] = (int) (swingPos[0] + step);
								swingPos[1] = (int) (swingPos[1] - step);
							}
							else if (swingPos[0] < 16384)
							{
								swingPos[0] = (int) (swingPos[0] + (step << 1));
								swingPos[1] = (int) (swingPos[1] - step);
							}
							// aimAngle grows by the same step in all three bands, ending near
							// 12288 (12 px) at the far end; it becomes the launch angle.
							aimAngle = (int) (aimAngle + step);
						}
						else
						{
							swingPos[0] = 16384;
							swingPos[1] = 0;
							appleDir = false;
						}
					}
					else if (swingPos[1] < 16384)
					{
						if (swingPos[1] < 4096)
						{
							swingPos[0] = (int) (swingPos[0] - (step << 1));
							swingPos[1] = (int) (swingPos[1] + step);
						}
						else if (swingPos[1] < 8192)
						{
							swingPos[0] = (int) (swingPos[0] - step);
							swingPos[1] = (int) (swingPos[1] + step);
						}
						else if (swingPos[1] < 16384)
						{
							swingPos[0] = (int) (swingPos[0] - step);
							swingPos[1] = (int) (swingPos[1] + (step << 1));
						}
						aimAngle = (int) (aimAngle - step);
					}
					else
					{
						swingPos[0] = 0;
						swingPos[1] = 16384;
						appleDir = true;
					}
					if (swingPos[0] < 0)
					{
						swingPos[0] = 0;
					}
					else if (swingPos[0] > 16384)
					{
						swingPos[0] = 16384;
					}
					if (swingPos[1] < 0)
					{
						swingPos[1] = 0;
						break;
					}
					if (swingPos[1] > 16384)
					{
						swingPos[1] = 16384;
					}
					break;
				case 2:
					// power bar fills and empties
					if (appleDir)
					{
						// The fill rises and falls at twice the step, between 0 and the bar width;
						// the fire press that starts the flight freezes it.
						if (powerFill < spriteSheet.spriteSize(0, 8, 0) << 10)
						{
							powerFill = (int) (powerFill + (step << 1));
							break;
						}
						appleDir = false;
						break;
					}
					if (powerFill > 0)
					{
						powerFill = (int) (powerFill - (step << 1));
						break;
					}
					appleDir = true;
					break;
				case 3:
					if (shotActive)
					{
						// power runs from 1 to 16 with the fill, so a half-full bar gives 8. The
						// offset follows a parabola in t = shotTime: x = power * easeCurveRev * t
						// / 16384 px and y = t * (power * easeCurve - 10 * (t / 2)) / 16384 px.
						// With power 8, curveIndex 14 and t 100, x is 35 px and y is 30 px.
						int power = 15 * powerFill / (spriteSheet.spriteSize(0, 8, 0) << 10) + 1;
						shotTime = (int) (shotTime + step / (power * 6));
						// Maps 0 to 12 px of aimAngle onto curve indexes 0 to 29. Example: 6 px
						// gives 14. The swing can stop a little past either end, so the index is
						// held within 0 to 29.
						curveIndex = Math.max(0, Math.min(29, 29 * (aimAngle >> 10) / 12));
						shotPos[0] = (screenWidth * power * easeCurveRev[curveIndex] * shotTime >> 14) / screenWidth << 10;
						shotPos[1] = (viewHeight * shotTime * (power * easeCurve[curveIndex] - 10 * (shotTime >> 1)) >> 14) / viewHeight << 10;
						// Trail points follow the apple's centre in screen pixels.
						long centerX = (Layout.launchPosition[0] + 15 + (spriteSheet.spriteSize(0, 5, 0) >> 1) << 10) - shotPos[0];
						long centerY = (Layout.launchPosition[1] + (spriteSheet.spriteSize(0, 5, 0) >> 1) << 10) - shotPos[1];
						int pointX = (int) (centerX >> 10);
						int pointY = (int) (centerY >> 10);
						// A new trail point is added once the apple has moved at least 6 px left,
						// or 6 px up or down, from the last one.
						if (pointX + 6 <= trailPoints[0][trailLength] || pointY >= trailPoints[1][trailLength] && pointY - 6 >= trailPoints[1][trailLength]
								|| pointY <= trailPoints[1][trailLength] && pointY + 6 <= trailPoints[1][trailLength])
						{
							trailLength++;
							trailPoints[0][trailLength] = pointX;
							trailPoints[1][trailLength] = pointY;
						}
						// The first point seeds the trail at the launch.
						if (trailPoints[0][0] == 0 && trailPoints[1][0] == 0)
						{
							trailPoints[0][0] = pointX;
							trailPoints[1][0] = pointY;
						}
						long appleX = Layout.launchPosition[0] + 15 - (shotPos[0] >> 10);
						long appleY = Layout.launchPosition[1] - (shotPos[1] >> 10);
						// Hits are only checked inside the field: left of fieldBounds[0][2] and
						// above fieldBounds[1][0].
						if (appleX < Layout.fieldBounds[0][2] && appleY < Layout.fieldBounds[1][0])
						{
							long appleCenterX = appleX + (spriteSheet.spriteSize(0, 5, 0) >> 1);
							long appleCenterY = appleY + (spriteSheet.spriteSize(0, 5, 1) >> 1);
							int targetSize = spriteSheet.spriteSize(0, 12, 0);
							for (int k = 0; k < 6; k++)
							{
								// A hit needs the apple's centre inside a live target's square.
								if (targetAlive[k] && appleCenterX >= targetPos[0][k] >> 10 && appleCenterX <= (targetPos[0][k] >> 10) + targetSize
										&& appleCenterY >= targetPos[1][k] >> 10 && appleCenterY <= (targetPos[1][k] >> 10) + targetSize)
								{
									hitIndex = k;
									appleStage = 4;
									trailLength++;
									trailPoints[0][trailLength] = pointX;
									trailPoints[1][trailLength] = pointY;
									break;
								}
							}
						}
					}
					// The flight continues while the apple is not below the launch height and its
					// offsets stay within 19 px across and 4 px up of the launch point; otherwise
					// the shot ends.
					if (shotPos[1] >> 10 >= 0L && shotPos[0] >> 10 <= Layout.launchPosition[0] + 15 + 4 && shotPos[1] >> 10 <= Layout.launchPosition[1] + 4)
					{
						break;
					}
					appleStage = 5;
					break;
				case 4:
					// the hit target falls down
					if (targetPos[1][hitIndex] >> 10 <= Layout.launchPosition[1])
					{
						targetPos[1][hitIndex] = (int) (targetPos[1][hitIndex] + (step << 2));
						break;
					}
					appleStage = 5;
					break;
				case 5:
					// Resets every throw value; a miss skips the hit blinking.
					shotPos[0] = 0L;
					shotPos[1] = 0L;
					shotTime = 0;
					swingPos[0] = 0;
					swingPos[1] = 16384;
					powerFill = 0;
					appleStage = 0;
					shotActive = false;
					aimAngle = 0;
					curveIndex = 0;
					if (hitIndex == -1)
					{
						appleStage = 7;
						break;
					}
					appleStage = 6;
					break;
				case 6:
					// The hit target toggles seven times, 250 ms apart, then gives 10 points and
					// is removed.
					if (hitBlink > 0)
					{
						hitBlink = (int) (hitBlink - delta);
						break;
					}
					hitBlink = 250;
					blinkOnFlag = !blinkOnFlag;
					if (hitCount < 6)
					{
						hitCount++;
						break;
					}
					hitCount = 0;
					blinkOnFlag = true;
					appleStage = 7;
					appleScore += 10;
					targetAlive[hitIndex] = false;
					targetsLeft--;
					targetPos[0][hitIndex] = 0;
					targetPos[1][hitIndex] = 0;
					break;
				case 7:
					// Clears the trail; with no targets left, the round ends.
					hitIndex = -1;
					trailLength = 0;
					for (int i = 0; i < 70; i++)
					{
						trailPoints[0][i] = 0;
						trailPoints[1][i] = 0;
					}
					if (targetsLeft == 0)
					{
						appleStage = 8;
						break;
					}
					appleStage = 0;
					break;
				// Clearing all six targets ends the round early; the time left is kept as
				// clearTimeLeft.
				case 8:
					clearTimeLeft = appleTimeLeft;
					appleTimeLeft = 0;
					break;
				default:
					break;
			}
			setDigits(appleScore, appleTimeLeft);
			return;
		}
		if (nextEventTimer > 0)
		{
			// After time is up, the clock blinks for 3 s before the result.
			if (blinkTimer > 0)
			{
				blinkTimer = (int) (blinkTimer - delta);
			}
			else
			{
				blinkTimer = 250;
				blinkToggle = !blinkToggle;
			}
			nextEventTimer = (int) (nextEventTimer - delta);
			return;
		}
		if (appleScore >= targetValue)
		{
			failCount = 0;
			if (resultState <= 0)
			{
				resultState = 3;
			}
			setDigits(appleScore, appleTimeLeft);
		}
		else if (appleScore < targetValue >> 1)
		{
			failCount++;
			if (resultState <= 0)
			{
				resultState = 1;
			}
		}
		failCount = 0;
		if (resultState <= 0)
		{
			resultState = 2;
		}
		setDigits(appleScore, appleTimeLeft);
		// Clearing all targets with at least a fifth of the limit left gives result 3 whatever the
		// score, for example 18000 ms left of a 90000 ms limit.
		if (clearTimeLeft >= appleTimeLimit / 5)
		{
			resultState = 3;
		}
		nextEventTimer = 3000;
		keyState = 16;
	}

	/**
	 * A target being hit is drawn one pixel lower and blinks; the others bob by targetBob.
	 */
	private void drawApple(Graphics graphics)
	{
		graphics.drawImage(backgroundImage, 0, 0, 20);
		int halfTarget = spriteSheet.spriteSize(0, 12, 0) >> 1;
		for (int i = 0; i < 6; i++)
		{
			if (targetAlive[i])
			{
				if (hitIndex != i)
				{
					spriteSheet.drawSprite(graphics, 9 + targetKinds[i], 0, targetPos[0][i] >> 10, (targetPos[1][i] >> 10) + targetBob[i]);
				}
				else if (blinkOnFlag)
				{
					spriteSheet.drawSprite(graphics, 9 + targetKinds[i], 0, targetPos[0][i] >> 10, (targetPos[1][i] >> 10) + 1);
				}
				// Sprite 15 or 16 is drawn over each live target, offset by half a target.
				spriteSheet.drawSprite(graphics, 15 + targetFrame[i], 0, (targetPos[0][i] >> 10) - halfTarget, (targetPos[1][i] >> 10) - halfTarget);
			}
		}
		graphics.setColor(255, 255, 255);
		// Trail dots are 3 px squares, drawn while blinkOnFlag is on.
		for (int i = 0; i < trailLength; i++)
		{
			if (blinkOnFlag)
			{
				graphics.fillRect(trailPoints[0][i], trailPoints[1][i], 3, 3);
			}
		}
		graphics.setColor(255, 0, 0);
		// The apple is drawn only during flight, at the launch point minus its offset.
		if (appleStage == 3 && shotActive)
		{
			spriteSheet.drawSprite(graphics, 5, 0, Layout.launchPosition[0] - (int) (shotPos[0] >> 10) + 15, Layout.launchPosition[1] - (int) (shotPos[1] >> 10));
		}
		spriteSheet.drawSprite(graphics, 6, 0, Layout.slingshotPosition[0], Layout.slingshotPosition[1]);
		graphics.setColor(255, 0, 0);
		// Two 1-px lines form the rubber, from the anchor to the sling end.
		graphics.drawLine(Layout.rubberAnchor[0] + 16, Layout.rubberAnchor[1] + spriteSheet.spriteSize(0, 6, 1), (swingPos[0] >> 10) + Layout.rubberAnchor[0],
				(swingPos[1] >> 10) + Layout.rubberAnchor[1] + spriteSheet.spriteSize(0, 6, 1) - 16);
		graphics.drawLine(Layout.rubberAnchor[0] + 1 + 16, Layout.rubberAnchor[1] + spriteSheet.spriteSize(0, 6, 1), (swingPos[0] >> 10) + Layout.rubberAnchor[0] + 1,
				(swingPos[1] >> 10) + Layout.rubberAnchor[1] + spriteSheet.spriteSize(0, 6, 1) - 16);
		spriteSheet.drawSprite(graphics, 7, 0, Layout.slingshotPosition[0], 41);
		// The power bar is clipped to powerFill pixels wide.
		spriteSheet.drawSpriteClipped(graphics, 8, Layout.powerBarPosition[0], Layout.powerBarPosition[1], powerFill >> 10, spriteSheet.spriteSize(0, 8, 1), 0);
		spriteSheet.drawSprite(graphics, 4 + throwerFrame, 0, Layout.launchPosition[0], Layout.launchPosition[1]);
		spriteSheet.drawSprite(graphics, 11, 1, 0, backgroundImage.getHeight());
		spriteSheet.drawSprite(graphics, 66 + chosenCharacter - 1, 1, 0, viewHeight - spriteSheet.spriteSize(1, 66 + chosenCharacter - 1, 1));
		drawScoreAndTime(graphics, appleTimeLeft, blinkToggle);
		if (resultState == -1)
		{
			drawDialog(graphics, rulesTitle, gameRules[1], 0);
			return;
		}
		if (showingPopup)
		{
			drawConfirm(graphics);
		}
	}

	/**
	 * Loads the pizza background and its 51-frame sheet, builds the cell grids from the Layout
	 * sizes, computes the target markers, gives each lane a direction, scatters half the pieces
	 * and resets the delivery state.
	 */
	private void initPizza()
	{
		screenReady = false;
		try
		{
			clearImages();
			sprites = null;
			backgroundImage = null;
			System.gc();
			backgroundImage = Image.createImage("/pizza_back.png");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		resourcePath = "/pizza_ingame.png";
		sprites = new Glyph[51];
		spriteSheet.loadSprites(resourcePath, sprites);
		spriteSheet.finishLoading();
		cellSprite = new int[Layout.columnXs.length][Layout.laneRows.length];
		cellOccupied = new boolean[Layout.columnXs.length][Layout.laneRows.length];
		cellItem = new int[Layout.columnXs.length][Layout.laneRows.length];
		cellTimers = new int[Layout.columnXs.length][Layout.laneRows.length];
		cellWalkPhase = new boolean[Layout.columnXs.length][Layout.laneRows.length];
		cellStepForward = new boolean[Layout.columnXs.length][Layout.laneRows.length];
		cellPos = new long[Layout.columnXs.length][Layout.laneRows.length][2];
		for (int i = 0; i < Layout.columnXs.length; i++)
		{
			cellSprite[i] = new int[Layout.laneRows.length];
			cellOccupied[i] = new boolean[Layout.laneRows.length];
			cellItem[i] = new int[Layout.laneRows.length];
			cellTimers[i] = new int[Layout.laneRows.length];
			cellWalkPhase[i] = new boolean[Layout.laneRows.length];
			cellStepForward[i] = new boolean[Layout.laneRows.length];
			cellPos[i] = new long[Layout.laneRows.length][2];
			for (int k = 0; k < Layout.laneRows.length; k++)
			{
				cellSprite[i][k] = -1;
				cellOccupied[i][k] = false;
				cellItem[i][k] = -1;
				cellTimers[i][k] = 150;
				cellWalkPhase[i][k] = true;
				cellStepForward[i][k] = true;
				cellPos[i][k] = new long[2];
				for (int c = 0; c < 2; c++)
				{
					cellPos[i][k][c] = 0L;
				}
			}
		}
		itemCounts = new int[10];
		for (int i = 0; i < itemCounts.length; i++)
		{
			itemCounts[i] = 0;
		}
		pizzaPlayerPos[0] = Layout.pizzaStart[0];
		pizzaPlayerPos[1] = Layout.pizzaStart[1];
		moving = false;
		rightHeld = false;
		movingDown = false;
		leftHeld = false;
		rightHeld = false;
		stepForward = true;
		walkPhase = true;
		tripTimer = 50;
		tripStep = 0;
		pizzaBlinkTimer = 250;
		blinkOnFlag = true;
		targetYs = new int[4];
		for (int i = 0; i < 4; i++)
		{
			// Marker y follows the floor edge at a slope of 448 / 894, about 1 px down per 2 px
			// across. It is lifted by the player's height and half the marker, and lowered by 5
			// px.
			targetYs[i] = ((Layout.pizzaTargets[i] << 10) / 894 * 448 >> 10) + Layout.pizzaOffset[0] + (5 - spriteSheet.spriteSize(0, playerSprite, 1) - (spriteSheet.spriteSize(0, 45, 1) >> 1) << 10);
		}
		laneDir = new int[Layout.laneRows.length];
		int rightLanes = 0;
		int leftLanes = 0;
		// Lane 0's direction depends on difficulty: 1 for difficulty 1, -1 for difficulty 3,
		// random for difficulty 2.
		if (difficulty == 1)
		{
			laneDir[0] = 1;
			rightLanes++;
		}
		else if (difficulty == 2)
		{
			if (Math.abs(random.nextInt() % 2) == 0)
			{
				laneDir[0] = -1;
				leftLanes++;
			}
			else
			{
				laneDir[0] = 1;
				rightLanes++;
			}
		}
		else if (difficulty == 3)
		{
			laneDir[0] = -1;
			leftLanes++;
		}
		// The other lanes are random, but once lanes - 1 lanes share one direction the rest take
		// the other, so both directions are used; with four lanes, at most three go one way.
		for (int lane = 1; lane < Layout.laneRows.length; lane++)
		{
			if (rightLanes < Layout.laneRows.length - 1 && leftLanes < Layout.laneRows.length - 1)
			{
				if (Math.abs(random.nextInt() % 2) == 0)
				{
					laneDir[lane] = -1;
					leftLanes++;
				}
				else
				{
					laneDir[lane] = 1;
					rightLanes++;
				}
			}
			else if (rightLanes == Layout.laneRows.length - 1)
			{
				laneDir[lane] = -1;
			}
			else if (leftLanes == Layout.laneRows.length - 1)
			{
				laneDir[lane] = 1;
			}
		}
		totalPieces = 0;
		for (int lane = 0; lane < Layout.laneRows.length; lane++)
		{
			totalPieces += cellPos.length - 2;
		}
		totalPieces >>= 1;
		placedPieces = 0;
		// Scatters the pieces over random free cells. A piece's y is the lane row plus half its x
		// distance from column 0, following the floor slope.
		for (int n = 0; n < totalPieces; n++)
		{
			int column;
			int lane;
			do
			{
				column = Math.abs(random.nextInt() % Layout.columnXs.length);
				lane = Math.abs(random.nextInt() % Layout.laneRows.length);
			}
			while (cellOccupied[column][lane]);
			cellOccupied[column][lane] = true;
			cellPos[column][lane][0] = Layout.columnXs[column];
			cellPos[column][lane][1] = Layout.laneRows[lane] + (Layout.columnXs[column] - Layout.columnXs[0] >> 1);
			assignPiece(column, lane);
			placedPieces++;
		}
		// pizzaState 0 makes the first tick place the player and pick a target.
		pizzaScore = 0;
		pizzaTimeLeft = pizzaTimeLimit;
		pizzaState = 0;
		pizzaWalkTimer = 150;
		targetZone = 0;
		playerSprite = 25;
		playerVisible = true;
		deliveryTimer = 20000;
		pizzaMeter = 0;
		nextEventTimer = 3000;
		firstFrame = true;
		setDigits(pizzaScore, pizzaTimeLeft);
		lastTickTime = gameTime;
		screenReady = true;
	}

	/**
	 * Frees a cell and decrements its item count in the half for the lane's direction. A lane left
	 * empty, other than lane 0, gets direction 0 so refillLanes can give it a new one.
	 */
	private void removePiece(int column, int lane)
	{
		cellOccupied[column][lane] = false;
		if (laneDir[lane] == 1)
		{
			itemCounts[cellItem[column][lane]]--;
		}
		else if (laneDir[lane] == -1)
		{
			itemCounts[cellItem[column][lane] + 5]--;
		}
		cellPos[column][lane][0] = 0L;
		cellPos[column][lane][1] = 0L;
		cellItem[column][lane] = -1;
		cellSprite[column][lane] = -1;
		cellTimers[column][lane] = 150;
		int laneUsed = 0;
		for (int c = 0; c < Layout.columnXs.length; c++)
		{
			if (cellOccupied[c][lane])
			{
				laneUsed = 1;
				break;
			}
		}
		if (laneUsed == 0 && lane != 0)
		{
			laneDir[lane] = 0;
		}
		placedPieces--;
	}

	/**
	 * Sets a cell's sprite from its item and lane direction, plus the walk offset -1, 0 or 1.
	 * Empty cells and lanes without a direction keep their sprite.
	 */
	private void setPieceFrame(int column, int lane, int offset)
	{
		if (laneDir[lane] == 1)
		{
			switch (cellItem[column][lane])
			{
				case 0:
					cellSprite[column][lane] = 19 + offset;
					break;
				case 1:
					cellSprite[column][lane] = 16 + offset;
					break;
				case 2:
					cellSprite[column][lane] = 40 + offset;
					break;
				case 3:
					cellSprite[column][lane] = 13 + offset;
					break;
				case 4:
					cellSprite[column][lane] = 10 + offset;
					break;
				default:
					break;
			}
			return;
		}
		if (laneDir[lane] == -1)
		{
			switch (cellItem[column][lane])
			{
				case 0:
					cellSprite[column][lane] = 1 + offset;
					return;
				case 1:
					cellSprite[column][lane] = 4 + offset;
					return;
				case 2:
					cellSprite[column][lane] = 22 + offset;
					return;
				case 3:
					cellSprite[column][lane] = 43 + offset;
					return;
				case 4:
					cellSprite[column][lane] = 7 + offset;
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Picks a random item that still has room: at most two of each of the five items per
	 * direction, in itemCounts 0 to 4 and 5 to 9. The lane's direction must be 1 or -1 and that
	 * direction must have room, or the search never ends.
	 */
	private void assignPiece(int column, int lane)
	{
		int searching = 1;
		do
		{
			int item = Math.abs(random.nextInt() % 5);
			if (laneDir[lane] == 1 && itemCounts[item] < 2)
			{
				itemCounts[item]++;
				cellItem[column][lane] = item;
				// These base sprites equal setPieceFrame with offset 0, which later recomputes the
				// sprite from cellItem, so the two tables must match.
				switch (item)
				{
					case 0:
						cellSprite[column][lane] = 19;
						break;
					case 1:
						cellSprite[column][lane] = 16;
						break;
					case 2:
						cellSprite[column][lane] = 40;
						break;
					case 3:
						cellSprite[column][lane] = 13;
						break;
					case 4:
						cellSprite[column][lane] = 10;
						break;
					default:
						break;
				}
				searching = 0;
			}
			else if (laneDir[lane] == -1 && itemCounts[item + 5] < 2)
			{
				itemCounts[item + 5]++;
				cellItem[column][lane] = item;
				switch (item)
				{
					case 0:
						cellSprite[column][lane] = 1;
						break;
					case 1:
						cellSprite[column][lane] = 4;
						break;
					case 2:
						cellSprite[column][lane] = 22;
						break;
					case 3:
						cellSprite[column][lane] = 43;
						break;
					case 4:
						cellSprite[column][lane] = 7;
						break;
					default:
						break;
				}
				searching = 0;
			}
		}
		while (searching != 0);
	}

	/**
	 * Spawns only at the lane's entry cell (the last column for direction 1, column 0 for -1) and
	 * only when that cell is empty. It returns true when nothing was placed, so callers can retry.
	 */
	private boolean trySpawnPiece(int column, int lane)
	{
		boolean failed = true;
		if (!cellOccupied[column][lane] && (laneDir[lane] == 1 && column == Layout.columnXs.length - 1 || laneDir[lane] == -1 && column == 0))
		{
			cellPos[column][lane][0] = Layout.columnXs[column];
			cellPos[column][lane][1] = Layout.laneRows[lane] + (Layout.columnXs[column] - Layout.columnXs[0] >> 1);
			cellOccupied[column][lane] = true;
			assignPiece(column, lane);
			placedPieces++;
			failed = false;
		}
		return failed;
	}

	/**
	 * Counts free entry cells, counting an empty lane as two and giving it a new direction under
	 * the same balance rule as initPizza. It then adds one piece: at the only free entry, or at
	 * random entries until one accepts it.
	 */
	private void refillLanes()
	{
		int freeSlots = 0;
		for (int lane = 0; lane < Layout.laneRows.length; lane++)
		{
			if (laneDir[lane] == 1)
			{
				if (!cellOccupied[Layout.columnXs.length - 1][lane])
				{
					freeSlots++;
				}
			}
			else if (laneDir[lane] == -1)
			{
				if (!cellOccupied[0][lane])
				{
					freeSlots++;
				}
			}
			else if (laneDir[lane] == 0)
			{
				freeSlots += 2;
			}
			if (lane != 0 && laneDir[lane] == 0)
			{
				int rightLanes = 0;
				int leftLanes = 0;
				for (int k = 0; k < Layout.laneRows.length; k++)
				{
					if (laneDir[k] == 1)
					{
						rightLanes++;
					}
					else if (laneDir[k] == -1)
					{
						leftLanes++;
					}
				}
				if (rightLanes < Layout.laneRows.length - 1 && leftLanes < Layout.laneRows.length - 1)
				{
					if (Math.abs(random.nextInt() % 2) == 0)
					{
						laneDir[lane] = -1;
					}
					else
					{
						laneDir[lane] = 1;
					}
				}
				else if (rightLanes == Layout.laneRows.length - 1)
				{
					laneDir[lane] = -1;
				}
				else if (leftLanes == Layout.laneRows.length - 1)
				{
					laneDir[lane] = 1;
				}
			}
		}
		if (freeSlots == 0)
		{
			return;
		}
		if (freeSlots == 1)
		{
			for (int lane = 0; lane < Layout.laneRows.length; lane++)
			{
				if (laneDir[lane] == 1)
				{
					if (!cellOccupied[Layout.columnXs.length - 1][lane])
					{
						trySpawnPiece(Layout.columnXs.length - 1, lane);
					}
				}
				else if (laneDir[lane] == -1 && !cellOccupied[0][lane])
				{
					trySpawnPiece(0, lane);
				}
			}
		}
		else if (freeSlots > 1)
		{
			boolean failed;
			do
			{
				int pick;
				// Picks below the lane count mean the last column of that lane; the rest mean
				// column 0 of lane pick - lanes. trySpawnPiece rejects the end that does not match
				// the lane's direction.
				if ((pick = Math.abs(random.nextInt() % (Layout.laneRows.length << 1))) < Layout.laneRows.length)
				{
					failed = trySpawnPiece(Layout.columnXs.length - 1, pick);
				}
				else
				{
					failed = trySpawnPiece(0, pick - Layout.laneRows.length);
				}
			}
			while (failed);
		}
	}

	/**
	 * Moves the player by a fixed-point step if the new spot is on the floor: x between -10 px and
	 * the right edge less the sprite width, y under 184 less the sprite height, and y past the
	 * diagonal back edge. Otherwise y snaps to the bound it crossed and walking stops.
	 */
	private void movePlayer(long dx, long dy)
	{
		int moved = 0;
		long nextX;
		if ((nextX = this.pizzaPlayerPos[0] + dx) > -10240L && nextX < screenWidth - spriteSheet.spriteSize(0, playerSprite, 0) << 10)
		{
			if (this.pizzaPlayerPos[1] + dy < 184 - spriteSheet.spriteSize(0, playerSprite, 1) << 10)
			{
				// the floor edge is a diagonal line
				long edgeY;
				if ((edgeY = ((nextX << 10) / 894L * 448L >> 10) + Layout.pizzaOffset[0] - ((spriteSheet.spriteSize(0, playerSprite, 1) >> 1) + 1 << 10))
						< this.pizzaPlayerPos[1] + dy)
				{
					pizzaPlayerPos[0] = (int) (pizzaPlayerPos[0] + dx);
					pizzaPlayerPos[1] = (int) (pizzaPlayerPos[1] + dy);
					moved = 1;
				}
				else
				{
					this.pizzaPlayerPos[1] = (int) edgeY;
				}
			}
			else
			{
				this.pizzaPlayerPos[1] = 184 - spriteSheet.spriteSize(0, playerSprite, 1) << 10;
			}
		}
		if (moved == 0)
		{
			moving = false;
		}
	}

	/**
	 * Returns the zone 1 to 4 whose 20 px span contains the player's right edge, but only while he
	 * stands on the floor close to the back edge; returns 0 otherwise.
	 */
	private int findTarget()
	{
		if (pizzaPlayerPos[0] > -10240 && pizzaPlayerPos[0] < screenWidth - spriteSheet.spriteSize(0, playerSprite, 0) << 10 && pizzaPlayerPos[1] < 184 - spriteSheet.spriteSize(0, playerSprite, 1) << 10
				&& ((pizzaPlayerPos[0] << 10) / 894 * 448 >> 10) + Layout.pizzaOffset[0] + 5120 - (spriteSheet.spriteSize(0, playerSprite, 1) >> 1 << 10) >= pizzaPlayerPos[1])
		{
			for (int i = 0; i < 4; i++)
			{
				if (pizzaPlayerPos[0] + (spriteSheet.spriteSize(0, playerSprite, 0) << 10) >= Layout.pizzaTargets[i] && pizzaPlayerPos[0] + (spriteSheet.spriteSize(0, playerSprite, 0) << 10) <= Layout.pizzaTargets[i] + 20480)
				{
					return i + 1;
				}
			}
		}
		return 0;
	}

	private void updatePizza()
	{
		if (!pizzaLoaded)
		{
			initPizza();
			pizzaLoaded = true;
		}
		// Drops the key that launched the game so it does not also dismiss the intro.
		if (firstFrame)
		{
			keyState = 0;
			firstFrame = false;
		}
		if (keyState == 16 && resultState == -1)
		{
			resultState = 0;
			// Cleared here as well, because in this game handleInput does not clear keyState.
			keyState = 0;
			lastTickTime = gameTime;
		}
		if (resultState != 0)
		{
			return;
		}
		if (showingPopup)
		{
			lastTickTime = gameTime;
			return;
		}
		long delta = gameTime - lastTickTime;
		lastTickTime = gameTime;
		// Movement per tick is 15 fixed-point units per ms.
		long step = delta * 15L;
		// A new direction key starts walking with that base sprite. Holding the same key keeps the
		// walk going, and a release (key 0) stops it.
		if (pizzaState == 2)
		{
			if (keyState == 1 && !movingUp)
			{
				movingUp = true;
				leftHeld = false;
				rightHeld = false;
				movingDown = false;
				moving = true;
				playerSprite = 34;
			}
			else if (keyState == 2 && !movingDown)
			{
				movingDown = true;
				leftHeld = false;
				rightHeld = false;
				movingUp = false;
				moving = true;
				playerSprite = 25;
			}
			else if (keyState == 4 && !leftHeld)
			{
				leftHeld = true;
				rightHeld = false;
				movingUp = false;
				movingDown = false;
				moving = true;
				playerSprite = 28;
			}
			else if (keyState == 8 && !rightHeld)
			{
				rightHeld = true;
				leftHeld = false;
				movingUp = false;
				movingDown = false;
				moving = true;
				playerSprite = 31;
			}
			else if (keyState == 0)
			{
				moving = false;
			}
		}
		if (pizzaBlinkTimer > 0)
		{
			pizzaBlinkTimer = (int) (pizzaBlinkTimer - delta);
		}
		else
		{
			pizzaBlinkTimer = 250;
			blinkOnFlag = !blinkOnFlag;
			blinkToggle = !blinkToggle;
		}
		// When time is up, the result follows a 3 s pause, as in the gas game.
		if (pizzaTimeLeft <= 0)
		{
			if (nextEventTimer > 0)
			{
				nextEventTimer = (int) (nextEventTimer - delta);
				return;
			}
			if (pizzaScore >= targetValue)
			{
				failCount = 0;
				resultState = 3;
				setDigits(pizzaScore, pizzaTimeLeft);
			}
			else if (pizzaScore < targetValue >> 1)
			{
				failCount++;
				resultState = 1;
			}
			else
			{
				failCount = 0;
				resultState = 2;
			}
			setDigits(pizzaScore, pizzaTimeLeft);
			nextEventTimer = 3000;
			keyState = 16;
			return;
		}
		if (pizzaState == 2)
		{
			if (moving)
			{
				if (movingUp)
				{
					// Up and down move along the floor slope and left and right across it, each at
					// 2 px across per 1 px down.
					movePlayer(-(step << 1), -step);
				}
				else if (movingDown)
				{
					movePlayer(step << 1, step);
				}
				else if (leftHeld)
				{
					movePlayer(-(step << 1), step);
				}
				else if (rightHeld)
				{
					movePlayer(step << 1, -step);
				}
				playerZone = findTarget();
			}
			if (moving)
			{
				// Walk frames: every 150 ms the sprite alternates between its base and base ±1,
				// with the sign flipping on every second change.
				if (pizzaWalkTimer > 0)
				{
					pizzaWalkTimer = (int) (pizzaWalkTimer - delta);
				}
				else
				{
					walkPhase = !walkPhase;
					if (walkPhase)
					{
						stepForward = !stepForward;
						if (movingUp)
						{
							playerSprite = 34;
						}
						else if (movingDown)
						{
							playerSprite = 25;
						}
						else if (leftHeld)
						{
							playerSprite = 28;
						}
						else if (rightHeld)
						{
							playerSprite = 31;
						}
					}
					else
					{
						int stepOffset;
						if (stepForward)
						{
							stepOffset = 1;
						}
						else
						{
							stepOffset = -1;
						}
						if (movingUp)
						{
							playerSprite = 34 + stepOffset;
						}
						else if (movingDown)
						{
							playerSprite = 25 + stepOffset;
						}
						else if (leftHeld)
						{
							playerSprite = 28 + stepOffset;
						}
						else if (rightHeld)
						{
							playerSprite = 31 + stepOffset;
						}
					}
					pizzaWalkTimer = 150;
				}
			}
			else if (!moving)
			{
				// On stopping, the base sprite returns and the direction clears.
				if (movingUp)
				{
					playerSprite = 34;
					movingUp = false;
				}
				else if (movingDown)
				{
					playerSprite = 25;
					movingDown = false;
				}
				else if (leftHeld)
				{
					playerSprite = 28;
					leftHeld = false;
				}
				else if (rightHeld)
				{
					playerSprite = 31;
					rightHeld = false;
				}
			}
		}
		if (pizzaState == 2)
		{
			// collision box around the player's feet
			long boxLeft = pizzaPlayerPos[0] - ((spriteSheet.spriteSize(0, playerSprite, 0) >> 3) + (spriteSheet.spriteSize(0, playerSprite, 0) >> 3) << 10);
			// For example, a 16 by 24 sprite at (40, 60) px gives a box from x 36 to 56 and y 78
			// to 87; a piece whose centre enters the box trips the player.
			long boxRight = pizzaPlayerPos[0] + (spriteSheet.spriteSize(0, playerSprite, 0) << 10);
			long boxTop = pizzaPlayerPos[1] + ((spriteSheet.spriteSize(0, playerSprite, 1) >> 1) + (spriteSheet.spriteSize(0, playerSprite, 1) >> 2) << 10);
			long boxBottom = pizzaPlayerPos[1] + (spriteSheet.spriteSize(0, playerSprite, 1) + (spriteSheet.spriteSize(0, playerSprite, 1) >> 3) << 10);
			for (int column = 0; column < Layout.columnXs.length; column++)
			{
				for (int lane = 0; lane < Layout.laneRows.length; lane++)
				{
					if (cellOccupied[column][lane])
					{
						long pieceX = cellPos[column][lane][0];
						long pieceY = cellPos[column][lane][1] + (spriteSheet.spriteSize(0, cellSprite[column][lane], 1) >> 1 << 10);
						if (pieceX >= boxLeft && pieceX <= boxRight && pieceY >= boxTop && pieceY <= boxBottom)
						{
							// Setting both counters past their bounds ends both loops at the first
							// hit.
							pizzaState = 3;
							column = Layout.columnXs.length;
							lane = Layout.laneRows.length;
						}
					}
				}
			}
		}
		if (pizzaState == 2)
		{
			// Pieces move along their lane, and the board is refilled while fewer than totalPieces
			// are present. A piece reaching the far column is removed; one passing the next
			// column's x moves into that cell if it is free.
			for (int lane = 0; lane < Layout.laneRows.length; lane++)
			{
				for (int column = 0; column < Layout.columnXs.length; column++)
				{
					if (cellOccupied[column][lane])
					{
						if (laneDir[lane] == 1)
						{
							cellPos[column][lane][0] += -(step << 1);
							cellPos[column][lane][1] += -step;
							if (totalPieces > placedPieces)
							{
								refillLanes();
							}
							if (cellPos[column][lane][0] <= Layout.columnXs[0])
							{
								removePiece(column, lane);
							}
							else if (column > 0 && cellPos[column][lane][0] <= Layout.columnXs[column - 1] && !cellOccupied[column - 1][lane])
							{
								cellOccupied[column][lane] = false;
								cellOccupied[column - 1][lane] = true;
								cellPos[column - 1][lane][0] = cellPos[column][lane][0];
								cellPos[column - 1][lane][1] = cellPos[column][lane][1];
								cellPos[column][lane][0] = 0L;
								cellPos[column][lane][1] = 0L;
								cellItem[column - 1][lane] = cellItem[column][lane];
								cellItem[column][lane] = -1;
								cellSprite[column - 1][lane] = cellSprite[column][lane];
								cellSprite[column][lane] = -1;
							}
						}
						else if (laneDir[lane] == -1)
						{
							cellPos[column][lane][0] += step << 1;
							cellPos[column][lane][1] += step;
							if (totalPieces > placedPieces)
							{
								refillLanes();
							}
							if (cellPos[column][lane][0] >= Layout.columnXs[Layout.columnXs.length - 1])
							{
								removePiece(column, lane);
							}
							else if (column < Layout.columnXs.length - 1 && cellPos[column][lane][0] >= Layout.columnXs[column + 1] && !cellOccupied[column + 1][lane])
							{
								cellOccupied[column][lane] = false;
								cellOccupied[column + 1][lane] = true;
								cellPos[column + 1][lane][0] = cellPos[column][lane][0];
								cellPos[column + 1][lane][1] = cellPos[column][lane][1];
								cellPos[column][lane][0] = 0L;
								cellPos[column][lane][1] = 0L;
								cellItem[column + 1][lane] = cellItem[column][lane];
								cellItem[column][lane] = -1;
								cellSprite[column + 1][lane] = cellSprite[column][lane];
								cellSprite[column][lane] = -1;
								// Skips the cell the piece just entered, so it is not moved twice
								// in this tick.
								column++;
							}
						}
					}
				}
			}
		}
		if (pizzaState == 2)
		{
			// Pieces step every 150 ms while the player walks; in the other phases they show their
			// base frame.
			for (int column = 0; column < Layout.columnXs.length; column++)
			{
				for (int lane = 0; lane < Layout.laneRows.length; lane++)
				{
					if (cellTimers[column][lane] > 0)
					{
						cellTimers[column][lane] = (int) (cellTimers[column][lane] - delta);
					}
					else
					{
						cellWalkPhase[column][lane] = !cellWalkPhase[column][lane];
						if (cellWalkPhase[column][lane])
						{
							cellStepForward[column][lane] = !cellStepForward[column][lane];
							setPieceFrame(column, lane, 0);
						}
						else
						{
							int frameOffset;
							if (cellStepForward[column][lane])
							{
								frameOffset = 1;
							}
							else
							{
								frameOffset = -1;
							}
							setPieceFrame(column, lane, frameOffset);
						}
						cellTimers[column][lane] = 150;
					}
				}
			}
		}
		else
		{
			for (int column = 0; column < Layout.columnXs.length; column++)
			{
				for (int lane = 0; lane < Layout.laneRows.length; lane++)
				{
					setPieceFrame(column, lane, 0);
				}
			}
		}
		// find the last piece above the player to draw the player behind it
		hoverCell[0] = -1;
		// Middle of the player in fixed point.
		long playerMidY = pizzaPlayerPos[1] + (spriteSheet.spriteSize(0, playerSprite, 1) >> 1 << 10);
		for (int lane = 0; lane < Layout.laneRows.length; lane++)
		{
			for (int column = 0; column < Layout.columnXs.length; column++)
			{
				if (cellOccupied[column][lane] && cellPos[column][lane][1] < playerMidY)
				{
					hoverCell[0] = column;
					hoverCell[1] = lane;
				}
			}
		}
		switch (pizzaState)
		{
			// Reset: the player goes back to the start, and a random target zone 1 to 4 is picked.
			case 0:
				playerZone = 0;
				playerSprite = 25;
				rightHeld = false;
				leftHeld = false;
				movingUp = false;
				movingDown = false;
				pizzaPlayerPos[0] = Layout.pizzaStart[0];
				pizzaPlayerPos[1] = Layout.pizzaStart[1];
				targetZone = Math.abs(random.nextInt() % 4) + 1;
				moving = false;
				pizzaState = 1;
				break;
			case 1:
				// The player blinks for 2.5 s, then a 20 s delivery begins.
				if (targetBlinkTimer > 0)
				{
					targetBlinkTimer = (int) (targetBlinkTimer - delta);
					if (blinkOnFlag)
					{
						playerVisible = true;
						break;
					}
					playerVisible = false;
					break;
				}
				playerVisible = true;
				targetBlinkTimer = 2500;
				deliveryTimer = 20000;
				pizzaState = 2;
				break;
			case 2:
				// During a delivery the meter grows with elapsed time: a 40 px meter with 5000 ms
				// left shows 30 px.
				if (pizzaTimeLeft > 0)
				{
					pizzaTimeLeft = (int) (pizzaTimeLeft - delta);
					if (deliveryTimer > 0)
					{
						deliveryTimer = (int) (deliveryTimer - delta);
						pizzaMeter = spriteSheet.spriteSize(0, 49, 1) - deliveryTimer * spriteSheet.spriteSize(0, 49, 1) / 20000;
						if (playerZone == targetZone)
						{
							// A delivery scores deliveryPoints (7); running out of time adds
							// latePoints (-5) and tripping adds tripPoints (-3), never going below
							// 0.
							pizzaScore += deliveryPoints;
							pizzaState = 5;
							playerZone = 0;
						}
						break;
					}
					deliveryTimer = 20000;
					pizzaScore += latePoints;
					if (pizzaScore < 0)
					{
						pizzaScore = 0;
					}
					pizzaState = 4;
					break;
				}
				// When time is up, the result follows a 3 s pause.
				if (nextEventTimer > 0)
				{
					nextEventTimer = (int) (nextEventTimer - delta);
					return;
				}
				if (pizzaScore >= targetValue)
				{
					failCount = 0;
					resultState = 3;
					setDigits(pizzaScore, pizzaTimeLeft);
				}
				else if (pizzaScore < targetValue >> 1)
				{
					failCount++;
					resultState = 1;
				}
				else
				{
					failCount = 0;
					resultState = 2;
				}
				setDigits(pizzaScore, pizzaTimeLeft);
				nextEventTimer = 3000;
				keyState = 16;
				return;
			case 3:
				// the player trips over a piece
				if (tripTimer > 0)
				{
					tripTimer = (int) (tripTimer - delta);
					break;
				}
				// Every 50 ms the sprite goes 31, 36, 37, 38. The next step takes off 3 points and
				// ends as a failed delivery, with tripStep returning to 0.
				if (tripStep == 0)
				{
					playerSprite = 31;
				}
				else if (tripStep == 1)
				{
					playerSprite = 36;
				}
				else if (tripStep == 2)
				{
					playerSprite++;
				}
				else if (tripStep == 3)
				{
					playerSprite++;
				}
				else if (tripStep == 4)
				{
					tripStep = -1;
					pizzaScore += tripPoints;
					if (pizzaScore < 0)
					{
						pizzaScore = 0;
					}
					pizzaState = 4;
				}
				tripTimer = 50;
				tripStep++;
				break;
			// After a failed or completed delivery the player blinks for 2.5 s, then a new
			// delivery starts.
			case 4:
				if (targetBlinkTimer > 0)
				{
					targetBlinkTimer = (int) (targetBlinkTimer - delta);
					if (blinkOnFlag)
					{
						playerVisible = true;
						break;
					}
					playerVisible = false;
					break;
				}
				playerVisible = true;
				targetBlinkTimer = 2500;
				pizzaState = 0;
				break;
			case 5:
				if (targetBlinkTimer > 0)
				{
					targetBlinkTimer = (int) (targetBlinkTimer - delta);
					if (blinkOnFlag)
					{
						playerVisible = true;
						break;
					}
					playerVisible = false;
					break;
				}
				playerVisible = true;
				targetBlinkTimer = 2500;
				pizzaState = 0;
				break;
			default:
				break;
		}
		setDigits(pizzaScore, pizzaTimeLeft);
	}

	/**
	 * Draws the target marker (45 waiting, 46 failed, 47 delivered) while the blink is on, then
	 * the pieces row by row. The player is drawn right after hoverCell's piece, or before the
	 * first piece when none is above him, so he overlaps correctly.
	 */
	private void drawPizza(Graphics graphics)
	{
		graphics.drawImage(backgroundImage, 0, 0, 20);
		if (pizzaTimeLeft > 0 && blinkOnFlag)
		{
			switch (pizzaState)
			{
				case 1:
				case 2:
					spriteSheet.drawSprite(graphics, 45, 0, Layout.pizzaTargets[targetZone - 1] >> 10, targetYs[targetZone - 1] >> 10);
					break;
				case 4:
					spriteSheet.drawSprite(graphics, 46, 0, Layout.pizzaTargets[targetZone - 1] >> 10, targetYs[targetZone - 1] >> 10);
					break;
				case 5:
					spriteSheet.drawSprite(graphics, 47, 0, Layout.pizzaTargets[targetZone - 1] >> 10, targetYs[targetZone - 1] >> 10);
					break;
				default:
					break;
			}
		}
		int playerDrawn = 0;
		for (int lane = 0; lane < Layout.laneRows.length; lane++)
		{
			for (int column = 0; column < Layout.columnXs.length; column++)
			{
				if (cellOccupied[column][lane])
				{
					if (hoverCell[0] == -1)
					{
						if (playerDrawn == 0)
						{
							if (playerVisible)
							{
								spriteSheet.drawSprite(graphics, playerSprite, 0, pizzaPlayerPos[0] >> 10, pizzaPlayerPos[1] >> 10);
							}
							playerDrawn = 1;
						}
						spriteSheet.drawSprite(graphics, cellSprite[column][lane], 0, (int) (cellPos[column][lane][0] >> 10) - (spriteSheet.spriteSize(0, cellSprite[column][lane], 0) >> 1),
								(int) (cellPos[column][lane][1] >> 10) - (spriteSheet.spriteSize(0, cellSprite[column][lane], 1) >> 1));
					}
					else
					{
						spriteSheet.drawSprite(graphics, cellSprite[column][lane], 0, (int) (cellPos[column][lane][0] >> 10) - (spriteSheet.spriteSize(0, cellSprite[column][lane], 0) >> 1),
								(int) (cellPos[column][lane][1] >> 10) - (spriteSheet.spriteSize(0, cellSprite[column][lane], 1) >> 1));
						if (hoverCell[0] == column && hoverCell[1] == lane && playerDrawn == 0)
						{
							if (playerVisible)
							{
								spriteSheet.drawSprite(graphics, playerSprite, 0, pizzaPlayerPos[0] >> 10, pizzaPlayerPos[1] >> 10);
							}
							playerDrawn = 1;
						}
					}
				}
			}
		}
		// Meter frame at the top right; both fills are clipped to pizzaMeter.
		spriteSheet.drawSprite(graphics, 48, 0, screenWidth - spriteSheet.spriteSize(0, 48, 0) - 2, 2);
		spriteSheet.drawSpriteClipped(graphics, 49, screenWidth - spriteSheet.spriteSize(0, 48, 0) - 2 + Layout.meterOffsets[0], 2 + Layout.meterOffsets[1], spriteSheet.spriteSize(0, 49, 0), pizzaMeter, 1);
		spriteSheet.drawSpriteClipped(graphics, 50, screenWidth - spriteSheet.spriteSize(0, 48, 0) - 2 + Layout.meterOffsets[0], 2 + Layout.meterOffsets[2], spriteSheet.spriteSize(0, 50, 0), pizzaMeter, 2);
		spriteSheet.drawSprite(graphics, 11, 1, 0, backgroundImage.getHeight());
		spriteSheet.drawSprite(graphics, 66 + chosenCharacter - 1, 1, 0, viewHeight - spriteSheet.spriteSize(1, 66 + chosenCharacter - 1, 1));
		drawScoreAndTime(graphics, pizzaTimeLeft, blinkToggle);
		if (resultState == -1)
		{
			drawDialog(graphics, rulesTitle, gameRules[4], 0);
			return;
		}
		if (showingPopup)
		{
			drawConfirm(graphics);
		}
	}

	/**
	 * Dance game setup. The dancer sprites depend on the chosen character's type; the clock
	 * (danceTimeLeft) starts at the time limit.
	 */
	private void initDance()
	{
		screenReady = false;
		try
		{
			clearImages();
			sprites = null;
			backgroundImage = null;
			System.gc();
			backgroundImage = Image.createImage("/dance_back.png");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		resourcePath = "/dance_ingame.png";
		sprites = new Glyph[22];
		spriteSheet.loadSprites(resourcePath, sprites);
		spriteSheet.finishLoading();
		danceScore = 0;
		danceTimeLeft = danceTimeLimit;
		danceState = 0;
		blinkOnFlag = true;
		dancePauseTimer = 2000;
		danceShow = true;
		danceMove = 0;
		danceInput = 0;
		danceShowTimer = 750;
		danceGapTimer = 100;
		danceHoldTimer = 250;
		danceLevel = 0;
		// Room for sequences up to index 7.
		danceSeq = new int[8];
		for (int i = 0; i < 8; i++)
		{
			danceSeq[i] = -1;
		}
		danceInputOk = false;
		nextEventTimer = 3000;
		if (Layout.characterTypes[chosenCharacter - 1] == 1)
		{
			danceSpriteBase = 0;
		}
		else
		{
			danceSpriteBase = 6;
		}
		setDigits(danceScore, danceTimeLeft);
		lastTickTime = gameTime;
		screenReady = true;
	}

	/**
	 * Dance tick: shows a sequence of moves, then checks the player's copy. The clock only runs
	 * during the input phase, so showing the moves and the pauses cost no time.
	 */
	private void updateDance()
	{
		if (!danceLoaded)
		{
			initDance();
			danceLoaded = true;
		}
		if (keyState == 16 && resultState == -1)
		{
			resultState = 0;
			lastTickTime = gameTime;
		}
		if (resultState != 0)
		{
			return;
		}
		if (showingPopup)
		{
			lastTickTime = gameTime;
			return;
		}
		long delta = gameTime - lastTickTime;
		lastTickTime = gameTime;
		// Keys only count during input: up gives 1, left 3, right 5, fire 4, key '1' gives 0 and
		// key '3' gives 2. The star key is kept for the leave prompt.
		if (danceState == 4)
		{
			switch (keyState)
			{
				case 1:
					danceInput = 1;
					danceInputOk = true;
					break;
				case 4:
					danceInput = 3;
					danceInputOk = true;
					break;
				case 8:
					danceInput = 5;
					danceInputOk = true;
					break;
				case 16:
					danceInput = 4;
					danceInputOk = true;
					break;
				case 96:
					danceInput = 0;
					danceInputOk = true;
					break;
				case 97:
					danceInput = 2;
					danceInputOk = true;
					break;
				default:
					break;
			}
			if (keyState != 32)
			{
				keyState = 0;
			}
		}
		if (blinkTimer > 0)
		{
			blinkTimer = (int) (blinkTimer - delta);
		}
		else
		{
			blinkTimer = 250;
			blinkOnFlag = !blinkOnFlag;
			blinkToggle = !blinkToggle;
		}
		// When time is up, the result follows a 3 s pause, as in the other games.
		if (danceTimeLeft <= 0)
		{
			if (nextEventTimer > 0)
			{
				nextEventTimer = (int) (nextEventTimer - delta);
				return;
			}
			if (danceScore >= targetValue)
			{
				failCount = 0;
				resultState = 3;
				setDigits(danceScore, danceTimeLeft);
			}
			else if (danceScore < targetValue >> 1)
			{
				failCount++;
				resultState = 1;
			}
			else
			{
				failCount = 0;
				resultState = 2;
			}
			setDigits(danceScore, danceTimeLeft);
			nextEventTimer = 3000;
			keyState = 16;
			return;
		}
		switch (danceState)
		{
			case 0:
				danceState = 1;
				break;
			// After a 2 s pause the level rises, up to 4. The sequence length is level + 2, or 5
			// to 7 at level 4, and longer sequences pay more: length 4 gives 3 points and length 7
			// gives 15. The first move is stored at index length.
			case 1:
				if (dancePauseTimer > 0)
				{
					dancePauseTimer = (int) (dancePauseTimer - delta);
					break;
				}
				dancePauseTimer = 2000;
				danceState = 2;
				if (danceLevel < 4)
				{
					danceLevel++;
				}
				if (danceLevel == 4)
				{
					danceLen = Math.abs(random.nextInt() % 3) + 7 - 2;
				}
				else
				{
					danceLen = danceLevel + 2;
				}
				danceIdx = danceLen;
				danceMove = Math.abs(random.nextInt() % 6);
				if (danceLen <= 3)
				{
					danceGain = 1;
				}
				else if (danceLen == 4)
				{
					danceGain = 3;
				}
				else if (danceLen == 5)
				{
					danceGain = 5;
				}
				else if (danceLen == 6)
				{
					danceGain = 10;
				}
				else
				{
					danceGain = 15;
				}
				danceSeq[danceLen--] = danceMove;
				danceLast = danceMove;
				break;
			case 2:
				// show the sequence one move at a time
				if (danceShowTimer > 0)
				{
					danceShowTimer = (int) (danceShowTimer - delta);
					break;
				}
				// After 750 ms the move hides for 100 ms. The next random move, different from the
				// last, is then stored one index lower; when none are left, the input phase
				// follows.
				if (danceGapTimer > 0)
				{
					danceGapTimer = (int) (danceGapTimer - delta);
					danceShow = false;
					break;
				}
				danceShow = true;
				if (danceLen == 0)
				{
					danceState = 3;
					danceMove = 0;
					danceShowTimer = 750;
					danceGapTimer = 100;
					break;
				}
				do
				{
					danceMove = Math.abs(random.nextInt() % 6);
				}
				while (danceMove == danceLast);
				danceLast = danceMove;
				danceSeq[danceLen--] = danceMove;
				danceShowTimer = 750;
				danceGapTimer = 100;
				break;
			case 3:
				// A 2 s pause before the player repeats the sequence.
				if (dancePauseTimer > 0)
				{
					dancePauseTimer = (int) (dancePauseTimer - delta);
					break;
				}
				dancePauseTimer = 2000;
				danceState = 4;
				break;
			case 4:
				// the player repeats the sequence
				if (danceIdx == 0)
				{
					danceState = 6;
					danceScore += danceGain;
				}
				// Each entered move is checked against the sequence from the top index down. A
				// mismatch fails the round; reaching index 0 completes it with danceGain.
				if (danceInputOk)
				{
					danceInputOk = false;
					if (danceSeq[danceIdx--] != danceInput)
					{
						danceState = 5;
					}
					else
					{
						danceMove = danceInput;
					}
				}
				if (danceTimeLeft > 0)
				{
					danceTimeLeft = (int) (danceTimeLeft - delta);
					break;
				}
				if (nextEventTimer > 0)
				{
					nextEventTimer = (int) (nextEventTimer - delta);
					return;
				}
				if (danceScore >= targetValue)
				{
					failCount = 0;
					resultState = 3;
					setDigits(danceScore, danceTimeLeft);
				}
				else if (danceScore < targetValue >> 1)
				{
					failCount++;
					resultState = 1;
				}
				else
				{
					failCount = 0;
					resultState = 2;
				}
				setDigits(danceScore, danceTimeLeft);
				nextEventTimer = 3000;
				keyState = 16;
				return;
			case 5:
				// Wrong move: the pose holds for 250 ms, then after 2 s the level drops by 2, but
				// not below 0. With the rise at the next start the net loss is one level: a fail
				// at level 3 means the next round plays at level 2.
				if (danceHoldTimer > 0)
				{
					danceHoldTimer = (int) (danceHoldTimer - delta);
					break;
				}
				danceMove = 0;
				if (dancePauseTimer > 0)
				{
					dancePauseTimer = (int) (dancePauseTimer - delta);
					break;
				}
				dancePauseTimer = 2000;
				danceHoldTimer = 250;
				danceState = 0;
				if (danceLevel > 1)
				{
					danceLevel -= 2;
					break;
				}
				if (danceLevel == 1)
				{
					danceLevel--;
				}
				break;
			case 6:
				// Done: the same pause, but the level is kept, so the next round is one level
				// higher, up to 4.
				if (danceHoldTimer > 0)
				{
					danceHoldTimer = (int) (danceHoldTimer - delta);
					break;
				}
				danceMove = 0;
				if (dancePauseTimer > 0)
				{
					dancePauseTimer = (int) (dancePauseTimer - delta);
					break;
				}
				dancePauseTimer = 2000;
				danceHoldTimer = 250;
				danceState = 0;
				break;
			default:
				break;
		}
		setDigits(danceScore, danceTimeLeft);
	}

	/**
	 * The dancer is drawn bottom-centred at dancerPosition. The prompt at the mirrored x shows 18
	 * while waiting, the move while showing, 19 for input, 20 for wrong and 21 for right.
	 */
	private void drawDance(Graphics graphics)
	{
		graphics.drawImage(backgroundImage, 0, 0, 20);
		spriteSheet.drawSprite(graphics, danceSpriteBase + danceMove, 0, Layout.dancerPosition[0] - (spriteSheet.spriteSize(0, danceSpriteBase, 0) >> 1), Layout.dancerPosition[1] - spriteSheet.spriteSize(0, danceSpriteBase, 1));
		switch (danceState)
		{
			case 1:
				if (blinkOnFlag)
				{
					spriteSheet.drawSprite(graphics, 18, 0, screenWidth - Layout.dancerPosition[0], Layout.dancerPosition[1] - (spriteSheet.spriteSize(0, danceSpriteBase, 1) >> 1) - (spriteSheet.spriteSize(0, 12, 1) >> 1));
				}
				break;
			case 2:
				if (danceShow)
				{
					spriteSheet.drawSprite(graphics, 12 + danceMove, 0, screenWidth - Layout.dancerPosition[0], Layout.dancerPosition[1] - (spriteSheet.spriteSize(0, danceSpriteBase, 1) >> 1) - (spriteSheet.spriteSize(0, 12, 1) >> 1));
				}
				break;
			case 3:
				if (blinkOnFlag)
				{
					spriteSheet.drawSprite(graphics, 19, 0, screenWidth - Layout.dancerPosition[0], Layout.dancerPosition[1] - (spriteSheet.spriteSize(0, danceSpriteBase, 1) >> 1) - (spriteSheet.spriteSize(0, 12, 1) >> 1));
				}
				break;
			case 4:
				spriteSheet.drawSprite(graphics, 19, 0, screenWidth - Layout.dancerPosition[0], Layout.dancerPosition[1] - (spriteSheet.spriteSize(0, danceSpriteBase, 1) >> 1) - (spriteSheet.spriteSize(0, 12, 1) >> 1));
				break;
			case 5:
				spriteSheet.drawSprite(graphics, 20, 0, screenWidth - Layout.dancerPosition[0], Layout.dancerPosition[1] - (spriteSheet.spriteSize(0, danceSpriteBase, 1) >> 1) - (spriteSheet.spriteSize(0, 12, 1) >> 1));
				break;
			case 6:
				spriteSheet.drawSprite(graphics, 21, 0, screenWidth - Layout.dancerPosition[0], Layout.dancerPosition[1] - (spriteSheet.spriteSize(0, danceSpriteBase, 1) >> 1) - (spriteSheet.spriteSize(0, 12, 1) >> 1));
				break;
			default:
				break;
		}
		spriteSheet.drawSprite(graphics, 11, 1, 0, backgroundImage.getHeight());
		spriteSheet.drawSprite(graphics, 66 + chosenCharacter - 1, 1, 0, viewHeight - spriteSheet.spriteSize(1, 66 + chosenCharacter - 1, 1));
		drawScoreAndTime(graphics, danceTimeLeft, blinkToggle);
		if (resultState == -1)
		{
			drawDialog(graphics, rulesTitle, gameRules[2], 0);
			return;
		}
		if (showingPopup)
		{
			drawConfirm(graphics);
		}
	}

	/**
	 * Barman game setup. Builds four counter rows of three seats, each with a customer part
	 * (customerPresent, customerPos, customerKind) and a drink part (drinkUsed, drinkPos,
	 * drinkStage). maxCustomers is the number of customers present at once: 5, 6 or 7 by
	 * difficulty.
	 */
	private void initBarman()
	{
		screenReady = false;
		try
		{
			clearImages();
			sprites = null;
			backgroundImage = null;
			System.gc();
			backgroundImage = Image.createImage("/barman_back.png");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		resourcePath = "/barman_ingame.png";
		sprites = new Glyph[67];
		spriteSheet.loadSprites(resourcePath, sprites);
		spriteSheet.finishLoading();
		barmanScore = 0;
		barmanTimeLeft = barmanTimeLimit;
		blinkOnFlag = true;
		playerFrame = 6;
		barmanFacing = true;
		barmanSwap = true;
		barmanDir = 0;
		barmanStop = 0;
		barmanPouring = false;
		customerCount = 0;
		kindCount = new int[6];
		for (int i = 0; i < 6; i++)
		{
			kindCount[i] = 0;
		}
		rowBlockTimer = new int[4];
		customerMark = new int[4][3];
		rowDrinks = new int[4];
		rowCustomers = new int[4];
		breakTimer = new int[4];
		breakFrame = new int[4];
		customerLeaveTimer = new int[4][3];
		customerFrame = new int[4][3];
		customerStepForward = new boolean[4][3];
		customerWalkPhase = new boolean[4][3];
		customerPresent = new boolean[4][3];
		drinkUsed = new boolean[4][3];
		drinkStage = new int[4][3];
		drinkType = new int[4][3];
		customerKind = new int[4][3];
		drinkPos = new int[4][3][2];
		customerPos = new int[4][3][2];
		customerWalking = new boolean[4][3];
		customerTimer = new int[4][3];
		for (int i = 0; i < 4; i++)
		{
			rowBlockTimer[i] = 0;
			breakFrame[i] = 0;
			breakTimer[i] = 150;
			customerMark[i] = new int[3];
			rowDrinks[i] = 0;
			rowCustomers[i] = 0;
			customerLeaveTimer[i] = new int[3];
			customerFrame[i] = new int[3];
			customerStepForward[i] = new boolean[3];
			customerWalkPhase[i] = new boolean[3];
			customerPresent[i] = new boolean[3];
			drinkUsed[i] = new boolean[3];
			drinkStage[i] = new int[3];
			drinkType[i] = new int[3];
			customerKind[i] = new int[3];
			drinkPos[i] = new int[3][2];
			customerPos[i] = new int[3][2];
			customerWalking[i] = new boolean[3];
			customerTimer[i] = new int[3];
			for (int k = 0; k < 3; k++)
			{
				customerMark[i][k] = 0;
				customerLeaveTimer[i][k] = 2500;
				customerFrame[i][k] = 0;
				customerStepForward[i][k] = true;
				customerWalkPhase[i][k] = true;
				customerPresent[i][k] = false;
				drinkUsed[i][k] = false;
				drinkStage[i][k] = 0;
				drinkType[i][k] = -1;
				customerKind[i][k] = -1;
				drinkPos[i][k] = new int[2];
				drinkPos[i][k][0] = 0;
				drinkPos[i][k][1] = 0;
				customerPos[i][k] = new int[2];
				customerPos[i][k][0] = 0;
				customerPos[i][k][1] = 0;
				customerWalking[i][k] = false;
				customerTimer[i][k] = 150;
			}
		}
		if (difficulty == 1)
		{
			maxCustomers = 5;
		}
		else if (difficulty == 2)
		{
			maxCustomers = 6;
		}
		else if (difficulty == 3)
		{
			maxCustomers = 7;
		}
		livesLeft = 3;
		spawnTimer = 5000;
		setDigits(barmanScore, barmanTimeLeft);
		lastTickTime = gameTime;
		screenReady = true;
	}

	/**
	 * Adds a customer if the count is below maxCustomers and some row is free of its spawn block.
	 * It takes a random free seat in an unblocked row and a kind not yet present while any kind is
	 * missing, otherwise a kind present fewer than twice. The customer is placed at the row's
	 * start, and the row is blocked for 15 s.
	 */
	private void spawnCustomer()
	{
		if (customerCount == maxCustomers)
		{
			return;
		}
		int hasFreeRow = 0;
		for (int row = 0; row < 4; row++)
		{
			if (rowBlockTimer[row] == 0)
			{
				hasFreeRow = 1;
			}
		}
		if (hasFreeRow == 0)
		{
			return;
		}
		int row;
		int seat;
		do
		{
			row = Math.abs(random.nextInt() % 4);
			seat = Math.abs(random.nextInt() % 3);
		}
		while (rowBlockTimer[row] != 0 || customerPresent[row][seat]);
		int allKindsUsed = 1;
		for (int k = 0; k < 6; k++)
		{
			if (kindCount[k] == 0)
			{
				allKindsUsed = 0;
			}
		}
		while (true)
		{
			int kind = Math.abs(random.nextInt() % 6);
			if (allKindsUsed != 0)
			{
				if (kindCount[kind] >= 2)
				{
					continue;
				}
				kindCount[kind]++;
				customerKind[row][seat] = kind;
			}
			else
			{
				if (kindCount[kind] >= 1)
				{
					continue;
				}
				kindCount[kind]++;
				customerKind[row][seat] = kind;
			}
			break;
		}
		customerPresent[row][seat] = true;
		customerPos[row][seat][0] = customerStart[row][0];
		customerPos[row][seat][1] = customerStart[row][1];
		rowCustomers[row]++;
		customerCount++;
		rowBlockTimer[row] = 15000;
	}

	/**
	 * Barman tick: keys and spawning, then, while time remains, drinks, customers, the barman and
	 * the animations; after time is up, the result.
	 */
	private void updateBarman()
	{
		if (!barmanLoaded)
		{
			initBarman();
			barmanLoaded = true;
		}
		if (keyState == 16 && resultState == -1)
		{
			resultState = 0;
			lastTickTime = gameTime;
		}
		if (resultState != 0)
		{
			return;
		}
		if (showingPopup)
		{
			lastTickTime = gameTime;
			return;
		}
		long delta = gameTime - lastTickTime;
		lastTickTime = gameTime;
		// Movement per tick is 12 fixed-point units per ms.
		long step = delta * 12L;
		// Up and down start a walk with the matching frame set; fire starts or finishes a pour.
		switch (keyState)
		{
			case 1:
				if (barmanPouring)
				{
					playerFrame = 54;
				}
				else
				{
					playerFrame = 9;
				}
				barmanDir = 1;
				break;
			case 2:
				if (barmanPouring)
				{
					playerFrame = 48;
				}
				else
				{
					playerFrame = 6;
				}
				barmanDir = -1;
				break;
			case 16:
				if (barmanPouring)
				{
					// A drink is placed only while the row has fewer drinks than customers. It
					// goes in the first free slot, with a random type, at the counter, and the
					// pour then ends.
					if (rowDrinks[barmanStop] < rowCustomers[barmanStop])
					{
						for (int k = 0; k < 3; k++)
						{
							if (!drinkUsed[barmanStop][k])
							{
								drinkType[barmanStop][k] = Math.abs(random.nextInt() % 3);
								drinkUsed[barmanStop][k] = true;
								drinkStage[barmanStop][k] = 1;
								rowDrinks[barmanStop]++;
								drinkPos[barmanStop][k][0] = Layout.counterPositions[barmanStop][0];
								drinkPos[barmanStop][k][1] = Layout.counterPositions[barmanStop][1];
								if (playerFrame == 54)
								{
									playerFrame = 9;
								}
								else if (playerFrame == 48)
								{
									playerFrame = 6;
								}
								barmanPouring = false;
								break;
							}
						}
					}
					break;
				}
				// Pouring can only start at stop 1; the next fire places the drink in the row of
				// whichever stop the barman is at.
				if (barmanStop == 1)
				{
					if (playerFrame == 9)
					{
						playerFrame = 54;
					}
					else if (playerFrame == 6)
					{
						playerFrame = 48;
					}
					barmanPouring = true;
				}
				break;
			default:
				break;
		}
		if (blinkTimer > 0)
		{
			blinkTimer = (int) (blinkTimer - delta);
		}
		else
		{
			blinkTimer = 250;
			blinkOnFlag = !blinkOnFlag;
			blinkToggle = !blinkToggle;
		}
		// A spawn attempt every 5 s, and at once whenever the bar is empty.
		if (spawnTimer > 0)
		{
			spawnTimer = (int) (spawnTimer - delta);
		}
		else
		{
			spawnCustomer();
			spawnTimer = 5000;
		}
		if (customerCount == 0)
		{
			spawnCustomer();
		}
		// Negative leftovers become exactly 0, which spawnCustomer requires.
		for (int row = 0; row < 4; row++)
		{
			if (rowBlockTimer[row] > 0)
			{
				rowBlockTimer[row] = (int) (rowBlockTimer[row] - delta);
			}
			else
			{
				rowBlockTimer[row] = 0;
			}
		}
		// Drinks move 2 px across per 1 px down: full ones toward the customers, empty ones back,
		// and falling ones straight down. A walking customer who reaches the counter x stops and
		// is marked unserved.
		if (barmanTimeLeft > 0)
		{
			barmanTimeLeft = (int) (barmanTimeLeft - delta);
			for (int row = 0; row < 4; row++)
			{
				for (int k = 0; k < 3; k++)
				{
					if (drinkUsed[row][k])
					{
						if (drinkStage[row][k] == 1)
						{
							drinkPos[row][k][0] = (int) (drinkPos[row][k][0] - step);
							drinkPos[row][k][1] = (int) (drinkPos[row][k][1] + (step >> 1));
						}
						else if (drinkStage[row][k] == -1)
						{
							drinkPos[row][k][0] = (int) (drinkPos[row][k][0] + step);
							drinkPos[row][k][1] = (int) (drinkPos[row][k][1] - (step >> 1));
						}
						else if (drinkStage[row][k] == 2)
						{
							drinkPos[row][k][1] = (int) (drinkPos[row][k][1] + (step << 1));
						}
					}
					if (customerPresent[row][k])
					{
						if (customerPos[row][k][0] >= Layout.counterPositions[row][0])
						{
							if (customerWalking[row][k])
							{
								customerWalking[row][k] = false;
								customerMark[row][k] = 1;
							}
						}
						else if (customerWalking[row][k])
						{
							customerPos[row][k][0] = (int) (customerPos[row][k][0] + (step << 1));
							customerPos[row][k][1] = (int) (customerPos[row][k][1] - step);
						}
					}
				}
			}
			// A customer takes a drink from its row once it has walked level with or past the
			// drink, or once it is marked; the drink stops and the mark becomes served.
			for (int row = 0; row < 4; row++)
			{
				for (int k = 0; k < 3; k++)
				{
					if (customerPresent[row][k])
					{
						for (int m = 0; m < 3; m++)
						{
							if (drinkUsed[row][m] && (customerPos[row][k][0] >= drinkPos[row][m][0] && drinkPos[row][m][0] != 0 || customerMark[row][k] != 0))
							{
								customerWalking[row][k] = false;
								customerMark[row][k] = 2;
								drinkStage[row][m] = 0;
							}
						}
					}
					// After 2.5 s a marked customer leaves: the seat and kind count are freed, and
					// the row's held drinks start sliding back empty.
					if (customerMark[row][k] != 0)
					{
						if (customerLeaveTimer[row][k] > 0)
						{
							customerLeaveTimer[row][k] = (int) (customerLeaveTimer[row][k] - delta);
						}
						else
						{
							customerPos[row][k][0] = 0;
							customerPos[row][k][1] = 0;
							customerPresent[row][k] = false;
							kindCount[customerKind[row][k]]--;
							customerKind[row][k] = -1;
							customerCount--;
							rowCustomers[row]--;
							customerLeaveTimer[row][k] = 2500;
							for (int m = 0; m < 3; m++)
							{
								if (drinkUsed[row][m] && drinkStage[row][m] == 0)
								{
									drinkStage[row][m] = -1;
									rowDrinks[row]--;
								}
							}
							// Mark 1 adds unservedPoints (-2) and mark 2 adds servedPoints (+3);
							// the score never goes below 0.
							if (customerMark[row][k] == 1)
							{
								barmanScore += unservedPoints;
							}
							else if (customerMark[row][k] == 2)
							{
								barmanScore += servedPoints;
							}
							customerMark[row][k] = 0;
							if (barmanScore < 0)
							{
								barmanScore = 0;
							}
						}
					}
					// A falling drink that has dropped its own height below the counter shows two
					// break frames 150 ms apart. A life is then lost and the slot freed, and
					// losing the last life ends the round.
					if (drinkUsed[row][k] && (drinkStage[row][k] == 2 || drinkStage[row][k] == 3)
							&& drinkPos[row][k][1] >= Layout.counterPositions[row][1] + (spriteSheet.spriteSize(0, 58 + drinkType[row][k], 1) << 10))
					{
						if (drinkStage[row][k] != 3)
						{
							drinkStage[row][k] = 3;
						}
						if (breakTimer[row] > 0)
						{
							breakTimer[row] = (int) (breakTimer[row] - delta);
						}
						else
						{
							if (breakFrame[row] == 1)
							{
								livesLeft--;
								if (livesLeft == 0)
								{
									barmanTimeLeft = 0;
								}
								drinkStage[row][k] = 0;
								drinkUsed[row][k] = false;
								drinkType[row][k] = -1;
								drinkPos[row][k][0] = 0;
								drinkPos[row][k][1] = 0;
								breakFrame[row] = 0;
							}
							else
							{
								breakFrame[row]++;
							}
							breakTimer[row] = 150;
						}
					}
					// An empty drink that passes the counter by its own width starts falling.
					if (drinkUsed[row][k] && drinkStage[row][k] == -1
							&& drinkPos[row][k][0] >= Layout.counterPositions[row][0] + (spriteSheet.spriteSize(0, 58 + drinkType[row][k], 0) << 10))
					{
						drinkStage[row][k] = 2;
					}
					// It is caught instead if the barman stands at that row when it reaches the
					// counter x. This check runs after the fall check, but its threshold is
					// reached first.
					if (drinkUsed[row][k] && drinkStage[row][k] == -1 && drinkPos[row][k][0] >= Layout.counterPositions[row][0] && barmanStop == row)
					{
						drinkUsed[row][k] = false;
						drinkType[row][k] = -1;
						drinkStage[row][k] = 0;
						drinkPos[row][k][0] = 0;
						drinkPos[row][k][1] = 0;
					}
				}
			}
			// The barman walks along the bar at 2:1 and stops at the next stop; barmanStop tracks
			// it, each stop facing the row of the same index, and either end clamps it to 0 or 3.
			if (barmanDir == 1)
			{
				if (this.barmanPos[0] <= Layout.barmanEnds[0][0])
				{
					this.barmanPos[0] = Layout.barmanEnds[0][0];
					this.barmanPos[1] = Layout.barmanEnds[0][1];
					barmanStop = 0;
					barmanDir = 0;
				}
				else
				{
					barmanPos[0] = (int) (barmanPos[0] - (step << 1));
					barmanPos[1] = (int) (barmanPos[1] - step);
				}
				// One press walks to the next stop: going up from stop k ends once x passes
				// barmanStops[k - 1].
				if (barmanStop == 1 && this.barmanPos[0] <= Layout.barmanStops[barmanStop - 1])
				{
					barmanDir = 0;
					barmanStop = 0;
				}
				else if (barmanStop == 2 && this.barmanPos[0] <= Layout.barmanStops[barmanStop - 1])
				{
					barmanDir = 0;
					barmanStop = 1;
				}
				else if (barmanStop == 3 && this.barmanPos[0] <= Layout.barmanStops[barmanStop - 1])
				{
					barmanDir = 0;
					barmanStop = 2;
				}
			}
			else if (barmanDir == -1)
			{
				if (this.barmanPos[0] >= Layout.barmanEnds[1][0])
				{
					this.barmanPos[0] = Layout.barmanEnds[1][0];
					this.barmanPos[1] = Layout.barmanEnds[1][1];
					barmanStop = 3;
					barmanDir = 0;
				}
				else
				{
					barmanPos[0] = (int) (barmanPos[0] + (step << 1));
					barmanPos[1] = (int) (barmanPos[1] + step);
				}
				if (barmanStop == 0 && this.barmanPos[0] >= Layout.barmanStops[barmanStop + 1])
				{
					barmanDir = 0;
					barmanStop = 1;
				}
				else if (barmanStop == 1 && this.barmanPos[0] >= Layout.barmanStops[barmanStop + 1])
				{
					barmanDir = 0;
					barmanStop = 2;
				}
				else if (barmanStop == 2 && this.barmanPos[0] >= Layout.barmanStops[barmanStop + 1])
				{
					barmanDir = 0;
					barmanStop = 3;
				}
			}
			// Walk frames 0, 1, 2, 1 every 150 ms. Standing shows frame 1 and zeroes walkTimer, so
			// the next walk changes frame at once.
			if (barmanDir != 0)
			{
				if (walkTimer > 0)
				{
					walkTimer = (int) (walkTimer - delta);
				}
				else
				{
					walkTimer = 150;
					barmanSwap = !barmanSwap;
					if (barmanSwap)
					{
						barmanFacing = !barmanFacing;
						animFrame = 1;
					}
					else if (barmanFacing)
					{
						animFrame = 0;
					}
					else
					{
						animFrame = 2;
					}
				}
			}
			else
			{
				animFrame = 1;
				walkTimer = 0;
			}
			// A walking customer moves for two 150 ms frames, then stands in frame 1 for 3 s
			// before walking on, unless marked; customers therefore reach the counter in bursts.
			for (int row = 0; row < 4; row++)
			{
				for (int k = 0; k < 3; k++)
				{
					if (customerPresent[row][k])
					{
						if (customerWalking[row][k])
						{
							if (customerTimer[row][k] > 0)
							{
								customerTimer[row][k] = (int) (customerTimer[row][k] - delta);
							}
							else
							{
								customerTimer[row][k] = 150;
								customerWalkPhase[row][k] = !customerWalkPhase[row][k];
								if (customerWalkPhase[row][k])
								{
									customerStepForward[row][k] = !customerStepForward[row][k];
									customerFrame[row][k] = 1;
									customerTimer[row][k] = 3000;
									customerWalking[row][k] = false;
								}
								else if (customerStepForward[row][k])
								{
									customerFrame[row][k] = 0;
								}
								else
								{
									customerFrame[row][k] = 2;
								}
							}
						}
						else if (customerTimer[row][k] > 0)
						{
							customerTimer[row][k] = (int) (customerTimer[row][k] - delta);
						}
						else
						{
							customerFrame[row][k] = 1;
							if (customerMark[row][k] == 0)
							{
								customerWalking[row][k] = true;
							}
							customerTimer[row][k] = 150;
						}
					}
				}
			}
			setDigits(barmanScore, barmanTimeLeft);
			return;
		}
		if (nextEventTimer > 0)
		{
			nextEventTimer = (int) (nextEventTimer - delta);
			return;
		}
		// Result after a 3 s pause. A result under half the target also sets barmanScore to 0, so
		// handleInput adds nothing.
		if (barmanScore >= targetValue)
		{
			failCount = 0;
			resultState = 3;
			setDigits(barmanScore, barmanTimeLeft);
		}
		else if (barmanScore < targetValue >> 1)
		{
			barmanScore = 0;
			failCount++;
			resultState = 1;
		}
		else
		{
			failCount = 0;
			resultState = 2;
		}
		setDigits(barmanScore, barmanTimeLeft);
		nextEventTimer = 3000;
		keyState = 16;
	}

	/**
	 * Draws the barman first, then for each row its drinks (sliding full 30 + type, breaking 62 +
	 * frame, otherwise 58 + type) and its customers with a blinking mark above them (64 unserved,
	 * 65 served), then one icon per life at the top left.
	 */
	private void drawBarman(Graphics graphics)
	{
		graphics.drawImage(backgroundImage, 0, 0, 20);
		spriteSheet.drawSprite(graphics, playerFrame + animFrame, 0, barmanPos[0] >> 10, barmanPos[1] >> 10);
		for (int row = 0; row < 4; row++)
		{
			for (int k = 0; k < 3; k++)
			{
				if (drinkUsed[row][k])
				{
					if (drinkStage[row][k] == 1)
					{
						spriteSheet.drawSprite(graphics, 30 + drinkType[row][k], 0, drinkPos[row][k][0] >> 10, drinkPos[row][k][1] >> 10);
					}
					else if (drinkStage[row][k] == 3)
					{
						spriteSheet.drawSprite(graphics, 62 + breakFrame[row], 0, drinkPos[row][k][0] >> 10, drinkPos[row][k][1] >> 10);
					}
					else
					{
						spriteSheet.drawSprite(graphics, 58 + drinkType[row][k], 0, drinkPos[row][k][0] >> 10, drinkPos[row][k][1] >> 10);
					}
				}
			}
			for (int k = 0; k < 3; k++)
			{
				if (customerPresent[row][k])
				{
					spriteSheet.drawSprite(graphics, customerFrames[customerKind[row][k]] + customerFrame[row][k], 0, customerPos[row][k][0] >> 10, customerPos[row][k][1] >> 10);
					if (blinkOnFlag)
					{
						if (customerMark[row][k] == 1)
						{
							spriteSheet.drawSprite(graphics, 64, 0, customerPos[row][k][0] >> 10, (customerPos[row][k][1] >> 10) - spriteSheet.spriteSize(0, 64, 1) - 3);
						}
						if (customerMark[row][k] == 2)
						{
							spriteSheet.drawSprite(graphics, 65, 0, customerPos[row][k][0] >> 10, (customerPos[row][k][1] >> 10) - spriteSheet.spriteSize(0, 65, 1) - 3);
						}
					}
				}
			}
		}
		if (livesLeft >= 1)
		{
			spriteSheet.drawSprite(graphics, 66, 0, 0, 0);
		}
		if (livesLeft >= 2)
		{
			spriteSheet.drawSprite(graphics, 66, 0, spriteSheet.spriteSize(0, 66, 0), 0);
		}
		if (livesLeft >= 3)
		{
			spriteSheet.drawSprite(graphics, 66, 0, spriteSheet.spriteSize(0, 66, 0) << 1, 0);
		}
		spriteSheet.drawSprite(graphics, 11, 1, 0, backgroundImage.getHeight());
		spriteSheet.drawSprite(graphics, 66 + chosenCharacter - 1, 1, 0, viewHeight - spriteSheet.spriteSize(1, 66 + chosenCharacter - 1, 1));
		drawScoreAndTime(graphics, barmanTimeLeft, blinkToggle);
		if (resultState == -1)
		{
			drawDialog(graphics, rulesTitle, gameRules[3], 0);
			return;
		}
		if (showingPopup)
		{
			drawConfirm(graphics);
		}
	}

	/**
	 * A black screen with the loading text in a framed box at its centre.
	 */
	private void drawLoading(Graphics graphics)
	{
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, viewHeight);
		graphics.setColor(9503062);
		graphics.fillRect((screenWidth >> 1) - (spriteSheet.stringWidth(loadingText) >> 1) - 3, (viewHeight >> 1) - (lineHeight >> 1) - 2, spriteSheet.stringWidth(loadingText) + 6, lineHeight + 4);
		graphics.setColor(12327018);
		graphics.drawRect((screenWidth >> 1) - (spriteSheet.stringWidth(loadingText) >> 1) - 3, (viewHeight >> 1) - (lineHeight >> 1) - 2, spriteSheet.stringWidth(loadingText) + 6, lineHeight + 4);
		spriteSheet.drawString(graphics, (screenWidth >> 1) - (spriteSheet.stringWidth(loadingText) >> 1), (viewHeight >> 1) - (lineHeight >> 1), uiSprites, loadingText, true);
	}

	/**
	 * Drops the cached images; each loader calls this before creating its own.
	 */
	public final void clearImages()
	{
		imageCache.clear();
	}
}
