package game3;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Canvas that also keeps nearly all game state in static fields, so every scene and helper shares
 * one copy and values survive from one scene to the next.
 */
public class GameState extends Canvas implements SellaNia.TextPainter, Runnable {
    public static Random random = new Random();
    public static int frameCounter = 0;
    public static int margin = 24;
    public static int screenWidth   = 240;
    /**
     * The margin is taken off both top and bottom: 320 - (24 << 1) = 272.
     */
    public static int viewHeight   = 320 - (margin << 1);
    private static int edgeOffset = 64;
    /**
     * Sprites may go up to edgeOffset pixels past each edge before they count as off screen. With
     * the defaults the limits are -64, -64, 304 and 272 + 64 + 24 = 360. These are set once at
     * class load, so changing screenWidth, viewHeight or margin later does not move them.
     */
    public static int leftLimit    = 0 - edgeOffset;
    public static int topLimit     = 0 - edgeOffset;
    public static int rightLimit   = screenWidth + edgeOffset;
    public static int bottomLimit  = viewHeight + edgeOffset + margin;

    public static int tileSize    = 12;
    private static int rowHeight    = 38;
    public static int cursorSize   = 35;
    public static int barWidth       = 120;
    private static int homeY         = 120;
    private static int spawnY       = 60;
    public static int markerSize      = 11;

    public static int mode = 0;
    private static long idleDelay    = 40L;
    private static int levelIndex  = 1;
    private static long shortDelay   = 20L;
    private static long blinkDelay   = 12L;
    private static int moveStep  = 2;
    private static long longDelay   = 1200L;
    private static long cooldown = 600L;
    private static long frameInterval  = 12L;
    public static long elapsedTime = 0L;

    public static byte[] stringTable, labelData, levelData, backdrop;
    public static byte[] mapData, scriptData, spriteSheetG, slotNameData;
    public static byte[] spriteSheetI, menuTextData, soundData, animData;
    public static byte[] spriteSheetM, paletteData, saveData, fontData;
    public static byte[] menuData, itemData, levelData2, dialogData;
    public static byte[] effectData, musicData;

    public static Sprite[] sprites;
    public static Image[]  images;
    public static boolean[] flags;
    public static byte[]    counters;
    public static int[]     gameState;
    public static int       colorCount;
    public static byte[][]  resourceBytes;

    public static int     pauseCounter;
    public static int     pauseLimit;
    public static boolean gameOver;
    private static boolean  redrawPending;
    private static boolean boxed;
    public static boolean  finished;
    private static boolean  repaintPending;
    public static boolean highlight = false;
    static Actor activeActor;

    public static int score         = 0;
    public static int lives         = 0;
    public static int hits         = 0;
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
    public static int keyUp       = 0;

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
    /**
     * Fixed at 200 entries; nothing here grows it.
     */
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
     * Any nonzero margin makes this true, so with margin 24 it is always true, whatever the screen
     * size.
     */
    public static boolean scaled = (margin > 0 || screenWidth != 240 || viewHeight != 320);
    /**
     * Rounds up to whole cells, plus one extra cell: 240 / 44 = 5 with remainder 20, so (5 + 2) *
     * 44 = 308. An exact fit adds only one cell.
     */
    public static int gridWidth = (screenWidth / cellWidth + (screenWidth % cellWidth > 0 ? 2 : 1)) * cellWidth;
    /**
     * Same rounding for height: 272 / 22 = 12 with remainder 8, so (12 + 2) * 22 = 308.
     */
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
    /**
     * Nine identical (-4, 81) pairs; entries are read two at a time.
     */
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
    static Actor focusActor;
    static int focusX;
    static int focusY;
    static short[] sortBuffer = new short[128];

    /**
     * Four rows of four ascending values; rows 1 and 3 are identical.
     */
    public static final int[][] clockTable = {
            {18000000, 19800000, 72000000, 73800000},
            {21600000, 23400000, 64800000, 66600000},
            {25200000, 27000000, 57600000, 59400000},
            {21600000, 23400000, 64800000, 66600000},
    };

    public static Actor[] objects = null;
    public static Actor hero    = null;
    public static Actor partner  = null;
    public static Actor npc    = null;
    public static Actor boss       = null;

    public static int[] entityOrder = null;
    public static int[] drawOrder   = null;
    public static int[] mapC          = null;
    public static int[] sortKeys = null;
    public static int[] mapE = null;
    public static int[] hintIndices      = null;
    public static byte[] mapRegion    = null;
    public static byte[] sfxBytes   = null;
    public static int spareA             = 0;
    public static int spareB             = 0;
    public static int[][] pathGrid     = null;
    public static int[][] pathCosts    = null;
    public static String[] dialogStrings = null;
    public static String songName   = null;
    public static boolean soundOn        = false;
    public static int[] soundNames = null;
    public static int spareC               = -1;
    private static int[] pendingQueue = null;
    private static int pendingCount = -1;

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
    /**
     * Counts up 0 to 3 and back down, eight entries in all. Indexing it with a counter mod 8 gives
     * a back-and-forth sweep.
     */
    public static int[] pingPong = {0, 1, 2, 3, 3, 2, 1, 0};
    public static int[] pickedSlots = {-1, -1, -1, -1};
    /**
     * rewardValues and iconTable are plain lookup data. Their order is the key, so insert new
     * entries only at the end.
     */
    public static int[] rewardValues = {50, 100, 250, 1000, 50, 100, 250, 1000, 50, 50, 50, 50, 50, 50, 50, 100, 250, 1000, 100, 400,
            400, 30, 50, 500, 50, 200, 1000, 50, 100, 200, 50, 100, 200};
    public static int[][] iconTable = {{250, 257, 264, 269}, {251, 253, 252, 254}, {265, 255, 259, 262}, {266, 267, 268, 258},
            {271, 270, 273, 272}};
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
     * These five per-slot arrays are sized from tileSize when the class loads. They stay at 12
     * entries even if tileSize changes later, and all five must keep the same length.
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
    public static int selectedRow = -1;
    public static int selectedColumn = -1;
    public static int selectedSlot = -1;
    public static int[] digitTable = new int[11];
    /**
     * Letters for phone keys 2 through 9, then a space group. Keys 7 and 9 hold four letters and
     * the others three, so cycling must wrap by each row's own length.
     */
    public static char[][] keypadLetters = {{'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'}, {'J', 'K', 'L'}, {'M', 'N', 'O'},
            {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}, {' '}};
    public static String inputText;
    public static String promptText;
    public static String hintText;
    /**
     * Eight characters, one per name position.
     */
    public static String nameMask = "?-------";
    public static int cursorPos = 0;
    public static int letterIndex = 0;
    public static int caseMode = 1;
    public static int lastKeyCode = 0;

