/*
 * Runs a ski-jumping game screen: it reads hills and jumpers from bundled resources, plays
 * training or a championship of qualification and two scored rounds per hill, simulates the
 * computer jumpers and steps the physics of each human jump, drawing everything into a 101 × 80
 * buffer. SkiJumpLoop advances the game logic about every 65 ms and repaints. AnimationThread
 * ticks every 50 ms for the start lights, power bar, random lean and wind, and performs the full
 * reset that start() requests. Key handlers move gameState between the overview, jumper list,
 * start lights, jump, results and standings. Threads and key handlers coordinate through the busy
 * flag set by lockUpdates and cleared by unlockUpdates, and hill records and unlocks persist in a
 * record store through loadRecords and saveRecords.
 */
import game.framework.GameMidlet;
import game.framework.GameUtils;
import game.framework.SplashCanvas;
import game.framework.SpriteWrapper;

import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Both worker threads reach this canvas's private fields directly through their canvas reference,
 * so the fields below can change from the loop thread, the animation thread or a key callback on
 * the UI thread.
 */
public class SkiJumpCanvas extends SplashCanvas implements Runnable {

	/**
	 * Holds one of the STATE_ values; it is static so the nested thread classes test it
	 * unqualified, and key handlers, SkiJumpLoop and AnimationThread all write it.
	 */
	public static int gameState = 0; // game status

	private static final int STATE_OVERVIEW = 1; // hill overview
	private static final int STATE_UNUSED = 2; // never used
	private static final int STATE_INTRO = 3; // start lights before the jump
	private static final int STATE_JUMP = 4; // inrun, flight and landing
	private static final int STATE_RESULTS = 5; // results list after a jump
	private static final int STATE_STANDINGS = 6; // overall classification
	private static final int STATE_JUMPERS = 7; // list of jumpers in the round

	/**
	 * Set by loadSplash; no branch in the key handlers or paint matches it, so nothing
	 * game-related runs until a reset sets the overview.
	 */
	private static final int STATE_NONE = 0; // none

	/**
	 * Indexes roundNames and picks the loop's per-round logic. A championship goes qualification,
	 * first, second, then back to qualification for the next hill; outside a championship it stays
	 * at training.
	 */
	private int round = 0; // round number 0 is training

	private static final int ROUND_TRAINING = 0;
	private static final int ROUND_QUALIFY = 1;
	private static final int ROUND_FIRST = 2;
	private static final int ROUND_SECOND = 3;

	// the hill
	private Image overviewImage; // the hill overview

	// worker threads
	private SkiJumpLoop loopThread;
	private AnimationThread animationThread;

	// sprite images for the jumper
	private Image jumperImage;
	private SpriteWrapper jumperSprite;

	// sprite for the alternate jumper poses
	private SpriteWrapper jumperAltSprite;

	// skis during the flight
	private SpriteWrapper leftSkiSprite;
	private SpriteWrapper rightSkiSprite;
	private Image jumperAltImage;
	private Image spareImage;

	private int spareCounter;
	private int cameraX; // camera position on the hill
	private int cameraY;
	private int spareX;
	private int spareY;

	// hill profile
	private int groundScreenY; // screen row below which the ground is filled
	/**
	 * Index of the first segment whose slope is -1; the segments before it form the inrun.
	 */
	private int firstMarkerIndex; // index of end of the inrun
	/**
	 * Each value is the high nibble of a hill byte minus 2. An ordinary segment with slope s spans
	 * 40 - 5s pixels across and 5s down; -1 marks the takeoff table and -2 the finish area.
	 */
	private byte[] profileSlopes; // slope values for each segment
	/**
	 * Low nibble of each hill byte, 0 to 15; paint shifts a segment's two edge lines by it and
	 * uses it as the half-length of distance markers.
	 */
	private byte[] profileHeights; // height values for each segment
	private short[][] cloudPositions; // random cloud positions

	private int[] jumpTable = { 0, 0, 0, 8, 18, 31, 45, 59 };

	private Image treeImage;
	private int segmentHeight; // height of the segment
	private int screenX; // running position while drawing the hill
	private int screenY;
	private int segmentWidth; // width of the segment

	// images
	private Image skyImage; // sky background image
	private Image takeoffTableImage; // takeoff table image
	private Image boothImage; // start booth image
	private Image leftSkiImage; // ski images
	private Image rightSkiImage;
	public Image[] flagImages; // flag images for competitors
	private Image topImage; // start screen image

	/**
	 * Set in loadHill six segments before the end of the profile, three before landingIndex.
	 */
	private int kPointIndex; // index of the red marker segment
	/**
	 * In meters at 2 hill pixels per meter: half the summed run of the segments strictly between
	 * the takeoff marker and kPointIndex. Scoring and simulated distances scale from it.
	 */
	private int hillPoint; // hill size used for scoring
	/**
	 * Three segments before the last; once currentSegment reaches it the loop treats the jumper as
	 * being in the outrun.
	 */
	private int landingIndex; // index of the blue marker segment
	/**
	 * Sum of 40 - 5·slope over every segment; the loop stops the camera once its right edge passes
	 * hillLength - 68.
	 */
	private int hillLength; // total length of the hill

	private Image finishImage; // finish area image

	/**
	 * distanceCm, heightCm, takeoffDistance and takeoffY hold hill pixels ×100.
	 */
	private static final int POSITION_SCALE = 100; // position scale factor

	/**
	 * Starts each jump at 1100; paint and the loop divide it by 100 to get a hill pixel x.
	 */
	private int distanceCm; // jumper position along the hill
	/**
	 * Hill pixels ×100 with y growing downward, so smaller values are higher; touchdown happens
	 * when heightCm / 100 passes the ground y from yAtDistance.
	 */
	private int heightCm; // jumper height

	/**
	 * Advance in ×100 units per 75 ms: distanceCm grows by speed × frameElapsed / 75, so speed 150
	 * over a 65 ms frame moves 130 units, 1.3 pixels.
	 */
	private int speed; // horizontal speed

	/**
	 * Added to heightCm each flight frame, so negative values move the jumper up. Takeoff sets it
	 * to about -2.5 × powerBar.
	 */
	private int verticalVelocity; // vertical speed
	/**
	 * Source of speed on the inrun and outrun, where speed is jumpSpeedTable[slope] percent of it.
	 * Starts each jump at 200 and is capped at 450 once past takeoffDistance.
	 */
	private int takeoffPower;
	/**
	 * True on the inrun and again after touchdown; false only in the air, which switches key
	 * handling to lean control.
	 */
	private boolean onRamp; // jumper touches the ground

	/**
	 * Percent of takeoffPower that becomes speed, indexed by slope 0 to 5; slope 3 with power 200
	 * gives 86 × 200 / 100 = 172.
	 */
	private int[] jumpSpeedTable = { 100, 99, 95, 86, 71, 51 };

	private int[] jumpAngleTable = { 0, 14, 32, 51, 71, 86 };
	/**
	 * Rises by 3 per animation tick while the jump key is held and wraps from 75 to 0; -100 marks
	 * a takeoff missed when autoTakeoff does not apply. paint uses it as the visible width of the
	 * bar image.
	 */
	private int powerBar; // takeoff power

	/**
	 * Set by a fire press inside the jump window; the release in keyReleased starts the flight
	 * only while it is set.
	 */
	private boolean jumpPressed; // jump key held down

	private Image barImage; // takeoff power bar image
	/**
	 * 0 to 7, wrapping; selects the push in windXTable and windYTable and the arrow frame. Index 1
	 * pushes nothing.
	 */
	private int windIndex; // index of current wind

	private SpriteWrapper arrowSprite; // wind arrow sprite
	private Image arrowImage; // wind arrow image
	private long startTime; // frame start time

	/**
	 * The next loop pass takes frameTime - startTime as the work time and sleeps the rest of 65
	 * ms.
	 */
	private long frameTime; // frame end time
	/**
	 * Milliseconds the loop's motion formulas assume; they all scale by frameElapsed / 75, and a
	 * pass shorter than 65 ms counts as 65.
	 */
	private long frameElapsed; // elapsed frame time
	/**
	 * Lean position 0 to 6, moved by left/right keys and by random drift; the flight compares it
	 * with jumpStage, and any gap slows the jumper.
	 */
	private int balanceOffset; // jumper lean in the air

	/**
	 * Set on a crashed landing; costs every judge 100 and blocks a record.
	 */
	private boolean fell; // fall flag

	/**
	 * Subtracted from distanceCm on each animation tick in flight, indexed by windIndex.
	 */
	private int[] windXTable = { 3, 0, 3, 6, 9, 12, 9, 6 }; // wind push back

	/**
	 * Added to heightCm on each flight tick, and subtracted from simulated distances.
	 */
	private int[] windYTable = { 3, 0, 3, 6, 9, 12, 9, 6 }; // wind push down
	/**
	 * Where the jump window closes; the inrun forces a takeoff just past it, and jumpDistance
	 * counts from it.
	 */
	private int takeoffDistance; // position of the end of the inrun

	private int takeoffY; // height of the end of the inrun

	/**
	 * ×100 pixel units from takeoffDistance plus 1000; at 200 per meter, 19000 reads as 95.0 m and
	 * jumperDistances stores it / 20 as 950 tenths.
	 */
	private int jumpDistance; // current jump distance
	private int spareValue2;

	/**
	 * A broken-off flight keeps the skis hidden and can still stand on landing; cleared at
	 * touchdown.
	 */
	private boolean jumpCancelled; // set when the flight is broken off

	/**
	 * Counts animation ticks on the start lights: fire is accepted above 40 and the jumper is
	 * timed out at 160.
	 */
	private int frameCounter; // start light timer

	private Image notesImage; // results list image
	private int spareIndex;

	/**
	 * Computed at takeoff as 2 × speed - 200 and shown as speedKmh × 7 / 32.
	 */
	private int speedKmh; // takeoff speed in km/h
	private int spareTotal;

	/**
	 * Top of the power bar and the value fullPower uses; each jump starts with takeoffPower
	 * POWER_MAX + 125.
	 */
	private static final int POWER_MAX = 75;

	/**
	 * Exclusion flag between the loop, the animation thread and key handlers: the loop skips a
	 * pass while it is set and keyRepeated ignores input.
	 */
	private volatile boolean busy; // updates locked
	private final Object updatesLock = new Object(); // makes the wait for busy and its take one step

	/**
	 * Set once the flight is over; the results key also needs landingFrames above 6.
	 */
	private boolean landed; // land flag
	public String[] hillNames; // names of hills

	private String[] jumperNames; // names of all jumpers
	private boolean[] humanJumpers; // set for human players
	/**
	 * In tenths of a meter, with -1 meaning not jumped yet this round.
	 */
	private int[] jumperDistances; // current distance for each jumper

	/**
	 * A permutation of jumper indices rebuilt by sortStandings; index 0 is first place.
	 */
	private int[] standingOrder; // list of jumpers in standings order

	/**
	 * Start order for the first and second rounds, a snapshot of standingOrder when a round
	 * closes; countdown reads it from the back so the leader starts last.
	 */
	private int[] savedOrder; // backup of standings
	private int spareCount2;

	/**
	 * Tenths of a point, shown as points / 10 and points % 10.
	 */
	private int[] jumperPoints; // current points for each jumper
	/**
	 * Accumulates over the hills of a championship from pointsTable; sortStandings orders by it
	 * only in STATE_STANDINGS.
	 */
	private int[] pointsTotal; // world cup points - 1st = 100pts

	/**
	 * Number of human players; the reset places them in jumper slots 84, 83 and downward.
	 */
	private int playerCount;
	/**
	 * Zero-based index into countryNames and the flag strip; the jumper file stores it one-based.
	 */
	private byte[] jumperCountries; // country of each jumper

	/**
	 * Its length sets how many frames loadImageStrip cuts from flags.png, so entries and flag
	 * frames must stay in the same order.
	 */
	public static final String[] countryNames = { GameUtils.localize("Polska"), // Poland
			GameUtils.localize("Niemcy"), // Germany
			GameUtils.localize("Austria"), // Austria
			GameUtils.localize("Finlandia"), // Finland
			GameUtils.localize("Slowenia"), // Slovenia
			GameUtils.localize("Norwegia"), // Norway
			GameUtils.localize("Japonia"), // Japan
			GameUtils.localize("Czechy"), // Czech Republic
			GameUtils.localize("Szwajcaria"), // Switzerland
			GameUtils.localize("Wlochy"), // Italy
			GameUtils.localize("USA"), // USA
			GameUtils.localize("Rosja"), // Russia
			GameUtils.localize("Estonia"), // Estonia
			GameUtils.localize("Szwecja"), // Sweden
			GameUtils.localize("Francja"), // France
			GameUtils.localize("Slowacja"), // Slovakia
			GameUtils.localize("Holandia") // Netherlands
	};

