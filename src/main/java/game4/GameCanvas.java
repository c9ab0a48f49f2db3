package game4;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that also runs as the game loop's Runnable; nearly all state is static, so every instance
 * reads and writes the same fields and only one canvas should be live at a time.
 */
public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * Shared handle to the application object so static code can reach it without passing
	 * references around.
	 */
	public static AppMain engine;
	/**
	 * Static handle to the canvas; it stays null until assigned elsewhere, so static callers must
	 * not rely on it during class initialisation.
	 */
	public static GameCanvas instance;
	/**
	 * Thread that drives run(); kept static so other code can check or join the loop.
	 */
	public static Thread gameThread;
	public static Graphics graphics;
	/**
	 * Starts true, so the loop runs from the first call unless something clears it beforehand.
	 */
	public static boolean running = true;
	private static int viewX;
	private static long frameStamp;
	private static int animTick2;
	public static int frameCounter2;
	private static int[] pixelBuffer;
	private static int[] indexBuffer;
	private static int cameraX2;
	private static int cameraY;
	private static byte[][][] mapTiles;
	private static byte[][][] chunkData;
	public static byte[] saveData;
	private static int[] chunkOffsets;
	/**
	 * Fixed at three slots; any index outside 0 to 2 throws ArrayIndexOutOfBoundsException.
	 */
	private static Sprite2[] spriteSets = new Sprite2[3];
	private static int heldKeys;
	private static int menuY;
	private static int curMarkB;
	private static int curMarkA;
	private static int curMarkC;
	private static Sprite2 currentSprite;
	private static Image backBuffer;
	private static Graphics backGraphics;
	private static int encounterTicks;
	public static boolean dirty2;
	public static int screenState;
	private static int phase;
	private static int currentStage;
	private static int column;
	public static int mode;
	private static int bonusTimer;
	private static int comboCount;
	public static int currentLevel;
	public static int score;
	public static boolean paused;
	public static boolean gameOver;
	private static int bonus;
	private static int hitCount;
	private static int killCount;
	private static Sprite2 cursorSprite;
	private static int shotCooldown;
	public static int lives;
	private static boolean fastMode2;
	private static boolean sfxOn;
	private static boolean vibrateOn;
	private static boolean running2;
	private static int frameIndex;
	private static int pendingRow;
	public static int lastAction;
	public static int healthValue;
	private static int countdown;
	private static int flashTimer;
	private static int shakeTimer;
	private static Sprite2 cacheA;
	private static int depth;
	/**
	 * Starts true so the first pass can tell a fresh start from a later one.
	 */
	private static boolean firstRun = true;
	/**
	 * The only instance field here; unlike the static counters it belongs to this canvas object.
	 */
	private int frameCounter = 0;
	/**
	 * Starts as an empty string, not null, so appending to it works without a null check.
	 */
	private static String logBuffer = "";
	/**
	 * Both flags start false; code that waits for them should expect setup not to have happened
	 * yet.
	 */
	private static boolean ready = false;
	private static boolean loaded = false;
	private static int[] itemTypes;
	private static byte[] tileTypes;
	private static boolean pressed;
	private static int cameraLimit;
	/**
	 * One 2048-byte scratch buffer shared by every reader; two reads running at once would
	 * overwrite each other.
	 */
	private static byte[] readBuffer = new byte[2048];
	/**
	 * Stays null until an image is assigned, so drawing code must check it first.
	 */
	private static Image logoImage = null;
	/**
	 * Holds up to 20 key codes; keyCount gives how many are in use and must stay between 0 and 20.
	 */
	private static int[] keyBuffer2 = new int[20];
	private static int keyCount;
	private static int menuSelection;
	/**
	 * Capacity is fixed at 60; adding more needs a bound check against this length.
	 */
	private static Sprite[] enemies = new Sprite[60];
	/**
	 * Four direction slots, counted by dirKeyCount, which must stay between 0 and 4.
	 */
	private static int[] dirKeys = new int[4];
	private static int dirKeyCount;
	public static int cameraX;
	public static int midLimit;
	public static int highLimit;
	public static int downKey;
	private static int focusIndex;
	private static Sprite2 focusTarget;
	private static int maxIndex;
	public static int coinCount;
	public static int gold;
	public static int levelCount;
	private static int healthPoints;
	public static int health;
	/**
	 * Five lanes, matching the five rows of gridCells created just below.
	 */
	static Lane[] lanes = new Lane[5];
	private static byte[][] gridCells;
	static {
		gridCells = new byte[5][5];
	}
	public static int cursor;
	/**
	 * The seven bullet arrays are parallel: index i in each one describes the same bullet, so all
	 * of them must stay 50 long and change together.
	 */
	private static int[] bulletX = new int[50];
	private static int[] bulletY = new int[50];
	private static int[] bulletSpeedX = new int[50];
	private static int[] bulletSpeedY = new int[50];
	private static int[] bulletLife = new int[50];
	private static int[] bulletDamage = new int[50];
	/**
	 * Holds the indices of live bullets, and activeCount2 says how many entries count; the length
	 * of 50 matches the bullet arrays above.
	 */
	private static int[] activeOrder = new int[50];
	private static int activeCount2;
	private static int inputHeld;
	private static int exitX;
	private static int exitY;
	private static int checkpointIndex;
	private static short[] levelTable2;
	private static int baseX;
	private static int baseY;
	private static int comboTimer;
	private static int bonusMultiplier;
	private static int powerUpTimer;
	private static int flashColor;
	private static int speedTimer;
	private static int rageTimer;
	private static int animTick;
	private static int slowTimer;
	private static int burnTimer;
	private static int attackSprite;
	private static int nextAttackSprite;
	private static int blindTimer;
	private static int nextSlot;
	private static Sprite2 banner;
	private static int bannerDelay;
	private static Sprite bossUnit;
	private static Sprite currentB;
	private static Sprite closeActor;
	private static int countdown2;
	private static int idleTicks;
	private static int gravity;
	private static int jumpPower;
	private static int friction;
	/**
	 * These two tables both have 21 entries and are meant to be indexed with the same values.
	 */
	private static byte[] frequency = new byte[21];
	private static byte[] altKeyMapping = new byte[21];
	private static int menuCursor;
	public static int hudY2;
	private static int comboCount2;
	private static int bonusTimer2;
	private static short[] buttonKeys;
	private static short[] buttonActions;
	private static boolean menuOpen;
	private static int fogDistance;
	private static Sprite2 fogTarget;
	private static int lastSlot;
	private static boolean musicLoop;
	private static int facing;
	private static int animFrame2;
	private static Sprite[] bullets = new Sprite[10];
	private static Sprite2 bgMap;
	private static Sprite bgSprite;
	private static int emitterX;
	private static int cachedA;
	private static boolean emitterActive;
	private static int hudX;
	private static int hudY;
	private static Sprite2 cacheC;
	private static Sprite centerItem;
	private static int cachedRowB;
	private static int cachedB;
	private static boolean flagQ;
	private static int heroX;
	private static int heroY;
	private static Sprite2 cachedSpriteC;
	private static Sprite ballSprite;
	private static int cachedC;
	private static int ballX;
	private static int ballY;
	private static Sprite2 iconMap;
	private static Sprite dogSprite;
	private static int dogX;
	private static int dogY;
	/**
	 * Timeouts go through scaleTime so they follow the game's timing scale instead of raw numbers;
	 * this one begins from 6000.
	 */
	private static int loadTimeout = scaleTime(6000);
	private static boolean sceneReady;
	/**
	 * Door targets and door states are parallel, 18 entries each; index i in both refers to the
	 * same door.
	 */
	private static Sprite2[] doorTargets = new Sprite2[18];
	private static int[] doorStates = new int[18];
	/**
	 * A flat table of 170 codes, separate from the 18-entry door arrays, so its indices are not
	 * door numbers.
	 */
	private static short[] doorCodes = new short[170];
	private static int clipX;
	private static int clipY;
	private static int clipW;
	private static int clipH;
	private static int drawnRows;
	/**
	 * The cutscene begins at step 0, and countdown3 starts at 90 ticks.
	 */
	private static int cutsceneStep = 0;
	private static int countdown3 = 90;
	/**
	 * All [2][16] arrays here are parallel: the first index picks one of two layers and the second
	 * one of 16 cells, so every table needs the same shape.
	 */
	private static short[][] cellIcons = new short[2][16];
	private static short[][] itemY2 = new short[2][16];
	private static short[][] itemSlot = new short[2][16];
	private static boolean[][] cellDirty = new boolean[2][16];
	private static short[][] cellKinds = new short[2][16];
	private static short[][] cellFrames = new short[2][16];
	private static byte[][] cellCounts = new byte[2][16];
	/**
	 * Only the outer two levels are allocated; each inner short array stays null until it is set,
	 * so reads must check for null first.
	 */
	private static short[][][] frameData = new short[2][16][];
	private static short[][][] cellValues = new short[2][16][];
	/**
	 * The arrays sized 2 from here on are per-layer values, with the same index meaning as the
	 * first dimension of the cell tables above.
	 */
	private static Image[] images = new Image[2];
	private static int[] animTime = new int[2];
	private static byte[] frameIndex2 = new byte[2];
	private static short[] layerSpeed = new short[2];
	private static int[] layerWidth = new int[2];
	private static boolean[] layerVisible = new boolean[2];
	private static short[] anchorX = new short[2];
	private static short[] anchorY = new short[2];
	private static byte[] layerAlpha = new byte[2];
	private static byte[] rowHeight = new byte[2];
	private static byte[] colWidth = new byte[2];
	private static Sprite2[] layerTargets = new Sprite2[2];
	private static Sprite[] layerUnitsA = new Sprite[2];
	private static Sprite[] layerUnitsB = new Sprite[2];
	private static int[] arrowLeftState = new int[2];
	private static int[] offsetsX = new int[2];
	private static int[] lastSlots = new int[2];
	private static byte[] hitLeft = new byte[2];
	private static byte[] hitTop = new byte[2];
	private static byte[] hitRight = new byte[2];
	private static byte[] hitBottom = new byte[2];
	private static int[] bodyX = new int[2];
	private static int[] bodyY = new int[2];
	private static int[] bodyZ = new int[2];
	private static short[] layerDepthA = new short[2];
	private static short[] layerDepthB = new short[2];
	private static byte[] layerMaskA = new byte[2];
	private static int[] layerCountA = new int[2];
	private static int[] layerCountB = new int[2];
	private static int[] lastSelected = new int[2];
	private static Sprite2[] badgeSprites = new Sprite2[2];
	private static byte[] layerMaskB = new byte[2];
	private static byte[] layerMaskC = new byte[2];
	/**
	 * -1 marks that no layer is selected; since 0 and 1 are real layer indices, check for -1
	 * before using this as an index.
	 */
	private static int currentLayer = -1;
	private static boolean hasPending;
	private static boolean[] layerDirty = new boolean[2];
	private static int animStep;
	/**
	 * The arrays sized 9 from here on are parallel per-sprite slots; a slot index must be below 9
	 * and has to be used the same way in every one of them.
	 */
	private static short[] activeIds = new short[9];
	private static Image[] spriteImages = new Image[9];
	private static byte[] activeLayer = new byte[9];
	private static short[] spriteDeltaX = new short[9];
	private static short[] spriteDeltaY = new short[9];
	private static short[] spriteDuration = new short[9];
	private static byte[] spriteFlip = new byte[9];
	private static short[] spriteX = new short[9];
	private static short[] spriteY = new short[9];
	private static short[] spriteAccel = new short[9];
	private static byte[] frameWrap = new byte[9];
	private static short[] spriteAccX = new short[9];
	private static short[] spriteAccelY = new short[9];
	private static short[] spriteFrameCount = new short[9];
	private static byte[] spriteEndFrame = new byte[9];
	private static short[] activeDestX = new short[9];
	private static short[] activeDestY = new short[9];
	private static short[] activeWidth = new short[9];
	private static short[] activeHeight = new short[9];
	/**
	 * The prev* values hold a slot's last rectangle next to the active* values, so both sets need
	 * updating together to keep them consistent.
	 */
	private static short[] prevX = new short[9];
	private static short[] prevY = new short[9];
	private static short[] prevWidth = new short[9];
	private static short[] prevHeight = new short[9];
	private static byte[] spriteLayer = new byte[9];
	private static byte[] spriteGroup = new byte[9];
	private static short[] spriteRange = new short[9];
	private static short[] spriteCenterX = new short[9];
	private static short[] spriteCenterY = new short[9];
	private static boolean[] skipFlag = new boolean[9];
	private static boolean[] dirtyFlag = new boolean[9];
	private static boolean[] spriteFrozen = new boolean[9];
	private static boolean[] hiddenFlag = new boolean[9];
	private static int[] spriteScore = new int[9];
	private static boolean spriteFlag;
	private static boolean flipX;
	private static byte[] hudBytes = new byte[8];
	private static byte[] spriteTags = new byte[5];
	private static byte[] small = new byte[2];
	private static byte[] scoreDigits2 = new byte[2];
	private static int progress;
	private static byte[] cachedBytes = new byte[8];
	private static int displayedHp;
	private static int displayedTime;
	private static Graphics hudGraphics;
	private static boolean flagV;
	private static short[] tileRows;
	private static boolean fontReady = true;
	private static byte[] fontKerning = new byte[6];
	private static int fontHeight;
	private static int fontBaseline;
	private static short[] glyphX = new short[30];
	private static short[] glyphY = new short[30];
	private static int cursorBlink;
	private static int cursorPhase;
	private static short[] glyphWidths;
	private static int combo;
	private static int bitStack;
	private static int inputPressed;
	private static int inputReleased;
	private static int bonus2;
	private static int penalty;
	private static int chain;
	private static int gems;
	private static int keys;
	private static int coins;
	private static byte moveState;
	private static byte moveDir;
	private static byte moveStep;
	private static byte ambientVolume;
	private static long musicPosition;
	private static byte musicTrack;
	private static short lastEvent;
	/**
	 * Eleven longs, the same count as the eleven channel rows below.
	 */
	private static long[] bitFlags = new long[11];
	private static int packedCount;
	/**
	 * Both 256-entry tables cover every unsigned byte value, so a byte masked with 0xFF is always
	 * a valid index.
	 */
	private static byte[] adpcmTable = new byte[256];
	private static byte[] adpcmIndex = new byte[256];
	private static short[] channelVolume = new short[11];
	private static short[] channelPan = new short[11];
	/**
	 * Per channel there are 15 entries of notes, effects and envelopes; the first index must match
	 * the 11 channels in channelVolume and channelPan.
	 */
	private static short[][] channelNotes = new short[11][15];
	private static short[][] channelEffects = new short[11][15];
	private static short[][] channelEnvelopes = new short[11][15];
	private static int channelCount;
	private static int channelPlaying;
	private static byte[] dataBytes = new byte[20];
	private static int dataCount;
	private static int dataLimit;
	private static int gameSpeed;
	/**
	 * Package-private, so other classes in game4 can read and write these ten counters directly.
	 */
	static int[] stats = new int[10];
	private static int hitPoints;
	private static int beatCounter;
	private static int barCounter;
	private static int songPosition;
	private static int songLength;
	private static int loopStart;
	private static int loopEnd;
	private static int loopCount;
	private static byte panStep;
	private static byte reverbStep;
	private static int pitchBend;
	private static int savedQ;
	private static int savedR;
	private static int exitX2;
	private static int exitY2;
	private static int exitZ;
	private static int reverbLevel;
	private static int chorusLevel;
	private static int delayTime;
	private static int delayFeedback;
	private static int filterCutoff;
	private static int filterResonance;
	private static int attackTime;
	private static int hudRight;
	private static short[] levelPoints;
	private static Image levelImage;
	private static int[] groupSizes;
	private static boolean introDone;
	private static Image[] images2 = new Image[18];
	private static Sprite2 hudSprite;
	private static Sprite hudEntity;
	private static Sprite hudEntity2;
	private static int cameraMode;
	private static int cameraTimer;
	private static int cameraDuration;
	private static int cameraPanX;
	private static int cameraPanY;
	private static int cameraStartX;
	private static int cameraStartY;
	private static int cameraEndX;
	private static int cameraEndY;
	private static Actor cameraFollow;
	private static int activeSide;
	private static int cameraLane;
	private static boolean cameraRight;
	private static int respawnTimer;
	private static Sprite2 pendingWidget;
	private static Sprite activeWidget;
	private static int menuPage;
	private static int attackMode;
	private static int menuItemHeight;
	private static int cursorX;
	private static int cursorY;
	private static int cursorOffsetX;
	private static int cursorOffsetY;
	private static int menuOffsetY;
	private static int coins2;
	private static int hitChance;
	private static int panelX;
	private static int panelY;
	private static int panelWidth;
	private static int panelHeight;
	private static int delayB;
	private static int delayC;
	private static int dialogLineCount;
	private static int dialogSpeed;
	private static boolean collisionChecked;
	private static int weaponTimer;
	private static int currentWeapon;
	private static int scoreBoardCount;
	private static int lastMode;
	private static int afterState;
	private static int pausedState;
	/**
	 * Sixteen point coordinates as parallel X and Y arrays.
	 */
	private static int[] pointX = new int[16];
	private static int[] pointY = new int[16];
	private static int[] groupCounts = new int[3];
	/**
	 * The three-group tables share the shape [3][12]; groupCounts holds how many of the 12 entries
	 * each group uses.
	 */
	private static byte[][] noteBytes = new byte[3][12];
	private static short[][] noteShorts = new short[3][12];
	private static short[][] noteAttacks = new short[3][12];
	private static byte[][] groupA = new byte[3][12];
	private static byte[][] groupB = new byte[3][12];
	private static byte[][] groupC = new byte[3][12];
	private static int[] groupTimers = new int[3];
	private static int[] groupSpeeds = new int[3];
	private static int noteIndex;
	private static int noteTimer;
	private static int noteTempo;
	private static int sweepPos;
	private static int[] altXs = new int[3];
	private static int[] altYs = new int[3];
	private static int[] altDelays = new int[3];
	private static int altIndex;
	private static int altTimer;
	private static int[] animCounts = new int[7];
	/**
	 * The animation tables are [7][20], and animCounts[g] holds how many of the 20 entries group g
	 * uses.
	 */
	private static byte[][] animStarts = new byte[7][20];
	private static byte[][] animSizes = new byte[7][20];
	private static byte[][] animTypes = new byte[7][20];
	private static short[][] animFlags = new short[7][20];
	private static int animGroup;
	private static int animIndex;
	private static int animTimer;
	private static int animSpeed;
	private static int animLimit;
	private static int helpTimer;
	private static int helpSpeed;
	private static boolean creditsOpen;
	private static boolean creditsDone;
	private static boolean creditsSkip;
	private static Sprite[] creditsUnits = new Sprite[3];
	private static int creditsLine;
	private static int creditsTimer;
	private static int creditsOffset;
	private static byte[] bitWidths;
	private static byte[] dataG;
	private static byte[] dataH;
	private static byte[] dataI;
	private static byte[] dataJ;
	private static byte[] dataK;
	private static int[] bitMasks;
	private static byte[] dataL;
	private static byte[] dataM;
	private static byte[] dataN;
	private static byte[] dataO;
	private static byte[] dataP;
	private static byte[] dataQ;
	private static byte[][] bgTiles;
	private static byte[][] bgTiles2;
	private static byte[][] bgTiles3;
	private static int tableIndex;
	public static int scoreDelta;
	private static int loadStep;
	private static int loadTotal;
	private static int loadPhase;
	private static int loadRetries;
	private static int[] loadOffsets;
	private static Sprite[] effectSprites;
	private static int effectCount;
	private static int effectIndex;
	private static int effectTimer;
	private static short[] soundPitches;
	private static byte[] menuState;
	private static boolean popupActive;
	private static int dialogTimer;
	private static int pageHeight;
	private static int flashColor2;
	private static int flashAlpha;
	private static int flashDuration;
	private static boolean flashActive;
	private static int hasTarget;
	private static int shakeOffsetY;
	private static Sprite2 gridMap;
	private static Sprite2 bannerSprite;
	private static Sprite ropeSprite;
	/**
	 * Like loadTimeout, this value goes through scaleTime; it begins from 500.
	 */
	private static int titleTimer = scaleTime(500);
	public static int highScore;
	private static int levelTick;
	private static int levelIndex2;
	private static int titleSpeed;
	public static boolean titleOpen;
	private static boolean leftPressed;
	private static boolean rightPressed;
	/**
	 * The pauseItem arrays are parallel, six entries each, one entry per pause-menu item.
	 */
	private static int[] pauseItemX = new int[6];
	private static int[] pauseItemY = new int[6];
	private static int[] pauseItemW = new int[6];
	private static byte[] pauseItemKind = new byte[6];
	private static int[] pauseItemH = new int[6];
	private static int[] pauseItemFrame = new int[6];
	private static int[] pauseItemAlpha = new int[6];
	private static byte[] pauseItemFlag = new byte[6];
	private static int[] pauseItemColor = new int[6];
	private static int[] pauseItemTimer = new int[6];
	private static int[] pauseItemSpeed = new int[6];
	private static byte[] pauseItemGroup = new byte[6];
	private static short[] levelTable3;
	private static int pauseCursor;
	private static int dragX;
	private static int dragY;
	private static int pauseLevel;
	private static int pauseResumeKey;
	private static Sprite2 overlaySprite;
	private static int dragBits;
	private static boolean flagH;
	private static boolean flagI;
	private static boolean flagJ;
	private static Sprite lastPointSprite;
	/**
	 * The four-entry enemy and HUD arrays are parallel by slot.
	 */
	private static Sprite[] enemies2 = new Sprite[4];
	private static Sprite[] hudSlotsB = new Sprite[4];
	private static int[] enemyX = new int[4];
	private static int[] enemyY = new int[4];
	private static byte[] hudKindA = new byte[4];
	private static byte[] hudKindB = new byte[4];
	private static int[] hudValueC = new int[4];
	private static boolean[] enemyAlive = new boolean[4];
	private static byte[] enemyKind = new byte[4];
	private static byte[] counts = new byte[16];
	/**
	 * Sixteen rows of 12 bytes each, with counts holding one entry per row.
	 */
	private static byte[][] hudLabels = new byte[16][12];
	private static byte[][] hudIcons = new byte[16][12];
	private static byte[] flagBytes = new byte[48];
	private static int hudScore;
	private static int hudTime;
	private static int hudLevel;
	private static int hudLives;
	private static int hudAmmo;
	private static int hudBonus;
	private static int hudCombo;
	private static int hudFlash;
	private static int hudBlink;
	private static int hudOffset;
	private static int[] hudCounters = new int[7];
	private static int[] hudMaxCounters = new int[7];
	private static int counterIndex;
	private static int counterTimer;
	private static int counterStep;
	/**
	 * The event arrays hold up to 20 events; eventCount says how many are in use.
	 */
	private static byte[] eventKinds = new byte[20];
	private static short[] eventX = new short[20];
	private static short[] eventY = new short[20];
	private static byte[] eventFlags = new byte[20];
	private static int eventCount;
	private static int eventIndex;
	private static int eventTimer;
	private static int eventDelay;
	private static boolean eventPending;
	private static short[] eventParamA;
	private static short[] eventParamB;
	private static short[] eventParamC;
	private static short[] eventParamD;
	private static byte[] eventTypes;
	private static byte[] eventTargets;
	private static Sprite2 eventUnit;
	private static int eventSerial;
	/**
	 * Holds a single byte value used as one-character text.
	 */
	private static byte[] arrowBytes = { 47 };
	/**
	 * Two zero bytes that act as a writable buffer, filled in before use.
	 */
	private static byte[] pageNumBytes = new byte[] { '\0', '\0' };
	private static boolean pathOpen;
	private static int pathLength;
	private static byte[] pathCells;
	private static boolean pathDirty = false;
	private static short[] pathX;
	private static short pathCost;
	private static Sprite2 menuPanel;
	private static boolean flagN;
	private static Sprite2 pathUnit;
	private static int pathStart;
	private static int pathGoal;
	private static int pathDepth;
	private static Sprite2 aiTarget;
	private static Sprite2 aiUnit;
	private static Sprite2 aiTargetB;
	private static boolean aiAggressive;
	private static boolean aiPatrol;
	private static boolean aiFlee;
	private static boolean aiIdle;
	private static Sprite2 aiLeader;
	private static int aiState;
	private static int aiTimer;
	private static byte[][] aiMemory = new byte[3][6];
	private static int[] aiRange = new int[3];
	private static Sprite2[] aiPartners = new Sprite2[3];
	private static boolean[] aiAlerted = new boolean[3];
	/**
	 * Three fixed patrol waypoints; X and Y are paired by index, and Y is stored as bytes, so each
	 * Y must stay between -128 and 127.
	 */
	private static int[] aiWaypointX = new int[]{50, 120, 190};
	private static byte[] aiWaypointY = new byte[]{30, 46, 38};
	private static int aiCounter;
	private static boolean aiPaused = false;
	private static boolean aiRetreat = false;
	private static int aiRetries;
	private static int aiStep;
	private static Sprite2 aiHome;
	private static int aiSightRange;
	private static int aiAttackRange;
	private static int aiCooldown;
	private static int aiHealth;
	private static int aiMorale;
	private static int aiFear;
	private static byte aiMode;
	private static byte aiSubMode;
	private static byte aiPriority;
	private static byte aiFlags;
	private static boolean aiDone;
	private static boolean aiLocked;
	private static boolean aiAwake;
	private static boolean aiBoss;
	private static int inputBufferLength;
	private static int inputBufferPos;
	/**
	 * A buffer of 25 bytes; inputBufferLength and inputBufferPos must stay between 0 and 25.
	 */
	private static byte[] inputBuffer = new byte[25];
	private static int inputFlags;
	private static int inputRepeat;
	/**
	 * The controller arrays are parallel, four entries each, one per controller slot.
	 */
	private static int[] controllerX = new int[4];
	private static int[] controllerY = new int[4];
	private static int[] controllerZ = new int[4];
	private static byte[] controllerButtons = new byte[4];
	private static byte[] controllerAxes = new byte[4];
	private static byte[] controllerHat = new byte[4];
	private static int controllerTimer;
	private static boolean controllerConnected;
	private static int itemCount2;
	/**
	 * The item arrays are parallel, four entries each; itemCount2 says how many are in use.
	 */
	private static short[] itemX = new short[4];
	private static short[] itemY = new short[4];
	private static byte[] itemTypeA = new byte[4];
	private static byte[] itemTypeB = new byte[4];
	private static byte[] itemValue = new byte[4];
	private static int doorCount;
	/**
	 * The button arrays are parallel, four entries each.
	 */
	private static short[] buttonA = new short[4];
	private static short[] buttonB = new short[4];
	private static byte[] buttonPressA = new byte[4];
	private static byte[] buttonPressB = new byte[4];
	private static byte[] buttonCodes = new byte[4];
	private static int gestureStart;
	private static int gestureEnd;
	private static int gestureDistance;
	private static int gestureSpeed;
	private static short[] gestureX;
	private static boolean gestureActive;
	private static int gestureTimer;
	private static int gestureCount;
	private static int gestureLimit;
	private static boolean gestureReady;
	private static boolean gestureLocked;
	private static boolean gestureHold;
	private static boolean gestureDrag;
	private static int gestureAngle;
	private static byte[] currentText;
	private static boolean gestureInverted;
	private static boolean gestureSwiped;
	private static int networkPort;
	private static int networkTimer;
	private static int networkRetries;
	private static int networkStatus;
	public static Sprite2 focusPanel;
	private static Sprite2 focusPending;
	public static int dataVersion;
	private static int musicTimer;
	private static int musicLoopCount;
	private static int musicMeasure;
	public static int musicVolumeLevel;
	private static int musicFade;
	private static int musicFadeTarget;
	private static int musicFadeStep;
	private static int musicPauseTicks;
	private static byte[] musicBytes;
	/**
	 * Music starts enabled by default.
	 */
	private static boolean musicEnabled = true;
	private static int menuFadeTimer;
	private static int menuFadeStep;
	private static int menuFadeLimit;
	private static int menuFadeDelay;
	private static boolean menuFadeOpen;
	private static int menuSubPage = 0;
	private static Sprite2 menuTarget;
	private static Sprite menuUnit;
	/**
	 * The menu icon offset begins at 11.
	 */
	private static int menuIconOffset = 11;
	private static int menuIconSize;
	private static boolean menuIconShown;
	private static boolean menuIconBlink;
	private static byte[] menuIconBytes;
	private static Sprite2 menuIconTarget;
	private static int itemCount;
	private static int menuIconY;
	private static int menuIconFrame;
	private static Sprite2 cursorPanel;
	private static int menuSelectTimer;
	private static int lastSlot2;
	private static boolean dirty;
	private static boolean locked;
	private static int menuHoverIndex;
	/**
	 * Starts at 0, so the first entry counts as unlocked until this value changes.
	 */
	private static int firstUnlocked = 0;
	private static int menuScrollOffset;
	private static int menuScrollSpeed;
	private static boolean menuScrollDone;
	private static int menuBackTimer;
	private static boolean menuBackOpen;
	private static boolean menuBackDone;

}
