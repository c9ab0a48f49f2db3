package game4;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    public static Scene engine;
    public static Thread gameThread;
    public static Graphics graphics;
    private static int x;
    public static int frameCounter2;
    private static int[] pixelBuffer;
    private static int[] lineBuffer;
    private static Animation[] spriteSets = new Animation[3];
    private static Animation currentSprite;
    private static Graphics backGraphics;
    private static int encounterTicks;
    public static boolean dirty2;
    private static int currentStage;
    private static int column;
    public static int mode;
    private static int comboCount;
    public static int score;
    private static int bonus;
    private static int hitCount;
    private static int killCount;
    private static Animation cursorSprite;
    private static int shotCooldown;
    public static int lives;
    private static boolean fastMode2;
    private static boolean running2;
    private static int frameIndex;
    private static int activeCount;
    public static int healthValue;
    private static int countdown;
    private static int[] keyBuffer;
    private static byte[] bufferBytes;
    private static int[] keyBuffer2 = new int[20];
    public static int gold;
    static Effect[] lanes = new Effect[5];
    private static short[] levelTable2;
    private static int baseX;
    private static int baseY;
    private static int comboTimer;
    private static int flashColor;
    private static Animation banner;
    private static int bannerDelay;
    private static Sprite bossUnit;
    private static Sprite currentB;
    private static Sprite closeActor;
    private static byte[] altKeyMapping = new byte[21];
    private static Animation fogTarget;
    private static Animation bgMap;
    private static int cachedA;
    private static boolean emitterActive;
    private static int hudX;
    private static int hudY;
    private static Animation cacheC;
    private static int cachedB;
    private static boolean flagQ;
    private static int heroX;
    private static int heroY;
    private static Animation cachedSpriteC;
    private static int cachedC;
    private static int ballX;
    private static int ballY;
    private static Animation iconMap;
    private static int dogX;
    private static int dogY;
    private static short[][] cellIcons = new short[2][16];
    private static int[] offsetsX = new int[2];
    private static int[] lastSlots = new int[2];
    private static int[] bodyY = new int[2];
    private static byte[] small = new byte[2];
    private static byte[] cachedBytes = new byte[8];
    private static boolean flagV;
    private static int bitStack;
    private static short[][] channelNotes = new short[11][15];
    static int[] stats = new int[10];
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
    private static Animation panelF;
    private static int reserve;
    private static int reserveStep;
    private static int titleIndex;
    private static int hasTarget;
    private static int shakeOffsetY;
    private static Animation gridMap;
    private static Animation bannerSprite;
    public static int playerMode;
    private static int levelTick;
    private static int levelIndex;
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
    private static int dragX;
    private static int dragY;
    private static Animation overlaySprite;
    private static int dragBits;
    private static boolean flagH;
    private static boolean flagI;
    private static boolean flagJ;
    private static Sprite pauseUnit;
    private static Sprite[] enemies2 = new Sprite[4];
    private static int[] enemyX = new int[4];
    private static int[] enemyY = new int[4];
    private static boolean[] enemyAlive = new boolean[4];
    private static byte[] enemyKind = new byte[4];
    private static int enemyCount;
    private static int spawnLimit;
    private static int spawnedCount;
    private static byte[] eventKinds = new byte[20];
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
    private static Animation eventUnit;
    private static int eventSerial;
    private static byte[] arrowBytes = {0x2f};
    private static byte[] pageNumBytes = {0, 0};
    private static int pathLength;
    private static short[] pathX;
    private static short pathCost;
    private static Animation menuPanel;
    private static boolean flagN;
    private static boolean aiRetreat = false;
    private static int aiHealth;
    private static int aiMorale;
    private static int aiFear;
    private static byte aiMode;
    public static Animation focusPanel;
    private static Animation focusPending;
    public static int dataVersion;

