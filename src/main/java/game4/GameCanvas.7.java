package game4;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that owns all game drawing state as statics; every helper draws through the shared
 * graphics field, so it must be set before any paint helper runs.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static Scene engine;
    public static GameCanvas instance;
    public static Thread gameThread;
    public static javax.microedition.lcdui.Graphics graphics;
    public static boolean running = true;
    
    private static int blinkTick;
    
    private static int[] pixelBuffer;
    private static int[] indexBuffer;
    private static int tempValue;
    private static Animation[] spriteSets = new Animation[3];
    public static boolean dirty2;
    public static int screenState;
    private static int phase;
    public static int mode;
    public static int score;
    
    public static boolean paused;
    public static boolean gameOver;
    private static Animation cursorSprite;
    public static int lives;
    private static boolean fastMode2;
    private static boolean running2;
    public static int lastAction;
    public static int healthValue;
    
    private static boolean firstRun = true;
    private static boolean ready = false;
    private static int[] keyBuffer2 = new int[20];
    private static int[] dirKeys = new int[4];
    
    public static int gold;
    public static int levelCount;
    public static int health;
    private static int baseX;
    private static int baseY;
    private static FrameRenderer currentB;
    private static FrameRenderer closeActor;
    private static byte[] frequency = new byte[21];
    public static int hudY2;
    private static FrameRenderer ballSprite;
    private static short[] doorCodes = new short[170];
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    private static int drawnRows;
    
    private static short[][] cellIcons = new short[2][16];
    private static short[][] itemY2 = new short[2][16];
    private static short[][] itemSlot = new short[2][16];
    private static boolean[][] cellDirty = new boolean[2][16];
    private static short[][] cellKinds = new short[2][16];
    private static short[][] cellFrames = new short[2][16];
    private static byte[][] cellCounts = new byte[2][16];
    private static short[][][] frameData = new short[2][16][];
    private static short[][][] cellValues = new short[2][16][];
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
    private static Animation[] layerTargets = new Animation[2];
    private static FrameRenderer[] layerUnitsA = new FrameRenderer[2];
    private static FrameRenderer[] layerUnitsB = new FrameRenderer[2];
    private static boolean[] layerDirty = new boolean[2];
    private static int animStep;
    private static short[] activeIds = new short[9];
    private static Image[] spriteImages = new Image[9];
    private static byte[] spriteLayer = new byte[9];
    private static short[] activeDestX = new short[9];
    private static short[] activeDestY = new short[9];
    private static short[] activeWidth = new short[9];
    private static short[] activeHeight = new short[9];
    private static short[] prevX = new short[9];
    private static short[] prevY = new short[9];
    private static short[] prevWidth = new short[9];
    private static short[] prevHeight = new short[9];
    private static boolean[] skipFlag = new boolean[9];
    private static boolean[] dirtyFlag = new boolean[9];
    private static boolean[] hiddenFlag = new boolean[9];
    private static boolean crouching;
    private static int displayedTime;
    private static int extraState;
    private static int hudLeft;
    private static int hudRight;
    private static int roundNumber;
    private static int roundsShown;
    private static FrameRenderer[] effectSprites;
    private static int targetBaseX;
    private static boolean popupActive;
    private static int dialogTimer;
    private static Animation bannerSprite;
    private static int dragX;
    private static int dragY;
    private static int pauseLevel;
    private static int pauseResumeKey;
    private static Animation overlaySprite;
    private static int dragBits;
    private static boolean overlayShown;
    private static int menuScrollOffset;
    public static int lastKey;
    
    private static int drawWrappedText(Animation font, Graphics g, byte[] chars, int x, int y, int anchor, int firstLine, int maxLines) {
        short charCount = (short)chars.length;
        int lineCount = 0;
        // Line-end offsets go into the shared doorCodes table (170 entries), so text with more
        // than 169 newlines overruns it.
        short[] breakPositions = GameCanvas.doorCodes;
        // remember where each line ends ('\n' separates lines)
        for (short j = 0; j < charCount; j++) {
            if (chars[j] == 10) breakPositions[lineCount++] = j;
        }
        // The text length is stored as the end of the last line, so text with no newline still
        // counts as one line.
        breakPositions[lineCount++] = charCount;
        int shownLines = lineCount < maxLines ? lineCount : maxLines;
        
        int rowHeight = font.getFontHeight() + (font.metrics[0] & 0xFF);
        // Bit 32 lifts the block so its last line sits on y, and bit 2 lifts it by half so the
        // block is centred; with 3 lines and rowHeight 20, bit 32 moves y up by 40 and bit 2 by
        // 20.
        if ((anchor & 32) != 0) y -= rowHeight * (shownLines - 1);
        else if ((anchor & 2) != 0) y -= (rowHeight * (shownLines - 1)) >> 1;
        
        int stopLine = firstLine + maxLines;
        if (stopLine > lineCount) stopLine = lineCount;
        
        // The band is widened by one row above and one below the clip, so lines partly inside the
        // clip are still drawn.
        int clipTop = g.getClipY() - rowHeight;
        int clipBottom = clipTop + g.getClipHeight() + (rowHeight << 1);
        
        for (int line = firstLine; line < stopLine; line++) {
            // drawText reads only chars between textStart and textEnd; line 0 starts at 0, and
            // every later line starts one past the previous newline.
            Animation.textStart = line > 0 ? breakPositions[line - 1] + 1 : 0;
            Animation.textEnd = breakPositions[line];
            if (y > clipTop && y < clipBottom) {
                font.drawText(g, chars, x, y, anchor);
            }
            y += rowHeight;
        }
        // Both bounds go back to -1 afterwards, so later drawText calls are not limited to the
        // last line.
        Animation.textStart = -1;
        Animation.textEnd = -1;
        return lineCount;
    }
    
    private static int drawWrappedText(Animation font, Graphics g, byte[] chars, int x, int y, int anchor) {
        // The x argument is not used; text is always centred at x 120, the middle of the 240-wide
        // screen, and at most 99 lines are shown.
        return drawWrappedText(font, g, chars, 120, y, anchor, 0, 99);
    }
    
    private static void clipFullScreen() {
        graphics.setClip(0, 0, 240, 320);
    }
    
    public static final void clipToPlayfield() {
        // The playfield starts 25 pixels below the top of the 240x320 screen; the strip above it
        // is left out of the clip.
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
        // The clip is reset to the playfield first, because clipRect only narrows the current clip
        // and the new rectangle must not be cut by an earlier one.
        graphics.setClip(0, 25, 240, 320);
        graphics.clipRect(x, y, w, h);
        flushBuffer();
    }
    
    private static int[] arrowLeftState = new int[2];
    private static int[] offsetsX = new int[2];
    
    private static void drawLevelIcon(Graphics g, int idx, int centerY) {
        g.setClip(0, 0, 240, 320);
        Animation sprite = spriteSets[1];
        sprite.selectFont(1);
        byte[] chunkData = getChunkBytes(idx);
        sprite.drawText(g, chunkData, 120, centerY, 3);
    }
    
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
    
    /**
     * Draws a 216-pixel bar starting at x 12; HP uses y 270 and the other bar uses y 306.
     */
    private static void drawProgressBar(int progress, int total, boolean invert, boolean isHP) {
        int barY = isHP ? 270 : 306;
        // The 2 subtracted leaves room for the end cap; with progress 50 and total 100 this gives
        // 106. A total of 0 throws ArithmeticException.
        int barLength = progress * 216 / total - 2;
        Graphics g = graphics;
        Animation sprite = loadSpriteCached(67, true, 0);
        
        if (barLength > 216) barLength = 216;
        // invert redraws the frame and the empty track, then resets drawnRows, so the fill is
        // drawn again from the left edge.
        if (invert) {
            sprite.drawFrame(g, 0, 12, barY);
            sprite.drawFrame(g, 1, 216 + 12, barY);
            for (int i = 0; i < 216; i++) {
                sprite.drawFrame(g, 4, i + 12, barY);
            }
            drawnRows = 0;
        }
        
        // Only columns past drawnRows are filled, so growth is drawn a step at a time; a shrinking
        // bar is not cleared unless invert is set.
        for (int i = drawnRows; i < barLength; i++) {
            sprite.drawFrame(g, 3, i + 12, barY);
        }
        sprite.drawFrame(g, 2, 12 + barLength, barY);
        drawnRows = barLength;
    }
    
    private static Animation[] badgeSprites = new Animation[2];
    private static byte[] layerMaskB = new byte[2];
    private static byte[] layerMaskC = new byte[2];
    private static int currentLayer = -1;
    private static boolean hasPending = false;
    
    private static void paintFrame() {
        // A full redraw is done when the screen is marked dirty or screenState is 0; otherwise
        // only the old rectangles of moved sprites and the overlay are restored.
        if (dirty2 || screenState == 0) {
            clipToPlayfield();
            flushBuffer();
        } else {
            Actor.prepareFrame();
            flushSprites(-1);
            
            if (animStep != 0) {
                for (int i = 0; i < animStep; i++) {
                    short idx = activeIds[i];
                    if (dirtyFlag[idx]) {
                        int w = prevWidth[idx], h = prevHeight[idx];
                        if (w != 0 && h != 0) clipToRect(prevX[idx], prevY[idx], w, h);
                        dirtyFlag[idx] = false;
                    }
                }
            }
            
            if (overlayShown) {
                overlaySprite.getFrameBounds(dirKeys, dragBits, 0, 0, 0, 0, 0);
                // Frame bounds are in 8.8 fixed point, so >> 8 turns them into pixels before the
                // rectangle is invalidated.
                invalidateRect(pauseLevel + (dirKeys[0] >> 8), pauseResumeKey + (dirKeys[1] >> 8),
                    dirKeys[2] - dirKeys[0] >> 8, dirKeys[3] - dirKeys[1] >> 8, true);
            }
        }
        
        if (fastMode2 && !paused) {
            clipToPlayfield();
            // The line switches between green and white on alternate blink ticks.
            graphics.setColor((blinkTick & 1) == 0 ? 0xFF00 : 0xFFFFFF);
            graphics.drawLine(hudLeft + 1, hudY2, 240 - hudRight - 1, hudY2);
        }
        
        if (mode == 3) {
            clipToPlayfield();
            bannerSprite.drawFrame(graphics, 0, 120, hudY2);
        }
        
        if (lives == 3) {
            // dialogTimer counts down one step per frame, and the ball sprite is shown once, on
            // the frame where it reaches 0.
            if (dialogTimer > 0 && --dialogTimer == 0) {
                showRenderer(ballSprite, 3, 2, true, -1, -1, 0);
            }
            if (popupActive) {
                // After step 8 the slide is finished: the close actor opens, and the popup ends.
                if (menuScrollOffset == 8) {
                    openRenderer(closeActor, true);
                    popupActive = false;
                    roundsShown++;
                } else {
                    // slide the sprites from the start point to their row slots over 7 steps
                    int skip = 1 - (roundNumber & 1);
                    int startX = baseX + 30;
                    int startY = baseY + 2 - 26;
                    // Linear steps from the start point to y 17; at step 7 the sprite is on the
                    // target, and step 0 keeps it at the start.
                    int curY = startY - (startY - 17) * menuScrollOffset / 7;
                    for (int st = 0; st < 11 - skip; st++) {
                        // Each sprite goes to its own column, 19 pixels apart from targetBaseX.
                        int curX = startX + (targetBaseX + st * 19 - startX) * menuScrollOffset / 7;
                        int slot = skip == 1 ? st + 1 : st;
                        moveRenderer(effectSprites[slot], curX, curY);
                    }
                    menuScrollOffset++;
                }
            }
        }
        
        Actor.renderFrame();
        
        // Layers 3 down to 0 are drawn in that order, so lower layer numbers are painted on top.
        for (int layer = 4; layer > 0;) {
            int z = --layer;
            if (animStep != 0) {
                clipToPlayfield();
                for (int i = 0; i < animStep; i++) {
                    short idx = activeIds[i];
                    // A skipped sprite is left out for just this one frame, and its old bounds
                    // stay as they were.
                    if (skipFlag[idx]) {
                        skipFlag[idx] = false;
                        continue;
                    }
                    if (!hiddenFlag[idx] && spriteLayer[idx] == z) {
                        short dx = activeDestX[idx], dy = activeDestY[idx];
                        int w = activeWidth[idx], h = activeHeight[idx];
                        if (w != 0 && h != 0) {
                            graphics.drawImage(spriteImages[idx], dx, dy, 0);
                        }
                        // The drawn bounds are saved so the next frame can restore this area
                        // before the sprite moves.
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
            // The overlay position is kept so the next frame can invalidate the area it covered.
            pauseLevel = dragX;
            pauseResumeKey = dragY;
        }
        
        if (dirty2 || crouching) {
            drawHud();
        }
        
        screenState = phase;
        
        // Pending actors or animated sprites force a full redraw on the next frame.
        if (Actor.pendingCount > 0 && screenState != 3) screenState = 0;
        if (animStep > 0) screenState = 0;
        
        // The non-short-circuit & evaluates both sides; the countdown drops only on frames where
        // displayedTime has changed and is nonzero.
        if (displayedTime != 0 & displayedTime != cutsceneStep) {
            countdown3--;
        }
        
        // When countdown3 drops below 0, all sound stops and gameThread is cleared, which ends the
        // run loop.
        if (countdown3 < 0) {
            SoundPlayer.stopAll();
            gameThread = null;
            return;
        }
        cutsceneStep = displayedTime;
    }
    
    /**
     * Writes "MM:SS" as ASCII digits; the minutes wrap at 100, and a buffer shorter than 5 is left
     * untouched.
     */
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
    
    /**
     * Writes "HH:MM:SS" as ASCII digits; the buffer needs at least 8 bytes or the write throws.
     */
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
    
    private static int countdown3 = 90;
    private static int cutsceneStep = 0;
    
    private static void applyShake() {
        // Odd and even key values move the origin to different places; the screen is marked dirty
        // so the next frame does a full redraw.
        if ((lastKey & 1) == 0) graphics.translate(-2, -2);
        else graphics.translate(0, 0);
        dirty2 = true;
    }
    
    /**
     * Reads one record into the given layer slot; the fields must be read in this exact stream
     * order. On any read error the layer is emptied, not left half filled.
     */
    private static void loadRecord(int layer, int index) {
        try {
            DataInputStream dis = openChunk(index);
            anchorX[layer] = (short)dis.readShort();
            short anchorY_ = (short)dis.readShort();
            byte arrowLeft = (byte)dis.readByte();
            byte arrowRight = (byte)dis.readByte();
            rowHeight[layer] = (byte)dis.readByte();
            colWidth[layer] = (byte)dis.readByte();
            layerSpeed[layer] = (short)dis.readShort();
            frameIndex2[layer] = (byte)dis.readByte();
            int targetId = dis.readInt();
            short targetX = (short)dis.readShort();
            short targetY = (short)dis.readShort();
            short badgeX = (short)dis.readShort();
            short badgeY = (short)dis.readShort();
            lastSlots[layer] = dis.readInt();
            hitLeft[layer] = (byte)dis.readByte();
            hitTop[layer] = (byte)dis.readByte();
            hitRight[layer] = (byte)dis.readByte();
            hitBottom[layer] = (byte)dis.readByte();
            bodyX[layer] = dis.readInt();
            bodyY[layer] = dis.readInt();
            bodyZ[layer] = dis.readInt();
            layerDepthA[layer] = (short)dis.readShort();
            layerDepthB[layer] = (short)dis.readShort();
            layerMaskA[layer] = (byte)dis.readByte();
            short badgeSpriteId = (short)dis.readShort();
            layerMaskB[layer] = (byte)dis.readByte();
            layerMaskC[layer] = (byte)dis.readByte();
            layerVisible[layer] = dis.readByte() == 1;
            layerWidth[layer] = dis.readInt();
            // Without option B, record 28 holds one entry fewer.
            if (!hasOptionB() && index == 28) --layerWidth[layer];
            
            for (int i = 0; i < layerWidth[layer]; i++) {
                cellIcons[layer][i] = (short)dis.readShort();
                itemY2[layer][i] = (short)dis.readShort();
                itemSlot[layer][i] = (short)dis.readShort();
                cellKinds[layer][i] = (short)dis.readByte();
                // Counts are stored as ints but cut to a byte, so values above 127 turn negative
                // and no cell arrays are made.
                byte cellCount = (byte)dis.readInt();
                cellCounts[layer][i] = cellCount;
                if (cellCount > 0) {
                    cellValues[layer][i] = new short[cellCount];
                    frameData[layer][i] = new short[cellCount];
                    for (int j = 0; j < cellCount; j++) {
                        cellValues[layer][i][j] = (short)dis.readShort();
                    }
                    cellFrames[layer][i] = 0;
                }
                byte dataCount = (byte)dis.readInt();
                // Only the first dataCount frame values come from the stream; the rest are 0. If
                // cellCount is positive but the arrays were never made, this throws.
                for (int j = 0; j < cellCount; j++) {
                    frameData[layer][i][j] = j < dataCount ? (short)dis.readShort() : 0;
                }
                // the entry matching the current layer is read over by the next one
                if (cellIcons[layer][i] == currentLayer) --i;
            }
            
            // The visible row count is the rows above plus the selected row plus the rows below;
            // with 2 and 3 this gives 6.
            layerAlpha[layer] = (byte)(arrowLeft + 1 + arrowRight);
            // The anchor moves up by the rows above the selection, so the first visible row starts
            // there.
            anchorY[layer] = (short)(anchorY_ - arrowLeft * rowHeight[layer]);
            // This removes one more entry whenever a current layer is set, even if no entry
            // matched it.
            if (currentLayer != -1) --layerWidth[layer];
            layerCountA[layer] = 0;
            layerCountB[layer] = 0;
            lastSelected[layer] = 0;
            updateArrowStates(layer);
            layerUnitsA[layer] = null;
            layerUnitsB[layer] = null;
            
            if (targetId >= 0) {
                layerTargets[layer] = loadSpriteCached(targetId, true, 0);
                layerUnitsA[layer] = createRenderer(layerTargets[layer], 0, anchorX[layer] + targetX,
                    anchorY_ - (arrowLeft + 1) * rowHeight[layer] + targetY, arrowLeftState[layer], 0,
                    2, true, false, -1, -1, 0);
                layerUnitsB[layer] = createRenderer(layerTargets[layer], 0, anchorX[layer] + badgeX,
                    anchorY_ + (arrowRight + 1) * rowHeight[layer] + badgeY, offsetsX[layer], 0,
                    2, true, false, -1, -1, 0);
            }
            
            if (badgeSpriteId >= 0) {
                badgeSprites[layer] = loadSpriteCached(badgeSpriteId, true, 0);
            }
            
            images[layer] = null;
            animTime[layer] = 0;
            // Drains every queued key 14 so no stale select command from the last layer is left.
            while (removeQueuedKey(14)) {}
            hasPending = false;
        } catch (Exception e) {
            layerWidth[layer] = 0;
            layerTargets[layer] = null;
            layerUnitsA[layer] = null;
            layerUnitsB[layer] = null;
            badgeSprites[layer] = null;
        }
    }
    
    private static int getItemSlot(int layer) {
        return itemSlot[layer][layerCountA[layer]];
    }
    
    private static int getItemY(int layer) {
        return itemY2[layer][layerCountA[layer]];
    }
    
    private static void setItemCursor(int param1, int param2, int param3) {
        byte count;
        if ((count = cellCounts[0][0]) > 0) {
            cellFrames[0][0] = (byte)(param3 % count);
        }
    }
    
    /**
     * The left arrow shows frame 1 when it can move left or when the list wraps, else frame 0; the
     * right arrow shows frame 4 or 3 by the same rule.
     */
    private static void updateArrowStates(int layer) {
        arrowLeftState[layer] = layerCountA[layer] > 0 || layerVisible[layer] ? 1 : 0;
        offsetsX[layer] = layerCountA[layer] < layerWidth[layer] - 1 || layerVisible[layer] ? 4 : 3;
    }
    
    private static void clearRecord(int layer) {
        layerWidth[layer] = 0;
        layerTargets[layer] = null;
        if (layerUnitsA[layer] != null) closeRenderer(layerUnitsA[layer]);
        if (layerUnitsB[layer] != null) closeRenderer(layerUnitsB[layer]);
        badgeSprites[layer] = null;
        currentLayer = -1;
    }
    
    private static void handleInput(int layer) {
        // Either of these key masks on a cell with values cycles that cell forward; otherwise the
        // keys do the actions below.
        if (!isHeld(8256) && !isHeld(393248) || cellCounts[layer][layerCountA[layer]] <= 0) {
            if (isHeld(393248)) {
                if (getItemY(layer) != 0 || getItemSlot(layer) != -1) {
                    // Pushes key 14 and then the item value, so a reader sees the tag before its
                    // value.
                    pushKey(14);
                    pushKey(getItemY(layer));
                }
            } else if (isHeld(1028)) {
                boolean changed = false;
                if (layerCountA[layer] > 0) {
                    --layerCountA[layer];
                    // When the cursor moves above the visible window, the window follows it and
                    // the whole layer is redrawn; otherwise only the two rows that changed are
                    // marked.
                    if (layerCountA[layer] < layerCountB[layer]) {
                        layerCountB[layer] = layerCountA[layer];
                        layerDirty[layer] = true;
                    } else {
                        cellDirty[layer][layerCountA[layer] + 1] = true;
                        cellDirty[layer][layerCountA[layer]] = true;
                    }
                    changed = true;
                } else if (layerVisible[layer]) {
                    // At the top, wrapping jumps to the last entry and scrolls the window so it
                    // shows the bottom of the list.
                    layerCountA[layer] = layerWidth[layer] - 1;
                    if (layerAlpha[layer] < layerWidth[layer]) {
                        layerCountB[layer] = layerCountA[layer] - layerAlpha[layer] + 1;
                    }
                    layerDirty[layer] = true;
                    changed = true;
                }
                if (changed) {
                    updateArrowStates(layer);
                    animateRenderer(layerUnitsA[layer], 2, 1);
                    alignRenderer(layerUnitsA[layer], arrowLeftState[layer], 2);
                    animateRenderer(layerUnitsB[layer], offsetsX[layer], 2);
                }
            } else if (isHeld(4352)) {
                boolean changed = false;
                if (layerCountA[layer] < layerWidth[layer] - 1) {
                    ++layerCountA[layer];
                    // The window scrolls when the cursor leaves its bottom row; with 6 rows shown
                    // and the cursor at 6, the window starts at 1.
                    if (layerCountA[layer] - layerCountB[layer] >= layerAlpha[layer]) {
                        layerCountB[layer] = layerCountA[layer] - layerAlpha[layer] + 1;
                        layerDirty[layer] = true;
                    } else {
                        cellDirty[layer][layerCountA[layer] - 1] = true;
                        cellDirty[layer][layerCountA[layer]] = true;
                    }
                    changed = true;
                } else if (layerVisible[layer]) {
                    layerCountA[layer] = 0;
                    if (layerAlpha[layer] < layerWidth[layer]) {
                        layerCountB[layer] = 0;
                    }
                    layerDirty[layer] = true;
                    changed = true;
                }
                if (changed) {
                    updateArrowStates(layer);
                    animateRenderer(layerUnitsB[layer], 5, 1);
                    alignRenderer(layerUnitsB[layer], offsetsX[layer], 2);
                    animateRenderer(layerUnitsA[layer], arrowLeftState[layer], 2);
                }
            } else if (isHeld(2064) && cellCounts[layer][layerCountA[layer]] > 0) {
                cellFrames[layer][layerCountA[layer]]--;
                // Moving down from frame 0 wraps to the last frame.
                if (cellFrames[layer][layerCountA[layer]] < 0) cellFrames[layer][layerCountA[layer]] = (short)(cellCounts[layer][layerCountA[layer]] - 1);
                short fIndex = cellFrames[layer][layerCountA[layer]];
                pushKey(frameData[layer][layerCountA[layer]][fIndex]);
                // The frame value is pushed before key 15, the reverse order from the key 14 push
                // above.
                pushKey(15);
                cellDirty[layer][layerCountA[layer]] = true;
            }
        } else {
            cellFrames[layer][layerCountA[layer]]++;
            if (cellFrames[layer][layerCountA[layer]] >= cellCounts[layer][layerCountA[layer]]) {
                cellFrames[layer][layerCountA[layer]] = 0;
            }
            short fIndex = cellFrames[layer][layerCountA[layer]];
            pushKey(frameData[layer][layerCountA[layer]][fIndex]);
            pushKey(15);
            cellDirty[layer][layerCountA[layer]] = true;
        }
    }

}
