package game3;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameState extends Canvas implements SellaNia.TextPainter, Runnable {
    public static Random random = new Random();
    public static int Vwidth = 240;
    public static int statCount = 12;
    private static int itemHeight = 38;
    public static int panelHeight = 35;
    public static int panelWidth = 120;
    private static int meterRestX = 120;
    public static int rowHeight = 11;
    public static int mode = 0;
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
    public static Image[] images;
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
    public static int fullRedraw = 0;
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
    private static boolean soundPending;
    public static boolean soundReady;
    public static byte[] saveData;
    public static Graphics g;
    public static long frameDelta;
    public static int frameCount;
    public static boolean forceRedraw;
    public static boolean meterOverride;
    public static byte[] itemData;
    public static BitmapFont foreFont;
    public static BitmapFont backFont;
    public static BitmapFont overFont;
    public static int lowColor;
    public static int midColor;
    public static int topColor;
    public static boolean soundEnabled;
    private static int soundDelay;

    public static void drawStatMeters(Graphics graphics, boolean force) {
        int unusedCount = 0;
        int unusedIndex = 0;
        // step is not reset per stat, so a step taken by one meter in state 2 is carried into the
        // meters after it in the same call.
        int step = 0;
        int direction = -1;
        int rowY = 80;
        int restX = GameState.meterRestX;
        long tick = GameState.latency;
        long wait = GameState.waitingTime;
        long showTime = GameState.onScreenTime;
        // Each meter runs through states 0 (slide in), 1 (in place), 2 (counting), 3 (hold), 4
        // (done) and 5 (slide out). States -2 and below are skipped and take no row. The shown
        // value lives in gameVars[stat + 18] and its target in saveData[stat + 34].
        Painter.update();
        // Skipping snaps every meter still in states 0 to 2 to its rest position and final value
        // and puts it in the hold state, so it still leaves through the usual hold timeout.
        if (skipMeterAnim) {
            skipMeterAnim = false;
            for (int stat = 0; stat < GameState.statCount; stat++) {
                if (meterStates[stat] >= 0 && meterStates[stat] < 3) {
                    meterStates[stat] = 3;
                    meterX[stat] = restX;
                    meterTimers[stat] = 0L;
                    gameVars[stat + 18] = saveData[stat + 34];
                }
            }
        }
        // When gameVars[0] is 31, nothing is drawn or advanced unless meterOverride is set.
        if (gameVars[0] != 31 || meterOverride) {
            for (int stat = 0; stat < GameState.statCount; stat++) {
                if (meterStates[stat] > -2) {
                    switch (meterStates[stat]) {
                        case 0:
                            // sliding in
                            meterPhase = 3;
                            // slideTimer is shared by all meters. Whole ticks are turned into
                            // pixels and the timer is reset, so any leftover below one tick is
                            // dropped. With speed 2, tick 12 and 30 ms gathered, the meter moves 2
                            // * (30 / 12) = 4 px.
                            if ((slideTimer += frameDelta) > tick) {
                                int[] xs = meterX;
                                xs[stat] = (int) (xs[stat] - speed * (slideTimer / tick));
                                slideTimer = 0L;
                            }
                            // Overshooting the rest position is clamped, so the meter always stops
                            // exactly at restX.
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
                            // The step counts whole waits. With wait 40, valueStep 1 and 85 ms
                            // gathered, step is 85 / 40 * 1 = 2.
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
                            // Only after the hold time has run out does the meter report itself
                            // finished and clear its tick count.
                            if (meterTimers[stat] > showTime) {
                                meterStates[stat] = 4;
                                Hud.meterFinished();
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
                                int[] xs = meterX;
                                xs[stat] = (int) (xs[stat] + speed * (slideTimer / tick));
                                slideTimer = 0L;
                            }
                            break;
                        default:
                            break;
                    }
                    // direction maps a falling meter to sound phase 1 and a rising one to phase 0.
                    // A direction of 0 leaves the previous value in place.
                    if (meterDirections[stat] == -1) {
                        direction = 1;
                    } else if (meterDirections[stat] == 1) {
                        direction = 0;
                    }
                    // Only the active meter moves its value, and only once it has left the
                    // slide-in state and still differs from its target.
                    if (meterStates[stat] != 0 && saveData[stat + 34] != gameVars[stat + 18] && activeMeter == stat) {
                        meterChanging[stat] = 1;
                        gameVars[stat + 18] += step * meterDirections[stat];
                        // Clamp an overshoot in the meter's direction so the value lands exactly
                        // on the target.
                        if (gameVars[stat + 18] > saveData[stat + 34] && meterDirections[stat] == 1 || gameVars[stat + 18] < saveData[stat + 34] && meterDirections[stat] == -1) {
                            gameVars[stat + 18] = saveData[stat + 34];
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
                    // The drawn value never passes the target in the arrow's direction, even when
                    // the stored value has.
                    if ((value = gameVars[index + 18]) <= saveData[index + 34] && arrow == -1) {
                        value = saveData[index + 34];
                    }
                    if (value >= saveData[index + 34] && arrow == 1) {
                        value = saveData[index + 34];
                    }
                    // the third stat is shown inverted
                    if (index == 2) {
                        value = 100 - value;
                        arrow *= -1;
                    }
                    drawPanel(target, x - 10, y, panelWidth + 17, panelHeight, 8);
                    foreFont.setStyle(1);
                    foreFont.drawText(target, getText(statNames, index + 0), x, y + 4 + 1 + 3, 4);
                    foreFont.drawText(target, Integer.toString(value), x + panelWidth - 39, y + 4 + 4, 4);
                    // Each full block is 20 points, drawn 14 px wide on a 15 px stride, and
                    // remainder is the percent of the next block. For 47 that gives 2 blocks,
                    // remainder 35 and a 35 * 14 / 100 = 4 px partial block.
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
                    // The partial block's highlight is drawn only when it is wide enough. With
                    // remainder 35 it is 35 * 10 / 100 - 2 = 1 px.
                    if (remainder > 20) {
                        target.fillRect(x + fullBlocks * 14 + fullBlocks + 2, y + 13 + 1 + 6, remainder * 10 / 100 - 2, 2);
                    }
                    int tenths;
                    // The gauge width is 8 px per unit of the last digit. For 47 that is 7 << 1 =
                    // 14, then 14 << 2 = 56 px. A last digit of 9 gives 72, trimmed by 3 to 69.
                    int gaugeWidth = (tenths = value % 10 << 1) << 2;
                    if (tenths > 17) {
                        gaugeWidth -= 3;
                    }
                    target.setColor(40960);
                    target.fillRect(x, y + 2 * rowHeight + 10 + 3 - 11 - -1 + 1, gaugeWidth, 3);
                    target.setColor(65280);
                    target.fillRect(x, y + 2 * rowHeight + 10 + 3 - 11 - -1 + 1, gaugeWidth, 2);
                    if (arrow == 1) {
                        Hud.drawArrow(target, x + 82, y + 17 - frameCount % 3 + 10, 7, 65280, 0);
                    } else if (arrow == -1) {
                        Hud.drawArrow(target, x + 82, y + 14 + frameCount % 3 + 10, 7, 10485760, 2);
                    }
                    // Rows advance only for meters that are drawn, so hidden meters leave no gap.
                    rowY += itemHeight;
                    // Only the first four meters are recorded in meterShown.
                    if (stat < 4) {
                        meterShown[stat] = 1;
                    }
                    if (meterStates[stat] == 2) {
                        meterPhase = direction;
                    }
                    // The pending sound plays once, chosen by meterPhase. Phases other than 0 and
                    // 1 drop the request without playing.
                    if (soundPending && soundEnabled) {
                        soundPending = false;
                        switch (meterPhase) {
                            case 0:
                                playEffect(6);
                                soundDelay = 0;
                                break;
                            case 1:
                                playEffect(5);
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

    public static void drawHelpPanel() {
        if (fullRedraw == 1) {
            // the rectangle comes packed as x << 24 | y << 16 | w << 8 | h
            rectBuffer[0] = layoutPopup(g, 3, 58, 233, 238, null, null, 0, -1, 13);
            int x = rectBuffer[0] >> 24;
            int y = rectBuffer[0] >> 16 & 0xff;
            int w = rectBuffer[0] >> 8 & 0xff;
            int h = rectBuffer[0] & 0xff;
            g.setColor(15400191);
            g.fillRoundRect(x, y, w, h, 13, 13);
            g.setColor(-12290308);
            g.fillRoundRect(x, y - 3, w, 20, 13, 13);
            String title = getText(titleTexts, 28);
            foreFont.drawText(g, title, x + 4, y, 4);
        }
        if (fullRedraw == 1 || listRedraw == 1) {
            int spareX = 0;
            int spareY = 0;
            // Only even rows get the stripe colour, and the cursor row is painted over it
            // afterwards.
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
        if (fullRedraw == 1 || listRedraw == 1) {
            foreFont.setStyle(1);
            for (int slot = 0; slot < 5; slot++) {
                itemArray[slot] = -1;
            }
            int spareIndex = 0;
            helpLine = 0;
            // Each help entry holds three strings in a row: header, wrapped body and box text.
            // Entry 2 starts at string 6.
            int textIndex = saveData[109] * 3;
            g.setColor(12314367);
            g.fillRect(7, 142, 223, 17);
            g.setColor(3171017);
            g.fillRect(7, 142, 55, 17);
            foreFont.drawText(g, getText(menuTexts, 166), 9, 147, 0);
            foreFont.drawText(g, getText(helpTexts, textIndex), 64, 147, 0);
            foreFont.drawText(g, foreFont.wrapText(getText(helpTexts, textIndex + 1), 213), 24, 66 + helpLine * 15 + 17 + 3, 4);
            foreFont.drawTextBox(g, getText(helpTexts, textIndex + 2), 15, 178, 215, 4);
            helpLine++;
        }
    }

    public static void drawTabs(Graphics graphics) {
        if (fullRedraw == 1 || forceRedraw) {
            // Tabs are spaced 40 px apart starting at x = 70, so tab 2 starts at 150.
            for (int tab = 0; tab < 3; tab++) {
                int tabColor = 15395050;
                int iconOffset = 1;
                if (tab == selectedTab) {
                    // The selected tab is drawn taller and 5 px higher, and its icon sits 6 px
                    // higher than on the other tabs.
                    rectBuffer[0] = layoutPopup(graphics, 70 + tab * 40 - 2, 40, 24, 23, null, null, 0, -1, 2);
                    tabColor = -12290308;
                } else {
                    iconOffset = 7;
                    rectBuffer[0] = layoutPopup(graphics, 70 + tab * 40 - 2, 45, 24, 18, null, null, 0, -1, 2);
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

    public static void drawDataList() {
        int normalCount = 0;
        int emptyCount = 0;
        int specialCount = 0;
        byte shownCount = 0;
        int itemCount;
        // Each item record in itemData is 201 bytes, with the name index in byte 0 and a sprite
        // flag in byte 1. Each per-item save record is 19 bytes starting at offset 150.
        idList = new int[itemCount = itemData.length / 201][2];
        // -1 in column 0 marks an item as not listed.
        for (int item = 0; item < itemCount; item++) {
            idList[item][0] = -1;
        }
        for (int item = 0; item < itemCount; item++) {
            byte amount = saveData[150 + item * 19];
            int visible = 0;
            int unusedFlag = 0;
            // Bit 0x20 of byte 16 makes an item listed. Bit 0 of byte 15 sorts a stocked item into
            // the special count rather than the normal count.
            if ((saveData[150 + item * 19 + 16] & 0x20) == 32) {
                visible = 1;
            }
            if (visible != 0) {
                idList[item][0] = item;
                idList[item][1] = amount;
                // amount is a signed byte, so only 1 to 127 counts as stocked. Zero and negative
                // amounts are counted as empty.
                if (amount > 0) {
                    if ((saveData[150 + item * 19 + 15] & 1) == 1) {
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
        if (fullRedraw == 1 || forceRedraw) {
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
        // In state 7 the cursor and scroll are restored from savedListState, and the visible count
        // is stored back into it.
        if (gameVars[0] == 7) {
            savedListState[3] = shownCount;
            gameVars[45] = savedListState[1];
            gameVars[47] = savedListState[2];
        }
        if (fullRedraw == 1 || listRedraw == 1 || forceRedraw) {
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
            // gameVars[46] keeps the id under the cursor, or -1 when the cursor row holds no item.
            gameVars[46] = -1;
            // gameVars[47] is the scroll offset, gameVars[45] the cursor row
            for (; listPos < 6 + gameVars[47] && itemIndex < itemCount; itemIndex++) {
                if (idList[itemIndex][0] != -1) {
                    if (listPos >= gameVars[47]) {
                        int id = idList[itemIndex][0];
                        if (listPos == gameVars[45]) {
                            gameVars[46] = id;
                        }
                        byte amount = saveData[150 + id * 19];
                        String name = getText(itemNames, itemData[id * 201] & 0xff);
                        if (itemData[id * 201 + 1] == 0) {
                            // Rows are drawn relative to the scroll offset, 34 px apart.
                            backFont.drawSprite(g, 128, 19, 100 + (listPos - gameVars[47]) * 34, 0, 0, 0);
                        } else {
                            backFont.drawSprite(g, 127, 19, 100 + (listPos - gameVars[47]) * 34, 0, 0, 0);
                        }
                        foreFont.setStyle(listPos == gameVars[45] + gameVars[47] ? 1 : 0);
                        drawClippedText(g, name, foreFont, 35, 95 + (listPos - gameVars[47]) * 34, 100, true, 4);
                        Hud.drawItemInfo(g, 140, 90 + (listPos - gameVars[47]) * 34, amount, id);
                    }
                    listPos++;
                }
            }
        }
        drawScrollBar(203);
        listRedraw = 0;
    }

    private static void drawScrollBar(int height) {
        if (fullRedraw == 1 || listRedraw == 1 || forceRedraw) {
            g.setColor(15596543);
            g.fillRect(219, 82, 14, height);
        }
        // frameCount % 10 >> 1 steps through five arrow frames, each held for two frames. At frame
        // 17 the result is 7 >> 1 = 3.
        backFont.drawSprite(g, 216 + (frameCount % 10 >> 1), 219, 82, 0, 0, 0);
        backFont.drawSprite(g, 211 + (frameCount % 10 >> 1), 219, height + 82, 0, 0, 0);
    }

    public static void drawStatList() {
        if (fullRedraw == 1) {
            drawTitlePanel(true, 27);
            fillShadedBox(6, 83, 82, 189, 464436, 537191, 0, false, false);
        }
        Painter.drawGradientBox(GameState.g, 468819, 10593895, 6, 83, 83, 171, 32, 16);
        Equip.actor.drawPart(GameState.g, 1, saveData[0], 46, 254);
        int unusedValue = 0;
        if (fullRedraw == 1 || listRedraw == 1) {
            for (int row = 0; row < 5; row++) {
                int rowTop = 80 + row * itemHeight + 3;
                Graphics screen = GameState.g;
                // Rows wrap around the stat list, so scrolling past the last stat shows the first
                // again.
                int stat = (row + statScroll) % GameState.statCount;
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
                // In state 11 the row background is not cleared, so text is drawn over whatever is
                // already there.
                if (gameVars[0] != 11) {
                    graphics.fillRect(88, y, 130, 37);
                }
                foreFont.setStyle(1);
                foreFont.drawText(graphics, getText(statNames, index + 0), 93, y + 5, 4);
                int value = saveData[index + 34];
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
                // Here the gauge spans 75 px per 20 points. For 47 that is 7 * 75 / 20 = 26 px.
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

    private static void drawTitlePanel(boolean clear, int titleIndex) {
        rectBuffer[0] = layoutPopup(g, 3, 58, 233, 238, null, null, 0, -1, 13);
        int x = rectBuffer[0] >> 24;
        int y = rectBuffer[0] >> 16 & 0xff;
        int w = rectBuffer[0] >> 8 & 0xff;
        int h = rectBuffer[0] & 0xff;
        g.setColor(15400191);
        g.fillRoundRect(x, y, w, h, 13, 13);
        g.setColor(-12290308);
        g.fillRoundRect(x, y - 3, w, 20, 13, 13);
        // Index 0 and negative values draw no title, so -1 is used for a panel without a title.
        if (titleIndex > 0) {
            String title = getText(titleTexts, titleIndex);
            foreFont.drawText(g, title, x + 4, y, 4);
        }
        g.setColor(14084602);
        g.fillRect(6, 273, 227, 18);
        g.fillRoundRect(6, 273, 227, 21, 13, 13);
    }

    public static void initPlaces() {
        (placesArray = new int[5][4])[0][0] = saveData[1504];
        placesArray[0][1] = saveData[1505];
        placesArray[0][2] = saveData[1506];
        placesArray[0][3] = saveData[1507];
        if (saveData[0] == 0) {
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

    public static void drawFrame(Graphics graphics, int clipX, int offsetY, int clipWidth, int clipHeight) {
        // The bars are drawn within the caller's horizontal clip only. The full 240x320 clip is
        // restored before the white dividing line, so that line is never clipped.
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
}