    public static final int[] scoreTable = {50, 1, 63, 82, 62, 1, 136, 190, 59, 1, 30, 177, 41, 1, 135, 100, 31, 1, 215, 122};
    public static final byte[] gridCodes = { 0, 1, 2, 3, 3, 3, 4, 4, 4 };
    public static final byte[][] directions = { {0, 0}, {0, 1}, {0, 2}, {1, 0}, {2, 0} };

    static int[] sortIndex;
    static int[] sortValue;
    static int proj = -1;
    static int scoreTarget;
    private static byte[] recordBuffer = new byte[1000];
    static int[] queueTable   = new int[10];
    private static int spareBa = -1;
    private static int            spareBb          = -1;
    static boolean menuOpen = false;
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
     * Holds the whole saved game. readPlayerName uses bytes 10 to 29, and reset reads single flag
     * bytes near the end, so the length must stay at least 2005.
     */
    public static byte[] gameData = new byte[2213];
    /**
     * Values and times are parallel arrays indexed together, so both must keep the same length.
     */
    public static int[] recordValues = new int[77];
    public static long[] recordTimes = new long[77];
    public static Graphics graphics;
    public static int drawMode;
    private static long lastTick;
    private static long tickDelta;
    public static long uptime;
    public static int fps;
    /**
     * One entry per level index from 0 to 15, the same count as delayTable.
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
    public static byte[] enemyBytes;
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
    public static int health = 1;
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
    private static Player player;
    private static int playerTrack = -1;
    /**
     * Sixteen delays in milliseconds, one per track or sound index.
     */
    private static long[] delayTable = {32000L, 16000L, 3000L, 4000L, 2000L, 200L, 200L, 1000L, 23000L, 13000L, 10000L, 32000L,
            12000L, 10000L, 12000L, 13000L};
    private static long lastFrameTime2 = 0L;
    private static byte[]          bufferX;
    private static InputStream     dataStream;
    private static int             dataIndex;
    private static int             dataOffset;
    private static int dataLength = 0;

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
    public static String readPlayerName() {
        String sb = "";
        boolean done = false;
        // Reads at most 10 characters from offsets 10 to 29, so a name never runs past byte 29,
        // even with no terminator.
        for (int i = 0; i < 10 && !done; i++) {
            // Only a pair with both bytes zero ends the name. A character whose low byte is zero
            // but high byte is not still counts.
            if (gameData[10 + (i << 1)] == 0 && gameData[10 + (i << 1) + 1] == 0) { done = true; break; }
            // Masking with 0xFF keeps a negative byte from sign-extending into the high bits.
            // Bytes 0x41, 0x00 give (0 << 8) | 0x41, the character 'A'.
            sb = sb + (char)(((int)gameData[10 + (i << 1) + 1] & 0xFF) << 8 | ((int)gameData[10 + (i << 1)] & 0xFF));
        }
        return sb;
    }

    public static void reset() {
        gameOver  = false;
        // -1 rather than 0, so that step's pre-increment makes the first counted value 0.
        pauseCounter = -1;

        // Scenes other than 3, 4, 6 and 8 keep whatever pauseLimit the previous scene left.
        switch (sceneId) {
            case 3: {
                logo = null;
                finished = false;
                pauseLimit  = 3;
                break;
            }

            case 4: {
                pauseLimit = 118;
                // A pending level is applied once and then cleared, so a later reset of scene 4
                // keeps currentLevel unless a new level is queued.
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
                pauseLimit = 4;
                break;
            }

            case 8: {
                logo = null;
                finished   = false;
                pauseLimit    = 3;
                spareO = 1;
                break;
            }

            default:
                break;
        }

        // All three redraw flags are raised, so the first frame after any reset draws the whole
        // screen.
        redrawPending   = true;
        boxed = true;
        repaintPending    = true;
        // Draws and discards one value, so each reset moves the shared generator to a new point in
        // its sequence.
        random.nextInt();
        // Audio is stopped on every reset, whatever the scene.
        stopAudio();
    }

    public static void step() {
        // The scene state runs on every step, including after gameOver is set.
        CameraController.runState(sceneId, 8);

        // pauseCounter is pre-incremented from the -1 set in reset, so the first step counts 0.
        // With pauseLimit 3, steps count 0, 1, 2, 3 and the fourth step sets gameOver.
        if (!gameOver && ++pauseCounter >= pauseLimit) {
            // Because the test checks gameOver first, the counter stops and System.gc runs only
            // once per reset, on the step that crosses the limit.
            gameOver = true;
            System.gc();
        }
    }

}