	private int hillIndex; // current hill
	/**
	 * Read from the first byte of skocznie.dat; the last hill is selectable only once
	 * lastHillUnlocked is set.
	 */
	public int hillCount;

	private int jumperCount;
	/**
	 * Index of the jumper being shown or simulated; in rounds one and two it comes from
	 * savedOrder[countdown], not from counting up.
	 */
	private int currentJumper;

	/**
	 * Start slot for the first and second rounds, counted down once per loop pass from 50 or 30;
	 * going below zero closes the round.
	 */
	private int countdown; // remaining jumpers in the round

	/**
	 * First rank drawn by drawRankings; handleNavigation wraps it modulo listLimit.
	 */
	private int listScroll; // list scroll position

	/**
	 * Twice the gap between balanceOffset and jumpStage; subtracted from speed each loop pass and
	 * added to balanceSum each animation tick.
	 */
	private int balanceDelta; // speed lost by a bad lean

	/**
	 * Assist switch; like the four below it takes effect only outside a championship and can only
	 * be set once its bit in optionBits is on.
	 */
	private boolean autoTakeoff;

	private boolean fullPower;

	private boolean noWind;

	private boolean safeLanding;

	private boolean perfectPosition;

	/**
	 * Indexed by the ROUND_ constants, so their order must match.
	 */
	private String[] roundNames = { GameUtils.localize("Trening"), // Training
			GameUtils.localize("Eliminacje"), // Qualify
			GameUtils.localize("Seria I"), // First Round
			GameUtils.localize("Seria II") // Second Round
	};

	/**
	 * Set only by computeJumpScore(true); while set, further scoring calls return at once and
	 * paint shows the judges.
	 */
	private boolean scoresComputed; // jump score already added

	private boolean showSpeed; // show takeoff speed

	/**
	 * Accumulates balanceDelta over flight ticks; computeJumpScore turns it into ten times the
	 * average.
	 */
	private int balanceSum; // sum of lean errors
	private int balanceSamples; // number of lean samples

	/**
	 * Tenths of a point, at most 200 each; the highest and lowest are dropped.
	 */
	private int[] judgeScores; // style scores of the five judges

	/**
	 * First judge index holding the top mark; ties keep the lower index.
	 */
	private int bestIndex; // highest judge score

	/**
	 * First judge index holding the bottom mark; ties keep the lower index.
	 */
	private int worstIndex; // lowest judge score

	private boolean spareFlag;

	byte[] soundDataA = { 2, 74, 58, 64, 4, 0, 7, 28, -125, -127, 0 };

	byte[] soundDataB = { 2, 74, 58, 64, 4, 0, 3, 28, 0 };

	Sound jumpSound;

	Sound landSound;

	private Image spareImage2;
	private Image spareImage3;

	// timer for new record
	private int newRecordTimer;

	/**
	 * Hill records in tenths of a meter, matching jumperDistances; saved as two 7-bit bytes each.
	 */
	public int[] bestScores; // array of hill records
	/**
	 * Record holder per hill, written together with bestScores.
	 */
	public String[] bestNames; // names for hill records

	private static final String recordStoreName = "data"; // record store name
	/**
	 * Set when a new record is made; the results key writes the store and clears it.
	 */
	private boolean recordDirty; // records need to be saved

	private Image titleImage;
	/**
	 * When set the assist switches have no effect, left/right do not change hill, and records
	 * count regardless of options.
	 */
	public boolean championship;

	// world cup points for places 1 to 30
	private byte[] pointsTable = { 100, 80, 60, 50, 45, 40, 36, 32, 29, 26, 24,
			22, 20, 18, 16, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1 };

	/**
	 * Lets the first loop pass in the jumper list keep currentJumper instead of advancing it.
	 */
	private boolean skipAdvance; // flag to skip next up

	/**
	 * Stops the loop from advancing the jumper list until the human presses fire.
	 */
	private boolean waitingForPlayer; // waiting for the player to jump

	/**
	 * Makes paint draw the wait box outside a jump; the loop clears it after each repaint.
	 */
	private boolean showWait; // flag set to show wait image

	/**
	 * Set by start(); AnimationThread performs the reset and releases the lock start() took.
	 */
	private boolean needsReset; // flag set to reset game

	/**
	 * The loop skips its pass while this is set.
	 */
	private boolean paused;

	/**
	 * Bits 1, 2, 4, 8 and 16 unlock the five options of applyOptions in order; 31 unlocks all of
	 * them.
	 */
	public int optionBits; // unlocked options
	private boolean rankingReady;

	/**
	 * Modulus for list scrolling: 85, 50 or 30 depending on the round.
	 */
	private int listLimit; // number of list entries

	private boolean endFlag;

	/**
	 * Stored as the final byte of the record; widens the hill selection range by one.
	 */
	private boolean lastHillUnlocked; // last hill unlocked

	/**
	 * Values 0 to 12 are jumperSprite frames; 13 and above select jumperAltSprite frame pose - 13.
	 */
	private int pose; // jumper animation frame

	/**
	 * Makes paint draw only the end box; restartRound clears it.
	 */
	private boolean finished; // championship over

	/**
	 * Guards against drawing the wait box while another paint is already drawing it.
	 */
	private boolean waitDrawn; // set while waiting overlay drawn

	/**
	 * 0 until touchdown, then counted from 1 up to 7 by the animation thread; the results key
	 * needs more than 6.
	 */
	private int landingFrames; // frames since landing
	private int spareTimer;
	private int spareOffset;
	/**
	 * While set the loop skips its repaint so the results can be prepared.
	 */
	private boolean saving; // stop painting while results are prepared

	/**
	 * Set by keyPressed while running; the loop thread calls restartRound at the top of its next
	 * pass.
	 */
	private boolean pendingReset = false;

	/**
	 * Font.getFont(0, 0, 8) is the system face, plain style, small size.
	 */
	private final Font font = Font.getFont(0, 0, 8); // small font
	static final boolean debugMode = false;

	/**
	 * Does nothing; the game runs on SkiJumpLoop and AnimationThread.
	 */
	public synchronized void run() {
	}

	/**
	 * Clears the end-of-championship box, shows the wait box and hands control to the midlet's
	 * main menu; gameState and round are left as they are.
	 */
	private void restartRound() {
		finished = false;
		showWait = true;
		((Skoki) gameMidlet).showMainMenu();
	}

	public SkiJumpCanvas(GameMidlet midlet) {
		super(midlet);
	}

	/**
	 * Reads the hill list, loads records, seeds clouds and wind, then starts both worker threads.
	 * Hills must be read before loadRecords because the record layout depends on hillCount, and
	 * the threads start last so they see initialized fields.
	 */
	public void loadSplash() throws Exception {
		super.loadSplash();
		SpriteWrapper.initBuffer();

		gameState = STATE_NONE;
		titleImage = Image.createImage("/tytul.png");

		// skocznie.dat holds a count byte, then per hill a length byte followed by the name bytes;
		// each name also names the hill's own .dat resource.
		DataInputStream in = new DataInputStream(getClass()
				.getResourceAsStream("/skocznie.dat"));

		// number of hills
		hillCount = in.read();

		hillNames = new String[hillCount];

		// read hill names
		for (int i = 0; i < hillCount; i++) {

			byte nameBytes[] = new byte[in.read()];

			in.readFully(nameBytes);
			hillNames[i] = new String(nameBytes);
		} 
		in.close();

		// load saved records from rms
		loadRecords();

		playerCount = 1;

		paused = false;

		judgeScores = new int[5];

		cloudPositions = new short[100][2];

		for (int i = 0; i < cloudPositions.length; i++) {
			// x is 10 to 755 in steps of 5 and y is 10 to 64; draws of 20 and 7 give (110, 17).
			cloudPositions[i][0] = (short) ((GameUtils.nextPositiveRandom() % 150) * 5 + 10);
			cloudPositions[i][1] = (short) ((GameUtils.nextPositiveRandom() % 55) + 10);
		}

		windIndex = GameUtils.nextPositiveRandom() % 8; // randomize wind
		pose = 0;
		autoTakeoff = false; // clear options
		fullPower = false;
		noWind = false;
		safeLanding = false;
		perfectPosition = false;
		waitDrawn = false;

		loopThread = new SkiJumpLoop(this);
		animationThread = new AnimationThread(this);
		// Equal start and end times make the first frameElapsed 0, so the loop's first pass sleeps
		// a full 65 ms.
		startTime = System.currentTimeMillis();
		frameTime = startTime;
		loopThread.start();
		animationThread.start();
	}

	/**
	 * Creates the wind arrow sprite and appends it as a layer after releaseRoundImages cleared the
	 * layers. On an IOException arrowSprite is left as it was, and AnimationThread checks it for
	 * null before setting frames.
	 */
	private void loadArrow() {
		try {

			arrowImage = Image.createImage("/arrow.png");

			arrowSprite = new SpriteWrapper(arrowImage, arrowImage, 81, 0, 8);

			// append sprite and set wind index
			SpriteWrapper.appendLayer(arrowSprite);
			arrowSprite.setFrame(windIndex);
		} catch (IOException e) {
		}
	}

	/**
	 * Appends right ski, jumper, alternate jumper and left ski layers. Each sprite starts at (-16,
	 * -16), the spot the loop uses to hide a sprite. Load errors are swallowed, leaving later
	 * sprites null.
	 */
	private void loadJumperImages() {
		try {
			rightSkiImage = Image.createImage("/pnarta.png");

			rightSkiSprite = new SpriteWrapper(rightSkiImage, null, -16, -16, 6);
			SpriteWrapper.appendLayer(rightSkiSprite);
			jumperImage = Image.createImage("/skoczek.png");

			jumperSprite = new SpriteWrapper(jumperImage, null, -16, -16, 13);
			pose = 5;
			SpriteWrapper.appendLayer(jumperSprite);
			jumperAltImage = Image.createImage("/skoczek2.png");

			jumperAltSprite = new SpriteWrapper(jumperAltImage, null, -16, -16, 6);
			pose = 0;
			SpriteWrapper.appendLayer(jumperAltSprite);
			leftSkiImage = Image.createImage("/lnarta.png");

			leftSkiSprite = new SpriteWrapper(leftSkiImage, null, -16, -16, 6);
			SpriteWrapper.appendLayer(leftSkiSprite);
		} catch (IOException | IllegalArgumentException e) {
		}
	}

	/**
	 * Record layout: 2·hillCount bytes of scores as high and low 7-bit halves, then per hill a
	 * name length byte and the name bytes, then the optionBits byte and 1 if the last hill is
	 * unlocked. Example: 950 is stored as 7 and 54, since (7 << 7) + 54 = 950.
	 */
	private void loadRecords() {
		// i starts past the score block and walks the name section.
		int i = hillCount * 2;
		bestScores = null;

		// create array for hill records
		bestScores = new int[hillCount];
		bestNames = null;

		// create array for record holders
		bestNames = new String[hillCount];

		try {
			byte[] record = GameUtils.loadRecord(recordStoreName);

			// Here bestNames holds null entries, so saveRecords throws on the first name and the
			// catch below resets the arrays and writes the defaults.
			if (record == null) {
				// no records yet
				saveRecords();
			} else {
				for (int j = 0; j < hillCount; j++) {
					bestScores[j] = (record[2 * j] << 7) + record[2 * j + 1];
					byte nameLength = record[i++];
					byte[] nameBytes = new byte[nameLength];
					for (int k = 0; k < nameLength; k++) {
						nameBytes[k] = record[i + k];
					}
					i += nameLength;
					bestNames[j] = new String(nameBytes);
				}
				optionBits = record[i];
				lastHillUnlocked = false;
				if (record[i + 1] == 1) {
					lastHillUnlocked = true;
				}
				record = null;
			}
		} catch (Exception e) {
			// Any malformed record lands here: arrays are cleared so saveRecords rebuilds zero
			// scores and default names, and the options lock again.
			bestScores = null;
			bestNames = null;
			optionBits = 0;
			lastHillUnlocked = false;
			saveRecords();
		}
	}