/**
 * 记录目标并开始新阶段，随后调用 vibrate2。
 *
 * @param target 目标值。
 * @param index  未使用。
 */

    private static void beginStage(int target, int index) {
        hasTarget = target;
        shakeOffsetY = 1;
        // The combo timer restarts from baseY each time a stage begins.
        comboTimer = baseY;
        vibrate2();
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

    public static final void beginDrag(int dragX, int dragY, Animation overlay, int dragBits, boolean flag) {
        GameCanvas.dragX = dragX;
        GameCanvas.dragY = dragY;
        GameCanvas.overlaySprite = overlay;
        GameCanvas.dragBits = dragBits;
        // The state change comes before flagH and flagI are set, so enterState sees their previous
        // values.
        enterState(102);
        flagH = false;
        flagI = true;
    }

/**
 * 检测角色与各敌人的碰撞；命中时播放敌人动画，并按敌人类型生成新的角色。
 *
 * @param actor 当前角色，用于计算碰撞矩形。
 */
    public static final void hitEnemies(Actor actor) {
        for (int i = 0; i < enemyCount; i++) {
            // The hit box is a 30 by 30 square centred on the enemy position.
            if (actor.intersects(enemyX[i] - 15, enemyY[i] - 15, 30, 30)) {
                // Live enemies play animation 3 and others play 2. This happens on every overlap,
                // even after the enemy's kind has been cleared.
                playSpriteAnim(enemies2[i], enemyAlive[i] ? 3 : 2, 1);
                Actor.hitRegistered = true;
                Actor.applyHit(actor, 0, false);
                addScroll(0);
                if (enemyKind[i] >= 0) {
                    Actor spawned;
                    (spawned = Actor.obtain()).kind = enemyKind[i];
                    spawned.state = -2;
                    spawned.setPosition(enemyX[i], enemyY[i]);
                    spawned.flags |= 0x100000;
                    // The countdown is lowered before it is formatted, so the value shown is the
                    // one left after this spawn. Key 52 is pushed only at the moment it reaches
                    // exactly 0.
                    formatScore(--countdown);
                    if (countdown == 0) {
                        pushKey(52);
                    }
                }
                // The kind is set to -1 so this enemy spawns an actor at most once, however many
                // later hits it takes.
                enemyKind[i] = -1;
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
        // This subtracts the same per-step amount that is kept in reserveStep.
        reserve -= reserveStep;
        completeAction(actor.state);
    }

/**
 * 按事件数据在指定通道生成一组敌人。
 *
 * @param i  通道索引。
 * @param i1 事件索引。
 */

    private static void spawnEnemy(int i, int i1) {
        // Events at or past spawnLimit are ignored, and spawnedCount counts only the groups
        // actually spawned.
        if (i1 >= spawnLimit) {
            return;
        }
        lanes[i].state = 4;
        spawnGroup(eventKinds[i1], i, eventY[i1] << 16, -917504);
        // Speed is in 16.16 fixed point. A flag value of 13 gives (13 << 16) / 13 = 65536, which
        // is 1.0.
        lanes[i].speed = (eventFlags[i1] << 16) / 13;
        spawnedCount++;
    }

/**
 * 根据当前按键状态处理页面导航。 如果确认键被按住，则以 eventDelay 调用 handleKey；如果向上键被按住，则向上移动选中索引并标记需要重绘；如果向下键被按住，则向下移动选中索引并标记需要重绘。
 */

    private static void handleNavigation() {
        if (isHeld(65536)) {
            handleKey(eventDelay);
            return;
        }
        if (isHeld(2064)) {
            // eventCount is added before the modulo so the index wraps from 0 to eventCount - 1
            // and never goes negative. An eventCount of 0 would throw an ArithmeticException here.
            eventIndex = (eventIndex - 1 + eventCount) % eventCount;
            dirty2 = true;
            return;
        }
        if (isHeld(8256)) {
            eventIndex = (eventIndex + 1) % eventCount;
            dirty2 = true;
        }
    }

/**
 * 绘制分页列表视图。
 *
 * <p>该方法在需要重绘时：</p>
 * <ol>
 *   <li>清除屏幕并绘制背景。</li>
 *   <li>根据 eventPending，绘制第一页或当前页的标题图标。</li>
 *   <li>如果存在有效的精灵 ID（eventParamD[eventIndex] &gt;= 0），则绘制该精灵及文本；
 *       否则仅绘制文本。</li>
 *   <li>绘制分页提示框、当前页码、总页数以及左右方向箭头。</li>
 * </ol>
 */

    private static void drawPageList() {
        if (dirty2) {
            clipFullScreenAndRefresh();
            drawHealthBars(graphics, 1846, -1);
            if (eventPending) {
                drawLevelIcon(graphics, eventParamA[0], 22);
            } else {
                drawLevelIcon(graphics, eventParamA[eventIndex], 22);
            }
            Animation h1 = spriteSets[0];
            if (eventParamD[eventIndex] >= 0) {
                h1.drawString(graphics, getChunkBytes(eventParamB[eventIndex]), 120, 78, 3);
                // The page sprite is loaded again only when its id changes. resetPages sets
                // eventSerial to -1 so the first page after a reset always loads.
                if (eventParamD[eventIndex] != eventSerial) {
                    eventUnit = loadSprite(eventParamD[eventIndex], 0, false);
                    eventSerial = eventParamD[eventIndex];
                    // Every sprite loaded for this view is marked retained and pinned, including
                    // the pinned page sprite here.
                    eventUnit.retained = true;
                    eventUnit.pinned = true;
                }
                eventUnit.setPalette(eventTargets[eventIndex]);
                eventUnit.drawFrame(graphics, eventTypes[eventIndex], 120, 111);
                byte[] bs = getChunkBytes(eventParamC[eventIndex]);
                h1.layoutText(bs, 220, false);
                h1.setFontStyle(0);
                drawTextPage(h1, graphics, bs, 120, 141, 17, 0, 10);
            } else {
                h1.drawString(graphics, getChunkBytes(eventParamB[eventIndex]), 120, 78, 3);
                byte[] bs = getChunkBytes(eventParamC[eventIndex]);
                h1.layoutText(bs, 220, false);
                h1.setFontStyle(0);
                drawTextPage(h1, graphics, bs, 120, 111, 17, 0, 10);
            }
            drawFilledPanel(graphics, 0, 268, 240, 24);
            h1.setFontStyle(0);
            h1.drawString(graphics, arrowBytes, 120, 280, 3);
            // Page numbers are written into the 2-byte pageNumBytes buffer. Only the current page
            // number has its leading zero trimmed, and the buffer is reused for the total.
            writeNumber(eventIndex + 1, pageNumBytes, 0);
            trimLeadingZeros(pageNumBytes, 1, 1);
            h1.drawString(graphics, pageNumBytes, 100, 280, 3);
            writeNumber(eventCount, pageNumBytes, 0);
            h1.drawString(graphics, pageNumBytes, 140, 280, 3);
            currentSprite.drawFrameTransformed(graphics, 8, 0, 16, 280);
            currentSprite.drawFrameTransformed(graphics, 9, 0, 224, 280);
        }
    }

/**
 * 初始化分页数据。
 * <p>
 * 限制总页数，分配各页的数据数组并加载精灵 64。
 */

    private static void initPages() {
        // eventCount is capped at eventTimer, the length of every page array, so page indices stay
        // in bounds.
        if (eventCount > eventTimer) {
            eventCount = eventTimer;
        }
        if (eventPending) {
            // When eventPending is set, only one title is stored, and drawPageList then reads
            // index 0 for every page.
            eventParamA = new short[1];
        } else {
            eventParamA = new short[eventTimer];
        }
        eventParamB = new short[eventTimer];
        eventParamC = new short[eventTimer];
        eventParamD = new short[eventTimer];
        eventTypes = new byte[eventTimer];
        eventTargets = new byte[eventTimer];
        eventIndex = 0;
        currentSprite = loadSpriteCached(64, true, 0);
        // aiRetreat skips drawScreen(4) for this one call and is then reset.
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
        eventUnit = null;
        eventSerial = -1;
        eventParamA = null;
        eventParamB = null;
        eventParamC = null;
        eventParamD = null;
        eventTypes = null;
        eventTargets = null;
    }

/**
 * 从数据输入流中读取字节数组（前缀为字节长度）。<br>读取一个 int 类型的长度，然后读取相应长度的字节数组。如果读取过程中发生异常，返回 null。
 *
 * @param stream 数据输入流
 * @return 读取的字节数组，读取失败时返回 null
 */

    private static byte[] readBytes(DataInputStream stream) {
        try {
            // A negative length prefix throws NegativeArraySizeException, which is caught and
            // gives null, the same as a truncated stream.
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
 * @param i 操作：0-初始化加载, 1-释放加载画面, 2-执行一步加载, 3-绘制加载画面, 7-标记背景需重绘。
 */

    private static void updateState(int i) {
        if (i == 2) {
            long l = 0L;
            switch (pathLength) {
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
                                // The chunk's leading int must be at least levelTick, or no
                                // records are read. The pause-item arrays then keep whatever
                                // values they held before.
                                if ((readInt = (stream = openChunk(36)).readInt()) >= tick) {
                                    // 跳过前面各关卡的记录，每条记录 27 字节
                                    while (true) {
                                        // This loop runs once for each level before levelTick, so
                                        // the stream is left at the count of the requested level's
                                        // block.
                                        int i1 = tick;
                                        tick = i1 - 1;
                                        if (i1 <= 0) {
                                            break;
                                        }
                                        // Each level block starts with an int count, and every
                                        // three counted units make one 27-byte record. A count of
                                        // 12, for example, means 4 records and 108 skipped bytes.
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
                                    // The record count for this level must not exceed 6, the
                                    // length of every pauseItem array.
                                    int i1 = stream.readInt() / 3;
                                    for (int i2 = 0; i2 < i1; i2++) {
                                        // The record layout is 2+2+1+1+3 skipped, 2+2+1+1+3
                                        // skipped, then 2+2+1+1+3 skipped, 27 bytes in all. This
                                        // must stay in step with the skip size above.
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
                            s = channelNotes[currentStage][column];
                        }
                        comboCount = s;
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
                        int i1 = pathLength - 2;
                        // If every saved value matches the values cached by the last full pass and
                        // encounterTicks is 6, the backdrop in backGraphics is reused and the
                        // sprite steps are skipped.
                        if (encounterTicks == 6 && GameCanvas.pitchBend == reverbLevel && savedQ == chorusLevel && savedR == delayTime && GameCanvas.exitX2 == delayFeedback && exitY2 == filterCutoff && exitZ == filterResonance
                                && attackTime == stats[4] && hudRight == stats[5]) {
                            cursorSprite = null;
                        } else {
                            // Steps run one per call, so loading a sprite and drawing then
                            // releasing it fall on separate frames. Step 1 loads and step 2 draws;
                            // step 3 loads and step 4 draws.
                            switch (i1) {
                                case 1:
                                    if (GameCanvas.pitchBend >= 0) {
                                        (cursorSprite = loadSprite(pitchBend, 0, false)).retained = true;
                                        cursorSprite.pinned = true;
                                    }
                                    break;
                                case 2:
                                    // The load step only creates a sprite for a non-negative id,
                                    // so the draw step must allow for a null cursorSprite.
                                    if (cursorSprite != null) {
                                        cursorSprite.setPalette(savedR);
                                        cursorSprite.drawFrame(backGraphics, savedQ, 120, 160);
                                        cursorSprite.release();
                                    }
                                    cursorSprite = null;
                                    break;
                                case 3:
                                    if (GameCanvas.exitX2 >= 0) {
                                        (cursorSprite = loadSprite(exitX2, 0, false)).retained = true;
                                        cursorSprite.pinned = true;
                                    }
                                    break;
                                case 4:
                                    if (cursorSprite != null) {
                                        cursorSprite.setPalette(exitZ);
                                        cursorSprite.drawFrame(backGraphics, exitY2, 120, 160);
                                        cursorSprite.release();
                                    }
                                    cursorSprite = null;
                                    break;
                                case 5:
                                    if (mode != 3) {
                                        (cursorSprite = loadSprite(65, 0, true)).drawFrame(backGraphics, 0, 120, 268);
                                        cursorSprite = null;
                                    }
                                    break;
                                case 6:
                                    if (stats[4] > 0 || stats[5] > 0) {
                                        if (mode != 3) {
                                            cursorSprite = loadSprite(88, 0, false);
                                        } else {
                                            cursorSprite = loadSprite(89, 0, false);
                                        }
                                        cursorSprite.retained = true;
                                        cursorSprite.pinned = true;
                                        cursorSprite.drawFrame(backGraphics, 0, 8, 160);
                                        cursorSprite.drawFrame(backGraphics, 1, 232, 160);
                                        cursorSprite = null;
                                    }
                                    // These values are cached only after all the drawing steps, so
                                    // the next load matches the check above and skips the rebuild.
                                    reverbLevel = pitchBend;
                                    chorusLevel = savedQ;
                                    delayTime = savedR;
                                    delayFeedback = exitX2;
                                    filterCutoff = exitY2;
                                    filterResonance = exitZ;
                                    attackTime = stats[4];
                                    hudRight = stats[5];
                                    encounterTicks = 6;
                                    if (mode == 3) {
                                        gridMap = loadSpriteCached(65, true, 0);
                                        bannerSprite = loadSpriteCached(84, true, 0);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        // This runs after each sprite step so that released sprites can be
                        // reclaimed before the next step loads another.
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
                        flashColor = 14352384;
                        banner = loadSpriteCached(69, true, 0);
                        bannerDelay = 51;
                        // Each of these sprites is loaded only while null, so it is kept across
                        // later loads until something else clears it.
                        if (fogTarget == null) {
                            fogTarget = loadSpriteCached(68, false, 0);
                            // The nine configure calls run once, before source is set to null.
                            // After that the sprite is not loaded again while fogTarget stays
                            // non-null.
                            for (int i1 = 0; i1 < 9; i1++) {
                                fogTarget.configure(i1, 0, -1, -1);
                            }
                            fogTarget.source = null;
                        }
                        if (bgMap == null) {
                            int i1 = emitterActive ? 79 : 76;
                            bgMap = loadSprite(i1, cachedA, true);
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
                        heroX = 120;
                        heroY = 320;
                        ballX = 120;
                        ballY = 320;
                        dogX = 120;
                        dogY = 320;
                        break;
                    }
                case 11:
                    {
                        // The clip is reset to the full 240 by 320 backdrop before the title
                        // sprite is drawn into it.
                        backGraphics.setClip(0, 0, 240, 320);
                        int i1;
                        if (lives != 4) {
                            // The frame chosen for lives == 4 is 18 or 19. In all other cases the
                            // paused and unpaused frames are picked first, then replaced according
                            // to mode or lives.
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
                            spriteSets[0].configure(6, 27, 36, -1);
                            spriteSets[0].configure(6, 47, 47, -1);
                        } else {
                            i1 = mode == 3 ? 19 : 18;
                        }
                        drawSprite(83, backGraphics, 0, i1, 120, 0);
                        if (lives != 4) {
                            byte[] bs = getChunkBytes(1792);
                            // The first two bytes come from text chunk 1792 and are followed by a
                            // space, so the chunk must hold at least two bytes.
                            cachedBytes[0] = bs[0];
                            cachedBytes[1] = bs[1];
                            cachedBytes[2] = 32;
                            if (lives == 3) {
                                cachedBytes[3] = small[0];
                                cachedBytes[4] = small[1];
                                cachedBytes[5] = 0;
                                cachedBytes[6] = 0;
                                cachedBytes[7] = 0;
                            } else {
                                // 关卡编号文本，形如 "12-3"
                                int i2 = currentStage + 1;
                                int i3 = column + 1;
                                // Digits are built as ASCII by adding 48, with 32 for a space and
                                // 45 for the dash. Stage 12, column 3 gives "12-3" followed by a 0
                                // byte; stage 5, column 10 gives " 5-10".
                                cachedBytes[3] = i2 < 10 ? (byte) 32 : (byte) (i2 / 10 + 48);
                                cachedBytes[4] = (byte) (i2 % 10 + 48);
                                cachedBytes[5] = 45;
                                if (i3 < 10) {
                                    cachedBytes[6] = (byte) (i3 % 10 + 48);
                                    cachedBytes[7] = 0;
                                } else {
                                    cachedBytes[6] = (byte) (i3 / 10 + 48);
                                    cachedBytes[7] = (byte) (i3 % 10 + 48);
                                }
                            }
                        }
                        // Focus panels are loaded only for a non-negative dataVersion that is not
                        // unlocked and when column is not 10. In every other case both panel
                        // fields are cleared.
                        if (dataVersion >= 0 && !isUnlocked(dataVersion) && column != 10) {
                            loadFocusPanels();
                            break;
                        }
                        focusPanel = null;
                        focusPending = null;
                        break;
                    }
                default:
                    handleKey(7);
                    break;
            }
            // Every call moves to the next step. From step 12 on, the default branch calls
            // handleKey(7) each time.
            pathLength++;
            return;
        }
        if (i == 3) {
            if (dirty2) {
                clipFullScreen();
                menuPanel.drawFrame(graphics, 0, 120, 160);
                // A pending background redraw draws the panel a second time and then clears the
                // request.
                if (flagN) {
                    menuPanel.drawFrame(graphics, 0, 120, 160);
                    flagN = false;
                }
                drawLevelIcon(graphics, 768, 22);
                byte[] bs = getChunkBytes(pathCost);
                Animation h1;
                (h1 = spriteSets[0]).setPalette(0);
                h1.fitText(bs, 200);
                drawTextCentered(h1, graphics, bs, 120, 160, 3);
            }
            // The progress bar is driven by the current step count and a total of 10.
            drawProgress(pathLength, 10, dirty2, false);
            return;
        }
        if (i == 0) {
            // Step 0 is reached again only through the next call with i == 2, which starts the
            // load sequence from the beginning. Sound is stopped and the sprite pool is cleared
            // before the panel is loaded.
            pathLength = 0;
            shotCooldown++;
            SoundPlayer.stopAll();
            flagV = false;
            clearSpritePool();
            // The loading tip is chosen at random from pathX, so pathX must not be empty.
            pathCost = pathX[nextRandom(pathX.length)];
            (menuPanel = loadSprite(55, 0, false)).retained = true;
            menuPanel.pinned = true;
            return;
        }
        if (i == 1) {
            menuPanel = null;
            return;
        }
        if (i == 7) {
            flagN = true;
        }
    }

}
