/*
 * Holds the game's shared state in static fields and runs it on a full-screen canvas. The run
 * loop, on its own thread, repaints about every 80 ms. paint hands each screen's init, update,
 * draw and exit phases to CameraController.runState and switches to nextScreen when blink is set,
 * while showNotify and hideNotify save and restore the screen and the playing track. Content comes
 * from packed resource files read forward through one shared stream by readRecord, and
 * readUtf8String decodes their string tables. Areas load an isometric map that drawWorld keeps in
 * a wrapping buffer, runScript ticks per-entity byte scripts, one sound player plays tracks by
 * priority, and syncRecords keeps the gameData image in a record store, run-length encoded.
 */
package game3;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import SellaNia.GloftGLMH;
import SellaNia.TextPainter;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The instance is both the canvas and the loop thread, and it is also the text painter the
 * constructor registers with MenuDrawer. Almost all state and drawing is static, so the other
 * screens' code shares it directly.
 */
public class GameState extends Canvas implements SellaNia.TextPainter, Runnable {
    /**
     * One generator serves the whole game: reset draws and drops one value, initRandomState rolls
     * a look, and opcode 85 picks from the pick list. Callers mask with 0x7fffffff before taking a
     * remainder, so the index cannot be negative.
     */
    public static Random random = new Random();
    public static int frameCounter = 0;
    public static int margin = 24;
    public static int screenWidth   = 240;
    /**
     * With margin 24 the view is 320 - 48 = 272 pixels high. gridHeight and the clip tests are
     * computed from this value when the class loads, so changing margin changes them too.
     */
    public static int viewHeight   = 320 - (margin << 1);
    private static int edgeOffset = 64;
    /**
     * The limits lie 64 pixels past the view on each side: left and top at -64, right at 240 + 64
     * = 304, bottom at 272 + 64 + 24 = 360.
     */
    public static int leftLimit    = 0 - edgeOffset;
    public static int topLimit     = 0 - edgeOffset;
    public static int rightLimit   = screenWidth + edgeOffset;
    public static int bottomLimit  = viewHeight + edgeOffset + margin;

    public static int tileSize    = 12;
    private static int itemRowHeight    = 38;
    public static int cursorSize   = 35;
    public static int barWidth       = 120;
    private static int homeY         = 120;
    private static int spawnOffsetY       = 60;
    public static int markerSize      = 11;

    public static int mode = 0;
    private static long idleDelay    = 40L;
    private static int baseLevelIndex  = 1;
    private static long shortDelay   = 20L;
    private static long blinkDelay   = 12L;
    private static int moveStep  = 2;
    private static long longDelay   = 1200L;
    private static long cooldown = 600L;
    private static long frameInterval  = 12L;
    public static long elapsedTime = 0L;

    /**
     * The tables passed to readUtf8String or readStringAt start with one 2-byte big-endian offset
     * per entry plus a final end offset, followed by the UTF-8 text. This is the layout
     * decompressResource produces.
     */
    public static byte[] stringTable, labelData, levelData, nameTexts;
    public static byte[] mapData, scriptData, loadingTexts, slotNameData;
    public static byte[] areaTexts, menuTextData, pickTexts, animData;
    public static byte[] spriteSheetM, paletteData, statTexts, fontData;
    public static byte[] menuData, itemData, speechTexts, dialogData;
    public static byte[] questTexts, reactionTexts;

    /**
     * These are the per-screen arrays. When paint runs a screen's exit phase it drops sprites,
     * counters, flags, gameState and images, except on screen 98, so each screen's init phase must
     * rebuild the ones it reads.
     */
    public static Sprite[] sprites;
    public static Image[]  images;
    public static boolean[] flags;
    public static byte[]    counters;
    /**
     * gameState[0] is the world screen's sub-state. In this class gameState[2] counts entityOrder
     * entries, gameState[3] the actors loadLevelData read, and gameState[32] the drawOrder entries
     * findActorByCode searches. loadAreaData also shares this array as stateInfo, gameVars and
     * sceneVars.
     */
    public static int[]     gameState;
    /**
     * playSound accepts only track numbers below colorCount. resourceBytes[track] holds that
     * track's encoded sound, and a null entry plays nothing.
     */
    public static int       colorCount;
    public static byte[][]  resourceBytes;

    /**
     * The loading progress that reset starts, step counts and paintScreen draws: loadStep runs
     * from -1 up to loadSteps, and then loadDone is set.
     */
    public static int     loadStep;
    public static int     loadSteps;
    public static boolean loadDone;
    private static boolean  redrawPending;
    private static boolean boxed;
    public static boolean  finished;
    private static boolean  repaintPending;
    public static boolean highlight = false;
    static Actor activeActor;

    public static int score         = 0;
    public static int lives         = 0;
    public static int pageIndex         = 0;
    private static int comboCount2         = 0;
    public static int bonus          = 0;
    public static int penalty          = 0;
    public static int entityCount   = 0;
    public static int[] pattern    = {5, 2, -1, 3, 2, 2};
    public static int multiplier        = 1;
    public static int cameraX        = 0;
    public static int cameraY        = 0;
    public static int rowCounter        = 0;
    public static int[] rowFlags      = new int[5];

    public static Sprite leftSprite, atlas, centerSprite;
    public static byte[] inputBuffer = new byte[10];
    public static byte[] outputBuffer = new byte[10];
    public static int lastKey            = 0;
    public static int keyDown       = 0;

    public static int[] rowCounts = new int[3];
    public static int[][] grid;
    public static int turn = 1;
    public static boolean dirty = false;

    public static int activeIndex = -1;
    public static boolean hovered = false;
    static boolean[] slotVisible = null;
    static int[] order = null;
    public static boolean[] enabled = new boolean[5];

    public static int focus = -1;
    public static int[] history = new int[200];
    public static int screenMode = 0;

    public static int maxValue = 0;
    public static int minValue = 0;
    public static int count = 0;
    public static String[] labels = null;
    public static int selectedIndex = -1;

    private static int[][] matrix = null;
    static boolean loaded = false;
    static int columnIndex = -1;
    static int rowIndex = -1;

    public static boolean[] maskA, maskB;
    public static int anchor = -1;
    public static int offsetX = 0;
    public static int offsetY = 0;
    public static int targetX = 0;
    public static int cameraZ = 0;
    public static int targetY = 0;
    public static int targetZ = 0;
    public static Actor selectedActor = null;

    public static int cellWidth = 44;
    public static int cellHeight = 22;
    /**
     * True with these values, since margin is 24.
     */
    public static boolean scaled = (margin > 0 || screenWidth != 240 || viewHeight != 320);
    /**
     * The width is rounded up to whole 44-pixel cells plus one spare cell: 240 / 44 = 5, the
     * remainder 20 adds 2, so 7 * 44 = 308. The height follows the same rule: 272 / 22 = 12,
     * remainder 8, so 14 * 22 = 308.
     */
    public static int gridWidth = (screenWidth / cellWidth + (screenWidth % cellWidth > 0 ? 2 : 1)) * cellWidth;
    public static int gridHeight = (viewHeight / cellHeight + (viewHeight % cellHeight > 0 ? 2 : 1)) * cellHeight;

    public static Image logo = null;
    public static boolean dirty2;
    public static Sprite currentTextFont = null;

    public static byte[] saveData2;
    public static byte[] levelTable;
    private static int tileCountX;
    private static int tileCountY;
    private static byte[][] tileGroups;
    static int tileOffset;

    private static byte[] bufferU = null;
    static int mapWidth   = -1;
    static int mapHeight  = -1;
    static int mapCellSize;
    static int isoOriginX;
    private static int[] colorTableP = {128, 128};
    private static int[] colorTableQ = {-128, 128};
    private static byte[] scratchBytes;

    public static Sprite cursorTile = null;

    static byte[] layerBytes;
    static byte[] maskBytes;
    static byte[] markBytes;
    static byte[] shapeBytes;
    static byte[] frameBytes;
    static byte[] linkBytes;
    private static int panX = 0;
    private static int panY = 0;
    private static int lastPanX = -10000;
    private static int lastPanY = -10000;
    private static int[] cornerA = {0, 0};
    private static int[] cornerB = {0, 0};
    private static int[] cornerC = {0, 0};
    private static int[] cornerD = {0, 0};
    private static int[] rowBuffer = new int[64];
    private static int[] columnBuffer = new int[64];
    private static int regionLeft;
    private static int regionTop;
    private static int regionRight;
    private static int regionBottom;
    static int baseX;
    static int baseY;
    private static int[] stepPairs = {-4, 81, -4, 81, -4, 81, -4, 81, -4, 81, -4, 81, -4, 81, -4, 81, -4, 81};
    static int frontCount;
    static short[] frontIds;
    static byte[] frontTypes;
    static int backCount;
    static short[] backIds;
    static byte[] backTypes;
    static boolean[] activeFlags;
    static int[] slotValues;
    static byte[] slotKinds;
    static byte[] slotStates;
    static int[] posX;
    static int[] posY;
    static int[] speedX;
    static int[] speedY;
    static int[] lifeTimes;
    static Actor[] frontActors;
    static Actor[] backActors;
    static int frontActorCount;
    static int backActorCount;
    static boolean sortPending;
    static boolean listLocked;
    static Actor focusedActor;
    static int focusX;
    static int focusY;
    static short[] sortBuffer = new short[128];

    public static final int[][] clockTable = {
            {18000000, 19800000, 72000000, 73800000},
            {21600000, 23400000, 64800000, 66600000},
            {25200000, 27000000, 57600000, 59400000},
            {21600000, 23400000, 64800000, 66600000},
    };

    public static Actor[] objects = null;
    public static Actor playerEffect    = null;
    public static Actor partnerEffect  = null;
    public static Actor npc    = null;
    public static Actor boss       = null;

    public static int[] entityOrder = null;
    public static int[] drawOrder   = null;
    public static int[] sortedOrder          = null;
    public static int[] sortKeys = null;
    public static int[] scriptVars = null;
    public static int[] hintIndices      = null;
    public static byte[] mapRegion    = null;
    public static byte[] sfxBytes   = null;
    public static int spareA             = 0;
    public static int spareB             = 0;
    public static int[][] placeChoices     = null;
    public static int[][] answerChoices    = null;
    public static String[] dialogStrings = null;
    public static String songName   = null;
    public static boolean soundOn        = false;
    public static int[] soundNames = null;
    public static int spareC               = -1;
    private static int[] pendingQueue = null;
    /**
     * Fill count of the pick list: opcode 83 sets it to 0, opcode 84 raises it up to the list's
     * capacity, and opcode 85 picks an index below it.
     */
    static int pendingCount = -1;

