/*
 * Runs a MIDP game as a full-screen Canvas built around a stack of numbered states. run repaints
 * about every 76 ms, and each paint latches the keys, sends an update message (2) and then a draw
 * message (3) to the state on top of the stack. pushState, popState and transition send enter (0),
 * leave (1) and suspend (4) messages; handleEvent does the work shared by every state, and
 * handleEvent2 runs the code of each state. Game logic talks through a 20-entry event buffer
 * (pushEvent/takeEvent), a pool of 60 sprites redrawn by dirty rectangles over a back buffer, and
 * five lanes of actor clusters. Resources come from chunked .bar data files indexed by info.bar,
 * and almost all state lives in static fields that every method shares.
 */
package game4;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * Application object; run calls its exitApp once the game loop ends.
	 */
	public static AppMain engine;
	/**
	 * Set by the constructor to the one canvas.
	 */
	public static GameCanvas instance;
	/**
	 * run keeps looping while this is non-null. Clearing it ends the loop and exits the app, which
	 * state 1's enter and the countdown3 limit in paintFrame both do.
	 */
	public static Thread gameThread;
	/**
	 * Graphics of the paint in progress: null during the update message and the paint's Graphics
	 * during the draw message. Drawing helpers therefore only work while a draw is running, and
	 * drawHud checks for null.
	 */
	public static Graphics graphics;
	/**
	 * While true, run only polls startTimer and never repaints.
	 */
	public static boolean suspended = true;
	/**
	 * Counts paints; its low bit alternates the colour of the aim line in paintFrame.
	 */
	private static int blinkTick;
	/**
	 * Time at which the last paint started; run waits until 76 ms have passed since then before
	 * asking for the next frame.
	 */
	private static long frameStamp;
	/**
	 * State of the generator in nextRandom. It starts at 0 and only nextRandom writes it, so the
	 * random sequence is the same on every run.
	 */
	private static int randomSeed;
	/**
	 * Index of the top entry of stateStack; -1 when the stack is empty.
	 */
	public static int stackTop;
	/**
	 * State numbers, one per nesting level. The high bit of an entry marks a state that has had
	 * its first update since it last became top. There are 16 slots and pushState does no bound
	 * check.
	 */
	private static int[] stateStack;
	/**
	 * cameraY saved by each push and restored by the matching pop.
	 */
	private static int[] cameraStack;
	/**
	 * Updates of the top state since its first update (the first update sees 0); state 0 uses it
	 * as its timeout.
	 */
	private static int stateTicks;
	private static int cameraY;
	/**
	 * Text tables by table number, filled by loadTable. getChunkBytes takes the table from the
	 * high byte of a text id and the entry from the low byte.
	 */
	private static byte[][][] tableCache;
	/**
	 * For each data file, every chunk of that file once loadChunk has preloaded it. A null entry
	 * means chunks of that file are read from the resource each time.
	 */
	private static byte[][][] chunkData;
	/**
	 * For each chunk number, the data file that holds it; chunkOffsets gives its position among
	 * that file's chunks.
	 */
	public static byte[] chunkFiles;
	private static int[] chunkOffsets;
	/**
	 * Three font slots, of which loadFonts fills 0 and 1; renderSprite also loads text into a
	 * slot.
	 */
	private static Sprite2[] fonts = new Sprite2[3];
	/**
	 * framePresses and frameKeysDown are the key masks latched at the start of each paint, and
	 * every key test during one update reads these. The key callbacks write only the pending masks
	 * and keysDownNow.
	 */
	private static int framePresses;
	private static int frameKeysDown;
	private static int keysDownNow;
	private static int pendingPresses;
	private static int pendingReleases;
	private static Sprite2 pageArrows;
	/**
	 * 240x320 image holding the static picture behind the sprites. Partial redraws copy regions of
	 * it back with flushBuffer under a clip.
	 */
	private static Image backBuffer;
	private static Graphics backGraphics;
	/**
	 * Which screen the back buffer holds. -1 makes drawScreen redraw, and 6 marks a level backdrop
	 * drawn by the loading steps.
	 */
	private static int drawnScreen;
	/**
	 * Asks the next draw to repaint everything. handleEvent clears it after a draw unless
	 * extraRedraws remain.
	 */
	public static boolean fullRedraw;
	/**
	 * Copied from phase at the end of paintFrame and forced to 0 while popups or pending actors
	 * exist. paintFrame restores the whole playfield when it is 0.
	 */
	public static int screenState;
	private static int phase;
	private static int currentStage;
	private static int playedCell;
	/**
	 * Level type from the level header. updateFrame and loadLevel branch on the values 0 to 6.
	 */
	public static int mode;
	private static int levelFlags;
	private static int levelChunk;
	public static int currentLevel;
	public static int score;
	public static boolean paused;
	public static boolean countAfterGameOver;
	/**
	 * Updates of the play state since it was entered; rule flag 0x1 is set only while it is 1.
	 */
	private static int elapsedFrames;
	private static int hitCount;
	private static int killCount;
	private static Sprite2 loadingSprite;
	private static int shotCooldown;
	public static int lives;
	private static boolean fastMode2;
	private static boolean sfxOn;
	private static boolean vibrateOn;
	private static boolean running2;
	/**
	 * Mode-6 value shown as energy; a non-zero value lets waves spawn.
	 */
	private static int waveIndex;
	private static int releaseCount;
	private static int droppedCount;
	public static int lastAction;
	public static int healthValue;
	private static int countdown;
	private static int limitSpan;
	private static int shakeTimer;
	private static Sprite2 cacheA2;
	private static int extraRedraws;
	/**
	 * Set by each paint and cleared by hideNotify, so hideNotify does its work at most once
	 * between two paints.
	 */
	private static boolean firstRun = true;
	/**
	 * Counts frames toward the periodic System.gc call in run.
	 */
	private int frameCounter = 0;
	private static String logBuffer = "";
	/**
	 * Whether the sound that was playing when the app was hidden should resume when it is shown
	 * again.
	 */
	private static boolean ready = false;
	/**
	 * Makes the first entry into state 10 silent.
	 */
	private static boolean mainMenuSeen = false;
	private static int[] itemTypes;
	private static byte[] tileTypes;
	private static boolean dirty3;
	private static int animFrame;
	/**
	 * Shared target of openChunk for chunks of up to 2048 bytes.
	 */
	private static byte[] readBuffer = new byte[2048];
	/**
	 * Splash image, loaded on first use and kept afterwards.
	 */
	private static Image logoImage = null;
	/**
	 * Holds up to 20 event codes; queuedEvents gives how many are in use and must stay between 0 and 20.
	 */
	private static int[] eventQueue = new int[20];
	private static int queuedEvents;
	/**
	 * The first spritesInUse entries of spritePool are live. removeDeadSprites swaps dead sprites
	 * past this bound, so pool order changes over time.
	 */
	private static int spritesInUse;
	private static Sprite[] spritePool = new Sprite[60];
	/**
	 * Left, top, right and bottom of a frame in 8.8 fixed point; dirKeyCount is not used.
	 */
	private static int[] frameBounds = new int[4];
	private static int dirKeyCount;
	public static int lowLimit;
	public static int midLimit;
	public static int highLimit;
	public static int lastLimit;
	private static int minTargetY;
	private static Sprite2 clusterAnim;
	private static int activeCount;
	public static int coinCount;
	public static int gold;
	public static int levelCount;
	private static int visitCounter;
	public static int health;
	/**
	 * Five actor clusters. Each holds up to 180 members, a core actor at grid cell (0, 0), and its
	 * extents relative to that core in 16.16 fixed point.
	 */
	static Lane[] lanes = new Lane[5];
	/**
	 * Scratch matrix for resolveCollisions, cleared at the start of every call.
	 */
	private static byte[][] overlapFlags = new byte[5][5];
	/**
	 * Lane last found near a point by isNearActor.
	 */
	public static int cursor;
	/**
	 * The seven rule arrays are parallel: index i in each one describes the same event rule, so all
	 * of them must stay 50 long and change together.
	 */
	private static int[] ruleEvents = new int[50];
	private static int[] ruleFlags = new int[50];
	private static int[] ruleSetMask = new int[50];
	private static int[] ruleClearMask = new int[50];
	private static int[] ruleRaisedMask = new int[50];
	private static int[] ruleClearedMask = new int[50];
	/**
	 * Holds the indices of the rules still active, and activeRuleCount says how many entries count; the length
	 * of 50 matches the rule arrays above.
	 */
	private static int[] activeRules = new int[50];
	private static int activeRuleCount;
	/**
	 * Condition bits built by updateStateFlags. raisedFlags and clearedFlags gather the bits that
	 * turned on or off during the current frame, and lastStateFlags keeps the previous set.
	 */
	private static int stateFlags;
	private static int raisedFlags;
	private static int clearedFlags;
	private static int lastStateFlags;
	/**
	 * Maps an index to an actor type for pickColour's table picks and for updateWorld's trap
	 * cells.
	 */
	private static short[] colourTable;
	private static int baseX;
	private static int baseY;
	private static int comboTimer;
	/**
	 * aimAngle is the launcher angle in 16.16, kept within plus or minus aimLimit; its whole part
	 * plus 512 is the shot direction in sin units. aimSpeed is the change per frame while a turn
	 * key is held.
	 */
	private static int aimAngle;
	private static int previousAim;
	private static int aimLimit;
	private static int aimSpeed;
	/**
	 * Factor applied to the unit direction to get shot velocity; the play state's enter sets it to
	 * 12.
	 */
	private static int rageTimer;
	private static int animTick;
	/**
	 * Launcher state in updateAim: 0 ready, 1 firing, 2 turn reset, 3 reload, 4 colour swap, 5
	 * held. pausedLauncherState keeps the state that a hold interrupted.
	 */
	private static int launcherState;
	private static int pausedLauncherState;
	private static int swapColour;
	private static int swapNextColour;
	/**
	 * Type of the ball in the launcher; nextColour is the type of the waiting ball. Values 8 and
	 * above are not checked against the board.
	 */
	private static int loadedColour;
	private static int nextColour;
	private static Sprite2 launcherAnim;
	private static int launcherFrames;
	private static Sprite launcherSprite;
	private static Sprite loadedBall;
	private static Sprite nextBall;
	/**
	 * Frames left in the reload animation; resetTurn sets it to 4.
	 */
	private static int reloadSteps;
	/**
	 * Updates since the last shot, not counted while paused. It feeds quickShots and rule flags
	 * 0x80 and 0x100.
	 */
	private static int idleTicks;
	/**
	 * Percent chance that pickColour uses its weighted table. A table pick resets it to
	 * tableChanceReset, and tableChanceStep raises it on picks made while no colour queue is
	 * active.
	 */
	private static int tableChance;
	private static int tableChanceReset;
	private static int tableChanceStep;
	/**
	 * 21 weights for pickColour's table, where colourTable[i] gets weight frequency[i]. loadHeader
	 * fills it and readSetting also reads from it.
	 */
	private static byte[] frequency = new byte[21];
	private static byte[] defaultSettings = new byte[21];
	/**
	 * Lowered by one on every updateAim call and used as a tick countdown: 8 ticks to fire, 16 to
	 * finish a colour swap.
	 */
	private static int menuCursor;
	public static int aimLineY;
	private static int quickShots;
	/**
	 * Set to 39 ticks (3000 ms) after two quick shots; the launcher waits while it is positive.
	 */
	private static int fireCooldown;
	/**
	 * Parallel arrays: the event in buttonKeys[i] starts a colour swap to buttonActions[i]. The
	 * play state's enter sets both to empty arrays.
	 */
	private static short[] buttonKeys;
	private static short[] buttonActions;
	private static boolean menuOpen;
	private static int aimDirection;
	private static Sprite2 aimDotAnim;
	private static int dotColour;
	private static boolean musicLoop;
	private static int longAim;
	private static int dotTick;
	/**
	 * Ten dot sprites that trace the aim path.
	 */
	private static Sprite[] aimDots = new Sprite[10];
	private static Sprite2 bgMap;
	private static Sprite bgSprite;
	private static int specialX;
	private static int specialY;
	private static boolean emitterActive;
	private static int hudX;
	private static int hudY;
	private static Sprite2 cacheC;
	private static Sprite statusSprite;
	private static int statusFrame;
	private static int cachedB;
	private static boolean flagQ;
	private static int statusY;
	private static int heroY;
	private static Sprite2 cachedSpriteC;
	private static Sprite ballSprite;
	private static int cachedC;
	private static int messageY;
	private static int ballY;
	private static Sprite2 iconMap;
	private static Sprite dogSprite;
	private static int dogX;
	private static int hudSpriteY;
	private static int loadTimeout = scaleTime(6000);
	private static boolean sceneReady;
	/**
	 * Cache of loaded images: slot i holds the image for id doorStates[i]. A slot whose id is -1
	 * counts as free.
	 */
	private static Sprite2[] doorTargets = new Sprite2[18];
	private static int[] doorStates = new int[18];
	/**
	 * Scratch array that drawWrappedText fills with line-end positions, so one text may hold at
	 * most 169 line breaks.
	 */
	private static short[] doorCodes = new short[170];
	/**
	 * Clip saved by drawMenu before it changes the clip row by row; restoreClip puts it back.
	 */
	private static int clipX = scaleTime(6000);
	private static int clipY;
	private static int clipW;
	private static int clipH;
	private static int drawnRows;
	private static int cutsceneStep = 0;
	/**
	 * Lowered each time the shown time changes in paintFrame, and play stops once it falls below
	 * 0. cutsceneStep holds the last shown time for that comparison.
	 */
	private static int countdown3 = 90;
	/**
	 * Per menu (2) and item (16): text id, target state and slot. cellKinds, cellCounts,
	 * cellValues and cellFrames describe an item's value list and current choice, and frameData
	 * holds the event pushed for each choice.
	 */
	private static short[][] itemTextIds = new short[2][16];
	private static short[][] itemTargets = new short[2][16];
	private static short[][] itemSlot = new short[2][16];
	private static boolean[][] cellDirty = new boolean[2][16];
	private static short[][] cellKinds = new short[2][16];
	private static short[][] cellFrames = new short[2][16];
	private static byte[][] cellCounts = new byte[2][16];
	private static short[][][] frameData = new short[2][16][];
	private static short[][][] cellValues = new short[2][16][];
	/**
	 * Per-menu layout read by loadRecord. Every state here uses menu 0 only.
	 */
	private static Image[] menuImages = new Image[2];
	private static int[] menuColors = new int[2];
	private static byte[] menuValueAnchor = new byte[2];
	private static short[] menuValueX = new short[2];
	private static int[] menuItemCount = new int[2];
	private static boolean[] menuWraps = new boolean[2];
	private static short[] anchorX = new short[2];
	private static short[] anchorY = new short[2];
	private static byte[] menuRows = new byte[2];
	private static byte[] rowHeight = new byte[2];
	private static byte[] menuTextAnchor = new byte[2];
	private static Sprite2[] arrowAnims = new Sprite2[2];
	private static Sprite[] arrowLeftSprites = new Sprite[2];
	private static Sprite[] arrowRightSprites = new Sprite[2];
	private static int[] arrowLeftState = new int[2];
	private static int[] arrowRightState = new int[2];
	private static int[] menuFonts = new int[2];
	private static byte[] hitLeft = new byte[2];
	private static byte[] hitTop = new byte[2];
	private static byte[] hitRight = new byte[2];
	private static byte[] hitBottom = new byte[2];
	private static int[] backgroundIds = new int[2];
	private static int[] bodyY = new int[2];
	private static int[] bodyZ = new int[2];
	private static short[] layerDepthA = new short[2];
	private static short[] layerDepthB = new short[2];
	private static byte[] layerMaskA = new byte[2];
	private static int[] menuSelected = new int[2];
	private static int[] menuFirstRow = new int[2];
	private static int[] lastSelected = new int[2];
	private static Sprite2[] badgeSprites = new Sprite2[2];
	private static byte[] selectedBadgeFrame = new byte[2];
	private static byte[] badgeFrame = new byte[2];
	/**
	 * Text id of a menu item that loadRecord leaves out; -1 for none.
	 */
	private static int currentLayer = -1;
	private static boolean hasPending = false;
	private static boolean[] menuRedrawAll = new boolean[2];
	/**
	 * Number of live popups. popupOrder's first animStep entries are their slot ids and the rest
	 * are free ids. Every per-slot array below is indexed by slot id.
	 */
	private static int animStep;
	private static short[] popupOrder = new short[9];
	private static Image[] spriteImages = new Image[9];
	private static byte[] activeLayer = new byte[9];
	private static short[] spriteDeltaX = new short[9];
	private static short[] spriteDeltaY = new short[9];
	private static short[] spriteDuration = new short[9];
	private static byte[] spriteFlip = new byte[9];
	private static short[] spriteX = new short[9];
	private static short[] spriteY = new short[9];
	private static short[] spriteAccel = new short[9];
	private static byte[] popupHoldStyle = new byte[9];
	private static short[] spriteAccX = new short[9];
	private static short[] spriteAccelY = new short[9];
	private static short[] popupOutTime = new short[9];
	private static byte[] spriteEndFrame = new byte[9];
	private static short[] activeDestX = new short[9];
	private static short[] activeDestY = new short[9];
	private static short[] activeWidth = new short[9];
	private static short[] activeHeight = new short[9];
	private static short[] prevX = new short[9];
	private static short[] prevY = new short[9];
	private static short[] prevWidth = new short[9];
	private static short[] prevHeight = new short[9];
	private static byte[] popupPhase = new byte[9];
	private static byte[] popupStyle = new byte[9];
	private static short[] popupTimer = new short[9];
	private static short[] popupCenterX = new short[9];
	private static short[] popupCenterY = new short[9];
	private static boolean[] skipFlag = new boolean[9];
	private static boolean[] dirtyFlag = new boolean[9];
	private static boolean[] popupFinishing = new boolean[9];
	private static boolean[] hiddenFlag = new boolean[9];
	private static int[] spriteScore = new int[9];
	private static boolean hudDirty;
	private static boolean flipX;
	/**
	 * Eight ASCII digits of the shown score. timeText holds "mm:ss", and stageDigits holds the
	 * two-digit counter or stage number.
	 */
	private static byte[] hudBytes = new byte[8];
	private static byte[] timeText = new byte[5];
	private static byte[] stageDigits = new byte[2];
	private static byte[] scoreDigits2 = new byte[2];
	private static int energy;
	private static byte[] levelLabel = new byte[8];
	private static int displayedScore;
	private static int displayedTime;
	private static Graphics hudGraphics;
	private static boolean soundLocked;
	private static short[] comboThresholds;
	private static boolean vibrationOn = true;
	/**
	 * Sized for at most 6 kerning bytes and 30 glyph positions from chunk 32.
	 */
	private static byte[] fontKerning = new byte[6];
	private static int kerningCount;
	private static int glyphCount;
	private static short[] glyphX = new short[30];
	private static short[] glyphY = new short[30];
	private static int levelScore;
	private static int totalScore;
	private static short[] glyphWidths;
	private static int statShots;
	private static int statHits;
	private static int statMisses;
	private static int statCombos;
	private static int statMaxCombo;
	private static int statBonus;
	private static int statStreak;
	private static int statItems;
	private static int statTime;
	private static int statPerfect;
	private static byte statRank;
	private static byte optionMusic;
	private static byte optionEffects;
	private static byte optionSpeed;
	private static long unlockedFlags;
	private static byte settingsFlags;
	private static short bestRank;
	/**
	 * Per level, the stage ranks packed 4 bits per stage: stage s uses bits 4s to 4s+3. Level 10
	 * has 15 stages and uses 60 bits.
	 */
	private static long[] levelProgress = new long[11];
	private static int packedCount;
	/**
	 * Maps each byte to itself, giving the fonts a direct character map.
	 */
	private static byte[] charIdentity = new byte[256];
	/**
	 * Scratch array for formatText; a result longer than 256 bytes overflows it.
	 */
	private static byte[] textBuffer = new byte[256];
	/**
	 * Per level table from chunk 92. levelChunks holds the chunk of each stage's level data, and
	 * levelKinds picks a cell's icon in drawCell.
	 */
	private static short[] curveStartX = new short[11];
	private static short[] curveStartY = new short[11];
	private static short[][] levelChunks = new short[11][15];
	private static short[][] curvePointY = new short[11][15];
	private static short[][] levelKinds = new short[11][15];
	private static int activeCurve;
	private static int channelPlaying;
	/**
	 * Scripted colours, taken from the end. queuedColours counts how many remain and
	 * colourQueueSize is the refill size.
	 */
	private static byte[] colourQueue = new byte[20];
	private static int queuedColours;
	private static int colourQueueSize;
	/**
	 * Refills left for colourQueue, with -1 for unlimited; applyOptions also writes it.
	 */
	private static int gameSpeed;
	/**
	 * Ten values from the level header, several of them converted to ticks or pixels on load.
	 */
	static int[] levelParams = new int[10];
	/**
	 * Scores needed for rank 4 (firstAmount) and rank 8 (secondAmount) when a level ends.
	 */
	private static int firstAmount;
	private static int firstTime;
	private static int secondAmount;
	private static int secondTime;
	private static int finishX;
	private static int finishY;
	private static int finishWidth;
	private static int loopCount;
	private static byte finishHeight;
	private static byte finishType;
	private static int backdropId;
	private static int backdropFrame;
	private static int backdropPalette;
	private static int decorId;
	private static int decorFrame;
	private static int decorPalette;
	/**
	 * Copies of what the loading steps last drew into the back buffer, so the same backdrop is not
	 * drawn twice in a row.
	 */
	private static int drawnBackdropId;
	private static int drawnBackdropFrame;
	private static int drawnBackdropPalette;
	private static int drawnDecorId;
	private static int drawnDecorFrame;
	private static int drawnDecorPalette;
	private static int drawnLeftWall;
	private static int drawnRightWall;
	private static short[] levelPoints;
	/**
	 * Temporary 240x18 image and its pixel array for renderSprite. Both are created just before
	 * each use and dropped right after.
	 */
	private static Image spriteBuffer;
	private static int[] spritePixels;
	private static boolean movingLeft;
	/**
	 * Popup images by index: 5 is the mode-2 stage image, 6 and up are combo images, and 17 is the
	 * panel image from loadStageInfo.
	 */
	private static Image[] messageImages = new Image[18];
	private static Sprite2 panelF;
	private static Sprite carRenderer;
	private static Sprite passengerRenderer;
	/**
	 * Carrier state: 0 idle, 1 approaching a slot beside a target actor, 2 short stop, 3 leaving,
	 * 4 crossing without a target (mode 5).
	 */
	private static int carrierState;
	private static int carrierTimer;
	private static int carrierDuration;
	private static int carX;
	private static int carY;
	private static int carrierAnchorX;
	private static int carrierAnchorY;
	private static int carTargetX;
	private static int carrierEdgeY;
	private static Actor carrierTarget;
	private static int carrierSlot;
	private static int carAnim;
	private static boolean carrierFromRight;
	/**
	 * Encounters requested while the carrier was busy; they start one at a time once it goes idle.
	 */
	private static int queuedCarriers;
	private static Sprite2 pendingImage;
	private static Sprite bossSprite;
	private static int menuPage;
	/**
	 * Boss state in mode 1. previousBossState lets updateFrame detect the first frame of a new
	 * state.
	 */
	private static int bossState;
	private static int previousBossState;
	private static int bossX;
	private static int bossY;
	private static int targetSize;
	private static int roundTime;
	private static int attackState;
	private static int targetLane;
	private static int moveY;
	private static int meterValue;
	private static int tier;
	private static int sequenceIndex;
	private static int idleFrames;
	private static int pathStep;
	private static int pathSteps;
	private static int pathFrom;
	private static int pathTo;
	private static int delayC;
	private static int dialogLineCount;
	private static int dialogSpeed;
	private static boolean targetLocked;
	private static int targetsLeft;
	private static int rewardPoints;
	private static int actionTimer;
	private static int savedMode;
	private static int resumeState;
	private static int stateBeforeStun;
	/**
	 * Up to 16 waypoints in pixels, stored in the level data as per mille of the screen size.
	 */
	private static int[] waypointX = new int[16];
	private static int[] waypointY = new int[16];
	/**
	 * Per tier (3), up to 12 move entries read in mode 1; nextSequence takes one entry per move.
	 */
	private static int[] groupSizes = new int[3];
	private static byte[][] groupKinds = new byte[3][12];
	private static short[][] groupX = new short[3][12];
	private static short[][] groupY = new short[3][12];
	private static byte[][] groupSpeed = new byte[3][12];
	private static byte[][] groupDelay = new byte[3][12];
	private static byte[][] groupFlags = new byte[3][12];
	private static int[] tierPoints = new int[3];
	private static int[] bonusRates = new int[3];
	private static int damage;
	private static int spawnLimit;
	private static int respawnDelay;
	private static int altCount;
	/**
	 * Per-lane spawn points and respawn countdowns for mode 1. There are 3 entries, so altCount
	 * must stay at most 3.
	 */
	private static int[] altXs = new int[3];
	private static int[] altYs = new int[3];
	private static int[] respawnTimers = new int[3];
	private static int spawnIndex;
	private static int columnCount;
	/**
	 * Actor groups read by loadAnimations: up to 7 groups of 20 cells, each cell with a grid
	 * position, a type and extra flags.
	 */
	private static int[] animCounts = new int[7];
	private static byte[][] groupCellX = new byte[7][20];
	private static byte[][] groupCellY = new byte[7][20];
	private static byte[][] groupAnims = new byte[7][20];
	private static short[][] animFlags = new short[7][20];
	private static int groupAnimMask;
	private static int typeRange;
	private static int scatterMin;
	private static int scatterMax;
	private static int titleIndex;
	private static int helpTimer;
	private static int helpSpeed;
	private static boolean enraged;
	private static boolean enragedAfter;
	private static boolean holdPose;
	/**
	 * Lead sprites of lanes cleared without being killed in mode 1, indexed by lane; the boss is
	 * stunned when one reaches it.
	 */
	private static Sprite[] keptLaneSprites = new Sprite[3];
	private static int bgImageId;
	private static int fgImageId;
	private static int stageCount;
	/**
	 * Mode-2 tables, one entry per stage and up to 20 stages, read by loadLevel.
	 */
	private static byte[] bitWidths;
	private static byte[] frames;
	private static byte[] widths;
	private static byte[] heights;
	private static byte[] yMaxs;
	private static byte[] xMaxs;
	private static int[] bitTableIndex;
	private static byte[] stageTrapChance;
	private static byte[] stageTrapChanceReset;
	private static byte[] stageTrapChanceStep;
	private static byte[] stageReloadSteps;
	private static byte[] stageIdleTicks;
	private static byte[] stageTableChance;
	private static byte[][] takeOffsets;
	private static byte[][] leftOffsetsY;
	private static byte[][] leftOffsetsX;
	private static int stageIndex;
	public static int stageScore;
	private static int resetFrames;
	private static int stage;
	private static int trapChance;
	private static int loadRetries;
	private static int[] rowPattern;
	private static Sprite[] effectSprites;
	private static int burstDelay;
	private static int scrollStep;
	private static int fragmentCount;
	private static short[] fragmentOffsets;
	private static byte[] menuState;
	private static boolean popupActive;
	private static int loadedLane;
	private static int clearTicks;
	private static int lastScrollY;
	private static int flashAlpha;
	private static int flashDuration;
	private static boolean scrollPending;
	private static int hasTarget;
	private static int shakeOffsetY;
	private static Sprite2 gridMap;
	private static Sprite2 bannerSprite;
	private static Sprite scrollSprite;
	private static int titleTimer = scaleTime(500);
	public static int playerMode;
	private static int levelTick;
	private static int levelIndex;
	private static int panelY;
	public static boolean panelSliding;
	private static boolean panelShown;
	private static boolean panelOpening;
	/**
	 * Up to six records read from chunk 36 in lives-4 levels; loadAiProfile takes four of their
	 * fields by levelIndex.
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
	private static short[] levelTable;
	private static int pauseCursor;
	private static int dragX;
	private static int dragY;
	private static int pauseLevel;
	private static int pauseResumeKey;
	private static Sprite2 overlaySprite;
	private static int dragBits;
	private static boolean overlayShown;
	private static boolean flagI;
	private static boolean flagJ;
	private static Sprite pauseUnit;
	/**
	 * Up to four mode-4 walkers. walkerPath holds the current path (-1 means read the next script
	 * entry), walkerStep the step within it, and walkerTick the tick within the step.
	 */
	private static Sprite[] walkerSprites = new Sprite[4];
	private static Sprite[] walkerIcons = new Sprite[4];
	private static int[] walkerX = new int[4];
	private static int[] walkerY = new int[4];
	private static byte[] walkerPath = new byte[4];
	private static byte[] walkerIconFrame = new byte[4];
	private static int[] walkerTick = new int[4];
	private static boolean[] walkerFacingRight = new boolean[4];
	private static byte[] walkerStep = new byte[4];
	/**
	 * 16 paths of up to 12 steps: waypoint indices and step durations in ticks.
	 */
	private static byte[] pathLengths = new byte[16];
	private static byte[][] pathWaypoints = new byte[16][12];
	private static byte[][] pathDurations = new byte[16][12];
	/**
	 * Pairs of path index and icon frame, read in order and wrapped at sequenceLength.
	 */
	private static byte[] walkerScript = new byte[48];
	private static int slotCount;
	private static int popupLength;
	private static int sequenceLength;
	private static int walkerScriptPos;
	private static int fallSpeed;
	private static int columnWidth;
	private static int wrapHalfWidth;
	private static int carrierDelayMax;
	private static int carrierDelayMin;
	private static int carrierDelay;
	/**
	 * Mode-5 column positions in 16.16: x scrolls and wraps, y is fixed by the level.
	 */
	private static int[] rowX = new int[7];
	private static int[] rowY = new int[7];
	private static int counterIndex;
	/**
	 * Next mode-6 event to spawn; spawnEnemy advances it each time it spawns a group.
	 */
	private static int counterTimer;
	private static int lastEventTime;
	/**
	 * The event arrays hold up to 20 events; counterIndex says how many are in use.
	 */
	private static byte[] eventKinds = new byte[20];
	private static short[] eventX = new short[20];
	private static short[] eventY = new short[20];
	private static byte[] eventFlags = new byte[20];
	private static int pageCount;
	private static int pageIndex;
	/**
	 * Length of every page array; initPages caps pageCount at it.
	 */
	private static int pageCapacity;
	private static int pagesExitState;
	private static boolean singleBackground;
	private static short[] pageBackgrounds;
	private static short[] pageTitles;
	private static short[] pageTexts;
	private static short[] pageSprites;
	private static byte[] pageFrames;
	private static byte[] pagePalettes;
	private static Sprite2 pageSprite;
	private static int pageSpriteId;
	/**
	 * One byte, 47 ('/' in ASCII), drawn between the page number and the page count.
	 */
	private static byte[] arrowBytes = { 47 };
	private static byte[] pageNumBytes = new byte[] { '\0', '\0' };
	private static boolean pathOpen;
	private static int loadStep;
	private static byte[] pathCells;
	private static boolean pathDirty = false;
	/**
	 * Text ids of loading-screen tips read from chunk 33; one is picked at random for each loading
	 * screen.
	 */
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
	private static byte slotLabels[][] = new byte[3][6];
	private static int slotNumbers[] = new int[3];
	private static Sprite2[] aiPartners = new Sprite2[3];
	private static boolean[] aiAlerted = new boolean[3];
	private static int[] aiWaypointX = new int[]{50, 120, 190};
	private static byte[] aiWaypointY = new byte[]{30, 46, 38};
	private static int resultRank;
	private static boolean aiPaused = false;
	private static boolean aiRetreat = false;
	private static int previousRank;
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
	private static byte[] inputBuffer = new byte[25];
	private static int inputFlags;
	private static int pickupCount;
	/**
	 * Pickups, bonus areas and hazards from the level header, up to 4 of each.
	 */
	private static int[] pickupX = new int[4];
	private static int[] pickupY = new int[4];
	private static int[] pickupType = new int[4];
	private static byte[] pickupWidth = new byte[4];
	private static byte[] pickupHeight = new byte[4];
	private static byte[] pickupValue = new byte[4];
	private static int controllerTimer;
	private static boolean controllerConnected;
	private static int bonusCount;
	private static short[] bonusX = new short[4];
	private static short[] bonusY = new short[4];
	private static byte[] bonusWidth = new byte[4];
	private static byte[] bonusHeight = new byte[4];
	private static byte[] bonusType = new byte[4];
	private static int hazardCount;
	private static short[] hazardX = new short[4];
	private static short[] hazardY = new short[4];
	private static byte[] hazardWidth = new byte[4];
	private static byte[] hazardHeight = new byte[4];
	private static byte[] hazardType = new byte[4];
	private static int gestureStart;
	private static int gestureEnd;
	private static int gestureDistance;
	private static int chunkLength;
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
	/**
	 * Text shown by state 26.
	 */
	private static byte messageText[];
	private static boolean gestureInverted;
	private static boolean gestureSwiped;
	private static int messageCursor;
	private static int messageLine;
	private static int messagePage;
	private static int networkStatus2;
	public static Sprite2 focusPanel;
	private static Sprite2 focusPending;
	/**
	 * Stage-info record index from the level header; a negative value means none.
	 */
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
	private static boolean musicEnabled = true;
	private static int menuFadeTimer;
	private static int menuFadeStep;
	private static int menuFadeLimit;
	private static int menuFadeDelay;
	private static boolean menuFadeOpen;
	private static int menuSubPage = 0;
	private static Sprite2 menuTarget;
	private static Sprite menuUnit = null;
	private static int menuIconOffset = 11;
	private static int menuIconSize;
	private static boolean menuIconShown;
	private static boolean menuIconBlink;
	private static byte[] menuIconBytes;
	private static Sprite2 menuIconTarget;
	/**
	 * Cells on the level-select screen: 15 for level 10, 11 otherwise.
	 */
	private static int itemCount;
	private static int menuIconY;
	private static int menuIconFrame;
	private static Sprite2 cellAnim;
	private static int selectedCell;
	private static int lastSlot2;
	private static boolean dirty;
	private static boolean locked;
	/**
	 * One past the last selectable cell on the level-select screen.
	 */
	private static int openCells;
	private static int firstUnlocked = 0;
	private static int menuScrollOffset;
	private static int menuScrollSpeed = 0;
	private static boolean menuScrollDone;
	private static int menuBackTimer;
	private static boolean introDone;
	private static boolean fastMode;
	public static int lastKey;
	/**
	 * Eleven result rows: text id, a number shown after the label, a score, and display flags (bit
	 * 0 shows a time, bit 1 uses palette 1).
	 */
	private static short entryIds[] = new short[11];
	private static int entryRanks[] = new int[11];
	private static int entryScores[] = new int[11];
	private static byte entryFlags[] = new byte[11];
	private static byte scoreDigits[] = new byte[5];
	private static byte scoreText[] = new byte[8];
	private static byte countText[] = new byte[3];
	private static Sprite auxSprite;
	private static Sprite overlaySprite2;
	private static Actor currentActor;
	private static long endTime = -1L;
	private static long elapsedTime = 0L;
	private static long lastTapTime = -1L;
	private static int fadeLevel = 17;
	private static Actor currentActor2;
	private static Actor previousActor;
	private static Sprite2 cacheA = null;
	private static boolean bonusShown;
	private static int skippedRows;
	/**
	 * Makes this the one canvas, allocates the 16-deep state and camera stacks, reads the chunk
	 * index and enters state 0. loadIndex has to run first, because state 0's enter message reads
	 * fonts, text tables and tips from the chunks it indexes.
	 */
	public GameCanvas() {
		setFullScreenMode(true);
		instance=this;
		stateStack=new int[16];
		cameraStack=new int[16];
		stackTop=-1;
		cameraY=0;
		loadIndex();
		pushState(0);
	}

	/**
	 * Called when the canvas becomes visible; it logs "s" and then sends the show message (7) to
	 * the top state.
	 */
	public final synchronized void showNotify(){
		logBuffer+="s";
		AppMain.stateLog+="s";
		// If hideNotify set ready, the sound is stopped here and ready stays set, so the show
		// message restarts it.
		if(ready){
			try {
				SoundPlayer.stopSound(SoundPlayer.currentSoundId);				
			} catch (Exception e) { }			
			ready=true;
		}
		else{
			ready=false;
		}
		handleEvent(stackTop, 7);
	}

	/**
	 * Called when the canvas is hidden. It remembers whether the current sound should resume,
	 * releases the players and sends the hide message, to which the play state answers by pushing
	 * the pause state.
	 */
	public final void hideNotify(){
		if(firstRun==false){
			return;
		}
		else{
			firstRun=false;
		}
		AppMain.stateLog+="h";
		System.currentTimeMillis();
		SoundPlayer.nowTime=System.currentTimeMillis();
		if(SoundPlayer.canPlayNow()){
			// ready is set only for sound ids 95, 96, 97, 99 or 107 to 116 that SoundPlayer says
			// may play now. Since & binds tighter than |, the two range tests form a single term.
			ready=(((SoundPlayer.currentSoundId==95)
					|(SoundPlayer.currentSoundId==99)
					|(SoundPlayer.currentSoundId>=107?true:false)&(SoundPlayer.currentSoundId<=116?true:false)
					|(SoundPlayer.currentSoundId==96)
					|(SoundPlayer.currentSoundId==97))?true:false);
		}
		else{
			ready=false;
		}
		SoundPlayer.releasePlayers();
		// pendingStops drops by one and is kept from going below 0.
		SoundPlayer.pendingStops--;
		if(SoundPlayer.pendingStops<0){
			SoundPlayer.pendingStops=0;
		}
		logBuffer+="h";
		handleEvent(stackTop,6);
	}

	/**
	 * Frame loop. It runs until gameThread is cleared and then exits the app. While suspended it
	 * only polls startTimer.
	 */
	public final void run(){
		frameStamp=System.currentTimeMillis();
		while(gameThread!=null){
			Thread.yield();
			if(suspended){
				startTimer();
			}
			else{
				
				// Sleeps in 1 ms steps until 76 ms have passed since the last paint began. 1000/76
				// gives about 13 frames a second, the rate that scaleTime assumes.
				if(System.currentTimeMillis()-frameStamp<75+1){
					try{
						Thread.sleep(1);
					}
					catch(Exception e){

					}
					continue;
				}
				// frameCounter counts 0 to 20, so System.gc runs every 21st frame.
				if(frameCounter==20){
					System.gc();
					frameCounter=0;
				}
				else{
					frameCounter++;
				}
				// serviceRepaints blocks until paint has run, so the update and draw of one frame
				// finish before the next timing check.
				repaint();
				serviceRepaints();
			}
		}
		engine.exitApp();
	}

	/**
	 * One frame: latch the keys, send update with graphics null, then send draw with the real
	 * Graphics.
	 */
	public final void paint(Graphics g){
		frameStamp=System.currentTimeMillis();
		// Presses since the last paint become this frame's presses and the pending masks are
		// emptied. A press and release between two frames still count as one press.
		framePresses=pendingPresses;
		frameKeysDown=keysDownNow;
		pendingPresses=0;
		pendingReleases=0;
		graphics=null;
		handleEvent(stackTop, 2);
		graphics=g;
		handleEvent(stackTop, 3);
		// Re-arms hideNotify for the next hide.
		firstRun=true;
		blinkTick ++ ;
	}

	/**
	 * Pushes state on top of the stack and sends it enter. A top state that has already had an
	 * update gets suspend first, and its first-update bit is cleared so it receives a fresh first
	 * update when it is top again.
	 */
	private static void pushState(int state){
		if(stackTop>=0){
			 if((stateStack[stackTop]&0x80000000)!=0){
				 stateStack[stackTop]&=0x7FFFFFFF;
				 handleEvent(stackTop, 4);
			 }
		}
		
		// No bound check here: nesting a 17th state overflows the 16-slot stacks.
		stateStack[++stackTop]=state;
		// Camera is saved at the new top's slot, which popState reads one above the index it
		// has after decrementing.
		cameraStack[stackTop]=cameraY;
		
		handleEvent(stackTop, 0);
	}

	/**
	 * Removes the top state: suspend if it had updated, then leave while it is still on the stack
	 * so its handler can read its own slot. The slot is then set to -1 and cameraY restored.
	 */
	private static void popState(){
		if((stateStack[stackTop]&0x80000000)!=0){
			stateStack[stackTop]&=0x7FFFFFFF;
			handleEvent(stackTop, 4);
		}
		handleEvent(stackTop, 1);
		stateStack[stackTop--]= -1;
		cameraY = cameraStack[stackTop+1];
	}

	/**
	 * Replaces the top state with state. With clearStack, every state below is popped as well,
	 * each getting its leave message, before the new state receives enter.
	 */
	private static void transition(int state, boolean clearStack){
		if(stackTop>=0){
			popState();
		}
		if(clearStack){
			while(stackTop>=0){
				popState();
			}
		}
		pushState(state);
	}

	/**
	 * Replaces the top state. Entering state 10 plays sound 95, except the first time state 10 is
	 * entered.
	 */
	private static void switchState(int state) {
		transition(state,false);
		if(state==10){
			if(mainMenuSeen==false){
				mainMenuSeen=true;
				return;
			}
			triggerSound(95, false);
		}
	}

	// msgType: 0 enter, 1 leave, 2 update, 3 draw, 4 suspend, 5 first update, 6 hide, 7 show
	public static final void handleEvent(int state, int msgType){
		// Every message passes through here: enter and leave force a full redraw, a draw is
		// dropped for a state that has not yet updated, and an update handles the global events
		// before handleEvent2 runs the state's own code. Tick counting, hide, show and the redraw
		// countdown follow after it.
		if(msgType==0){
			fullRedraw=true;
		}
		else if(msgType==1){
			fullRedraw=true;
		}
		else if(msgType==3 && (stateStack[stackTop]&0x80000000)==0){
			return;
		}
		else if(msgType==5){
			// On a state's first update the latched keys are dropped, so that update sees no
			// press; the pause state (9) keeps them.
			if((stateStack[stackTop]&0x7FFFFFFF)==9){
				
			}
			else{
				clearKeys();
			}
		}
		else if(msgType==2){
			// The first update of a state sets the high bit, resets stateTicks and sends first
			// update (5) before the regular update runs.
			if((stateStack[stackTop]&0x80000000)==0){
				stateStack[stackTop]|=0x80000000;
				stateTicks=0;
				handleEvent(state, 5);
			}
			
			// Event 9 wipes every stage rank.
			if(takeEvent(9)){
				resetState();
			}
			
			// Event 10 gives every stage of all 11 levels at least rank 2: level 10 has 15 stages
			// and the others have 11. setStageRank only raises ranks, so higher ranks stay.
			if(takeEvent(10)){
				int perLevel;
				int level;
				for(perLevel=11, level=0; level<11; level++){
					if(level==10){
						perLevel=15;
					}
					
					int cell;	
					for(cell=0; cell<perLevel; cell++){
						setStageRank(level,cell,2);
					}
				}
			}
			// Event 60 does the same and also sets every unlock bit and packedCount to -1.
			if(takeEvent(60)){
				int perLevel;
				int level;
				for(perLevel=11, level=0; level<11; level++){
					if(level==10){
						perLevel=15;
					}
					
					int cell;	
					for(cell=0; cell<perLevel; cell++){
						setStageRank(level,cell,2);
					}
				}
					unlockedFlags=-1;
					packedCount=-1;
			}
			// Event 3 turns sound on and plays 103. Event 4 is checked only when 3 is absent; it
			// releases the players and turns sound off.
			if(takeEvent(3)){
				if(SoundPlayer.enabled==false){
					SoundPlayer.clearSlots();
					SoundPlayer.enabled=true;
					playSound(103);
				}
			}
			else if(takeEvent(4)){
				SoundPlayer.releasePlayers();
				soundLocked=false;
				if(SoundPlayer.enabled){
					SoundPlayer.releasePlayers();
					SoundPlayer.enabled=false;
				}
			}
			// Events 5 and 6 switch vibration; switching it on also calls vibrate twice.
			if(takeEvent(5)){
				vibrationOn=true;
				vibrate();
				vibrate();
			}
			else if(takeEvent(6)){
				vibrationOn=false;
			}
		}	
		
		// The state's own code runs here, after the global events, so a state sees those events
		// already taken.
		handleEvent2(state, msgType);
		if(msgType==2){
			stateTicks++;
		}
		if(msgType==6){
			SoundPlayer.releasePlayers();
			soundLocked=false;
		}
		else if(msgType==7){
			clearKeys();
			fullRedraw=true;
			// After show, one extra draw keeps fullRedraw set.
			extraRedraws=1;
			AppMain.stateLog+="R";
			// The sound that was playing when the app was hidden is resumed.
			if(ready){
				SoundPlayer.handleEvent(SoundPlayer.currentSoundId,0);
				AppMain.stateLog+="M";
			}
		}
		// After a draw the clip is reset to the full screen for the next frame's code.
		if(msgType==3){
			clipFullScreen();
			// Each draw uses up one unit of extraRedraws. When extraRedraws is 0, draw clears fullRedraw instead.
			if(extraRedraws==0){
				fullRedraw=false;
				return;
			}
			else{
				extraRedraws--;
			}
		}
	}

    /**
     * Advances play by one frame: first the part for modes 1 to 6, then the launcher face, actors,
     * carrier, popups, rule engine, HUD values, clusters and panel slide. It runs from the play
     * state's update after updateAim, and the two talk mostly through events. Events 52 and 53
     * pushed here end the level in the play state, and 31 and 43 release the boss and a held
     * launcher.
     */
    private static void updateFrame() {
        // Mode 1 (boss). While not paused, a meter at 0 or no targets left pushes the level-end
        // event and sets final pose 9 or 10.
        if (mode == 1) {
            if (!paused && meterValue <= 0) {
                pushEvent(52);
                bossState = 9;
            } else if (!paused && targetsLeft <= 0) {
                pushEvent(53);
                bossState = 10;
            }
            // True only on the first frame of a new bossState, so the one-off actions below run
            // once per state change.
            boolean entered = previousBossState != bossState;
            previousBossState = bossState;
            switch (bossState) {
                // Waits at the start waypoint until idleFrames runs out. An enraged boss uses its
                // own sequences (11, 12) in place of 0 and 1.
                case 0:
                    trySetSeq(bossSprite, enraged ? 11 : 0);
                    bossX = waypointX[pathFrom];
                    bossY = waypointY[pathFrom];
                    if (idleFrames-- <= 0) {
                        bossState = 1;
                    }
                    break;
                case 1: {
                    trySetSeq(bossSprite, enraged ? 12 : 1);
                    // A lane whose leader's gridCol lies within 3 of bossX locks the target, with
                    // the last matching lane winning. With a chance of moveY percent the boss then
                    // switches to attackState for 12 ticks and remembers where to resume.
                    if (!targetLocked && !Actor.frozen) {
                        Actor target = null;
                        for (int lane = 0; lane < altCount; lane++) {
                            Actor leader = lanes[lane].core;
                            if (leader != null && leader.gridCol >= bossX - 3 && leader.gridCol <= bossX + 3) {
                                target = leader;
                                targetLane = leader.clusterIndex;
                            }
                        }
                        if (target != null) {
                            targetLocked = true;
                            if (moveY >= nextRandom(100)) {
                                resumeState = bossState;
                                actionTimer = 12;
                                bossState = attackState;
                            }
                        }
                    }
                    // Path finished: nextSequence picks the next move and sets state 0.
                    if (pathStep >= pathSteps) {
                        nextSequence();
                        break;
                    }
                    // Linear path: example from x 24 to x 120 over 26 steps gives x 72 at step 13.
                    bossX = (waypointX[pathTo] - waypointX[pathFrom]) * pathStep / pathSteps + waypointX[pathFrom];
                    bossY = (waypointY[pathTo] - waypointY[pathFrom]) * pathStep / pathSteps + waypointY[pathFrom];
                    pathStep++;
                    break;
                }
                // Hit reaction. holdPose keeps the current sequence, and once rewardPoints drops
                // below 0 the boss restores its enraged flag and the state saved in savedMode.
                case 2:
                    if (!holdPose) {
                        trySetSeq(bossSprite, 7);
                    }
                    if (rewardPoints-- < 0) {
                        enraged = enragedAfter;
                        bossState = savedMode;
                        holdPose = false;
                    }
                    break;
                case 3:
                    trySetSeq(bossSprite, 2);
                    // Marks the target lane once, on the first frame of this attack.
                    if (entered) {
                        lanes[targetLane].marked = true;
                    }
                    if (actionTimer-- < 0) {
                        bossState = resumeState;
                    }
                    break;
                case 4:
                    trySetSeq(bossSprite, 3);
                    // Pushes 30 once, which starts a carrier encounter further down this same
                    // update, then waits for event 31, which the carrier pushes when it finishes.
                    if (entered) {
                        pushEvent(30);
                        break;
                    }
                    if (takeEvent(31)) {
                        bossState = resumeState;
                    }
                    break;
                case 5:
                    trySetSeq(bossSprite, 4);
                    // On entry, a random number of actors from scatterMin to scatterMax - 1 take a
                    // new type from the group's types and scatter, with delay growing by 4 per
                    // actor. Picks may repeat the same actor.
                    if (entered) {
                        int remaining = randomBetween(scatterMin, scatterMax);
                        while (remaining-- > 0) {
                            Actor actor = Actor.actors[nextRandom(Actor.count)];
                            if (actor != null) {
                                actor.previousType = actor.type;
                                // pickType returns the nth set bit of groupAnimMask, and
                                // nextRandom(typeRange) + 1 runs from 1 to typeRange, so any group
                                // type can come up.
                                actor.type = pickType(groupAnimMask, nextRandom(typeRange) + 1);
                                actor.scatter(remaining << 2);
                            }
                        }
                    }
                    if (actionTimer-- < 0) {
                        bossState = resumeState;
                    }
                    break;
                case 6:
                    trySetSeq(bossSprite, 4);
                    if (entered) {
                        Lane lane = lanes[targetLane];
                        // randomBetween(2, size) affects 2 to size - 1 members, always the first
                        // ones in the lane's member order.
                        int affected = randomBetween(2, lane.size);
                        for (int m = 0; m < affected; m++) {
                            Actor actor = lane.members[m];
                            if (actor != null) {
                                actor.previousType = actor.type;
                                actor.type = pickType(groupAnimMask, nextRandom(typeRange) + 1);
                                actor.scatter(m << 2);
                            }
                        }
                    }
                    if (actionTimer-- < 0) {
                        bossState = resumeState;
                    }
                    break;
                case 7:
                    trySetSeq(bossSprite, 5);
                    if (entered) {
                        // Pushes 46 once and then waits out actionTimer.
                        pushEvent(46);
                    }
                    if (actionTimer-- < 0) {
                        bossState = resumeState;
                    }
                    break;
                case 8:
                    // stunned by a pickup
                    trySetSeq(bossSprite, 13);
                    // Stunned by a pickup: when rewardPoints drops below 0, the enraged flag and
                    // the state before the stun return.
                    if (rewardPoints-- < 0) {
                        enraged = enragedAfter;
                        bossState = stateBeforeStun;
                    }
                    break;
                case 9:
                    // Final poses: no further change once reached.
                    trySetSeq(bossSprite, 10);
                    break;
                case 10:
                    trySetSeq(bossSprite, 9);
                    break;
                default:
                    break;
            }
            setSpritePos(bossSprite, bossX, bossY);
            // Respawning and pickup checks run only while play goes on and the boss is not in
            // final pose 9.
            if (!paused && bossState != 9) {
                for (int lane = 0; lane < altCount; lane++) {
                    // A lane that has become inactive with its timer at 0 starts a respawnDelay
                    // countdown. When the countdown reaches 0, the next group (cycling through
                    // columnCount groups) spawns at the lane's point, converted to 16.16.
                    if (respawnTimers[lane] == 0) {
                        if (!lanes[lane].active) {
                            respawnTimers[lane] = respawnDelay;
                        }
                    } else if (respawnTimers[lane] > 0) {
                        respawnTimers[lane]--;
                        if (respawnTimers[lane] == 0) {
                            spawnIndex = (spawnIndex + 1) % columnCount;
                            spawnGroup(spawnIndex, lane, altXs[lane] << 16, altYs[lane] << 16);
                        }
                    }
                    Sprite pickup = keptLaneSprites[lane];
                    // A kept lead sprite in state 5, not dead, with its top or bottom strictly
                    // inside boss y plus or minus fgImageId and its left or right inside boss x
                    // plus or minus bgImageId, stuns the boss for tierPoints[tier] ticks and is
                    // used up.
                    if (pickup != null && pickup.state == 5 && (pickup.flags & 8) == 0 && bossState != 8) {
                        short top = pickup.y;
                        int bottom = top + pickup.boundsH;
                        int minY = bossY - fgImageId;
                        int maxY = bossY + fgImageId;
                        if (top > minY && top < maxY || bottom > minY && bottom < maxY) {
                            short left = pickup.x;
                            int right = left + pickup.boundsW;
                            int minX = bossX - bgImageId;
                            int maxX = bossX + bgImageId;
                            if (left > minX && left < maxX || right > minX && right < maxX) {
                                keptLaneSprites[lane] = null;
                                rewardPoints = tierPoints[tier];
                                stateBeforeStun = bossState;
                                bossState = 8;
                            }
                        }
                    }
                }
            }
        }
        // Mode 2. Each pending turn reset starts a new turn, builds a new row pattern and stacks
        // the 11 fragment sprites, hidden, at the next-ball position.
        if (mode == 2 && !paused) {
            if (resetFrames > 0) {
                resetTurn();
                resetFrames--;
                fragmentCount = 0;
                buildRowPattern();
                for (int n = 10; n >= 0; n--) {
                    resetSprite(effectSprites[n], rowPattern[n], 2);
                    setSpritePos(effectSprites[n], baseX + 30, baseY + 2 - 26);
                    setSpriteVisible(effectSprites[n], false);
                    menuState[n] = 0;
                }
                // burstDelay is the x of the first fragment slot: 13 on odd stageIndex and 22 on
                // even, which matches the half-column shift of alternate rows.
                burstDelay = 13 + ((stageIndex & 1) != 0 ? 0 : 9);
            }
            // The catch that brings the count to bitWidths[stage] - 1 plays ball sequence 10 and
            // shifts the world a row. loadedLane is reused as a 24-frame timer, after which
            // paintFrame returns the ball to sequence 3.
            if (Actor.justCaught && Actor.caughtCount == bitWidths[stage] - 1) {
                configureSprite(ballSprite, 10, 2, true, -1, -1, 0);
                loadedLane = 24;
                updateWorld();
            } else if (Actor.caughtCount >= bitWidths[stage] || Actor.count == 11 && !popupActive) {
                phase = 0;
                popupActive = true;
                clearTicks = 0;
                setSpriteVisible(nextBall, false);
                configureSprite(ballSprite, 8, 1, true, 0, 2, 0);
                Actor.caughtCount = 0;
            }
            // Meeting the stage target loads the next stage and shows stage popup 5: in style 0
            // for 500 ms, then 2000 ms blinking.
            if (stageScore >= frames[stage]) {
                loadStage(++trapChance);
                short popup = allocSlot(messageImages[5], 0, 120, 160, 2000, 2);
                startSlotAnim(popup, 0, 0, 0, 0, 1, 0, 0, 500);
                scrollStep = 11 / bitWidths[stage] + 1;
            }
            // Each fragment n moves three steps using fragmentOffsets entries n*6 + step*2 for x
            // and the next entry for y. For example, fragment 2 at step 1 reads entries 14 and 15.
            for (int n = 0; n < fragmentCount; n++) {
                byte step = menuState[n];
                if (step < 3) {
                    int offset = n * 6 + (step << 1);
                    setSpriteVisible(effectSprites[n], true);
                    Sprite fragment = effectSprites[n];
                    short moveX = fragmentOffsets[offset];
                    short moveY = fragmentOffsets[offset + 1];
                    if (fragment != null) {
                        fragment.x += moveX;
                        fragment.y += moveY;
                    }
                    menuState[n]++;
                }
            }
            // Percent of the stage target reached; example stageScore 3 of frames 8 gives 37.
            energy = stageScore * 100 / frames[stage];
        }
        // Mode 3 (scrolling). An actor lost in a normal level pushes the level-end event.
        if (mode == 3 && !paused) {
            if (scrollSprite == null) {
                scrollSprite = createSprite(gridMap, 0, 120, 320, 0, 3, 2, false);
            }
            if (Actor.lost && lives != 4) {
                pushEvent(52);
            }
            // A pending scroll waits until no actor moves, then lowers hasTarget by flashAlpha and
            // lets actors go again.
            if (scrollPending && !Actor.anyMoving() && !paused) {
                hasTarget -= flashAlpha;
                scrollPending = false;
                Actor.released = true;
            }
            // Sound cues two catches and one catch before the catch count reaches levelParams[8],
            // which triggers a scroll.
            if (Actor.justCaught && Actor.caughtCount == levelParams[8] - 2) {
                playEffect(24, 1);
            }
            if (Actor.justCaught && Actor.caughtCount == levelParams[8] - 1) {
                playEffect(36, 1);
            }
            if (Actor.caughtCount >= levelParams[8]) {
                scrollPending = true;
                Actor.caughtCount = 0;
                shakeTimer = 0;
            }
            energy = (highLimit - 11) * 100 / midLimit;
            drawnScreen = -1;
            int y = hasTarget;
            // A shake alternates the offset by plus and minus shakeOffsetY each frame until
            // shakeTimer runs out.
            if (shakeTimer > 0) {
                y += (shakeTimer & 1) == 0 ? shakeOffsetY : -shakeOffsetY;
                shakeTimer--;
            }
            // The scroll offset becomes the y of every HUD sprite and of the scroll image, and any
            // change forces a full redraw.
            baseY = y;
            hudSpriteY = y;
            messageY = y;
            statusY = y;
            specialY = y;
            setSpritePos(scrollSprite, 120, y);
            fullRedraw |= y != lastScrollY;
            lastScrollY = y;
        }
        // Mode 4 (walkers). On the first update of the level each walker gets its sprite and icon.
        if (mode == 4 && elapsedFrames != 0) {
            if (elapsedFrames == 1) {
                for (int n = 0; n < slotCount; n++) {
                    walkerSprites[n] = createSprite(panelF, 0, 0, 0, 0, 2, 1, false);
                    resetSprite(walkerSprites[n], 0, 1);
                    walkerIcons[n] = createSprite(loadSpriteCached(70, true, 0), 0, 0, 0, 0, 3, 2, true);
                }
            }
            for (int n = 0; n < slotCount; n++) {
                // A walker without a path reads two script bytes: a path index and an icon frame,
                // where a negative frame hides the icon. The script position wraps at
                // sequenceLength.
                if (walkerPath[n] < 0) {
                    walkerPath[n] = walkerScript[walkerScriptPos++];
                    walkerIconFrame[n] = walkerScript[walkerScriptPos++];
                    if (walkerIconFrame[n] >= 0) {
                        resetSprite(walkerIcons[n], walkerIconFrame[n], 2);
                    }
                    walkerScriptPos %= sequenceLength;
                    walkerStep[n] = 0;
                    walkerTick[n] = 1;
                }
                // from and to are waypoint indices of the current step; to wraps to the path's
                // first point after its last.
                byte[] path = pathWaypoints[walkerPath[n]];
                byte from = path[walkerStep[n]];
                byte to = path[(walkerStep[n] + 1) % pathLengths[walkerPath[n]]];
                byte duration = pathDurations[walkerPath[n]][walkerStep[n]];
                // The walker faces right when the step leads right; sequence 1 faces right and 0
                // faces left.
                walkerFacingRight[n] = waypointX[from] < waypointX[to];
                resetSprite(walkerSprites[n], walkerFacingRight[n] ? 1 : 0, 1);
                if (duration > 0) {
                    // walkerTick runs 1 to duration, so the walker reaches to on the last tick.
                    // Example: from x 40 to x 100 over 10 ticks it is at 46 on tick 1 and at 100
                    // on tick 10.
                    walkerX[n] = waypointX[from] + (waypointX[to] - waypointX[from]) * walkerTick[n] / duration;
                    walkerY[n] = waypointY[from] + (waypointY[to] - waypointY[from]) * walkerTick[n] / duration;
                }
                setSpritePos(walkerSprites[n], walkerX[n], walkerY[n]);
                setSpritePos(walkerIcons[n], walkerX[n], walkerY[n]);
                setSpriteVisible(walkerIcons[n], walkerIconFrame[n] >= 0);
                walkerTick[n]++;
                // After the last step the path becomes -1, and the next frame reads a new script
                // entry.
                if (walkerTick[n] > duration) {
                    walkerStep[n]++;
                    walkerTick[n] = 1;
                    if (walkerStep[n] >= pathLengths[walkerPath[n]]) {
                        walkerPath[n] = -1;
                    }
                }
            }
        }
        if (mode == 5) {
            // 16.16 fixed point: rows wrap around the screen centre
            int wrapLeft = 7864320 - wrapHalfWidth;
            int wrapRight = 7864320 + wrapHalfWidth;
            // Columns count as visible from half a column left of the screen to half a column
            // right of x 240 (15728640 is 240 in 16.16).
            int visibleLeft = -(columnWidth >> 1);
            int visibleRight = 15728640 + (columnWidth >> 1);
            for (int n = 0; n < columnCount; n++) {
                int x = rowX[n] + fallSpeed;
                // A column passing one wrap edge jumps to the other, so the columns circle through
                // a band wrapHalfWidth wide on each side of the centre.
                if (x > wrapRight) {
                    x = 7864320 - wrapHalfWidth;
                } else if (x < wrapLeft) {
                    x = 7864320 + wrapHalfWidth;
                }
                rowX[n] = x;
                Lane lane = lanes[n];
                // An emptied column respawns its group only while its x is off screen, so groups
                // never appear in view. A filled column's core follows the scrolled x.
                if (lane.size == 0) {
                    if (!paused && (x < visibleLeft || x > visibleRight)) {
                        spawnGroup(n, n, x, rowY[n]);
                    }
                } else {
                    lane.core.posX = x;
                }
            }
            // carrierDelay counts down. At 0 a crossing carrier (state 4) starts at a random
            // height 64 to 255 if none is busy, its side taken from the parity of that height. The
            // decrement below turns 0 into -1, and the next frame draws a new random delay.
            if (carrierDelay == 0) {
                int y = randomBetween(64, 256);
                boolean fromRight = (y & 1) == 0;
                if (carrierState == 0) {
                    carrierState = 4;
                    carrierFromRight = fromRight;
                    carrierTimer = carrierDuration = scaleTime(3000);
                    // carTargetX is where the car starts and carrierAnchorX the opposite edge
                    // where it ends; -25 and 265 lie just outside the 240-pixel screen.
                    carTargetX = !carrierFromRight ? -25 : 265;
                    carrierAnchorX = carrierFromRight ? -25 : 265;
                    carrierAnchorY = y;
                    carrierEdgeY = y;
                    resetSprite(carRenderer, carrierFromRight ? 1 : 0, 2);
                    setSpritePos(carRenderer, carTargetX, carrierEdgeY);
                    setSpriteVisible(carRenderer, true);
                }
            } else if (carrierDelay < 0) {
                carrierDelay = randomBetween(carrierDelayMin, carrierDelayMax);
            }
            carrierDelay--;
        }
        if (mode == 6) {
            // Mode 6 (waves). With no cluster left, the next unspawned event spawns early in the
            // first free lane.
            if (!paused && waveIndex != 0) {
                if (countActiveClusters() == 0) {
                    spawnEnemy(findFreeLane(), counterTimer);
                }
                for (int n = counterTimer; n < counterIndex; n++) {
                    int slot;
                    // An event whose time equals the current frame spawns in a free lane and is
                    // skipped when no lane is free. eventX holds ticks + 1, so an event at 0 ms
                    // spawns on the first update.
                    if (eventX[n] == elapsedFrames && (slot = findFreeLane()) >= 0) {
                        spawnEnemy(slot, n);
                    }
                }
                if (targetsLeft <= 0) {
                    pushEvent(53);
                }
            }
            setEnergy(waveIndex);
        }
        // Launcher face and status. Any key while quickShots is above 0 switches bgSprite to
        // sequence 8.
        if (!paused) {
            if (quickShots > 0 && hasInput()) {
                configureSprite(bgSprite, 8, 2, true, 0, 2, 0);
            }
            // Status popups for a catch: a combo of 4 or more uses frame 10, 3 uses 9, and 2 uses
            // 8. Without a combo and with no drops, a streak of 6 or more uses 6, 5 uses 5, and 4
            // uses 4.
            if (Actor.justCaught) {
                int combo = Actor.comboLength;
                int streak = Actor.streak;
                if (combo >= 2) {
                    hitCount++;
                    int frame;
                    if (combo >= 4) {
                        frame = 10;
                    } else if (combo >= 3) {
                        frame = 9;
                    } else {
                        frame = 8;
                    }
                    configureSprite(statusSprite, frame, 1, true, statusFrame, 2, 0);
                } else if (Actor.dropped == 0 && streak >= 4) {
                    int frame;
                    if (streak >= 6) {
                        frame = 6;
                    } else if (streak >= 5) {
                        frame = 5;
                    } else {
                        frame = 4;
                    }
                    configureSprite(statusSprite, frame, 1, true, statusFrame, 2, 0);
                }
            }
            int face;
            // Face 3 after a drop, 1 when reloadSteps exceeds clipX, 2 otherwise.
            if (Actor.dropped > 0) {
                face = 3;
            } else if (reloadSteps > clipX) {
                face = 1;
            } else {
                face = 2;
            }
            // The face sprite restarts only when the face changes; frameTimer 1 makes it step on
            // the next tick.
            if (face != statusFrame) {
                statusFrame = face;
                statusSprite.frameTimer = 1;
                resetSprite(statusSprite, statusFrame, 2);
            }
            setSpritePos(bgSprite, specialX, specialY);
            setSpritePos(statusSprite, cachedB, statusY);
            setSpritePos(ballSprite, cachedC, messageY);
            setSpritePos(dogSprite, dogX, hudSpriteY);
        }
        // Actors move before the carrier and cluster code, so that code reads this frame's
        // positions.
        Actor.updateAll();
        Actor.cleanup();
        if (takeEvent(30)) {
            startEncounter();
        }
        // A queued encounter starts once the carrier is idle.
        if (carrierState == 0 && queuedCarriers > 0) {
            queuedCarriers--;
            startEncounter();
        }
        if (carrierState != 0) {
            int elapsed = 0;
            // In state 1 the anchor follows the chosen slot beside the target (19 px per slot
            // column, 10 px per slot row sideways, 17 px up per row) while the target is still and
            // the slot empty. Otherwise the passenger is dropped and the car leaves.
            if (carrierState == 1) {
                if (carrierTarget.motion < 0 && carrierTarget.neighbours[carrierSlot] == null) {
                    carrierAnchorX = carrierTarget.posX + Actor.slotColumn(carrierSlot) * 1245184 + Actor.slotRow(carrierSlot) * 655360 >> 16;
                    int baseY = carrierTarget.posY;
                    Actor.slotColumn(carrierSlot);
                    carrierAnchorY = baseY + Actor.slotRow(carrierSlot) * -1114112 >> 16;
                    elapsed = carrierTimer;
                } else {
                    endEncounter();
                }
            }
            if (carrierState == 3 || carrierState == 4) {
                elapsed = carrierDuration - carrierTimer;
            }
            // t goes from 0 when elapsed equals carrierDuration to 65536 when elapsed is 0, slowly
            // at both ends. The car sits at the anchor for t 0 and at carTargetX, carrierEdgeY for
            // t 65536. Example: elapsed at half the duration gives ease(128) = 32768, the
            // midpoint.
            int t = 65536 - ease(256 - (elapsed << 8) / carrierDuration);
            carX = carrierAnchorX - ((carrierAnchorX - carTargetX) * t >> 16);
            carY = carrierAnchorY - ((carrierAnchorY - carrierEdgeY) * t >> 16);
            setSpritePos(carRenderer, carX, carY);
            setSpritePos(passengerRenderer, carX, carY);
            // When the timer runs out, state 1 pauses 3 ticks. State 2 attaches a new actor of
            // type carAnim in the target's slot, hides the passenger and heads for the exit edge
            // at 6 px per tick. States 3 and 4 hide the car, go idle and push 31 and 43.
            if (--carrierTimer <= 0) {
                switch (carrierState) {
                    case 1:
                        carrierState = 2;
                        carrierDuration = 3;
                        carrierTimer = 3;
                        break;
                    case 2: {
                        carrierState = 3;
                        carTargetX = !carrierFromRight ? -25 : 265;
                        carrierEdgeY = 160;
                        int distanceX = carX - carTargetX;
                        carrierTimer = carrierDuration = (distanceX < 0 ? -distanceX : distanceX) / 6;
                        Actor carried = Actor.obtain();
                        carried.type = carAnim;
                        attachNear(carried, carrierTarget, carrierSlot);
                        setSpriteVisible(passengerRenderer, false);
                        break;
                    }
                    case 3:
                    case 4:
                        setSpriteVisible(carRenderer, false);
                        carrierState = 0;
                        carrierTarget = null;
                        pushEvent(31);
                        pushEvent(43);
                        break;
                    default:
                        break;
                }
            }
        }
        // Event 38 invalidates the shown score, so setDisplayedScore writes the digits again.
        if (takeEvent(38)) {
            displayedScore = 0;
        }
        // Event 33 shows a popup for a combo of 2 or more, or once for the sliding panel (image
        // 17), while play goes on.
        if (takeEvent(33) && !paused && lives != 4 && (Actor.comboLength >= 2 || panelSliding && !panelShown)) {
            int imageIndex;
            if (panelSliding && !panelShown) {
                panelShown = true;
                imageIndex = 17;
            } else {
                int tier;
                // The popup image is 5 plus the number of thresholds reached. Example: thresholds
                // 2, 4, 6 and a combo of 5 reach two, which gives image 7.
                for (tier = 0; tier < comboThresholds.length && Actor.comboLength >= comboThresholds[tier]; tier++) {}
                imageIndex = tier + 6 - 1;
            }
            int x = Actor.boundsLeft + Actor.boundsRight >> 1;
            Image image = messageImages[imageIndex];
            int width = image.getWidth();
            int left = x - (width >> 1);
            int right = left + width;
            // keep the popup inside the screen
            if (left < 2) {
                x += 2 - left;
            } else if (right > 238) {
                x -= right - 238;
            }
            int y = Actor.boundsTop + Actor.boundsBottom >> 1;
            // With startSlotAnim's values the popup is hidden for 1 tick, blinks in style 3 for 6
            // ticks, then shows and rises 20 px over 6 more ticks.
            short popup = allocSlot(messageImages[imageIndex], 0, x, y, 500, 3);
            startSlotAnim(popup, 0, 0, 0, 100, 1, 0, -20, 500);
        }
        // Rule engine. The edge masks restart each frame, updateStateFlags fills them, and each
        // active rule whose four masks all match pushes its event.
        raisedFlags = 0;
        clearedFlags = 0;
        updateStateFlags();
        int ruleIndex = 0;
        while (ruleIndex < activeRuleCount) {
            int rule = activeRules[ruleIndex];
            int flags = ruleFlags[rule];
            int setMask = ruleSetMask[rule];
            int clearMask = ruleClearMask[rule];
            int raisedMask = ruleRaisedMask[rule];
            int clearedMask = ruleClearedMask[rule];
            // Example: a rule with setMask 0x8, clearMask 0x40 and no edge masks fires every frame
            // in which an actor landed and Actor.state is not 1.
            if ((stateFlags & setMask) == setMask && (~stateFlags & clearMask) == clearMask && (raisedFlags & raisedMask) == raisedMask && (clearedFlags & clearedMask) == clearedMask) {
                pushEvent(ruleEvents[rule]);
                if ((flags & 1) != 0) {
                    // one-shot rule: move it past the active ones
                    if (ruleIndex < activeRuleCount) {
                        activeRuleCount--;
                        int last = activeRules[activeRuleCount];
                        activeRules[activeRuleCount] = activeRules[ruleIndex];
                        activeRules[ruleIndex] = last;
                    }
                } else {
                    ruleIndex++;
                }
                updateStateFlags();
                continue;
            }
            ruleIndex++;
        }
        if (!paused) {
            setDisplayedScore(totalScore);
            // Ticks divided by 13 give seconds for the HUD clock.
            setDisplayedTime((hudDirty ? levelParams[6] - elapsedFrames : elapsedFrames) / 13);
        }
        moveClusters();
        if (takeEvent(32)) {
            // Event 32 shows popup 2 at y 252, moved with the scroll in mode 3.
            int y = mode != 3 ? 252 : hasTarget - 320 + 252;
            short popup = allocSlot(messageImages[2], 0, 50, y, 2000, 2);
            startSlotAnim(popup, 0, 0, 0, 0, 1, 0, 0, 500);
        }
        int p = 0;
        while (p < animStep) {
            // A finished popup pushes its spriteScore event (0 pushes nothing), its id is swapped
            // to the end of the live range and its image dropped. p stays, because another id now
            // fills that place.
            if (dirtyFlag[popupOrder[p]]) {
                pushEvent(spriteScore[popupOrder[p]]);
                animStep--;
                short id = popupOrder[p];
                popupOrder[p] = popupOrder[animStep];
                popupOrder[animStep] = id;
                spriteImages[id] = null;
                continue;
            }
            p++;
        }
        for (int n = 0; n < animStep; n++) {
            short id = popupOrder[n];
            byte phase = popupPhase[id];
            short x = spriteX[id];
            short y = spriteY[id];
            short timer = popupTimer[id];
            // Phase 0 starts spriteDelta away from the base and reaches the base as timer counts
            // down. Phase 2 starts at the base and drifts to spriteAcc. Phase 1 holds still.
            if (phase == 0) {
                short inTime = spriteDuration[id];
                short dx;
                if ((dx = spriteDeltaX[id]) != 0) {
                    x += dx * timer / inTime;
                }
                short dy;
                if ((dy = spriteDeltaY[id]) != 0) {
                    y += dy * timer / inTime;
                }
            } else if (phase == 2) {
                short outTime = popupOutTime[id];
                short dx;
                if ((dx = spriteAccX[id]) != 0) {
                    x += dx * (popupOutTime[id] - timer) / outTime;
                }
                short dy;
                if ((dy = spriteAccelY[id]) != 0) {
                    y += dy * (popupOutTime[id] - timer) / outTime;
                }
            }
            popupCenterX[id] = x;
            popupCenterY[id] = y;
            if (popupFinishing[id]) {
                dirtyFlag[id] = true;
            }
            // When a phase's timer is 0: in to hold with the hold style for the hold time, hold to
            // out with the end style for the out time, then out to finishing, which sets dirtyFlag
            // on the next frame.
            if (popupTimer[id] == 0) {
                switch (phase) {
                    case 0:
                        popupPhase[id] = 1;
                        popupStyle[id] = popupHoldStyle[id];
                        popupTimer[id] = spriteAccel[id];
                        break;
                    case 1:
                        popupPhase[id] = 2;
                        popupStyle[id] = spriteEndFrame[id];
                        popupTimer[id] = popupOutTime[id];
                        break;
                    case 2:
                        popupFinishing[id] = true;
                        break;
                    default:
                        break;
                }
            } else {
                popupTimer[id]--;
            }
            Image image = spriteImages[id];
            int width = image.getWidth();
            int height = image.getHeight();
            int left = popupCenterX[id] - (width >> 1);
            int top = popupCenterY[id] - (height >> 1);
            // a zero width hides the popup; styles 2 and 3 blink
            switch (popupStyle[id]) {
                case 0:
                    width = 0;
                    break;
                case 2:
                    // Style 2 shows for 4 ticks and hides for 4; style 3 alternates every 2 ticks.
                    if ((popupTimer[id] & 4) != 0) {
                        width = 0;
                    }
                    break;
                case 3:
                    if ((popupTimer[id] & 2) != 0) {
                        width = 0;
                    }
                    break;
                default:
                    break;
            }
            activeDestX[id] = (short) left;
            activeDestY[id] = (short) top;
            activeWidth[id] = (short) width;
            activeHeight[id] = (short) height;
            // skipFlag gathers any change of size or place since the last draw; paintFrame skips
            // drawing a slot with the flag set and clears it.
            skipFlag[id] |= width != prevWidth[id] || height != prevHeight[id] || left != prevX[id] || top != prevY[id];
        }
        if (panelSliding) {
            // The panel slides 12 px per frame, up to y 160 when opening and down past 320 when
            // closing, and stops there.
            if (panelOpening) {
                if ((panelY -= 12) < 160) {
                    panelY = 160;
                    panelSliding = false;
                    return;
                }
            } else if ((panelY += 12) > 320) {
                panelSliding = false;
            }
        }
    }

	/**
	 * Prepares a rectangle for repainting. With dirty3 it is filled with the solid colour
	 * animFrame under a full-screen clip; otherwise the clip becomes the rectangle and the back
	 * buffer is copied into it. markActors also flags the actors under it.
	 */
	private static void invalidateRegion(int x, int y, int width, int height, boolean markActors)
	{
		if (GameCanvas.dirty3)
		{
			clipFullScreen();
			graphics.setColor(animFrame);
			graphics.fillRect(x, y, width, height);
		}
		else
		{
			clipToRect(x, y, width, height);
		}
		if (markActors) Actor.markDirty(x, y, width, height);
	}

	/**
	 * Returns a stream over one chunk's bytes and sets chunkLength to its size. A chunk of a
	 * preloaded file comes from memory; otherwise its data file is read up to that chunk.
	 */
	private static DataInputStream openChunk(int chunk)
	{
		byte stageFile = GameCanvas.chunkFiles[chunk];
		int localIndex = GameCanvas.chunkOffsets[chunk];
		DataInputStream stream = null;
		byte[] data = GameCanvas.readBuffer;
		int count = 0;
		if (GameCanvas.chunkData[stageFile] == null)
		{
			stream = openDataFile(stageFile);
			try
			{
				// The first int of a data file is its chunk count, skipped here. Each chunk is a
				// length int followed by its bytes, so earlier chunks are skipped one length at a
				// time.
				stream.readInt();
				// skip the chunks stored before the wanted one
				while (--localIndex >= 0)
				{
					stream.skip(stream.readInt());
				}
				count = stream.readInt();
				// Chunks over 2048 bytes get their own array; smaller ones go into the shared
				// readBuffer, so the stream is good only until the next openChunk. On a failed
				// read, count stays 0 and the stream wraps readBuffer.
				if (count > 2048) data = new byte[count];
				stream.readFully(data, 0, count);
				stream.close();
			}
			catch (Exception e)
			{}
		}
		else
		{
			data = GameCanvas.chunkData[stageFile][localIndex];
			count = data.length;
		}
		GameCanvas.chunkLength = count;
		return new DataInputStream(new ByteArrayInputStream(data));
	}

	/* 线性同余伪随机数。 */
	public static int nextRandom(int max)
	{
		// Uses multiplier 1664525 and increment 1013904223 with 32-bit wraparound. The top 16 bits
		// of the state, taken unsigned, are reduced mod max, so for max above 0 the result is 0 to
		// max - 1. max 0 returns 0 without advancing the state.
		if (max == 0) return 0;
		GameCanvas.randomSeed = (GameCanvas.randomSeed * 1664525 + 1013904223);
		return (GameCanvas.randomSeed >>> 16) % max;
	}

	/**
	 * min is inclusive and max exclusive: randomBetween(2, 8) gives 2 to 7, and equal bounds give
	 * min.
	 */
	public static int randomBetween(int min, int max)
	{
		return nextRandom(max - min) + min;
	}

	/**
	 * Fills the back buffer with a screen, creating the 240x320 buffer on first use. Nothing is
	 * drawn when the buffer already holds screen, so repeated calls are cheap.
	 */
	private static void drawScreen(int screen)
	{
		if (GameCanvas.backBuffer == null)
		{
			GameCanvas.backGraphics = (GameCanvas.backBuffer = Image.createImage(240, 320)).getGraphics();
			GameCanvas.drawnScreen = -1;
		}
		if (GameCanvas.drawnScreen != screen)
		{
			GameCanvas.backGraphics.setClip(0, 0, 240, 320);
			switch (screen)
			{
				case 0:
					// Screens 0 and 1 both give black, since setColor ignores the alpha byte of
					// 0xff000000.
					GameCanvas.backGraphics.setColor(0xff000000);
					GameCanvas.backGraphics.fillRect(0, 0, 240, 320);
					break;
				case 1:
					GameCanvas.backGraphics.setColor(0);
					GameCanvas.backGraphics.fillRect(0, 0, 240, 320);
					break;
				case 4:
					// Screen 4 is image 55, centred at (120, 160).
					drawSprite(55, GameCanvas.backGraphics, 0, 0, 120, 160);
					break;
				case 3:
					// Screen 3 is the splash image, loaded once; if it fails to load the buffer
					// keeps its old contents.
					if (logoImage == null) try
					{
						logoImage = Image.createImage(AppMain.openResource("/bg_splash.png"));
					}
					catch (Exception ex)
					{}
					if (logoImage != null) GameCanvas.backGraphics.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
					break;
			}
			// Screens without a case here, such as 6 drawn by the loading steps, leave the buffer
			// as it is but are still recorded.
			GameCanvas.drawnScreen = screen;
		}
	}

	private static void flushBuffer()
	{
		// Only the current clip is affected, which is how the partial redraws erase moved sprites.
		if (GameCanvas.backBuffer != null) GameCanvas.graphics.drawImage(GameCanvas.backBuffer, 0, 0, 0);
	}

	/**
	 * Counts set bits by testing all 32 positions; example 0b1011 gives 3.
	 */
	private static int bitCount(int bits)
	{
		int count = 0;
		int mask = 1;
		while (mask != 0)
		{
			if ((bits & mask) != 0) ++count;
			mask <<= 1;
		}
		return count;
	}

	/* Index of the nth set bit of bits, wrapping around after bit 31. */
	private static int findBitIndex(int bits, int nth)
	{
		// A zero bits would loop forever, and an nth below 1 has no meaning, so both return -1.
		if (bits != 0 && nth >= 1)
		{
			int i = 0;
			// The counter wraps back to bit 0 after bit 31, so an nth larger than the number of set
			// bits keeps cycling. Example: bits = 0b1010, nth = 3 finds bit 1, then bit 3, then wraps
			// to bit 1 again and returns 1.
			while ((bits & 1 << i) == 0 || --nth != 0)
				i = ++i % 32;
			return i;
		}
		return -1;
	}

	/**
	 * Converts milliseconds to ticks at 13 per second: 500 gives 6, 3000 gives 39, 6000 gives 78.
	 */
	private static int scaleTime(int ms)
	{
		return ms * 13 / 1000;
	}

	public static final void setPaused(boolean on)
	{
		// fullRedraw is set only when fastMode2 turns from true to false, and it stays set once set.
		GameCanvas.fullRedraw |= (GameCanvas.fastMode2 && !on);
		GameCanvas.fastMode2 = on;
	}

	/**
	 * Frees what the play state loaded, on leaving it: actors, the cluster image, the mode-3
	 * scroll images and clip, the mode-2 stage tables and fragments, the drag overlay and the HUD
	 * images. Cached ids 75, 84 and 65 are evicted so later loads read them again.
	 */
	private static void releaseResources()
	{
		Actor.reset();
		evictSprite(75);
		GameCanvas.clusterAnim = null;
		clearTargets();
		if (GameCanvas.mode == 3)
		{
			evictSprite(84);
			GameCanvas.gridMap = null;
			GameCanvas.scrollSprite = null;
			evictSprite(65);
			GameCanvas.bannerSprite = null;
			GameCanvas.hasTarget = 0;
			GameCanvas.backGraphics.setClip(0, 0, 240, 320);
		}
		GameCanvas.bitWidths = null;
		GameCanvas.frames = null;
		GameCanvas.widths = null;
		GameCanvas.heights = null;
		GameCanvas.yMaxs = null;
		GameCanvas.xMaxs = null;
		GameCanvas.bitTableIndex = null;
		GameCanvas.stageTrapChance = null;
		GameCanvas.stageTrapChanceReset = null;
		GameCanvas.stageTrapChanceStep = null;
		GameCanvas.stageReloadSteps = null;
		GameCanvas.stageIdleTicks = null;
		GameCanvas.stageTableChance = null;
		GameCanvas.takeOffsets = null;
		GameCanvas.leftOffsetsX = null;
		GameCanvas.leftOffsetsY = null;
		GameCanvas.rowPattern = null;
		GameCanvas.effectSprites = null;
		GameCanvas.menuState = null;
		clearPending();
		GameCanvas.bgMap = null;
		GameCanvas.cacheC = null;
		GameCanvas.bgSprite = null;
		GameCanvas.statusSprite = null;
		// With gestureEnd 9 the ball image and sprite are kept.
		if (GameCanvas.gestureEnd != 9)
		{
			GameCanvas.cachedSpriteC = null;
			GameCanvas.ballSprite = null;
		}
		GameCanvas.iconMap = null;
		GameCanvas.dogSprite = null;
		// In lives-3 levels stage popup image 5 is dropped as well.
		if (GameCanvas.lives == 3) GameCanvas.messageImages[5] = null;
		GameCanvas.lastKey = 0;
	}

	/* 0x100: allow duplicates in the buffer; 0x200: stays buffered after takeEvent. */
	public static final void pushEvent(int event)
	{
		// Once 20 events are buffered, further events are dropped silently.
		if (GameCanvas.queuedEvents < 20)
		{
			// A zero low byte is never buffered. This is what lets animation frames call
			// pushEvent(0) and sprites with event 0 finish without queuing anything.
			if ((event & 0xFF) == 0x0) return;
			// Without the 0x100 bit, an event whose low byte is already buffered is dropped. Only the
			// low byte is compared, so events that differ just in flag bits count as duplicates.
			if ((event & 0x100) == 0x0 && findEvent(event) >= 0) return;
			GameCanvas.eventQueue[GameCanvas.queuedEvents] = event;
			++GameCanvas.queuedEvents;
		}
	}

	public static final boolean takeEvent(int event)
	{
		final int find;
		// Matching uses only the low byte, as in findEvent, so flag bits on the argument make no
		// difference.
		if ((find = findEvent(event)) == -1) return false;
		// An entry carrying 0x200 is reported as found but stays in the buffer, so every later
		// takeEvent for it also returns true.
		if ((GameCanvas.eventQueue[find] & 0x200) == 0x0)
		{
			int i = find;
			--GameCanvas.queuedEvents;
			// Shifts the later entries down one slot, keeping the order in which events were pushed.
			while (i < GameCanvas.queuedEvents)
			{
				GameCanvas.eventQueue[i] = GameCanvas.eventQueue[i + 1];
				++i;
			}
		}
		return true;
	}

	/**
	 * Returns the position of the oldest buffered event whose low byte matches, or -1.
	 */
	private static int findEvent(int event)
	{
		event &= 0xFF;
		for (int i = 0; i < GameCanvas.queuedEvents; ++i)
		{
			if ((GameCanvas.eventQueue[i] & 0xFF) == event) return i;
		}
		return -1;
	}

	/**
	 * Creates the 60 Sprite objects once; later levels reuse them through clearSpritePool.
	 */
	private static void initSpritePool()
	{
		for (int i = 0; i < 60; ++i)
		{
			GameCanvas.spritePool[i] = new Sprite();
		}
		GameCanvas.spritesInUse = 0;
	}

	/**
	 * Frees every sprite while keeping the objects. Dropping anim lets the images be collected,
	 * and spritesInUse 0 marks every slot free.
	 */
	private static void clearSpritePool()
	{
		for (int i = 0; i < 60; ++i)
		{
			GameCanvas.spritePool[i].anim = null;
		}
		GameCanvas.spritesInUse = 0;
	}

	/**
	 * Takes the next free pool slot, resets its geometry and flags, and sets its image, palette,
	 * position, sequence, layer and play mode. Flag 1 tracks the sprite for dirty-rectangle
	 * redraw, 2 also marks actors under its old area, and 64 makes it visible. Returns null when
	 * all 60 slots are in use; the set and reset helpers below return at once for a null sprite.
	 */
	public static final Sprite createSprite(Sprite2 animation, int palette, int x, int y, int seq, int layer, int playMode, boolean visibleOps, boolean flip, int nextSeq, int nextPlayMode, int eventId)
	{
		if (GameCanvas.spritesInUse >= 60) return null;
		final Sprite sprite = GameCanvas.spritePool[GameCanvas.spritesInUse];
		++GameCanvas.spritesInUse;
		sprite.prevX = 0;
		sprite.prevY = 0;
		sprite.boundsX = 0;
		sprite.boundsY = 0;
		sprite.boundsW = 0;
		sprite.boundsH = 0;
		sprite.altEvent = 0;
		sprite.state = 0;
		sprite.flags = 0;
		if (sprite != null)
		{
			sprite.anim = animation;
			sprite.palette = (byte)palette;
			sprite.x = (short)x;
			sprite.y = (short)y;
			setSpriteSeq(sprite, seq, 0);
			sprite.layer = (byte)layer;
			sprite.playMode = (byte)playMode;
			sprite.flags |= (visibleOps ? 1 : 0);
			sprite.flags |= (flip ? 2 : 0);
			sprite.flags |= 64;
			// nextSeq -1 means no follow-up sequence. The event is pushed when a play-once
			// animation ends or a loop wraps.
			sprite.nextSeq = (byte)nextSeq;
			sprite.nextMode = (byte)nextPlayMode;
			sprite.event = (short)eventId;
		}
		return sprite;
	}

	public static final Sprite createSprite(Sprite2 animation, int palette, int x, int y, int seq, int layer, int playMode, boolean visibleOps)
	{
		return createSprite(animation, palette, x, y, seq, layer, playMode, visibleOps, false, -1, -1, 0);
	}

	/**
	 * Restarts sprite on seq from frame 0 with a new play mode and clears its follow-up and event.
	 */
	private static void resetSprite(Sprite sprite, int seq, int playMode)
	{
		if (sprite == null) return;
		setSpriteSeq(sprite, seq, 0);
		sprite.playMode = (byte)playMode;
		sprite.nextSeq = -1;
		sprite.nextMode = 0;
		sprite.event = 0;
	}

	/**
	 * Switches only a looping sprite (mode 2), and only to a different sequence. It can therefore
	 * be called every frame without restarting the animation. Returns whether it switched.
	 */
	private static boolean trySetSeq(Sprite sprite, int seq)
	{
		if (sprite == null) return false;
		if (sprite.seq != seq && sprite.playMode == 2)
		{
			setSpriteSeq(sprite, seq, 0);
			sprite.nextSeq = -1;
			sprite.nextMode = 0;
			sprite.event = 0;
			return true;
		}
		return false;
	}

	/**
	 * Bit 64 is visibility; bit 32 asks flushSprites to erase the old image either way.
	 */
	private static void setSpriteVisible(Sprite sprite, boolean visible)
	{
		if (sprite == null) return;
		if (visible)
		{
			sprite.flags |= 64;
		}
		else
		{
			sprite.flags &= -65;
		}
		sprite.flags |= 32;
	}

	private static void setSpriteEvent(Sprite sprite, int event)
	{
		if (sprite == null) return;
		sprite.event = (short)event;
	}

	private static void setSpriteNext(Sprite sprite, int nextSeq, int nextPlayMode)
	{
		if (sprite == null) return;
		sprite.nextSeq = (byte)nextSeq;
		sprite.nextMode = (byte)nextPlayMode;
	}

	private static void setSpriteAltEvent(Sprite sprite, int altEvent)
	{
		if (sprite == null) return;
		sprite.altEvent = (short)altEvent;
	}

	/**
	 * b and n are not read. Flag 1 is set, and finished bit 4 is cleared so a sprite held on its
	 * last frame plays again.
	 */
	private static void configureSprite(Sprite sprite, int seq, int playMode, boolean b, int nextSeq, int nextPlayMode, int n)
	{
		if (sprite == null) return;
		setSpriteSeq(sprite, seq, 0);
		sprite.playMode = (byte)playMode;
		sprite.flags |= 1;
		sprite.nextSeq = (byte)nextSeq;
		sprite.nextMode = (byte)nextPlayMode;
		sprite.event = 0;
		sprite.flags &= -5;
	}

	/**
	 * Starts seq at frame with that frame's time from the image (0 when there is no image), and
	 * sets bit 32 for a redraw.
	 */
	private static void setSpriteSeq(Sprite sprite, int seq, int frame)
	{
		if (sprite == null) return;
		sprite.seq = (byte)seq;
		sprite.frame = (byte)frame;
		sprite.frameTimer = 0;
		if (sprite.anim != null)
		{
			sprite.frameTimer = (byte)sprite.anim.getFrameTime(seq, frame);
		}
		sprite.flags |= 32;
	}

	private static void markSpriteDead(Sprite sprite)
	{
		if (sprite == null) return;
		sprite.flags |= 8;
	}

	private static void markSpriteDone(Sprite sprite)
	{
		if (sprite == null) return;
		sprite.flags |= 4;
	}

	/**
	 * Positions are stored as short, so values beyond -32768 to 32767 wrap.
	 */
	private static void setSpritePos(Sprite sprite, int x, int y)
	{
		if (sprite == null) return;
		sprite.x = (short)x;
		sprite.y = (short)y;
	}

	/*
	 * Advances one animation tick. Flag bits: 4 = finished, 8 = dead,
	 * 0x10 = ready for removal, 0x20 = needs redraw.
	 */
	private static void updateSprite(Sprite sprite)
	{
		if (sprite == null) return;
		if ((sprite.flags & 4) != 0)
		{
		}
		else
		{
			// A sprite marked dead (8) gets bit 16 on its next tick, and removeDeadSprites drops
			// it on the update after. In between, flushSprites still sees bit 8 and erases the
			// area the sprite covered.
			boolean dying = false;
			if ((sprite.flags & 8) != 0)
			{
				dying = true;
			}
			if (dying)
			{
				sprite.flags |= 16;
			}
			final Sprite2 anim = sprite.anim;
			if (anim == null || dying)
			{
			}
			else
			{
				// The loop body runs once, so each call advances one tick.
				for (int n = 1; n > 0; --n)
				{
					sprite.frameTimer = (byte)(sprite.frameTimer - 1);
					if (!(sprite.frameTimer <= 0))
					{
						continue;
					}
					int frame = sprite.frame + 1;
					final byte seq = sprite.seq;
					final int frameCount = anim.getFrameCount(seq);
					sprite.flags |= 32;
					if (frame >= frameCount)
					{
						switch (sprite.playMode)
						{
							// Play once: with a nextSeq the sprite continues with that sequence
							// and mode from frame 0; without one it is marked dead and its event
							// pushed.
							case 1:
								if (sprite.nextSeq != -1)
								{
									frame = 0;
									final byte seq2;
									sprite.seq = (seq2 = sprite.nextSeq);
									sprite.playMode = sprite.nextMode;
									sprite.nextSeq = -1;
									sprite.frameTimer = (byte) anim.getFrameTime(seq2, 0);
									break;
								}
								sprite.flags |= 8;
								pushEvent(sprite.event);
								break;
							case 2:
								// Loop: back to frame 0, pushing the event on every wrap.
								frame = 0;
								sprite.frameTimer = (byte) anim.getFrameTime(seq, 0);
								pushEvent(sprite.event);
								break;
							case 3:
								// Hold: stays on the last frame and sets the finished bit, which
								// stops further ticks, pushing the event once.
								frame = frameCount - 1;
								sprite.frameTimer = (byte) anim.getFrameTime(seq, frame);
								sprite.flags |= 4;
								pushEvent(sprite.event);
								break;
						}
						sprite.frame = (byte)frame;
					}
					else
					{
						int frameFlags;
						// Frame entries are 5 bytes each, and byte 4 holds flags: 0x10 fires
						// altEvent and 0x20 calls pushEvent(0), which is always dropped.
						if (((frameFlags = anim.frameData[(anim.seqStart[seq] + frame) * 5 + 4]) & 0x10) != 0x0) pushEvent(sprite.altEvent);
						if ((frameFlags & 0x20) != 0x0) pushEvent(0);
						sprite.frame = (byte)frame;
						sprite.frameTimer = (byte) anim.getFrameTime(seq, frame);
					}
				}
			}
		}
	}

	/**
	 * Compacts the pool, then ticks every live sprite. i is not advanced after a swap, because a
	 * different sprite now sits at that index.
	 */
	private static void removeDeadSprites()
	{
		int n = -1;
		int i = 0;
		while (i < GameCanvas.spritesInUse)
		{
			if ((GameCanvas.spritePool[i].flags & 0x10) != 0x0)
			{
				n = i;
				if (GameCanvas.spritesInUse > 0)
				{
					// swap the removed sprite to the end of the active range
					--GameCanvas.spritesInUse;
					final Sprite sprite = GameCanvas.spritePool[n];
					GameCanvas.spritePool[n] = GameCanvas.spritePool[GameCanvas.spritesInUse];
					GameCanvas.spritePool[GameCanvas.spritesInUse] = sprite;
					GameCanvas.spritePool[GameCanvas.spritesInUse].anim = null;
				}
				continue;
			}
			++i;
		}
		for (int j = 0; j < GameCanvas.spritesInUse; ++j)
		{
			updateSprite(GameCanvas.spritePool[j]);
		}
	}

	/**
	 * Erases the old image of each tracked sprite in layer (-1 for all) that changed: a redraw
	 * requested with bit 32, moved since its last draw, or dead. It uses the bounds of the last
	 * draw, so it must run before updateSpriteBounds replaces them. Bit 32 is cleared for every
	 * sprite of the layer.
	 */
	private static void flushSprites(int layer)
	{
		for (int i = 0; i < GameCanvas.spritesInUse; ++i)
		{
			final Sprite sprite = GameCanvas.spritePool[i];
			if (layer == -1 || layer == sprite.layer)
			{
				short boundsW = 0;
				if ((sprite.flags & 1) != 0x0 && (boundsW = sprite.boundsW) > 0)
				{
					final short boundsX = sprite.boundsX;
					final short boundsY = sprite.boundsY;
					byte b = 0;
					if (((sprite.flags & 0x20) != 0x0 || sprite.y != sprite.prevY || sprite.x != sprite.prevX || (sprite.flags & 0x8) != 0x0) && boundsW > 0) b = 1;
					if (b != 0) invalidateRegion(boundsX, boundsY, boundsW, sprite.boundsH, (sprite.flags & 0x2) != 0x0);
				}
				sprite.flags &= -33;
			}
		}
	}

	/**
	 * Draws the visible, living sprites of one layer and records where each was drawn. The
	 * playfield clip leaves the HUD strip alone.
	 */
	private static void updateSpriteBounds(int layer, boolean clip)
	{
		if (clip)
		{
			clipToPlayfield();
		}
		for (int i = 0; i < GameCanvas.spritesInUse; ++i)
		{
			final Sprite sprite;
			if ((sprite = GameCanvas.spritePool[i]).layer == layer)
			{
				final Sprite2 anim;
				if ((anim = sprite.anim) != null && (sprite.flags & 8) == 0x0 && (sprite.flags & 64) != 0x0)
				{
					// The image may be shared by several sprites, so its palette is switched for
					// this draw and then switched back.
					final byte palette = sprite.palette;
					final int previousPalette = anim.getPalette();
					anim.applyPalette(palette);
					anim.draw(GameCanvas.graphics, sprite.seq, sprite.frame, sprite.x, sprite.y, 0, 0, 0);
					if (palette != previousPalette) anim.applyPalette(previousPalette);
					sprite.prevX = sprite.x;
					sprite.prevY = sprite.y;
					// frameBounds is 8.8 fixed point: a left of -2560 puts boundsX 10 px left of
					// x.
					anim.computeBounds(frameBounds, sprite.seq, sprite.frame, 0, 0, 0, 0, 0);
					sprite.boundsX = (short)(sprite.x + (GameCanvas.frameBounds[0] >> 8));
					sprite.boundsY = (short)(sprite.y + (GameCanvas.frameBounds[1] >> 8));
					sprite.boundsW = (short)(GameCanvas.frameBounds[2] - GameCanvas.frameBounds[0] >> 8);
					sprite.boundsH = (short)(GameCanvas.frameBounds[3] - GameCanvas.frameBounds[1] >> 8);
				}
				else
				{
					// Hidden or dead sprites get empty bounds, so flushSprites stops erasing for
					// them.
					sprite.boundsX = 0;
					sprite.boundsY = 0;
					sprite.boundsW = 0;
					sprite.boundsH = 0;
				}
			}
		}
	}

	/**
	 * Layers are drawn 3, 2, 1, 0 in that order, so layer 0 ends on top.
	 */
	private static void updateAllLayers()
	{
		int n = 4;
		while (n > 0)
		{
			updateSpriteBounds(--n, true);
		}
	}

	/**
	 * Creates the five lanes with 180 member slots each on first use, then empties them.
	 */
	public static final void initLanes()
	{
		for (int i = 0; i < 5; ++i)
		{
			if (GameCanvas.lanes[i] == null)
			{
				GameCanvas.lanes[i] = new Lane();
				GameCanvas.lanes[i].members = new Actor[180];
			}
		}
		resetLanes();
		// The cluster image 75 is loaded in the palette given by health, except in mode 3 and
		// lives-3 levels.
		if (GameCanvas.mode != 3 && GameCanvas.lives != 3) GameCanvas.clusterAnim = loadSprite(75, GameCanvas.health, true);
	}

	public static final void resetLanes()
	{
		for (int i = 0; i < 5; ++i)
		{
			clearLane(i, true);
		}
		for (int j = 0; j < 3; ++j)
		{
			GameCanvas.keptLaneSprites[j] = null;
		}
		GameCanvas.activeCount = 0;
	}

	/**
	 * Returns the first lane with no members, or -1.
	 */
	private static int findFreeLane()
	{
		for (int i = 0; i < 5; ++i)
		{
			if (GameCanvas.lanes[i].size == 0) return i;
		}
		return -1;
	}

	/**
	 * Empties a lane and resets every field. With kill the lead sprite is marked dead; without it
	 * the sprite plays sequence 5 once.
	 */
	private static void clearLane(int index, boolean kill)
	{
		final Lane lane = GameCanvas.lanes[index];
		// activeCount counts actors in lanes, so it drops by the lane's size.
		GameCanvas.activeCount -= lane.size;
		if (lane.active)
		{
			++GameCanvas.releaseCount;
			if (kill)
			{
				markSpriteDead(lane.sprite);
			}
			else
			{
				resetSprite(lane.sprite, 5, 1);
				// In mode 1 the lead of a lane cleared without killing it is kept, indexed by lane
				// number. Only indices 0 to 2 fit in keptLaneSprites.
				if (GameCanvas.mode == 1) GameCanvas.keptLaneSprites[index] = lane.sprite;
			}
		}
		lane.active = false;
		lane.hasSprite = false;
		for (int i = 0; i < 180; ++i)
		{
			lane.members[i] = null;
		}
		lane.size = 0;
		lane.cursor = 0;
		lane.core = null;
		lane.slotX = 0;
		lane.slotY = 0;
		lane.slotW = 0;
		lane.slotH = 0;
		lane.tag = 0;
		lane.anchorX = 0;
		lane.anchorY = 0;
		lane.startIndex = 0;
		lane.sprite = null;
		lane.endIndex = 0;
		lane.locked = false;
		lane.hidden = false;
		lane.rowHeight = 0;
		lane.velocity = 0;
		lane.phase = 0;
		lane.step = 0;
		lane.timer = 0;
		lane.delay = 0;
		lane.speed = 0;
		lane.target = 0;
		lane.gap = 0;
	}

	/**
	 * For each non-empty lane, per frame: screen rectangle, target moved for members added or
	 * removed, damped spring toward the target, wall limits, countdown frames toward the next
	 * push-down, and release of a fully matched cluster.
	 */
	public static final void moveClusters() {
		int index = 0;
		Lane cluster;

		for (; index < 5; index++) {
			if ((cluster = lanes[index]).size <= 0) continue;

			Actor core;
			if ((core = cluster.core) != null) {
				// screen rectangle of the cluster; positions are 16.16 fixed point
				cluster.screenX = (core.posX + cluster.minX >> 16) - 9;
				cluster.screenY = (core.posY + cluster.minY >> 16) - 9;
				cluster.screenW = (cluster.maxX - cluster.minX >> 16) + 19 + 1;
				cluster.screenH = (cluster.maxY - cluster.minY >> 16) + 19 + 1;

				// rates and push steps depend on how far down the cluster hangs
				int growRate, pushDownStep, shrinkRate, pushUpStep, d;
				// Example: a cluster whose lowest point is above lowLimit on screen has its target
				// moved 5 px per added member and is pushed down 30 px. Below highLimit this is 2
				// px and 5 px. Shrinking and push-up use the core's top the other way round.
				if ((d = cluster.maxY + cluster.core.posY + 9 * 65536) < GameCanvas.lowLimit) {
					growRate = 5 * 65536;
					pushDownStep = 30 * 65536;
				} else if (d < GameCanvas.midLimit) {
					growRate = 4 * 65536;
					pushDownStep = 20 * 65536;
				} else if (d < GameCanvas.highLimit) {
					growRate = 3 * 65536;
					pushDownStep = 15 * 65536;
				} else {
					growRate = 2 * 65536;
					pushDownStep = 5 * 65536;
				}
				if ((d = cluster.core.posY - 9 * 65536) < GameCanvas.lowLimit) {
					shrinkRate = 2 * 65536;
					pushUpStep = 5 * 65536;
				} else if (d < GameCanvas.midLimit) {
					shrinkRate = 2 * 65536;
					pushUpStep = 15 * 65536;
				} else if (d < GameCanvas.highLimit) {
					shrinkRate = 3 * 65536;
					pushUpStep = 20 * 65536;
				} else {
					shrinkRate = 4 * 65536;
					pushUpStep = 30 * 65536;
				}

				int sizeChange = cluster.size - cluster.prevSize;
				if (sizeChange > 0) {
					cluster.targetY += sizeChange * growRate;
				} else {
					cluster.targetY += sizeChange * growRate >> 1;
				}
				cluster.targetY += sizeChange * (sizeChange > 0 ? growRate : shrinkRate);
				if (cluster.targetY < GameCanvas.minTargetY) {
					cluster.targetY = GameCanvas.minTargetY;
				}
				int newVelX;
				// Spring: 5 percent of the distance is added to the velocity, which is then damped
				// to 80 percent (90 vertically) and kept within half a pixel per tick. Example: 20
				// px away from rest gives 52428, clamped to 32768.
				if ((newVelX = (cluster.velX + (cluster.targetX - core.posX) * 5 / 100) * 80 / 100) > 32768) {
					newVelX = 32768;
				} else if (newVelX < -32768) {
					newVelX = -32768;
				}
				cluster.velX = newVelX;
				int newVelY;
				if ((newVelY = (cluster.velY + (cluster.targetY - core.posY) * 5 / 100) * 90 / 100) > 32768) {
					newVelY = 32768;
				} else if (newVelY < -32768) {
					newVelY = -32768;
				}
				cluster.velY = newVelY;
				// Modes 2 and 3 do not move cores here; the row shift and the scroll place them.
				if (GameCanvas.mode != 2 && GameCanvas.mode != 3) {
					core.posX = core.posX + newVelX;

					if (cluster.forcedVelY == 0) {
						core.posY = core.posY + newVelY;
					} else {
						core.posY = core.posY + cluster.forcedVelY;
					}
				}

				// A target that would push the cluster's right or left extent past the walls is
				// pulled back to touch the wall, but only while the target lies that way.
				if (core.posX + cluster.maxX > Actor.maxX && cluster.targetX > core.posX) {
					cluster.targetX = Actor.maxX - cluster.maxX;
				}
				if (core.posX + cluster.minX < Actor.minX && cluster.targetX < core.posX) {
					cluster.targetX = Actor.minX - cluster.minX;
				}
				setSpritePos(cluster.sprite, core.posX >> 16, core.posY >> 16);

				short inserts = cluster.insertCount;
				if (cluster.forcedVelY == 0 && cluster.insertCount != cluster.prevInsertCount) {
					int pushPeriod = GameCanvas.levelParams[1];
					// Every pushPeriod-th insertion pushes the cluster down; the three insertions
					// before it step the sprite frame 1, 2, 3 as a countdown. levelParams[1] must not
					// be zero.
					if (inserts % pushPeriod == 0) {
						cluster.pushDown = true;
					} else if (cluster.sprite != null) {
						int countdownFrame = 0;
						if (((inserts + 1) % pushPeriod) == 0) {
							countdownFrame = 3;
						} else if (((inserts + 2) % pushPeriod) == 0) {
							countdownFrame = 2;
						} else if (((inserts + 3) % pushPeriod) == 0) {
							countdownFrame = 1;
						}
						cluster.spriteFrame = countdownFrame;
						if (cluster.sprite.frame != countdownFrame) {
							cluster.sprite.frameTimer = 1;
						}
						setSpriteNext(cluster.sprite, countdownFrame, 2);
					}
				}
				if (cluster.pushDown) {
					if (cluster.forcedVelY == 0) {
						nudgeCluster(index, 0, pushDownStep);
						resetSprite(cluster.sprite, 4, 1);
						cluster.spriteFrame = 0;
						setSpriteNext(cluster.sprite, cluster.spriteFrame, 2);
					}
					cluster.pushDown = false;
				}
				if (cluster.pushUp) {
					if (cluster.forcedVelY == 0) {
						nudgeCluster(index, 0, -pushUpStep);
						resetSprite(cluster.sprite, 8, 1);
						cluster.spriteFrame = 0;
						setSpriteNext(cluster.sprite, cluster.spriteFrame, 2);
					}
					cluster.pushUp = false;
				}
				// A cluster whose members all count as matched is released.
				if (cluster.size == cluster.matchedCount) {
					releaseCluster(index);
				}
			}
			// Saving these makes each frame's size and insert changes relative to the previous
			// frame.
			cluster.prevSize = cluster.size;
			cluster.prevInsertCount = cluster.insertCount;
		}
	}

	/**
	 * Inserts actor in target's lane at the grid cell one step from target in direction.
	 */
	public static final void attachNear(Actor actor, Actor target, int direction) {
		int cx = target.gridCol + Actor.directionDx(direction);
		int cy = target.gridRow + Actor.directionDy(direction);
		int lane = target.clusterIndex;
		insertSprite(actor, lane, cx, cy);
	}

	/**
	 * Adds actor to lane at hex grid cell (cx, cy) relative to the core. It counts the actor,
	 * creates the lane's countdown sprite on first use (not in mode 3), widens the lane's extents,
	 * and links the actor both ways with every member in an adjacent cell.
	 */
	public static final void insertSprite(Actor actor, int lane, int cx, int cy) {
		if (actor == null || lane < 0) {
			return;
		}
		activeCount++;
		Lane cluster = lanes[lane];
		cluster.addedCount++;
		cluster.insertCount++;
		if (!cluster.hasSprite) {
			cluster.hasSprite = true;
			if (mode != 3) {
				cluster.sprite = createSprite(clusterAnim, GameCanvas.health, 0, 0, cluster.spriteFrame, 2, 2, true, false, -1, -1, 0);
			}
		}
		cluster.members[cluster.size++] = actor;
		if (actor.isMatched()) {
			cluster.matchedCount++;
		}
		if ((actor.flags & Actor.CORE) == 0 && (cx != 0 || cy != 0)) {
			// Horizontal offset is (2cx + cy) * 9.5 px and vertical is -cy * 19 * 56755 / 65536,
			// about 16.45 px per row, upward. Example: cell (1, 0) is 19 px right, and (0, 1) is
			// 9.5 px right and about 16.45 px up.
			int dx = (cx * 2 + cy) * 38 * 32768 / 2;
			int lx = -cy * 19 * 56755;
			if (dx < cluster.minX) {
				cluster.minX = dx;
			} else if (dx > cluster.maxX) {
				cluster.maxX = dx;
			}
			if (lx < cluster.minY) {
				cluster.minY = lx;
			} else if (lx > cluster.maxY) {
				cluster.maxY = lx;
			}
		} else {
			// first actor of the cluster, or one at the origin, becomes its core
			cluster.core = actor;
			actor.flags |= Actor.CORE;
			cluster.targetX = actor.posX;
			cluster.targetY = actor.posY;
			cluster.minX = 0;
			cluster.maxX = 0;
			cluster.minY = 0;
			cluster.maxY = 0;
		}
		actor.clusterIndex = (byte) lane;
		actor.gridCol = (byte) cx;
		actor.gridRow = (byte) cy;
		short count = cluster.size;
		for (int ix = 0; ix < count; ix++) {
			Actor other = cluster.members[ix];
			int tx = other.gridCol - cx;
			int ty = other.gridRow - cy;
			int k;
			// Only cells one step away count; directionOf gives the link index, and the neighbour
			// gets the opposite link back to this actor.
			if (tx < -1 || tx > 1 || ty < -1 || ty > 1 || (k = Actor.directionOf(tx, ty)) == -1) {
				continue;
			}
			actor.neighbours[k] = other;
			other.neighbours[Actor.opposite[k]] = actor;
		}
		// An attached actor stops moving on its own.
		actor.velX = 0;
		actor.velY = 0;
		actor.onAttach();
	}

	/**
	 * Breaks a lane apart: 200 points (not in mode 3), every member flung outward as a falling
	 * actor, and the lane cleared without killing its sprite. In modes 5 and 6 the cluster
	 * countdown drops.
	 */
	public static final void releaseCluster(int lane) {
		Lane cluster;

		Actor coreActor;
		if ((coreActor = (cluster = lanes[lane]).core) == null) {
			return;
		}
		if (mode != 3) {
			GameCanvas.addScore(200);
		}
		int x = coreActor.posX;
		int y = coreActor.posY;

		short memberCount = cluster.size;
		for (int i = 0; i < memberCount; i++) {
			Actor member;
			if ((member = cluster.members[i]) == null) {
				continue;
			}
			member.clusterIndex = -2;
			member.onDetach();
			// Each member's velocity is its offset from the core divided by 16: 32 px right gives
			// 2 px per tick. Actor.launch then adds a random speed from 2 to 7.
			member.velX = (member.posX - x) >> 4;
			member.velY = (member.posY - y) >> 4;
			member.flags |= Actor.FALLING;
			int speed = randomBetween(2, 8);
			Actor.launchPending = true;
			Actor.launch(member, speed, false);
		}
		clearLane(lane, false);
		if (mode == 5 || mode == 6) {
			if (!paused) {
				// Only in modes 5 and 6 and while not paused; event 52 is pushed once, when the last
				// cluster goes.
				if (--countdown == 0) {
					GameCanvas.pushEvent(52);
				}
			}
			setCounter(countdown);
		}
	}

	/**
	 * Takes one actor out of its lane and makes it fall. Taking the core breaks up the whole lane;
	 * any other member leaves the lane and the lane's extents are recomputed.
	 */
	public static final void detachSprite(Actor sprite) {
		int lane;
		if ((lane = sprite.clusterIndex) < 0) {
			return;
		}
		Lane c;
		c = lanes[lane];

		if (sprite.isMatched()) {
			c.matchedCount--;
		}
		if ((sprite.flags & Actor.CORE) != 0) {
			releaseCluster(lane);
		} else {
			activeCount--;

			Actor core = c.core;

			int scrollDx = sprite.posX - core.posX;
			int scrollDy = sprite.posY - core.posY;
			sprite.velX += (scrollDx >> 4);
			sprite.velY += (scrollDy >> 4);
			sprite.flags |= Actor.FALLING;

			// The last member moves into the freed place, so member order is not kept.
			short l = c.size;
			for (int i1 = 0; i1 < l; i1++) {
				if (c.members[i1] == sprite) {
					c.members[i1] = c.members[l - 1];
					c.members[l - 1] = null;
					c.size--;
					break;
				}
			}

			// recompute the cluster extents from the remaining actors
			int minCol = 0;
			int maxCol = 0;
			int minRow = 0;
			int maxRow = 0;
			short remaining = c.size;
			for (int i3 = 0; i3 < remaining; i3++) {
				Actor member = c.members[i3];
				int ex = (member.gridCol << 1) + member.gridRow;
				int ey = -member.gridRow;
				if (ex < minCol) {
					minCol = ex;
				} else if (ex > maxCol) {
					maxCol = ex;
				}
				if (ey < minRow) {
					minRow = ey;
				} else if (ey > maxRow) {
					maxRow = ey;
				}
			}
			// Same conversion as insertSprite: half-column units times 9.5 px, and rows times
			// about 16.45 px. The bounds start at 0, which keeps the core's cell inside them.
			c.minX = minCol * 38 * 32768 / 2;
			c.maxX = maxCol * 38 * 32768 / 2;
			c.minY = minRow * 19 * 56755;
			c.maxY = maxRow * 19 * 56755;
		}
		// clusterIndex -2 marks an actor that belongs to no lane.
		sprite.clusterIndex = -2;
		sprite.onDetach();
		int speed = randomBetween(2, 8);
		Actor.launchPending = true;
		Actor.launch(sprite, speed, false);
	}

	/**
	 * Drops every member that is no longer connected to the core. countLinked marks the reachable
	 * members VISITED, and each unmarked member is detached and falls; members of negative type
	 * also score 200 and count as dropped.
	 */
	public static final void removeClusterSprites(int lane) {
		Lane c = lanes[lane];
		Actor.resetMarks();

		Actor core = c.core;
		if (core != null) {
			GameCanvas.countLinked(core, 0);

			// detaching moves the last member into the freed slot, so the index only advances on kept members
			for (int i = 0; i < c.size;) {
				Actor member;
				if ((member = c.members[i]).clusterIndex != lane || (member.flags & Actor.VISITED) != 0) {
					i++;
					continue;
				}
				if (member.type < 0) {
					addScore(200);
					droppedCount++;
				}
				GameCanvas.detachSprite(member);
			}
		}
	}

	/**
	 * Counts lanes with at least one member.
	 */
	public static final int countActiveClusters() {
		int count = 0;

		for (int index = 0; index < 5; index++) {
			Lane cluster = lanes[index];
			if (cluster.size > 0) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Pushes a lane's target and velocity. Nothing happens in modes 2 and 3.
	 */
	public static final void moveCluster(int lane, int dx, int dy, int dvx, int dvy) {
		if (GameCanvas.mode == 2 || GameCanvas.mode == 3) {
			return;
		}
		// These record the last horizontal direction; both become false when dx is 0.
		movingLeft = (dx < 0);
		carrierFromRight = (dx > 0);
		Lane cluster = lanes[lane];
		cluster.targetY += dy;
		cluster.velY += dvy;

		// Modes 1 and 5 move clusters only vertically. Elsewhere a sideways push also plays sprite
		// sequence 6 (right) or 7 (left) once, then returns to the countdown frame.
		if (GameCanvas.mode != 1 && GameCanvas.mode != 5) {
			cluster.targetX += dx;
			cluster.velX += dvx;
			if (dx > 0) {
				resetSprite(cluster.sprite, 6, 1);
				setSpriteNext(cluster.sprite, cluster.spriteFrame, 2);
			} else if (dx < 0) {
				resetSprite(cluster.sprite, 7, 1);
				setSpriteNext(cluster.sprite, cluster.spriteFrame, 2);
			}
		}
	}

	private static void nudgeCluster(int lane, int dx, int dy) {
		moveCluster(lane, dx, dy, 0, 0);
	}

	/**
	 * Depth-first count of actors reachable from actor. Code 0 follows every link except into a
	 * BARRIER actor; code 1 follows links only between actors of the same type that neither side
	 * blocks. A neighbour with a bit of 0x30000 set is not entered. depth is passed along but
	 * never read.
	 */
	private static int countConnected(Actor actor, int code, int depth) {
		actor.flags |= Actor.VISITED;
		actor.visitOrder = visitCounter;
		visitCounter++;

		int count = 1;
		Actor neighbour;
		int e = 0;

		for (; e < 6; e++) {
			if ((neighbour = actor.neighbours[e]) == null) {
				continue;
			}
			if ((neighbour.flags & 196608) != 0) {
				continue;
			}
			switch (code) {
				case 0:
					if ((neighbour.flags & Actor.BARRIER) == 0) {
						count += countConnected(neighbour, 0, depth + 1);
					}
				break;
				case 1:
					if (neighbour.type == actor.type) {
						if (neighbour.isBlocked(Actor.opposite[e]) || actor.isBlocked(e)) {
							continue;
						}
						count += countConnected(neighbour, 1, depth + 1);
					}
				break;
			}
		}
		return count;
	}

	/**
	 * Resets the visit counter, so visitOrder numbers the actors of one walk from 0.
	 */
	public static final int countLinked(Actor actor, int code) {
		visitCounter = 0;
		return countConnected(actor, code, 0);
	}

	/**
	 * Restores the back buffer under each non-empty lane's screen rectangle; the clip is left on
	 * the last one.
	 */
	public static final void renderClusters() {
		int i = 0;
		for (Lane cluster; i < 5; i++) {
			cluster = lanes[i];
			if (cluster.size > 0) {
				clipToRect(cluster.screenX, cluster.screenY, cluster.screenW, cluster.screenH);
			}
		}
	}

	/**
	 * Separates lanes that touch, returning false at once with fewer than two non-empty lanes. A
	 * coarse pass over pairs (i above j) marks boxes, widened by 9 px, that overlap, or launch
	 * zones that reach each other. A fine pass then seeks one touching actor per marked pair,
	 * flags it TOUCHING and pushes the cores apart. Returns true when any contact was found.
	 */
	public static final boolean resolveCollisions() {
		if (countActiveClusters() < 2) return false;

		for (int i = 0; i < 5; i++) {
			for (int j = 0; j < 5; j++) {
				overlapFlags[i][j] = 0;
			}
		}

		// first pass: mark pairs of clusters whose boxes or landing zones overlap
		int i = 5;
		int d = 9 * 65536;
		int hits = 0;
		while (--i > 0) {
			Lane ci;
			if ((ci = lanes[i]).size <= 0) {
				continue;
			}
			Actor coreI = ci.core;
			int j = i;
			int leftI = ci.minX + coreI.posX - d;
			int rightI = ci.maxX + coreI.posX + d;
			int topI = ci.minY + coreI.posY - d;
			int bottomI = ci.maxY + coreI.posY + d;
			while (--j >= 0) {
				Lane cj;
				if ((cj = lanes[j]).size <= 0 || overlapFlags[i][j] != 0) {
					continue;
				}
				Actor coreJ = cj.core;
				int leftJ = cj.minX + coreJ.posX - d;
				int rightJ = cj.maxX + coreJ.posX + d;
				int topJ = cj.minY + coreJ.posY - d;
				int bottomJ = cj.maxY + coreJ.posY + d;

				// Bit 1 means the boxes overlap. Bit 4 in [i][j] with bit 2 in [j][i] means lane
				// i's zone, 24 px wide and 40 px tall above its core, reaches lane j. The diagonal
				// entry collects every bit of a lane, so the second pass can skip lanes without
				// any.
				if (GameCanvas.overlaps(leftI, rightI, topI, bottomI, leftJ, rightJ, topJ, bottomJ)) {
					overlapFlags[i][j] |= 1;
					overlapFlags[i][i] |= 1;
					overlapFlags[j][i] |= 1;
					overlapFlags[j][j] |= 1;
					hits++;
				}
				if (GameCanvas.overlaps(coreI.posX - 12 * 65536, coreI.posX + 12 * 65536, coreI.posY - 40 * 65536, coreI.posY, leftJ, rightJ, topJ, bottomJ)) {
					overlapFlags[i][j] |= 4;
					overlapFlags[i][i] |= 4;
					overlapFlags[j][i] |= 2;
					overlapFlags[j][j] |= 2;
					hits++;
				}
				if (GameCanvas.overlaps(coreJ.posX - 12 * 65536, coreJ.posX + 12 * 65536, coreJ.posY - 40 * 65536, coreJ.posY, leftI, rightI, topI, bottomI)) {
					overlapFlags[i][j] |= 2;
					overlapFlags[i][i] |= 2;
					overlapFlags[j][i] |= 4;
					overlapFlags[j][j] |= 4;
					hits++;
				}
			}
		}
		if (hits <= 0) {
			return false;
		}

		// second pass: find the actors that actually touch and push the clusters apart
		int laneI = 5;
		int found = 0;
		while (--laneI > 0) {
			Lane ci;
			if ((ci = lanes[laneI]).size <= 0 || overlapFlags[laneI][laneI] == 0) {
				continue;
			}
			Actor coreI = ci.core;
			int reachLeftI = coreI.posX - 12 * 65536 - d;
			int reachTopI = coreI.posY - 40 * 65536 - d;
			int reachRightI = coreI.posX + 12 * 65536 + d;
			int bottomI = coreI.posY;
			int laneJ = laneI;
			while (--laneJ >= 0) {
				Lane cj = lanes[laneJ];
				byte flagsIJ = overlapFlags[laneI][laneJ];
				byte flagsJI = overlapFlags[laneJ][laneI];
				if (cj.size <= 0 || flagsIJ == 0) {
					continue;
				}
				boolean reachesJ = (flagsIJ & 4) > 0;
				boolean reachesI = (flagsJI & 4) > 0;
				boolean boxesOverlap = (flagsIJ & 1) > 0;
				boolean contact = false;
				Actor[] membersI = ci.members;
				Actor[] membersJ = cj.members;
				Actor coreJ = cj.core;
				int reachLeftJ = coreJ.posX - 12 * 65536 - d;
				int reachTopJ = coreJ.posY - 40 * 65536 - d;
				int reachRightJ = coreJ.posX + 12 * 65536 + d;
				int bottomJ = coreJ.posY;
				// contact stops the search after the first contact per pair, so bounceClusters runs at
				// most once for each pair.
				for (int k = ci.size - 1; k >= 0 && !contact; k--) {
					Actor ai = membersI[k];
					// reachesI comes from [j][i] bit 4, meaning j's zone reaches lane i, so i's
					// actors are tested against j's zone.
					if (reachesI && ai.posX >= reachLeftJ && ai.posX <= reachRightJ && ai.posY >= reachTopJ && ai.posY <= bottomJ) {
						ai.flags |= Actor.TOUCHING;
						found++;
						contact = true;
						GameCanvas.positionPair(laneI, laneJ, coreJ.posX - ai.posX, coreJ.posY - ai.posY);
					}
					for (int m = cj.size - 1; m >= 0 && !contact; m--) {
						Actor aj = membersJ[m];
						if (reachesJ && aj.posX >= reachLeftI && aj.posX <= reachRightI && aj.posY >= reachTopI && aj.posY <= bottomI) {
							aj.flags |= Actor.TOUCHING;
							found++;
							contact = true;
							GameCanvas.positionPair(laneI, laneJ, aj.posX - coreI.posX, aj.posY - coreI.posY);
						}
						// When the boxes overlap, two actors count as touching if they are within
						// 20 px on each axis and their Actor.distance is below 1638400.
						if (boxesOverlap && Actor.distance(ai, aj) < 1638400 && aj.posX >= ai.posX - 20 * 65536
								&& aj.posX <= ai.posX + 20 * 65536 && aj.posY >= ai.posY - 20 * 65536
								&& aj.posY <= ai.posY + 20 * 65536) {
							ai.flags |= Actor.TOUCHING;
							aj.flags |= Actor.TOUCHING;
							found++;
							contact = true;
							GameCanvas.positionPair(laneI, laneJ, aj.posX - ai.posX, aj.posY - ai.posY);
						}
					}
				}
			}
		}
		if (found > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Inclusive test, so boxes sharing only an edge count as overlapping.
	 */
	private static boolean overlaps(int left1, int right1, int top1, int bottom1, int left2, int right2, int top2, int bottom2) {
		if (right1 >= left2 && left1 <= right2 && bottom1 >= top2 && top1 <= bottom2) {
			return true;
		}
		return false;
	}

	/**
	 * Pushes two lanes apart along the line given by (dx, dy): the angle comes from atan2, and the
	 * step is 2 px, since sin and cos are 16.16 fractions doubled. Both cores lose their velocity,
	 * first's target moves back one step and second's forward one step.
	 */
	private static void positionPair(final int first, final int second, final int dx, final int dy)
	{
		final int angle = atan2(dy, dx);
		final int sin = sin(angle);
		final int cos = cos(angle);
		final int stepX = cos << 1;
		final int stepY = sin << 1;
		lanes[first].core.velY = (lanes[first].core.velX = 0);
		GameCanvas.setLanePosition(first, lanes[first].core.posX - lanes[first].offsetX - stepX, lanes[first].core.posY - lanes[first].offsetY - stepY);
		lanes[second].core.velY = (lanes[second].core.velX = 0);
		GameCanvas.setLanePosition(second, lanes[second].core.posX - lanes[second].offsetX + stepX, lanes[second].core.posY - lanes[second].offsetY + stepY);
	}

	/**
	 * True when the point is within 20 px (1310720 is 20 in 16.16) of a spot 40 px above some
	 * lane's core; that lane is stored in cursor.
	 */
	public static final boolean isNearActor(final int px, final int py)
	{
		for (int i = 0; i < 5; ++i)
		{
			if (lanes[i].size > 0 && Actor.distance(px, py, lanes[i].core.posX, lanes[i].core.posY - 2621440) < 1310720)
			{
				GameCanvas.cursor = i;
				return true;
			}
		}
		return false;
	}

	// Collects the current event flags and records which of them were raised or cleared since the last call.
	private static void updateStateFlags()
	{
		// The previous call's flags are kept in lastStateFlags so the edge masks below can
		// compare old against new.
		GameCanvas.lastStateFlags = GameCanvas.stateFlags;
		GameCanvas.stateFlags = 0;
		if (GameCanvas.elapsedFrames == 1)
		{
			GameCanvas.stateFlags |= 0x1;
		}
		// Bits 0x2 to 0x8: launcher ready (bgSprite on frame 0), status face settled on its frame,
		// an actor landed.
		if (isTargetReady())
		{
			GameCanvas.stateFlags |= 0x2;
		}
		if (GameCanvas.statusSprite != null && GameCanvas.statusSprite.frame == GameCanvas.statusFrame)
		{
			GameCanvas.stateFlags |= 0x4;
		}
		if (Actor.landed)
		{
			GameCanvas.stateFlags |= 0x8;
		}
		final int period = GameCanvas.levelParams[1];
		if (Actor.selected != null && Actor.selected.clusterIndex >= 0)
		{
			final short combo = lanes[Actor.selected.clusterIndex].combo;
			// Bit 0x10 is set on every combo that is a positive multiple of levelParams[1]; a zero
			// levelParams[1] would throw here, since this branch is not guarded like the ones below it.
			if (combo > 0 && combo % period == 0)
			{
				GameCanvas.stateFlags |= 0x10;
			}
		}
		// 0x20 is a chain running, and 0x40 is Actor.state 1.
		if (Actor.chainActive)
		{
			GameCanvas.stateFlags |= 0x20;
		}
		if (Actor.state == 1)
		{
			GameCanvas.stateFlags |= 0x40;
		}
		// 0x80 and 0x100 mean idle for more than levelParams[2] and levelParams[3] ticks.
		if (GameCanvas.idleTicks > GameCanvas.levelParams[2])
		{
			GameCanvas.stateFlags |= 0x80;
		}
		if (GameCanvas.idleTicks > GameCanvas.levelParams[3])
		{
			GameCanvas.stateFlags |= 0x100;
		}
		// A zero or negative levelParams[6] turns off both hit-count flags and also avoids the modulo by
		// zero.
		if (GameCanvas.levelParams[6] > 0)
		{
			if (GameCanvas.hitCount > GameCanvas.levelParams[6])
			{
				GameCanvas.stateFlags |= 0x200;
			}
			if (GameCanvas.hitCount > 0 && GameCanvas.hitCount % GameCanvas.levelParams[6] == 0)
			{
				GameCanvas.stateFlags |= 0x400;
			}
		}
		if (GameCanvas.levelParams[7] > 0)
		{
			if (GameCanvas.killCount > GameCanvas.levelParams[7])
			{
				GameCanvas.stateFlags |= 0x800;
			}
			if (GameCanvas.killCount > 0 && GameCanvas.killCount % GameCanvas.levelParams[7] == 0)
			{
				GameCanvas.stateFlags |= 0x1000;
			}
		}
		// Example: last 0x3 and now 0x6 differ in 0x5, so 0x4 is raised and 0x1 cleared.
		GameCanvas.raisedFlags |= (GameCanvas.lastStateFlags ^ GameCanvas.stateFlags) & GameCanvas.stateFlags;
		GameCanvas.clearedFlags |= (GameCanvas.lastStateFlags ^ GameCanvas.stateFlags) & GameCanvas.lastStateFlags;
	}

	/**
	 * Turns the launcher from key input, runs launcherState for firing, reloading and colour
	 * swaps, and places the aim dots. It runs before updateFrame in the play state's update;
	 * events 42, 40, 41 and 43 from other code hold and release the launcher.
	 */
	private static void updateAim() {
		 aimLineY = GameCanvas.baseY - 52;

		 previousAim = aimAngle;

		 // modeFlag 0 (lives 4) makes firing wait for moving actors and makes the reload state
		 // wait for the reload animation.
		 final int modeFlag = (lives == 4) ? 0 : 1;
		 // 2064 is the mask keyToMask gives key 4 or key code -3; 8256 is key 6 or -4.
		 if (GameCanvas.isDown(2064)) {
			 if (aimSpeed >= 0) {
				 // Holding the key ramps aimSpeed up by 294912 per frame (4.5 in 16.16) to a cap
				 // of 9830400 (150.0). A negative speed is first reset to 0 so reversing direction
				 // starts from rest.
				 if ((aimSpeed += 294912) > 9830400) {
					 aimSpeed = 9830400;
				 }
			 } else {
				 aimSpeed = 0;
			 }
		 }
		 else if (GameCanvas.isDown(8256) && aimSpeed <= 0) {
			 if ((aimSpeed -= 294912) < -9830400) {
				 aimSpeed = -9830400;
			 }
		 } else {
			 aimSpeed = 0;
		 }
		 // The aim value is clamped to plus or minus aimLimit after the speed is added.
		 if ((aimAngle += aimSpeed) > aimLimit) {
			 aimAngle = aimLimit;
		 }
		 if (aimAngle < -aimLimit) {
			 aimAngle = -aimLimit;
		 }
		 // The frame changes only when the aim moved. Example: aim +100 px with 51 frames gives
		 // 100 * 25 / 219, which is 11, so frame 37.
		 if (previousAim != aimAngle) {
			 int frame;
			 if (aimAngle <= 0) {
				 // For negative aim, the frame index grows with the magnitude; positive aim starts
				 // at frame 26 and is capped at launcherFrames - 1 so it never runs past the last
				 // frame.
				 frame = (-aimAngle * (launcherFrames >> 1) / 219 >> 16);
			 } else {
				 frame = 0x1A + (aimAngle * (launcherFrames >> 1) / 219 >> 16);
				 if (frame >= launcherFrames) {
					 frame = launcherFrames - 1;
				 }
			 }
			 GameCanvas.setSpriteSeq(GameCanvas.launcherSprite, 0, frame);
		 }
		 if (GameCanvas.takeEvent(42)) {
			 // State 5 is the paused aim state. The state it interrupted is saved in pausedLauncherState
			 // once, so a repeated trigger does not overwrite the saved state with 5.
			 if (launcherState != 5) {
				 pausedLauncherState = launcherState;
			 }
			 launcherState = 5;
		 }
		 else if (GameCanvas.takeEvent(40)) {
			 menuOpen = true;
		 }
		 else if (GameCanvas.takeEvent(41)) {
			 menuOpen = false;
			 if (launcherState == 5) {
				 launcherState = pausedLauncherState;
			 }
		 }

		 // Breaking out of this label skips the state switch for the rest of its body, leaving
		 // launcherState unchanged this frame.
		 launcherTurn: {
			 if (GameCanvas.launcherState != 5) {
				 int pressedIndex = -1;
				 // The first buffered button event, in array order, starts a colour swap to its
				 // action.
				 for (int length = GameCanvas.buttonKeys.length, l = 0; l < length; ++l) {
					 if (GameCanvas.takeEvent(GameCanvas.buttonKeys[l])) {
						 pressedIndex = l;
						 break;
					 }
				 }
				 if (pressedIndex >= 0) {
					 GameCanvas.startColourSwap(GameCanvas.buttonActions[pressedIndex]);
				 }
				 if (GameCanvas.reloadSteps > 0) {
					 // reloadSteps runs 4..1, so step runs from 1.0 to 0.25 in 16.16 fixed point.
					 // The ball follows an arc whose x offset is step * 30 and whose height comes
					 // from a sine term.
					 final int step = (GameCanvas.reloadSteps << 16) / 4;
					 final int ballX = GameCanvas.baseX + (step * 30 >> 16);
					 final int ballY = GameCanvas.baseY + (step * 2 >> 16) - (GameCanvas.sin(step << 9 >> 16) * 20 >> 16);
					 GameCanvas.setSpritePos(GameCanvas.loadedBall, ballX, ballY - 26);
					 GameCanvas.setSpritePos(GameCanvas.nextBall, GameCanvas.baseX + 30, GameCanvas.baseY + 2 + 6 * GameCanvas.reloadSteps / 4 - 26);
					 --GameCanvas.reloadSteps;
					 // In lives-3 levels the end of a reload adds resetFrames to stage, up to 11.
					 if (GameCanvas.lives == 3 && GameCanvas.reloadSteps == 0 && stage < 11 && (stage += resetFrames) > 11) {
						 stage = 11;
					 }
				 }
				 else {
					 GameCanvas.setSpritePos(GameCanvas.loadedBall, GameCanvas.baseX, GameCanvas.baseY - 26);
					 GameCanvas.setSpritePos(GameCanvas.nextBall, GameCanvas.baseX + 30, GameCanvas.baseY + 2 - 26);
				 }
				 GameCanvas.setSpritePos(GameCanvas.launcherSprite, GameCanvas.baseX, GameCanvas.baseY - 26);
				 // fireCooldown keeps counting below 0; only the step to exactly 0 returns
				 // bgSprite to sequence 0.
				 if (--GameCanvas.fireCooldown == 0) {
					 GameCanvas.configureSprite(bgSprite, 0, 2, true, -1, -1, 0);
				 }
			 }
			 switch (GameCanvas.launcherState) {
				 default: {
					 break;
				 }
				 case 6: {
					 musicLoop = false;
					 break;
				 }
				 // Ready. The aim dots show only while no cooldown runs. Without the fire key
				 // (262176, key 5 or code -5) or event 39, or while waiting or a menu is open, the
				 // launcher checks that the loaded and next colours still exist on the board and
				 // swaps out one that does not.
				 case 0: {
					 GameCanvas.setSpriteVisible(GameCanvas.loadedBall, true);
					 GameCanvas.setSpriteVisible(GameCanvas.nextBall, true);
					 final boolean waiting = GameCanvas.fireCooldown > 0;
					 GameCanvas.musicLoop = !waiting;
					 if (waiting || menuOpen || (!wasPressed(262176) && !GameCanvas.takeEvent(39))) {
						 int mask;
						 if (GameCanvas.mode != 2 && GameCanvas.lives != 4 && GameCanvas.mode != 4 && (mask = Actor.colorMask()) > 0) {
							 GameCanvas.swapColour = GameCanvas.loadedColour;
							 GameCanvas.swapNextColour = GameCanvas.nextColour;
							 if (GameCanvas.loadedColour < 8 && (1 << GameCanvas.loadedColour & mask) == 0x0) {
								 startColourSwap(pickColour());
							 }
							 if (GameCanvas.nextColour < 8 && (1 << GameCanvas.nextColour & mask) == 0x0) {
								 GameCanvas.swapNextColour = GameCanvas.currentLevel = pickColour();
								 GameCanvas.setSpriteAltEvent(GameCanvas.createSprite(Actor.effectSprite, 0, GameCanvas.baseX + 30, GameCanvas.baseY + 2 - 26, 0, 1, 1, true, false, -1, -1, 51), 50);
								 GameCanvas.launcherState = 4;
								 GameCanvas.menuCursor = 16;
							 }
							 break;
						 }
						 break;
					 }
					 else {
						 // Breaking out leaves state 0 as it is for the next frame: in lives 4 it
						 // waits for moving actors, a locked board or playerMode 2.
						 if (modeFlag == 0 && Actor.isMoving()) {
							 break launcherTurn;
						 }
						 if (GameCanvas.lives == 4 && (Actor.isLocked() || GameCanvas.playerMode == 2)) {
							 break launcherTurn;
						 }
						 // Shots fired within 8 ticks of each other build quickShots. Reaching 2
						 // in state 1 starts the bonus wait.
						 if (GameCanvas.idleTicks < 8) {
							 ++GameCanvas.quickShots;
						 }
						 else {
							 GameCanvas.quickShots = 0;
						 }
						 // Firing: sound 103, and the launcher and status sprites play their shot
						 // sequences. In lives-3 levels the ball sprite is offset by progress * 4
						 // divided by frames[stageIndex].
						 GameCanvas.playSound(103);
						 GameCanvas.configureSprite(GameCanvas.bgSprite, 1, 1, true, 0, 2, 0);
						 GameCanvas.configureSprite(GameCanvas.statusSprite, 0, 1, true, GameCanvas.statusFrame, 2, 0);
						 int frameOffset = 0;
						 if (GameCanvas.lives == 3) {
							 frameOffset = Actor.progress << 2;
							 frameOffset /= frames[stageIndex];
						 }
						 GameCanvas.configureSprite(GameCanvas.ballSprite, 4 + frameOffset, 1, true, 0 + frameOffset, 2, 0);
						 GameCanvas.idleTicks = 0;
						 GameCanvas.launcherState = 1;
						 // Eight ticks until the shot leaves, unless event 27 comes first.
						 GameCanvas.menuCursor = 8;
						 break;
					 }
				 }
				 case 1: {
					 GameCanvas.musicLoop = false;
					 // The shot becomes a new actor at the launcher, or at comboTimer's y while
					 // scrolling, in the loaded colour.
					 if (GameCanvas.takeEvent(27) || GameCanvas.menuCursor < 0) {
						 ++GameCanvas.animTick;
						 final Actor actor = Actor.spawn();
						 if (actor != null) {
							 int launchY;
							 if (hasTarget > 0) {
								 launchY = GameCanvas.comboTimer;
							 }
							 else {
								 launchY = GameCanvas.baseY;
							 }
							 actor.setPosition(GameCanvas.baseX, launchY - 26);
							 // The velocity is the unit direction times rageTimer. Example: aim 0
							 // gives direction 512, so sin 0 and cos -65536: straight up at 12 px
							 // per tick.
							 actor.velX = GameCanvas.sin((GameCanvas.aimAngle >> 16) + 512);
							 actor.velY = GameCanvas.cos((GameCanvas.aimAngle >> 16) + 512);
							 actor.velX *= GameCanvas.rageTimer;
							 actor.velY *= GameCanvas.rageTimer;
							 actor.type = GameCanvas.loadedColour;
						 }
						 GameCanvas.launcherState = 2;
						 // Two quick shots in a row start a 39-tick (3000 ms) cooldown.
						 if (GameCanvas.quickShots >= 2) {
							 GameCanvas.quickShots = 0;
							 GameCanvas.fireCooldown = scaleTime(3000);
							 break;
						 }
						 break;
					 }
					 break;
				 }
				 case 2: {
					 GameCanvas.musicLoop = false;
					 // The next ball moves into the launcher and a reload starts; state 3 follows.
					 GameCanvas.resetTurn();
					 GameCanvas.launcherState = 3;
					 break;
				 }
				 case 3: {
					 GameCanvas.musicLoop = false;
					 // State 3 waits for the reload animation only when modeFlag is 0; otherwise
					 // it returns to ready at once.
					 if (modeFlag == 0 && GameCanvas.reloadSteps > 0) {
						 break;
					 }
					 GameCanvas.launcherState = 0;
					 break;
				 }
				 case 4: {
					 GameCanvas.musicLoop = false;
					 // The balls take their new colours on event 50, which fires during the
					 // effect, or when the 16-tick countdown runs out. Event 51 or the same
					 // countdown ends the swap.
					 if (GameCanvas.takeEvent(50) || GameCanvas.menuCursor < 0) {
						 GameCanvas.resetSprite(GameCanvas.loadedBall, GameCanvas.loadedColour = GameCanvas.swapColour, 2);
						 GameCanvas.resetSprite(GameCanvas.nextBall, GameCanvas.nextColour = GameCanvas.swapNextColour, 2);
					 }
					 if (!GameCanvas.takeEvent(51) && GameCanvas.menuCursor >= 0) {
						 break;
					 }
					 GameCanvas.launcherState = 0;
					 break;
				 }
				 case 5: {
					 GameCanvas.musicLoop = false;
					 // Held: event 43 returns to the state saved in pausedLauncherState.
					 if (GameCanvas.takeEvent(43)) {
						 GameCanvas.launcherState = GameCanvas.pausedLauncherState;
						 break;
					 }
					 break;
				 }
			 }
		 }
		 if (!GameCanvas.paused) {
			 ++GameCanvas.idleTicks;
		 }
		 --GameCanvas.menuCursor;
		 // Events 44 and 45 select short (5 dots) or long (10 dots) aim guides.
		 if (GameCanvas.takeEvent(44)) {
			 GameCanvas.fullRedraw = true;
			 longAim = 0;
		 }
		 if (GameCanvas.takeEvent(45)) {
			 GameCanvas.fullRedraw = true;
			 longAim = 1;
		 }
		 GameCanvas.aimDirection = (GameCanvas.aimAngle >> 16) + 512;
		 if (GameCanvas.dotColour != GameCanvas.loadedColour) {
			 GameCanvas.dotColour = ((GameCanvas.loadedColour < 8) ? GameCanvas.loadedColour : 8);
		 }
		 final int sin2 = GameCanvas.sin(GameCanvas.aimDirection);
		 final int cos2 = GameCanvas.cos(GameCanvas.aimDirection);
		 final int dotLimit = (longAim == 1) ? 10 : 5;
		 // dotShift steps 0, 3, 6, 9, 12 over five ticks, so the dots crawl 15 px along the line
		 // and repeat.
		 final int dotShift = 15 * (GameCanvas.dotTick % 5) / 5;
		 ++GameCanvas.dotTick;
		 int originY;
		 if (hasTarget > 0) {
			 originY = GameCanvas.comboTimer;
		 }
		 else {
			 originY = GameCanvas.baseY;
		 }
		 // Aiming dots, in 16.16 fixed point, reflected off the side walls.
		 int dotX = (GameCanvas.baseX << 16) + (dotShift + 30) * sin2;
		 int dotY = (originY - 26 << 16) + (dotShift + 30) * cos2;
		 int stepX = sin2 * 15;
		 int stepY = cos2 * 15;
		 int blocked = 0;
		 for (int i = 0; i < 10; ++i) {
			 if (blocked != 0 || !GameCanvas.musicLoop) {
				 GameCanvas.setSpriteVisible(GameCanvas.aimDots[i], false);
			 }
			 else {
				 // Dots reflect off the side walls. Example: with minX at 10 px, a dot at 7 px
				 // moves to 13 px and its x step flips.
				 if (dotX < Actor.minX) {
					 dotX += 2 * (Actor.minX - dotX);
					 stepX = -stepX;
				 }
				 else if (dotX > Actor.maxX) {
					 dotX -= 2 * (dotX - Actor.maxX);
					 stepX = -stepX;
				 }
				 // The first dot that hits an actor, comes near a lane core or passes dotLimit
				 // hides itself and every dot after it.
				 if (!Actor.collides(dotX, dotY) && !isNearActor(dotX, dotY) && i < dotLimit) {
					 GameCanvas.setSpritePos(GameCanvas.aimDots[i], dotX >> 16, dotY >> 16);
					 final Sprite bullet = GameCanvas.aimDots[i];
					 if (bullet != null) {
						 bullet.palette = (byte)GameCanvas.dotColour;
					 }
					 GameCanvas.setSpriteVisible(GameCanvas.aimDots[i], true);
					 dotX += stepX;
					 dotY += stepY;
				 }
				 else {
					 blocked = 1;
					 GameCanvas.setSpriteVisible(GameCanvas.aimDots[i], false);
				 }
			 }
		 }
	 }

	/**
	 * Picks uniformly among the colours present on the board, or any of the 8 when none are.
	 */
	public static final int pickBoardColour() {
		final int mask = Actor.colorMask();
		if (mask > 0) {
			return findBitIndex(mask, nextRandom(GameCanvas.bitCount(mask)) + 1);
		}
		return nextRandom(8);
	}

	private static int pickColour()
	{
		// In lives-3 levels the lowest bitWidths[stageIndex] colours are allowed (4 gives 0b1111),
		// otherwise the colours on the board. An empty mask, or mode 4, allows all eight.
		int allowed = (lives == 3) ? ((1 << bitWidths[stageIndex]) - 1) : Actor.colorMask();
		if (allowed == 0 || mode == 4)
		{
			allowed = 255;
		}
		int result;
		// The scripted queue colourQueue takes priority. Otherwise the weighted table is used only
		// when tableChance exceeds a roll from 0 to 99.
		if (queuedColours != 0 || tableChance <= GameCanvas.nextRandom(100))
		{
			int tries = 0;
			do
			{
				if (queuedColours > 0)
				{
					result = colourQueue[--queuedColours];
					// When the queue empties it refills to colourQueueSize; gameSpeed counts the
					// remaining refills, and -1 means unlimited.
					if (queuedColours == 0 && (gameSpeed == -1 || gameSpeed-- > 0))
					{
						queuedColours = colourQueueSize;
					}
				}
				else
				{
					result = nextRandom(8);
				}
				++tries;
			}
			while (result < 8 && (1 << result & allowed) == 0x0 && tries < 20);
		}
		else
		{
			if (lives == 3)
			{
				final int bits = bitTableIndex[stageIndex];
				final int nth = nextRandom(GameCanvas.bitCount(bits)) + 1;
				final int index = findBitIndex(bits, nth);
				result = colourTable[index];
			}
			else
			{
				int total = 0;
				for (int l = 0; l < 21; ++l)
				{
					total += frequency[l];
				}
				if (total > 0)
				{
					// Weighted pick over the frequency table.
					final int roll = nextRandom(total);
					int sum = 0;
					int index = 0;
					do
					{
						sum += frequency[index];
						++index;
					}
					while (roll >= sum && index <= 21);
					result = colourTable[index - 1];
				}
				else
				{
					result = pickBoardColour();
				}
			}
			// A table pick resets tableChance to tableChanceReset. When no queue is active, each pick then
			// adds tableChanceStep, raising the table chance again.
			tableChance = tableChanceReset;
		}
		if (queuedColours == 0)
		{
			tableChance += tableChanceStep;
		}
		return result;
	}

	private static void resetTurn()
	{
		GameCanvas.launcherState = 3;
		GameCanvas.pausedLauncherState = 3;
		GameCanvas.loadedColour = GameCanvas.nextColour;
		GameCanvas.nextColour = pickColour();
		GameCanvas.resetSprite(GameCanvas.loadedBall, GameCanvas.loadedColour, 2);
		GameCanvas.setSpriteVisible(GameCanvas.loadedBall, true);
		GameCanvas.setSpritePos(GameCanvas.loadedBall, GameCanvas.baseX + 30, GameCanvas.baseY + 2 - 26);
		GameCanvas.resetSprite(GameCanvas.nextBall, GameCanvas.nextColour, 2);
		GameCanvas.setSpriteVisible(GameCanvas.nextBall, true);
		GameCanvas.setSpritePos(GameCanvas.nextBall, 0, -100);
		GameCanvas.reloadSteps = 4;
	}

	private static void startColourSwap(final int attack)
	{
		GameCanvas.swapColour = attack;
		GameCanvas.setSpriteAltEvent(GameCanvas.createSprite(Actor.effectSprite, 0, GameCanvas.baseX, GameCanvas.baseY - 26, 0, 1, 1, true, false, -1, -1, 51), 50);
		GameCanvas.launcherState = 4;
		GameCanvas.menuCursor = 16;
	}

	private static void updateSpriteCaches(final int first, final int second, final int cachedC)
	{
		final int cachedA = GameCanvas.emitterActive ? second : first;
		if (GameCanvas.specialY != cachedA)
		{
			GameCanvas.bgMap = null;
			GameCanvas.specialY = cachedA;
		}
		final int cachedB = GameCanvas.flagQ ? second : first;
		if (GameCanvas.cachedB != cachedB)
		{
			GameCanvas.cacheC = null;
			GameCanvas.cachedB = cachedB;
		}
		if (GameCanvas.cachedC != cachedC)
		{
			GameCanvas.cachedSpriteC = null;
		}
		GameCanvas.cachedC = cachedC;
	}

	private static boolean isTargetReady()
	{
		return GameCanvas.bgSprite != null && GameCanvas.bgSprite.frame == 0;
	}

	public static final Sprite2 getSprite(final int id)
	{
		return loadSpriteCached(id, true, 0);
	}

	private static Sprite2 loadSpriteCached(final int id, final boolean prepare, final int unused)
	{
		final Sprite2 cached = findCachedSprite(id);
		if (cached != null)
		{
			return cached;
		}
		final Sprite2 loaded = loadSprite(id, 0, prepare);
		for (int i = 16; i >= 0; --i)
		{
			if (GameCanvas.doorStates[i] == -1)
			{
				GameCanvas.doorStates[i] = id;
				GameCanvas.doorTargets[i] = loaded;
				break;
			}
		}
		return loaded;
	}

	private static void evictSprite(final int id)
	{
		for (int i = 0; i < 18; ++i)
		{
			if (GameCanvas.doorStates[i] == id)
			{
				GameCanvas.doorTargets[i] = null;
				GameCanvas.doorStates[i] = -1;
			}
		}
	}

	private static Sprite2 findCachedSprite(final int id)
	{
		for (int i = 0; i < 18; ++i)
		{
			if (GameCanvas.doorStates[i] == id)
			{
				return GameCanvas.doorTargets[i];
			}
		}
		return null;
	}

	private static Sprite2 loadSprite(final int id, final int palette, final boolean prepare)
	{
		final Sprite2 sprite2 = new Sprite2();
		try
		{
			final InputStream openChunkStream = openChunkStream(id);
			sprite2.load(openChunkStream, 0, GameCanvas.chunkLength);
			openChunkStream.close();
			if (prepare)
			{
				sprite2.createImages(palette, 0, -1, -1);
				sprite2.rawData = null;
			}
			sprite2.selectPalette(palette);
		}
		catch (Exception ex)
		{
			return null;
		}
		return sprite2;
	}

	private static void drawSprite(final int id, final Graphics graphics, final int unused, final int frame, final int x, final int y)
	{
		Sprite2 anim;
		if ((anim = findCachedSprite(id)) == null)
		{
			anim = loadSprite(id, 0, false);
			anim.persistent = true;
			anim.buffered = true;
			anim.selectPalette(0);
		}
		anim.drawFrame(graphics, frame, 120, y);
	}

	private static void drawStateBelow(final int offset)
	{
		handleEvent2(GameCanvas.stackTop - offset, 3);
	}

	private static void drawSoftKeys(final Graphics graphics, final int rightLabel, final int leftLabel)
	{
		final Sprite2 sprite2 = GameCanvas.fonts[0];
		sprite2.selectFont(0);
		if (rightLabel >= 0)
		{
			sprite2.drawText(graphics, getChunkBytes((short)rightLabel), 238, 318, 40);
		}
		if (leftLabel >= 0)
		{
			sprite2.drawText(graphics, getChunkBytes((short)leftLabel), 2, 318, 36);
		}
	}

	private static void startLevel(final int record, final int unused)
	{
		clearSpritePool();
		loadRecord(0, record);
		// The main menu's switches show their state: sound on row 1, vibration on row 2.
		setItemCursor(0, 1, SoundPlayer.enabled ? 1 : 0);
		setItemCursor(0, 2, vibrationOn ? 1 : 0);
		drawScreen(4);
		GameCanvas.menuImages[0] = GameCanvas.backBuffer;
		GameCanvas.fullRedraw = true;
	}

	private static void renderFrame(final boolean withSoftKeys)
	{
		if (GameCanvas.fullRedraw)
		{
			GameCanvas.clipFullScreenAndRefresh();
			if (withSoftKeys)
			{
				GameCanvas.drawSoftKeys(GameCanvas.graphics, 1846, 1844);
			}
		}
		flushSprites(-1);
		updateAllLayers();
		GameCanvas.clipFullScreen();
		// The full-screen refresh and soft keys are redrawn only when fullRedraw is set; the sprite
		// layers update every call.
		drawMenu(0, GameCanvas.fullRedraw);
	}

	// Draws a framed box from the tiles of image 66; the edges are tiled in 8-pixel steps.
	private static void drawBox(final Graphics graphics, final int left, final int top, final int width, final int height)
	{
		final Sprite2 frameSprite = loadSpriteCached(66, true, 0);
		drawHorizontalEdges(graphics, left + 8, top, width - 16, height);
		final int right = left + width - 8;
		final int bottom = top + height - 8;
		final int innerHeight = height - 16;
		frameSprite.drawFrame(graphics, 0, left, top);
		frameSprite.drawFrame(graphics, 2, right, top);
		frameSprite.drawFrame(graphics, 5, left, bottom);
		frameSprite.drawFrame(graphics, 7, right, top + height - 8);
		frameSprite.drawFrame(graphics, 3, left, top + 8);
		frameSprite.drawFrame(graphics, 4, right, top + 8);
		int tiles = innerHeight / 8;
		if (tiles > 0)
		{
			int rowY = top + 8 + innerHeight % 8;
			while (tiles-- > 0)
			{
				frameSprite.drawFrame(graphics, 3, left, rowY);
				frameSprite.drawFrame(graphics, 4, right, rowY);
				rowY += 8;
			}
		}
	}

	private static void drawHorizontalEdges(final Graphics graphics, final int left, final int top, final int width, final int height)
	{
		final Sprite2 frameSprite = loadSpriteCached(66, true, 0);
		final int bottom = top + height - 8;
		frameSprite.drawFrame(graphics, 1, left, top);
		frameSprite.drawFrame(graphics, 6, left, bottom);
		int tiles = width / 8;
		if (tiles > 0)
		{
			int columnX = left + width % 8;
			while (tiles-- > 0)
			{
				frameSprite.drawFrame(graphics, 1, columnX, top);
				frameSprite.drawFrame(graphics, 6, columnX, bottom);
				columnX += 8;
			}
		}
		graphics.setColor(16763194);
		graphics.fillRect(left, top + 8, width, height - 16);
	}

	private static int drawWrappedText(Sprite2 font, Graphics g, byte[] chars, int x, int y, int anchor, int firstLine, int maxLines) {
        short charCount = (short)chars.length;
        int lineCount = 0;
        short[] breakPositions = GameCanvas.doorCodes;
        // remember where each line ends ('\n' separates lines)
        for (short j = 0; j < charCount; j++) {
            if (chars[j] == 10) breakPositions[lineCount++] = j;
        }
        breakPositions[lineCount++] = charCount;
        int shownLines = lineCount < maxLines ? lineCount : maxLines;
        
        int rowHeight = font.getFontHeight() + (font.metrics[0] & 0xFF);
        if ((anchor & 32) != 0) y -= rowHeight * (shownLines - 1);
        else if ((anchor & 2) != 0) y -= (rowHeight * (shownLines - 1)) >> 1;
        
        int stopLine = firstLine + maxLines;
        if (stopLine > lineCount) stopLine = lineCount;
        
        int clipTop = g.getClipY() - rowHeight;
        int clipBottom = clipTop + g.getClipHeight() + (rowHeight << 1);
        
        for (int line = firstLine; line < stopLine; line++) {
            Sprite2.textStart = line > 0 ? breakPositions[line - 1] + 1 : 0;
            Sprite2.textEnd = breakPositions[line];
            if (y > clipTop && y < clipBottom) {
                font.drawText(g, chars, x, y, anchor);
            }
            y += rowHeight;
        }
        Sprite2.textStart = -1;
        Sprite2.textEnd = -1;
        return lineCount;
    }

	private static int drawWrappedText(Sprite2 font, Graphics g, byte[] chars, int x, int y, int anchor) {
        return drawWrappedText(font, g, chars, 120, y, anchor, 0, 99);
    }

	private static void clipFullScreen() {
        graphics.setClip(0, 0, 240, 320);
    }

	public static final void clipToPlayfield() {
        graphics.setClip(0, 25, 240, 320);
    }

	private static void restoreClip() {
        graphics.setClip(clipX, clipY, clipW, clipH);
    }

	private static void clipFullScreenAndRefresh() {
        graphics.setClip(0, 0, 240, 320);
        flushBuffer();
    }

	public static final void clipToRect(int x, int y, int w, int h) {
        graphics.setClip(0, 25, 240, 320);
        graphics.clipRect(x, y, w, h);
        flushBuffer();
    }

	private static void drawLevelIcon(Graphics g, int idx, int centerY) {
        g.setClip(0, 0, 240, 320);
        Sprite2 sprite = fonts[1];
        sprite.selectFont(1);
        byte[] chunkData = getChunkBytes(idx);
        sprite.drawText(g, chunkData, 120, centerY, 3);
    }

    private static void drawProgressBar(int progress, int total, boolean invert, boolean isHP) {
        int barY = isHP ? 270 : 306;
        int barLength = progress * 216 / total - 2;
        Graphics g = graphics;
        Sprite2 sprite = loadSpriteCached(67, true, 0);
        
        if (barLength > 216) barLength = 216;
        if (invert) {
            sprite.drawFrame(g, 0, 12, barY);
            sprite.drawFrame(g, 1, 216 + 12, barY);
            for (int i = 0; i < 216; i++) {
                sprite.drawFrame(g, 4, i + 12, barY);
            }
            drawnRows = 0;
        }
        
        for (int i = drawnRows; i < barLength; i++) {
            sprite.drawFrame(g, 3, i + 12, barY);
        }
        sprite.drawFrame(g, 2, 12 + barLength, barY);
        drawnRows = barLength;
    }

	private static void paintFrame() {
        if (fullRedraw || screenState == 0) {
            clipToPlayfield();
            flushBuffer();
        } else {
            Actor.prepareFrame();
            flushSprites(-1);
            
            if (animStep != 0) {
                for (int i = 0; i < animStep; i++) {
                    short idx = popupOrder[i];
                    if (dirtyFlag[idx]) {
                        int w = prevWidth[idx], h = prevHeight[idx];
                        if (w != 0 && h != 0) clipToRect(prevX[idx], prevY[idx], w, h);
                        dirtyFlag[idx] = false;
                    }
                }
            }
            
            if (overlayShown) {
                overlaySprite.getFrameBounds(frameBounds, dragBits, 0, 0, 0, 0, 0);
                invalidateRegion(pauseLevel + (frameBounds[0] >> 8), pauseResumeKey + (frameBounds[1] >> 8),
                    frameBounds[2] - frameBounds[0] >> 8, frameBounds[3] - frameBounds[1] >> 8, true);
            }
        }
        
        if (fastMode2 && !paused) {
            clipToPlayfield();
            graphics.setColor((blinkTick & 1) == 0 ? 0xFF00 : 0xFFFFFF);
            graphics.drawLine(glyphCount + 1, aimLineY, 240 - drawnRightWall - 1, aimLineY);
        }
        
        if (mode == 3) {
            clipToPlayfield();
            bannerSprite.drawFrame(graphics, 0, 120, aimLineY);
        }
        
        if (lives == 3 || mode == 2) {
            if (loadedLane > 0 && --loadedLane == 0) {
                configureSprite(ballSprite, 3, 2, true, -1, -1, 0);
            }
            if (popupActive) {
                if (clearTicks == 8) {
                    setSpriteVisible(nextBall, true);
                    popupActive = false;
                    stageScore++;
                } else {
                    // slide the sprites from the start point to their row slots over 7 steps
                    int skip = 1 - (stageIndex & 1);
                    int startX = baseX + 30;
                    int startY = baseY + 2 - 26;
                    int curY = startY - (startY - 17) * clearTicks / 7;
                    for (int st = 0; st < 11 - skip; st++) {
                        int curX = startX + (burstDelay + st * 19 - startX) * clearTicks / 7;
                        int slot = skip == 1 ? st + 1 : st;
                        setSpritePos(effectSprites[slot], curX, curY);
                    }
                    clearTicks++;
                }
            }
        }
        
        Actor.renderFrame();
        
        for (int layer = 4; layer > 0;) {
            int z = --layer;
            if (animStep != 0) {
                clipToPlayfield();
                for (int i = 0; i < animStep; i++) {
                    short idx = popupOrder[i];
                    if (skipFlag[idx]) {
                        skipFlag[idx] = false;
                        continue;
                    }
                    if (!hiddenFlag[idx] && activeLayer[idx] == z) {
                        short dx = activeDestX[idx], dy = activeDestY[idx];
                        int w = activeWidth[idx], h = activeHeight[idx];
                        if (w != 0 && h != 0) {
                            graphics.drawImage(spriteImages[idx], dx, dy, 0);
                        }
                        prevX[idx] = dx;
                        prevY[idx] = dy;
                        prevWidth[idx] = (short)w;
                        prevHeight[idx] = (short)h;
                    }
                }
            }
            updateSpriteBounds(z, true);
        }
        
        if (overlayShown) {
            overlaySprite.drawFrame(graphics, dragBits, dragX, dragY);
            pauseLevel = dragX;
            pauseResumeKey = dragY;
        }
        
        if (fullRedraw || hudDirty) {
            drawHud();
        }
        
        screenState = phase;
        
        if (Actor.pendingCount > 0 && screenState != 3) screenState = 0;
        if (animStep > 0) screenState = 0;
        
        if (displayedTime != 0 & displayedTime != cutsceneStep) {
            countdown3--;
        }
        
        if (countdown3 < 0) {
            SoundPlayer.releasePlayers();
            gameThread = null;
            return;
        }
        cutsceneStep = displayedTime;
    }

    private static void formatMinutesSeconds(int totalSeconds, byte[] buffer) {
        if (buffer.length < 5) return;
        int min = totalSeconds / 60;
        int sec = totalSeconds % 60;
        buffer[0] = (byte)(48 + min / 10 % 10);
        buffer[1] = (byte)(48 + min % 10);
        buffer[2] = 58;
        buffer[3] = (byte)(48 + sec / 10 % 10);
        buffer[4] = (byte)(48 + sec % 10);
    }

    private static void formatClockTime(int totalSeconds, byte[] buffer) {
        int h = totalSeconds / 3600;
        int m = (totalSeconds - h * 3600) / 60;
        int s = totalSeconds % 60;
        buffer[0] = (byte)(48 + h / 10 % 10);
        buffer[1] = (byte)(48 + h % 10);
        buffer[2] = 58;
        buffer[3] = (byte)(48 + m / 10 % 10);
        buffer[4] = (byte)(48 + m % 10);
        buffer[5] = 58;
        buffer[6] = (byte)(48 + s / 10 % 10);
        buffer[7] = (byte)(48 + s % 10);
    }

	private static void applyShake() {
        if ((lastKey & 1) == 0) graphics.translate(-2, -2);
        else graphics.translate(0, 0);
        fullRedraw = true;
    }

	/**
     * Reads one record into the given menu slot; the fields must be read in this exact stream
     * order. On any read error the menu is emptied, not left half filled.
     */
    private static void loadRecord(int menu, int index) {
        try {
            DataInputStream dis = openChunk(index);
            anchorX[menu] = dis.readShort();
            short anchorY_ = dis.readShort();
            byte arrowLeft = dis.readByte();
            byte arrowRight = dis.readByte();
            rowHeight[menu] = dis.readByte();
            menuTextAnchor[menu] = dis.readByte();
            menuValueX[menu] = dis.readShort();
            menuValueAnchor[menu] = dis.readByte();
            int targetId = dis.readInt();
            short targetX = dis.readShort();
            short targetY = dis.readShort();
            short badgeX = dis.readShort();
            short badgeY = dis.readShort();
            menuFonts[menu] = dis.readInt();
            hitLeft[menu] = dis.readByte();
            hitTop[menu] = dis.readByte();
            hitRight[menu] = dis.readByte();
            hitBottom[menu] = dis.readByte();
            backgroundIds[menu] = dis.readInt();
            bodyY[menu] = dis.readInt();
            bodyZ[menu] = dis.readInt();
            layerDepthA[menu] = dis.readShort();
            layerDepthB[menu] = dis.readShort();
            layerMaskA[menu] = dis.readByte();
            short badgeSpriteId = dis.readShort();
            selectedBadgeFrame[menu] = dis.readByte();
            badgeFrame[menu] = dis.readByte();
            menuWraps[menu] = dis.readByte() == 1;
            menuItemCount[menu] = dis.readInt();
            if (!isSecondOptionSet() && index == 28) --menuItemCount[menu];
            
            for (int i = 0; i < menuItemCount[menu]; i++) {
                itemTextIds[menu][i] = dis.readShort();
                itemTargets[menu][i] = dis.readShort();
                itemSlot[menu][i] = dis.readShort();
                cellKinds[menu][i] = (short)dis.readByte();
                byte cellCount = (byte)dis.readInt();
                cellCounts[menu][i] = cellCount;
                if (cellCount > 0) {
                    cellValues[menu][i] = new short[cellCount];
                    frameData[menu][i] = new short[cellCount];
                    for (int j = 0; j < cellCount; j++) {
                        cellValues[menu][i][j] = dis.readShort();
                    }
                    cellFrames[menu][i] = 0;
                }
                byte dataCount = (byte)dis.readInt();
                for (int j = 0; j < cellCount; j++) {
                    frameData[menu][i][j] = j < dataCount ? (short)dis.readShort() : 0;
                }
                // the entry matching the current layer is read over by the next one
                if (itemTextIds[menu][i] == currentLayer) --i;
            }
            
            menuRows[menu] = (byte)(arrowLeft + 1 + arrowRight);
            anchorY[menu] = (short)(anchorY_ - arrowLeft * rowHeight[menu]);
            if (currentLayer != -1) --menuItemCount[menu];
            menuSelected[menu] = 0;
            menuFirstRow[menu] = 0;
            lastSelected[menu] = 0;
            updateArrowStates(menu);
            arrowLeftSprites[menu] = null;
            arrowRightSprites[menu] = null;
            
            if (targetId >= 0) {
                arrowAnims[menu] = loadSpriteCached(targetId, true, 0);
                arrowLeftSprites[menu] = createSprite(arrowAnims[menu], 0, anchorX[menu] + targetX,
                    anchorY_ - (arrowLeft + 1) * rowHeight[menu] + targetY, arrowLeftState[menu], 0,
                    2, true, false, -1, -1, 0);
                arrowRightSprites[menu] = createSprite(arrowAnims[menu], 0, anchorX[menu] + badgeX,
                    anchorY_ + (arrowRight + 1) * rowHeight[menu] + badgeY, arrowRightState[menu], 0,
                    2, true, false, -1, -1, 0);
            }
            
            if (badgeSpriteId >= 0) {
                badgeSprites[menu] = loadSpriteCached(badgeSpriteId, true, 0);
            }
            
            menuImages[menu] = null;
            menuColors[menu] = 0;
            // Drains every queued event 14 so no stale select command from the last menu is left.
            while (takeEvent(14)) {}
            hasPending = false;
        } catch (Exception e) {
            menuItemCount[menu] = 0;
            arrowAnims[menu] = null;
            arrowLeftSprites[menu] = null;
            arrowRightSprites[menu] = null;
            badgeSprites[menu] = null;
        }
    }

	private static int getItemSlot(int menu) {
        return itemSlot[menu][menuSelected[menu]];
    }

	private static int getItemTarget(int menu) {
        return itemTargets[menu][menuSelected[menu]];
    }

	private static void setItemCursor(int menu, int item, int value) {
        byte count;
        if ((count = cellCounts[menu][item]) > 0) {
            cellFrames[menu][item] = (byte)(value % count);
        }
    }

    private static void updateArrowStates(int menu) {
        arrowLeftState[menu] = menuSelected[menu] > 0 || menuWraps[menu] ? 1 : 0;
        arrowRightState[menu] = menuSelected[menu] < menuItemCount[menu] - 1 || menuWraps[menu] ? 4 : 3;
    }

	private static void clearRecord(int menu) {
        menuItemCount[menu] = 0;
        arrowAnims[menu] = null;
        if (arrowLeftSprites[menu] != null) markSpriteDead(arrowLeftSprites[menu]);
        if (arrowRightSprites[menu] != null) markSpriteDead(arrowRightSprites[menu]);
        badgeSprites[menu] = null;
        currentLayer = -1;
    }

	private static void handleInput(int menu) {
        if (!wasPressed(8256) && !wasPressed(393248) || cellCounts[menu][menuSelected[menu]] <= 0) {
            if (wasPressed(393248)) {
                if (getItemTarget(menu) != 0 || getItemSlot(menu) != -1) {
                    // Pushes event 14 and then the item value, so a reader sees the tag before its
                    // value.
                    pushEvent(14);
                    pushEvent(getItemTarget(menu));
                }
            } else if (wasPressed(1028)) {
                boolean changed = false;
                if (menuSelected[menu] > 0) {
                    --menuSelected[menu];
                    // When the cursor moves above the visible window, the window follows it and
                    // the whole menu is redrawn; otherwise only the two rows that changed are
                    // marked.
                    if (menuSelected[menu] < menuFirstRow[menu]) {
                        menuFirstRow[menu] = menuSelected[menu];
                        menuRedrawAll[menu] = true;
                    } else {
                        cellDirty[menu][menuSelected[menu] + 1] = true;
                        cellDirty[menu][menuSelected[menu]] = true;
                    }
                    changed = true;
                } else if (menuWraps[menu]) {
                    menuSelected[menu] = menuItemCount[menu] - 1;
                    if (menuRows[menu] < menuItemCount[menu]) {
                        menuFirstRow[menu] = menuSelected[menu] - menuRows[menu] + 1;
                    }
                    menuRedrawAll[menu] = true;
                    changed = true;
                }
                if (changed) {
                    updateArrowStates(menu);
                    resetSprite(arrowLeftSprites[menu], 2, 1);
                    setSpriteNext(arrowLeftSprites[menu], arrowLeftState[menu], 2);
                    resetSprite(arrowRightSprites[menu], arrowRightState[menu], 2);
                }
            } else if (wasPressed(4352)) {
                boolean changed = false;
                if (menuSelected[menu] < menuItemCount[menu] - 1) {
                    ++menuSelected[menu];
                    if (menuSelected[menu] - menuFirstRow[menu] >= menuRows[menu]) {
                        menuFirstRow[menu] = menuSelected[menu] - menuRows[menu] + 1;
                        menuRedrawAll[menu] = true;
                    } else {
                        cellDirty[menu][menuSelected[menu] - 1] = true;
                        cellDirty[menu][menuSelected[menu]] = true;
                    }
                    changed = true;
                } else if (menuWraps[menu]) {
                    menuSelected[menu] = 0;
                    if (menuRows[menu] < menuItemCount[menu]) {
                        menuFirstRow[menu] = 0;
                    }
                    menuRedrawAll[menu] = true;
                    changed = true;
                }
                if (changed) {
                    updateArrowStates(menu);
                    resetSprite(arrowRightSprites[menu], 5, 1);
                    setSpriteNext(arrowRightSprites[menu], arrowRightState[menu], 2);
                    resetSprite(arrowLeftSprites[menu], arrowLeftState[menu], 2);
                }
            } else if (wasPressed(2064) && cellCounts[menu][menuSelected[menu]] > 0) {
                cellFrames[menu][menuSelected[menu]]--;
                if (cellFrames[menu][menuSelected[menu]] < 0) cellFrames[menu][menuSelected[menu]] = (short)(cellCounts[menu][menuSelected[menu]] - 1);
                short fIndex = cellFrames[menu][menuSelected[menu]];
                pushEvent(frameData[menu][menuSelected[menu]][fIndex]);
                // The frame value is pushed before event 15, the reverse order from the event 14 push
                // above.
                pushEvent(15);
                cellDirty[menu][menuSelected[menu]] = true;
            }
        } else {
            cellFrames[menu][menuSelected[menu]]++;
            if (cellFrames[menu][menuSelected[menu]] >= cellCounts[menu][menuSelected[menu]]) {
                cellFrames[menu][menuSelected[menu]] = 0;
            }
            short fIndex = cellFrames[menu][menuSelected[menu]];
            pushEvent(frameData[menu][menuSelected[menu]][fIndex]);
            pushEvent(15);
            cellDirty[menu][menuSelected[menu]] = true;
        }
    }

	private static void drawMenu(int menu, boolean full) {
        if (full) {
            if (backgroundIds[menu] != 1816) {
                drawLevelIcon(graphics, backgroundIds[menu], 22);
            }
            menuRedrawAll[menu] = true;
        }
        clipX = graphics.getClipX();
        clipY = graphics.getClipY();
        clipW = graphics.getClipWidth();
        clipH = graphics.getClipHeight();
        boolean redrawAll = menuRedrawAll[menu];
        for (int row = 0; row < menuRows[menu]; row++) {
            int item;
            if ((item = menuFirstRow[menu] + row) < menuItemCount[menu] && (cellDirty[menu][item] || redrawAll)) {
                int rowTop = anchorY[menu] + row * rowHeight[menu] - (rowHeight[menu] >> 1);
                int rowY = anchorY[menu] + row * rowHeight[menu];
                boolean selected = item == menuSelected[menu];
                boolean enabled = false;
                short textId;
                // In limited mode only these entries stay selectable.
                if (emitterActive && ((textId = itemTextIds[menu][item]) == 2317 || textId == 2318 || textId == 2320 || textId == 2308 || textId == 2310)) {
                    enabled = true;
                }
                if (!emitterActive) {
                    enabled = true;
                }
                if (menuImages[menu] != null) {
                    graphics.setClip(0, rowTop, 240, rowHeight[menu]);
                    graphics.drawImage(menuImages[menu], 0, 0, 0);
                    restoreClip();
                } else if (menuColors[menu] != 0) {
                    graphics.setColor(menuColors[menu]);
                    graphics.fillRect(0, rowTop - 1, 240, rowHeight[menu] + 1);
                }
                byte palette;
                byte frame;
                if (selected && !hasPending) {
                    palette = enabled ? hitTop[menu] : hitBottom[menu];
                    frame = selectedBadgeFrame[menu];
                } else {
                    palette = enabled ? hitLeft[menu] : hitRight[menu];
                    frame = badgeFrame[menu];
                }
                if (badgeSprites[menu] != null) {
                    badgeSprites[menu].paintFrame(graphics, frame, anchorX[menu], rowY);
                }
                byte[] text = getChunkBytes(itemTextIds[menu][item]);
                if (itemTextIds[menu][item] == 2310) {
                    palette = 5;
                }
                fonts[menuFonts[menu]].setPalette(palette);
                fonts[menuFonts[menu]].drawString(graphics, text, anchorX[menu], rowY, menuTextAnchor[menu]);
                if (!enabled) {
                    SellaNia.MenuDrawer.drawLock(graphics, 10, rowY + 0 - rowHeight[menu] / 2 + 3, 240, 320);
                }
                if (cellCounts[menu][item] > 0) {
                    fonts[menuFonts[menu]].stringWidth(text, 0, text.length - 1);
                    short valueLeft = menuValueX[menu];
                    byte anchor = menuValueAnchor[menu];
                    int valueY = rowY + 3;
                    valueBlock: {
                        byte[] valueText;
                        if (cellKinds[menu][item] == 1) {
                            valueText = getChunkBytes(cellValues[menu][item][cellFrames[menu][item]]);
                        } else {
                            if (cellKinds[menu][item] != 2) {
                                break valueBlock;
                            }
                            int digits = 1;
                            int rest = cellValues[menu][item][cellFrames[menu][item]];
                            while (rest >= 10) {
                                rest /= 10;
                                digits++;
                            }
                            valueText = new byte[digits];
                            writeDigits(cellValues[menu][item][cellFrames[menu][item]], valueText, 0);
                        }
                        fonts[menuFonts[menu]].drawString(graphics, valueText, valueLeft, valueY - 1, anchor);
                        if (selected) {
                            // Arrows on both sides of the selected value
                            int width = fonts[menuFonts[menu]].stringWidth(valueText, 0, valueText.length - 1);
                            int leftX = valueLeft - 9;
                            if ((anchor & 1) != 0) {
                                leftX -= (width >> 1) + ((width & 1) == 0 ? 0 : 1);
                            } else if ((anchor & 8) != 0) {
                                leftX -= width;
                            }
                            int rightX = leftX + 7 + 4 + width + 1;
                            int arrowY = valueY;
                            byte height = rowHeight[menu];
                            if ((anchor & 2) != 0) {
                                arrowY -= 6;
                            } else if ((anchor & 0x20) != 0) {
                                arrowY -= height;
                            }
                            arrowAnims[menu].drawFrame(graphics, 6, 0, leftX, arrowY, 0, 0, 0);
                            arrowAnims[menu].drawFrame(graphics, 7, 0, rightX, arrowY, 0, 0, 0);
                        }
                    }
                    fullRedraw = true;
                }
                cellDirty[menu][item] = false;
            }
        }
        menuRedrawAll[menu] = false;
        restoreClip();
    }

	private static void resetSlots() {
        animStep = 0;
        for (short slot = 0; slot < 9; slot++) {
            popupOrder[slot] = slot;
            spriteImages[slot] = null;
        }
    }

	private static short allocSlot(Image image, int kind, int x, int y, int duration, int alpha) {
        if (animStep >= 9) {
            return -1;
        }
        short slot = popupOrder[animStep];
        animStep++;
        spriteImages[slot] = image;
        activeLayer[slot] = 0;
        spriteDeltaX[slot] = 0;
        spriteDeltaY[slot] = 0;
        spriteDuration[slot] = 0;
        spriteFlip[slot] = 0;
        spriteX[slot] = (short) x;
        spriteY[slot] = (short) y;
        spriteAccel[slot] = (short) scaleTime(duration);
        popupHoldStyle[slot] = (byte) alpha;
        spriteAccX[slot] = 0;
        spriteAccelY[slot] = 0;
        popupOutTime[slot] = 0;
        spriteEndFrame[slot] = 0;
        prevX[slot] = 0;
        prevY[slot] = 0;
        prevWidth[slot] = 0;
        prevHeight[slot] = 0;
        popupPhase[slot] = 0;
        popupStyle[slot] = 0;
        popupTimer[slot] = 0;
        popupCenterX[slot] = -1000;
        popupCenterY[slot] = -1000;
        activeDestX[slot] = -1000;
        activeDestY[slot] = -1000;
        skipFlag[slot] = true;
        dirtyFlag[slot] = false;
        popupFinishing[slot] = false;
        hiddenFlag[slot] = false;
        spriteScore[slot] = 0;
        return slot;
    }

	private static void startSlotAnim(short slot, int dx, int dy, int offset, int duration, int type, int flags, int accelY, int delay) {
        if (slot < 0) {
            return;
        }
        spriteFlip[slot] = 0;
        spriteDeltaX[slot] = 0;
        spriteDeltaY[slot] = 0;
        spriteDuration[slot] = (short) scaleTime(duration);
        spriteEndFrame[slot] = 1;
        spriteAccX[slot] = 0;
        spriteAccelY[slot] = (short) accelY;
        popupOutTime[slot] = (short) scaleTime(500);
        popupPhase[slot] = 0;
        popupStyle[slot] = 0;
        popupTimer[slot] = spriteDuration[slot];
    }

	private static void showSplash(int index) {
        resetSlots();
        short slot;
        startSlotAnim(slot = allocSlot(messageImages[index], 0, 120, 160, 2000, 2), 0, 0, 0, 0, 1, 0, 0, 500);
        spriteScore[slot] = 54;
    }

	private static void setDisplayedScore(int value) {
        if (value != displayedScore) {
            writeDigits(value, hudBytes, 0);
            displayedScore = value;
        }
    }

	private static void setDisplayedTime(int value) {
        if (value != displayedTime) {
            // The text is rebuilt from the new value, which also
            // decides whether a rebuild happens and whether the HUD is marked dirty.
            formatMinutesSeconds(value, timeText);
            displayedTime = value;
            hudDirty = true;
        }
    }

	public static final void setEnergy(int value) {
        energy = value;
    }

	private static void setCounter(int value) {
        writeDigits(value, stageDigits, 0);
    }

	private static void drawHud() {
        if (graphics == null) {
            return;
        }
        hudGraphics = graphics;
        graphics.setClip(0, 0, 240, 25);
        drawHudBackground();
        if (lives != 4) {
            fonts[0].selectPalette(6);
            if (mode != 1) {
                fonts[0].drawString(hudGraphics, hudBytes, 224, 9, 10);
            }
            fonts[0].drawString(hudGraphics, timeText, 119, 9, 3);
            if (mode == 1) {
                int[] healthColors = {9167709, -4557, -65536};
                hudGraphics.setColor(healthColors[tier]);
                hudGraphics.fillRect(190, 8, 33 * meterValue / 100, 4);
                hudGraphics.setColor(9167709);
                hudGraphics.fillRect(96, -10, 33 * targetsLeft / 100, 4);
            } else if (mode == 6) {
                hudGraphics.setColor(9167709);
                hudGraphics.fillRect(125, -10, 33 * targetsLeft / 100, 4);
            }
            if (mode == 4 || mode == 5 || mode == 6) {
                fonts[0].drawString(hudGraphics, stageDigits, 87, 9, 3);
            }
            if (lives == 3) {
                hudGraphics.setColor(15258011);
                hudGraphics.fillRect(58, 7, 34 * energy / 100, 4);
            }
            if (lives != 4) {
                fonts[0].drawString(hudGraphics, levelLabel, 7, 9, 6);
            }
        }
        hudDirty = false;
    }

	public static final void playSound(int sound) {
        if (sound >= 0 && !soundLocked) {
            soundLocked = false;
            SoundPlayer.requestPlay(sound);
        }
    }

	private static void triggerSound(int sound, boolean silent) {
        if (SoundPlayer.enabled && sound >= 0) {
            if (!silent) {
                SoundPlayer.requestPlay(sound);
            }
            soundLocked = true;
        }
        soundLocked = false;
    }

	public static final void vibrate() {
        if (vibrationOn) {
            try {
                Display.getDisplay(AppMain.host).vibrate(500);
                return;
            } catch (Exception e1) {
                return;
            }
        }
    }

	private static void loadGlyphTable() {
        DataInputStream stream = openChunk(32);
        try {
            kerningCount = stream.readInt();
            for (int i = 0; i < kerningCount; i++) {
                fontKerning[i] = stream.readByte();
            }
            glyphCount = stream.readInt();
            for (int i = 0; i < glyphCount; i++) {
                glyphX[i] = stream.readShort();
                glyphY[i] = stream.readShort();
            }
            return;
        } catch (Exception e1) {
            return;
        }
    }

	private static void resetScore() {
        levelScore = 0;
        totalScore = 0;
    }

	public static final void addScore(int points) {
        if ((!paused || countAfterGameOver) && lives != 4) {
            levelScore += points;
            totalScore += points;
        }
    }

	private static void resetStats() {
        levelScore = 0;
        statShots = 0;
        statHits = 0;
        statMisses = 0;
        statCombos = 0;
        statMaxCombo = 0;
        statBonus = 0;
        statItems = 0;
        statTime = 0;
        statPerfect = 0;
        statStreak = 0;
        statRank = 0;
        optionMusic = 0;
        optionEffects = 0;
        optionSpeed = 0;
        unlockedFlags = 0L;
        settingsFlags = 0;
        bestRank = 0;
        for (int i = 0; i < 11; i++) {
            levelProgress[i] = 0L;
        }
        packedCount = 0;
    }

	private static void loadProgress() {
        if (getStageRank(9, 10) <= 1) {
            phase = findFirstOpenLevel();
            for (int stage = 0; stage < 10; stage++) {
                if (getStageRank(phase, stage) <= 1) {
                    currentStage = stage;
                    break;
                }
            }
        } else {
            phase = readSetting(10);
            currentStage = readSetting(11);
        }
        resetScore();
        boolean optionOn = isFirstOptionSet(4);
        boolean optionOff = !optionOn;
        if (menuOpen != optionOn) {
            launcherAnim = null;
            menuOpen = optionOn;
        }
        if (musicLoop != optionOff) {
            aimDotAnim = null;
            musicLoop = optionOff;
        }
        applyOptions(optionMusic, optionEffects, optionSpeed);
    }

	private static int getStageRank(int level, int stage) {
        return (int) (levelProgress[level] >> (stage << 2)) & 0xf;
    }

	private static void setStageRank(int level, int stage, int rank) {
        if (rank > getStageRank(level, stage)) {
            int shift = stage << 2;
            long bits = levelProgress[level];
            levelProgress[level] = bits & ~(15L << shift) | (long) rank << shift;
        }
    }

	private static int findFirstOpenLevel() {
        for (int level = 0; level < 10; level++) {
            if (getStageRank(level, 10) <= 1) {
                return level;
            }
        }
        return 9;
    }

	private static boolean isFirstOptionSet(int option) {
        if ((settingsFlags & 4) != 0) {
            return true;
        }
        return false;
    }

	private static void unlock(int index) {
        unlockedFlags |= 1L << index;
    }

	public static final boolean isUnlocked(int index) {
        if ((unlockedFlags & 1L << index) != 0L) {
            return true;
        }
        return false;
    }

	private static boolean isInGame() {
        if (lives == 2) {
            return true;
        }
        return false;
    }

	private static boolean isSecondOptionSet() {
        if ((settingsFlags & 8) != 0) {
            return true;
        }
        return false;
    }

	private static Sprite2 loadFont(int resource, byte[] charMap) {
        Sprite2 font;
        (font = new Sprite2()).load(readChunk(resource), 0);
        font.charMap = charMap;
        return font;
    }

	private static void loadFonts() {
        for (int i = 0; i < 256; i++) {
            charIdentity[i] = (byte) i;
        }
        fonts[0] = loadFont(39, charIdentity);
        fonts[1] = loadFont(40, charIdentity);
    }

	// Writes value as ASCII digits, right-aligned, leaving `reserved` bytes at the end.
    private static void writeDigits(int value, byte[] out, int reserved) {
        for (int pos = out.length - 1 - reserved; pos >= 0; pos--) {
            out[pos] = (byte) (48 + value % 10);
            value /= 10;
        }
    }

	private static void stripLeadingZeros(byte[] digits, int keep, int tail) {
        int limit = digits.length - keep - tail;
        for (int pos = 0; pos < limit; pos++) {
            if (digits[pos] != 48) {
                return;
            }
            digits[pos] = 0;
        }
    }

	private static byte[] concat(byte[][] parts) {
        int total = 0;
        for (int i = 0; i < parts.length; i++) {
            total += parts[i].length;
        }
        byte[] result = new byte[total];
        int offset = 0;
        for (int i = 0; i < parts.length; i++) {
            int length = parts[i].length;
            System.arraycopy(parts[i], 0, result, offset, length);
            offset += length;
        }
        return result;
    }

	// Expands "%i" and "%j" in the template with the two numbers; "%%" gives '%'.
    private static byte[] formatText(byte[] template, int first, int second) {
        int length = 0;
        for (int pos = 0; pos < template.length; pos++) {
            byte ch;
            if ((ch = template[pos]) == 37) {
                pos++;
                if ((ch = template[pos]) != 37) {
                    switch (ch) {
                        case 105:
                            length += writeNumber(first, textBuffer, length);
                            continue;
                        case 106:
                            length += writeNumber(second, textBuffer, length);
                            continue;
                        default:
                            continue;
                    }
                }
            }
            textBuffer[length++] = ch;
        }
        byte[] result = new byte[length];
        System.arraycopy(textBuffer, 0, result, 0, result.length);
        return result;
    }

	private static int writeNumber(int value, byte[] out, int offset) {
        int digits = 0;
        int original = value;
        // Counts digits by repeated division; 0 counts none and is given one digit below, not
        // nothing. A negative value also ends the count once it reaches 0, but then yields
        // non-digit bytes because the remainder is negative.
        for (; value % 10 != 0 || value / 10 != 0; value /= 10) {
            digits++;
        }
        if (digits == 0) {
            digits = 1;
        }
        int rest = original;
        for (int pos = offset + digits - 1; pos >= offset; pos--) {
            out[pos] = (byte) (48 + rest % 10);
            rest /= 10;
        }
        return digits;
    }

	/**
	 * This reads the level tables from chunk 92. The stored count must not exceed 11, since the
	 * arrays hold 11 tables. A read error is swallowed, and the playback state below is reset
	 * regardless.
	 */
	private static void loadTables() {
		try {
			DataInputStream in = openChunk(92);
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				in.readInt();
				GameCanvas.curveStartX[i] = in.readShort();
				GameCanvas.curveStartY[i] = in.readShort();
				// the last table holds 15 levels, all others 11
				int entries = (i == count - 1) ? 15 : 11;
				for (int j = 0; j < entries; j++) {
					GameCanvas.levelChunks[i][j] = in.readShort();
					GameCanvas.curvePointY[i][j] = in.readShort();
					GameCanvas.levelKinds[i][j] = in.readShort();
				}
			}
		} catch (Exception exception) {
		}
		channelPlaying = -1;
		GameCanvas.activeCurve = -1;
		GameCanvas.queuedColours = 0;
	}

	private static void loadLevel(int chunkId) {
		try {
			DataInputStream in = openChunk(chunkId);
			GameCanvas.currentLevel = 0;
			GameCanvas.score = 1;
			loadHeader(in);
			Actor.reset();
			initLanes();
			GameCanvas.phase = 0;
			switch (mode) {
			case 0:
				Actor.loadData(in);
				break;
			case 1:
				try {
					helpTimer = in.readInt();
					helpSpeed = in.readByte();
					bonusRates[0] = 100;
					bonusRates[1] = in.readByte();
					bonusRates[2] = in.readByte();
					targetSize = in.readByte();
					for (int i = 0; i < 3; i++)
						tierPoints[i] = scaleTime(in.readInt());
					in.readByte();
					damage = in.readByte();
					spawnLimit = in.readByte();
					respawnDelay = scaleTime(in.readInt());
					scatterMin = in.readByte();
					scatterMax = in.readByte();
					titleIndex = in.readByte();
					menuPage = in.readInt();
					// coordinates are stored per mille of the 240x320 screen
					for (int i = 0; i < menuPage; i++) {
						waypointX[i] = (in.readShort() * 240 / 1000);
						waypointY[i] = (in.readShort() * 320 / 1000);
					}
					for (int i = 0; i < 3; i++) {
						groupSizes[i] = in.readInt();
						for (int j = 0; j < groupSizes[i]; j++) {
							groupKinds[i][j] = in.readByte();
							groupX[i][j] = in.readShort();
							groupY[i][j] = in.readShort();
							groupSpeed[i][j] = in.readByte();
							groupDelay[i][j] = in.readByte();
							groupFlags[i][j] = in.readByte();
						}
					}
					altCount = in.readInt();
					for (int i = 0; i < altCount; i++) {
						altXs[i] = (in.readShort() * 240 / 1000);
						altYs[i] = (in.readShort() * 320 / 1000);
					}
					loadAnimations(in);
					roundTime = 0;
					meterValue = 100;
					targetsLeft = 100;
					tier = 0;
					sequenceIndex = -1;
					nextSequence();
					idleFrames += scaleTime(3500);
					spawnIndex = -1;
					for (int i = 0; i < altCount; i++)
						respawnTimers[i] = 8;
					holdPose = false;
					// The target's hit half width and height are chosen from its sprite id. Any
					// id other than 85 or 86 uses the default pair.
					if (helpTimer == 85) {
						bgImageId = 20;
						fgImageId = 18;
					} else if (helpTimer == 86) {
						bgImageId = 27;
						fgImageId = 19;
					} else {
						bgImageId = 15;
						fgImageId = 21;
					}
				} catch (Exception exception) {
				}
				break;
			case 2:
				try {
					byte warmupSteps = in.readByte();
					stageCount = in.readInt();
					// The per-animation tables hold 20 entries, so stageCount must be at most 20.
					// takeOffsets rows take their length from the data.
					bitWidths = new byte[20];
					frames = new byte[20];
					widths = new byte[20];
					heights = new byte[20];
					yMaxs = new byte[20];
					xMaxs = new byte[20];
					bitTableIndex = new int[20];
					stageTrapChance = new byte[20];
					stageTrapChanceReset = new byte[20];
					stageTrapChanceStep = new byte[20];
					stageReloadSteps = new byte[20];
					stageIdleTicks = new byte[20];
					stageTableChance = new byte[20];
					takeOffsets = new byte[20][];
					leftOffsetsX = new byte[20][6];
					leftOffsetsY = new byte[20][4];
					for (int i = 0; i < stageCount; i++) {
						bitWidths[i] = in.readByte();
						frames[i] = in.readByte();
						widths[i] = in.readByte();
						heights[i] = in.readByte();
						yMaxs[i] = (byte) scaleTime(in.readInt());
						xMaxs[i] = (byte) scaleTime(in.readInt());
						bitTableIndex[i] = in.readInt();
						stageTrapChance[i] = in.readByte();
						stageTrapChanceReset[i] = in.readByte();
						stageTrapChanceStep[i] = in.readByte();
						stageReloadSteps[i] = in.readByte();
						stageIdleTicks[i] = in.readByte();
						stageTableChance[i] = in.readByte();
						int length = in.readInt();
						takeOffsets[i] = new byte[length];
						for (int j = 0; j < length; j++)
							takeOffsets[i][j] = in.readByte();
						leftOffsetsY[i][0] = in.readByte();
						leftOffsetsY[i][1] = in.readByte();
						leftOffsetsY[i][2] = in.readByte();
						leftOffsetsY[i][3] = in.readByte();
						leftOffsetsX[i][0] = in.readByte();
						leftOffsetsX[i][1] = in.readByte();
						leftOffsetsX[i][2] = in.readByte();
						leftOffsetsX[i][3] = in.readByte();
						leftOffsetsX[i][4] = in.readByte();
						leftOffsetsX[i][5] = in.readByte();
					}
					stage = 0;
					trapChance = 0;
					resetFrames = 0;
					stageScore = 0;
					spawnSprite(42, 0, 0, 0, 8388864, 111, 17);
					for (int i = 1; i <= 5; i++) {
						spawnSprite(42, 0, i, 0, 8388864, 0, 0);
						spawnSprite(42, 0, -i, 0, 8388864, 0, 0);
					}
					stageIndex = 0;
					loadStage(0);
					for (int i = 0; i < warmupSteps; i++)
						updateWorld();
					int spriteId = 70;
					Sprite2 menuSprite = loadSpriteCached(spriteId, true, 0);
					rowPattern = new int[11];
					buildRowPattern();
					effectSprites = new Sprite[11];
					menuState = new byte[11];
					for (int i = 10; i >= 0; i--) {
						effectSprites[i] = createSprite(menuSprite, 0, 150, 296, rowPattern[i], 2, 2, true);
						setSpriteVisible(effectSprites[i], false);
						menuState[i] = 0;
					}
					burstDelay = 13;
					scrollStep = 11 / frames[stage] + 1;
					fragmentCount = -scrollStep;
					phase = 3;
					int width = 240;
					int height = 18;
					spriteBuffer = Image.createImage(width, height);
					spritePixels = new int[width * height];
					messageImages[5] = renderSprite(4108, 1, 0);
					spriteBuffer = null;
					spritePixels = null;
				} catch (Exception exception) {
				}
				break;
			case 3:
				loadLevel(in);
				break;
			case 4:
				try {
					menuPage = in.readInt();
					for (int i = 0; i < menuPage; i++) {
						waypointX[i] = (in.readShort() * 240 / 1000);
						waypointY[i] = (in.readShort() * 320 / 1000);
					}
					popupLength = in.readInt();
					for (int i = 0; i < popupLength; i++) {
						pathLengths[i] = (byte) in.readInt();
						for (int j = 0; j < pathLengths[i]; j++) {
							pathWaypoints[i][j] = in.readByte();
							pathDurations[i][j] = (byte) scaleTime(in
									.readShort());
						}
					}
					slotCount = in.readByte();
					countdown = healthValue = in.readByte();
					sequenceLength = in.readInt();
					for (int i = 0; i < sequenceLength; i++)
						walkerScript[i] = in.readByte();
				} catch (Exception exception) {
				}
				int spriteId = 73;
				panelF = loadSpriteCached(spriteId, true, 0);
				for (int i = 0; i < slotCount; i++)
					walkerPath[i] = -1;
				walkerScriptPos = 0;
				setCounter(countdown);
				break;
			case 5:
				try {
					loadAnimations(in);
					int count = in.readInt();
					for (int i = 0; i < count; i++)
						rowY[i] = in.readShort() * 320 / 1000 << 16;
					countdown = healthValue = in.readInt();
					fallSpeed = (in.readInt() << 16) / 13;
					columnWidth = in.readInt() << 16;
					carrierDelayMax = scaleTime(in.readInt());
					carrierDelayMin = scaleTime(in.readInt());
					wrapHalfWidth = columnCount * columnWidth >> 1;
					for (int i = 0; i < columnCount; i++)
						rowX[i] = 7864320 + i * columnWidth - wrapHalfWidth + (columnWidth >> 1);
					setCounter(countdown);
					carrierDelay = -1;
				} catch (Exception exception) {
				}
				break;
			case 6:
				try {
					loadAnimations(in);
					lastEventTime = 0;
					counterIndex = in.readInt();
					for (int i = 0; i < counterIndex; i++) {
						eventKinds[i] = in.readByte();
						eventX[i] = (short) (scaleTime(in.readInt()) + 1);
						if (eventX[i] > lastEventTime)
							lastEventTime = eventX[i];
						eventY[i] = (short) (in.readShort() * 240 / 1000);
						eventFlags[i] = in.readByte();
					}
					spawnLimit = in.readByte();
					countdown = healthValue = in.readByte();
					counterTimer = 0;
					waveIndex = targetsLeft = 100;
					setCounter(countdown);
				} catch (Exception exception) {
				}
				break;
			default:
				break;
			}
			if ((levelFlags & 1) != 0)
				Actor.prepare(true, true);
			queuedColours = in.readInt();
			colourQueueSize = queuedColours;
			// The bytes are stored in reverse, so the first byte read lands in colourQueue[colourQueueSize
			// - 1]. A count above 20 overflows the array, and the outer catch then skips the rest
			// of the setup.
			for (int i = colourQueueSize; i-- > 0;)
				colourQueue[i] = in.readByte();
			Actor.start();
			// the pops of the level (rule flags 0x200 and 0x400) count from 0 again
			hitCount = 0;
			activeRuleCount = 0;
			try {
				int count;
				// The group count is capped at 50, and entries are added only while activeRuleCount
				// is under 50. Repeats beyond that are still looped through but dropped, and
				// unused fields are never read past.
				if ((count = in.readInt()) >= 50)
					count = 50;
				while (count-- > 0) {
					int flags = in.readInt();
					int repeats = in.readInt();
					int setMask = in.readInt();
					int clearMask = in.readInt();
					int raisedMask = in.readInt();
					int clearedMask = in.readInt();
					int event = in.readInt();
					while (repeats-- > 0) {
						if (activeRuleCount < 50) {
							ruleEvents[activeRuleCount] = event;
							ruleFlags[activeRuleCount] = flags;
							ruleSetMask[activeRuleCount] = setMask;
							ruleClearMask[activeRuleCount] = clearMask;
							ruleRaisedMask[activeRuleCount] = raisedMask;
							ruleClearedMask[activeRuleCount] = clearedMask;
							activeRules[activeRuleCount] = activeRuleCount;
							activeRuleCount++;
						}
					}
				}
			} catch (Exception exception) {
			}
			updateStateFlags();
			if (mode == 1) {
				if (pendingImage == null) {
					int spriteId = helpTimer;
					int x = helpSpeed;
					pendingImage = loadSprite(spriteId, x, true);
				}
				bossSprite = createSprite(pendingImage, helpSpeed, 120, 160, 0, 3, 2,
						false);
			}
			// levelParams[0] is a value in whole units; the thresholds below are 16.16 fixed point
			// between it and 268. For example, levelParams[0] = 68 gives a span of 200, so lowLimit = 68
			// + 50 = 118, midLimit = 168, highLimit = 218 and lastLimit = 248, each shifted left by
			// 16.
			GameCanvas.limitSpan = 268 - levelParams[0] << 16;
			GameCanvas.lowLimit = (levelParams[0] << 16) + GameCanvas.limitSpan * 25 / 100;
			GameCanvas.midLimit = (levelParams[0] << 16) + GameCanvas.limitSpan * 50 / 100;
			GameCanvas.highLimit = (levelParams[0] << 16) + GameCanvas.limitSpan * 75 / 100;
			GameCanvas.lastLimit = (levelParams[0] << 16) + GameCanvas.limitSpan * 90 / 100;
			GameCanvas.minTargetY = levelParams[0] << 16;
		} catch (Exception exception) {
		}
	}

	public final static void reloadLevel() {
		loadChunk(23);
		try {
			DataInputStream in = openChunk(levelChunk);
			loadHeader(in);
			if (mode == 0)
				Actor.loadData(in);
			else if (mode == 3)
				loadLevel(in);
		} catch (Exception exception) {
		}
		chunkData[23] = null;
	}

	/** Reads the level header; a read error leaves the values read so far. */
	private static void loadHeader(DataInputStream stream) {
		try {
			mode = stream.readByte();
			levelFlags = stream.readByte();
			backdropId = stream.readShort();
			backdropFrame = stream.readByte();
			backdropPalette = stream.readByte();
			decorId = stream.readShort();
			decorFrame = stream.readByte();
			decorPalette = stream.readByte();
			hasTarget = stream.readShort();
			displayedTime = stream.readByte();
			hudDirty = stream.readByte() != 0;
			stream.readByte();
			dataVersion = stream.readByte();
			firstAmount = stream.readInt();
			firstTime = scaleTime(stream.readInt());
			secondAmount = stream.readInt();
			secondTime = firstTime + scaleTime(stream.readInt());
			reloadSteps = stream.readByte();
			idleTicks = stream.readByte();
			tableChance = stream.readByte();

			for (int i = 0; i < 21; i++) {
				byte b = stream.readByte();

				defaultSettings[i] = b;
				frequency[i] = b;
			}

			int len = stream.readInt();

			for (int i = 0; i < 10; i++) {
				levelParams[i] = i < len ? stream.readInt() : 0;
			}

			levelParams[2] = scaleTime(levelParams[2]);
			levelParams[3] = scaleTime(levelParams[3]);
			levelParams[4] = levelParams[4] * 240 / 1000;
			levelParams[5] = levelParams[5] * 240 / 1000;
			levelParams[6] = scaleTime(levelParams[6]);
			levelParams[7] = scaleTime(levelParams[7]);
			lowLimit = levelParams[9];
			pickupCount = stream.readInt();
			for (int i = 0; i < pickupCount; i++) {
				pickupX[i] = stream.readShort();
				pickupY[i] = stream.readShort();
				pickupType[i] = stream.readByte();
				pickupWidth[i] = stream.readByte();
				pickupHeight[i] = stream.readByte();
				pickupValue[i] = stream.readByte();
				stream.readByte();
			}

			finishX = stream.readShort();
			finishY = stream.readShort();
			finishWidth = stream.readByte();
			finishHeight = stream.readByte();
			stream.readByte();
			stream.readByte();
			finishType = stream.readByte();
			bonusCount = stream.readInt();
			for (int i = 0; i < bonusCount; i++) {
				bonusX[i] = stream.readShort();
				bonusY[i] = stream.readShort();
				bonusWidth[i] = stream.readByte();
				bonusHeight[i] = stream.readByte();
				stream.readByte();
				stream.readByte();
				bonusType[i] = stream.readByte();
			}

			hazardCount = stream.readInt();
			for (int i = 0; i < hazardCount; i++) {
				hazardX[i] = stream.readShort();
				hazardY[i] = stream.readShort();
				hazardWidth[i] = stream.readByte();
				hazardHeight[i] = stream.readByte();
				stream.readByte();
				stream.readByte();
				hazardType[i] = stream.readByte();
			}

		} catch (Exception ex) {
		}
	}

	/** Draws one frame of an animation into an image with a transparent background. */
	private static Image renderSprite(int id, int slot, int unused) {
		if (spriteBuffer == null || spritePixels == null) {
			return null;
		}

		byte[] data = getChunkBytes(id);

		Sprite2 animation;

		(animation = fonts[slot]).load(data, false);

		int width = Sprite2.lastWidth;
		int height = Sprite2.lastHeight;
		int area;
		if ((area = width * height) > 4320) {
			return null;
		}

		Graphics canvas;

		// magenta is the key color that becomes transparent
		(canvas = spriteBuffer.getGraphics()).setColor(0xFFFF00FF);

		canvas.fillRect(0, 0, width, height);

		animation.usePalette(0);
		animation.draw(canvas, data, 0, 0, 0);

		spriteBuffer.getRGB(spritePixels, 0, width, 0, 0, width, height);

		int key = spriteBuffer.getGraphics().getDisplayColor(0xFFFF00FF) | 0xff000000;

		for (int i = 0; i < area; i++) {
			int pixel = spritePixels[i];
			spritePixels[i] = pixel == key ? 0 : pixel | 0xff000000;
		}

		if (width != 0 && height != 0) {
			return Image.createRGBImage(spritePixels, width, height, true);
		}
		return Image.createImage(1, 1);
	}

	private static boolean isSpawnable(Actor actor, int slot) {
		if (actor.clusterIndex == -1 || actor.neighbours[slot] != null) {
			return false;
		}

		return actor.canAttach(slot, false);
	}

	private static void startEncounter() {
		if (carrierState != 0) {
			queuedCarriers++;

			return;
		}
		carrierTarget = null;

		Actor[] candidates = new Actor[Actor.count];
		int count = 0;

		for (int i = 0; i < Actor.count; i++) {
			Actor actor = Actor.actors[i];

			if (!isSpawnable(actor, 1) && !isSpawnable(actor, 2)) {
				continue;
			}
			candidates[count++] = actor;
		}

		if (count > 0) {
			carrierSlot = isSpawnable(carrierTarget = candidates[nextRandom(count)], 1) ? 1 : 2;

			carAnim = Actor.preferredSlot < 0 ? pickBoardColour() : Actor.preferredSlot;
			carTargetX = (carrierFromRight = Actor.direction == 3) ? -25 : 265;
			carrierEdgeY = 160;

			int startX = carrierTarget.posX + Actor.attachOffsetX(carrierSlot) * (19 << 16)
					+ Actor.attachOffsetY(carrierSlot) * (10 << 16) >> 16;
			carrierTimer = carrierDuration = (carTargetX - startX < 0 ? -(carTargetX - startX) : carTargetX - startX) / 6;
			if (carrierDuration == 0) {
				carrierDuration = 1;
				carrierTimer = 1;
			}
			carrierState = 1;
			resetSprite(carRenderer, carrierFromRight ? 1 : 0, 2);
			setSpritePos(carRenderer, carTargetX, carrierEdgeY);
			setSpriteVisible(carRenderer, true);
			resetSprite(passengerRenderer, carAnim, 2);
			setSpriteVisible(passengerRenderer, true);
		}
	}

	/** Ends an encounter. */
	private static void endEncounter() {
		if (carrierState == 1) {
			carrierState = 3;

			carrierAnchorX = carX;
			carrierAnchorY = carY;
			carTargetX = !carrierFromRight ? -25 : 265;
			carrierEdgeY = 160;
			carrierTimer = carrierDuration = (carX - carTargetX < 0 ? -(carX - carTargetX) : carX - carTargetX) / 6;

			Actor actor;

			(actor = Actor.obtain()).type = carAnim;
			actor.clusterIndex = -2;
			actor.setPosition(carX, carY);

			actor.flags |= Actor.FALLING;
			setSpriteVisible(passengerRenderer, false);
		}

	}

	/**
	 * Handles a click event on the car.
	 * @param actor the actor that was touched
	 */
	public static final void handleClick(Actor actor) {
		if (carrierState != 0 && actor.hitTest(carX - 20, carY - 10, 40, 20)) {
			resetSprite(carRenderer, carrierFromRight ? 3 : 2, 1);
			setSpriteNext(carRenderer, carrierFromRight ? 1 : 0, 2);
			endEncounter();
			Actor.hitRegistered = true;
			Actor.onHit(actor, 0, false);
			addScore(0);
		}
	}

	/** Reads the actor groups; a read error leaves the groups read so far. */
	private static void loadAnimations(DataInputStream stream) {
		try {
			columnCount = stream.readByte();
			groupAnimMask = 0;

			for (int i = 0; i < columnCount; i++) {
				int cnt = stream.readInt();
				animCounts[i] = cnt;

				for (int j = 0; j < cnt; j++) {
					groupCellX[i][j] = stream.readByte();
					groupCellY[i][j] = stream.readByte();
					groupAnims[i][j] = stream.readByte();
					animFlags[i][j] = stream.readShort();

					groupAnimMask |= 1 << groupAnims[i][j];
				}
			}

			typeRange = bitCount(groupAnimMask);
		} catch (Exception ex) {
		}
	}

	private static void spawnGroup(int group, int lane, int x, int y) {
		int n = animCounts[group];
		for (int j = 0; j < n; j++) {
			Actor actor = Actor.obtain();

			if (j == 0) {
				actor.flags |= Actor.CORE;
				actor.posX = x;
				actor.posY = y;
			}

			byte cellX = groupCellX[group][j];
			byte cellY = groupCellY[group][j];

			actor.type = groupAnims[group][j];
			actor.flags |= animFlags[group][j];
			insertSprite(actor, lane, cellX, cellY);

			actor.flags |= 0x800000;
			actor.prepare();
			actor.refresh();
			actor.layer = 42;
			actor.advance(j << 1);
		}

		Lane entry;
		(entry = lanes[lane]).progress = entry.startProgress;
		entry.active = true;
		entry.elapsed = 0;
		entry.ticks = 0;
	}

	private static void clearTargets() {
		pendingImage = null;
		bossSprite = null;
	}

	/**
	 * Handles an actor reaching the current target.
	 * @param actor the actor to test
	 */
	public static final void handleHit(Actor actor) {
		if (bossState == 9) {
			return;
		}
		int size = targetSize;
		int r = size >> 1;
		if (actor.hitTest(bossX - r, bossY - r, size, size) && bossY + fgImageId > 25) {
			if (!enraged && bossState != 8 || bossState == 2) {
				byte frame;
				if ((frame = bossSprite.frame) == 7) {
					frame = 0;
					holdPose = true;
					rewardPoints = tierPoints[tier];
				}
				resetSprite(bossSprite, 6, 1);
				setSpriteNext(bossSprite, frame, 2);
				actor.clusterIndex = -2;
				actor.speed >>= 1;
				actor.boost = 0;
				actor.flags |= Actor.FALLING;
				return;
			}
			if (damage > 0) {
				meterValue -= damage;
				for (int i = 0; i < 3; i++) {
					if (meterValue <= bonusRates[i]) {
						tier = i;
					}
				}
				rewardPoints = tierPoints[tier];
				if (bossState != 8 || stateBeforeStun != 2) {
					savedMode = bossState == 8 ? stateBeforeStun : bossState;
				}
				bossState = 2;
				enragedAfter = enraged;
				enraged = false;
				hasPending = true;
			} else {
				rewardPoints = tierPoints[tier];
				stateBeforeStun = bossState;
				bossState = 8;
			}
			Actor.hitRegistered = true;
			Actor.onHit(actor, 0, false);
		}
	}

	/**
	 * Releases the cluster slot held by an actor.
	 * @param actor the actor
	 */
	public static final void releaseSlot(Actor actor) {
		releaseCluster(actor.clusterIndex);
		targetsLeft -= spawnLimit;
	}

	/** Initialise the next sequence */
	private static void nextSequence() {
		int group = tier;
		pathFrom = sequenceIndex == -1 ? 0 : pathTo;

		sequenceIndex = ++sequenceIndex % groupSizes[group];
		pathTo = groupKinds[group][sequenceIndex];

		bossState = 0;

		attackState = groupSpeed[group][sequenceIndex];
		moveY = groupDelay[group][sequenceIndex];
		targetLane = groupFlags[group][sequenceIndex];

		idleFrames = scaleTime(groupX[group][sequenceIndex]);
		pathStep = 0;

		pathSteps = scaleTime(groupY[group][sequenceIndex]);

		targetLocked = false;

		enraged = moveY == 0;
	}

	/** Searches the stage's odds table for the bucket holding value; 0 if none. */
	private static int findFrameIndex(int table, int value) {
		byte[] data;

		if (table == 0) {
			data = takeOffsets[stage];
		} else {
			data = leftOffsetsY[stage];
		}
		int n = data.length;
		int idx = n >> 1;
		while ((idx != 0) && (idx != n)) {
			if (value < data[idx]) {
				if (value > data[idx - 1]) {
					return idx;
				}
				idx--;
				continue;
			}
			if (value == data[idx]) {
				return idx;
			}
			idx++;
		}

		return 0;
	}

	/** Builds the pattern for the next row of 11 cells */
	private static void buildRowPattern() {
		// Towers
		int towerCount = findFrameIndex(0, nextRandom(100));

		// Obstacles
		int obstCount = findFrameIndex(1, nextRandom(100));

		int towerCells = towerCount * 3;
		if ((obstCount << 1) > 11 - towerCells) {
			obstCount = (11 - towerCells) >> 1;
		}
		int n = 12 - towerCells;

		int offset = 0;

		int mask = 0;

		// each tower takes three adjacent cells of the same kind
		for (int tower = 0; tower < towerCount; tower++) {
			int et = nextRandom(bitWidths[stage]);

			offset += nextRandom(n - offset);

			mask |= 7 << offset;

			rowPattern[offset++] = et;
			rowPattern[offset++] = et;
			rowPattern[offset++] = et;
			n += 3;
		}

		// each obstacle takes two cells, wrapping at the row end
		for (int t = 0; t < obstCount; t++) {
			int o = nextRandom(bitWidths[stage]);
			int slot;

			for (slot = nextRandom(11); (mask & (1 << slot)) != 0; slot = (slot + 1) % 11) {
			}

			mask |= 1 << slot;

			rowPattern[slot] = o;

			slot = (slot + 1);

			if (slot == 11) {
				slot = 0;
			}

			mask |= 1 << slot;

			rowPattern[slot] = o;
		}

		// Fill remaining slots
		if ((mask ^ 0x7ff) != 0) {

			for (int i = 0; i < 11; i++) {
				if ((mask & (1 << i)) == 0) {
					rowPattern[i] = nextRandom(bitWidths[stage]);
				}
			}
		}

	}

	/** Spawns a standalone scenery actor */
	private static Actor spawnSprite(int anim, int speed, int cx, int cy, int flags, int x, int y) {
		Actor actor = Actor.obtain();

		if (cx == 0 && cy == 0) {
			actor.flags |= Actor.CORE;
			actor.posX = x << 16;
			actor.posY = y << 16;
		}

		actor.type = 42;

		insertSprite(actor, 0, cx, cy);

		actor.flags |= flags;

		actor.prepare();
		actor.refresh();

		return actor;
	}

	/** Shifts the world by one row and fills the new row. */
	private static void updateWorld() {
		screenState = 3;
		fullRedraw = true;
		Actor.layoutDirty = true;

		int shiftDir = ((stageIndex & 1) != 0) ? 1 : 0;

		Actor oldSC = lanes[0].core;
		int shift = shiftDir != 0 ? -1 : 0;

		Actor newSC = spawnSprite(42, 0, shift, 1, 0x800100, 120, 20);

		// scenery on both sides of the new anchor
		for (int at = 1; at <= 5; at++) {
			spawnSprite(42, 0, shift + at, 1, 0x800100, 120, 20);
			spawnSprite(42, 0, shift - at, 1, 0x800100, 120, 20);
		}

		lanes[0].core = newSC;
		oldSC.flags &= ~Actor.CORE;
		newSC.flags |= Actor.CORE;
		newSC.posX = oldSC.posX;
		newSC.posY = oldSC.posY;
		newSC.posX += ((shiftDir != 0) ? (-9 * (1 << 16)) : (9 * (1 << 16)));

		trapChance += stageTrapChanceStep[stage];

		// Place a set of tank traps
		int trapMask = 0; // No traps
		if (trapChance > nextRandom(100)) {
			trapChance = stageTrapChanceReset[stage];

			int amount;
			for (amount = 1; amount < frames[stage] && nextRandom(4) == 0; amount++) {
			}

			int placed = 0;
			int mask = 0x7ff;

			while (amount-- > 0) {
				mask ^= 1 << findBitIndex(mask, nextRandom(11 - placed) + 1);
				placed++;
			}

			trapMask = ~mask;
		}

		// Move all other stuff down the screen
		for (int iEnt = 0; iEnt < Actor.count; iEnt++) {
			Actor actor = Actor.actors[iEnt];

			if (shiftDir == 0 && actor.gridRow == 0 && actor.gridCol == -5) {
				detachSprite(actor);
				actor.flags |= Actor.BARRIER;
			} else {
				if (actor.gridRow == 0) {
					actor.flags &= ~0x100;

					if ((trapMask & (1 << (actor.gridCol + 5))) != 0) {
						int mask = bitTableIndex[stage];
						int toFind = 1 + (nextRandom(bitCount(mask)));

						int cell = findBitIndex(mask, toFind);

						actor.type = colourTable[cell];
					} else if (resetFrames == 0) {
						actor.type = nextRandom(bitWidths[stage]);
					} else {
						actor.type = rowPattern[(actor.gridCol + 5)];
					}
				}

				actor.gridCol -= shift;
				actor.gridRow--;
			}
		}

		stageIndex++;

	}

	/** Prepares the given stage, clamped to the last one */
	private static void loadStage(int x) {
		writeNumber(x + 1, stageDigits, 0);
		levelLabel[3] = stageDigits[0];
		levelLabel[4] = stageDigits[1];

		int d = (x >= stageCount) ? stageCount - 1 : x;

		stage = d;

		baseX = 0;
		Actor.scroll = 0;
		stageScore = 0;
		trapChance = stageTrapChance[stage];
		reloadSteps = stageReloadSteps[stage];
		idleTicks = stageIdleTicks[stage];
		tableChance = stageTableChance[stage];
	}

	/** Loads the actors of a level from the stream */
	private static void loadLevel(DataInputStream stream) {
		try {
			loadedLane = currentLevel;

			Actor.loadAll(stream);
			Actor.layoutDirty = true;

			Actor leader;
			if ((leader = lanes[loadedLane].core) != null) {
				leader.setPosition(120, 17);
			}

			scrollStep = 13;
			burstDelay = 320;
			fragmentCount = 320;

			scrollPending = false;

			if (pickupX[0] == 1026) {
				screenState = 3;
			}
		} catch (Exception ex) {
		}
	}

	/**
 * 记录目标并开始新阶段，随后调用 vibrate2。
 *
 * @param target 目标值。
 * @param index  未使用。
 */

    private static void beginStage(int target, int index) {
        hasTarget = target;
        shakeOffsetY = 1;
        comboTimer = baseY;
        vibrate();
    }

	/**
 * 读取当前关卡的 AI 参数（生命值、士气、恐惧度和 AI 模式），并将 playerMode 设为 2。
 */

    public static final void loadAiProfile() {
        aiHealth = pauseItemColor[levelIndex];
        aiMorale = pauseItemTimer[levelIndex];
        aiFear = pauseItemSpeed[levelIndex];
        aiMode = pauseItemGroup[levelIndex];
        playerMode = 2;
    }

	/**
 * 清除拖动覆盖图与暂停单位的状态。
 */

    private static void clearPending() {
        overlaySprite = null;
        flagI = false;
        flagJ = false;
        pauseUnit = null;
    }

	/**
 * 开始拖动操作。
 *
 * @param dragX    拖动开始时的 X 坐标。
 * @param dragY    拖动开始时的 Y 坐标。
 * @param overlay  拖动时显示的覆盖图动画。
 * @param dragBits 与拖动对象相关的位掩码。
 * @param flag     未使用。
 */

    public static final void beginDrag(int dragX, int dragY, Sprite2 overlay, int dragBits, boolean flag) {
        GameCanvas.dragX = dragX;
        GameCanvas.dragY = dragY;
        GameCanvas.overlaySprite = overlay;
        GameCanvas.dragBits = dragBits;
        pushState(102);
        overlayShown = false;
        flagI = true;
    }

	/**
 * 检测角色与各敌人的碰撞；命中时播放敌人动画，并按敌人类型生成新的角色。
 *
 * @param actor 当前角色，用于计算碰撞矩形。
 */
    public static final void hitEnemies(Actor actor) {
        for (int i = 0; i < slotCount; i++) {
            if (actor.intersects(walkerX[i] - 15, walkerY[i] - 15, 30, 30)) {
                resetSprite(walkerSprites[i], walkerFacingRight[i] ? 3 : 2, 1);
                Actor.hitRegistered = true;
                Actor.applyHit(actor, 0, false);
                addScore(0);
                if (walkerStep[i] >= 0) {
                    Actor spawned;
                    (spawned = Actor.obtain()).type = walkerStep[i];
                    spawned.clusterIndex = -2;
                    spawned.setPosition(walkerX[i], walkerY[i]);
                    spawned.flags |= Actor.FALLING;
                    setCounter(--countdown);
                    if (countdown == 0) {
                        pushEvent(52);
                    }
                }
                walkerStep[i] = -1;
            }
        }
    }

	/**
 * 结束一个角色的行动：更新计数、扣除消耗并处理该角色的状态。
 *
 * @param actor 结束行动的角色。
 */

    public static final void finishHit(Actor actor) {
        activeCount--;
        countdown++;
        // This takes the level's per-slot amount (spawnLimit) off the loss meter.
        targetsLeft -= spawnLimit;
        completeAction(actor.clusterIndex);
    }

	/**
 * 按事件数据在指定通道生成一组敌人。
 *
 * @param i  通道索引。
 * @param i1 事件索引。
 */

    private static void spawnEnemy(int lane, int event) {
        if (event >= counterIndex) {
            return;
        }
        lanes[lane].state = 4;
        spawnGroup(eventKinds[event], lane, eventY[event] << 16, -917504);
        lanes[lane].speed = (eventFlags[event] << 16) / 13;
        counterTimer++;
    }

	/**
 * 根据当前按键状态处理页面导航。 如果确认键被按住，则以 pagesExitState 调用 switchState；如果向上键被按住，则向上移动选中索引并标记需要重绘；如果向下键被按住，则向下移动选中索引并标记需要重绘。
 */

    private static void handleNavigation() {
        if (wasPressed(65536)) {
            switchState(pagesExitState);
            return;
        }
        if (wasPressed(2064)) {
            // pageCount is added before the modulo so the index wraps from 0 to pageCount - 1
            // and never goes negative. A pageCount of 0 would throw an ArithmeticException here.
            pageIndex = (pageIndex - 1 + pageCount) % pageCount;
            fullRedraw = true;
            return;
        }
        if (wasPressed(8256)) {
            pageIndex = (pageIndex + 1) % pageCount;
            fullRedraw = true;
        }
    }

	/**
 * 绘制分页列表视图。
 *
 * <p>该方法在需要重绘时：</p>
 * <ol>
 *   <li>清除屏幕并绘制背景。</li>
 *   <li>根据 singleBackground，绘制第一页或当前页的标题图标。</li>
 *   <li>如果存在有效的精灵 ID（pageSprites[pageIndex] &gt;= 0），则绘制该精灵及文本；
 *       否则仅绘制文本。</li>
 *   <li>绘制分页提示框、当前页码、总页数以及左右方向箭头。</li>
 * </ol>
 */

    private static void drawPageList() {
        if (fullRedraw) {
            clipFullScreenAndRefresh();
            drawSoftKeys(graphics, 1846, -1);
            if (singleBackground) {
                drawLevelIcon(graphics, pageBackgrounds[0], 22);
            } else {
                drawLevelIcon(graphics, pageBackgrounds[pageIndex], 22);
            }
            Sprite2 font = fonts[0];
            if (pageSprites[pageIndex] >= 0) {
                font.drawString(graphics, getChunkBytes(pageTitles[pageIndex]), 120, 78, 3);
                // The page sprite is loaded again only when its id changes. resetPages sets
                // pageSpriteId to -1 so the first page after a reset always loads.
                if (pageSprites[pageIndex] != pageSpriteId) {
                    pageSprite = loadSprite(pageSprites[pageIndex], 0, false);
                    pageSpriteId = pageSprites[pageIndex];
                    pageSprite.retained = true;
                    pageSprite.pinned = true;
                }
                pageSprite.setPalette(pagePalettes[pageIndex]);
                pageSprite.drawFrame(graphics, pageFrames[pageIndex], 120, 111);
                byte[] text = getChunkBytes(pageTexts[pageIndex]);
                font.layoutText(text, 220, false);
                font.setFontStyle(0);
                drawWrappedText(font, graphics, text, 120, 141, 17, 0, 10);
            } else {
                font.drawString(graphics, getChunkBytes(pageTitles[pageIndex]), 120, 78, 3);
                byte[] text = getChunkBytes(pageTexts[pageIndex]);
                font.layoutText(text, 220, false);
                font.setFontStyle(0);
                drawWrappedText(font, graphics, text, 120, 111, 17, 0, 10);
            }
            drawBox(graphics, 0, 268, 240, 24);
            font.setFontStyle(0);
            font.drawString(graphics, arrowBytes, 120, 280, 3);
            writeNumber(pageIndex + 1, pageNumBytes, 0);
            stripLeadingZeros(pageNumBytes, 1, 1);
            font.drawString(graphics, pageNumBytes, 100, 280, 3);
            writeNumber(pageCount, pageNumBytes, 0);
            font.drawString(graphics, pageNumBytes, 140, 280, 3);
            pageArrows.drawFrameTransformed(graphics, 8, 0, 16, 280);
            pageArrows.drawFrameTransformed(graphics, 9, 0, 224, 280);
        }
    }

	/**
 * 初始化分页数据。
 * <p>
 * 限制总页数，分配各页的数据数组并加载精灵 64。
 */

    private static void initPages() {
        // pageCount is capped at pageCapacity, the length of every page array, so page indices stay
        // in bounds.
        if (pageCount > pageCapacity) {
            pageCount = pageCapacity;
        }
        if (singleBackground) {
            // When singleBackground is set, only one title is stored, and drawPageList then reads
            // index 0 for every page.
            pageBackgrounds = new short[1];
        } else {
            pageBackgrounds = new short[pageCapacity];
        }
        pageTitles = new short[pageCapacity];
        pageTexts = new short[pageCapacity];
        pageSprites = new short[pageCapacity];
        pageFrames = new byte[pageCapacity];
        pagePalettes = new byte[pageCapacity];
        pageIndex = 0;
        pageArrows = loadSpriteCached(64, true, 0);
        if (!aiRetreat) {
            drawScreen(4);
            return;
        }
        aiRetreat = false;
    }

	/**
 * 释放分页视图使用的精灵与数据数组。
 */

    private static void resetPages() {
        pageSprite = null;
        pageSpriteId = -1;
        pageBackgrounds = null;
        pageTitles = null;
        pageTexts = null;
        pageSprites = null;
        pageFrames = null;
        pagePalettes = null;
    }

	/**
 * 从数据输入流中读取字节数组（前缀为字节长度）。<br>读取一个 int 类型的长度，然后读取相应长度的字节数组。如果读取过程中发生异常，返回 null。
 *
 * @param stream 数据输入流
 * @return 读取的字节数组，读取失败时返回 null
 */

    private static byte[] readBytes(DataInputStream stream) {
        try {
            byte[] bs = new byte[stream.readInt()];
            stream.readFully(bs);
            return bs;
        } catch (Exception e) {
            return null;
        }
    }

	/**
 * 从数据输入流中读取 short 类型的数组（前缀为数组长度）。<br>读取一个 int 类型的长度，然后循环读取相应长度的 short 值。如果读取过程中发生异常，返回 null。
 *
 * @param stream 数据输入流
 * @return 读取的 short 数组，读取失败时返回 null
 */

    private static short[] readShorts(DataInputStream stream) {
        try {
            short[] ss = new short[stream.readInt()];
            for (int i = 0; i < ss.length; i++) {
                ss[i] = stream.readShort();
            }
            return ss;
        } catch (Exception e) {
            return null;
        }
    }

	/**
 * 从数据输入流中读取 int 类型的数组（前缀为数组长度）。<br>读取一个 int 类型的长度，然后循环读取相应长度的 int 值。如果读取过程中发生异常，返回 null。
 *
 * @param stream 数据输入流
 * @return 读取的 int 数组，读取失败时返回 null
 */

    private static int[] readInts(DataInputStream stream) {
        try {
            int[] is = new int[stream.readInt()];
            for (int i = 0; i < is.length; i++) {
                is[i] = stream.readInt();
            }
            return is;
        } catch (Exception e) {
            return null;
        }
    }

	/**
 * 处理分步加载画面。
 *
 * @param msgType 操作：0-初始化加载, 1-释放加载画面, 2-执行一步加载, 3-绘制加载画面, 7-标记背景需重绘。
 */

    private static void updateState(int msgType) {
        if (msgType == 2) {
            switch (loadStep) {
                case 0:
                    break;
                case 1:
                    {
                        healthValue = 0;
                        short s;
                        if (lives == 4) {
                            s = levelTable[GameCanvas.levelTick];
                            int tick = GameCanvas.levelTick;
                            try {
                                DataInputStream stream;
                                int readInt;
                                if ((readInt = (stream = openChunk(36)).readInt()) >= tick) {
                                    // 跳过前面各关卡的记录，每条记录 27 字节
                                    while (true) {
                                        int i1 = tick;
                                        tick = i1 - 1;
                                        if (i1 <= 0) {
                                            break;
                                        }
                                        int i2 = stream.readInt() / 3;
                                        while (true) {
                                            int i3 = i2;
                                            i2 = i3 - 1;
                                            if (i3 <= 0) {
                                                break;
                                            }
                                            stream.skip(27L);
                                        }
                                    }
                                    int i1 = stream.readInt() / 3;
                                    for (int i2 = 0; i2 < i1; i2++) {
                                        pauseItemX[i2] = stream.readShort();
                                        pauseItemY[i2] = stream.readShort();
                                        pauseItemW[i2] = stream.readByte();
                                        pauseItemKind[i2] = stream.readByte();
                                        stream.readByte();
                                        stream.readByte();
                                        stream.readByte();
                                        pauseItemH[i2] = stream.readShort();
                                        pauseItemFrame[i2] = stream.readShort();
                                        pauseItemAlpha[i2] = stream.readByte();
                                        pauseItemFlag[i2] = stream.readByte();
                                        stream.readByte();
                                        stream.readByte();
                                        stream.readByte();
                                        pauseItemColor[i2] = stream.readShort();
                                        pauseItemTimer[i2] = stream.readShort();
                                        pauseItemSpeed[i2] = stream.readByte();
                                        pauseItemGroup[i2] = stream.readByte();
                                        stream.readByte();
                                        stream.readByte();
                                        stream.readByte();
                                    }
                                }
                            } catch (Exception e) {}
                        } else if (lives == 3) {
                            s = -1;
                        } else {
                            s = levelChunks[currentStage][playedCell];
                        }
                        levelChunk = s;
                        loadLevel(s);
                        break;
                    }
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    {
                        int step = loadStep - 2;
                        // If every saved value matches the values cached by the last full pass and
                        // drawnScreen is 6, the backdrop in backGraphics is reused and the
                        // sprite steps are skipped.
                        if (drawnScreen == 6 && GameCanvas.backdropId == drawnBackdropId && backdropFrame == drawnBackdropFrame && backdropPalette == drawnBackdropPalette && GameCanvas.decorId == drawnDecorId && decorFrame == drawnDecorFrame && decorPalette == drawnDecorPalette
                                && drawnLeftWall == levelParams[4] && drawnRightWall == levelParams[5]) {
                            loadingSprite = null;
                        } else {
                            switch (step) {
                                case 1:
                                    if (GameCanvas.backdropId >= 0) {
                                        (loadingSprite = loadSprite(backdropId, 0, false)).retained = true;
                                        loadingSprite.pinned = true;
                                    }
                                    break;
                                case 2:
                                    // The load step only creates a sprite for a non-negative id,
                                    // so the draw step must allow for a null loadingSprite.
                                    if (loadingSprite != null) {
                                        loadingSprite.setPalette(backdropPalette);
                                        loadingSprite.drawFrame(backGraphics, backdropFrame, 120, 160);
                                        loadingSprite.release();
                                    }
                                    loadingSprite = null;
                                    break;
                                case 3:
                                    if (GameCanvas.decorId >= 0) {
                                        (loadingSprite = loadSprite(decorId, 0, false)).retained = true;
                                        loadingSprite.pinned = true;
                                    }
                                    break;
                                case 4:
                                    if (loadingSprite != null) {
                                        loadingSprite.setPalette(decorPalette);
                                        loadingSprite.drawFrame(backGraphics, decorFrame, 120, 160);
                                        loadingSprite.release();
                                    }
                                    loadingSprite = null;
                                    break;
                                case 5:
                                    if (mode != 3) {
                                        (loadingSprite = loadSprite(65, 0, true)).drawFrame(backGraphics, 0, 120, 268);
                                        loadingSprite = null;
                                    }
                                    break;
                                case 6:
                                    if (levelParams[4] > 0 || levelParams[5] > 0) {
                                        if (mode != 3) {
                                            loadingSprite = loadSprite(88, 0, false);
                                        } else {
                                            loadingSprite = loadSprite(89, 0, false);
                                        }
                                        loadingSprite.retained = true;
                                        loadingSprite.pinned = true;
                                        loadingSprite.drawFrame(backGraphics, 0, 8, 160);
                                        loadingSprite.drawFrame(backGraphics, 1, 232, 160);
                                        loadingSprite = null;
                                    }
                                    drawnBackdropId = backdropId;
                                    drawnBackdropFrame = backdropFrame;
                                    drawnBackdropPalette = backdropPalette;
                                    drawnDecorId = decorId;
                                    drawnDecorFrame = decorFrame;
                                    drawnDecorPalette = decorPalette;
                                    drawnLeftWall = levelParams[4];
                                    drawnRightWall = levelParams[5];
                                    drawnScreen = 6;
                                    if (mode == 3) {
                                        gridMap = loadSpriteCached(65, true, 0);
                                        bannerSprite = loadSpriteCached(84, true, 0);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        System.gc();
                        break;
                    }
                case 9:
                    if (panelF == null) {
                        panelF = loadSpriteCached(73, true, 0);
                    }
                    break;
                case 10:
                    {
                        baseX = 120;
                        aimLimit = 14352384;
                        launcherAnim = loadSpriteCached(69, true, 0);
                        launcherFrames = 51;
                        if (aimDotAnim == null) {
                            aimDotAnim = loadSpriteCached(68, false, 0);
                            // The nine configure calls run once, before source is set to null.
                            // After that the sprite is not loaded again while aimDotAnim stays
                            // non-null.
                            for (int i1 = 0; i1 < 9; i1++) {
                                aimDotAnim.configure(i1, 0, -1, -1);
                            }
                            aimDotAnim.rawData = null;
                        }
                        if (bgMap == null) {
                            int i1 = emitterActive ? 79 : 76;
                            bgMap = loadSprite(i1, specialY, true);
                        }
                        if (cacheC == null) {
                            int i1 = flagQ ? 77 : 78;
                            cacheC = loadSprite(i1, cachedB, true);
                        }
                        if (cachedSpriteC == null) {
                            if (lives == 3) {
                                cachedSpriteC = loadSprite(81, cachedC, true);
                            } else {
                                (cachedSpriteC = loadSprite(81, cachedC, false)).configure(cachedC, 0, 11, -1);
                            }
                        }
                        if (iconMap == null) {
                            iconMap = loadSprite(82, 0, true);
                        }
                        hudX = 120;
                        hudY = 320;
                        statusY = 120;
                        heroY = 320;
                        messageY = 120;
                        ballY = 320;
                        dogX = 120;
                        hudSpriteY = 320;
                        break;
                    }
                case 11:
                    {
                        backGraphics.setClip(0, 0, 240, 320);
                        int i1;
                        if (lives != 4) {
                            i1 = isPausedScreen() ? 0 : 1;
                            if (mode == 3) {
                                i1 = isPausedScreen() ? 2 : 3;
                            } else if (lives == 3) {
                                i1 = 4;
                            } else if (mode == 1) {
                                i1 = titleIndex;
                            } else if (mode == 4) {
                                i1 = 15;
                            } else if (mode == 5) {
                                i1 = 16;
                            } else if (mode == 6) {
                                i1 = 17;
                            }
                            fonts[0].configure(6, 27, 36, -1);
                            fonts[0].configure(6, 47, 47, -1);
                        } else {
                            i1 = mode == 3 ? 19 : 18;
                        }
                        drawSprite(83, backGraphics, 0, i1, 120, 0);
                        if (lives != 4) {
                            byte[] bs = getChunkBytes(1792);
                            levelLabel[0] = bs[0];
                            levelLabel[1] = bs[1];
                            levelLabel[2] = 32;
                            if (lives == 3) {
                                levelLabel[3] = stageDigits[0];
                                levelLabel[4] = stageDigits[1];
                                levelLabel[5] = 0;
                                levelLabel[6] = 0;
                                levelLabel[7] = 0;
                            } else {
                                // 关卡编号文本，形如 "12-3"
                                int stageNumber = currentStage + 1;
                                int levelNumber = playedCell + 1;
                                // Digits are built as ASCII by adding 48, with 32 for a space and
                                // 45 for the dash. Stage 12, level 3 gives "12-3" followed by a 0
                                // byte; stage 5, level 10 gives " 5-10".
                                levelLabel[3] = stageNumber < 10 ? (byte) 32 : (byte) (stageNumber / 10 + 48);
                                levelLabel[4] = (byte) (stageNumber % 10 + 48);
                                levelLabel[5] = 45;
                                if (levelNumber < 10) {
                                    levelLabel[6] = (byte) (levelNumber % 10 + 48);
                                    levelLabel[7] = 0;
                                } else {
                                    levelLabel[6] = (byte) (levelNumber / 10 + 48);
                                    levelLabel[7] = (byte) (levelNumber % 10 + 48);
                                }
                            }
                        }
                        // Focus panels are loaded only for a non-negative dataVersion that is not
                        // unlocked and when playedCell is not 10. In every other case both panel
                        // fields are cleared.
                        if (dataVersion >= 0 && !isUnlocked(dataVersion) && playedCell != 10) {
                            loadStageInfo();
                            break;
                        }
                        focusPanel = null;
                        focusPending = null;
                        break;
                    }
                default:
                    switchState(7);
                    break;
            }
            // Every call moves to the next step. From step 12 on, the default branch calls
            // switchState(7) each time.
            loadStep++;
            return;
        }
        if (msgType == 3) {
            if (fullRedraw) {
                clipFullScreen();
                menuPanel.drawFrame(graphics, 0, 120, 160);
                if (flagN) {
                    menuPanel.drawFrame(graphics, 0, 120, 160);
                    flagN = false;
                }
                drawLevelIcon(graphics, 768, 22);
                byte[] bs = getChunkBytes(pathCost);
                Sprite2 h1;
                (h1 = fonts[0]).setPalette(0);
                h1.fitText(bs, 200);
                drawWrappedText(h1, graphics, bs, 120, 160, 3);
            }
            drawProgressBar(loadStep, 10, fullRedraw, false);
            return;
        }
        if (msgType == 0) {
            loadStep = 0;
            shotCooldown++;
            SoundPlayer.releasePlayers();
            soundLocked = false;
            clearSpritePool();
            pathCost = pathX[nextRandom(pathX.length)];
            (menuPanel = loadSprite(55, 0, false)).retained = true;
            menuPanel.pinned = true;
            return;
        }
        if (msgType == 1) {
            menuPanel = null;
            return;
        }
        if (msgType == 7) {
            flagN = true;
        }
    }

	private static void loadStageInfo() {
        int entry = dataVersion;
        try {
            DataInputStream stream;
            if (entry < (stream = openChunk(34)).readInt()) {
                // reads records up to the current one; the last record read stays in the fields
                int i = entry;
                while (i-- >= 0) {
                    musicTimer = stream.readShort();
                    musicLoopCount = stream.readShort();
                    stream.skip(2L);
                    musicMeasure = stream.readShort();
                    musicVolumeLevel = stream.readByte();
                    musicFade = stream.readByte();
                    stream.skip(1L);
                }
                spriteBuffer = Image.createImage(240, 18);
                spritePixels = new int[4320];
                messageImages[17] = renderSprite(musicLoopCount, 0, 0);
                spriteBuffer = null;
                spritePixels = null;
            }
        } catch (Exception e) {
        }
        (focusPanel = loadSprite(musicMeasure, musicFade, false)).setAnimation(musicFade, musicVolumeLevel);
        focusPanel.rawData = null;
        focusPending = loadSprite(54, 0, true);
    }

	// counts the 4-bit groups of the first ten records that share a bit with the mask
    private static int countMarks(int mask) {
        int count = 0;
        for (int i = 0; i < 10; i++) {
            long record = levelProgress[i];
            for (int j = 0; j < 11; j++) {
                if ((record >> (j << 2) & mask) > 0L) {
                    count++;
                }
            }
        }
        return count;
    }

	private static void setSlotLabel(short id, int slot) {
        byte text[];
        int length = (text = getChunkBytes(id)).length;
        slotLabels[slot][3] = 32;
        for (int i = 0; i < length; i++) {
            slotLabels[slot][i] = text[i];
        }
        slotLabels[slot][4] = 32;
        slotLabels[slot][5] = (byte) (slotNumbers[slot] + 1 + 48);
    }

	private static void initPopupLength() {
        switch (slotCount) {
        case 0:
            popupLength = 9;
            return;
        case 1:
            popupLength = 8;
            return;
        case 2:
            popupLength = 9;
            break;
        }
    }

    private static void openMessage(int id) {
        messageText = getChunkBytes(id);
        messageCursor = -1;
        messageLine = -1;
        messagePage = -1;
        pushState(26);
    }

	private static void drawHelpScreen() {
        drawLevelIcon(backGraphics, 1858, 22);
        Sprite2 sprite2 = fonts[0];
        sprite2.setFontStyle(0);
        byte abyte0[][] = new byte[2][];
        abyte0[0] = getChunkBytes(1880);
        abyte0[1] = new byte[5];
        writeNumber(menuIconSize, abyte0[1], 1);
        stripLeadingZeros(abyte0[1], 1, 1);
        abyte0[1][0] = 32;
        abyte0[1][4] = 37;
        sprite2.drawText(backGraphics, concat(abyte0), 120, 262, 3);
    }

	private static void drawRowBox(Graphics g, int row) {
        int width = getRowWidth(row) + 10;
        drawBox(g, 120 - width / 2, 80 + row * 62 - 5, width, 54);
    }

	private static void drawCell(int cell) {
        int x = getCellX(cell);
        int y = getCellY(cell);
        if (isLocked(cell))
            return;
        if (fastMode && cell == itemCount - 1)
            return;
        drawSlot(cell, x, y);
        // A level kind of 3 picks frame 3 in place of frame 18 for this cell.
        int frame = levelKinds[currentStage][cell] != 3 ? 18 : 3;
        cellAnim.drawFrame(graphics, frame, x, y);
    }

	private static void drawSlot(int cell, int x, int y) {
        int frame = cell != selectedCell || locked || introDone ? getStageRank(
                currentStage, cell) > 1 ? 0 : 20 : 1;
        cellAnim.drawFrame(graphics, frame, x, y);
    }

	private static void drawLevelIcons() {
        int x = getCellX(2);
        if (openCells == 0 || isLocked(0)) {
            int topY = getCellY(2);
            cellAnim.drawFrame(graphics, 26, x, topY);
            cellAnim.drawFrame(graphics, 18, x, topY);
        }
        if (openCells <= 5 || isLocked(5)) {
            int middleY = getCellY(7);
            cellAnim.drawFrame(graphics, 26, x, middleY);
            cellAnim.drawFrame(graphics, 18, x, middleY);
        }
        if (openCells <= 10 || isLocked(10) || fastMode) {
            int lastRowCount = getRowCount(2);
            int frame = lastRowCount != 5 ? 20 : 26;
            int bottomY = getCellY(12);
            cellAnim.drawFrame(graphics, frame, x, bottomY);
            cellAnim.drawFrame(graphics, 18, x, bottomY);
        }
    }

	private static void runIntroSequence() {
        int x1 = getCellX(2);
        int y1 = 0;
        byte byte0 = 0;
        if (openCells == menuIconFrame) {
            int i1 = getRowCount(2);
            y1 = getCellY(12);
            byte0 = (byte) (i1 != 5 ? 2 : 1);
        } else {
            int rowOffset = isLocked(5) ? 5 : 0;
            y1 = getCellY(2 + rowOffset);
            byte0 = 1;
        }
        switch (menuScrollOffset) {
        case 15:
            Sprite2 sprite2 = loadSpriteCached(74, true, 0);
            setSpriteAltEvent(
                    createSprite(sprite2, 0, x1, y1, 0, 1, 1,
                            true, false, -1, -1, 59), 59);
            menuScrollOffset++;
            break;

        case 16:
            setSpriteAltEvent(
                    createSprite(cellAnim, 0, x1, y1, byte0, 1, 1, true,
                            false, -1, -1, 59), 59);
            menuScrollOffset++;
            break;

        case 17:
            int k1 = menuBackTimer;
            int i2 = menuScrollSpeed != k1 - 1 ? 0 : 59;
            int j2 = getCellX(selectedCell + menuScrollSpeed);
            Sprite sprite = createSprite(cellAnim, 0, j2, y1, 0, 1, 1, true,
                    false, -1, -1, i2);
            if (menuScrollSpeed == 0)
                setSpriteAltEvent(sprite, 64);
            if (++menuScrollSpeed == k1)
                menuScrollOffset++;
            break;

        case 18:
            locked = false;
            fullRedraw = true;
            if (menuBackTimer == 1) {
                menuScrollOffset = 6;
                introDone = true;
            }
            break;
        }
    }

	private static void drawRankBadge(int cell) {
        int rank;
        if ((rank = getStageRank(currentStage, cell)) > 1) {
            int frame = 17;
            int x = getCellX(cell);
            int y = getCellY(cell);
            switch (rank) {
            case 2:
                frame = 14;
                break;

            case 4:
                frame = 13;
                break;

            case 8:
                frame = 12;
                break;
            }
            cellAnim.drawFrame(graphics, frame, x, y);
        }
    }

	private static int getCellX(int cell) {
        return (120 - getRowWidth(cell / 5) / 2) + (cell % 5) * 44 + 21;
    }

	private static int getCellY(int cell) {
        return 80 + (cell / 5) * 62 + 22;
    }

	private static int getRowWidth(int row) {
        int cells;
        return ((cells = getRowCount(row)) * 42) + ((cells - 1) << 1);
    }

	private static int getRowCount(int row) {
        return (row + 1) * 5 >= itemCount ? (itemCount - row * 5) : 5;
    }

	private static void moveSelection(int dx, int dy) {
        int slot = selectedCell;
        if (dx > 0) {
            selectedCell++;
        } else if (dx < 0) {
            selectedCell--;
        }
        if (dy > 0) {
            selectedCell += 5;
        } else if (dy < 0) {
            if (selectedCell == itemCount - 1
                    && selectedCell != lastSlot2) {
                selectedCell = lastSlot2;
            } else {
                selectedCell -= 5;
            }
        }
        // A move onto a cell at or past openCells is undone unless every cell is open; moves
        // below 0 are undone too, while moves past the end snap to the last cell.
        if (selectedCell >= openCells && openCells != itemCount) {
            selectedCell = slot;
        } else if (selectedCell < 0) {
            selectedCell = slot;
        } else if (selectedCell >= itemCount) {
            selectedCell = itemCount - 1;
        }
        if (selectedCell != slot) {
            lastSlot2 = slot;
            dirty = true;
        }
    }

	private static boolean isLocked(int num) {
        // Cells from firstUnlocked up to, but not including, openCells count as locked only
        // while the locked flag is set.
        if (num >= firstUnlocked && num < openCells && locked) { return true; }
        return false;
    }

	private static void drawGrid() {
        int size = menuScrollOffset << 1;
        int i;
        int j = i = 6 - (size >> 1);
        for (int l = 0; l <= 20; l++) {
            int k = j;
            for (int i1 = 0; i1 <= 26; i1++) {
                graphics.fillRect(i, k, size, size);
                k += 12;
            }

            i += 12;
        }

    }

	private static void drawListEntry(int entry) {
        if (entryIds[entry] == 2048) {
            if (entry > 0 && entry < 9 && entryIds[entry - 1] == 2048)
                skippedRows++;
            return;
        }
        int y = 58 + (entry - skippedRows) * 22;
        Sprite2 font = fonts[0];
        font.setPalette(0);
        byte label[] = getChunkBytes(entryIds[entry]);
        writeNumber(entryRanks[entry], countText, 0);

        font.drawText(backGraphics, label,
                10, y, 2);
        font.drawText(graphics, label,
                10, y, 2);

        if (entryRanks[entry] >= 0) {
            writeNumber(entryRanks[entry], countText, 0);
            stripLeadingZeros(countText, 0, 2);
            int labelWidth = fonts[0].textWidth(label, 0, label.length - 1);
            
            font.drawText(backGraphics, countText, 10 + labelWidth, y,
                    2);
            font.drawText(graphics, countText, 10 + labelWidth, y, 2);
        }
        if (entryIds[entry] == 2052 && resultRank > previousRank) {
            int frame = 39;
            switch (resultRank) {
            case 2:
                frame = 39;
                break;

            case 4:
                frame = 40;
                break;

            case 8:
                frame = 41;
                break;
            }
            cacheA.drawFrame(backGraphics, frame, 128, y - 2);
            cacheA.drawFrame(graphics, frame, 128, y - 2);
        }
        if ((entryFlags[entry] & 2) != 0)
            font.setPalette(1);
        if ((entryFlags[entry] & 1) != 0) {
            formatMinutesSeconds(entryScores[entry] / 13,
                    scoreDigits);
            font.drawText(backGraphics, scoreDigits, 230, y,
                    10);
            font.drawText(graphics, scoreDigits, 230, y, 10);
        } else if (entryIds[entry] != 2053) {
            writeNumber(entryScores[entry], scoreText, 0);
            stripLeadingZeros(scoreText, 0, 1);
            font.drawText(backGraphics, scoreText, 230, y, 10);
            font.drawText(graphics, scoreText, 230, y, 10);
        }
        if (!bonusShown && entryIds[entry] != 2053) {
            createSprite(cacheA, 0, 219, y, 0, 1, 1, true, false, -1, -1,
                    0);
        }
    }

	private static void startTimer() {
        if (lastTapTime == -1L)
            return;
        if (endTime == -1L)
            endTime = System.currentTimeMillis();
    }

	private static void drawText(int textId, int x, int y, int anchor) {
        if (textId == 2305)
            fonts[menuFonts[0]].setFontStyle(5);
        else
            fonts[menuFonts[0]].setFontStyle(1);
        fonts[menuFonts[0]].drawString(graphics, new String(getChunkBytes(textId)), x,
                y, anchor);
    }

	/**
     * Presses are kept in pendingPresses and releases in pendingReleases, so a press and release within one
     * frame are both seen; keysDownNow tracks which keys are down right now.
     */
    protected final void keyPressed(int keyCode) {
        int mask = keyToMask(keyCode);
        pendingPresses |= mask;
        keysDownNow |= mask;
    }

	protected final void keyReleased(int keyCode) {
        int mask = keyToMask(keyCode);
        pendingReleases |= mask;
        keysDownNow &= ~mask;
    }

	private static boolean isDown(int mask) {
        if ((frameKeysDown & mask) != 0) {
            return true;
        }
        return false;
    }

	private static boolean wasPressed(int mask) {
        if ((framePresses & mask) != 0) {
            return true;
        }
        return false;
    }

	private static void clearKeys() {
        framePresses = 0;
        frameKeysDown = 0;
        keysDownNow = 0;
        pendingPresses = 0;
        pendingReleases = 0;
    }

	private static int keyToMask(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
            return 1 << keyCode - KEY_NUM0;
        if (keyCode == -1)
            return 1024;
        if (keyCode == -3)
            return 2048;
        if (keyCode == -2)
            return 4096;
        if (keyCode == -4)
            return 8192;
        if (keyCode == -5)
            return 262144;
        if (keyCode == KEY_STAR)
            return 32768;
        if (keyCode == KEY_POUND)
            return 16384;
        if (keyCode == -6)
            return 131072;
        if (keyCode == -7)
            return 65536;
        if (keyCode == 6)
            return 131072;
        return keyCode != 7 ? 0 : 65536;
    }

	private static DataInputStream openResource(String res) {
        return new DataInputStream("".getClass().getResourceAsStream(
                AppMain.resourcePath("/" + res)));
    }

	private static void loadIndex() {
        try {
            DataInputStream in;
            chunkData = new byte[(in = openResource("info.bar"))
                    .readUnsignedByte()][][];
            chunkOffsets = new int[(chunkFiles = new byte[in.readInt()]).length];
            tableCache = new byte[chunkFiles.length][][];
            for (int i = 0; i < chunkFiles.length; i++) {
                int entry = in.readInt();
                chunkFiles[i] = (byte) (entry >> 24 & 0x7f);
                chunkOffsets[i] = entry & 0xffffff;
            }

            in.close();
        } catch (Exception exception) {
        }
    }

	private static DataInputStream openDataFile(int num) {
        String id;
        id = (id = "00" + num).substring(id.length() - 3, id.length());
        return openResource("data" + id + ".bar");
    }

	public static byte[] readChunk(int num) {
        byte fileId = chunkFiles[num];
        int v = chunkOffsets[num];
        byte buf[] = null;
        if (chunkData[fileId] == null) {
            DataInputStream in = openDataFile(fileId);
            try {
                in.readInt();
                for (; --v >= 0;) {
                    in.skip(in.readInt());
                }
                buf = new byte[in.readInt()];
                in.readFully(buf);
                in.close();
            } catch (Exception exception1) {
            }
        } else {
            buf = chunkData[fileId][v];
        }
        return buf;
    }

	private static InputStream openChunkStream(int num) {
        byte fileId = chunkFiles[num];
        int v1 = chunkOffsets[num];
        int v2 = 0;
        InputStream ret;
        if (chunkData[fileId] == null) {
            String s = "00" + fileId;
            s = s.substring(s.length() - 3, s.length());
            ret = "".getClass().getResourceAsStream(AppMain.resourcePath("/data" + s + ".bar"));
            try {
                ret.skip(4L);
                for (; --v1 >= 0;) {
                    ret.skip((ret.read() << 24) + (ret.read() << 16)
                            + (ret.read() << 8) + ret.read());
                }
                v2 = (ret.read() << 24) + (ret.read() << 16) + (ret.read() << 8)
                        + ret.read();
            } catch (Exception exception1) {
            }
        } else {
            ret = new ByteArrayInputStream(chunkData[fileId][v1]);
            v2 = chunkData[fileId][v1].length;
        }
        chunkLength = v2;
        return ret;
    }

	private static void loadChunk(int num) {
        if (chunkData[num] != null)
            return;
        DataInputStream in = openDataFile(num);
        try {
            chunkData[num] = new byte[in.readInt()][];
            for (int i = 0; i < chunkData[num].length; i++) {
                chunkData[num][i] = new byte[in.readInt()];
                in.readFully(chunkData[num][i]);
            }

            in.close();
        } catch (Exception exception) {
            return;
        }
    }

	private static byte[] getChunkBytes(int num) {
        return tableCache[num >> 8][num & 0xff];
    }

	private static byte[][] loadTable(int table, int firstChunk) {
        if (tableCache[table] != null)
            return tableCache[table];
        try {
            byte buf[] = readChunk(table + firstChunk);
            DataInputStream in = new DataInputStream(
                    new ByteArrayInputStream(buf));
            byte result[][] = new byte[in.readUnsignedByte()][];
            for (int k = 0; k < result.length; k++) {
                int size = in.readUnsignedByte();
                if (size == 255) {
                    size = in.readUnsignedShort();
                }
                result[k] = new byte[size];
                in.readFully(result[k]);
            }
            tableCache[table] = result;
            in.close();
        } catch (Exception e) {
        }

        return tableCache[table];

    }

	/**
	 * Quarter sine wave in 16.16 fixed point, 256 steps to a right angle; a full turn is 1024.
	 */
	private static int[] sinTable;

	static int sin(int angle) {
		if (sinTable == null) {
			sinTable = new int[257];
			for (int i = 0; i <= 256; i++) {
				sinTable[i] = (int) (Math.sin(i * Math.PI / 512) * 65536);
			}
		}
		angle &= 1023;
		if (angle < 256) {
			return sinTable[angle];
		}
		if (angle < 512) {
			return sinTable[512 - angle];
		}
		if (angle < 768) {
			return -sinTable[angle - 512];
		}
		return -sinTable[1024 - angle];
	}

	static int cos(int angle) {
		return sin(angle + 256);
	}

	/**
	 * Angle of (x, y) in the units of sin: the first-quarter angle is found by halving, then
	 * mirrored into the quarter of the signs.
	 */
	static int atan2(int y, int x) {
		int ax = x < 0 ? -x : x;
		int ay = y < 0 ? -y : y;
		int lo = 0;
		int hi = 256;
		while (lo < hi) {
			int mid = lo + hi >> 1;
			if ((long) sin(mid) * ax >= (long) cos(mid) * ay) {
				hi = mid;
			} else {
				lo = mid + 1;
			}
		}
		if (x < 0) {
			lo = 512 - lo;
		}
		if (y < 0) {
			lo = 1024 - lo;
		}
		return lo & 1023;
	}

	/**
	 * Falls from 65536 at 0 to 0 at 256, slowly at both ends.
	 */
	private static int ease(int t) {
		return 65536 + cos(t << 1) >> 1;
	}

	/**
	 * Key 9: every level's stage ranks are cleared.
	 */
	private static void resetState() {
		for (int i = 0; i < levelProgress.length; i++) {
			levelProgress[i] = 0L;
		}
	}

	/**
	 * The n-th type allowed by the mask.
	 */
	private static int pickType(int mask, int nth) {
		return findBitIndex(mask, nth);
	}

	private static void setLanePosition(int lane, int x, int y) {
		Actor core = lanes[lane].core;
		nudgeCluster(lane, x - core.posX, y - core.posY);
	}

	/**
	 * The finished actor's state is queued as an event.
	 */
	private static void completeAction(int state) {
		pushEvent(state);
	}

	private static boolean hasInput() {
		return framePresses != 0;
	}

	private static boolean isPausedScreen() {
		return paused;
	}

	private static int readSetting(int index) {
		return frequency[index];
	}

	private static void applyOptions(byte music, byte effects, byte speed) {
		SoundPlayer.enabled = music != 0;
		vibrationOn = effects != 0;
		gameSpeed = speed;
	}

	private static void drawHudBackground() {
		hudGraphics.setColor(0);
		hudGraphics.fillRect(0, 0, 240, 25);
	}

	private static void playEffect(int sound, int volume) {
		SoundPlayer.handleEvent(sound, volume);
	}

	/**
	 * Sends a message (0 enter, 1 leave, 2 update, 3 draw, 4 suspend, 5 first update, 6 hide,
	 * 7 show) to the handler of the state in the given stack slot. The states: 0 starts the game
	 * and shows the splash, 6 loads a level step by step, 7 is play, 9 is play paused, 11 the
	 * level select, 12 the help pages, 13 the results, 26 a message and 102 the overlay of a
	 * drag; every other state is a menu, drawn from the menu record of the same number, whose
	 * chosen item names the next state.
	 */
	private static void handleEvent2(int state, int msgType) {
		switch (stateStack[state] & 0x7FFFFFFF) {
		case 0:
			if (msgType == 0) {
				initSpritePool();
				initLanes();
				loadFonts();
				loadGlyphTable();
				loadProgress();
				loadTables();
				loadTable(3, 0);
				loadTable(7, 0);
				loadTable(8, 0);
				loadTable(9, 0);
				loadTable(16, 0);
				pathX = readShorts(openChunk(33));
			} else if (msgType == 2 && (framePresses != 0 || stateTicks > scaleTime(3000))) {
				switchState(10);
			} else if (msgType == 3) {
				drawScreen(3);
				flushBuffer();
			}
			break;
		case 6:
			updateState(msgType);
			break;
		case 7:
			if (msgType == 0) {
				buttonKeys = buttonActions = new short[0];
				rageTimer = 12;
				baseY = 300;
				if (mode == 3) {
					beginStage(hasTarget, 0);
				}
				elapsedFrames = 0;
				levelScore = 0;
				launcherSprite = createSprite(launcherAnim, 0, 0, 0, 0, 0, 0, true);
				loadedBall = createSprite(loadSpriteCached(75, true, 0), 0, 0, 0, 0, 0, 2, true);
				nextBall = createSprite(loadSpriteCached(75, true, 0), 0, 0, 0, 0, 0, 2, true);
				for (int i = 0; i < 10; i++) {
					aimDots[i] = createSprite(aimDotAnim, 0, 0, 0, 0, 0, 2, true);
				}
				bgSprite = createSprite(bgMap, 0, 0, 0, 0, 1, 2, true);
				statusSprite = createSprite(cacheC, 0, 0, 0, 0, 1, 2, true);
				ballSprite = createSprite(cachedSpriteC, 0, 0, 0, 0, 1, 2, true);
				dogSprite = createSprite(iconMap, 0, 0, 0, 0, 1, 2, true);
				resetTurn();
			} else if (msgType == 6) {
				pushState(9);
			} else if (msgType == 2) {
				elapsedFrames++;
				updateStateFlags();
				updateAim();
				updateFrame();
				removeDeadSprites();
				if (findEvent(52) >= 0) {
					setStageRank(currentStage, playedCell, levelScore >= secondAmount ? 8 : levelScore >= firstAmount ? 4 : 2);
				}
				if (takeEvent(52) || takeEvent(53)) {
					switchState(13);
				}
			} else if (msgType == 3) {
				paintFrame();
			} else if (msgType == 1) {
				releaseResources();
			}
			break;
		case 9:
			if (msgType == 2 && framePresses != 0) {
				popState();
			} else if (msgType == 3) {
				drawStateBelow(1);
			}
			break;
		case 11:
			if (msgType == 0) {
				drawScreen(4);
				cellAnim = loadSpriteCached(62, true, 0);
				itemCount = currentStage == 10 ? 15 : 11;
				for (openCells = 1; openCells < itemCount && getStageRank(currentStage, openCells - 1) > 1; openCells++) {
				}
			} else if (msgType == 2) {
				moveSelection(wasPressed(8192) ? 1 : wasPressed(2048) ? -1 : 0, wasPressed(4096) ? 1 : wasPressed(1024) ? -1 : 0);
				if (wasPressed(327680)) {
					playedCell = selectedCell;
					switchState(6);
				} else if (wasPressed(131072)) {
					switchState(10);
				}
			} else if (msgType == 3) {
				clipFullScreenAndRefresh();
				drawLevelIcons();
				for (int i = 0; i < itemCount; i++) {
					drawCell(i);
					drawRankBadge(i);
				}
			}
			break;
		case 12:
			if (msgType == 0) {
				initPages();
				DataInputStream in = openChunk(35);
				pageCount = (pageBackgrounds = readShorts(in)).length;
				pageTitles = readShorts(in);
				pageTexts = readShorts(in);
				pageSprites = readShorts(in);
				pageFrames = readBytes(in);
				pagePalettes = readBytes(in);
				pagesExitState = 10;
			} else if (msgType == 2) {
				handleNavigation();
			} else if (msgType == 3) {
				drawPageList();
			} else if (msgType == 1) {
				resetPages();
			}
			break;
		case 13:
			if (msgType == 0) {
				for (int i = 1; i < 11; i++) {
					entryIds[i] = 2048;
				}
				entryIds[0] = 2049;
				entryRanks[0] = -1;
				entryScores[0] = totalScore;
				drawScreen(4);
				drawHelpScreen();
			} else if (msgType == 2 && framePresses != 0) {
				switchState(10);
			} else if (msgType == 3) {
				clipFullScreenAndRefresh();
				for (int i = 0; i < 11; i++) {
					drawListEntry(i);
				}
			}
			break;
		case 1:
			if (msgType == 0) {
				gameThread = null;
			} else if (msgType == 2) {
				switchState(10);
			}
			break;
		case 26:
			if (msgType == 2 && framePresses != 0) {
				popState();
			} else if (msgType == 3) {
				drawStateBelow(1);
				fonts[0].fitText(messageText, 200);
				drawWrappedText(fonts[0], graphics, messageText, 120, 160, 3);
			}
			break;
		case 102:
			if (msgType == 2 && framePresses != 0) {
				clearPending();
				popState();
			} else if (msgType == 3) {
				drawStateBelow(1);
			}
			break;
		default:
			if (msgType == 0) {
				startLevel(stateStack[state] & 0x7FFFFFFF, 0);
			} else if (msgType == 2) {
				handleInput(0);
				if (takeEvent(14)) {
					takeEvent(getItemTarget(0));
					switchState(getItemTarget(0));
				}
			} else if (msgType == 3) {
				renderFrame(true);
			} else if (msgType == 1) {
				clearRecord(0);
			}
			break;
		}
	}
}