	/**
	 * Builds the layout loadRecords reads; missing arrays become zero scores and localized default
	 * names. The buffer is sized from String.length and filled from getBytes, so names must encode
	 * one byte per character.
	 */
	private void saveRecords() {

		if (bestScores == null) {
			bestScores = new int[hillCount];

		}
		if (bestNames == null) {
			bestNames = new String[hillCount];

			for (int i = 0; i < hillCount; i++) {
				bestNames[i] = GameUtils.localize("Gracz") + " 1";
			}
		}
		int offset = hillCount * 2;

		int i = 0;
		for (int j = 0; j < hillCount; j++) {
			i += bestNames[j].length() + 1;
		}
		// Two bytes per score, a length byte plus the name per hill, and two trailing bytes; two
		// hills with 5- and 7-character names need 4 + 14 + 2 = 20 bytes.
		byte[] record = new byte[2 * hillCount + i + 2];

		for (int k = 0; k < hillCount; k++) {

			// write best score to buffer
			record[2 * k + 1] = (byte) (bestScores[k] & 0x7f);
			// The two halves round-trip only for scores up to 16383.
			record[2 * k] = (byte) (bestScores[k] >> 7);

			// write name length to buffer
			byte nameLength = (byte) bestNames[k].length();
			record[offset++] = nameLength;
			byte[] nameBytes = bestNames[k].getBytes();

			// write name to buffer
			for (int j = 0; j < nameLength; j++) {
				record[offset + j] = nameBytes[j];
			}
			offset += nameLength;
		}
		record[offset] = (byte) optionBits;
		record[offset + 1] = (byte) ((!lastHillUnlocked) ? 0 : 1);

		// save data to rms
		try { GameUtils.saveRecord(recordStoreName, record); record = null; } 
		catch(Exception exception) { 
			
			// A failed write is reported and the in-memory values stay as they are.
			GameUtils.reportErrorIn(exception, "Unable to write RMS");
		}
	}