    /**
     * Opcode 99 reads these tables in pairs: hair style h uses entries 2h and 2h + 1, one for each
     * of its two sprite slots. The 32 entries of A therefore cover styles 0 to 15, and the 30
     * entries of B cover styles 0 to 14.
     */
    public static int[] tileOffsetsA = {0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 5, 2, 1, 2, 1, 3, 2, 3, 2, 1, 2, 0, 3, 1, 5, 0, 5, 1, 5, 3};
    public static int[] tileOffsetsB = {0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 1, 3, 3, 2, 1, 4, 2, 3, 2, 1, 2, 4, 4, 1, 1, 2, 3, 0, 4, 3};
    public static int[][] pathTable = {{0, 46, 2, 3}, {4, 5, 6, 47}, {8, 46, 45, 41}, {11, 12, 13, 43}, {15, 16, 17, 18}};
    public static int[][] exitTable = {{42, 42, 42, 42}, {42, 42, 42}, {42, 42, 42, 42, 42}, {47}, {19, 20, 21, 22},
            {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {27}, {-1}, {-1}, {-1}, {-1}};
    public static int spareD                   = 0;
    public static String levelName   = "";
    public static int spareE                   = 0;
    public static String levelTitle = "";
    public static int spareF                   = 0;

    public static int[] trackSlots = {-1, -1, -1, -1, -1};
    public static int[] pingPong = {0, 1, 2, 3, 3, 2, 1, 0};
    public static int[] pickedSlots = {-1, -1, -1, -1};
    /**
     * The constructor shares this array as itemPrices, the price of each of the shop's 33 items.
     */
    public static int[] rewardValues = {50, 100, 250, 1000, 50, 100, 250, 1000, 50, 50, 50, 50, 50, 50, 50, 100, 250, 1000, 100, 400,
            400, 30, 50, 500, 50, 200, 1000, 50, 100, 200, 50, 100, 200};
    /**
     * Shared as turnTable: the talk ring's icon frames, five rows of four.
     */
    public static int[][] iconTable = {{250, 257, 264, 269}, {251, 253, 252, 254}, {265, 255, 259, 262}, {266, 267, 268, 258},
            {271, 270, 273, 272}};
    /**
     * Shared as meterIcons: one icon frame per stat meter, twelve in all, matching statCount.
     */
    public static int[] iconIds = {275, 279, 282, 281, 285, 358, 357, 359, 277, 283, 256, 116};
    public static long flashDelay = 500L;

    public static int spareG                             = 0;
    public static int spareH                             = -1;
    public static int spareI                             = -1;
    public static int spareJ                             = -1;
    public static int timer             = 30;
    public static int spareK                             = -1;
    public static int spareL                             = -1;
    public static int spareM                             = 0;
    public static int spareN                             = 0;
    /**
     * These five slot arrays are tileSize (12) long, the same as statCount. The static block
     * further down lets the stat meters run on them under other names.
     */
    public static int[] actorIds                         = new int[tileSize];
    public static int[] actorTypes                 = new int[tileSize];
    public static int[] actorStates              = new int[tileSize];
    public static long[] slotTimers                 = new long[tileSize];
    public static int[] actorLevels                 = new int[tileSize];
    public static boolean slotsChanged = false;
    public static boolean slotsLocked = false;
    public static boolean slotsCleared = false;

    public static int   activeSlot  = 0;
    public static int pendingSound   = -1;
    public static int currentMusic   = -1;
    public static int nextMusic     = 1;
    public static int queuedMusic = 0;
    public static int scrollOverride = 0;
    public static int    scrollSpeedX     = 0;
    public static int scrollSpeedY     = 0;
    public static int cursorX    = 0;
    public static int cursorY    = 0;
    private static int spareT         = 0;
    public static int spareO         = 0;
    public static int spareP             = 0;
    public static short[] spacingTable = {35, 29, 29, 31, 41, 34, 47, 49, 50};
    public static int messageIndex = -1;
    public static int textX = 0;
    public static int textY = 0;
    public static int textWidth = 0;
    public static int textHeight = 0;
    public static int textScroll = 0;
    public static int textTimer = 0;
    public static String messageText = "";
    public static int messageLength = 0;
    public static int[] bonusTable = {0, 0, 0, 0};

    public static int playerState                    = 0;
    public static int playerStateAlt              = 0;
    public static int spareW                   = -1;
    public static int spareX                   = -1;
    public static String statusText                     = "";
    public static int spareY                   = 0;
    public static int spareZ                   = -1;
    public static int spareAa                   = 0;
    public static long frameTime            = 0L;
    public static int spareAb                   = 0;
    public static long stateTime = 0L;
    public static int spareAc                   = 0;
    public static byte[][] stateBytes = null;
    public static int spareAd                   = 0;
    public static long lastUpdateTime = 0L;
    public static int spareAe                   = 0;
    public static int spareAg                   = -1;
    public static int spareAh                   = -1;
    public static int spareAi                   = 0;
    public static int spareAj                   = 0;
    public static long pauseTime             = 0L;
    public static int spareAk                   = 0;

    public static boolean              finished2          = false;
    public static boolean paused = false;
    public static boolean skipped = false;
    public static boolean confirmed = false;
    public static boolean cancelled = false;
    public static boolean redrawAll = true;
    public static int          savedEnergy  = 0;
    public static int[] energyLevels = new int[5];
    public static int          transX             = 0;
    public static int          transY      = 0;
    public static int          dimMask             = 0;
    public static int        savedAmount             = 0;
    public static int pickedRow = -1;
    public static int selectedColumn = -1;
    public static int selectedSlot = -1;
    public static int[] digitTable = new int[11];
    /**
     * Nine groups of characters: eight groups of three or four letters, and a last group holding
     * only a space.
     */
    public static char[][] keypadLetters = {{'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'}, {'J', 'K', 'L'}, {'M', 'N', 'O'},
            {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}, {' '}};
    public static String inputText;
    public static String promptText;
    public static String defaultName;
    public static String nameMask = "?-------";
    public static int cursorPos = 0;
    public static int letterIndex = 0;
    public static int caseMode = 1;
    public static int lastKeyCode = 0;

    public static final int[] scoreTable = {50, 1, 63, 82, 62, 1, 136, 190, 59, 1, 30, 177, 41, 1, 135, 100, 31, 1, 215, 122};
    /**
     * Shared as sizeTable. The district map looks up column + row * 3 here, so the nine entries
     * form a 3 by 3 grid read row by row. For example, column 1, row 2 reads entry 7, which is 4.
     */
    public static final byte[] gridCodes = { 0, 1, 2, 3, 3, 3, 4, 4, 4 };
    public static final byte[][] directions = { {0, 0}, {0, 1}, {0, 2}, {1, 0}, {2, 0} };

    static int[] sortIndex;
    static int[] sortValue;
    static int proj = -1;
    static int scoreTarget;
    /**
     * The run-length buffer that syncRecords and saveFields encode into and store. setRecord
     * writes all 1000 bytes, and loading decodes only until the 2214 bytes it asks for are
     * produced.
     */
    private static byte[] recordBuffer = new byte[1000];
    /**
     * Shared as rectBuffer by the constructor: slot 0 holds the last packed panel rectangle that
     * drawPanel returned to a list or a menu page.
     */
    static int[] queueTable   = new int[10];
    private static int spareBa = -1;
    private static int            spareBb          = -1;
    static boolean menuOpen = false;
    // 1 while the side menu (screen 7) is open.
    static int sideMenuOpen = 0;
    static boolean menuEnabled = true;
    static boolean menuBusy = false;
    static boolean menuVisible = true;
    static boolean menuMoved = false;
    static boolean menuClosed = false;
    static boolean menuConfirmed = false;
    static String menuTitle = "";
    public static short menuValue = 0;
    private static boolean menuHeld = false;
    public static boolean menuReady = true;
    static int menuX = 0;
    static int menuY = 0;
    static int menuItem = 0;
    public static boolean menuAnimated;
    static boolean fadeIn = true;
    static boolean fadeOut = false;
    static boolean fadeEnabled = true;
    static long fadeStart = -1L;
    static boolean fadeDone = false;
    static boolean fadeHold;
    static int fadeLevel;
    public static Actor heldActor = null;
    public static short heldValue = 0;
    public static boolean heldFlag;
    private static int             spareBc             = 0;
    public static String keyName;
    public static int keyCode;
    public static boolean keyRepeat;
    public static int lastCommand = -1;
    public static int commandCount = 0;
    /**
     * The save image syncRecords writes and reads. Offsets this class uses: 0, the byte that picks
     * between the two outfit tables and the random ranges; 1 to 9, the look; 10 to 29, the name in
     * UTF-16 little-endian; 34 onward, the stat values; 46 soul; 50 time of day; 54 day; 58 and 62
     * the due values; 81 cash; 99 kills; 111 total steps; 117 and 118 the late values; 150 onward,
     * 19-byte person records; 2150 the level; 2162 steps; and 2164 the saved mark.
     */
    public static byte[] gameData = new byte[2213];
    public static int[] recordValues = new int[77];
    public static long[] recordTimes = new long[77];
    public static Graphics graphics;
    public static int drawMode;
    private static long lastTick;
    private static long tickDelta;
    public static long uptime;
    public static int fps;
    /**
     * Shared as levelOrder: one priority per track, 16 in all. playSound refuses a new track whose
     * entry is lower than that of the track still playing; with track 0 (priority 3) playing,
     * track 3 (priority 2) is refused.
     */
    private static int[] stageCounts = {3, 3, 4, 2, 2, 2, 2, 1, 3, 3, 3, 3, 3, 3, 3, 3};
    public static int stageIndex;
    public static boolean shaking;
    public static boolean blinkOn;
    public static boolean blinkFast;
    public static int shakeX;
    public static int shakeY;
    public static int blinkTimer;
    public static boolean hintShown;
    public static boolean hintPending;
    public static int[] indexTable = new int[10];
    public static int[] progressTable  = new int[32];
    public static byte[] layoutBytes;
    public static byte[] entityTypes;
    public static byte[] pickupBytes;
    public static byte[] triggerBytes;
    public static byte[] pathBytes;
    public static Sprite panelSprite;
    public static Sprite iconSprite;
    public static Sprite arrowSprite;
    public static Sprite numberSprite;
    public static Sprite frameSprite;
    public static int[][] spawnPoints;
    public static int[][] spawnTimes;
    public static int[] waveSizes;

    public static int currentLevel;
    public static int pendingLevel = -1;
    public static int levelStage;
    public static int timeOfDay = 1;
    public static int levelScore;
    public static int levelTime;
    public static int levelKills;
    public static int levelItems;
    public static int combo;
    public static int hammerState;
    public static int armorState;
    public static int shieldState;
    public static int spearState;
    public static int weaponIndex;
    public static int weaponAmmo;
    public static int weaponTimer;
    public static int weaponLevel;
    public static boolean levelCleared = false;
    public static int nextScene;
    public static int previousScene;
    public static int sceneId;
    public static boolean sceneReady;
    public static boolean sceneFading;
    public static int sceneTimer;
    public static long sceneStart;
    public static int sceneStep = 0;
    public static boolean softKeyLeft = false;
    public static boolean softKeyRight = false;
    public static int softKeyX;
    public static int softKeyY;
    private static int softKeyTimer;

    public static int colorLightBlue = 10408182;
    public static int colorNavy = 16512;
    public static int colorCyan = 4718584;
    public static int colorTurquoise = 3661025;
    public static int colorSkyBlue = 3121383;
    public static int colorDeepBlue = 1390454;
    public static int colorPaleBlue = 14084602;
    public static int colorPowderBlue = 11523311;
    public static int colorSteelBlue = 8305116;
    public static int colorMidBlue = 4561099;
    public static int colorDarkBlue = 2182534;
    public static int colorBrightCyan = 3327730;
    public static int colorRoyalBlue = 3637217;
    public static int colorCobalt = 3171017;
    public static int colorIndigo = 2248381;
    public static int colorWhite = 16777215;
    public static int colorYellow = 16175395;
    public static int colorOrange = 15771417;
    public static int colorDarkOrange = 15893554;
    public static int colorLightGray = 15395050;
    public static int colorPurple = 5255504;
    public static int colorBlue = 14544;
    public static int colorOcean = 24776;
    public static int colorAzure = 5812472;
    public static boolean paletteLoaded = false;
    public static int paletteIndex;
    public static int queuedSound = -1;
    public static int playingSound = -1;
    public static int queuedTrack = -1;
    public static int playingTrack = -1;
    public static int lastTrack = -1;

    private static long soundStart;
    private static int soundVolume;
    /**
     * The one sound player. stopAudio closes it before another is created.
     */
    private static Player player;
    private static int playerTrack = -1;
    /**
     * isAudioPlaying treats track n as still sounding until delayTable[n] milliseconds after it
     * started, whatever the player's real state. Track 2, for example, counts as playing for 3000
     * ms.
     */
    private static long[] delayTable = {32000L, 16000L, 3000L, 4000L, 2000L, 200L, 200L, 1000L, 23000L, 13000L, 10000L, 32000L,
            12000L, 10000L, 12000L, 13000L};
    private static long trackStartTime = 0L;
    private static byte[]          bufferX;
    /**
     * One resource stream is shared by every reader: dataIndex names the file it is open on, and
     * dataOffset counts how many bytes readRecord has consumed. closeStream drops the stream and
     * zeroes the offset.
     */
    private static InputStream     dataStream;
    private static int             dataIndex;
    private static int             dataOffset;
    private static int dataLength = 0;
    public static int accentColor;
    public static Sprite activeMarker;
    public static int activeScripts;
    public static Sprite areaGraphics;
    public static byte[] areaInfo;
    public static int areaOffset;
    public static byte[] areaTable;
    public static Actor arrowIcon;
    public static Actor arrowIconAlt;
    public static boolean awaitingInput;
    public static Image backBuffer;
    public static int backgroundColor;
    public static int baseOffsetX;
    public static int baseOffsetY;
    public static byte[][] actionCounts;
    public static byte[] actionTable;
    public static int blinkState;
    public static int bufferHeight;
    public static int bufferWidth;
    public static String buildText;
    public static boolean cashChanged;
    public static int[] cellTable;
    public static int characterCount;
    public static int characterCursor;
    public static byte[] characterData;
    public static int[] characterFlags;
    public static int choiceConfirmed;
    public static int choiceMode;
    public static int chosenIndex;
    public static boolean clearFlag;
    public static byte[] clipDataA;
    public static byte[] clipDataB;
    public static int clipTargetA;
    public static int clipTargetB;
    public static boolean clipped;
    public static int clockDays;
    public static int clockMillis;
    public static int clockPaused;
    public static byte[] codeTable;
    public static int coinFlag;
    public static int[] colOffsets;
    public static int colorAccent;
    public static int colorBronze;
    public static int colorDeep;
    public static int colorEdge;
    public static int colorFill;
    public static int colorGlow;
    public static int colorHilite;
    public static int colorPrimary;
    public static int colorRowEdge;
    public static int colorRowFill;
    public static int colorRowTop;
    public static int colorSecondary;
    public static int colorShadow;
    public static int colorSilver;
    public static int colorText;
    public static int colorTrim;
    public static int comboCount;
    public static int comboStage;
    public static boolean compactMode;
    public static int currentZone;
    public static Sprite cursor;
    public static boolean customizing;
    public static int debugMode;
    public static int dialogDelay;
    public static byte[] dialogLabels;
    public static int dialogReturn;
    public static int dialogSkippable;
    public static int dialogType;
    public static int[] pickClasses;
    public static boolean editMode;
    public static boolean effectActive;
    public static Sprite effectSprite;
    public static long endTime;
    public static byte[] endingTexts;
    public static boolean eventActive;
    public static int eventCheck;
    public static int eventPhase;
    public static int eventResult;
    public static int[] eventSlots;
    public static byte[] exitChance;
    public static byte[] exitX;
    public static byte[] exitY;
    public static boolean extendedHelp;
    public static int flagsHigh;
    public static int flagsLow;
    public static int flagsMid;
    public static int followRequest;
    public static String typedName;
    public static boolean frameDrawn;
    public static boolean frozenFlag;
    public static boolean fullscreenMenu;
    public static int gameOverBits;
    public static int gameSpeed;
    public static int[][] giftOptions;
    public static boolean hasPulse;
    public static int[] heightTable;
    public static int helpPage;
    public static int highlightColor;
    public static int hudColor;
    public static int hudMode;
    public static boolean inGame;
    public static boolean inputLocked;
    public static int interactFlags;
    public static boolean interactionDone;
    public static int isoOriginY;
    public static int[] itemPrices;
    public static int lastIndex;
    public static int textPersonId;
    public static int lastTarget;
    public static byte[][] layerBuffers;
    public static int[] layerSizes;
    public static int layoutMode;
    public static int leftSoftKey;
    public static int listDirty;
    public static int[] listEntries;
    public static int listLimit;
    public static int listPage;
    public static int listPageSize;
    public static int loadError;
    public static int loadProgress;
    public static boolean loadingActors;
    public static boolean loadingShown;
    public static boolean locked;
    public static boolean loopFlag;
    public static int mapFlags;
    public static int mapIndex;
    public static boolean menuAllowed;
    public static int menuCursor;
    public static int menuDirty;
    public static int menuResult;
    public static int menuTab;
    public static int messageReset;
    public static int[] messageSlots;
    public static byte[] messageTexts;
    public static int messageTimer;
    public static int moveGroup;
    public static int moveIndex;
    public static int moveSlot;
    public static byte[] nameLabels;
    public static boolean needsRedraw;
    public static boolean needsRepaint;
    public static boolean needsReset;
    public static int[] npcCodes;
    public static int optionCount;
    public static boolean optionEnabled;
    public static int[] outfit;
    public static byte[] outfitBytes;
    public static int[] outfitColors;
    public static boolean overlayDirty;
    public static boolean overlayDismissed;
    public static boolean overlayInit;
    public static int overlayMode;
    public static String ownedName;
    public static int panelColor;
    public static boolean gaugePending;
    public static boolean pausedFlag;
    public static Actor pendingActor;
    public static int pendingEvent;
    public static int pendingGroup;
    public static int pendingOption;
    public static int pendingReset;
    public static int pendingSlot;
    public static int pendingSnap;
    public static String pendingText;
    public static int playerStateMode;
    public static int portraitFrame;
    public static int portraitSheet;
    public static int prevCameraX;
    public static int prevCameraY;
    public static boolean previewMode;
    public static int[] previewParams;
    public static Actor primaryFx;
    public static int pulseCount;
    public static int[] pulseOffsets;
    public static int[] queuedActorIds;
    public static boolean showGauge;
    public static boolean recolorActive;
    public static int[] recolorSource;
    public static byte[] resourceLabels;
    public static int resultIndex;
    public static int resultMode;
    public static int resultPhase;
    public static boolean resultShown;
    public static int resultStep;
    public static int returnScreen;
    public static int rewardFlag;
    public static int rightSoftKey;
    public static int[] topicPicks;
    public static int saveTimer;
    public static int savedLeftKey;
    public static int savedRightKey;
    public static int savedSound;
    public static boolean sceneDirty;
    public static int sceneMode;
    public static int[] sceneVars;
    public static boolean screenDarkened;
    public static Actor[] scriptActors;
    public static int[] scriptCounters;
    public static byte[] scriptCounts;
    public static boolean[] scriptDone;
    public static int scriptGroupCount;
    public static short[] scriptIds;
    public static short[] scriptOffsets;
    public static byte[] scriptParams;
    public static Actor[] scriptPartners;
    public static int[] scriptPosX;
    public static int[] scriptPosY;
    public static int[] scriptStates;
    public static int[] scriptTargets;
    public static int[] scriptTimers;
    public static int scriptTotal;
    public static byte[] scriptTypes;
    public static int scrollOffset;
    public static int scrollOffsetX;
    public static int scrollOffsetY;
    public static int scrollSpeed;
    public static int scrollWidth;
    public static Sprite uiSprite;
    public static Actor secondaryFx;
    public static Actor selectCursor;
    public static int sfxCount;
    public static int[] sfxIndices;
    public static int shakeTimer;
    public static long ringDelay;
    public static int ringOption;
    public static int[][] ringLists;
    public static int ringPage;
    public static int ringGroup;
    public static int ringStep;
    public static long ringTimer;
    public static boolean showGrid;
    public static boolean showHint;
    public static boolean showTimer;
    public static byte[] sizeTable;
    public static boolean skipAlign;
    public static int[] slotQueue;
    public static int soundIndex;
    public static byte[] spawnDir;
    public static byte[] spawnX;
    public static byte[] spawnY;
    public static int specialAreaMode;
    public static int specialEvent;
    public static byte[] scheduleRecords;
    public static byte[] targetRecords;
    public static long startTime;
    public static int[] statChanged;
    public static int[] statLimitFlags;
    public static boolean statusShown;
    public static int stepPending;
    public static int[] tabSizes;
    public static Actor targetCursor;
    public static int[] taskStates;
    public static long[] taskTimes;
    public static Sprite cursorSprite;
    public static int tileHeight;
    public static int tileWidth;
    public static int timeLimit;
    public static int timeStep;
    public static byte[] tipTexts;
    public static int titleDirty;
    public static boolean trackActive;
    public static int trackedActor;
    public static int transitionColor;
    public static int transitionFrame;
    public static int transitionHold;
    public static int transitionLength;
    public static int transitionRemaining;
    public static int transitionSteps;
    public static int transitionTimer;
    public static int transitionType;
    public static int turnNumber;
    public static int[][] turnTable;
    public static Sprite uiSprites;
    public static int unlockConflict;
    public static int unlockTarget;
    public static boolean unlocked;
    public static int visitedAreas;
    public static int waitValue;
    public static boolean boxDirty;
    public static boolean scrollDirty;
    public static int walking;
    public static int wardrobeChanged;
    public static int wardrobeChoice;
    public static int wardrobeLastRow;
    public static int wardrobeRow;
    public static int wardrobeValue;
    public static int warpTarget;
    public static int watchArg2;
    public static int watchArg;
    public static int watchKind;
    public static int[] widthTable;
    public static boolean worldPaused;


    static {
        int[] originPair = {0, 0};
        int[] offsetPair = {0, 0};
        int[] iconCodes = {290, 291, 288, 287, 293, 292, 294, 295, 296, 297, 256, 169};
        int[] grayShades = {2105376, 4210752, 6052956, 8421504, 10526880, 12632256};
        int[] shiftX = {-4, 0, 0, 4};
        int[] shiftY = {4, 0, 8, 4};
        int[] flashColors = {12582912, 10543328, 16777088};
    }

    // 从 gameData 偏移 10 起读取最多 10 个小端 16 位字符，遇到 0 字符结束
    public static String defaultPlayerName() {
        String name = "";
        boolean done = false;
        for (int i = 0; i < 10 && !done; i++) {
            // A pair of zero bytes ends the name early. A character whose low byte is zero but
            // whose high byte is not is still kept.
            if (gameData[10 + (i << 1)] == 0 && gameData[10 + (i << 1) + 1] == 0) { done = true; break; }
            // The low byte sits at the even offset: bytes 0x4B and 0x00 at offsets 10 and 11 give
            // 'K'.
            name = name + (char)((gameData[10 + (i << 1) + 1] & 0xFF) << 8 | (gameData[10 + (i << 1)] & 0xFF));
        }
        return name;
    }

    /**
     * Prepares the loading that step then counts, based on the current sceneId. The three flags
     * set at the end make paintScreen clear the whole screen and draw the title once. stopAudio
     * ends any track before the new scene loads.
     */
    public static void reset() {
        loadDone  = false;
        loadStep = -1;

        // Scenes other than 3, 4, 6 and 8 keep whatever loadSteps the previous scene left.
        switch (sceneId) {
            case 3: {
                logo = null;
                finished = false;
                loadSteps  = 3;
                break;
            }

            case 4: {
                // With 118 steps the counter passes 0 to 118, so loadDone is set on the 119th
                // step. A level queued in pendingLevel is taken once and the queue is emptied.
                loadSteps = 118;
                if (pendingLevel != -1) {
                    currentLevel = pendingLevel;
                    pendingLevel = -1;
                }
                if ((currentLevel != 0 || gameData[1853] != 0)
                        && (currentLevel != 1 || gameData[1801] != 0)
                        && (currentLevel != 2 || gameData[1806] == 7)
                        && (currentLevel != 2 || gameData[1804] != 0 || gameData[1806] != 7)
                        && (currentLevel != 1 || gameData[1804] != 1)
                        && (currentLevel != 4 || gameData[1976] != 0)
                        && (currentLevel != 2 || gameData[2001] != 1)
                        && (currentLevel != 1 || gameData[1807] != 1)
                        && (currentLevel != 4 || gameData[1807] != 10)
                        && currentLevel == 2) {
                    byte flag = gameData[2004];
                }
                finished = true;
                if (spareP == 1) {
                    finished = true;
                }
                break;
            }
            case 6: {
                finished = false;
                loadSteps = 4;
                break;
            }

            case 8: {
                logo = null;
                finished   = false;
                loadSteps    = 3;
                spareO = 1;
                break;
            }

            default:
                break;
        }

        redrawPending   = true;
        boxed = true;
        repaintPending    = true;
        // Draws and drops one value, moving the shared sequence on by one per reset.
        random.nextInt();
        stopAudio();
    }

    public static void step() {
        // The scene state runs on every step, including after loadDone is set.
        CameraController.runState(sceneId, 8);

        // loadStep is pre-incremented from the -1 set in reset, so the first step counts 0.
        // With loadSteps 3, steps count 0, 1, 2, 3 and the fourth step sets loadDone.
        if (!loadDone && ++loadStep >= loadSteps) {
            // Because the test checks loadDone first, the counter stops and System.gc runs only
            // once per reset, on the step that crosses the limit.
            loadDone = true;
            System.gc();
        }
    }

    public static int Vwidth = 240;
    public static int statCount = 12;
    private static int itemHeight = 38;
    public static int panelHeight = 35;
    public static int panelWidth = 120;
    private static int meterRestX = 120;
    public static int rowHeight = 11;
    private static long waitingTime = 40L;
    private static int valueStep = 1;
    private static long latency = 12L;
    private static int speed = 2;
    private static long onScreenTime = 1200L;
    public static long slideTimer = 0L;
    public static byte[] menuTexts;
    public static byte[] titleTexts;
    public static byte[] itemNames;
    public static byte[] statNames;
    public static byte[] helpTexts;
    public static byte[] extraTexts;
    public static byte[] savedListState;
    public static int[] gameVars;
    public static int selectedTab = 0;
    public static int selectedRow = 0;
    public static int helpLine = 0;
    public static int[] itemArray = new int[5];
    public static int pressedKey = 0;
    public static int[][] placesArray;
    public static int selectPosition = -1;
    static boolean[] deleteItem = null;
    public static boolean fullRedraw = false;
    public static int listRedraw = 0;
    public static int statScroll = 0;
    private static int[][] idList = null;
    public static int[] meterIcons;
    public static int[] meterChanging;
    public static int[] meterStates;
    public static int[] meterX;
    public static long[] meterTimers;
    public static int[] meterDirections;
    public static boolean skipMeterAnim;
    public static int activeMeter;
    public static int meterPhase;
    public static int[] meterShown;
    static int[] rectBuffer;
    public static short meterTicks;
    // The stat meters run on the per-slot arrays that resetTrackStates starts and updateProgress
    // ends: a meter's state is its slot's type, its x its slot's state, its direction its slot's
    // level and its change mark its slot's id (the mark a stat's change at its limit leaves,
    // statLimitFlags, and the marks an area's start clears, characterFlags); the icons are
    // iconIds. The marks of the first four stats are one array with opcode 192's (statChanged).
    // The status page's cursor (characterCursor) and the area's start run over the stats
    // (characterCount). The side menu's info list pages over the drawer's five entry slots
    // (itemArray); its other tabs move no row cursor (tabSizes).
    static {
        characterCount = statCount;
        listEntries = itemArray;
        listPageSize = itemArray.length;
        tabSizes = new int[3];
        meterStates = actorTypes;
        meterX = actorStates;
        meterTimers = slotTimers;
        meterDirections = actorLevels;
        statLimitFlags = characterFlags = meterChanging = actorIds;
        meterIcons = iconIds;
        statChanged = meterShown = new int[4];
    }
    private static boolean soundPending;
    public static boolean soundReady;
    public static Graphics g;
    public static long frameDelta;
    public static int frameCount;
    public static boolean forceRedraw;
    public static boolean meterOverride;
    public static Sprite foreFont;
    public static Sprite backFont;
    public static Sprite overFont;
    public static int lowColor;
    public static int midColor;
    public static int topColor;
    public static boolean soundEnabled;
    private static int soundDelay;

    /**
     * Draws up to twelve stat rows stacked from y 80, each 38 pixels below the last one shown, and
     * moves each meter through its states by the elapsed frameDelta. Only the meter at activeSlot
     * counts its value, and the end of a hold calls Hud.advanceSelection. Timing uses latency (12
     * ms per slide tick), waitingTime (40 ms per counting step) and onScreenTime (1200 ms of
     * hold).
     */
    public static void drawStatMeters(Graphics graphics, boolean force) {
        int unusedCount = 0;
        int unusedIndex = 0;
        int step = 0;
        int direction = -1;
        int rowY = 80;
        int restX = GameState.meterRestX;
        long tick = GameState.latency;
        long wait = GameState.waitingTime;
        long showTime = GameState.onScreenTime;
        // Each meter runs through states 0 (slide in), 1 (in place), 2 (counting), 3 (hold), 4
        // (done) and 5 (slide out). States -2 and below are skipped and take no row. The shown
        // value lives in gameVars[stat + 18] and its target in gameData[stat + 34].
        GameHud.update();
        // The skip request sends every meter that is sliding in, in place or counting straight to
        // hold, at rest x 120 and showing its target value. The request is consumed at once.
        if (skipMeterAnim) {
            skipMeterAnim = false;
            for (int stat = 0; stat < GameState.statCount; stat++) {
                if (meterStates[stat] >= 0 && meterStates[stat] < 3) {
                    meterStates[stat] = 3;
                    meterX[stat] = restX;
                    meterTimers[stat] = 0L;
                    gameVars[stat + 18] = gameData[stat + 34];
                }
            }
        }
        // loadAreaData makes gameVars the same array as gameState, so sub-state 31 hides the
        // meters unless meterOverride is set.
        if (gameVars[0] != 31 || meterOverride) {
            for (int stat = 0; stat < GameState.statCount; stat++) {
                if (meterStates[stat] > -2) {
                    switch (meterStates[stat]) {
                        case 0:
                            // sliding in
                            meterPhase = 3;
                            // slideTimer is one timer shared by all meters. Once it passes 12 ms,
                            // the meter moves speed times the whole ticks elapsed: 30 ms gives 2 *
                            // 2 = 4 pixels left. The timer then restarts.
                            if ((slideTimer += frameDelta) > tick) {
                                meterX[stat] = (int) (meterX[stat] - speed * (slideTimer / tick));
                                slideTimer = 0L;
                            }
                            // An overshoot is clamped to the rest x, and the meter stops there in
                            // state 1.
                            if (meterX[stat] < restX) {
                                meterX[stat] = restX;
                                meterStates[stat] = 1;
                                slideTimer = 0L;
                            }
                            break;
                        case 2:
                            // value is counting towards its target
                            if (meterChanging[stat] == 1) {
                                if (soundReady) {
                                    soundPending = true;
                                    soundReady = false;
                                }
                                meterTicks++;
                            }
                            meterTimers[stat] += frameDelta;
                            // After more than 40 ms the value steps by whole waits: 85 ms gives
                            // step 85 / 40 * 1 = 2, which the block below adds in the meter's
                            // direction.
                            if (meterTimers[stat] > wait) {
                                step = (int) (step + meterTimers[stat] / wait * valueStep);
                                meterTimers[stat] = 0L;
                                meterStates[stat] = 3;
                            }
                            break;
                        case 3:
                            // holding on screen
                            meterPhase = -1;
                            meterTimers[stat] += frameDelta;
                            if (meterTimers[stat] > showTime) {
                                meterStates[stat] = 4;
                                Hud.advanceSelection();
                                meterTicks = 0;
                                soundReady = true;
                            }
                            break;
                        case 4:
                            meterTicks = 0;
                            break;
                        case 5:
                            // sliding out
                            meterTicks = 0;
                            meterPhase = 4;
                            if ((slideTimer += frameDelta) > tick) {
                                meterX[stat] = (int) (meterX[stat] + speed * (slideTimer / tick));
                                slideTimer = 0L;
                            }
                            break;
                        default:
                            break;
                    }
                    // A falling meter sets direction 1 and a rising one sets 0. While the meter
                    // counts, this becomes meterPhase, which picks sound 5 or 6 below.
                    if (meterDirections[stat] == -1) {
                        direction = 1;
                    } else if (meterDirections[stat] == 1) {
                        direction = 0;
                    }
                    // Only the meter at activeSlot moves toward its target, and not while it is
                    // still sliding in. The step is applied in the meter's direction and clamped
                    // so it cannot pass the target: 58 moving toward 60 with step 3 stops at 60.
                    if (meterStates[stat] != 0 && gameData[stat + 34] != gameVars[stat + 18] && activeSlot == stat) {
                        meterChanging[stat] = 1;
                        gameVars[stat + 18] += step * meterDirections[stat];
                        if (gameVars[stat + 18] > gameData[stat + 34] && meterDirections[stat] == 1 || gameVars[stat + 18] < gameData[stat + 34] && meterDirections[stat] == -1) {
                            gameVars[stat + 18] = gameData[stat + 34];
                        }
                        meterStates[stat] = 2;
                    }
                    int arrowDir;
                    if (meterStates[stat] >= 2) {
                        arrowDir = meterDirections[stat];
                    } else {
                        arrowDir = 0;
                    }
                    int barX = meterX[stat] - 52;
                    int arrow = arrowDir;
                    int index = stat;
                    int y = rowY;
                    int x = barX;
                    Graphics target = graphics;
                    int value;
                    // The shown value does not pass the target in the arrow's direction: with a
                    // falling arrow, a value at or below the target shows the target.
                    if ((value = gameVars[index + 18]) <= gameData[index + 34] && arrow == -1) {
                        value = gameData[index + 34];
                    }
                    if (value >= gameData[index + 34] && arrow == 1) {
                        value = gameData[index + 34];
                    }
                    // the third stat is shown inverted
                    if (index == 2) {
                        value = 100 - value;
                        arrow *= -1;
                    }
                    // The row's background panel starts 10 pixels left of the bar and is 137
                    // pixels wide.
                    drawButton(target, x - 10, y, panelWidth + 17, panelHeight, 8);
                    foreFont.setStyle(1);
                    foreFont.drawText(target, readUtf8String(slotNameData, index + 0), x, y + 4 + 1 + 3, 4);
                    foreFont.drawText(target, Integer.toString(value), x + panelWidth - 39, y + 4 + 4, 4);
                    // The bar is five blocks of 14 pixels, each worth 20 points. Value 67 gives 3
                    // full blocks and a remainder of 7 * 5 = 35 percent of a block, drawn 35 * 14
                    // / 100 = 4 pixels wide.
                    int fullBlocks = value / 20;
                    int remainder = value % 20 * 5;
                    int partialWidth = remainder * 14 / 100;
                    overFont.drawSprite(target, 0, x - 1, y + 2 * rowHeight - 5 + 1, 0, 0, 0);
                    backFont.drawSprite(target, meterIcons[index], x - 1 + 110, y + 2 * rowHeight - 5 + 1, 0, 0, 0);
                    target.setColor(16757760);
                    for (int block = 0; block < fullBlocks; block++) {
                        target.fillRoundRect(x + block * 14 + block, y + 12 + 1 + 6, 14, 6, 3, 3);
                    }
                    if (remainder > 0) {
                        target.setColor(16744512);
                        target.fillRoundRect(x + fullBlocks * 14 + fullBlocks, y + 12 + 1 + 6, partialWidth, 6, 3, 3);
                    }
                    target.setColor(16777215);
                    for (int block = 0; block < fullBlocks; block++) {
                        target.fillRect(x + block * 14 + block + 2, y + 13 + 1 + 6, 9, 2);
                    }
                    // The partial block gets its light stripe only past 20 percent, that is when
                    // value % 20 is above 4. A remainder of 35 gives a stripe 35 * 10 / 100 - 2 =
                    // 1 pixel wide.
                    if (remainder > 20) {
                        target.fillRect(x + fullBlocks * 14 + fullBlocks + 2, y + 13 + 1 + 6, remainder * 10 / 100 - 2, 2);
                    }
                    int tenths;
                    // The thin gauge shows the last digit at 8 pixels per unit: 67 gives (7 * 2) *
                    // 4 = 56. A last digit of 9 (tenths 18) is trimmed by 3 to 69 pixels.
                    int gaugeWidth = (tenths = value % 10 << 1) << 2;
                    if (tenths > 17) {
                        gaugeWidth -= 3;
                    }
                    target.setColor(40960);
                    // The offset works out to y + 26, just under the blocks.
                    target.fillRect(x, y + 2 * rowHeight + 10 + 3 - 11 - -1 + 1, gaugeWidth, 3);
                    target.setColor(65280);
                    target.fillRect(x, y + 2 * rowHeight + 10 + 3 - 11 - -1 + 1, gaugeWidth, 2);
                    if (arrow == 1) {
                        // frameCount % 3 bobs the arrow by one pixel per frame over three
                        // positions.
                        Hud.drawArrow(target, x + 82, y + 17 - frameCount % 3 + 10, 7, 65280, 0);
                    } else if (arrow == -1) {
                        Hud.drawArrow(target, x + 82, y + 14 + frameCount % 3 + 10, 7, 10485760, 2);
                    }
                    rowY += itemHeight;
                    if (stat < 4) {
                        meterShown[stat] = 1;
                    }
                    if (meterStates[stat] == 2) {
                        meterPhase = direction;
                    }
                    // The sound is made pending once when counting starts (soundReady) and is
                    // played here, on the row that holds it, only when sound is enabled.
                    if (soundPending && soundEnabled) {
                        soundPending = false;
                        switch (meterPhase) {
                            case 0:
                                playSound(6);
                                soundDelay = 0;
                                break;
                            case 1:
                                playSound(5);
                                soundDelay = 0;
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws the help tab of the side menu. The frame is drawn only on a full redraw; the rows and
     * the text are also drawn on listRedraw 1. Three strings per help entry come from menuTextData
     * at gameData[109] * 3: a name, a text wrapped to 213 pixels and a boxed text.
     */
    public static void drawHelpPanel() {
        if (fullRedraw) {
            // the rectangle comes packed as x << 24 | y << 16 | w << 8 | h
            rectBuffer[0] = drawPanel(g, 3, 58, 233, 238, null, null, 0, -1, 13);
            // x is read with a signed shift, so it must stay below 128. The other fields are
            // masked to 0 to 255.
            int x = rectBuffer[0] >> 24;
            int y = rectBuffer[0] >> 16 & 0xff;
            int w = rectBuffer[0] >> 8 & 0xff;
            int h = rectBuffer[0] & 0xff;
            g.setColor(15400191);
            g.fillRoundRect(x, y, w, h, 13, 13);
            g.setColor(-12290308);
            g.fillRoundRect(x, y - 3, w, 20, 13, 13);
            String title = readUtf8String(titleTexts, 28);
            foreFont.drawText(g, title, x + 4, y, 4);
        }
        if (fullRedraw || listRedraw == 1) {
            int spareX = 0;
            int spareY = 0;
            // Of the four 15-pixel rows from y 82, the even ones get the light fill. The selected
            // row is then painted over with the cursor colour and the arrow icon.
            for (int row = 0; row < 4; row++) {
                if (row % 2 == 0) {
                    g.setColor(14084602);
                    g.fillRect(7, 82 + row * 15, 223, 15);
                }
            }
            int highlightY = 82 + selectedRow * 15;
            g.setColor(3327730);
            g.fillRect(7, highlightY, 223, 15);
            backFont.drawSprite(g, 110, 5, highlightY, 0, 0, 0);
        }
        if (fullRedraw || listRedraw == 1) {
            foreFont.setStyle(1);
            for (int slot = 0; slot < 5; slot++) {
                // Every entry slot of the info list is emptied, so the list has no entries to page
                // through on this tab.
                itemArray[slot] = -1;
            }
            int spareIndex = 0;
            helpLine = 0;
            int textIndex = gameData[109] * 3;
            g.setColor(12314367);
            g.fillRect(7, 142, 223, 17);
            g.setColor(3171017);
            g.fillRect(7, 142, 55, 17);
            foreFont.drawText(g, readUtf8String(menuTexts, 166), 9, 147, 0);
            foreFont.drawText(g, readUtf8String(menuTextData, textIndex), 64, 147, 0);
            foreFont.drawText(g, foreFont.wrapText(readUtf8String(menuTextData, textIndex + 1), 213), 24, 66 + helpLine * 15 + 17 + 3, 4);
            foreFont.drawTextBox(g, readUtf8String(menuTextData, textIndex + 2), 15, 178, 215, 4);
            helpLine++;
        }
    }

    /**
     * Draws the side menu's three tabs, 40 pixels apart, starting at x 68. The selected tab is 5
     * pixels taller and its icon sits 6 pixels higher. The short lines at y 59 to 62 join each
     * tab's foot to the panel below.
     */
    public static void drawTabs(Graphics graphics) {
        if (fullRedraw || forceRedraw) {
            for (int tab = 0; tab < 3; tab++) {
                int tabColor = 15395050;
                int iconOffset = 1;
                if (tab == selectedTab) {
                    rectBuffer[0] = drawPanel(graphics, 70 + tab * 40 - 2, 40, 24, 23, null, null, 0, -1, 2);
                    tabColor = -12290308;
                } else {
                    iconOffset = 7;
                    rectBuffer[0] = drawPanel(graphics, 70 + tab * 40 - 2, 45, 24, 18, null, null, 0, -1, 2);
                }
                int x = rectBuffer[0] >> 24;
                int y = rectBuffer[0] >> 16 & 0xff;
                int w = rectBuffer[0] >> 8 & 0xff;
                int h = rectBuffer[0] & 0xff;
                graphics.setColor(tabColor);
                graphics.fillRoundRect(x, y, w, h + 3, 2, 2);
                graphics.setColor(16310384);
                graphics.drawLine(70 + tab * 40 - 2 + 2 + 1 - 3, 59, 70 + tab * 40 - 2 + 2 + 1 - 3, 59);
                graphics.drawLine(70 + tab * 40 - 2 + 2 + 22 - 4 + 3, 59, 70 + tab * 40 - 2 + 2 + 22 - 4 + 3, 59);
                graphics.setColor(-16777216);
                graphics.drawLine(70 + tab * 40 - 2 + 2 - 1, 60, 70 + tab * 40 - 2 + 2 + 22 - 4 + 2, 60);
                graphics.setColor(-12290308);
                graphics.drawLine(70 + tab * 40 - 2 + 2 + 1, 60, 70 + tab * 40 - 2 + 2 + 22 - 4, 60);
                graphics.drawLine(70 + tab * 40 - 2 + 2 + 1 - 3, 61, 70 + tab * 40 - 2 + 2 + 22 - 4 + 3, 61);
                graphics.drawLine(70 + tab * 40 - 2 + 2 + 1 - 3, 62, 70 + tab * 40 - 2 + 2 + 22 - 4 + 3, 62);
                backFont.drawSprite(graphics, tab + 110, 70 + tab * 40, iconOffset + 41, 0, 0, 0);
            }
        }
    }

    /**
     * Counts and lists the persons whose save record is marked as shown. The header shows how many
     * have a positive amount and no special bit, how many have no amount, and how many have the
     * special bit. The list shows six 34-pixel rows from the scroll offset and leaves the id under
     * the cursor in gameVars[46], or -1.
     */
    public static void drawDataList() {
        int normalCount = 0;
        int emptyCount = 0;
        int specialCount = 0;
        byte shownCount = 0;
        int itemCount;
        // Each item is a person: its 201-byte record in codeBytes has the name index in byte 0 and a sprite
        // flag in byte 1. Each per-item save record is 19 bytes starting at offset 150.
        idList = new int[itemCount = codeBytes.length / 201][2];
        for (int item = 0; item < itemCount; item++) {
            idList[item][0] = -1;
        }
        for (int item = 0; item < itemCount; item++) {
            // The amount is a signed byte, so stored values 128 to 255 read as negative and count
            // as empty.
            byte amount = gameData[150 + item * 19];
            int visible = 0;
            int unusedFlag = 0;
            // Bit 0x20 of byte 16 marks a record as shown; bit value 1 of byte 15 marks it as
            // special.
            if ((gameData[150 + item * 19 + 16] & 0x20) == 32) {
                visible = 1;
            }
            if (visible != 0) {
                idList[item][0] = item;
                idList[item][1] = amount;
                if (amount > 0) {
                    if ((gameData[150 + item * 19 + 15] & 1) == 1) {
                        specialCount++;
                    } else {
                        normalCount++;
                    }
                } else {
                    emptyCount++;
                }
                shownCount++;
            }
        }
        if (fullRedraw || forceRedraw) {
            drawTitlePanel(true, -1);
            foreFont.setStyle(1);
            backFont.drawSprite(g, 167, 52, 73, 0, 0, 0);
            foreFont.drawText(g, Integer.toString(normalCount), 68, 70, 4);
            backFont.drawSprite(g, 165, 112, 73, 0, 0, 0);
            foreFont.drawText(g, Integer.toString(emptyCount), 128, 70, 4);
            backFont.drawSprite(g, 168, 172, 73, 0, 0, 0);
            foreFont.drawText(g, Integer.toString(specialCount), 188, 70, 4);
            g.setColor(14084602);
            g.fillRect(6, 83, 227, 211);
        }
        int unusedRow = 0;
        Object unusedRef = null;
        // Sub-state 7 restores the cursor row and scroll offset saved in savedListState, and
        // stores the shown count there.
        if (gameVars[0] == 7) {
            savedListState[3] = shownCount;
            gameVars[45] = savedListState[1];
            gameVars[47] = savedListState[2];
        }
        if (fullRedraw || listRedraw == 1 || forceRedraw) {
            for (int row = 0; row < 6; row++) {
                if (shownCount > 0 && gameVars[45] == row) {
                    g.setColor(15459476);
                    g.fillRect(7, 83 + row * 34, 217, 32);
                } else {
                    g.setColor(4561099);
                    g.fillRect(7, 83 + row * 34, 210, 32);
                    g.setColor(0);
                    g.fillRect(8, 115 + row * 34, 210, 1);
                    g.setColor(0);
                    g.fillRect(217, 84 + row * 34, 1, 32);
                }
            }
            int itemIndex = 0;
            int listPos = 0;
            gameVars[46] = -1;
            // gameVars[47] is the scroll offset, gameVars[45] the cursor row
            for (; listPos < 6 + gameVars[47] && itemIndex < itemCount; itemIndex++) {
                if (idList[itemIndex][0] != -1) {
                    if (listPos >= gameVars[47]) {
                        int id = idList[itemIndex][0];
                        if (listPos == gameVars[45] + gameVars[47]) {
                            gameVars[46] = id;
                        }
                        byte amount = gameData[150 + id * 19];
                        String name = readUtf8String(itemNames, codeBytes[id * 201] & 0xff);
                        if (codeBytes[id * 201 + 1] == 0) {
                            backFont.drawSprite(g, 128, 19, 100 + (listPos - gameVars[47]) * 34, 0, 0, 0);
                        } else {
                            backFont.drawSprite(g, 127, 19, 100 + (listPos - gameVars[47]) * 34, 0, 0, 0);
                        }
                        foreFont.setStyle(listPos == gameVars[45] + gameVars[47] ? 1 : 0);
                        drawClippedText(g, name, foreFont, 35, 95 + (listPos - gameVars[47]) * 34, 100, true, 4);
                        Hud.drawGauge(g, 140, 90 + (listPos - gameVars[47]) * 34, amount, id);
                    }
                    listPos++;
                }
            }
        }
        drawScrollBar(203);
        listRedraw = 0;
    }

    /**
     * The bar is filled only on a redraw. The arrows at both ends animate on every call through
     * five frames, each held for two frameCount steps, because frameCount % 10 >> 1 gives 0 to 4.
     */
    private static void drawScrollBar(int height) {
        if (fullRedraw || listRedraw == 1 || forceRedraw) {
            g.setColor(15596543);
            g.fillRect(219, 82, 14, height);
        }
        backFont.drawSprite(g, 216 + (frameCount % 10 >> 1), 219, 82, 0, 0, 0);
        backFont.drawSprite(g, 211 + (frameCount % 10 >> 1), 219, height + 82, 0, 0, 0);
    }

    /**
     * Draws the status page: five stat rows starting at characterCursor and wrapping over the
     * twelve stats. Each row has the same five-block bar as the meters and a gauge of the value
     * within its current block.
     */
    public static void drawStatList() {
        if (fullRedraw) {
            drawTitlePanel(true, 27);
            drawGradient(6, 83, 82, 189, 464436, 537191, 0, false, false);
        }
        GameHud.drawGradientRoundRect(GameState.g, 468819, 10593895, 6, 83, 83, 171, 32, 16);
        Actor.player.drawPart(GameState.g, 1, gameData[0], 46, 254);
        int unusedValue = 0;
        if (fullRedraw || listRedraw == 1) {
            for (int row = 0; row < 5; row++) {
                int rowTop = 80 + row * itemHeight + 3;
                Graphics screen = GameState.g;
                // A cursor of 10 shows stats 10, 11, 0, 1 and 2.
                int stat = (row + characterCursor) % GameState.statCount;
                int parity = row % 2;
                int index = stat;
                int y = rowTop;
                int left = 88;
                Graphics graphics = screen;
                if (parity == 0) {
                    graphics.setColor(14084602);
                } else if (parity == 1) {
                    graphics.setColor(15400191);
                }
                // Sub-state 11 leaves the area behind the rows unfilled.
                if (gameVars[0] != 11) {
                    graphics.fillRect(88, y, 130, 37);
                }
                foreFont.setStyle(1);
                foreFont.drawText(graphics, readUtf8String(slotNameData, index + 0), 93, y + 5, 4);
                int value = gameData[index + 34];
                // the third stat is shown inverted
                if (index == 2) {
                    value = 100 - value;
                }
                foreFont.drawText(graphics, Integer.toString(value), 88 + panelWidth - 33, y + 3, 4);
                int fullBlocks = value / 20;
                int remainder = value % 20 * 5;
                int partialWidth = remainder * 14 / 100;
                overFont.drawSprite(graphics, 0, 98, y + 2 * rowHeight - 4, 0, 0, 0);
                backFont.drawSprite(graphics, meterIcons[index], 200, y + 2 * rowHeight - 4, 0, 0, 0);
                graphics.setColor(16757760);
                for (int block = 0; block < fullBlocks; block++) {
                    graphics.fillRoundRect(99 + block * 14 + block, y + 19, 14, 6, 3, 3);
                }
                if (remainder > 0) {
                    graphics.setColor(16744512);
                    graphics.fillRoundRect(99 + fullBlocks * 14 + fullBlocks, y + 19, partialWidth, 6, 3, 3);
                }
                graphics.setColor(16777215);
                for (int block = 0; block < fullBlocks; block++) {
                    graphics.fillRect(99 + block * 14 + block + 2, y + 19 + 1, 9, 2);
                }
                if (remainder > 20) {
                    graphics.fillRect(99 + fullBlocks * 14 + fullBlocks + 2, y + 19 + 1, remainder * 10 / 100 - 2, 2);
                }
                // The gauge scales the value within its 20-point block to 75 pixels: 67 gives 7 *
                // 75 / 20 = 26.
                int gaugeWidth = value % 20 * 75 / 20;
                graphics.setColor(40960);
                graphics.fillRect(99, y + 2 * rowHeight + 10 + 3 - 9, gaugeWidth, 3);
                graphics.setColor(65280);
                graphics.fillRect(99, y + 2 * rowHeight + 10 + 3 - 9, gaugeWidth, 2);
            }
            listRedraw = 0;
        }
        drawScrollBar(190);
    }

    /**
     * Draws the large side-menu panel with its title strip and a bottom strip at y 273. Only a
     * positive title index draws a title, so 0 and -1 leave it blank.
     */
    private static void drawTitlePanel(boolean clear, int titleIndex) {
        rectBuffer[0] = drawPanel(g, 3, 58, 233, 238, null, null, 0, -1, 13);
        int x = rectBuffer[0] >> 24;
        int y = rectBuffer[0] >> 16 & 0xff;
        int w = rectBuffer[0] >> 8 & 0xff;
        int h = rectBuffer[0] & 0xff;
        g.setColor(15400191);
        g.fillRoundRect(x, y, w, h, 13, 13);
        g.setColor(-12290308);
        g.fillRoundRect(x, y - 3, w, 20, 13, 13);
        if (titleIndex > 0) {
            String title = readUtf8String(titleTexts, titleIndex);
            foreFont.drawText(g, title, x + 4, y, 4);
        }
        g.setColor(14084602);
        g.fillRect(6, 273, 227, 18);
        g.fillRoundRect(6, 273, 227, 21, 13, 13);
    }

    /**
     * Fills the five rows of four values that the wardrobe shows. Row 0 copies the four saved
     * bytes at offsets 1504 to 1507. Rows 1 to 4 come from one of two fixed sets, chosen by
     * whether gameData[0] is 0.
     */
    public static void initPlaces() {
        (placesArray = new int[5][4])[0][0] = gameData[1504];
        placesArray[0][1] = gameData[1505];
        placesArray[0][2] = gameData[1506];
        placesArray[0][3] = gameData[1507];
        if (gameData[0] == 0) {
            placesArray[1][0] = 15;
            placesArray[1][1] = 0;
            placesArray[1][2] = 1;
            placesArray[1][3] = 8;
            placesArray[2][0] = 2;
            placesArray[2][1] = 9;
            placesArray[2][2] = 2;
            placesArray[2][3] = 9;
            placesArray[3][0] = 3;
            placesArray[3][1] = 8;
            placesArray[3][2] = 3;
            placesArray[3][3] = 8;
            placesArray[4][0] = 4;
            placesArray[4][1] = 8;
            placesArray[4][2] = 4;
            placesArray[4][3] = 8;
            return;
        }
        placesArray[1][0] = 13;
        placesArray[1][1] = 0;
        placesArray[1][2] = 4;
        placesArray[1][3] = 9;
        placesArray[2][0] = 12;
        placesArray[2][1] = 9;
        placesArray[2][2] = 2;
        placesArray[2][3] = 9;
        placesArray[3][0] = 11;
        placesArray[3][1] = 8;
        placesArray[3][2] = 1;
        placesArray[3][3] = 8;
        placesArray[4][0] = 10;
        placesArray[4][1] = 8;
        placesArray[4][2] = 0;
        placesArray[4][3] = 8;
    }

    public static void clearPressedKey() {
        pressedKey = 0;
    }

    /**
     * Draws the top and bottom bars, each 24 pixels high, with a 3-pixel band and a 1-pixel line
     * at their inner edges, clipped horizontally to clipX and clipWidth. The clip is reset to the
     * full screen before the white line at y 296 is drawn.
     */
    public static void drawFrame(Graphics graphics, int clipX, int offsetY, int clipWidth, int clipHeight) {
        setClipRect(graphics, clipX, 0, clipWidth, clipHeight);
        // upper title bar and lower button bar
        graphics.setColor(lowColor);
        graphics.fillRect(0, 0, 240, 24);
        graphics.fillRect(0, 296, 240, 24);
        graphics.setColor(midColor);
        graphics.fillRect(0, 21, 240, 3);
        graphics.fillRect(0, 296, 240, 3);
        graphics.setColor(topColor);
        graphics.fillRect(0, 23, 240, 1);
        graphics.fillRect(0, 296, 240, 1);
        setClipRect(graphics, 0, 0, 240, 320);
        graphics.setColor(16777215);
        graphics.drawLine(0, 296, 240, 296);
    }

	public static int screenTop = 24;
	public static int viewWidth = 240;
	public static int smallMargin = 12;
	public static int centerX = 120;
	private static long delayMillis = 600L;
	public static long lastTime = 0L;
	public static byte[] auxData;
	public static byte[] extraData;
	public static byte[] cacheData;
	public static int[] stateInfo;
	static Actor currentActor;
	public static Sprite mainSprite;
	public static int scrollX = 0;
	public static int scrollY = 0;
	public static int viewX = 0;
	public static int viewY = 0;
	public static Actor followActor = null;

	// The visible area needs clipping when it does not cover the whole 240x320 screen
	public static boolean needsClip = GameState.screenTop > 0 || GameState.viewWidth != 240
			|| GameState.viewHeight != 320;

	public static Image worldBuffer = null;
	public static boolean worldDirty;
	public static byte[] tileInfo;
	private static int levelMap;
	private static int levelTheme;
	private static byte[][] maps;
	static int themeOffset;
	/**
	 * The loaded map: width, height, then one cell per byte, where 0 is empty and 1 to 15 are tile
	 * types.
	 */
	private static byte[] currentMap = null;
	static int mapExtentX;
	static int mapExtentY;
	/**
	 * With axes 128 and -128, the map extents in loadLevel reduce to (width + height) * 22 pixels
	 * across and (width + height) * 11 + 65 pixels down.
	 */
	private static int[] isoAxisX = {128, 128};
	private static int[] isoAxisY = {-128, 128};
	private static byte[] usedTiles;
	public static Sprite tileSprite = null;
	static byte[] groundFrames;
	static byte[] objectFrames;
	static byte[] objectSheets;
	static byte[] objectOffsets;
	static byte[] tileShift;
	private static int worldX = 0;
	private static int worldY = 0;
	private static int lastWorldX = -10000;
	private static int lastWorldY = -10000;
	/**
	 * loadAreaData points these at cornerA to cornerD and at the two 64-entry row buffers, and
	 * drawIsoView fills them. One region can therefore span at most 64 tile rows.
	 */
	private static int[] cornerTopLeft;
	private static int[] cornerTopRight;
	private static int[] cornerBottomRight;
	private static int[] cornerBottomLeft;
	private static int[] rowLeft;
	private static int[] rowRight;
	private static int clipX;
	private static int clipY;
	private static int clipW;
	private static int clipH;
	static int actorOffsetX;
	static int actorOffsetY;
	/**
	 * An x, y pair per level index. loadAreaData makes it a single pair, 0 and 0.
	 */
	private static int[] levelOrigins;
	static int groupCount;
	static short[] groupIds;
	static byte[] groupSizes;
	static boolean[] entityActive;
	static byte[] entityFlags;
	static Actor[] entityActors;
	static Actor[] entitySlots;
	static int groupSize;
	static int groupStart;
	static boolean groupVisited;
	static boolean forceVisited;
	static Actor lockedActor;
	/**
	 * Holds up to 128 visited-group keys. A 0 entry marks the end of the used part, which is why
	 * every key is offset by one.
	 */
	static short[] visitedGroups;
	public static Actor[] actors;
	public static int[] actorSlots;
	public static int inputDir;
	public static int autoScroll;
	public static int checkEdges;
	public static int cameraMoving;
	public static int scrollStepX;
	public static int scrollStepY;
	private static int edgeMode;
	public static int selection;
	static boolean forceCamera;
	public static Graphics screenGraphics;
	public static int levelIndex;
	public static int colorPanel;
	public static int colorPanelDark;
	public static int colorLight;
	public static int colorMid;
	public static int colorBase;
	public static int colorDark;
	public static int colorHighlight;
	public static int colorShade;
	public static int colorBorder;
	public static int colorButton;
	public static int colorButtonDark;
	public static int colorFrame;
	public static int colorFrameLight;
	public static int colorFrameMid;
	public static int colorFrameDark;
	public static int colorGold;
	public static int colorRed;
	public static int colorHud;
	private static byte[] resourceIndex;

	/**
	 * Draws the card at x 94, 63 by 86 pixels from cy down. The top colour covers the whole card,
	 * the bottom colour covers its lower half, and then six 10-pixel bands are drawn from cy + 10.
	 */
	private static void drawCard(int cx, int cy, int cw, int ch,
			int r, int topColor, int botColor, int accent) {
		screenGraphics.setColor(topColor);
		screenGraphics.fillRoundRect(94, cy, 63, 86, 8, 8);
		screenGraphics.setColor(botColor);
		screenGraphics.fillRoundRect(94, cy + 43, 63, 43, 8, 8);

		// Horizontal bands of increasing brightness
		for (int i = 1; i < 7; i++) {
			// Each band is brighter than the one before. Band 1 has red 86, green 156, blue 234,
			// and band 6 has red 116, green 196, blue 244. The additions bind before the shifts.
			screenGraphics.setColor(80 + i * 6 << 16 | 148 + i * 8 << 8 | 232 + i * 2);
			screenGraphics.fillRect(94, cy + i * 10, 63, 10);
		}
	}

	/**
	 * Blends one horizontal line per pixel row from the top colour to the bottom colour through
	 * MenuRenderer.blendColor(top, bottom, row, h). drawLine includes both ends, so each line
	 * covers w + 1 pixels.
	 */
	public static void drawGradient(int x, int y,
			int w, int h, int topColor, int botColor,
			int r, boolean dither, boolean rounded) {
		for (int i = 0; i < h; i++) {
			screenGraphics.setColor(MenuRenderer.blendColor(topColor, botColor, i, h));
			screenGraphics.drawLine(x, y + i, x + w, y + i);
		}
	}

	/**
	 * Draws three strings (174 to 176) centred at x 120, spaced one line height plus 5 pixels
	 * above and below y 296, over a 48-pixel button at the bottom of the screen.
	 */
	public static void drawHelpBar(Graphics g) {
		byte lineHeight = textFont.fontMetrics[0];
		drawButton(g, 0, 272, 240, 48, 8);
		textFont.setStyle(1);
		textFont.drawString(g, readUtf8String(stringTable, 174), 120, 296 - (lineHeight + 5), 3);
		textFont.drawString(g, readUtf8String(stringTable, 175), 120, 296, 3);
		textFont.drawString(g, readUtf8String(stringTable, 176), 120, 296 + (lineHeight + 5), 3);
	}

	/**
	 * Palettes 0 and 1 set the panel, button and frame colours. The white, gold, orange, red and
	 * HUD colours are the same in both. Any other id leaves every colour as it was.
	 */
	public static void applyPalette(int paletteId) {
		switch (paletteId) {
			case 0:
				colorPanel = 10408182;
				colorPanelDark = 16512;
				colorLight = 4718584;
				colorMid = 3661025;
				colorBase = 3121383;
				colorDark = 1390454;
				colorHighlight = 14084602;
				colorShade = 2628744;
				colorBorder = 4739272;
				colorButton = 5281000;
				colorButtonDark = 2182534;
				colorFrame = 3327730;
				colorFrameLight = 3637217;
				colorFrameMid = 3171017;
				colorFrameDark = 2248381;
				colorWhite = 16777215;
				colorGold = 16175395;
				colorOrange = 15771417;
				colorRed = 15893554;
				colorHud = 5255504;
				return;
			case 1:
				colorLight = 16756209;
				colorMid = 15238360;
				colorBase = 15282938;
				colorDark = 6428000;
				colorHighlight = 16439510;
				colorShade = 15708079;
				colorBorder = 14384555;
				colorPanel = 14384555;
				colorButton = 13387174;
				colorButtonDark = 5657991;
				colorPanelDark = 5657991;
				colorFrame = 15238360;
				colorFrameLight = 14564523;
				colorFrameMid = 10889402;
				colorFrameDark = 9770921;
				colorWhite = 16777215;
				colorGold = 16175395;
				colorOrange = 15771417;
				colorRed = 15893554;
				colorHud = 5255504;
				break;
			default:
				break;
		}
	}

	public static void drawTopText(Graphics g) {
		MenuRenderer.drawItemList(g, stringTable, 2, 116, 8, true);
	}

	public static void drawBottomText(Graphics g) {
		MenuRenderer.drawItemList(g, stringTable, 2, 118, 8, true);
	}

	/**
	 * Returns the next byte of the shared stream: -1 at its end, or 0 when the read throws.
	 */
	private static int readByte() {
		int b = 0;
		try {
			b = dataStream.read();
		} catch (Exception e) {
		}
		return b;
	}

	/**
	 * Loads map levelTable[index * 3] from the area's map file. The file's location comes from
	 * record 69's 10-byte entry in the record table: its file id at byte 690 and its big-endian
	 * offset at bytes 696 to 699. The file holds a map count, then each map as a width byte, a
	 * height byte and its cells packed two per byte.
	 */
	static void loadLevel(int index) {
		int base = index * 3;
		levelMap = levelTable[base];
		levelTheme = levelTable[base + 2];
		byte resourceId = resourceIndex[690];
		int mapOffset = (resourceIndex[696] & 0xff) << 24 | (resourceIndex[697] & 0xff) << 16
				| (resourceIndex[698] & 0xff) << 8 | resourceIndex[699] & 0xff;
		// The shared stream may be on another file or already past this offset, so it is closed
		// and opened again at the start before skipping.
		if (dataStream != null) {
			closeStream();
		}
		if (dataStream == null) {
			dataStream = openResource(resourceId);
		}
		if (mapOffset >= 0) {
			try {
				skipBytes(dataStream, mapOffset);
			} catch (Exception e) {
			}
		}
		// Only the wanted map gets an array. Earlier maps are skipped, and later maps are never
		// read.
		maps = new byte[readByte()][];
		for (int fileIndex = 0; fileIndex <= levelMap; fileIndex++) {
			int width = readByte();
			int height = readByte();
			// Two tiles are packed into each byte
			int dataSize = width * height >> 1;
			if (fileIndex == levelMap) {
				int pos = 0;
				// The map is stored as width, height and one cell per byte. The high nibble is the
				// first cell, so 0x35 gives cells 3 and 5. An odd cell count rounds dataSize down,
				// so the last cell stays 0.
				maps[fileIndex] = new byte[width * height + 2];
				maps[fileIndex][pos++] = (byte) width;
				maps[fileIndex][pos++] = (byte) height;
				for (int j = 0; j < dataSize; j++) {
					int b = readByte();
					maps[fileIndex][pos++] = (byte) (b >> 4 & 0xf);
					maps[fileIndex][pos++] = (byte) (b & 0xf);
				}
			} else {
				try {
					skipBytes(dataStream, dataSize);
				} catch (Exception e) {
				}
			}
		}
		closeStream();
		currentMap = maps[levelMap];
		mapWidth = currentMap[0];
		mapHeight = currentMap[1];
		// Each theme owns 90 bytes of tileInfo.
		themeOffset = levelTheme * 90;
		int tilesW = maps[levelMap][0] & 0xff;
		int tilesH = maps[levelMap][1] & 0xff;
		// For a map 10 wide and 8 high, the extents are 18 * 22 = 396 across and 18 * 11 + 65 =
		// 263 down.
		mapExtentX = (tilesH * isoAxisX[0] - tilesW * isoAxisY[0]) * 44 >> 8;
		mapExtentY = ((tilesH * isoAxisX[1] + tilesW * isoAxisY[1]) * 22 >> 8) + 65;
		// The camera keeps the view inside the map's pixel extent under these names.
		isoOriginX = mapExtentX;
		isoOriginY = mapExtentY;
	}

	/**
	 * Builds the tile sheet holding the frames of every tile type used by the current map.
	 */
	public static Sprite buildTileSheet(int index, boolean perspective) {
		// Passing true to readRecord closes the shared stream after record 71 is read.
		Sprite sprite = new Sprite(readRecord(71, true), 0);
		usedTiles = new byte[16];
		int cells = mapWidth * mapHeight;
		// Cell values 1 to 15 are tile types and 0 is empty. A type is marked at index value - 1,
		// and only types whose frame in the theme's triple is not 255 get a region.
		for (int j = 0; j < cells; j++) {
			int tile;
			if ((tile = currentMap[j + 2] & 0xf) > 0) {
				tile--;
				usedTiles[tile] = 1;
			}
		}
		for (int j = 0; j < 15; j++) {
			int frame;
			if (usedTiles[j] != 0 && (frame = tileInfo[themeOffset + j * 3] & 0xff) != 255) {
				sprite.addRegion(0, frame, frame, -1, 0);
			}
		}
		usedTiles = null;
		sprite.build();
		return sprite;
	}

	/**
	 * Scrolls the view near the screen edges, redraws the world buffer when needed
	 * and copies it to the screen.
	 */
	public static void drawWorld(Graphics g) {
		// The player's position and the scroll are in 1/16 pixels, so >> 4 gives screen pixels.
		if (checkEdges == 1) {
			checkEdges = 0;
			int px = Actor.player.gridPosX + scrollX >> 4;
			int py = Actor.player.gridPosY + scrollY >> 4;
			// Edge mode 0 starts an automatic scroll when the player reaches x ≤ 60 or ≥ 180, or y
			// ≤ 104 or ≥ 240. The step is ±1120 (70 pixels) sideways or ±1440 (90 pixels)
			// vertically, and only one direction starts per check. Otherwise, including while a
			// scroll is already running, autoScroll clears once inputDir is -1.
			if (edgeMode == 0) {
				if (px <= 60 && autoScroll == 0) {
					scrollStepX = 1120;
					autoScroll = 1;
				} else if (px >= 180 && autoScroll == 0) {
					scrollStepX = -1120;
					autoScroll = 1;
				} else if (py <= 104 && autoScroll == 0) {
					scrollStepY = 1440;
					autoScroll = 1;
				} else if (py >= 240 && autoScroll == 0) {
					scrollStepY = -1440;
					autoScroll = 1;
				} else if (inputDir == -1) {
					autoScroll = 0;
				}
			} else if (px <= 0 && autoScroll == 0) {
				scrollStepX = 1120;
				autoScroll = 1;
				edgeMode = 0;
			} else if (px >= 240 && autoScroll == 0) {
				scrollStepX = -1120;
				autoScroll = 1;
				edgeMode = 0;
			} else if (py <= 24 && autoScroll == 0) {
				scrollStepY = 1440;
				autoScroll = 1;
				edgeMode = 0;
			} else if (py >= 320 && autoScroll == 0) {
				scrollStepY = -1440;
				autoScroll = 1;
				edgeMode = 0;
			} else if (inputDir == -1) {
				autoScroll = 0;
			}
		}
		if (autoScroll == 1 || cameraMoving == 1 || forceCamera) {
			CameraController.updateCamera();
		}
		// scrollX is the camera position in negative 1/16 pixels, so viewX is the world x at the
		// view's left edge.
		viewX = -(scrollX >> 4);
		viewY = -(scrollY >> 4);
		worldX = viewX + levelOrigins[levelIndex << 1];
		// With screenTop at 24 the - 24 cancels, so worldY is viewY plus the level's y origin.
		worldY = viewY + screenTop + levelOrigins[(levelIndex << 1) + 1] - 24;
		// Sub-state 3 redraws the buffer every frame, even when the view has not moved.
		if (worldX != lastWorldX || worldY != lastWorldY || stateInfo[0] == 3) {
			worldDirty = true;
		}
		int width = worldBuffer.getWidth();
		int height = worldBuffer.getHeight();
		int offX;
		// The buffer is a wrapping window on the world: offX is viewX modulo its width, made
		// non-negative. With width 308 and viewX -20, -20 % 308 is -20, so offX is 288 and restX
		// is 20.
		if ((offX = viewX % width) < 0) {
			offX += width;
		}
		int offY;
		if ((offY = viewY % height) < 0) {
			offY += height;
		}
		int restX = width - offX;
		int restY = height - offY;
		// Each layer is drawn in four pieces, so the world point at the view's corner lands at
		// buffer position (offX, offY) and the rest wraps around the buffer's edges. lastWorldX/Y
		// are updated only when every piece draws without an exception.
		if (worldDirty) {
			try {
				// The buffer wraps around, so it is redrawn in four quadrants
				for (int layer = 0; layer < 2; layer++) {
					drawIsoView(worldBuffer.getGraphics(), layer, worldX, worldY, restX, restY, offX, offY);
					drawIsoView(worldBuffer.getGraphics(), layer, worldX + restX, worldY + restY, offX, offY, 0, 0);
					drawIsoView(worldBuffer.getGraphics(), layer, worldX, worldY + restY, restX, offY, offX, 0);
					drawIsoView(worldBuffer.getGraphics(), layer, worldX + restX, worldY, offX, restY, 0, offY);
				}
				lastWorldX = worldX;
				lastWorldY = worldY;
				worldDirty = false;
			} catch (Exception e) {
			}
		}
		if (needsClip) {
			setClipRect(g, 0, screenTop, viewWidth, viewHeight);
		}
		// The four copies undo the wrap: the buffer piece starting at (offX, offY) goes to the
		// screen's top left, and the other three pieces fill the screen's right and lower parts.
		drawBufferPart(g, 0, 0, offX, offY, restX, restY);
		drawBufferPart(g, 0, offY, offX, restY, restX, 0);
		drawBufferPart(g, offX, 0, restX, offY, 0, restY);
		drawBufferPart(g, offX, offY, restX, restY, 0, 0);
	}

	/**
	 * Copies one piece of the world buffer to the screen, trimming its width and height so the
	 * destination stays within the buffer's size. Empty pieces and negative sources draw nothing.
	 * A 100-pixel piece at destination x 250 of a 308-pixel buffer is trimmed to 58 pixels.
	 */
	private static void drawBufferPart(Graphics g, int srcX, int srcY, int width, int height, int destX, int destY) {
		if (destX + width >= worldBuffer.getWidth()) {
			width -= destX + width - worldBuffer.getWidth();
		}
		if (destY + height >= worldBuffer.getHeight()) {
			height -= destY + height - worldBuffer.getHeight();
		}
		if (width > 0 && height > 0 && srcX >= 0 && srcY >= 0) {
			g.drawRegion(worldBuffer, srcX, srcY, width, height, 0, destX, destY, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws one layer of the isometric world into a region of the buffer.
	 * Layer 0 draws the ground tiles, layer 1 the visible actors.
	 */
	private static void drawIsoView(Graphics g, int layer, int camX, int camY,
									int w, int h, int imgX, int imgY) {
		// The clip is also stored for drawClippedImage, which tests each image against it before
		// drawing.
		setClipRect(g, imgX, imgY, w, h);
		GameState.clipX = imgX;
		GameState.clipY = imgY;
		GameState.clipW = w;
		GameState.clipH = h;
		// The search area grows 44 pixels right and 182 pixels down, so tiles below and right of
		// the region, whose images are drawn upward from their base, still reach into it.
		if (layer < 3) {
			h += 182;
			w += 44;
		}
		int spanX = w;
		int spanY = h;
		// At least one tile width and one tile height are searched, even for a narrow strip.
		if (spanX < 44) {
			spanX = 44;
		}
		if (spanY < 22) {
			spanY = 22;
		}
		if (layer == 0) {
			g.setColor(786504);
			g.fillRect(imgX, imgY, w, h);
		}
		if (layer == 1) {
			// Actor bounds are in 1/16 pixels. This offset turns world pixels into this region's
			// buffer coordinates.
			actorOffsetX = imgX - camX + levelOrigins[levelIndex << 1];
			actorOffsetY = imgY - camY + screenTop + levelOrigins[(levelIndex << 1) + 1] - 24;
			sortSprites();
			for (int n = 0; n < stateInfo[2]; n++) {
				Actor actor;
				int[] bounds;
				// An actor is painted only if it is kind 1, its status is not 1, its category is
				// not 6 (and is 0 during sub-state 2), and its bounds meet the buffer. Actors are
				// painted in the depth order sortSprites has just built.
				if ((actor = actors[entityOrder[sortedOrder[n]]]).kind == 1 && actor.status != 1
						&& (stateInfo[0] != 2 || actor.category == 0) && actor.category != 6
						&& Actor.inRectangle(((bounds = actor.getBounds())[0] >> 4) + actorOffsetX,
						(bounds[1] >> 4) + actorOffsetY, (bounds[2] >> 4) + actorOffsetX,
						(bounds[3] >> 4) + actorOffsetY, 0, 0, worldBuffer.getWidth(), worldBuffer.getHeight())) {
					actor.paint(g);
				}
			}
			return;
		}
		// Map the corners of the region to tile coordinates
		toIsoCoords(camX, camY, cornerTopLeft);
		toIsoCoords(camX + spanX, camY, cornerTopRight);
		toIsoCoords(camX + spanX, camY + spanY, cornerBottomRight);
		toIsoCoords(camX, camY + spanY, cornerBottomLeft);
		// The >> 8 drops the 8.8 fraction, leaving whole tile columns and rows.
		cornerTopLeft[0] = cornerTopLeft[0] >> 8;
		cornerTopLeft[1] = cornerTopLeft[1] >> 8;
		cornerTopRight[0] = cornerTopRight[0] >> 8;
		cornerTopRight[1] = cornerTopRight[1] >> 8;
		cornerBottomRight[0] = cornerBottomRight[0] >> 8;
		cornerBottomRight[1] = cornerBottomRight[1] >> 8;
		cornerBottomLeft[0] = cornerBottomLeft[0] >> 8;
		cornerBottomLeft[1] = cornerBottomLeft[1] >> 8;
		// Rows run from the top-right corner, which has the lowest row, to the bottom-left corner,
		// which has the highest. Each slope is the column change per row along one edge of the
		// screen region, in 8.8 fixed point.
		int rows = cornerBottomLeft[1] - cornerTopRight[1] + 1;
		int slopeTop = (cornerTopLeft[0] - cornerTopRight[0] << 8) / (cornerTopLeft[1] - cornerTopRight[1]);
		int slopeRight = (cornerBottomRight[0] - cornerTopRight[0] << 8) / (cornerBottomRight[1] - cornerTopRight[1]);
		int slopeLeft = (cornerBottomLeft[0] - cornerTopLeft[0] << 8) / (cornerBottomLeft[1] - cornerTopLeft[1]);
		int slopeBottom = (cornerBottomLeft[0] - cornerBottomRight[0] << 8) / (cornerBottomLeft[1] - cornerBottomRight[1]);
		// Column span of every tile row inside the region, in 8.8 fixed point
		for (int r = 0; r < rows; r++) {
			int row;
			// The right end of a row follows the top-right to bottom-right edge, and below the
			// bottom-right corner's row it follows the bottom edge. The left end follows the top
			// edge down to the top-left corner's row, and then the left edge.
			if ((row = r + cornerTopRight[1]) < cornerBottomRight[1]) {
				rowRight[r] = (cornerTopRight[0] << 8) + (row - cornerTopRight[1]) * slopeRight;
			} else {
				rowRight[r] = (cornerBottomRight[0] << 8) + (row - cornerBottomRight[1]) * slopeBottom;
			}
			if (row < cornerTopLeft[1]) {
				rowLeft[r] = (cornerTopRight[0] << 8) + (row - cornerTopRight[1]) * slopeTop;
			} else {
				rowLeft[r] = (cornerTopLeft[0] << 8) + (row - cornerTopLeft[1]) * slopeLeft;
			}
		}
		byte[] map = currentMap;
		// The map's screen origin: x is half the map height in tile widths, and y is 54 pixels
		// down, the same 54 that toIsoCoords subtracts as 13824 (54 << 8).
		int halfMapWidth = mapHeight * 44 / 2;
		int baseX = halfMapWidth + (imgX - camX - 22);
		int baseY = 54 + (imgY - camY + 22);
		Image[][] images = null;
		if (layer == 0) {
			images = tileSprite.parts;
		}
		// Ground is drawn in two passes, so tile type 4 (index 3) lies under all other tiles.
		// Other layers use one pass.
		for (int pass = 0; pass < 2 && (pass == 0 || layer == 0); pass++) {
			for (int r = 0; r < rows; r++) {
				int row;
				if ((row = cornerTopRight[1] + r) >= 0 && row < mapHeight) {
					// One extra column on each side covers tiles that are cut by the row's
					// fixed-point ends.
					int colFrom = (rowLeft[r] >> 8) - 1;
					int colTo = (rowRight[r] >> 8) + 1;
					int rowBase = 2 + row * mapWidth;
					for (int col = colFrom; col <= colTo; col++) {
						int tile;
						if (col >= 0 && col < mapWidth && layer <= 2 && (tile = map[rowBase + col] & 0xf) > 0) {
							// Diamond placement: a cell sits (col - row) * 22 pixels right and
							// (col + row) * 11 pixels down from the origin. Column 3, row 1 lands
							// 44 right and 44 down.
							int x = baseX + ((col - row) * 44 >> 1);
							int y = baseY + ((col + row) * 22 >> 1);
							int shiftTile;
							if (layer == 0) {
								shiftTile = tile;
							} else {
								shiftTile = currentMap[rowBase + col] & 0xf;
							}
							// A type whose tileShift entry is 1 is drawn half a tile (22 pixels)
							// to the right.
							if (shiftTile > 0 && tileShift[shiftTile - 1] == 1) {
								x += 22;
							}
							tile--;
							if (layer == 0) {
								int frame;
								if ((tile == 3 && pass == 0 || tile != 3 && pass > 0) && (frame = groundFrames[tile] & 0xff) != 255) {
									Image image = images[0][frame];
									// The image's bottom is placed at the cell's y, so tall tiles
									// rise above the cell.
									drawClippedImage(g, image, x, y - image.getHeight(), 20);
									// A type-4 tile also draws a copy 22 pixels right unless its
									// right and upper neighbours are both type 4. Row 0 and the
									// last column always draw the copy, and these checks keep the
									// neighbour reads inside the map.
									if (tile == 3 && (row < 1 || col >= mapWidth - 1 || tile + 1 != (map[rowBase + col + 1] & 0xf)
											|| tile + 1 != (map[rowBase + col - mapWidth] & 0xf))) {
										drawClippedImage(g, image, x + 22, y - image.getHeight(), 20);
									}
									int nextTile;
									// In the second pass, a tile whose theme triple has 2 in its
									// third byte, next to a right neighbour with 1 there, draws
									// its image again half a tile right and 11 pixels down.
									if (pass > 0 && (tileInfo[themeOffset + tile * 3 + 2] & 0xff) == 2 && col < mapWidth - 1
											&& (nextTile = map[rowBase + col + 1] & 0xf) > 0
											&& (tileInfo[themeOffset + (nextTile - 1) * 3 + 2] & 0xff) == 1) {
										drawClippedImage(g, image, x + 22, y - image.getHeight() + 11, 20);
									}
								}
							} else {
								int frame;
								if (layer == 1 && (frame = objectFrames[tile] & 0xff) != 255) {
									Image image = images[objectSheets[tile] & 0xff][frame];
									drawClippedImage(g, image, x, y - image.getHeight() - objectOffsets[tile], 20);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Draws the image only if it overlaps the current clip region.
	 */
	private static void drawClippedImage(Graphics g, Image img, int dx, int dy, int anchor) {
		// The image is drawn from its top-left corner. An image that only touches the clip's left
		// or top edge still counts as overlapping.
		int imgW = img.getWidth();
		int imgH = img.getHeight();
		int left = GameState.clipX;
		int top = GameState.clipY;
		int right = GameState.clipX + clipW;
		int bottom = GameState.clipY + clipH;
		if (dx < right && dx + imgW >= left && dy < bottom && dy + imgH >= top) {
			g.drawImage(img, dx, dy, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Transforms screen coordinates into tile coordinates (8.8 fixed point).
	 *
	 * @param x  - the screen x coord.
	 * @param y  - the screen y coord.
	 * @param xy - array that receives the tile column and row.
	 */
	private static void toIsoCoords(int x, int y, int[] xy) {
		// This inverts the tile placement in drawIsoView. With mapHeight 8 the origin x is 176.
		// Screen point (220, 76) is 44 right of and 22 below the origin, which gives column 1 + 1
		// = 2 and row 1 - 1 = 0, each times 256.
		int originX = mapHeight * 44 / 2 << 8;
		int fx = x << 8;
		int fy = y << 8;
		xy[0] = (fx - originX) / 44 + (fy - 13824) / 22;
		xy[1] = (fy - 13824) / 22 - (fx - originX) / 44;
	}

	/**
	 * Removes one entity of the current level.
	 *
	 * @param group - position in the entity list
	 */
	static void releaseGroup(int group) {
		// Entity message 23 goes to the actor before it is dropped, and a kind-3 actor is also put
		// back into state 0. The slot is emptied in either case.
		entityActive[group] = false;
		Actor actor;
		if ((actor = entityActors[group]) != null) {
			actor.onMessage(23, -1, -1);
			if (actor.kind == 3) {
				actor.setState(0);
			}
		}
		entityActors[group] = null;
		entitySlots[group] = null;
	}

	/**
	 * Removes, hides or shows the entities of a group.
	 *
	 * @param index  group id
	 * @param action 0 removes, 1 hides, 2 shows
	 * @return whether the group was found
	 */
	static boolean applyGroup(int index, int action) {
		// Groups are found by id in a linear scan, and the first match wins.
		for (int p = 0; p < groupCount; p++) {
			if (groupIds[p] == index) {
				int group = p;
				// The key packs the level above bit 8 and the group's position plus one, so it is
				// never 0, the value that marks free slots. Level 2, group 4 gives 512 + 5 = 517.
				int groupKey = (levelIndex << 8) + group + 1;
				groupVisited = false;
				for (int i = 0; i < 128 && visitedGroups[i] != 0 && !groupVisited; i++) {
					if (groupKey == visitedGroups[i]) {
						groupVisited = true;
					}
				}
				if (!groupVisited) {
					int m;
					// The key goes into the first free slot. When all 128 slots are used, it is
					// not recorded.
					for (m = 0; m < 128 && visitedGroups[m] != 0; m++) {
					}
					if (m < 128) {
						visitedGroups[m] = (short) groupKey;
					}
				}
				// A group's entities are consecutive, and the first one is at the sum of the
				// earlier groups' sizes. Sizes 3, 2 and 4 put group 2 at entities 5 to 8.
				// groupStart and groupSize stay set for stopLevel.
				int start = 0;
				for (int i = 0; i < group; i++) {
					start += groupSizes[i];
				}
				groupStart = start;
				groupSize = groupSizes[group];
				for (int j = 0; j < groupSize; j++) {
					switch (action) {
						case 0:
							releaseGroup(groupStart + j);
							break;
						case 1:
							entityActive[groupStart + j] = false;
							break;
						case 2:
							entityActive[groupStart + j] = true;
							break;
						default:
							break;
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Clears flag 2 on every entity of the group. When those entities' scripts end, loadPending
	 * then releases them instead of loading them again.
	 */
	static boolean unlockGroup(int index) {
		for (int p = 0; p < groupCount; p++) {
			if (groupIds[p] == index) {
				int group = p;
				int start = 0;
				for (int i = 0; i < group; i++) {
					start += groupSizes[i];
				}
				for (int j = 0; j < groupSizes[group]; j++) {
					entityFlags[start + j] &= ~2;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Enters a group: remembers it as visited and loads its entities.
	 *
	 * @param groupId - group id
	 */
	static boolean enterGroup(int groupId) {
		// Shows screen 2 and records the group as visited, unless forceVisited was set (it is
		// consumed here). It then clears the follow and lock targets and the tile position, and
		// loads each of the group's entities with flag false. groupStart and groupSize stay set
		// for stopLevel.
		for (int p = 0; p < groupCount; p++) {
			if (groupIds[p] == groupId) {
				int index = p;
				GameHud.setScreen(2);
				if (forceVisited) {
					groupVisited = true;
					forceVisited = false;
				} else {
					groupVisited = false;
				}
				int groupKey = (levelIndex << 8) + index + 1;
				for (int i = 0; i < 128 && visitedGroups[i] != 0 && !groupVisited; i++) {
					if (groupKey == visitedGroups[i]) {
						groupVisited = true;
					}
				}
				if (!groupVisited) {
					int i;
					for (i = 0; i < 128 && visitedGroups[i] != 0; i++) {
					}
					if (i < 128) {
						visitedGroups[i] = (short) groupKey;
					}
				}
				if (followActor == null) {
					followActor = Actor.player;
				}
				followActor = null;
				lockedActor = null;
				Actor.tilePosX = 0;
				Actor.tilePosY = 0;
				int start = 0;
				for (int i = 0; i < index; i++) {
					start += groupSizes[i];
				}
				groupStart = start;
				groupSize = groupSizes[index];
				for (int k = 0; k < groupSize; k++) {
					CameraController.loadEntity(groupStart + k, false);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Loads the entities of a group with the given flag.
	 */
	static void setGroupFlag(int groupId, boolean append) {
		// Loads every entity of the group with the given flag, without touching groupStart,
		// groupSize or the visited list.
		for (int p = 0; p < groupCount; p++) {
			if (groupIds[p] == groupId) {
				boolean flag = append;
				int index = p;
				int start = 0;
				for (int i = 0; i < index; i++) {
					start += groupSizes[i];
				}
				for (int j = 0; j < groupSizes[index]; j++) {
					CameraController.loadEntity(start + j, flag);
				}
				return;
			}
		}
	}

	/**
	 * Leaves the current group, removing its entities.
	 */
	static void stopLevel() {
		// Message 23 goes to the player first. Screen 3 is shown once the entities are released.
		Actor.player.onMessage(23, -1, -1);
		// The range released is the one set by the last enterGroup or applyGroup call.
		for (int i = 0; i < groupSize; i++) {
			releaseGroup(groupStart + i);
		}
		GameHud.setScreen(3);
	}

    static byte[] scriptBytes;
    static int[] waitTicks;
    static int[] prevScriptPos;
    /**
     * Per-entity script state. scriptPos is the next step's offset in scriptBytes, or -1 once the
     * script has ended. waitTicks counts calls since the start, scriptEnds holds the end offset,
     * prevScriptPos the step last run, and scriptStepX/Y the per-tick movement toward the next
     * step's target.
     */
    static int[] scriptPos;
    static int[] scriptEnds;
    static int[] scriptStepX;
    static int[] scriptStepY;
    static Actor[] actorPool;
    static Actor[] actorQueue;
    static Actor focusEntity;
    static int focusOffsetX;
    static int focusOffsetY;
    /**
     * The list that opcodes 83 to 85 fill and draw from.
     */
    private static int[] pickList;
    private static int musicId;
    public static int[][] tileRows;
    public static int[][] tileCols;

    // Advances the script of the given slot by one tick; returns true once that script has ended.
    private static boolean runScript(int index) {
        if (scriptPos[index] == -1) {
            return true;
        }
        waitTicks[index]++;
        // Each step starts with the absolute tick it runs on, as a 16-bit little-endian value,
        // then a byte with the operation count. Every operation is an opcode byte followed by its
        // little-endian 16-bit arguments. waitTicks is not reset between steps, so a step at tick
        // 40 after one at tick 10 waits 30 more calls.
        short target = (short) ((scriptBytes[scriptPos[index] + 1] & 0xff) << 8 | scriptBytes[scriptPos[index]] & 0xff);
        if (waitTicks[index] == target) {
            int pos = scriptPos[index] + 2;
            int count = scriptBytes[pos++] & 0xff;
            for (int op = 0; op < count; op++) {
                int opcode;
                switch (opcode = scriptBytes[pos++] & 0xff) {
                    case 11: {
                        short x = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short y = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        // Camera moves act only in sub-state 2. The camera offsets are negative
                        // 1/16 pixels, so x 100 becomes -1600. Setting a target drops any entity
                        // the camera was following.
                        if (GameState.gameState[0] == 2) {
                            GameState.targetX = -(x << 4);
                            GameState.targetY = -(y << 4);
                            GameState.focusEntity = null;
                        }
                        break;
                    }
                    case 12: {
                        short x = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short y = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        if (GameState.gameState[0] == 2) {
                            // Centres the view on x, y. With the 240 by 272 view, point (300, 200)
                            // puts the left edge at 180 and the top edge at 64.
                            int left = x - GameState.screenWidth / 2;
                            int top = y - GameState.viewHeight / 2;
                            GameState.targetX = -(left << 4);
                            GameState.targetY = -(top << 4);
                            GameState.focusEntity = null;
                        }
                        break;
                    }
                    case 13: {
                        // The first byte is skipped. The two words are the offset kept from the
                        // followed entity, which tryLoadAll applies.
                        pos++;
                        GameState.focusOffsetX = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        GameState.focusOffsetY = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        break;
                    }
                    case 21: {
                        short x = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short y = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        GameState.actorPool[index].posX = x << 4;
                        GameState.actorPool[index].posY = y << 4;
                        break;
                    }
                    case 22: {
                        int animation = scriptBytes[pos++] & 0xff;
                        if (GameState.actorPool[index].kind == 4) {
                            GameState.actorPool[index].params[28] = 3;
                        }
                        GameState.actorPool[index].setAnimation(animation);
                        break;
                    }
                    case 23: {
                        int mask = (scriptBytes[pos + 3] & 0xff) << 24 | (scriptBytes[pos + 2] & 0xff) << 16 | (scriptBytes[pos + 1] & 0xff) << 8
                                | scriptBytes[pos] & 0xff;
                        pos += 4;
                        // Mask bit 0x800000 freezes the actor instead of being set as a flag.
                        // Opcode 24 thaws it the same way.
                        if ((mask & 0x800000) != 0) {
                            GameState.actorPool[index].frozen = true;
                            break;
                        }
                        GameState.actorPool[index].flags |= mask;
                        break;
                    }
                    case 24: {
                        int mask = (scriptBytes[pos + 3] & 0xff) << 24 | (scriptBytes[pos + 2] & 0xff) << 16 | (scriptBytes[pos + 1] & 0xff) << 8
                                | scriptBytes[pos] & 0xff;
                        pos += 4;
                        if ((mask & 0x800000) != 0) {
                            GameState.actorPool[index].frozen = false;
                            break;
                        }
                        GameState.actorPool[index].flags &= ~mask;
                        break;
                    }
                    case 31: {
                        // These opcodes only skip their arguments: four bytes here, two bytes in
                        // opcode 32.
                        pos += 2;
                        pos += 2;
                        break;
                    }
                    case 32: {
                        pos += 2;
                        break;
                    }
                    case 34: {
                        short spriteId = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short message = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.notifyEntity(spriteId, message, -1, -1);
                        break;
                    }
                    case 35: {
                        short spriteId = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short message = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short param1 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.notifyEntity(spriteId, message, param1, -1);
                        break;
                    }
                    case 36: {
                        short spriteId = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short message = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short param1 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short param2 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.notifyEntity(spriteId, message, param1, param2);
                        break;
                    }
                    case 37: {
                        short arg1 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(arg1, -1, -1, -1, -1);
                        break;
                    }
                    case 38: {
                        short arg1 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(arg1, arg2, -1, -1, -1);
                        break;
                    }
                    case 39: {
                        short arg1 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(arg1, arg2, arg3, -1, -1);
                        break;
                    }
                    case 41: {
                        short x = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short y = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        GameState.actorQueue[index].posX = x << 4;
                        GameState.actorQueue[index].posY = y << 4;
                        break;
                    }
                    case 42: {
                        int animation = scriptBytes[pos++] & 0xff;
                        GameState.actorQueue[index].setAnimation(animation);
                        break;
                    }
                    case 43: {
                        int mask = (scriptBytes[pos + 3] & 0xff) << 24 | (scriptBytes[pos + 2] & 0xff) << 16 | (scriptBytes[pos + 1] & 0xff) << 8
                                | scriptBytes[pos] & 0xff;
                        pos += 4;
                        if ((mask & 0x800000) != 0) {
                            GameState.actorQueue[index].frozen = true;
                            break;
                        }
                        GameState.actorQueue[index].flags |= mask;
                        break;
                    }
                    case 44: {
                        int mask = (scriptBytes[pos + 3] & 0xff) << 24 | (scriptBytes[pos + 2] & 0xff) << 16 | (scriptBytes[pos + 1] & 0xff) << 8
                                | scriptBytes[pos] & 0xff;
                        pos += 4;
                        if ((mask & 0x800000) != 0) {
                            GameState.actorQueue[index].frozen = false;
                            break;
                        }
                        GameState.actorQueue[index].flags &= ~mask;
                        break;
                    }
                    case 50: {
                        short arg1 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg4 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(arg1, arg2, arg3, arg4, -1);
                        break;
                    }
                    case 51: {
                        short arg1 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(139, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 52: {
                        short arg1 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(130, arg1, -1, -1, -1);
                        break;
                    }
                    case 53: {
                        short arg1 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg4 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(180, arg4, -1, -1, -1);
                        CameraController.dispatch(133, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 54: {
                        short arg1 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(180, arg3, -1, -1, -1);
                        CameraController.dispatch(133, -1, arg1, arg2, -1);
                        break;
                    }
                    case 55: {
                        short arg1 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(132, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 56:
                        CameraController.dispatch(134, -1, -1, -1, -1);
                        break;
                    case 57: {
                        short arg1 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(152, arg1, -1, -1, -1);
                        break;
                    }
                    case 60:
                        CameraController.dispatch(108, -1, -1, -1, -1);
                        break;
                    case 65: {
                        short arg1 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(199, arg1, -1, -1, -1);
                        break;
                    }
                    case 66: {
                        short arg1 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(181, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 67: {
                        short arg1 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(186, arg1, arg2, -1, -1);
                        break;
                    }
                    case 68: {
                        short state = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        GameState.playerState = state;
                        break;
                    }
                    case 69: {
                        short arg1 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(189, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 70: {
                        short arg1 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(190, arg1, arg2, -1, -1);
                        break;
                    }
                    case 71: {
                        short arg1 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(191, arg1, -1, -1, -1);
                        break;
                    }
                    case 72:
                        CameraController.dispatch(192, -1, -1, -1, -1);
                        break;
                    case 73: {
                        short arg1 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(138, arg1, -1, -1, -1);
                        break;
                    }
                    case 74: {
                        short arg1 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(194, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 75: {
                        short arg1 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(195, arg1, -1, -1, -1);
                        break;
                    }
                    case 76: {
                        short arg1 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(196, arg1, -1, -1, -1);
                        break;
                    }
                    case 77:
                        CameraController.dispatch(197, -1, -1, -1, -1);
                        break;
                    case 78: {
                        short arg1 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(143, arg1, arg2, -1, -1);
                        break;
                    }
                    case 79: {
                        short arg1 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(151, arg1, arg2, -1, -1);
                        break;
                    }
                    case 80: {
                        short arg1 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(168, arg1, arg2, -1, -1);
                        break;
                    }
                    case 81: {
                        short arg1 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        Actor actor = findActorByCode(arg1);
                        // The actor is found by its code in params[14]. Argument 0 sets its
                        // params[28] to 3, and any other value sets it to 0.
                        if (arg2 == 0) {
                            actor.params[28] = 3;
                        } else {
                            actor.params[28] = 0;
                        }
                        break;
                    }
                    case 83: {
                        short capacity = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        GameState.pickList = null;
                        System.gc();
                        // The old list is dropped and collected before the new one of the given
                        // capacity is created. The fill count restarts at 0.
                        GameState.pickList = new int[capacity];
                        GameState.pendingCount = 0;
                        break;
                    }
                    case 84: {
                        short entry = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        // Entries past the capacity are dropped.
                        if (GameState.pendingCount < GameState.pickList.length) {
                            GameState.pickList[GameState.pendingCount] = entry;
                            GameState.pendingCount++;
                        }
                        break;
                    }
                    case 85: {
                        short arg1 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        // Picks a random entry among the first pendingCount, and the mask keeps
                        // the remainder non-negative. The chosen entry becomes the second argument
                        // of command 133, which is sent after command 180 with the third argument.
                        int pick = (GameState.random.nextInt() & 0x7fffffff) % GameState.pendingCount;
                        int entry = GameState.pickList[pick];
                        CameraController.dispatch(180, arg3, -1, -1, -1);
                        CameraController.dispatch(133, arg1, entry, arg2, -1);
                        break;
                    }
                    case 86: {
                        short arg1 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        // Counts below 1 become 1 and are passed as count - 1, after sound 2 is
                        // played.
                        if (arg1 < 1) {
                            arg1 = 1;
                        }
                        playSound(2);
                        CameraController.dispatch(133, -3, arg1 - 1, -1, -1);
                        break;
                    }
                    case 87: {
                        short arg1 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(216, arg1, -1, -1, -1);
                        break;
                    }
                    case 88: {
                        short music = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        GameState.musicId = music;
                        break;
                    }
                    case 99: {
                        short id = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short colourRow = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short body = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short bodyColour = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short hair = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short hairColour = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short lower = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short lowerColour = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        // A negative id means the player. For the player, the hair and lower-body
                        // changes are also saved into gameData 4 to 7, while the colour-row and
                        // body changes apply only with a positive id.
                        Actor actor = id < 0 ? Actor.player : findActorByCode(id);
                        if (colourRow > -1 && id > 0) {
                            actor.params[1] = colourRow;
                        }
                        if (bodyColour > -1 && id > 0) {
                            actor.params[3] = bodyColour;
                        }
                        if (body > -1 && id > 0) {
                            // Each part sets one bit per look in three 32-bit masks, where bit =
                            // colour + colour row * 16. Row 2, colour 5 gives bit 37, which is bit
                            // 5 of maskMid. The sprite slot depends on params[0]: body + 36 or
                            // body + 60.
                            int slot = actor.params[0] == 0 ? body + 36 : body + 60;
                            actor.params[2] = body;
                            int bit;
                            if ((bit = actor.params[3] + (actor.params[1] << 4)) < 32) {
                                Actor.maskLow[slot] |= 1 << bit;
                            } else if (bit < 64) {
                                Actor.maskMid[slot] |= 1 << (bit - 32);
                            } else {
                                Actor.maskHigh[slot] |= 1 << (bit - 64);
                            }
                            // A slot's sprite is rebuilt the first time it is needed.
                            if (!Actor.loaded[slot]) {
                                Actor.loaded[slot] = true;
                                Actor.reloadSprite(slot);
                            }
                        }
                        // params[5] is written before the hair block because that block reads
                        // params[5] to pick its bit. lowerColour is handled before lower for the same
                        // reason.
                        if (hairColour > -1) {
                            actor.params[5] = hairColour;
                            if (id < 0) {
                                GameState.gameData[5] = (byte) hairColour;
                            }
                        }
                        if (hair > -1) {
                            // tileOffsetsA and tileOffsetsB hold pairs, so entry hair uses index
                            // hair*2 for the first slot and hair*2+1 for the second.
                            int firstSlot = actor.params[0] == 0 ? 42 + GameState.tileOffsetsA[hair << 1] : 65 + GameState.tileOffsetsB[hair << 1];
                            int secondSlot = actor.params[0] == 0 ? 48 + GameState.tileOffsetsA[(hair << 1) + 1]
                                    : 70 + GameState.tileOffsetsB[(hair << 1) + 1];
                            actor.params[4] = hair;
                            if (id < 0) {
                                GameState.gameData[4] = (byte) hair;
                            }
                            int firstBit;
                            if ((firstBit = actor.params[5] + (actor.params[1] << 4)) < 32) {
                                Actor.maskLow[firstSlot] |= 1 << firstBit;
                            } else if (firstBit < 64) {
                                Actor.maskMid[firstSlot] |= 1 << (firstBit - 32);
                            } else {
                                Actor.maskHigh[firstSlot] |= 1 << (firstBit - 64);
                            }
                            int secondBit;
                            // secondBit is computed the same way as firstBit, so both slots get the same bit.
                            if ((secondBit = actor.params[5] + (actor.params[1] << 4)) < 32) {
                                Actor.maskLow[secondSlot] |= 1 << secondBit;
                            } else if (secondBit < 64) {
                                Actor.maskMid[secondSlot] |= 1 << (secondBit - 32);
                            } else {
                                Actor.maskHigh[secondSlot] |= 1 << (secondBit - 64);
                            }
                            if (!Actor.loaded[firstSlot]) {
                                Actor.loaded[firstSlot] = true;
                                Actor.reloadSprite(firstSlot);
                            }
                            if (!Actor.loaded[secondSlot]) {
                                Actor.loaded[secondSlot] = true;
                                Actor.reloadSprite(secondSlot);
                            }
                            // The tile's row and column come from the same bit: bit / 16 is the
                            // colour row and bit % 16 the colour.
                            Actor.sprites[firstSlot].applyTiles(firstBit, GameState.tileRows[firstBit / 16], GameState.tileCols[firstBit % 16]);
                            Actor.sprites[secondSlot].applyTiles(secondBit, GameState.tileRows[secondBit / 16], GameState.tileCols[secondBit % 16]);
                        }
                        if (lowerColour > -1) {
                            actor.params[7] = lowerColour;
                            if (id < 0) {
                                GameState.gameData[7] = (byte) lowerColour;
                            }
                        }
                        if (lower > -1) {
                            int slot = actor.params[0] == 0 ? lower + 54 : lower + 75;
                            actor.params[6] = lower;
                            if (id < 0) {
                                GameState.gameData[6] = (byte) lower;
                            }
                            int bit;
                            if ((bit = actor.params[7] + (actor.params[1] << 4)) < 32) {
                                Actor.maskLow[slot] |= 1 << bit;
                            } else if (bit < 64) {
                                Actor.maskMid[slot] |= 1 << (bit - 32);
                            } else {
                                Actor.maskHigh[slot] |= 1 << (bit - 64);
                            }
                            if (!Actor.loaded[slot]) {
                                Actor.loaded[slot] = true;
                                Actor.reloadSprite(slot);
                            }
                            Actor.sprites[slot].applyTiles(bit, GameState.tileRows[bit / 16], GameState.tileCols[bit % 16]);
                        }
                        // Drops the shared stream, so the next readRecord opens its file again
                        // from the start.
                        closeStream();
                        break;
                    }
                    case 100: {
                        short arg1 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(133, -2, arg1, arg2, -1);
                        break;
                    }
                    case 101: {
                        short arg1 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(133, -2, arg1, arg2, -1);
                        break;
                    }
                    case 102: {
                        short arg1 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(103, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 103: {
                        short arg1 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(106, arg1, -1, -1, -1);
                        break;
                    }
                    case 104: {
                        short arg1 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg4 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg5 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        GameState.playerStateAlt = arg5;
                        CameraController.dispatch(107, arg1, arg2, arg3, arg4);
                        break;
                    }
                    case 105: {
                        short arg1 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(110, arg1, arg2, -1, -1);
                        break;
                    }
                    case 106: {
                        short arg1 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(111, arg1, arg2, -1, -1);
                        break;
                    }
                    case 107: {
                        short arg1 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(112, arg1, -1, -1, -1);
                        break;
                    }
                    case 108: {
                        short arg1 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(113, arg1, -1, -1, -1);
                        break;
                    }
                    case 109: {
                        short arg1 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg4 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg5 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(110, arg1, arg2, -1, -1);
                        CameraController.dispatch(111, arg4, arg5, -1, -1);
                        CameraController.dispatch(113, arg3, -1, -1, -1);
                        break;
                    }
                    case 110: {
                        short arg1 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(114, arg1, arg2, -1, -1);
                        break;
                    }
                    case 111: {
                        short arg1 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg4 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        // Opcode 111 runs its command only while flags[0] is set; opcode 113 runs
                        // only while it is clear.
                        if (GameState.flags[0]) {
                            CameraController.dispatch(arg1, arg2, arg3, arg4, -1);
                        }
                        break;
                    }
                    case 112: {
                        short arg1 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(127, arg1, arg2, -1, -1);
                        break;
                    }
                    case 113: {
                        short arg1 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg4 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        if (!GameState.flags[0]) {
                            CameraController.dispatch(128, arg1, arg2, arg3, arg4);
                        }
                        break;
                    }
                    case 114: {
                        short arg1 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(109, arg1, -1, -1, -1);
                        break;
                    }
                    case 115: {
                        short arg1 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(117, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 116: {
                        short arg1 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(123, arg1, -1, -1, -1);
                        break;
                    }
                    case 117: {
                        short arg1 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(135, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 118: {
                        short arg1 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(125, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 119: {
                        short arg1 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(162, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 120:
                        CameraController.dispatch(163, -1, -1, -1, -1);
                        break;
                    case 121: {
                        short arg1 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(100, arg1, arg2, -1, -1);
                        break;
                    }
                    case 122: {
                        short arg1 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(118, arg1, arg2, -1, -1);
                        break;
                    }
                    case 123: {
                        short arg1 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(119, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 124: {
                        // A player state of 1 moves on to 2 before the command is sent.
                        if (GameState.playerState == 1) {
                            GameState.playerState = 2;
                        }
                        short arg1 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(120, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 125: {
                        short arg1 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(122, arg1, arg2, -1, -1);
                        break;
                    }
                    case 126: {
                        short arg1 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(165, arg1, arg2, -1, -1);
                        break;
                    }
                    case 127: {
                        short arg1 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(131, arg1, arg2, -1, -1);
                        break;
                    }
                    default:
                        break;
                }
            }
            // The step's moves are done, so per-tick motion stops until the next target is known.
            GameState.scriptStepX[index] = 0;
            GameState.scriptStepY[index] = 0;
            GameState.prevScriptPos[index] = GameState.scriptPos[index];
            // scriptEnds holds the end offset of this slot's script. Reaching or passing it marks
            // the script as finished with -1, and the next call then returns true at once.
            if (pos >= GameState.scriptEnds[index]) {
                GameState.scriptPos[index] = -1;
            } else {
                GameState.scriptPos[index] = pos;
                int waited = GameState.waitTicks[index];
                short operand = (short) ((scriptBytes[pos + 1] & 0xff) << 8 | scriptBytes[pos] & 0xff);
                // Entity types 1, 2 and 3 move the camera, an actorPool actor or an actorQueue
                // actor. When the next step starts with the matching move opcode, its target is
                // divided over the ticks left: a camera offset of -1600 moving toward x 150
                // (-2400) with 20 ticks left moves -40 per tick. The reads at pos + 3 to pos + 7
                // are the next step's first opcode and its two words.
                switch (entityTypes[index]) {
                    case 1:
                        // A camera that is following an entity is given no steps.
                        if (GameState.focusEntity == null) {
                            if (scriptBytes[pos + 3] == 11) {
                                int tx = (short) ((scriptBytes[pos + 4 + 1] & 0xff) << 8 | scriptBytes[pos + 4] & 0xff) << 4;
                                int ty = (short) ((scriptBytes[pos + 6 + 1] & 0xff) << 8 | scriptBytes[pos + 6] & 0xff) << 4;
                                GameState.scriptStepX[index] = (-tx - GameState.offsetX) / (operand - waited);
                                GameState.scriptStepY[index] = (-ty - GameState.offsetY) / (operand - waited);
                            } else if (scriptBytes[pos + 3] == 12) {
                                int tx = (short) ((scriptBytes[pos + 4 + 1] & 0xff) << 8 | scriptBytes[pos + 4] & 0xff) - GameState.screenWidth / 2 << 4;
                                int ty = (short) ((scriptBytes[pos + 6 + 1] & 0xff) << 8 | scriptBytes[pos + 6] & 0xff) - GameState.viewHeight / 2 << 4;
                                GameState.scriptStepX[index] = (-tx - GameState.offsetX) / (operand - waited);
                                GameState.scriptStepY[index] = (-ty - GameState.offsetY) / (operand - waited);
                            }
                        }
                        break;
                    case 2:
                        if (scriptBytes[pos + 3] == 21) {
                            int tx = (short) ((scriptBytes[pos + 4 + 1] & 0xff) << 8 | scriptBytes[pos + 4] & 0xff) << 4;
                            int ty = (short) ((scriptBytes[pos + 6 + 1] & 0xff) << 8 | scriptBytes[pos + 6] & 0xff) << 4;
                            GameState.scriptStepX[index] = (tx - GameState.actorPool[index].posX) / (operand - waited);
                            GameState.scriptStepY[index] = (ty - GameState.actorPool[index].posY) / (operand - waited);
                        }
                        break;
                    case 3:
                        if (scriptBytes[pos + 3] == 41) {
                            int tx = (short) ((scriptBytes[pos + 4 + 1] & 0xff) << 8 | scriptBytes[pos + 4] & 0xff) << 4;
                            int ty = (short) ((scriptBytes[pos + 6 + 1] & 0xff) << 8 | scriptBytes[pos + 6] & 0xff) << 4;
                            GameState.scriptStepX[index] = (tx - GameState.actorQueue[index].posX) / (operand - waited);
                            GameState.scriptStepY[index] = (ty - GameState.actorQueue[index].posY) / (operand - waited);
                        }
                        break;
                }
            }
        } else if ((entityFlags[index] & 1) != 0) {
            switch (entityTypes[index]) {
                case 1:
                    GameState.offsetX += scriptStepX[index];
                    GameState.offsetY += scriptStepY[index];
                    GameState.targetX = GameState.offsetX;
                    GameState.targetY = GameState.offsetY;
                    break;
                case 2:
                    GameState.actorPool[index].posX += scriptStepX[index];
                    GameState.actorPool[index].posY += scriptStepY[index];
                    break;
                case 3:
                    GameState.actorQueue[index].posX += scriptStepX[index];
                    GameState.actorQueue[index].posY += scriptStepY[index];
                    break;
            }
        }
        return false;
    }

    /**
     * findActorByCode turns these two codes into hintIndices[7] and hintIndices[1].
     */
    private static final int ID_SHOP = 998;
    private static final int ID_HOME = 999;
    /**
     * drawClippedText extends its clip 3 pixels above the line and 9 pixels beyond the line
     * height, and scrolls one pixel per 25 ms.
     */
    private static final int GLYPH_PAD_Y = 3;
    private static final int GLYPH_LINE_HEIGHT = 9;
    private static final int SCROLL_INTERVAL_MS = 25;
    static Actor currentRoom;
    private static byte[][] layers;
    private static byte[] bufferV;
    static byte[] cacheB;
    static byte[] cacheC;
    static byte[] cacheD;
    static byte[] cacheE;
    static byte[] cacheF;
    static byte[] cacheG;
    private static int lastDrawX = -10000;
    private static int lastDrawY = -10000;
    static int entityTotal;
    static int currentGroupSize;
    static int currentGroupStart;
    static boolean lockActive;
    public static byte[][] animFrames;
    public static int[] lookChoices;
    public static int turnState;
    public static int retryCount;
    public static int turnPhase;
    public static boolean isDemo;
    /**
     * Where loadLevelData's split left the low-attr entries. sortSprites sorts from this index on.
     */
    private static int partitionIndex;
    public static int[] scheduleFiredKeys;
    public static long[] scheduleFiredTimes;
    public static Graphics canvasGraphics;
    private static int[] levelOrder;
    public static byte[] codeBytes;
    public static Sprite textFont;
    public static Sprite portraitSprite;
    public static int keysPressed;
    public static boolean audioReady;
    private static long frameCooldown = 600L;
    private static long frameSpacing = 12L;
    /**
     * Timer and pixel offset of the scrolling text in drawClippedText. resetScroll clears both.
     */
    private static long lastBlinkTime;
    private static int blinkOffset;
    /**
     * Track of the current player, or -1 after stopAudio.
     */
    private static int currentTrack;
    /**
     * Ticks the scripts of the current group and reports whether all of them have ended; a single
     * running script makes the result false. When an entity is being followed, the camera offset
     * is set onto it, minus the script's focus offset.
     */
    private static boolean tryLoadAll()
    {
        GameHud.tickSprites();
        boolean allLoaded = true;
        for(int i = 0; i < currentGroupSize; ++i)
        {
            allLoaded &= runScript(currentGroupStart + i);
        }
        if(focusEntity != null)
        {
            offsetX = -focusEntity.posX - focusOffsetX;
            offsetY = -focusEntity.posY - focusOffsetY;
            targetX = offsetX;
            targetY = offsetY;
        }
        return allLoaded;
    }

    /**
     * Ticks every active entity outside the current group. When a script ends, an entity with flag
     * 2 is loaded again, and one without flag 2 is released.
     */
    static void loadPending()
    {
        for(int i = 0; i < entityTotal; ++i)
        {
            if(activeFlags[i] && (i < currentGroupStart || i >= currentGroupStart + currentGroupSize))
            {
                boolean loaded = runScript(i);
                if(loaded)
                {
                    if((entityFlags[i] & 2) != 0)
                    {
                        CameraController.loadEntity(i, true);
                    } else
                    {
                        releaseGroup(i);
                    }
                }
            }
        }
    }

    /**
     * With the lock on, pressing key 0 (flag 1) runs the group's scripts to their end in one call,
     * leaves the group and returns to screen 0. Otherwise one tick runs, and the group is left
     * once every script has ended.
     */
    static void processLoad()
    {
        if(lockActive && (keysPressed & 1) > 0)
        {
            while(!tryLoadAll())
            {}
            stopLevel();
            GameHud.tickSprites();
            GameHud.setScreen(0);
        } else
        {
            boolean done = tryLoadAll();
            if(done)
            {
                stopLevel();
            }
        }
    }

    static Actor findActorByCode(int id)
    {
        switch(id)
        {
            case ID_SHOP:
                id = hintIndices[7];
                break;
            case ID_HOME:
                id = hintIndices[1];
                break;
        }
        // Only the first gameState[32] entries of drawOrder are searched. The first match on
        // params[14] wins, and null means no actor has that code.
        for(int i = 0; i < gameState[32]; ++i)
        {
            if(objects[drawOrder[i]].params[14] == id)
            {
                return objects[drawOrder[i]];
            }
        }
        return null;
    }

    /**
     * Applies tile tileIdx (row tileIdx / 16, column tileIdx % 16) to the slot's sprite, first
     * marking the slot loaded and rebuilding the sprite if it was not loaded.
     */
    static void renderTile(int targetIdx, int tileIdx)
    {
        if(Actor.loaded[targetIdx])
        {
            Actor.sprites[targetIdx].setTiles(tileIdx, tileRows[tileIdx / 16], tileCols[tileIdx % 16]);
        } else
        {
            Actor.loaded[targetIdx] = true;
            Actor.reloadSprite(targetIdx);
            Actor.sprites[targetIdx].setTiles(tileIdx, tileRows[tileIdx / 16], tileCols[tileIdx % 16]);
        }
    }

    /**
     * Picks a dialog once a stat reaches 70. gameData[36] (stat 2, which the meters show as 100 -
     * value, so 30 on screen) picks dialog 8, sends command 182 and puts the player into state 5.
     * Otherwise gameData[37] (stat 3) picks dialog 9. Stat 2 wins when both reach 70.
     */
    public static boolean hasPendingDialog(Actor host)
    {
        int npcId;
        if(gameData[36] >= 70)
        {
            npcId = 8;
            CameraController.dispatch(182, 83, -1, -1, -1);
            Actor.player.setState(5);
        } else
        {
            npcId = gameData[37] >= 70 ? 9 : -1;
        }
        if(npcId != -1)
        {
            int portrait;
            // stored as a signed byte, read as unsigned
            if((portrait = codeBytes[201 * host.params[12]]) < 0)
            {
                portrait += 256;
            }
            // The host's params[22] goes into gameState[6], and the dialog timer restarts at 30.
            // The name shown is the host's person name.
            gameState[6] = host.params[22];
            timer = 30;
            GameHud.splitByBracket(readUtf8String(dialogData, npcId));
            dialogStrings[0] = readUtf8String(nameTexts, portrait);
            return true;
        }
        return false;
    }

    /**
     * Builds each entry's sort key, sorts sortedOrder from partitionIndex on, then marks every
     * kind-1 actor that comes after a kind-3 or kind-4 actor.
     */
    public static void sortSprites()
    {
        // sort key: layer, then row, then column, then sprite id
        for(int i = 0; i < gameState[2]; ++i)
        {
            // Key layout: attr from bit 28, pixel row from bit 18, pixel column from bit 8, and
            // the sprite id's low byte below. attr 1, posY 160, posX 320 and id 5 give 268435456 +
            // 10 * 262144 + 20 * 256 + 5 = 271062021. Columns and rows must stay below 1024
            // pixels, or they spill into the next field.
            sortKeys[i] = (objects[entityOrder[i]].attr << 28) + ((objects[entityOrder[i]].posY >> 4) << 18) + ((objects[entityOrder[i]].posX >> 4) << 8) + ((objects[entityOrder[i]].spriteId & 0xFF));
        }
        GameHud.quickSortIndices(partitionIndex, gameState[2] - 1);
        for(int i = 0; i < gameState[2]; ++i)
        {
            objects[entityOrder[i]].wasMoved = false;
        }
        for(int i = 0; i < gameState[2]; ++i)
        {
            if(objects[entityOrder[sortedOrder[i]]].kind == 3 || objects[entityOrder[sortedOrder[i]]].kind == 4)
            {
                for(int j = i + 1; j < gameState[2]; ++j)
                {
                    if(objects[entityOrder[sortedOrder[j]]].kind == 1)
                    {
                        objects[entityOrder[sortedOrder[j]]].wasMoved = true;
                    }
                }
            }
        }
    }

    /**
     * Paints the on-screen actors with a non-zero attr, in depth order: kinds 1 and 2 only when
     * their spriteIndex is 7, and kinds 3 and 4 always.
     */
    public static void renderSprites(Graphics g, int max)
    {
        sortSprites();
        for(int i = 0; i < gameState[2]; ++i)
        {
            Actor actor;
            if((actor = objects[entityOrder[sortedOrder[i]]]).isOnScreen() && actor.attr != 0)
            {
                if((actor.kind == 1 || actor.kind == 2) && actor.spriteIndex == 7)
                {
                    actor.paint(g);
                }
                if(actor.kind == 3 || actor.kind == 4)
                {
                    actor.paint(g);
                }
            }
        }
    }

    /**
     * Returns the position of this actor object among the first gameState[3] objects, or -1.
     */
    static int indexOfEntity(Actor entity)
    {
        for(int i = 0; i < gameState[3]; ++i)
        {
            if(objects[i] == entity)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first index whose actor has this sprite id, or -1, also when objects has not
     * been built yet.
     */
    static int findEntityById(int id)
    {
        int idx = -1;
        if(objects != null)
        {
            for(int i = 0; i < gameState[3]; ++i)
            {
                if(objects[i] != null && objects[i].spriteId == id)
                {
                    idx = i;
                    break;
                }
            }
        }
        return idx;
    }

    public static boolean isSpecialType(int type)
    {
        if(type != 10 && type != 10 && type != 12 && type != 13 && type != 14 && type != 22 && type != 50 && type != 51 && type != 26 && type != 31 && type != 16)
        {
            return false;
        }
        return true;
    }

    /**
     * Rolls a random look and stores it. gameData 1 gets 0 to 4, gameData 3, 5, 7 and 9 get 0 to
     * 15, and gameData 2, 4 and 6 get values from ranges that depend on gameData[0]. counters[0]
     * is then set to 11.
     */
    public static void initRandomState()
    {
        turnState = turnPhase = 1;
        int id = (random.nextInt() & Integer.MAX_VALUE) % 5;
        lookChoices[0] = id;
        for(int i = 1; i < 5; ++i)
        {
            int cand = (random.nextInt() & Integer.MAX_VALUE) % 16;
            lookChoices[i] = cand;
        }
        gameData[1] = (byte)lookChoices[0];
        gameData[3] = (byte)lookChoices[1];
        gameData[5] = (byte)lookChoices[2];
        gameData[7] = (byte)lookChoices[3];
        gameData[9] = (byte)lookChoices[4];
        int options;
        // A roll of 3 becomes 4, and when gameData[0] is 0, a 4 then becomes 5. With that setting,
        // rolls 3, 4 and 5 all give 5; with the other setting, rolls 3 and 4 both give 4.
        if((options = (random.nextInt() & Integer.MAX_VALUE) % (gameData[0] == 0 ? 6 : 5)) == 3)
        {
            ++options;
        }
        if(gameData[0] == 0 && options == 4)
        {
            ++options;
        }
        gameData[2] = (byte)options;
        // When gameData[0] is 0 the range is 0 to 14 and a 4 moves to 5; otherwise the range is 0
        // to 13.
        options = (random.nextInt() & Integer.MAX_VALUE) % (gameData[0] == 0 ? 15 : 14);
        if(gameData[0] == 0 && options == 4)
        {
            ++options;
        }
        gameData[4] = (byte)options;
        options = (random.nextInt() & Integer.MAX_VALUE) % (gameData[0] == 0 ? 6 : 5);
        if(gameData[0] == 0 && options == 4)
        {
            ++options;
        }
        gameData[6] = (byte)options;
        counters[0] = 11;
    }

    /**
     * Lays out three panels from y 54: one 48 high, one 44 high at y 103, and one 121 high at y
     * 148. The last panel's inner rectangle is kept in queueTable[0] for the GameHud parts drawn
     * over it.
     */
    public static void drawLoadingScreen()
    {
        Graphics g = canvasGraphics;
        MenuRenderer.drawBackdrop(g, false);
        textFont.setStyle(1);
        textFont.drawString(g, readStringAt(stringTable, 17), 120, 7, 1);

        int btnTop = 54;
        int btnGap = 49;
        drawButton(canvasGraphics, 4, btnTop, 232, 48, 9);
        btnTop += btnGap;
        drawButton(canvasGraphics, 4, btnTop, 232, 44, 9);
        btnTop += 45;
        queueTable[0] = drawButton(canvasGraphics, 4, btnTop, 232, 121, 9);
        GameHud.drawMusicToggle();
        GameHud.drawSelectionBar(false);
        GameHud.drawCounter();
        GameHud.drawMenuOptions();
        GameHud.drawNameRow();
        MenuRenderer.drawHud(canvasGraphics);
    }

    public static void drawMenu()
    {
        // The demo card sits 18 pixels higher, at y 145.
        if(isDemo)
        {
            drawCard(94, 145, 63, 86, 8, 5281000, 8443128, 8);
        } else
        {
            drawCard(94, 163, 63, 86, 8, 5281000, 8443128, 8);
        }
    }

    /**
     * Levels 4 to 10 map to indexes 0 to 3 (level 4 alone, then in pairs); any other level gives
     * -1.
     */
    public static int levelToIndex(int level)
    {
        switch(level)
        {
            case 4:
                return 0;

            case 5:
            case 6:
                return 1;

            case 7:
            case 8:
                return 2;

            case 9:
            case 10:
                return 3;
        }
        return -1;
    }

    /**
     * Drops what an area holds: actors, orders, dialog data, caches and zones. lastDrawX/Y return
     * to -10000, so the next draw counts as moved. The zones are marked -1, and the music state
     * restarts with nextMusic and queuedMusic at 1.
     */
    public static void releaseResources()
    {
        int i = 0;
        Actor.clearSprites();
        currentTextFont = null;
        objects = null;
        entityOrder = null;
        drawOrder = null;
        Actor.regions = null;
        sortedOrder = null;
        sortKeys = null;
        placeChoices = null;
        answerChoices = null;
        dialogStrings = null;
        mapRegion = null;
        boss = null;
        playerEffect = null;
        partnerEffect = null;
        npc = null;
        bonus = 0;
        entityCount = 0;
        scheduleFiredKeys = null;
        scheduleFiredTimes = null;
        animFrames = null;
        saveData2 = null;
        levelTable = null;
        layers = null;
        bufferU = null;
        bufferV = null;
        if(cursorTile != null)
        {
            cursorTile.release();
        }
        cursorTile = null;
        cacheC = null;
        cacheB = null;
        cacheD = null;
        cacheE = null;
        cacheF = null;
        cacheG = null;
        lastDrawX = -10000;
        lastDrawY = -10000;
        Actor.gateCount = 0;
        i = 0;
        while(i < Actor.zoneCount)
        {
            Actor.zoneIds[i] = -1;
            Actor.zoneLeft[i] = -1;
            Actor.zoneTop[i] = -1;
            Actor.zoneRight[i] = -1;
            Actor.zoneBottom[i] = -1;
            Actor.zoneCenterX[i] = -1;
            Actor.zoneCenterY[i] = -1;
            i++;
        }
        Actor.zoneCount = 0;
        currentMusic = -1;
        nextMusic = 1;
        queuedMusic = 1;
        portraitSprite = null;
        System.gc();
        mapData = null;
        scriptData = null;
        fontData = null;
        pickTexts = null;
        animData = null;
        spriteSheetM = null;
        paletteData = null;
        menuData = null;
        speechTexts = null;
        questTexts = null;
        reactionTexts = null;
    }

    /**
     * Draws text inside a box clipValue pixels wide at an anchor (bits 1 centre, 8 right, 2
     * middle, 32 bottom, the Graphics anchor values), then restores the full-screen clip. Text
     * wider than the box either scrolls (when scroll is true) or is cut and ended with an
     * ellipsis.
     */
    public static void drawClippedText(Graphics g, String text, Sprite sprite, int x, int y, int clipValue, boolean scroll, int align)
    {
        int cx = x;
        int cy = y;
        if((align & 1) != 0)
        {
            cx -= clipValue >> 1;
        }
        if((align & 8) != 0)
        {
            cx -= clipValue;
        }
        if((align & 2) != 0)
        {
            cy -= sprite.lineHeights[0] + 2 >> 1;
        }
        if((align & 32) != 0)
        {
            cy -= sprite.lineHeights[0] + 2;
        }
        g.setClip(cx, cy - GLYPH_PAD_Y, clipValue, sprite.lineHeights[0] + GLYPH_LINE_HEIGHT);
        sprite.layout(text);
        if(Sprite.maxWidth > clipValue && scroll)
        {
            // too wide: scroll the text one pixel per interval
            if(lastBlinkTime != 0L)
            {
                // The timer is cleared after each step and set again on the next call, so steps
                // come no faster than one per 25 ms plus one call.
                if(System.currentTimeMillis() > lastBlinkTime + (long)SCROLL_INTERVAL_MS)
                {
                    lastBlinkTime = 0L;
                    ++blinkOffset;
                    // The offset climbs one pixel per step until it passes the text width, then
                    // restarts at -clipValue so the text enters again from the right. A 150-pixel
                    // text in a 100-pixel box runs offsets 0 to 149, then -100.
                    if(blinkOffset >= Sprite.maxWidth)
                    {
                        blinkOffset = -clipValue;
                    }
                }
            } else
            {
                lastBlinkTime = System.currentTimeMillis();
            }
            sprite.drawString(g, text, x - blinkOffset, y, align);
        } else
        {
            if(Sprite.maxWidth > clipValue)
            {
                // too wide: cut the text and end it with an ellipsis
                sprite.wrap(text, clipValue - 15);
                Sprite.clipStart = 0;
                Sprite.clipEnd = Sprite.lineEnds[0];
                sprite.drawString(g, text, x, y, align);
                Sprite.clipStart = -1;
                Sprite.clipEnd = -1;
                sprite.drawString(g, "...", x + clipValue - 15, y, align);
            } else
            {
                sprite.drawString(g, text, x, y, align);
            }
        }
        g.setClip(0, 0, 240, 320);
    }

    public static void resetScroll()
    {
        lastBlinkTime = 0L;
        blinkOffset = 0;
    }

    /**
     * Starts a track unless one still counts as playing and outranks it. While a track plays, a
     * request for the same track is ignored unless it is track 5 or 6, a lower levelOrder is
     * refused, and tracks 9 to 15 never interrupt. Otherwise the old player is closed and a new
     * one is created from the track's bytes, chosen by their header.
     */
    static void playSound(int track)
    {
        if(track < 0 || !audioReady)
        {
            return;
        }
        if(track >= colorCount)
        {
            return;
        }
        try
        {
            if(resourceBytes[track] == null)
            {
                return;
            }
            try
            {
                if(currentTrack >= 0 && isAudioPlaying())
                {
                    if(currentTrack == track && !isLoopTrack(track))
                    {
                        return;
                    }
                    if(levelOrder[track] < levelOrder[currentTrack])
                    {
                        return;
                    }
                    if(track >= 9 && track <= 15)
                    {
                        return;
                    }
                }
                stopAudio();
                currentTrack = track;
                // "RIFF" header: WAV, "#!AMR" header: AMR, otherwise MIDI
                if(resourceBytes[track][0] == 82 && resourceBytes[track][1] == 73 && resourceBytes[track][2] == 70 && resourceBytes[track][3] == 70)
                {
                    player = Manager.createPlayer(new ByteArrayInputStream(resourceBytes[track]), "audio/x-wav");
                } else if(resourceBytes[track][0] == 35 && resourceBytes[track][1] == 33 && resourceBytes[track][2] == 65 && resourceBytes[track][3] == 77 && resourceBytes[track][4] == 82)
                {
                    player = Manager.createPlayer(new ByteArrayInputStream(resourceBytes[track]), "audio/amr");
                } else
                {
                    player = Manager.createPlayer(new ByteArrayInputStream(resourceBytes[track]), "audio/midi");
                }
                if(player.getState() == Player.UNREALIZED)
                {
                    player.realize();
                }
                player.prefetch();
                // Track 8 loops without end; other tracks play once.
                if(track == 8)
                {
                    player.setLoopCount(-1);
                }
                player.start();
                // This start time is what isAudioPlaying measures from.
                trackStartTime = System.currentTimeMillis();
                return;
            }
            catch(Exception e)
            {
                return;
            }
        }
        catch(Exception e)
        {
            return;
        }
    }

    /**
     * Starts track 8 looping, unless it is already the current track, both the playing track and
     * the new one are repeatable, or the playing track outranks it.
     */
    static void playFallbackTrack(int volume, int priority)
    {
        if(!audioReady)
        {
            return;
        }
        int track = 8;
        if(track >= colorCount)
        {
            return;
        }
        if(currentTrack >= 0 && player != null && player.getState() == Player.STARTED)
        {
            if(track == currentTrack)
            {
                return;
            }
            if(isLoopTrack(currentTrack) && isLoopTrack(track))
            {
                return;
            }
            if(levelOrder[track] < levelOrder[currentTrack])
            {
                return;
            }
            stopAudio();
        }
        try
        {
            // A player still held after the checks above (a track that ended by itself) is released,
            // so track 8 always gets a player of its own.
            stopAudio();
            if(player == null)
            {
                try
                {
                    if(resourceBytes[track][0] == 82 && resourceBytes[track][1] == 73 && resourceBytes[track][2] == 70 && resourceBytes[track][3] == 70)
                    {
                        player = Manager.createPlayer(new ByteArrayInputStream(resourceBytes[track]), "audio/x-wav");
                    } else
                    {
                        player = Manager.createPlayer(new ByteArrayInputStream(resourceBytes[track]), "audio/midi");
                    }
                    player.realize();
                }
                catch(Exception e) {}
            }
            try
            {
                player.setLoopCount(-1);
                player.prefetch();
                player.start();
            }
            catch(Exception e) {}
            currentTrack = track;
        }
        catch(Exception e)
        {
            return;
        }
    }

    /**
     * Steps the player down one state at a time (stopped, then deallocated, then closed), yielding
     * so the platform can finish each change. currentTrack is cleared first, so a failure part way
     * through still leaves no current track.
     */
    public static void stopAudio()
    {
        if(player == null)
        {
            return;
        }
        try
        {
            currentTrack = -1;
            if(player.getState() == Player.STARTED)
            {
                player.stop();
                if(player.getState() != Player.PREFETCHED)
                {
                    Thread.yield();
                }
            }
            if(player.getState() == Player.PREFETCHED)
            {
                player.deallocate();
                if(player.getState() != Player.REALIZED)
                {
                    Thread.yield();
                }
            }
            player.close();
            Thread.yield();
            player = null;
        }
        catch(Exception e) {}
    }

    /**
     * The answer comes from elapsed time against delayTable, not from the player's state. A track
     * number outside 0 to 15, or no player, counts as silent.
     */
    private static boolean isAudioPlaying()
    {
        if(player == null || currentTrack < 0 || currentTrack >= 16 || !audioReady)
        {
            return false;
        }
        if(player == null)
        {
            return false;
        }
        try
        {
            long elapsed = System.currentTimeMillis() - trackStartTime;
            if(elapsed < delayTable[currentTrack])
            {
                return true;
            }
        }
        catch(Exception e)
        {
            return false;
        }
        return false;
    }

    private static boolean isLoopTrack(int track)
    {
        if(track != 5 && track != 6)
        {
            return false;
        }
        return true;
    }

    /**
     * Frees the player without stopping it first, and asks for a garbage collection.
     */
    static void releaseAudio()
    {
        if(player == null)
        {
            return;
        }
        currentTrack = -1;
        try
        {
            player.deallocate();
            player.close();
        }
        catch(Exception e) {}
        player = null;
        System.gc();
    }

    /**
     * The next readRecord opens its file afresh and counts from offset 0.
     */
    public static void closeStream()
    {
        try
        {
            dataStream.close();
        }
        catch(Exception e) {}
        dataStream = null;
        System.gc();
        dataOffset = 0;
    }

    // Rebuilds a packed record into a table of 2-byte big-endian offsets followed by the entries.
    public static byte[] decompressResource(int resId, boolean compressed)
    {
        // The input starts with W, the size of each number, then the entry count in W bytes at
        // byte 1, then count offsets of W bytes each from byte 3, relative to the end of that
        // table. Each entry is copied without its last byte. The output's count + 1 offsets point
        // at each entry's start and at the final end, so readUtf8String(res, i) reads entry i.
        int widthByte = 0;
        int dataOffset = 3;
        int countOffset = 1;
        byte[] data = readRecord(resId, compressed);
        widthByte = data[0];
        int count = 0;
        for(int i = 0; i < widthByte; ++i)
        {
            count = (count << 8) + (data[i + countOffset] & 255);
        }
        // With W = 2 the output size works out exactly: (count + 1) * 2 header bytes plus the
        // data, less the count bytes dropped, is data.length - 1 - count.
        byte[] res = new byte[data.length - 1 - count];
        // The first entry starts right after the output table of count + 1 two-byte offsets: a
        // count of 5 gives 12.
        int destOffset = count + 1 << 1;
        int i;
        for(i = 0; i < count; ++i)
        {
            int startOffset = 0;
            for(int j = 0; j < widthByte; ++j)
            {
                startOffset = (startOffset << 8) + (data[j + dataOffset + i * widthByte] & 255);
            }
            startOffset += count * widthByte + dataOffset;
            int endOffset;
            if(i < count - 1)
            {
                endOffset = 0;
                for(int j = 0; j < widthByte; ++j)
                {
                    endOffset = (endOffset << 8) + (data[j + dataOffset + (i + 1) * widthByte] & 255);
                }
                endOffset += count * widthByte + dataOffset - 1;
            } else
            {
                endOffset = data.length - 1;
            }
            res[i << 1] = (byte)(destOffset >> 8);
            res[(i << 1) + 1] = (byte)destOffset;
            System.arraycopy(data, startOffset, res, destOffset, endOffset - startOffset);
            destOffset += endOffset - startOffset;
        }
        res[i << 1] = (byte)(destOffset >> 8);
        res[(i << 1) + 1] = (byte)destOffset;
        return res;
    }

    public static String readUtf8String(byte[] src, int index)
    {
        // Entry index runs from the big-endian offset at 2 * index to the one at 2 * index + 2. An
        // offset past the array gives "...", a decoding failure gives an empty string, and the
        // text otherwise passes through Sprite.normalize.
        int start = (src[index << 1] & 255) << 8 | src[(index << 1) + 1] & 255;
        int end = (src[index + 1 << 1] & 255) << 8 | src[(index + 1 << 1) + 1] & 255;
        if(start >= src.length || end > src.length)
        {
            return "...";
        }
        try
        {
            return Sprite.normalize(new String(src, start, end - start, "UTF-8"));
        }
        catch(Exception e)
        {
            return "";
        }
    }

    public static String readStringAt(byte[] src, int index)
    {
        // The same lookup as readUtf8String, without Sprite.normalize.
        int start = (src[index << 1] & 255) << 8 | src[(index << 1) + 1] & 255;
        int end = (src[index + 1 << 1] & 255) << 8 | src[(index + 1 << 1) + 1] & 255;
        if(start >= src.length || end > src.length)
        {
            return "...";
        }
        try
        {
            return new String(src, start, end - start, "UTF-8");
        }
        catch(Exception e)
        {
            return "";
        }
    }

    private static void skipBytes(InputStream input, int n) throws IOException
    {
        // Reads and discards n bytes in 1024-byte chunks, so the stream really advances n bytes or
        // an exception ends the read. For n = 2500 it reads 1024, 1024 and then 452 bytes.
        byte[] buf = new byte[1024];
        DataInputStream in = new DataInputStream(input);
        while(n > 1024)
        {
            in.readFully(buf);
            n -= 1024;
        }
        in.readFully(buf, 0, n);
    }

    private static InputStream openResource(int id)
    {
        // Maps a file id from 0 to 35 to its resource name and opens it; any other id opens the
        // empty name.
        String name = "";
        switch(id)
        {
            case 0:
                name = "RES_GAMELOFT";
                break;
            case 1:
                name = "RES_SYSTEM";
                break;
            case 2:
                name = "RES_DLG";
                break;
            case 3:
                name = "RES_FONT";
                break;
            case 4:
                name = "RES_SOUNDS";
                break;
            case 5:
                name = "RES_STRINGS";
                break;
            case 6:
                name = "RES_STRINGS_2";
                break;
            case 7:
                name = "RES_STRINGS_3";
                break;
            case 8:
                name = "RES_STRINGS_4";
                break;
            case 9:
                name = "RES_STRINGS_5";
                break;
            case 10:
                name = "RES_WORLDMAP";
                break;
            case 11:
                name = "RES_ROOM_2";
                break;
            case 12:
                name = "RES_TEXBLOCK";
                break;
            case 13:
                name = "RES_ROOM";
                break;
            case 14:
                name = "RES_ROOM_A";
                break;
            case 15:
                name = "RES_ROOM_B";
                break;
            case 16:
                name = "RES_GLOBAL_SPRITES";
                break;
            case 17:
                name = "RES_HILTON";
                break;
            case 18:
                name = "RES_HOME";
                break;
            case 19:
                name = "RES_TOILET";
                break;
            case 20:
                name = "RES_BAR";
                break;
            case 21:
                name = "RES_LOUVRE";
                break;
            case 22:
                name = "RES_CHAMPS_ELYSEES";
                break;
            case 23:
                name = "RES_EIFFEL";
                break;
            case 24:
                name = "RES_TOMB_JAIL";
                break;
            case 25:
                name = "RES_CHARACTER";
                break;
            case 26:
                name = "RES_MANPARTS";
                break;
            case 27:
                name = "RES_MANPARTS_2";
                break;
            case 28:
                name = "RES_MANPARTS_3";
                break;
            case 29:
                name = "RES_MANPARTS_5";
                break;
            case 30:
                name = "RES_MANPARTS_6";
                break;
            case 31:
                name = "RES_WOMANPARTS";
                break;
            case 32:
                name = "RES_WOMANPARTS_1";
                break;
            case 33:
                name = "RES_WOMANPARTS_2";
                break;
            case 34:
                name = "RES_WOMANPARTS_4";
                break;
            case 35:
                name = "RES_WOMANPARTS_5";
                break;
        }
        return ResourceLoader.loader.getClass().getResourceAsStream(ResourceLoader.resourcePath(name));
    }

    public static boolean    repaintNeeded;
    public static boolean    inMenu;
    static boolean         debug;
    /**
     * Bit 1 keeps run's loop going. Bit 2 is set while the canvas is hidden, which stops repaints
     * and drawing.
     */
    public static  int     drawFlags;
    private static long    lastFrameTime;
    private static long    frameStartTime;
    public static  int     animFrame;
    public static  int     paintCount;
    public static  boolean detailMode;
    public static  boolean hudDirty;
    public static  int     selectX;
    public static  int     selectY;
    public static  int     currentScreen;
    public static  int     nextScreen;
    public static  boolean blink;
    public static  boolean dimmed;
    public static  int     tickCounter;
    public static  long    clockTime;
    public static  int     heldKeys;
    private static int     releasedKeys;
    /**
     * The world sub-state that hideNotify saved, or -1 when there is none. showNotify resumes it.
     */
    public static int savedScreen = -1;
    public static int savedParam;
    public static int savedX;
    public static int savedY;
    /**
     * The track to restart on showNotify, 0 or 8, or -1 for none.
     */
    public static int resumeTrack;
    /**
     * The record index: 10 bytes per record, read once at start.
     */
    private static byte[] recordTable;
    /**
     * While positive, each paint call only counts it down and draws nothing.
     */
    private static int pauseFrames;
    public static  byte[] readRecord(int recordIndex, boolean closeAfter)
    {
        // Each entry is 10 bytes: file id at 0, length at 2, offset at 6 (big-endian).
        byte fileId = (byte) (recordTable[recordIndex * 10] & 0xFF);
        // Reads one record whole. The stream stays open between calls, so records later in the
        // same file are reached by skipping forward; switching to another file closes it.
        // closeAfter true closes it after this record.
        int offset = ((recordTable[recordIndex * 10 + 1 + 1 + 4] & 0xFF) << 24)
                   | ((recordTable[recordIndex * 10 + 1 + 1 + 4 + 1] & 0xFF) << 16)
                   | ((recordTable[recordIndex * 10 + 1 + 1 + 4 + 2] & 0xFF) << 8)
                   | (recordTable[recordIndex * 10 + 1 + 1 + 4 + 3] & 0xFF);
        int length = ((recordTable[recordIndex * 10 + 1 + 1] & 0xFF) << 24)
                   | ((recordTable[recordIndex * 10 + 1 + 1 + 1] & 0xFF) << 16)
                   | ((recordTable[recordIndex * 10 + 1 + 1 + 2] & 0xFF) << 8)
                   | (recordTable[recordIndex * 10 + 1 + 1 + 3] & 0xFF);

        // Records 68 and 70 start one byte later than their entry says, and are one byte shorter.
        if (recordIndex == 68 || recordIndex == 70)
        {
            offset++;
            length--;
        }

        if (dataIndex != fileId)
        {
            if (dataStream != null)
            {
                closeStream();
            }
            dataIndex = fileId;
        }

        if (dataStream == null)
        {
            dataStream = openResource(fileId);
            dataOffset = 0;
        }

        // The stream can only move forward; earlier records need a fresh stream.
        int skip;
        // A record before the stream's current position gives null. With dataOffset at 500, a
        // record at 300 cannot be reached until closeStream resets the stream.
        if ((skip = offset - dataOffset) < 0)
            return null;

        try
        {
            skipBytes(dataStream, skip);
            byte[] data = new byte[length];
            // It is read until the array is full: one read call may return fewer bytes, and a
            // short read leaves the tail of the array zero.
            new DataInputStream(dataStream).readFully(data, 0, length);
            if (closeAfter)
            {
                closeStream();
            }
            else
            {
                // Keeps the position in step with what was consumed, so the next skip is measured
                // from here.
                dataOffset += skip + length;
            }
            return data;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public GameState()
    {
        // The canvas starts on screen 2 with dimmed set, so the first paint runs that screen's
        // init phase.
        setFullScreenMode(true);

        frameStartTime = System.currentTimeMillis();
        paintCount = 0;
        currentScreen = 2;
        // A canvas made again when the pack reopens the slot starts, as the first one did, with no
        // screen state for showNotify to restore and not marked hidden.
        gameState = null;
        drawFlags = 0;
        // playSound ranks the tracks by levelOrder, the 16 entries held as stageCounts; the side
        // menu's pages keep their panel rectangle where the lists keep theirs, in queueTable.
        levelOrder = stageCounts;
        rectBuffer = queueTable;
        // The district map finds the entry under its grid cursor (column + row * 3) in gridCodes.
        sizeTable = gridCodes;
        // The talk ring's keys read its lists as ringLists and its drawing as exitTable; its
        // icons are turnTable, the five rows of four in iconTable.
        ringLists = exitTable;
        turnTable = iconTable;
        // The ring's four topic picks and their classes, two rows of five.
        topicPicks = rowFlags;
        pickClasses = energyLevels;
        // The shop list shows the price of each of its 33 items from rewardValues.
        itemPrices = rewardValues;
        // The wardrobe steps its three rows in rowCounts and the look it builds in inputBuffer,
        // the arrays opcode 223 fills when it opens, under these names.
        outfit = rowCounts;
        outfitBytes = inputBuffer;
        nextScreen = -1;
        blink = false;
        dimmed = true;
        tickCounter = 0;
        clockTime = 0;

        System.gc();

        SellaNia.MenuDrawer.setRenderer(this);
        SellaNia.MenuDrawer.setLineHeight(12);
    }

    public final void drawText(Graphics g, int x, int y, byte style, String text, int anchor)
    {
        // Style 2 draws with font style 2; styles 3 and 4 draw plain and 12 pixels higher; any
        // other style draws plain at the given place.
        switch (style)
        {
            case 2:
                textFont.setStyle(2);
                break;
            case 3:
            case 4:
                textFont.setStyle(0);
                y -= 12;
                break;
            default:
                textFont.setStyle(0);
                break;
        }

        textFont.drawString(g, text, x, y, anchor);
    }

    public final byte getLanguage()
    {
        if (GloftGLMH.language.equals("SP"))
            return 0;
        else if (GloftGLMH.language.equals("BR"))
            return 0;
        else
            return 0;
    }

    public final void drawBackground()
    {
    }

    public static void startLoader()
    {
        new Thread(ResourceLoader.worker).start();
    }

    /**
     * The loop runs while drawFlags bit 1 is set. Once that bit is cleared, run releases the
     * player, clears the display and shuts the application down.
     */
    public void run()
    {
        try
        {
            Display.getDisplay(ResourceLoader.midlet).getCurrent();
        }
        catch (Exception e)
        {
        }

        drawFlags |= 1;

        // Load the record index table.
        try
        {
            // The record index table is read whole, 2014 bytes. If the read fails, recordTable
            // stays null and paint draws nothing.
            InputStream stream = ResourceLoader.app.getClass().getResourceAsStream(ResourceLoader.resourcePath("0"));
            byte[] table = new byte[2014];
            new DataInputStream(stream).readFully(table, 0, 2014);
            stream.close();
            recordTable = table;
        }
        catch (Exception e)
        {
        }

        while ((drawFlags & 1) != 0)
        {
            lastFrameTime = frameStartTime;
            frameStartTime = System.currentTimeMillis();
            frameDelta = frameStartTime - lastFrameTime;

            // A clock that went backwards counts as a 100 ms frame.
            if (frameDelta < 0)
            {
                lastFrameTime = frameStartTime;
                frameDelta = 100;
            }

            // animFrame stops advancing while the world screen (4) is in sub-state 31, and
            // paintScreen's blinking follows animFrame.
            if (!(gameState != null && gameState.length != 0 && gameState[0] == 31 && currentScreen == 4))
            {
                animFrame++;
            }

            // While bit 2 is set the canvas is hidden, and no repaint is requested.
            if ((drawFlags & 2) == 0)
            {
                repaint();
                serviceRepaints();
            }

            // Cap the loop at one frame per 80 ms.
            try
            {
                // Sleeps for the rest of 80 ms, about 12 frames a second. A frame that took longer
                // is followed by the next one at once.
                long elapsed = System.currentTimeMillis() - frameStartTime;
                if (elapsed < 80 && elapsed >= 0)
                {
                    Thread.sleep((long) (80 - elapsed));
                }
            }
            catch (Exception e)
            {
            }

            // Collects garbage every seventh frame. While animFrame is frozen on a multiple of 7,
            // this runs on every loop.
            if (animFrame % 7 == 0)
            {
                System.gc();
            }
        }

        player = null;
        Display.getDisplay(ResourceLoader.midlet).setCurrent(null);
        ResourceLoader.app.shutdown();
    }

    /**
     * Runs the current screen's phases through CameraController.runState: phase 0 once after a
     * switch (dimmed), phases 1 (update) and 2 (draw) each frame, and phase 3 when blink asks to
     * switch to nextScreen.
     */
    public void paint(Graphics g)
    {
        if (pauseFrames > 0)
        {
            pauseFrames--;
            return;
        }

        if (recordTable == null)
            return;

        if ((drawFlags & 2) != 0)
            return;

        canvasGraphics = g;
        // The card and gradient panels, and the side menu's pages, draw through these names.
        screenGraphics = g;
        GameState.g = g;

        try
        {
            if (dimmed)
            {
                dimmed = false;
                tickCounter = 0;
                clockTime = 0;

                CameraController.runState(currentScreen, 0);
            }

            CameraController.runState(currentScreen, 1);

            // Presses are cleared after the update, so each press is seen by one update only.
            keysPressed = 0;
            releasedKeys = 0;
        }
        catch (Exception e)
        {
        }

        CameraController.runState(currentScreen, 2);

        if (blink)
        {
            CameraController.runState(currentScreen, 3);
            blink = false;
            dimmed = true;

            // Screen 98 keeps its arrays across the switch; every other screen's arrays are
            // dropped.
            if (currentScreen != 98)
            {
                sprites = null;
                counters = null;
                flags = null;
                gameState = null;
                images = null;
            }

            currentScreen = nextScreen;
            nextScreen = -1;
        }

        paintCount++;
        tickCounter++;
        clockTime += frameDelta;
    }

    /**
     * Called when the hidden canvas is shown again. A saved world sub-state is resumed through
     * sub-state 31; otherwise a remembered track restarts. Phase 6 runs if hiding ran phase 7.
     */
    public void showNotify()
    {
        if (currentScreen == 98)
            return;

        // A screen that has not set up its state yet (the boot loading) has nothing to restore;
        // the host's event thread would end on the exception.
        if (gameState == null)
            return;

        // Outside a menu, and outside sub-state 1, the player is put into state 6.
        if (!inMenu && gameState[0] != 1)
        {
            Actor.player.setState(6);
        }

        if (Actor.mode == 3 && Actor.pendingMode == 8)
        {
            Actor.player.setState(3);
        }

        repaintPending = true;

        if (savedScreen != -1)
        {
            Hud.resetListCursor();
            selectX = -1;
            selectY = -1;
            counters[3] = 1;
            gameState[0] = 31;
        }
        else if (resumeTrack > -1 && currentScreen != 4 && currentScreen != 98)
        {
            playSound(resumeTrack);
            resumeTrack = -1;
        }

        if (savedScreen != 9 && flags != null)
        {
            flags[4] = true;
        }

        if ((drawFlags & 2) != 0)
        {
            drawFlags &= ~2;
            CameraController.runState(currentScreen, 6);
        }

        setFullScreenMode(true);

        // Some screens and sub-states set counters[1] on return. Sub-state 31 sends the world
        // either to screen 10 or back to the saved sub-state with its argument.
        if (counters != null)
        {
            if (currentScreen == 3 && counters[0] == 0)
            {
                counters[1] = 1;
            }
            else if (currentScreen == 6 && (counters[0] == 12 || counters[0] == 1))
            {
                counters[1] = 1;
            }
            else if (currentScreen == 4)
            {
                if (gameState[0] == 12)
                {
                    counters[1] = 1;
                }
                else if (gameState[0] == 13)
                {
                    counters[1] = 1;
                }
                else if (gameState[0] == 14)
                {
                    counters[1] = 0;
                }
                else if (gameState[0] == 16)
                {
                    counters[1] = 1;
                }
                else if (gameState[0] == 18)
                {
                    counters[1] = 1;
                }
                else if (gameState[0] == 21)
                {
                    counters[1] = 0;
                }
                else if (gameState[0] == 27)
                {
                    counters[1] = 1;
                }
                else if (gameState[0] == 31)
                {
                    if (!menuOpen && savedScreen != 1 && savedScreen != 9
                            && savedScreen != 2 && savedScreen != 4
                            && savedScreen != 5 && debug)
                    {
                        counters[1] = 0;
                        GameHud.setScreen(10);
                    }
                    else
                    {
                        GameHud.setScreen(savedScreen);
                        gameState[1] = savedParam;
                    }
                }

            }
        }

        Actor.interacting = false;
        detailMode = true;
        hudDirty = true;
        repaintNeeded = true;

        for (int i = 0; i < 10; i++)
        {
            heldKeys = 0;
            releasedKeys = 0;
            keysPressed = 0;
        }
    }

    /**
     * Remembers a playing track 0 or 8 for resuming, stops sound and clears keys. It saves the
     * world's sub-state when that sub-state can be resumed, and runs phase 7 once, setting
     * drawFlags bit 2.
     */
    public void hideNotify()
    {
        if (currentScreen == 98)
            return;

        // Remember a playing track (only 0 or 8) so it can resume later.
        if (resumeTrack == -1)
        {
            resumeTrack = -1;
            if (player != null)
            {
                if (currentTrack >= 0 && currentTrack < 16)
                {
                    if (player.getState() == Player.STARTED)
                        resumeTrack = currentTrack;
                }
            }

            if (resumeTrack != 0 && resumeTrack != 8)
                resumeTrack = -1;
        }

        stopAudio();
        keysPressed = 0;
        releasedKeys = 0;
        heldKeys = 0;

        if (gameState != null && gameState.length > 0)
        {
            if (gameState[0] == 0)
            {
                if (Actor.player != null)
                {
                    if (Actor.mode != 3)
                        Actor.player.setState(0);
                }
            }

            // Sub-states 0 to 29, except the listed ones, are saved with their argument and
            // selection unless bonus is 1. Sub-state 31 keeps what was saved earlier.
            if (currentScreen == 4 && gameState[0] >= 0 && gameState[0] <= 29
                    && gameState[0] != 6 && gameState[0] != 7
                    && gameState[0] != 10 && gameState[0] != 12
                    && gameState[0] != 13 && gameState[0] != 14
                    && gameState[0] != 15 && gameState[0] != 16
                    && gameState[0] != 17 && gameState[0] != 18
                    && gameState[0] != 19 && gameState[0] != 21
                    && gameState[0] != 22 && gameState[0] != 50
                    && gameState[0] != 51 && gameState[0] != 24
                    && gameState[0] != 26 && gameState[0] != 27
                    && gameState[0] != 11 && gameState[0] != 29
                    && bonus != 1)
            {
                savedScreen = gameState[0];
                savedParam = gameState[1];
                savedX = selectX;
                savedY = selectY;
            }
            else if (gameState[0] != 31)
            {
                savedScreen = -1;
                savedParam = -1;
            }
        }
        else
        {
            savedScreen = -1;
            savedParam = -1;
        }

        if ((drawFlags & 2) == 0)
        {
            drawFlags |= 2;
            CameraController.runState(currentScreen, 7);
        }
    }

    protected void keyPressed(int keyCode)
    {
        if (keyCode < 0)
        {
            // Negative key codes are folded to positive, so -6 and 6 set the same flag, 0x1000.
            // keysPressed holds presses until paint clears them; heldKeys holds them until
            // release.
            keyCode = -keyCode;
        }
        int flag = keyToFlag(keyCode);
        keysPressed |= flag;
        heldKeys |= flag;
    }

    protected void keyReleased(int keyCode)
    {
        if (keyCode < 0)
        {
            keyCode = -keyCode;
        }
        int flag = keyToFlag(keyCode);
        releasedKeys |= flag;
        heldKeys &= ~flag;
    }

    private static int keyToFlag(int keyCode)
    {
        // Each key maps to one bit, and unknown keys give 0. Key 0 gives flag 1, the flag
        // processLoad tests.
        switch (keyCode)
        {
            case Canvas.KEY_NUM0: return 0x01;
            case Canvas.KEY_NUM1: return 0x02;
            case Canvas.KEY_NUM2: return 0x04;
            case Canvas.KEY_NUM3: return 0x08;
            case Canvas.KEY_NUM4: return 0x10;
            case Canvas.KEY_NUM5: return 0x20;
            case Canvas.KEY_NUM6: return 0x40;
            case Canvas.KEY_NUM7: return 0x80;
            case Canvas.KEY_NUM8: return 0x100;
            case Canvas.KEY_NUM9: return 0x200;
            case Canvas.KEY_STAR: return 0x800;
            case Canvas.KEY_POUND: return 0x400;
            case 6: return 0x1000;
            case 7: return 0x2000;
            case 1: return 0x4000;
            case 3: return 0x8000;
            case 4: return 0x10000;
            case 2: return 0x20000;
            case 5: return 0x40000;
            case 23: return 0x80000;
            case 24: return 0x100000;
            default: return 0;
        }
    }

    public static void setClipRect(Graphics g, int x, int y, int w, int h)
    {
        g.setClip(x, y, w, h);
    }

   private static int bottomColor;
   public static String message;
   public static boolean ready;
   public static int day;
   /**
    * Save values that syncRecords writes into gameData as big-endian numbers: cash at 81 and soul
    * at 46 in four bytes each, day at 54 in four, and kills at 99 and steps at 2162 in two bytes
    * each.
    */
   public static int cash;
   public static int cashCopy;
   public static int soul;
   public static int dueTime;
   public static int dueDay;
   public static int lateTime;
   public static int lateDay;
   public static int kills;
   public static int steps;
   public static int stepsTotal;

  /**
   * Builds the area's actors from a table of 16-bit little-endian words. Each record's length is
   * its fifth word plus 5 words, so a fifth word of 12 gives 17 words, or 34 bytes. When the table
   * ends, gameState[3] holds the record count and sortedOrder is split so entries whose attr is
   * below 3 come first. partitionIndex marks where sortSprites starts sorting.
   */
  public static void loadLevelData(byte[] array) {
      Actor.initTables();
      int next = 0;
      int i = 0;

      int[] data;
      while(true) {
         if (next >= array.length) {
            gameState[3] = i;
            sortedOrder = new int[gameState[2]];
            sortKeys = new int[gameState[2]];
            partitionIndex = 0;

            for(i = 0; i < sortedOrder.length; ++i) {
               sortedOrder[i] = i;
               sortKeys[i] = objects[entityOrder[i]].attr;
            }

            // partition sortedOrder so that the entries whose key is below the threshold come first
            int threshold = 3;
            int last = gameState[2] - 1;
            int left = 0;
            int right = last;
            while(true) {
               if (left < last && sortKeys[sortedOrder[left]] < threshold) {
                  ++left;
                  continue;
               }

               int boundary = left;
               while(right > 0 && sortKeys[sortedOrder[right]] >= threshold) {
                  --right;
               }

               if (left <= right) {
                  int swap = sortedOrder[left];
                  sortedOrder[left] = sortedOrder[right];
                  sortedOrder[right] = swap;
                  ++left;
                  --right;
               }

               // The boundary is moved one place back, to 0 at least, and sortSprites sorts from
               // there.
               if (left > right) {
                  if (boundary > 0) {
                     --boundary;
                  }

                  partitionIndex = boundary;
                  return;
               }
            }
         }

         data = new int[((array[next + 8 + 1] & 255) << 8 | array[next + 8] & 255) + 5];

         int j;
         for(j = 0; j < data.length; ++j) {
            // The high byte is signed, so words read as -32768 to 32767.
            data[j] = array[next + 1] << 8 | array[next] & 255;
            next += 2;
         }

         Actor actor = new Actor(data, i);
         // A kind-5 record with params[0] and params[10] both 0 is not stored, so its slot stays
         // as it was, though it still counts.
         if (actor.kind != 5 || actor.params[0] != 0 || actor.params[10] != 0) {
            objects[i] = actor;
         }

         ++i;
      }
  }


  /**
   * Builds a sprite from record id. Record 32 is built with Actor.updating off and in state 3, and
   * like record 28 it gets no part placement. For other records, each part whose bit in colorSet
   * is set is placed and the layout finished, while Actor.updating is on.
   */
  public static Sprite buildSprite(int id, int colorSet, boolean closeAfter) {
      Sprite atlas = new Sprite(readRecord(id, closeAfter), 0);
      if (id == 32) {
         Actor.updating = false;
         atlas.setState(3);
      }

      atlas.layer = 0;
      atlas.alpha = 255;

      for(int i = 0; i < atlas.partCount; ++i) {
         if ((colorSet >> i & 1) != 0 && id != 28 && id != 32 && Actor.updating) {
            atlas.placePart(i, 0, -1, -1);
         }
      }

      if (id != 28 && id != 32 && Actor.updating) {
         atlas.finishLayout();
      }

      if (id == 32) {
         Actor.updating = true;
      }

      return atlas;
  }


/**
 * Builds a sprite from record id, keeping the shared stream open. A one-part sprite places part
 * `part` and finishes its layout; other sprites load that part.
 */
public static Sprite buildSimpleSprite(int id, int part, int variant, boolean closeAfter) {
      Sprite atlas = new Sprite(readRecord(id, false), 0);
      if (atlas.partCount == 1) {
         atlas.anchor = -1;
         atlas.placePart(part, 0, -1, -1);
         atlas.setMode(part);
         atlas.finishLayout();
      } else {
         atlas.loadParts(part, 0);
      }

      return atlas;
  }

  /**
   * Turns six RGB byte triples into opaque ARGB colours: bytes 0x10, 0x20 and 0x30 give
   * 0xFF102030.
   */
  public static int[] decodeColors6(byte[] array) {
      int[] colors = new int[6];
      int pos = 0;

      for(int i = 0; i < 6; ++i) {
         colors[i] = -16777216 + ((array[pos++] & 255) << 16) + ((array[pos++] & 255) << 8) + (array[pos++] & 255);
      }

      return colors;
  }

  public static int[] decodeColors3(byte[] array) {
      int[] colors = new int[3];
      int pos = 0;

      for(int i = 0; i < 3; ++i) {
         colors[i] = -16777216 + ((array[pos++] & 255) << 16) + ((array[pos++] & 255) << 8) + (array[pos++] & 255);
      }

      return colors;
  }

  /**
   * Adds a tile for every bit set in the three masks (bits 0 to 31, 32 to 63 and 64 to 95), each
   * at row bit / 16 and column bit % 16, the same numbering opcode 99 writes. With highlight on,
   * each tile is also placed scaled by 512.
   */
  public static Sprite buildLayeredSprite(int id, int maskLow, int maskMid, int maskHigh, int slot, boolean closeAfter) {
      Sprite atlas = new Sprite(readRecord(id, false), 0);
      // When slot is 33 or 35, the atlas is returned with no tiles added.
      if (slot != 33 && slot != 35) {
         for(int i = 0; i < 32; ++i) {
            if ((maskLow >> i & 1) != 0) {
               atlas.addTile(i, tileRows[i / 16], tileCols[i % 16]);
               if (highlight) {
                  atlas.placePartScaled(i, 0, -1, -1, 512);
               }
            }

            if ((maskMid >> i & 1) != 0) {
               atlas.addTile(i + 32, tileRows[(i + 32) / 16], tileCols[(i + 32) % 16]);
               if (highlight) {
                  atlas.placePartScaled(i + 32, 0, -1, -1, 512);
               }
            }

            if ((maskHigh >> i & 1) != 0) {
               atlas.addTile(i + 64, tileRows[(i + 64) / 16], tileCols[(i + 64) % 16]);
               if (highlight) {
                  atlas.placePartScaled(i + 64, 0, -1, -1, 512);
               }
            }
         }

         return atlas;
      } else {
         return atlas;
      }
  }

/**
 * Draws the loading screen while the canvas is shown and redrawPending is set. It clears the
 * screen, draws the title and message once, and then draws either a blinking prompt (when loading
 * is done and finished is set) or the progress bar.
 */
public static void paintScreen(Graphics g) {
      if ((drawFlags & 2) == 0) {
         if (redrawPending) {
            setClipRect(g, 0, 0, 240, 320);
            if (boxed && repaintPending) {
               g.setColor(0);
               g.fillRect(0, 0, 240, 320);
            } else if (boxed) {
               g.setColor(0);
               g.fillRect(0, 280, 240, 40);
            }

            g.setColor(16777215);
            textFont.setMode(0);
            if (finished && repaintPending) {
               textFont.drawText(g, readUtf8String(labelData, 23), 120, 40, 1);
               textFont.drawWrappedText(g, message, 120, 122, 224, 3);
               repaintPending = false;
            }

            if (loadDone && finished) {
               // The prompt shows for 5 of every 10 frames and is painted over for the other 5.
               if (animFrame % 10 > 4) {
                  textFont.drawText(g, readUtf8String(labelData, 73), 120, 300, 1);
               } else {
                  g.setColor(0);
                  g.fillRect(80, 280, 80, 40);
               }
            } else if (redrawPending) {
               // The clip width grows with loadStep/loadSteps, so the bar fills as the loading
               // runs. loadSteps must not be zero.
               setClipRect(g, 0, 0, 20 + (240 * loadStep / loadSteps - 1), 320);
               // Halfway through 118 steps, loadStep 59 gives a clip 20 + 120 - 1 = 139 pixels
               // wide. The first step's -1 gives a negative width and no bar.
               g.setColor(8421568);
               g.fillRect(0, 300, 240, 5);
               setClipRect(g, 0, 0, 240, 320);
               textFont.drawText(g, readStringAt(labelData, 72), 120, 288, 1);
            }

         }
      }
  }

// Run-length encoding: a run is written as (0xC0 | count) followed by the byte;
// single bytes that already have both top bits set are escaped with 0xC1.
private static int encodeRle(byte[] source, int length, byte[] target) {
      int src = 0;
      int dst = 0;
      // remaining is length rounded up to an even count: 2214 stays 2214, and 5 becomes 6.
      int remaining = 2 * (((length << 3) + 15) / 16);

      while(remaining > 0) {
         byte count = 1;
         byte v = source[src++];
         --remaining;

         // A run holds at most 63 bytes. Five zero bytes become 0xC5, 0x00, and a single 0xD0
         // becomes 0xC1, 0xD0.
         while(count < 63 && remaining != 0 && source[src] == v) {
            ++count;
            ++src;
            --remaining;
         }

         if (count == 1) {
            if ((v & 192) == 192) {
               target[dst++] = -63;
               target[dst++] = v;
            } else {
               target[dst++] = v;
            }
         } else {
            target[dst++] = (byte)(192 | count);
            target[dst++] = v;
         }
      }

      return dst;
  }

/**
 * Undoes encodeRle until length output bytes have been produced, and returns how many bytes were
 * written.
 */
private static int decodeRle(byte[] source, int length, byte[] target) {
      int k = 0;
      int skip = 0;
      int i = length;

      while(true) {
         byte v;
         if (i <= 0) {
            return k;
         }

         if (((v = source[skip++]) & 192) == 192) {
            byte j = (byte)(v & 63);

            for(int r = 0; r < j; ++r) {
               target[k++] = source[skip];
            }

            ++skip;
            i -= j;
         } else {
            target[k++] = v;
            --i;
         }
      }
  }

/**
 * Marks the image as saved (byte 2164) and writes it.
 */
public static void saveGame() {
      gameData[2164] = 1;
      syncRecords(true);
  }

/**
 * Writes the image to the store's first record (save true) or reads it back, creating the store
 * when it is missing. Fields are packed big-endian into gameData before writing and unpacked after
 * reading, where day is raised to at least 1. Returns false when the store fails or, on reading,
 * when there is no record yet.
 */
public static boolean syncRecords(boolean save) {
      RecordStore oRs = null;

      try {
         oRs = RecordStore.openRecordStore("NYNights2", true);
         RecordEnumeration e = oRs.enumerateRecords(null, null, false);
         if (save) {
            byte[] buffer = new byte[2214];
            gameData[81] = (byte)(cash >> 24);
            gameData[81 + 1] = (byte)(cash >>> 16);
            gameData[81 + 2] = (byte)(cash >>> 8);
            gameData[81 + 3] = (byte)cash;
         
            System.out.println("save cash = " + cash);
            gameData[46] = (byte)(soul >> 24);
            gameData[46 + 1] = (byte)(soul >>> 16);
            gameData[46 + 2] = (byte)(soul >>> 8);
            gameData[46 + 3] = (byte)soul;
           
            System.out.println("save soul = " + soul);
            gameData[50] = (byte)(timeOfDay >> 24);
            gameData[50 + 1] = (byte)(timeOfDay >>> 16);
            gameData[50 + 2] = (byte)(timeOfDay >>> 8);
            gameData[50 + 3] = (byte)timeOfDay;
           
            gameData[54] = (byte)(day >> 24);
            gameData[54 + 1] = (byte)(day >>> 16);
            gameData[54 + 2] = (byte)(day >>> 8);
            gameData[54 + 3] = (byte)day;
           
            gameData[58] = (byte)(dueTime >> 24);
            gameData[58 + 1] = (byte)(dueTime >>> 16);
            gameData[58 + 2] = (byte)(dueTime >>> 8);
            gameData[58 + 3] = (byte)dueTime;
          
            gameData[62] = (byte)(dueDay >> 24);
            gameData[62 + 1] = (byte)(dueDay >>> 16);
            gameData[62 + 2] = (byte)(dueDay >>> 8);
            gameData[62 + 3] = (byte)dueDay;
        
            gameData[117] = (byte)(lateTime >> 24);
            gameData[117 + 1] = (byte)(lateTime >>> 16);
            gameData[117 + 2] = (byte)(lateTime >>> 8);
            gameData[117 + 3] = (byte)lateTime;
         
            gameData[118] = (byte)(lateDay >> 24);
            gameData[118 + 1] = (byte)(lateDay >>> 16);
            gameData[118 + 2] = (byte)(lateDay >>> 8);
            gameData[118 + 3] = (byte)lateDay;
 
            gameData[99] = (byte)(kills >>> 8);
            gameData[99 + 1] = (byte)kills;
        
            gameData[2162] = (byte)(steps >>> 8);
            gameData[2162 + 1] = (byte)steps;
         
            gameData[111] = (byte)(stepsTotal >>> 8);
            gameData[111 + 1] = (byte)stepsTotal;
          
            gameData[2150] = (byte)currentLevel;

            for(int k = 0; k < 2213; ++k) {
               buffer[k] = gameData[k];
            }

            encodeRle(buffer, buffer.length, recordBuffer);
            // The first record is overwritten; a store with no records gets one added.
            if (e.hasNextElement()) {
               int id = e.nextRecordId();
               oRs.setRecord(id, recordBuffer, 0, recordBuffer.length);
            } else {
               oRs.addRecord(recordBuffer, 0, recordBuffer.length);
            }
         } else {
            try {
               // With no record yet, nextRecordId throws InvalidRecordIDException and the read
               // returns false.
               recordBuffer = oRs.getRecord(e.nextRecordId());
               byte[] buffer = new byte[2214];
               decodeRle(recordBuffer, buffer.length, buffer);
               if (buffer.length < 2213) {
                  return false;
               }

               for(int k = 0; k < 2213; ++k) {
                  gameData[k] = buffer[k];
               }

               cash = cashCopy = (gameData[81] & 255) << 24 | (gameData[81 + 1] & 255) << 16 | (gameData[81 + 2] & 255) << 8 | gameData[81 + 3] & 255;
               soul = (gameData[46] & 255) << 24 | (gameData[46 + 1] & 255) << 16 | (gameData[46 + 2] & 255) << 8 | gameData[46 + 3] & 255;
               day = (gameData[54] & 255) << 24 | (gameData[54 + 1] & 255) << 16 | (gameData[54 + 2] & 255) << 8 | gameData[54 + 3] & 255;
               if (day < 1) {
                  day = 1;
               }

               timeOfDay = (gameData[50] & 255) << 24 | (gameData[50 + 1] & 255) << 16 | (gameData[50 + 2] & 255) << 8 | gameData[50 + 3] & 255;
               dueTime = (gameData[58] & 255) << 24 | (gameData[58 + 1] & 255) << 16 | (gameData[58 + 2] & 255) << 8 | gameData[58 + 3] & 255;
               dueDay = (gameData[62] & 255) << 24 | (gameData[62 + 1] & 255) << 16 | (gameData[62 + 2] & 255) << 8 | gameData[62 + 3] & 255;
               lateTime = (gameData[117] & 255) << 24 | (gameData[117 + 1] & 255) << 16 | (gameData[117 + 2] & 255) << 8 | gameData[117 + 3] & 255;
               lateDay = (gameData[118] & 255) << 24 | (gameData[118 + 1] & 255) << 16 | (gameData[118 + 2] & 255) << 8 | gameData[118 + 3] & 255;
               kills = (gameData[99] & 255) << 8 | gameData[99 + 1] & 255;
               steps = (gameData[2162] & 255) << 8 | gameData[2162 + 1] & 255;
               currentLevel = gameData[2150];
               stepsTotal = (gameData[111] & 255) << 8 | gameData[111 + 1] & 255;
            } catch (InvalidRecordIDException ex) {
               e.reset();
               return false;
            }
         }
      } catch (RecordStoreException ex) {
         return false;
      }

      try {
         if (oRs != null) {
            oRs.closeRecordStore();
         }
      } catch (Exception ex) {
      }

      System.gc();
      return true;
  }


/**
 * Patches single bytes of the stored image and leaves the rest unchanged. Each field offset takes
 * the value at the same offset, so fields {81, 82} copy values[81] and values[82].
 */
public static boolean saveFields(int[] fields, byte[] values) {
      RecordStore oRs = null;

      try {
         oRs = RecordStore.openRecordStore("NYNights2", true);
         RecordEnumeration e = oRs.enumerateRecords(null, null, false);
         int id = e.nextRecordId();
         recordBuffer = oRs.getRecord(id);
         byte[] buffer = new byte[2214];
         decodeRle(recordBuffer, buffer.length, buffer);
         if (buffer.length < 2213) {
            return false;
         }

         for(int i = 0; i < fields.length; ++i) {
            buffer[fields[i]] = (byte)values[fields[i]];
         }

         encodeRle(buffer, buffer.length, recordBuffer);
         oRs.setRecord(id, recordBuffer, 0, recordBuffer.length);
      } catch (RecordStoreException ex) {
         return false;
      }

      try {
         if (oRs != null) {
            oRs.closeRecordStore();
         }
      } catch (Exception ex) {
      }

      return true;
  }

/**
 * Clears bytes 32 to 2212, except four offsets, and writes the result. Bytes 0 to 31, the look and
 * the name, stay.
 */
public static void resetSave() {
      for(int k = 32; k < 2213; ++k) {
         if (k != 114 && k != 78 && k != 80 && k != 1511) {
            gameData[k] = (byte)0;
         }
      }

      syncRecords(true);
  }

/**
 * Message styles 1 and 23 use font mode 2, style 26 uses mode 3, and any other style uses mode 1.
 */
public static void setMessageStyle(int r) {
      switch(r) {
      case 1:
      case 23:
         textFont.setMode(2);
         return;
      case 26:
         textFont.setMode(3);
         return;
      default:
         textFont.setMode(1);
      }
  }

  /**
   * A negative colour makes drawPanel fall back to its default fill; the same holds for the bottom
   * colour.
   */
  public static void setTopColor(int c) {
      topColor = c;
  }

  public static void clearTopColor() {
      topColor = -1;
  }

  public static void setBottomColor(int c) {
      bottomColor = c;
  }

  public static void clearBottomColor() {
      bottomColor = -1;
  }

  public static int drawButton(Graphics g, int x, int y, int w, int h, int cornerR) {
      return drawPanel(g, x, y, w, h, null, null, -1, -1, cornerR);
  }

  // Returns the inner area packed as x, y, width and height bytes.
  public static int drawPanel(Graphics g, int x, int y, int w, int h, Sprite font, String title, int mode, int innerH, int rounding) {
      if (innerH < 0) {
         innerH = 0;
      }

      g.setColor(0);
      g.fillRoundRect(x, y, w, h, rounding, rounding);
      g.setColor(16310384);
      g.fillRoundRect(x + 1, y + 1, w - 2, h - 2, rounding, rounding);
      g.setColor(0);
      g.fillRoundRect(x + 2, y + 2, w - 4, h - 4, rounding, rounding);
      if (topColor < 0) {
         g.setColor(2891404);
      } else {
         g.setColor(topColor);
      }

      g.fillRoundRect(x + 3, y + 3, w - 6, h - 6, rounding, rounding);
      if (bottomColor < 0) {
         g.setColor(15395050);
      } else {
         g.setColor(bottomColor);
      }

      g.fillRoundRect(x + 3, y + 3 + innerH, w - 6, h - innerH - 6, rounding, rounding);
      if (innerH > 0) {
         g.fillRect(x + 3, y + innerH + 3, w - 6, rounding / 2 + 1);
         if (font != null) {
            int oldMode = font.getMode();
            font.setMode(mode);
            // Only text equal to string 124 is wrapped to the panel width; other titles are drawn
            // on one line.
            if (title.equals(readUtf8String(stringTable, 124))) {
               font.drawWrappedText(g, title, x + w / 2, y + innerH / 2, w, 3);
            } else {
               font.drawText(g, title, x + w / 2, y + innerH / 2, 3);
            }

            font.setMode(oldMode);
         }

         g.setColor(6861032);
         g.drawLine(x + 3, y + innerH + 3 - 1, x + w - 4, y + innerH + 3 - 1);
         g.setColor(5266624);
         g.drawLine(x + 3, y + innerH + 3 - 2, x + w - 4, y + innerH + 3 - 2);
      }

      int ix = x + 3;
      int iy = y + innerH + 3;
      int iw = w - 6;
      int ih = h - (innerH + 3 + 3 + rounding / 2 + 1);
      if (innerH == 0) {
         iy = y + rounding / 2 + 2;
      }

      // Each field keeps only its low 8 bits, so values must lie between 0 and 255. Readers take x
      // with a signed shift, so x must also stay below 128.
      return (ix & 255) << 24 | (iy & 255) << 16 | (iw & 255) << 8 | ih & 255;
  }

  public static void drawCenteredText(String s, int y) {
      textFont.setMode(0);
      textFont.drawText(canvasGraphics, s, 120, y, 1);
  }

  /**
   * Draws black 24-pixel bars over the top and bottom of the screen.
   */
  public static void drawFrame(Graphics g) {
      setClipRect(g, 0, 0, 240, 320);
      g.setColor(0);
      g.fillRect(0, 0, 240, 24);
      g.fillRect(0, 296, 240, 24);
  }

  /**
   * Leaves the cursor at 5, 5 and clears ready and menuOpen.
   */
  public static void resetCursor() {
      cursorX = 10;
      cursorY = 10;
      cursorX = 4;
      cursorY = 4;
      ready = false;
      cursorX = 5;
      cursorY = 5;
      menuOpen = false;
  }

  /** The short tick of a cursor step in the world menus (track 5, one of the two repeatable tracks). */
  static void playMoveSound() {
      playSound(5);
  }

  /**
   * Runs the script block of a chosen answer (opcode 161). Unless the choice stays open, the
   * next choice screen reads its labels afresh.
   */
  static void applyChoice(int action, boolean keepOpen) {
      // A negative action only clears the choice.
      if (!keepOpen) {
         selectedIndex = -1;
      }
      if (action >= 0) {
         CameraController.dispatch(161, action, -1, -1, -1);
      }
  }

  /** Asks the camera to follow its target this frame and mirrors the offset into cameraX/Y. */
  static void followCamera() {
      followRequest = 1;
      CameraController.updateCamera();
      cameraX = offsetX;
      cameraY = offsetY;
  }

  /** Keeps the camera offset inside the map, with the bounds updateCamera uses. */
  static void clampCamera() {
      // Offsets are negative 1/16 pixels. x stays between 0 and -(map width - 240) * 16, so a
      // 396-pixel map gives -2496; y has only the lower bound.
      int minX = -(isoOriginX - screenWidth << 4);
      int minY = -(isoOriginY - viewHeight - margin << 4);
      if (offsetX > 0) {
         offsetX = 0;
      }
      if (offsetX < minX) {
         offsetX = minX;
      }
      if (offsetY < minY) {
         offsetY = minY;
      }
      cameraX = offsetX;
      cameraY = offsetY;
  }

  /** The full-screen menu panel drawn over the backdrop, with corners of the given rounding. */
  static void drawPanel(Graphics g, int rounding) {
      drawButton(g, 2, 26, 236, 268, rounding);
  }

  /** The dimming effect of transition 7: every other line of the view is blacked out. */
  static void drawEffect(Graphics g) {
      g.setColor(0);
      // From y 24, every second line down to 318 is drawn black.
      for (int y = margin; y < 320; y += 2) {
         g.drawLine(0, y, 239, y);
      }
  }

  /** Screen 50: the player's name, the day and the time of day in a panel. */
  static void drawInfoPage(Graphics g) {
      // The page is drawn only on a full redraw, so it stays until the next one.
      if (!fullRedraw) {
         return;
      }
      drawButton(g, 20, 90, 200, 110, 9);
      textFont.setPalette(1);
      textFont.drawString(g, defaultPlayerName(), 120, 110, 3);
      textFont.drawString(g, "" + day, 120, 140, 3);
      textFont.drawString(g, GameHud.isAudioPlaying(), 120, 170, 3);
  }

  /** Leaves the world screen for the next scene (the menu, the district map): its sound stops. */
  static void exitGame() {
      stopAudio();
  }

  static void fillArea(Graphics g, int x, int y, int w, int h) {
      g.setColor(backgroundColor);
      g.fillRect(x, y, w, h);
  }

  /**
   * The last step of entering an area: the camera jumps to the player and the world is drawn in
   * full; unless the area's scripts opened another screen, play starts on screen 0.
   */
  static void finishAreaSetup() {
      followRequest = 1;
      pendingSnap = 1;
      CameraController.updateCamera();
      cameraX = prevCameraX = offsetX;
      cameraY = prevCameraY = offsetY;
      fullRedraw = true;
      sceneDirty = true;
      if (gameState[0] == 0) {
         GameHud.setScreen(0);
      }
  }

  /** Makes sure the tables NPC bodies are laid out from are there before one is built. */
  static void initLayoutTable() {
      // Record 22 is read once, with the stream left open.
      if (codeBytes == null) {
         codeBytes = readRecord(22, false);
      }
  }

  /** Screens that cover the whole view, over which the loading icon is not drawn. */
  static boolean isBlockingScreen(int screen) {
      return screen == 7 || screen == 11 || screen == 20 || screen == 24 || screen == 26 || screen == 50 || screen == 51;
  }

  /**
   * Loads the player's sprite once the area's actors are read. An area without a player record
   * (kind 3) gets one built from the save.
   */
  static void loadPlayer() {
      if (Actor.player == null) {
         new Actor(new int[] {3, 0, 0, 0, 0, 0, 0, 1}, 0);
      }
      Actor.loaded[Actor.player.spriteIndex] = true;
      Actor.reloadSprite(Actor.player.spriteIndex);
  }

  /** Rebuilds the player's sprite after the outfit changed, recoloured from its params. */
  static void rebuildPlayerSprite() {
      // Record 137 lies before where an earlier rebuild left file 26's stream.
      closeStream();
      Actor.reloadSprite(Actor.player.spriteIndex);
      Sprite sheet = Actor.sprites[Actor.player.spriteIndex];
      recolorSource = Actor.player.params;
      recolorActive = true;
      // The four frames are cached while recolorActive is set, so they pick up the colours in the
      // player's params.
      for (int i = 0; i < 4; i++) {
         sheet.cacheFrames(canvasGraphics, i, 720, 0);
      }
      recolorActive = false;
  }

  /** Starts the game over: the save is reset and written, unless only the values are reset. */
  static void resetGame(boolean keepSave) {
      resetSave();
      GameHud.resetGameState();
      if (!keepSave) {
         syncRecords(true);
      }
  }

  /** Lets the world run again after a menu that froze it. */
  static void resumeWorld() {
      worldPaused = false;
      Actor.player.frozen = false;
      fullRedraw = true;
      sceneDirty = true;
  }

  /**
   * Picks the area's rows of the spawn and exit table (record 68): 15 spawn triples and then 15
   * exit triples, 90 bytes per area.
   */
  static void loadAreaData(int area) {
      // The order matters: levelTable and resourceIndex must be set before loadLevel reads them,
      // and groundFrames must be filled after it, since loadLevel sets themeOffset.
      areaOffset = area * 90;
      // The map code reads the area tables (68, 70), the record table and the tile size under
      // these names.
      tileInfo = areaTable;
      levelTable = areaInfo;
      resourceIndex = recordTable;
      tileWidth = cellWidth;
      tileHeight = cellHeight;
      // No area shifts its map against the view: the origin is 0, 0.
      levelOrigins = new int[2];
      // The map code, the meters and the people read the world screen's state under these names.
      stateInfo = gameVars = sceneVars = gameState;
      // The cursors, arrows and the marks over the people are frames of the icon sprite.
      cursor = cursorSprite;
      // The marks over the people, and the dialogs, the side menu's pages and the event screen
      // draw with the panel sprite (record 28) and the font under these names.
      effectSprite = cursorSprite;
      uiSprites = backFont = overFont = activeMarker = uiSprite;
      foreFont = textFont;
      // The talk ring reads the people's records (record 22) as codeTable.
      codeTable = codeBytes;
      // The wardrobe's five outfits, the player's own first, are the rows initPlaces fills.
      initPlaces();
      grid = placesArray;
      // The world screen opens its menus while menuAllowed, the flag held as menuEnabled.
      menuAllowed = menuEnabled;
      loadLevel(area);
      // The map drawing reads the corner pairs and the row spans under these names, and the frame
      // of each tile type, the first byte of its triple in tileInfo, from groundFrames.
      cornerTopLeft = cornerA;
      cornerTopRight = cornerB;
      cornerBottomRight = cornerC;
      cornerBottomLeft = cornerD;
      rowLeft = rowBuffer;
      rowRight = columnBuffer;
      groundFrames = new byte[15];
      tileShift = new byte[15];
      for (int t = 0; t < 15; t++) {
          groundFrames[t] = tileInfo[themeOffset + t * 3];
      }
  }

  /** The area's tile sheet (record 71) with the tiles its map uses. */
  static Sprite loadGraphics(int id, boolean closeAfter) {
      // Needs loadAreaData to have run first, for the current map and theme.
      return tileSprite = buildTileSheet(id, closeAfter);
  }
}