	/**
	 * Parses a hill profile and derives its marker indices, hillPoint, the takeoff window and
	 * hillLength. Any failure is swallowed, leaving fields from the previous hill or partly
	 * updated.
	 */
	private void loadHill(int hillIndex) {
		try {
			// load hill data as resource
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(
					"/" + hillNames[hillIndex] + ".dat"));
			// Format: a segment count byte followed by one packed byte per segment.
			int segmentCount = in.read(); // number of segments

			byte[] segmentBytes = new byte[segmentCount];

			profileSlopes = new byte[segmentCount];
			profileHeights = new byte[segmentCount];

			in.readFully(segmentBytes);
			in.close();

			for (int k = 0; k < segmentCount; k++) {
				// low nibble is the height, high nibble the slope
				profileHeights[k] = (byte) (segmentBytes[k] & 0xf);
				// The shift keeps the byte's sign. Example: 0x35 gives height 5 and slope 3 - 2 =
				// 1; a high nibble of 1 gives the -1 takeoff marker and 0 gives -2 for the finish.
				profileSlopes[k] = (byte) ((segmentBytes[k] >> 4) - 2);
			}

			firstMarkerIndex = 0; // -1 slope indicates end of the inrun
			// The profile must contain a -1 segment; without one the scan runs off the array and
			// the catch skips everything after.
			while (profileSlopes[firstMarkerIndex] != -1) {
				firstMarkerIndex++;
			}

			// Both indices are fixed offsets from the end of the profile.
			landingIndex = profileSlopes.length - 3;
			kPointIndex = landingIndex - 3;

			hillPoint = 0;
			// Example: 20 segments of slope 4 run 20 pixels each, 400 in all, so hillPoint is 200
			// m.
			for (int k = firstMarkerIndex + 1; k < kPointIndex; k++) {
				hillPoint += 40 - 5 * profileSlopes[k];
			}

			hillPoint /= 2;

			// Distance along the inrun where the jump window closes. It and takeoffY are kept ×100,
			// like distanceCm and heightCm.
			takeoffDistance = 6;
			// Example: an inrun of three slope-6 segments runs 10 pixels each, so takeoffDistance
			// is 6 + 30 = 36 pixels before scaling.
			for (int k = 0; k < firstMarkerIndex; k++) {
				takeoffDistance += 40 - 5 * profileSlopes[k];
			}

			// yAtDistance takes plain pixels, so it runs before both values are scaled.
			takeoffY = yAtDistance(takeoffDistance);

			takeoffY *= POSITION_SCALE;
			takeoffDistance *= POSITION_SCALE;

			// calculate length of hill
			hillLength = 0;
			// Marker segments count as 40 - 5·slope here too, 45 for -1 and 50 for -2.
			for (int k = 0; k < profileSlopes.length; k++) {
				hillLength += 40 - 5 * profileSlopes[k];
			}
		} catch (Exception exception) {
		}
	}

	/**
	 * Runs on the UI thread and switches gameState. Branches that change shared state take
	 * lockUpdates first, and repainted records whether a branch already asked for a repaint so the
	 * final one is skipped.
	 */
	public void keyPressed(int keyCode) {

		int repainted = 0;
		// defaultKey returns to the menu anywhere except during a jump. While running, the loop
		// thread does the restart between frames.
		if (keyCode == defaultKey && state != STATE_SPLASH && gameState != STATE_JUMP) {

			if (state == STATE_RUNNING) { // let the loop thread call restartRound

				pendingReset = true;
			} else {

				restartRound();
			}

			return;
		}
		if (state == STATE_RUNNING) {
			int gameAction = getGameAction(keyCode);

			if (gameState == STATE_OVERVIEW) {

				// 5 or fire
				if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {

					// Locks the loop out, then paints the wait box before the slow image release
					// and reload.
					lockUpdates();
					showWait = true;

					repaint();

					repainted = 1;
					// Round sprites go first because releaseRoundImages also clears the layer list
					// that loadArrow then refills.
					releaseRoundImages();
					releaseImages();

					loadArrow();

					listScroll = 0;

					// jumperDistances -1 marks "not jumped yet". Training and qualification reset the
					// order. The first round also clears points, and the second keeps them.
					for (int jumper = 0; jumper < standingOrder.length; jumper++) {
						jumperDistances[jumper] = -1;
						if (round < ROUND_SECOND) {
							if (round < ROUND_FIRST) {

								savedOrder[jumper] = jumper;
								standingOrder[jumper] = jumper;
							}
							jumperPoints[jumper] = 0;
						}
					}
					newRecordTimer = 0;
					scoresComputed = false;
					currentJumper = 0;
					// The loop's first pass in the list must not advance currentJumper past 0.
					skipAdvance = true;
					gameState = STATE_JUMPERS;
					// Loaded after releaseImages so the old images are gone before the new data
					// and pictures come in.
					loadHill(hillIndex);
					try {

						topImage = Image.createImage("/top.png");

						notesImage = Image.createImage("/notes.png");
						flagImages = GameUtils.loadImageStrip("/flags.png",
								countryNames.length, true);
					} catch (IOException e) {
					}
					unlockUpdates();
				} else if (!championship) {

					// Outside a championship, 4/left and 6/right pick the hill, wrapping between 0
					// and the last selectable index.
					if (keyCode != Canvas.KEY_NUM4
							&& gameAction != Canvas.LEFT) {

						if (keyCode == Canvas.KEY_NUM6
								|| gameAction == Canvas.RIGHT) {

							// The last selectable index is hillCount - 1 with the last hill
							// unlocked, otherwise hillCount - 2. Example: 6 hills still locked,
							// right at index 4 wraps to 0.
							if (hillIndex >= hillCount - 1 && lastHillUnlocked
									|| hillIndex >= hillCount - 2
									&& !lastHillUnlocked) {

								hillIndex = 0;
							} else {

								hillIndex++;
							}
						}
					} else if (hillIndex <= 0) {

						// Left at index 0 wraps to the last selectable hill.
						if (lastHillUnlocked) {

							// last hill is available
							hillIndex = hillCount - 1;
						} else {

							hillIndex = hillCount - 2;
						}
					} else {

						hillIndex--;
					}
				}
			} else if (gameState == STATE_JUMPERS) {

				// Held so the loop cannot advance currentJumper while the key is handled.
				lockUpdates();

				// humanJumpers marks human players. The start lights come up only for them.
				if (humanJumpers[currentJumper]
						&& (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE)) {

					// Clearing waitingForPlayer lets the loop resume the list after this jump.
					waitingForPlayer = false;
					frameCounter = 0;
					gameState = STATE_INTRO;
				} else {

					handleNavigation(keyCode, gameAction);
				}
				unlockUpdates();
			} else if (gameState == STATE_INTRO) {

				// Fire counts only after the lights turn green at tick 40.
				if ((keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE)
						&& frameCounter > 40) {

					lockUpdates();

					repaint();
					repainted = 1;
					releaseRoundImages();
					releaseImages();
					frameCounter = 0;
					// Resets the jump state: power 200, the jumper 11 pixels down the inrun, no
					// lean and no bar.
					takeoffPower = POWER_MAX + 125;
					scoresComputed = false;
					showSpeed = false;
					balanceSum = 0;
					balanceSamples = 0;
					landed = false;
					jumpCancelled = false;
					distanceCm = 1100;
					cameraX = 0;
					jumpDistance = 0;
					fell = false;
					onRamp = true;
					powerBar = 0;
					balanceOffset = 0;
					jumpPressed = false;
					endFlag = false;
					landingFrames = 0;
					gameState = STATE_JUMP;
					try {

						barImage = Image.createImage("/bar.png");

						finishImage = Image.createImage("/finish.png");
						boothImage = Image.createImage("/budka.png");

						takeoffTableImage = Image.createImage("/prog.png");
						skyImage = Image.createImage("/niebo.png");

						treeImage = Image.createImage("/tree.png");

					} catch (IOException e) {
					}
					loadArrow();
					// Loaded after the arrow, so the layers run arrow, right ski, jumper,
					// alternate jumper, left ski.
					loadJumperImages();
					unlockUpdates();
				}
			} else if (gameState == STATE_JUMP) {

				repainted = 1;
				// Results need a landed jumper with landingFrames past 6, so a fire press right at
				// touchdown is ignored.
				if (landed
						&& (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE)
						&& landingFrames > 6) {

					// The record store is written before the lock is taken.
					if (recordDirty) {
						saveRecords();

						recordDirty = false;
					}

					lockUpdates();
					saving = true;
					showWait = true;
					gameState = STATE_RESULTS;

					repaint();
					// serviceRepaints forces the wait box on screen before the slow release.
					serviceRepaints();

					repainted = 1;
					releaseRoundImages();
					releaseImages();
					// Returns at once when the loop already scored the jump with true; otherwise
					// adds the score now.
					computeJumpScore(false);

					sortStandings();
					listScroll = 0;
					// Scrolls the list to the current jumper's rank; standingOrder is a
					// permutation, so the scan ends.
					while (standingOrder[listScroll] != currentJumper) {
						listScroll++;
					}
					try {

						flagImages = GameUtils.loadImageStrip("/flags.png",
								countryNames.length, true);
						notesImage = Image.createImage("/notes.png");
					} catch (IOException e) {
					}
					saving = false;
					unlockUpdates();
				} else if (distanceCm <= takeoffDistance

						&& distanceCm > 2000
						&& (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE)
						&& onRamp) {

					// Inside the window, from 20 pixels down to takeoffDistance / 100, pressing
					// starts the power bar; the release starts the flight.
					jumpPressed = true;
				} else if (!onRamp) {

					// Fire in the air breaks off the flight: speed drops to two thirds, so 150
					// becomes 100, and the skis are hidden.
					if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {

						// 5 or fire
						speed <<= 1;

						speed /= 3;
						jumpCancelled = true;
						leftSkiSprite.setPosition(-16, -16);
						rightSkiSprite.setPosition(-16, -16);
					}
					// Left needs cameraX above 0 and right below 1000; balanceOffset is then
					// clamped to 0 to 6.
					if ((keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT)
							&& cameraX > 0) {

						// 4 or left

						balanceOffset--;
					}

					if ((keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT)
							&& cameraX < 1000) {

						// 6 or right
						balanceOffset++;
					}

					if (balanceOffset < 0) {

						balanceOffset = 0;
					}

					if (balanceOffset > 6) {

						balanceOffset = 6;
					}
				}
			} else if (gameState == STATE_RESULTS) {

				// Other keys scroll the results; fire goes on to the jumper list for the next
				// starter.
				if (keyCode != Canvas.KEY_NUM5 && gameAction != Canvas.FIRE) {

					handleNavigation(keyCode, gameAction);
				} else {

					// 5 or fire
					lockUpdates();
					showWait = true;

					repaint();
					repainted = 1;

					frameCounter = 0;

					scoresComputed = false;
					newRecordTimer = 0;
					releaseRoundImages();

					releaseImages();
					listScroll = 0;

					try {

						topImage = Image.createImage("/top.png");

						notesImage = Image.createImage("/notes.png");

						flagImages = GameUtils.loadImageStrip("/flags.png",
								countryNames.length, true);
					} catch (IOException e) {
					}

					gameState = STATE_JUMPERS;
					unlockUpdates();
				}
			} else if (gameState == STATE_STANDINGS) {

				if (keyCode != Canvas.KEY_NUM5 && gameAction != Canvas.FIRE) {

					handleNavigation(keyCode, gameAction);
				} else {

					// From index hillCount - 2 on, fire sets finished and returns without locking
					// or moving on.
					if (hillIndex >= hillCount - 2) {

						finished = true;
						return;
					}

					lockUpdates();
					showWait = true;

					repaint();
					repainted = 1;
					// Saved between hills so unlocks made by the loop at the standings persist.
					saveRecords();

					rankingReady = false;
					hillIndex++;

					currentJumper = 0;

					releaseImages();

					gameState = STATE_OVERVIEW;

					try {

						overviewImage = Image.createImage("/overview.png");
					} catch (IOException e) {
					}
					unlockUpdates();
				}
			}
			// Branches that did not paint still need a repaint for the key's effect.
			if (repainted == 0) {
				repaint();
			}
		}
	}

	/**
	 * Moves listScroll by 1 for up/down and 10 for left/right, wrapping modulo listLimit with a
	 * single correction, so listLimit must be at least 10. Example: listLimit 30, listScroll 25,
	 * right gives 35 - 30 = 5.
	 */
	public void handleNavigation(int keyCode, int gameAction) {
		if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {

			// 2 or up
			listScroll--;
			if (listScroll < 0) {

				listScroll += listLimit;
			}
		} else if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {

			// 8 or down
			listScroll++;
			if (listScroll >= listLimit) {

				listScroll -= listLimit;
			}
		} else if (keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT) {

			// 4 or left
			listScroll -= 10;
			if (listScroll < 0) {

				listScroll += listLimit;
			}
		} else if (keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT) {

			// 6 or right
			listScroll += 10;

			if (listScroll >= listLimit) {

				listScroll -= listLimit;
			}
		}
	}

	/**
	 * Auto-repeat adjusts the lean only while airborne and is dropped while updates are locked.
	 */
	public void keyRepeated(int keyCode) {
		if (state != STATE_RUNNING) {
			return;
		}

		if (busy) {

			return;
		}

		int gameAction = getGameAction(keyCode);

		// while flying adjust the lean
		if (!onRamp) {

			// 4 or left
			if ((keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT)
					&& cameraX > 0) {
				balanceOffset--;
			}

			// 6 or right
			if ((keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT)
					&& cameraX < 1000) {

				balanceOffset++;
			}

			if (balanceOffset < 0) {
				balanceOffset = 0;
			}
			if (balanceOffset > 6) {

				balanceOffset = 6;
			}
		}
	}

	/**
	 * Releasing fire inside the window while jumpPressed is set launches the jumper with the
	 * current powerBar.
	 */
	public void keyReleased(int keyCode) {

		int gameAction = 0;
		if (state != STATE_RUNNING) {
			return;
		}

		gameAction = getGameAction(keyCode);

		// releasing the key on the inrun starts the jump
		if (jumpPressed && gameState == STATE_JUMP && distanceCm <= takeoffDistance
				&& (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE)) {

			jumpPressed = false;
			onRamp = false;

			if (fullPower && !championship) {

				powerBar = POWER_MAX;
			}

			// About -2.5 × powerBar: powerBar 60 gives -(30 + 120) = -150.
			verticalVelocity = -((powerBar >> 1) + (powerBar << 1));
			// Speed loses a quarter of the power shortfall; powerBar 60 costs (75 - 60) >> 2 = 3.
			speed -= ((POWER_MAX - powerBar) >> 2);
			speedKmh = (speed << 1) - 200;
			pose = 6;
		}
	}

	/**
	 * Piecewise width: 10 from -309 to 19, 10 + value / 20 from 20 to 249 (100 gives 15), and 22
	 * otherwise, including -310 and below.
	 */
	private int indicatorWidth(int windIndex) {

		if (windIndex < 20 && windIndex > -310) {

			return 10;
		}
		if (windIndex < 250 && windIndex >= 20) {

			return 10 + (windIndex / 20);
		} else {
			return 22;
		}
	}

	/**
	 * Draws into SpriteWrapper's buffer clipped to the 101 × 80 screen and flushes it at the end;
	 * overlay branches flush and return early.
	 */
	public void paint(Graphics g) {
		super.paint(g);
		if (state == STATE_SPLASH) {
			return;

		}
		Graphics g2 = SpriteWrapper.getBufferGraphics(g);
		g2.setClip(0, 0, 101, 80);

		if (state == STATE_DONE) {

			g2.setColor(0xffffff);
			g2.fillRect(0, 0, 101, 80);
			g2.drawImage(titleImage, 50, 40, Graphics.HCENTER | Graphics.VCENTER);
		} else if (state == STATE_RUNNING) {

			g2.setFont(font);

			// end of the championship
			if (finished) {

				g2.setColor(0x6f6f6f);
				// A grey copy offset 3 pixels right and down gives the box its shadow.
				g2.fillRoundRect(13, 40 - (3 * font.getHeight()) / 2 + 3, 81, 3 * font.getHeight(), 2, 2);

				g2.setColor(0xefefef);
				g2.fillRoundRect(10, 40 - (3 * font.getHeight()) / 2, 81, 3 * font.getHeight(), 2, 2);

				g2.setColor(0x000000);
				g2.drawRoundRect(10, 40 - (3 * font.getHeight()) / 2, 81,

						3 * font.getHeight(), 2, 2);

				g2.drawString(GameUtils.localize("Koniec"),

						50, 40 - font.getHeight(),

						Graphics.HCENTER | Graphics.TOP);
				g2.drawString(GameUtils.localize("Mistrzostw"),
						50, 40, Graphics.HCENTER | Graphics.TOP);
				SpriteWrapper.flushBuffer();
				return;
			}
			// During a jump the wait box is skipped so flight frames keep drawing.
			if ((showWait || busy) && gameState != STATE_JUMP) {

				// waitDrawn is set only inside this block, so this return happens when another
				// paint is drawing the box.
				if (waitDrawn) {
					return;
				}

				waitDrawn = true;
				g2.setColor(0x6f6f6f);
				g2.fillRoundRect(8, 40 - font.getHeight() + 3, 91, 2 * font.getHeight(), 2, 2);

				g2.setColor(0xefefef);
				g2.fillRoundRect(5, 40 - font.getHeight(), 91, 2 * font.getHeight(), 2, 2);

				g2.setColor(0x000000);
				g2.drawRoundRect(5, 40 - font.getHeight(), 91, 2 * font.getHeight(), 2, 2);
				g2.drawString(GameUtils.localize("ProszeCzekac"), 50, 40 - font.getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
				waitDrawn = false;
				SpriteWrapper.flushBuffer();
				return;
			} else {
				g2.setColor(0xffffff);
				g2.fillRect(0, 0, 101, 80);

				if (gameState == STATE_OVERVIEW) {

					g2.setColor(0xffffff);
					g2.drawImage(overviewImage, 50, 40, Graphics.HCENTER | Graphics.VCENTER);
					g2.drawString(hillNames[hillIndex], 50, 40 - font.getHeight(), Graphics.HCENTER | Graphics.TOP);
					g2.drawString(roundNames[round], 50, 40, Graphics.HCENTER | Graphics.TOP);
					// hill selection arrows
					if (round == ROUND_TRAINING) {
						// Round is training only outside a championship, which is also where
						// left/right change hill, so the arrows appear just then.
						g2.setClip(4, 35, 5, 10);

						g2.drawLine(4, 40, 9, 35);

						g2.drawLine(4, 40, 9, 45);
						g2.setClip(92, 35, 5, 10);

						g2.drawLine(92, 36, 97, 41);

						g2.drawLine(91, 45, 96, 40);
					}
				} else if (gameState == STATE_JUMPERS) {

					drawRankings(g2, font, currentJumper);
				} else if (gameState == STATE_INTRO) {

					g2.drawImage(topImage, 50, 40, Graphics.HCENTER | Graphics.VCENTER);

					g2.setColor(0xffffff);

					g2.drawString(hillNames[hillIndex], 3, 4, Graphics.TOP | Graphics.LEFT);
					g2.drawString((currentJumper + 1) + ". " + jumperNames[currentJumper], 2, 77 - font.getHeight(), Graphics.TOP | Graphics.LEFT);

					// The country index selects the frame from the flag strip.
					g2.drawImage(flagImages[jumperCountries[currentJumper]], 86, 77 - font.getHeight(), Graphics.TOP | Graphics.LEFT);
					// start lights slide in
					int lightsX = (frameCounter > 20 ? 20 : frameCounter) * 13 / 20;

					// lightsX slides the lights in over 20 ticks to x 13; tick 10 gives 10 × 13 /
					// 20 = 6.
					if (frameCounter > 0) {
						g2.setColor(0x000000);
						g2.setClip(lightsX - 13, 27, 13, 26);
						g2.fillRect(lightsX - 13, 27, 13, 26);
						g2.setColor(0xff0000);
						// Red dims and green lights only for ticks 41 to 159, matching the fire
						// window.
						if (frameCounter > 40 && frameCounter < 160) {
							g2.setColor(0x5f0000);
						}

						g2.fillArc(lightsX - 13 + 1, 28, 11, 11, 0, 360);

						g2.setColor(0x5f00);
						if (frameCounter > 40 && frameCounter < 160) {
							g2.setColor(0xff00);
						}
						g2.fillArc(lightsX - 13 + 1, 28 + 13, 11, 11, 0, 360);

						// Layers are painted only into the top-right 20 × 20 corner.
						g2.setClip(81, 0, 20, 20);
						SpriteWrapper.paintLayers(0, 0);
					}
				} else if (gameState == STATE_JUMP) {

					SpriteWrapper.clearBuffer(true);

					g2.setColor(0xffffff);

					// The divisor is zoom - 1, so the number of segments between firstMarkerIndex
					// and kPointIndex must not make zoom equal 1 (4 to 7 segments do). Example:
					// 40 segments give 360 >> 5 = 11, divisor 10.
					int zoom = 9 * (kPointIndex - firstMarkerIndex) >> 5;
					// groundScreenY rises one pixel for every zoom - 1 of cameraY.
					groundScreenY = 88 - (cameraY / (zoom - 1));

					xAtHeight(cameraY);
					// Returns before flushBuffer when any hill image is missing, so that frame is
					// not shown.
					if (treeImage == null || skyImage == null
							|| boothImage == null || jumperImage == null
							|| takeoffTableImage == null) {
						return;
					}

					// screenX and screenY walk the profile in hill pixels; each drawing subtracts
					// the camera and is culled against the 101 × 80 view.
					screenX = 0;
					screenY = 0;
					g2.setColor(0x000000);

					for (int seg = 0; seg < profileSlopes.length; seg++) {

						byte segSlope = profileSlopes[seg];

						// The takeoff table is an 8 × 25 image and advances the walk 4 across and
						// 18 down.
						if (segSlope == -1) {

							// takeoff table
							if ((screenX - 1 < cameraX + 101)
									&& (screenX + 7 > cameraX)
									&& (screenY - 3 < cameraY + 80)
									&& (screenY + 22 > cameraY)) {

								g2.setClip((screenX - cameraX) - 1,

										(screenY - cameraY) - 3, 8, 25);

								g2.drawImage(takeoffTableImage, (screenX - cameraX) - 1, (screenY - cameraY) - 3, Graphics.TOP | Graphics.LEFT);
							}
							// clear below the takeoff table
							if (screenY - cameraY + 22 < groundScreenY) {

								// Fills white from below the table down to groundScreenY.
								g2.setColor(0xffffff);

								g2.setClip((screenX - cameraX) - 1,

										(screenY - cameraY) + 22, 8,

										groundScreenY - ((screenY - cameraY) + 22));
								g2.fillRect(screenX - cameraX - 1, (screenY - cameraY) + 22, 8, groundScreenY - ((screenY - cameraY) + 22));

								g2.setColor(0x000000);
							}
							screenX += 4;
							screenY += 18;
							continue;
						}
						// Drawing stops at a visible finish segment; an off-screen one is walked
						// as slope -2, 50 across and 10 up.
						if (segSlope == -2
								&& (screenX - 32 < cameraX + 101)
								&& (screenY - 39 < cameraY + 80)) {

							// finish area
							g2.setClip((screenX - cameraX) - 32,

									(screenY - cameraY) - 39, 56, 81);

							g2.drawImage(finishImage, (screenX - cameraX) - 32,

									(screenY - cameraY) - 39, Graphics.TOP
											| Graphics.LEFT);
							break;
						}

						// An ordinary segment drops 5·slope and runs 40 - 5·slope, so slope 4 is
						// 20 by 20.
						segmentHeight = segSlope * 5;

						segmentWidth = 40 - segmentHeight;
						byte segHeight = profileHeights[seg];

						// segment on screen
						if ((screenX - segHeight < cameraX + 101)
								&& (screenX + segHeight > cameraX - segmentWidth)
								&& (screenY - segHeight < cameraY + 80)
								&& (screenY + segHeight > cameraY - segmentHeight)) {

							g2.setColor(0xffffff);

							g2.setColor(0x000000);

							byte nextHeight;
							// The last segment pairs with a next height of 15.
							if ((seg) == (profileSlopes.length - 1)) {

								nextHeight = 15;
							} else {

								nextHeight = profileHeights[seg + 1];
							}
							// draw top edge
							g2.setClip(screenX - cameraX + segHeight,

									screenY - cameraY - segHeight,

									segmentWidth + 2 + segHeight,
									segmentHeight + 2 + segHeight);

							// The top edge is shifted up-right by this segment's height and ends
							// at the next segment's shifted point; the bottom edge below mirrors
							// it down-left.
							g2.drawLine(screenX - cameraX + segHeight,

									screenY - cameraY - segHeight,

									screenX - cameraX + segmentWidth
											+ nextHeight,
									(screenY - cameraY) + segmentHeight
											- nextHeight);

							// draw bottom edge
							g2.setClip(screenX - cameraX - segHeight,

									screenY - cameraY + segHeight,

									segmentWidth + 2 + nextHeight,
									segmentHeight + 2 + nextHeight);

							g2.drawLine(screenX - cameraX - segHeight,

									screenY - cameraY + segHeight,

									screenX - cameraX + segmentWidth
											- nextHeight,
									(screenY - cameraY) + segmentHeight
											+ nextHeight);
						}

						// inrun tracks
						if (seg < firstMarkerIndex
								&& ((screenX - 1) < (cameraX + 101))
								&& ((screenX + 1) > (cameraX - segmentWidth))
								&& ((screenY - 1) < (cameraY + 80))
								&& ((screenY + 1) > (cameraY - segmentHeight))) {

							// Inrun segments get two grey track lines one pixel either side of the
							// profile.
							g2.setColor(0xa0a0a0);

							g2.setClip((screenX - cameraX) - 1,

									(screenY - cameraY) - 1,

									segmentWidth + 3, segmentHeight + 3);
							g2.drawLine(screenX - cameraX - 1,

									screenY - cameraY + 1,

									screenX - cameraX + segmentWidth - 1,
									(screenY - cameraY) + segmentHeight + 1);

							g2.drawLine(screenX - cameraX + 1,

									(screenY - cameraY) - 1,

									screenX - cameraX + segmentWidth + 1,
									(screenY - cameraY) + segmentHeight - 1);

							g2.setColor(0x000000);
						}
						// distance markers on the landing slope
						else {

							// Landing-slope segments, except the last two, get a diagonal marker
							// 2·height long: red at kPointIndex, blue at landingIndex, grey
							// otherwise.
							if ((seg > firstMarkerIndex)
									&& (seg < profileSlopes.length - 2)
									&& ((screenX - segHeight) < (cameraX + 101))
									&& ((screenX + segHeight) > cameraX)
									&& ((screenY - segHeight) < (cameraY + 80))
									&& ((screenY + segHeight) > cameraY)) {

								g2.setColor(0xa0a0a0);

								if (seg == kPointIndex) {

									g2.setColor(0xff0000);
								}
								if (seg == landingIndex) {
									g2.setColor(0x0000ff);
								}

								g2.setClip(screenX - cameraX - segHeight,

										screenY - cameraY - segHeight,

										segHeight << 1, segHeight << 1);

								g2.drawLine(screenX - cameraX - segHeight,

										screenY - cameraY + segHeight,

										screenX - cameraX + segHeight,
										screenY - cameraY - segHeight);

								g2.setColor(0x000000);
							}
						}
						screenX += segmentWidth;
						screenY += segmentHeight;
					}
					// start booth
					if (cameraX < 18 && cameraY < 30) {

						// The start booth sits at the top of the hill and is drawn only while the
						// camera is near it.
						g2.setClip((0 - cameraX) + 2, 0 - cameraY - 1, 19, 31);

						g2.drawImage(boothImage, (0 - cameraX) + 2, 0 - cameraY - 1, Graphics.TOP | Graphics.LEFT);
					}
					// shadow of the jumper
					if (!onRamp && yAtDistance(distanceCm / 100) - (heightCm / 100) < 30) {

						// The shadow shows in flight while the jumper is under 30 pixels above the
						// ground, since y grows downward.
						g2.setColor(0xc8c8c8);

						g2.setClip((distanceCm / 100) - cameraX, yAtDistance(distanceCm / 100) - cameraY,

								4, 2);

						g2.fillRect((distanceCm / 100) - cameraX,

								(yAtDistance(distanceCm / 100) - cameraY),

								4, 2);
					}

					g2.setClip(0, 0, 101, 80);
					// Layers hold the jumper, skis and arrow and are painted after the hill so
					// they sit on top.
					SpriteWrapper.paintLayers(0, 0);

					if (powerBar > 0) {

						// Clip width equals powerBar, so the bar image is revealed up to the
						// current power; negative values are not drawn.
						g2.setClip(0, 70, powerBar, 10);

						g2.drawImage(barImage, 0, 70, Graphics.TOP | Graphics.LEFT);
					}

					g2.setColor(0xb0);
					g2.setClip(2, 70 - font.getHeight(), 45, font.getHeight());

					// Shows meters and a half-meter digit: 19150 gives 95 and (150 / 100) × 5 = 5,
					// so "95.5m".
					g2.drawString("" + (jumpDistance / 200) + "." + (((jumpDistance % 200) / 100) * 5) + "m", 2, 70 - font.getHeight(), Graphics.TOP | Graphics.LEFT);
					if (showSpeed) {

						// draw takeoff speed
						g2.setColor(0x9000);
						g2.setClip(2, 70, 45, font.getHeight());

						// Example: speedKmh 120 shows 120 × 7 >> 5 = 26.
						g2.drawString("" + ((speedKmh * 7) >> 5) + "km/h",
								2, 70, Graphics.TOP | Graphics.LEFT);
					}
					if (scoresComputed) {

						// judge scores, dropped ones highlighted
						g2.setClip(71, 70 - (font.getHeight() << 2), 30, 5 * font.getHeight());
						// Judges stack upward from y 70 in tenths rounded down to a half: 187
						// shows 18.5; the two dropped marks are drawn pale.
						for (int judge = 0; judge < judgeScores.length; judge++) {
							g2.setColor(0xe00000);

							if (judge == bestIndex || judge == worstIndex) {
								g2.setColor(0xe08080);
							}

							g2.drawString("" + (judgeScores[judge] / 10) + "." + ((judgeScores[judge] % 10) / 5 * 5), 71, 70 - judge * font.getHeight(), Graphics.TOP | Graphics.LEFT);
						}
					}
					// newRecordTimer cycles 1 to 20, so the text blinks during the upper half of
					// each cycle.
					if (newRecordTimer > 10) {
						g2.setColor(0xff0000);
						g2.setClip(20, 40 - font.getHeight(), 60, font.getHeight() << 1);

						g2.drawString(GameUtils.localize("NEW"), 50, 40 - font.getHeight(), Graphics.HCENTER | Graphics.TOP);
						g2.drawString(GameUtils.localize("RECORD"), 50, 40, Graphics.HCENTER | Graphics.TOP);
					}
				} else if (gameState == STATE_RESULTS || gameState == STATE_STANDINGS) {
					// drawRankings replaces this count with its own per-round value.
					drawRankings(g2, font, currentJumper + 1);
				}
			}
		}
		SpriteWrapper.flushBuffer();
	}

	/**
	 * Draws the notes background, a header and two text rows per rank from listScroll. The
	 * entryCount argument is replaced: 50 in the first round, 30 in the second, 85 in the
	 * standings, training and qualification.
	 */
	private void drawRankings(Graphics graphics, Font font, int entryCount) {
		// number of entries in the list
		if (gameState != STATE_STANDINGS && round != ROUND_QUALIFY && round != ROUND_TRAINING) {
			if (round == ROUND_FIRST) {
				entryCount = 50;
			} else if (round == ROUND_SECOND) {
				entryCount = 30;
			}
		} else {
			entryCount = 85;
		}
		graphics.drawImage(notesImage, 50, 40, Graphics.HCENTER | Graphics.VCENTER);

		graphics.setClip(5, 5, 91, 70);
		graphics.setColor(0xffffff);
		// Header is localized "wTrakcie" while a computer jumper is current, "Klasyfikacja" in the
		// standings, else the hill name.
		if (!humanJumpers[currentJumper] && gameState != STATE_STANDINGS) {
			graphics.drawString(GameUtils.localize("wTrakcie"), 5, 5, Graphics.TOP | Graphics.LEFT);
		} else if (gameState == STATE_STANDINGS) {
			graphics.drawString(GameUtils.localize("Klasyfikacja"), 5, 5, Graphics.TOP | Graphics.LEFT);
		} else {
			graphics.drawString( "" + hillNames[hillIndex], 5, 5, Graphics.TOP | Graphics.LEFT);
		}
		// Rows continue while the next one ends above y 85. With a font 8 pixels high four rows
		// fit, since 15 + 16·4 + 4 = 83 and a fifth would reach 99.
		for (int rank = listScroll; (15 + (2 * ((rank + 1 - listScroll)) * font.getHeight()) + (font.getHeight() / 2) < 85) && (rank < entryCount); rank++) {

			int distance = jumperDistances[standingOrder[rank]];
			// Unjumped entries show 0 in pink; computer turns use dim green and the rest light
			// green.
			if (distance == -1 && gameState != STATE_STANDINGS) {
				// not jumped yet
				distance = 0;
				graphics.setColor(0xffc0c0);
			} else if (!humanJumpers[currentJumper] && gameState != STATE_STANDINGS) {
				graphics.setColor(0x70af70);
			} else {
				graphics.setColor(0xc0ffc0);
			}

			graphics.drawString( (rank + 1) + "." + jumperNames[standingOrder[rank]], 5, 1 + font.getHeight() + (2 * (rank - listScroll)) * font.getHeight() + (font.getHeight() / 2), Graphics.TOP | Graphics.LEFT);
			if (gameState == STATE_STANDINGS) {
				graphics.drawString("" + pointsTotal[standingOrder[rank]] + GameUtils.localize("pts"), 21, 1 + font.getHeight() + (2 * (rank - listScroll) + 1) * font.getHeight() + (font.getHeight() / 2), Graphics.TOP | Graphics.LEFT);
			} else {
				// Distance in tenths shows to a half meter (955 gives 95.5m) and points in tenths
				// (1240 gives 124.0).
				graphics.drawString( ("" + (distance / 10)) + "."+ ((distance % 10) / 5 * 5) + "m " + (jumperPoints[standingOrder[rank]] / 10) + "." + (jumperPoints[standingOrder[rank]] % 10), 21, 1 + font.getHeight() + ((2 * (rank - listScroll)) + 1) * font.getHeight() + (font.getHeight() / 2), Graphics.TOP | Graphics.LEFT);
			}
			// The flag sits on the second row, left of the text at x 21.
			graphics.drawImage(flagImages[jumperCountries[standingOrder[rank]]], 5, 1 + font.getHeight() + (2 * (rank - listScroll) + 1) * font.getHeight() + (font.getHeight() / 2), Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Returns the hill y in pixels at a horizontal pixel distance, interpolating inside the
	 * segment. The -1 segment is flat for 8 pixels and then adds an 18-pixel step. Example:
	 * slope-6 segments run 10 and drop 30, so distance 15 gives 30 + 5 × 30 / 10 = 45. Past the
	 * end it returns 0.
	 */
	private int yAtDistance(int distance) { // interpolate down the slope
		int runSoFar = 0;
		int dropSoFar = 0;

		for (int i = 0; i < profileSlopes.length; i++) {

			int drop = profileSlopes[i] * 5;
			int run = 40 - drop;
			if (profileSlopes[i] == -1) {
				drop = 0;
				run = 8;
			}
			// A distance exactly on a boundary uses the earlier segment.
			if (runSoFar + run >= distance) {
				return dropSoFar + ((distance - runSoFar) * drop / run);
			}
			runSoFar += run;
			dropSoFar += drop;
			if (profileSlopes[i] == -1) {
				dropSoFar += 18;
			}
		}
		return 0;
	}

	/**
	 * Walks from a height to an x in pixels, adding the segment's height value inside and after
	 * the division; the -1 segment counts as 8 across and 18 down. Returns 0 past the end.
	 */
	private int xAtHeight(int yAtDistance) {
		int runSum = 0;
		int heightSum = 0;

		for (int i = 0; i < profileSlopes.length; i++) {

			byte slope = profileSlopes[i];

			int drop = (slope << 2) + slope;
			int run = 40 - drop;
			if (slope == -1) {
				drop = 18;
				run = 8;
			}
			if (heightSum + drop >= yAtDistance) {
				return runSum + (((yAtDistance - heightSum + profileHeights[i]) * run) / drop) + profileHeights[i];
			}
			runSum += run;
			heightSum += drop;
		}
		return 0;
	}

	/**
	 * Index of the segment holding distanceCm / 100, using the same runs as yAtDistance; 0 when
	 * past the end.
	 */
	private int currentSegment() {
		int distanceSum = 0;

		for (int i = 0; i < profileSlopes.length; i++) {
			int run = 40 - profileSlopes[i] * 5;

			if (profileSlopes[i] == -1) {
				run = 8;
			}
			if (distanceSum + run >= ((distanceCm) / 100)) {

				return i;
			}

			distanceSum += run;
		}

		return 0;
	}

	/**
	 * Drops every large image and collects garbage, blocking the caller through about 800 ms of
	 * sleeps. Callers show the wait box first and reload what the next state needs afterwards;
	 * synchronized, so two releases do not interleave.
	 */
	private synchronized void releaseImages() {

		try {
			Thread.sleep(300);

			frameElapsed = 1;
			topImage = null;
			barImage = null;
			finishImage = null;
			boothImage = null;
			takeoffTableImage = null;
			skyImage = null;
			treeImage = null;
			overviewImage = null;

			notesImage = null;
			flagImages = null;
			titleImage = null;
			System.gc();
			Thread.sleep(500);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Takes the index of the last player and stores the count.
	 */
	public void setPlayerCount(int playerCount) {
		this.playerCount = playerCount + 1;
	}

	public int getPlayerCount() {
		return playerCount;
	}

	/**
	 * skoczkowie.dat holds a count byte, then per jumper a length byte, name bytes and a one-based
	 * country byte. Other code uses 84 as the last index and 85 as the list size, so the file is
	 * expected to hold 85 jumpers. Every jumper starts as a computer jumper; errors are swallowed.
	 */
	public void loadJumpers() {
		try {

			// initialize default jumpers
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/skoczkowie.dat"));
			jumperCount = in.read();
			jumperNames = new String[jumperCount];
			jumperCountries = new byte[jumperCount];
			humanJumpers = new boolean[jumperCount];
			jumperDistances = new int[jumperCount];
			standingOrder = new int[jumperCount];

			jumperPoints = new int[jumperCount];

			pointsTotal = new int[jumperCount];
			savedOrder = new int[jumperCount];
			for (int jumper = 0; jumper < jumperCount; jumper++) {

				byte nameBytes[] = new byte[in.read()];
				in.readFully(nameBytes);
				jumperNames[jumper] = new String(nameBytes);
				jumperCountries[jumper] = (byte) (in.read() - 1);
				humanJumpers[jumper] = false;
			}
			in.close();

		} catch (Exception exception) {
		}
	}

	/**
	 * Turns a slot into a human player; must follow loadJumpers, which reallocates these arrays.
	 */
	public void setJumper(int jumper, String playerName, byte countryIndex) {

		jumperNames[jumper] = null;

		jumperNames[jumper] = playerName;
		jumperCountries[jumper] = countryIndex;

		System.out.println(("" + (jumperCountries[jumper])));

		// mark as human player
		humanJumpers[jumper] = true;
	}

	/**
	 * Takes the update lock so the loop stops, then flags the reset; AnimationThread does the
	 * reset and unlocks.
	 */
	public void start() {

		super.start();
		lockUpdates();

		needsReset = true;
	}

	/**
	 * Clears the sprite layers and drops sprite references. The loop's jump branch uses these
	 * sprites, so callers hold the update lock or leave STATE_JUMP first.
	 */
	private void releaseRoundImages() {

		SpriteWrapper.initLayers();
		arrowImage = null;
		arrowSprite = null;
		leftSkiImage = null;
		rightSkiImage = null;

		leftSkiSprite = null;
		rightSkiSprite = null;
		jumperImage = null;
		jumperAltImage = null;
		jumperSprite = null;
		jumperAltSprite = null;
	}

	/**
	 * Bubble sort of standingOrder, descending. Championship lists outside the standings start
	 * from savedOrder, all others from index order. Example: points 1200 ahead of 1300 are
	 * swapped.
	 */
	private void sortStandings() {

		for (int jumper = 0; jumper < standingOrder.length; jumper++) {
			// Championship lists start from the saved order; all others start from index order.
			if (championship && gameState != STATE_STANDINGS) {

				standingOrder[jumper] = savedOrder[jumper];
			} else {
				standingOrder[jumper] = jumper;
			}
		}
		// Each pass moves the lowest remaining entry to position numberToSort - 1.
		for (int numberToSort = standingOrder.length; numberToSort > 1; numberToSort--) {

			int previous = 0;

			for (int unsortedIndex = 1; unsortedIndex < numberToSort; unsortedIndex++) {
				// Ordering is descending by jumperPoints with jumperDistances as tiebreak, or by
				// pointsTotal in the standings state. Equal entries are never swapped, so ties
				// keep the starting order.
				if ((gameState != STATE_STANDINGS && (jumperPoints[standingOrder[previous]] < jumperPoints[standingOrder[unsortedIndex]] || (jumperPoints[standingOrder[previous]] == jumperPoints[standingOrder[unsortedIndex]] && jumperDistances[standingOrder[previous]] < jumperDistances[standingOrder[unsortedIndex]]))) || (gameState == STATE_STANDINGS && pointsTotal[standingOrder[previous]] < pointsTotal[standingOrder[unsortedIndex]])) {

					int temp = standingOrder[previous];
					standingOrder[previous] = standingOrder[unsortedIndex];
					standingOrder[unsortedIndex] = temp;
				}
				previous++;
			}
		}
	}

	/**
	 * Copies each option flag only if its optionBits bit is on, so with all bits on options needs
	 * five entries. Ignored during a jump so assists cannot change mid-flight.
	 */
	public void applyOptions(boolean[] options) {

		if (gameState == STATE_JUMP) {
			return;
		}

		if ((optionBits & 1) == 1) {

			autoTakeoff = options[0];
		}
		if ((optionBits & 2) == 2) {

			fullPower = options[1];
		}
		if ((optionBits & 4) == 4) {

			noWind = options[2];
		}
		if ((optionBits & 8) == 8) {

			safeLanding = options[3];
		}
		if ((optionBits & 16) == 16) {

			perfectPosition = options[4];
		}
	}

	public int getOptionBits() {
		return optionBits;
	}

	public boolean[] getOptions() {
		// Same order as the bits in applyOptions.
		return new boolean[] { autoTakeoff, fullPower, noWind, safeLanding, perfectPosition };
	}

	/**
	 * Waits for busy to clear and then sets it; the synchronized block makes the test and set one
	 * step between waiters. A thread that calls it twice without unlockUpdates waits forever.
	 */
	private void lockUpdates() {

		synchronized (updatesLock) {
			while (busy) {
			}

			busy = true;
		}
	}

	/**
	 * Not synchronized, so any thread can release; AnimationThread uses it to end a reset.
	 */
	private void unlockUpdates() {

		busy = false;
	}

	/**
	 * Scores currentJumper's jump into jumperPoints from distance and five style marks. With
	 * finalScore true later calls return at once; with false a later call adds again.
	 */
	private void computeJumpScore(boolean finalScore) {

		if (scoresComputed) {

			return;
		}

		// average lean error
		balanceSum *= 10;
		// Averages the lean error ×10, so balanceSamples must be above zero; 12 over 40 samples
		// gives 120 / 40 = 3.
		balanceSum /= balanceSamples;
		for (int i = 0; i < 5; i++) {

			// Each judge gets 200 minus a random 0 to 19 minus the average error, so error 3 and
			// draw 5 give 192.
			judgeScores[i] = 200
					- GameUtils.nextPositiveRandom() % 20 - balanceSum;
			if (fell) {
				judgeScores[i] -= 100;
			}

			// A human jumper who does not get past takeoffDistance gets zero style points from
			// every judge.
			if (distanceCm < takeoffDistance && humanJumpers[currentJumper]) {

				judgeScores[i] = 0;
			}
		}

		// If all five marks are equal, best and worst are both 0, so only one mark is dropped and
		// four count.
		bestIndex = 0;

		for (int i = 1; i < 5; i++) {
			if (judgeScores[bestIndex] < judgeScores[i]) {

				bestIndex = i;
			}
		}
		worstIndex = 0;

		for (int i = 1; i < 5; i++) {
			if (judgeScores[worstIndex] > judgeScores[i]) {

				worstIndex = i;
			}
		}
		int baseScore = 600;

		// points per meter
		int multiplier;
		// Bigger hills earn fewer points per meter; above 150 m the base doubles to 120.0.
		if (hillPoint <= 105) {
			multiplier = 20;

		} else if (hillPoint <= 150) {

			multiplier = 18;
		} else {

			multiplier = 12;

			baseScore = 1200;
		}

		// Scoring works in tenths: jumperDistances is tenths of a meter and hillPoint is meters.
		// Example: hillPoint 90 and 95.0 m give 600 + (950 - 900) * 20 / 10 = 700, plus three
		// judges at 180 gives 1240, shown as 124.0.
		int score = baseScore + (((jumperDistances[currentJumper] - (hillPoint * 10)) * multiplier) / 10);

		// add judge scores without the best and worst one
		for (int i = 0; i < 5; i++) {
			if (i == bestIndex || i == worstIndex) {
				continue;
			}
			score += judgeScores[i];
		}
		// The score of this jump is floored at 0.
		if (score < 0) {
			score = 0;
		}
		// Training and qualification keep only the latest jump; the first and second rounds add,
		// so the second round totals both jumps.
		if (round == ROUND_TRAINING || round == ROUND_QUALIFY) {
			jumperPoints[currentJumper] = 0;
		}

		jumperPoints[currentJumper] += score;
		scoresComputed = finalScore;
	}

	/**
	 * Fills in a computer jumper's result. Example: hillPoint 90, draw 10, jumper 20 and wind push
	 * 6 give (100 + 10 - 10 - 6) × 90 / 10 = 846, so 84.6 m; lower indices jump further on
	 * average.
	 */
	private void simulateJump() {
		// simulated jump of a computer jumper
		fell = false;
		jumperDistances[currentJumper] = (100
				+ GameUtils.nextPositiveRandom() % 20 - currentJumper / 2 - windYTable[windIndex])
				* hillPoint / 10;

		// Fall chance is one in 120 - currentJumper, one in 36 for jumper 84.
		if (GameUtils.nextPositiveRandom() % (120 - currentJumper) == 0) {

			fell = true;
		}
		// Lean error grows with the index: jumper 84 adds 84 × 6 / 17 = 29. With ten samples the
		// averaged error equals balanceSum.
		balanceSum = (GameUtils.nextPositiveRandom() % 10) + currentJumper * 6 / 17;
		balanceSamples = 10;

		computeJumpScore(false);
	}

	/**
	 * Sets championship mode and player count, then start() triggers the reset.
	 */
	public void startHill(int lastPlayer, boolean championship) {

		this.championship = championship;
		playerCount = lastPlayer + 1;

		start();
	}

	/**
	 * Game-logic thread: each pass pads the frame to 65 ms, takes the update lock, advances the
	 * jumper list or the jump physics, unlocks, then repaints synchronously.
	 */
	private static class SkiJumpLoop extends Thread {

		private final SkiJumpCanvas canvas;

		private SkiJumpLoop(SkiJumpCanvas canvas) {
			this.canvas = canvas;
		}

		public synchronized void run() {

			while (true) {
				// Handled before the busy check so a menu return from a key works even while
				// updates are locked.
				if (canvas.pendingReset) { canvas.pendingReset = false; canvas.restartRound(); }
				// Locked updates or a canvas that is not running skip the pass without sleeping.
				if (canvas.busy || canvas.state != STATE_RUNNING) {
					continue;
				}
				canvas.frameElapsed = canvas.frameTime - canvas.startTime;

				// sleep the rest of the frame to keep a stable framerate
				if (canvas.frameElapsed < 65) {
					try {
						Thread.sleep(65 - canvas.frameElapsed);
					} catch (InterruptedException e) {
					}
					// Short passes count as exactly 65 ms, so physics steps stay even.
					canvas.frameElapsed = 65;
				}

				// The first 12 pixels of the inrun use 65 ms even after a long pass.
				if (canvas.distanceCm < 1200) {
					canvas.frameElapsed = 65;
				}

				if (canvas.paused) {
					continue;
				}

				canvas.startTime = System.currentTimeMillis();

				// Held for every state change below and released before the repaint.
				canvas.lockUpdates();

				if (gameState == STATE_JUMPERS && !canvas.waitingForPlayer) {

					if (canvas.skipAdvance) {

						canvas.skipAdvance = false;
					} else {

						canvas.currentJumper++;
					}

					if (canvas.round == ROUND_TRAINING) {

						// After all 85 jumpers, training returns to the hill overview with the
						// round unchanged.
						if (canvas.currentJumper > 84) {

							canvas.currentJumper = 0;
							canvas.releaseImages();
							gameState = STATE_OVERVIEW;
							canvas.showWait = true;
							try {
								canvas.overviewImage = Image.createImage("/overview.png");
							} catch (IOException e) {
							}
						} else if (!canvas.humanJumpers[canvas.currentJumper]) {

							// simulate computer jumpers up to the next player
							while (!canvas.humanJumpers[canvas.currentJumper]) {
								// Simulates every computer jumper up to the next human in one
								// pass; this needs a human at or after currentJumper, which the
								// reset provides in slot 84 whenever playerCount is at least 1.
								canvas.simulateJump();
								canvas.currentJumper++;
							}
							canvas.sortStandings();
							canvas.frameCounter = 0;
							gameState = STATE_INTRO;
						} else {

							canvas.frameCounter = 0;

							gameState = STATE_INTRO;
						}

					} else if (canvas.round == ROUND_QUALIFY) {

						// Qualification simulates one computer jumper per frame so the list fills
						// visibly. At a human jumper it sorts and waits on waitingForPlayer.
						if (canvas.currentJumper > 84) {

							// Qualification over: the sorted standings become the start order for
							// a first round of 50.
							canvas.currentJumper = 0;
							canvas.countdown = 50;
							canvas.releaseImages();
							gameState = STATE_OVERVIEW;
							canvas.showWait = true;
							for (int jumper = 0; jumper < canvas.jumperCount; jumper++) {

								canvas.savedOrder[jumper] = canvas.standingOrder[jumper];
							}
							canvas.round = ROUND_FIRST;

							canvas.listLimit = 50;
							try {
								canvas.overviewImage = Image.createImage("/overview.png");
							} catch (IOException e) {
							}
						} else if (!canvas.humanJumpers[canvas.currentJumper]) {
							// One computer jumper per pass.
							canvas.simulateJump();
						} else {

							canvas.sortStandings();
							canvas.waitingForPlayer = true;
						}
					} else if (canvas.round == ROUND_FIRST) {

						canvas.countdown--;
						if (canvas.countdown < 0) {
							for (int i = 0; i < canvas.jumperCount; i++) {
								// The first-round ranking becomes the second-round start order.
								canvas.savedOrder[i] = canvas.standingOrder[i];

								// only the best 30 keep their points
								if (i > 29) {

									canvas.jumperPoints[canvas.standingOrder[i]] = 0;
								}
							}
							canvas.currentJumper = 0;
							canvas.countdown = 30;
							canvas.releaseImages();
							gameState = STATE_OVERVIEW;
							canvas.showWait = true;
							canvas.round = ROUND_SECOND;
							canvas.listLimit = 30;
							try {
								canvas.overviewImage = Image.createImage("/overview.png");
							} catch (IOException e) {
							}
						} else {

							// jumpers start in reverse order of the qualification
							canvas.currentJumper = canvas.savedOrder[canvas.countdown];

							// The first pass uses countdown 49, savedOrder[49], the 50th
							// qualifier, so the best qualifier starts last.
							if (!canvas.humanJumpers[canvas.currentJumper]) {

								canvas.simulateJump();
								if (canvas.countdown == 0) {

									// Once the last starter, slot 0, is simulated, the list
									// switches to results with currentJumper 84.
									gameState = STATE_RESULTS;
									canvas.currentJumper = 84;
								}
							} else {

								canvas.sortStandings();
								canvas.waitingForPlayer = true;
							}
							if (canvas.currentJumper >= 50) {
								canvas.sortStandings();
							}
						}
					} else if (canvas.round == ROUND_SECOND) {
						canvas.countdown--;
						if (canvas.countdown < 0) {
							canvas.currentJumper = 0;
							canvas.countdown = 0;

							// add world cup points
							for (int i = 0; i < 30; i++) {

								// pointsTable[i] goes to place i + 1: 100 for the winner down to 1
								// for 30th.
								canvas.pointsTotal[canvas.standingOrder[i]] += canvas.pointsTable[i];
							}
							gameState = STATE_STANDINGS;
							// The next hill starts again with qualification and an 85-entry list.
							canvas.round = ROUND_QUALIFY;
							canvas.listLimit = 85;

							canvas.sortStandings();
							// A human leading the standings on index hillCount - 2 or later,
							// before the unlock, gets every option bit and the last hill, and the
							// midlet's createOptionsForm is called.
							if (canvas.humanJumpers[canvas.standingOrder[0]] && !canvas.lastHillUnlocked && (canvas.hillIndex >= canvas.hillCount - 2)) {
								canvas.rankingReady = true;
								canvas.optionBits = 31;
								canvas.lastHillUnlocked = true;
								((Skoki) canvas.gameMidlet).createOptionsForm();

							}
						} else {
							canvas.currentJumper = canvas.savedOrder[canvas.countdown];
							if (!canvas.humanJumpers[canvas.currentJumper]) {
								canvas.simulateJump();
								if (canvas.countdown == 0) {
									gameState = STATE_RESULTS;
									canvas.currentJumper = 84;
								}
							} else {
								canvas.sortStandings();
								canvas.waitingForPlayer = true;
							}
							if (canvas.currentJumper >= 30) {
								canvas.sortStandings();
							}
						}
					}
				} else if (gameState == STATE_JUMP && !canvas.showWait) {

					// Physics step for the current jump; the segment's slope drives inrun and
					// outrun speed.
					int segment = canvas.currentSegment();
					int slope = canvas.profileSlopes[segment];
					if (segment > canvas.profileSlopes.length) {
						canvas.takeoffPower = 0;
						canvas.landed = true;
						canvas.jumperDistances[canvas.currentJumper] = canvas.jumpDistance / 20;
						canvas.showSpeed = true;
						canvas.computeJumpScore(true);
					}
					if (!canvas.fell) {
						if (segment >= canvas.landingIndex) {
							// outrun
							canvas.landed = true;
							canvas.jumperDistances[canvas.currentJumper] = canvas.jumpDistance / 20;
							// Outrun: power halves each pass, e.g. 160, 80, 40, so the jumper
							// stops within a few frames.
							canvas.takeoffPower >>= 1;
							canvas.speed = canvas.jumpSpeedTable[slope] * canvas.takeoffPower / 100;
							canvas.distanceCm += (canvas.speed * canvas.frameElapsed) / 75L;
							canvas.heightCm = 100 * canvas.yAtDistance(canvas.distanceCm / 100);
							canvas.pose = 17;
						} else if (canvas.onRamp) {
							if (slope < 0) {
								slope = 0;
							}
							// Slope 0 or flatter loses one power per pass; slope 5 gains four.
							if (canvas.takeoffPower > 20) {
								// Going down the inrun adds slope - 1 power per frame above 20.
								// Past takeoffDistance it is capped at 450.
								canvas.takeoffPower += slope - 1;
							}
							if (canvas.takeoffPower > 450 && canvas.distanceCm > canvas.takeoffDistance) {
								canvas.takeoffPower = 450;
							}
							// The first 35 pixels use poses 14 to 16, then the pose equals the
							// slope.
							if (canvas.distanceCm < 1500) {
								canvas.pose = 14;
							} else if (canvas.distanceCm < 2500) {
								canvas.pose = 15;
							} else if (canvas.distanceCm < 3500) {
								canvas.pose = 16;
							} else {
								canvas.pose = slope;
							}
							canvas.speed = canvas.jumpSpeedTable[slope] * canvas.takeoffPower / 100;
							// Slopes 0 and 1 use the slope-2 percentage, 95.
							if (slope < 2) {
								canvas.speed = canvas.jumpSpeedTable[2] * canvas.takeoffPower / 100;
							}
							canvas.distanceCm += (canvas.speed * canvas.frameElapsed) / 75L;
							canvas.heightCm = 100 * canvas.yAtDistance(canvas.distanceCm / 100);
							// end of the inrun reached without a jump
							if ((canvas.distanceCm > (canvas.takeoffDistance + 1)) && !canvas.landed) {
								// Passing the window end without a release forces the takeoff:
								// autoTakeoff keeps the current bar or full power; otherwise
								// powerBar -100 gives verticalVelocity +250, a drop off the table.
								if (canvas.autoTakeoff && !canvas.championship) {
									if (canvas.fullPower) {
										canvas.powerBar = POWER_MAX;
									}
									canvas.pose = 6;
								} else {
									canvas.powerBar = -100;
									canvas.pose = 6;
								}

								canvas.speedKmh = (canvas.speed << 1) - 200;
								canvas.verticalVelocity = -((canvas.powerBar << 1) + (canvas.powerBar >> 1));
								canvas.jumpPressed = false;
								canvas.onRamp = false;
								// Snaps the height to the table edge for the first flight frame.
								canvas.heightCm = canvas.takeoffY;
							}
						} else {
							// flight
							if (canvas.distanceCm > canvas.takeoffDistance) {
								// Flight distance counts from takeoffDistance with a 1000 offset,
								// that is 5 m at 200 per meter.
								canvas.jumpDistance = canvas.distanceCm - canvas.takeoffDistance + 1000;
							}
							// Gravity of 15 per 75 ms minus a drag of velocity / 32. At 65 ms with
							// velocity -160: -160 × 75 / 65 = -184, >> 5 gives -6, so 65 × 21 / 75
							// = 18 and velocity becomes -142.
							canvas.verticalVelocity += canvas.frameElapsed * (15L - ((canvas.verticalVelocity * 75 / canvas.frameElapsed) >> 5)) / 75L;
							// jumpStage 0 to 5 is the ideal lean: velocity -142 gives 58 >> 8 = 0,
							// and 300 gives 500 >> 8 = 1.
							int jumpStage = (canvas.verticalVelocity + 200) >> 8;
							if (jumpStage > 5) {
								jumpStage = 5;
							} else if (jumpStage < 0) {
								jumpStage = 0;
							}
							// Lean 3 at stage 1 gives 2 × 2 = 4 speed lost this pass.
							canvas.balanceDelta = (canvas.balanceOffset >= jumpStage) ? (canvas.balanceOffset - jumpStage) : (jumpStage - canvas.balanceOffset);
							canvas.balanceDelta <<= 1;
							if (canvas.perfectPosition && !canvas.championship) {
								canvas.balanceDelta = 0;
							}
							canvas.speed -= canvas.balanceDelta;
							// A negative speed becomes 10, so the jumper keeps drifting forward.
							if (canvas.speed < 0) {
								canvas.speed = 10;
							}
							canvas.distanceCm += (canvas.speed * canvas.frameElapsed) / 75L;
							// Hill-size correction per pass: hillPoint 120 pulls the jumper back
							// and down by 25 units; hills above 150 add 8 forward and 8 up.
							if (canvas.hillPoint <= 220) {
								canvas.distanceCm -= (220 - canvas.hillPoint) >> 2;
								canvas.heightCm += (220 - canvas.hillPoint) >> 2;
							}
							if (canvas.hillPoint > 150) {
								canvas.distanceCm += 8;
								canvas.heightCm -= 8;
							}
							// Applied after the corrections; positive values fall.
							canvas.heightCm += canvas.verticalVelocity;
							canvas.pose = 6 + canvas.balanceOffset;
							// Ski frames follow jumpStage.
							canvas.leftSkiSprite.setFrame(jumpStage);
							canvas.rightSkiSprite.setFrame(jumpStage);
							if (canvas.jumpCancelled) {
								canvas.pose = 18;
							}
							// touch down
							if ((canvas.heightCm / 100) > canvas.yAtDistance(canvas.distanceCm / 100)) {
								// Touchdown: landingFrames starts counting and the outrun takes
								// its power from the average of verticalVelocity and speed.
								canvas.landingFrames = 1;
								canvas.powerBar = 0;
								canvas.onRamp = true;
								canvas.takeoffPower = (canvas.verticalVelocity + canvas.speed) >> 1;
								// Stored in tenths of a meter as jumpDistance / 20.
								canvas.jumperDistances[canvas.currentJumper] = canvas.jumpDistance / 20;
								// A landing stands when safeLanding is set, or when the random
								// draw is at most 1125 and the flight was broken off or distanceCm
								// is at or before takeoffDistance. Every other touchdown is a fall.
								if ((canvas.safeLanding && !canvas.championship) || ((GameUtils.nextPositiveRandom() % ((5 - slope) * canvas.verticalVelocity + 1)) <= 1125 && (canvas.jumpCancelled || (canvas.distanceCm <= canvas.takeoffDistance)))) {
									if (canvas.jumpDistance / 200 > canvas.hillPoint) {
									}
								} else {
									// fall
									canvas.heightCm -= 200;
									// Fall: the body drops 2 pixels, the fall pose shows, motion
									// stops and the jump is scored as final.
									canvas.pose = 13;
									canvas.takeoffPower = 0;
									canvas.fell = true;
									canvas.computeJumpScore(true);
								}
								// A record counts only for a clean landing, and only with all five
								// assist options off unless championship.
								if (!canvas.fell && (canvas.jumperDistances[canvas.currentJumper] > canvas.bestScores[canvas.hillIndex]) && (canvas.championship || (!canvas.perfectPosition && !canvas.autoTakeoff && !canvas.safeLanding && !canvas.fullPower && !canvas.noWind))) {
									// new hill record
									canvas.recordDirty = true;
									// The record is kept in memory; recordDirty makes the results
									// key write it to the store.
									canvas.bestScores[canvas.hillIndex] = canvas.jumperDistances[canvas.currentJumper];
									canvas.bestNames[canvas.hillIndex] = canvas.jumperNames[canvas.currentJumper];
									canvas.newRecordTimer = 1;
								}
								canvas.jumpCancelled = false;
								// A clean touchdown at or before takeoffDistance leaves landed
								// false, so the results key is not yet accepted.
								if ((canvas.distanceCm > canvas.takeoffDistance) || canvas.fell) {
									canvas.landed = true;
								}
							}
						}
					}
					// Near the end of the hill everything stops and the jumper counts as landed.
					if (canvas.cameraX + 101 > canvas.hillLength - 68) {
						canvas.landed = true;
						canvas.speed = 0;
						canvas.takeoffPower = 0;
					} else if (canvas.takeoffPower < 30 && !canvas.fell && (canvas.distanceCm > canvas.takeoffDistance)) {
						// A slow jumper past the table stands still while the camera pans 2 pixels
						// per pass to the hill end, where the jump is scored as final and the list
						// sorted.
						canvas.takeoffPower = 0;
						canvas.cameraX += 2;
						if (canvas.cameraX + 101 > canvas.hillLength - 68) {
							canvas.computeJumpScore(true);
							canvas.sortStandings();
						}
					} else {
						// The camera keeps the jumper 33 pixels from the left and 40 from the top,
						// never below 0.
						canvas.cameraX = (canvas.distanceCm / 100) - 33 > 0 ? (canvas.distanceCm / 100) - 33 : 0;
						canvas.cameraY = (canvas.heightCm / 100) - 40 > 0 ? (canvas.heightCm / 100) - 40 : 0;
					}
					if (canvas.pose > 12) {
						// Poses from 13 use the alternate strip; the sprite not in use is parked
						// at (-16, -16).
						canvas.jumperAltSprite.setFrame(canvas.pose - 13);
						canvas.jumperAltSprite.setPosition((canvas.distanceCm / 100) - canvas.cameraX - 8, (canvas.heightCm / 100) - canvas.cameraY - 8);
						canvas.jumperSprite.setPosition(-16, -16);
					} else {
						canvas.jumperSprite.setFrame(canvas.pose);
						canvas.jumperSprite.setPosition((canvas.distanceCm / 100) - canvas.cameraX - 8, (canvas.heightCm / 100) - canvas.cameraY - 8);
						canvas.jumperAltSprite.setPosition(-16, -16);
					}

					// The separate ski sprites show only in an unbroken flight.
					if (!canvas.onRamp && !canvas.jumpCancelled) {
						canvas.leftSkiSprite.setPosition((canvas.distanceCm / 100) - canvas.cameraX - 8, (canvas.heightCm / 100) - canvas.cameraY - 8);
						canvas.rightSkiSprite.setPosition((canvas.distanceCm / 100) - canvas.cameraX - 8, (canvas.heightCm / 100) - canvas.cameraY - 8);
					} else {
						canvas.leftSkiSprite.setPosition(-16, -16);
						canvas.rightSkiSprite.setPosition(-16, -16);
					}
				}
				canvas.unlockUpdates();
				// The repaint happens outside the lock, so key handlers can lock while the frame
				// paints.
				if (canvas.state == STATE_RUNNING && !canvas.saving) {
					canvas.repaint();
					canvas.serviceRepaints();
					// Clearing showWait after a painted frame ends the wait box.
					canvas.showWait = false;
				}
				canvas.frameTime = System.currentTimeMillis();
			}
		}
	}

	/**
	 * Timing thread ticking about every 50 ms: performs the reset requested by start(), drives the
	 * start lights and timeout, the power bar, landing counter, random lean, wind push and record
	 * blink, and drifts the wind.
	 */
	private static class AnimationThread extends Thread {

		private final SkiJumpCanvas canvas;

		private AnimationThread(SkiJumpCanvas canvas) {
			this.canvas = canvas;
		}

		public synchronized void run() {

			// Each sleep lasts animationTicks × 50 ms and the tick body repeats that many times.
			int animationTicks = 1;
			int busyCount = 0;
			while (true) {
				if (canvas.state == STATE_RUNNING) {
					if (canvas.needsReset) {

						// start a new championship
						canvas.showWait = true;
						// Paints the wait box, then pauses 300 ms before the release.
						canvas.repaint();
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
						}

						canvas.releaseRoundImages();
						canvas.releaseImages();
						gameState = STATE_OVERVIEW;
						try {
							canvas.overviewImage = Image.createImage("/overview.png");
						} catch (IOException e) {
						}

						// loadJumpers reallocates every jumper array, so setJumper must follow it;
						// two players go to slots 84 and 83.
						canvas.loadJumpers();
						for (int g = 0; g < canvas.playerCount; g++) {

							canvas.setJumper(84 - g,
									((Skoki) canvas.gameMidlet).playerNames[g],
									((Skoki) canvas.gameMidlet).playerColors[g]);

						}

						canvas.hillIndex = 0;
						canvas.spareValue2 = 0;
						canvas.spareCounter = 0;
						canvas.cameraX = 0;
						canvas.cameraY = 0;
						canvas.speed = 0;
						canvas.verticalVelocity = 0;
						canvas.takeoffPower = 0;
						// Same starting position that keyPressed gives each jump.
						canvas.distanceCm = 1100;
						canvas.powerBar = 0;
						canvas.onRamp = true;
						canvas.balanceOffset = 0;
						canvas.jumpDistance = 0;
						canvas.jumpCancelled = false;
						canvas.landed = false;
						canvas.frameCounter = 0;
						canvas.recordDirty = false;
						canvas.currentJumper = 0;
						canvas.paused = false;
						canvas.round = ROUND_TRAINING;
						canvas.listLimit = 85;

						if (canvas.championship) {

							// Championships skip training and start at qualification.
							canvas.round = ROUND_QUALIFY;
						}

						canvas.waitingForPlayer = false;

						canvas.listLimit = 85;
						canvas.finished = false;
						canvas.saving = false;

						canvas.showWait = false;
						canvas.needsReset = false;
						// Releases the lock that start() took.
						canvas.unlockUpdates();
					}
					try {
						Thread.sleep(animationTicks * 50);
					} catch (InterruptedException e) {
					}

					// While updates are locked the tick is skipped.
					if (canvas.busy) {

						if (++busyCount > 100) {

							canvas.unlockUpdates();

							busyCount = 0;
							continue;
						}
						busyCount = 0;
						continue;
					}
					for (int repeat = 0; repeat < animationTicks; repeat++) {

						if (gameState == STATE_INTRO) {

							// A tone marks the green light at tick 40.
							if (canvas.frameCounter == 40) {

								GameUtils.playTone(550, 700L);
							}
							// At 160 ticks, about 8 seconds, the idle jumper is scored with 0 m
							// and the results list opens at their rank.
							if (canvas.frameCounter >= 160) {
								// player missed the start

								canvas.lockUpdates();
								canvas.frameCounter = 0;
								canvas.releaseImages();
								canvas.jumperDistances[canvas.currentJumper] = 0;
								canvas.balanceSum = 0;
								// One sample keeps computeJumpScore from dividing by zero.
								canvas.balanceSamples = 1;
								canvas.computeJumpScore(false);
								canvas.sortStandings();
								gameState = STATE_RESULTS;

								canvas.listScroll = 0;
								while (canvas.standingOrder[canvas.listScroll] != canvas.currentJumper) {
									canvas.listScroll++;
								}
								try {

									canvas.flagImages = GameUtils.loadImageStrip("/flags.png", countryNames.length, true);

									canvas.notesImage = Image.createImage("/notes.png");
								} catch (IOException e) {
								}
								canvas.unlockUpdates();
							} else {

								canvas.frameCounter++;
							}
						} else if (gameState == STATE_JUMP) {

							// Counts landing ticks up to 7; the results key accepts values above
							// 6.
							if (canvas.landingFrames > 0 && canvas.landingFrames < 7) {

								canvas.landingFrames++;
							}
							// 2000 units past takeoffDistance is 10 m.
							if (canvas.distanceCm > canvas.takeoffDistance + 2000) {

								// Hides the bar and shows the takeoff speed once clear of the
								// table.
								canvas.powerBar = 0;
								canvas.showSpeed = true;
							}

							if (canvas.onRamp) {
								if (canvas.jumpPressed) {
									// oscillating power bar
									if (canvas.powerBar < POWER_MAX) {

										// The bar climbs 0, 3, ... 75 then restarts at 0, 26 ticks
										// per cycle, so release timing sets the power.
										canvas.powerBar = canvas.powerBar + 3;
									} else {

										canvas.powerBar = 0;
									}
								}
							} else {

								// random lean changes in the air
								int balanceShift = GameUtils.nextPositiveRandom() % 17;
								// Each tick the lean drifts one step either way with a chance of 1
								// in 17.
								if (balanceShift == 0) {

									canvas.balanceOffset++;
								} else if (balanceShift == 16) {

									canvas.balanceOffset--;
								}
								if (canvas.balanceOffset < 0) {

									canvas.balanceOffset = 0;
								}

								if (canvas.balanceOffset > 6) {

									canvas.balanceOffset = 6;
								}

								// wind push
								canvas.distanceCm -= canvas.windXTable[canvas.windIndex];

								// Wind pushes back and down each tick; index 5 costs 12 units each
								// way.
								canvas.heightCm += canvas.windYTable[canvas.windIndex];

								// Each tick adds the current balanceDelta as one lean sample for
								// judging.
								canvas.balanceSum += (canvas.balanceDelta);
								canvas.balanceSamples++;
							}

							if (canvas.newRecordTimer > 0) {

								// The record timer runs 1 to 20 and restarts at 1.
								canvas.newRecordTimer++;
							}

							if (canvas.newRecordTimer > 20) {
								canvas.newRecordTimer = 1;
							}
						}
						// random wind changes
						int wind = GameUtils.nextPositiveRandom() % 129;
						// Wind steps one index up or down with a chance of 1 in 129 each, wrapping
						// within 0 to 7.
						if (wind == 0) {

							canvas.windIndex++;

						} else if (wind == 128) {

							canvas.windIndex--;
						}
						if (canvas.windIndex < 0) {
							canvas.windIndex += 8;
						}

						if (canvas.windIndex > 7) {

							canvas.windIndex -= 8;
						}

						// noWind holds the wind at index 1, whose push is zero.
						if (canvas.noWind && !canvas.championship) {

							canvas.windIndex = 1;

						}

						// arrowSprite is null once the round sprites are released.
						if (canvas.arrowSprite != null) {

							canvas.arrowSprite.setFrame(canvas.windIndex);
						}
					}
				}
			}
		}
	}
}
