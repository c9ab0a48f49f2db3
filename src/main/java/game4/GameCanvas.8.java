package game4;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static GameMidlet midlet;
    public static Thread gameThread;
    public static Graphics graphics;
    private static int animTick;
    private static int[] pixelBuffer;
    private static int[] indexBuffer;
    private static int cameraX;
    private static int cameraY;
    private static Sprite[] fonts = new Sprite[3];
    private static int heldKeys;
    private static int menuY;
    private static int cursorMark;
    private static Image backBuffer;
    public static boolean dirty;
    private static int currentLevel;
    private static int currentStage;
    public static int mode;
    public static int score;
    public static boolean gameOver;
    public static boolean countAfterGameOver;
    public static int phase;
    private static boolean fastMode;
    private static boolean running;
    private static Sprite cursorSprite;
    private static boolean ready = false;
    private static boolean loaded = false;
    private static int[] workBuffer;
    private static byte[] keyBuffer;
    private static byte[] readBuffer = new byte[2048];
    private static Sprite iconSprite;
    public static int progress;
    private static Actor currentActor;
    private static Actor previousActor;
    public static int cursor;
    private static Sprite cachedSpriteA;
    private static boolean cachedFlagA;
    private static Sprite cachedSpriteB;
    private static boolean cachedFlagB;
    private static boolean limitedMenu;
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    private static int timeLimit = 90;

    // Per-menu state, indexed by menu (0 or 1) and by item.
    private static short[][] itemTextIds = new short[2][16];
    private static boolean[][] cellDirty = new boolean[2][16];
    private static short[][] cellKinds = new short[2][16];
    private static short[][] cellValueIndex = new short[2][16];
    private static byte[][] cellCounts = new byte[2][16];
    private static short[][][] cellValues = new short[2][16][];
    private static Image[] menuImages = new Image[2];
    private static int[] menuColors = new int[2];
    private static byte[] valueAnchor = new byte[2];
    private static short[] valueX = new short[2];
    private static int[] itemCounts = new int[2];
    private static short[] anchorX = new short[2];
    private static short[] anchorY = new short[2];
    private static byte[] visibleRows = new byte[2];
    private static byte[] rowHeight = new byte[2];
    private static byte[] textAnchor = new byte[2];
    private static Sprite[] arrowSprites = new Sprite[2];
    private static int[] offsetsX = new int[2];
    private static int[] menuFonts = new int[2];
    private static byte[] normalPalette = new byte[2];
    private static byte[] selectedPalette = new byte[2];
    private static byte[] disabledPalette = new byte[2];
    private static byte[] selectedDisabledPalette = new byte[2];
    private static int[] backgroundIds = new int[2];
    private static int[] selectedIndex = new int[2];
    private static int[] scrollOffset = new int[2];
    private static Sprite[] highlightSprites = new Sprite[2];
    private static byte[] selectedFrame = new byte[2];
    private static byte[] normalFrame = new byte[2];
    private static boolean hideSelection;
    private static boolean[] menuFullRedraw = new boolean[2];

    // Animated slots, allocated from a free list of 9.
    private static int usedSlots;
    private static short[] freeSlots = new short[9];
    private static Image[] spriteImages = new Image[9];
    private static byte[] activeLayer = new byte[9];
    private static short[] spriteDeltaX = new short[9];
    private static short[] spriteDeltaY = new short[9];
    private static short[] spriteDuration = new short[9];
    private static byte[] spriteFlip = new byte[9];
    private static short[] spriteX = new short[9];
    private static short[] spriteY = new short[9];
    private static short[] spriteAccel = new short[9];
    private static byte[] spriteAlpha = new byte[9];
    private static short[] spriteAccX = new short[9];
    private static short[] spriteAccelY = new short[9];
    private static short[] spriteFrameCount = new short[9];
    private static byte[] spriteEndFrame = new byte[9];
    private static short[] activeDestX = new short[9];
    private static short[] activeDestY = new short[9];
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

    // HUD state
    private static boolean hudDirty;
    private static byte[] scoreDigits = new byte[8];
    private static byte[] timeText = new byte[5];
    private static byte[] counterDigits = new byte[2];
    private static int energy;
    private static byte[] labelText = new byte[8];
    private static int displayedScore;
    private static int displayedTime;
    private static Graphics hudGraphics;
    private static boolean soundLocked;
    private static boolean vibrationEnabled = true;
    private static byte[] fontKerning = new byte[6];
    private static int kerningCount;
    private static int glyphCount;
    private static short[] glyphX = new short[30];
    private static short[] glyphY = new short[30];

    // Score and session statistics
    private static int levelScore;
    private static int totalScore;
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
    // One 4-bit rank per stage, ten stages per level.
    private static long[] levelProgress = new long[11];
    private static int totalPlays;
    private static Image[] splashImages = new Image[18];
    private static int healthPercent;
    private static int healthColor;
    private static int chargePercent;

    private static void drawMenu(int menu, boolean full) {
        if (full) {
            if (backgroundIds[menu] != 1816) {
                drawBackground(graphics, backgroundIds[menu], 22);
            }
            menuFullRedraw[menu] = true;
        }
        clipX = graphics.getClipX();
        clipY = graphics.getClipY();
        clipW = graphics.getClipWidth();
        clipH = graphics.getClipHeight();
        boolean redrawAll = menuFullRedraw[menu];
        for (int row = 0; row < visibleRows[menu]; row++) {
            int item;
            // A row is painted only if it maps to an existing item and that cell is marked dirty,
            // or a full redraw is pending. When a full redraw is requested, every visible row is
            // repainted.
            if ((item = scrollOffset[menu] + row) < itemCounts[menu] && (cellDirty[menu][item] || redrawAll)) {
                // rowY is the row's vertical centre and rowTop is half a row above it. For
                // example, anchorY 100, row 2 and height 20 give rowY 140 and rowTop 130.
                int rowTop = anchorY[menu] + row * rowHeight[menu] - (rowHeight[menu] >> 1);
                int rowY = anchorY[menu] + row * rowHeight[menu];
                boolean selected = item == selectedIndex[menu];
                boolean enabled = false;
                short textId;
                // In limited mode only these entries stay selectable.
                if (limitedMenu && ((textId = itemTextIds[menu][item]) == 2317 || textId == 2318 || textId == 2320 || textId == 2308 || textId == 2310)) {
                    enabled = true;
                }
                if (!limitedMenu) {
                    enabled = true;
                }
                if (menuImages[menu] != null) {
                    // Restricting the clip to this row's band lets the full-screen menu image act
                    // as the row's background, and restoreClip puts back the clip saved above.
                    graphics.setClip(0, rowTop, 240, rowHeight[menu]);
                    graphics.drawImage(menuImages[menu], 0, 0, 0);
                    restoreClip();
                } else if (menuColors[menu] != 0) {
                    graphics.setColor(menuColors[menu]);
                    graphics.fillRect(0, rowTop - 1, 240, rowHeight[menu] + 1);
                }
                byte palette;
                byte frame;
                if (selected && !hideSelection) {
                    palette = enabled ? selectedPalette[menu] : selectedDisabledPalette[menu];
                    frame = selectedFrame[menu];
                } else {
                    palette = enabled ? normalPalette[menu] : disabledPalette[menu];
                    frame = normalFrame[menu];
                }
                if (highlightSprites[menu] != null) {
                    highlightSprites[menu].paintFrame(graphics, frame, anchorX[menu], rowY);
                }
                byte[] text = getText(itemTextIds[menu][item]);
                // Item 2310 is always drawn with palette 5, whether or not it is selected or
                // enabled.
                if (itemTextIds[menu][item] == 2310) {
                    palette = 5;
                }
                fonts[menuFonts[menu]].setPalette(palette);
                fonts[menuFonts[menu]].drawString(graphics, text, anchorX[menu], rowY, textAnchor[menu]);
                if (!enabled) {
                    SellaNia.overlay.paint(graphics, 10, rowY + 0 - rowHeight[menu] / 2 + 3, 240, 320);
                }
                if (cellCounts[menu][item] > 0) {
                    fonts[menuFonts[menu]].stringWidth(text, 0, text.length - 1);
                    short valueLeft = valueX[menu];
                    byte anchor = valueAnchor[menu];
                    int valueY = rowY + 3;
                    valueBlock: {
                        byte[] valueText;
                        if (cellKinds[menu][item] == 1) {
                            valueText = getText(cellValues[menu][item][cellValueIndex[menu][item]]);
                        } else {
                            if (cellKinds[menu][item] != 2) {
                                break valueBlock;
                            }
                            // Counts the decimal digits, at least 1, so writeDigits fills the
                            // buffer exactly with no leading zeros. For example, 250 gives 3.
                            int digits = 1;
                            int rest = cellValues[menu][item][cellValueIndex[menu][item]];
                            while (rest >= 10) {
                                rest /= 10;
                                digits++;
                            }
                            valueText = new byte[digits];
                            writeDigits(cellValues[menu][item][cellValueIndex[menu][item]], valueText, 0);
                        }
                        fonts[menuFonts[menu]].drawString(graphics, valueText, valueLeft, valueY - 1, anchor);
                        if (selected) {
                            // Arrows on both sides of the selected value
                            int width = fonts[menuFonts[menu]].stringWidth(valueText, 0, valueText.length - 1);
                            int leftX = valueLeft - 9;
                            if ((anchor & 1) != 0) {
                                // Moves the left arrow so that it sits outside the text. With a
                                // centred anchor it moves back by half the width, rounded up. With
                                // anchor bit 8 it moves back by the full width.
                                leftX -= (width >> 1) + ((width & 1) == 0 ? 0 : 1);
                            } else if ((anchor & 8) != 0) {
                                leftX -= width;
                            }
                            // The right arrow sits at leftX + 12 + width, which mirrors the
                            // 9-pixel gap on the left side.
                            int rightX = leftX + 7 + 4 + width + 1;
                            int arrowY = valueY;
                            byte height = rowHeight[menu];
                            if ((anchor & 2) != 0) {
                                arrowY -= 6;
                            } else if ((anchor & 0x20) != 0) {
                                arrowY -= height;
                            }
                            arrowSprites[menu].drawFrame(graphics, 6, 0, leftX, arrowY, 0, 0, 0);
                            arrowSprites[menu].drawFrame(graphics, 7, 0, rightX, arrowY, 0, 0, 0);
                        }
                    }
                    dirty = true;
                }
                cellDirty[menu][item] = false;
            }
        }
        // Clearing the pending full redraw here means the next call repaints only the rows whose
        // cells are dirty.
        menuFullRedraw[menu] = false;
        restoreClip();
    }

    private static void resetSlots() {
        usedSlots = 0;
        for (short slot = 0; slot < 9; slot++) {
            freeSlots[slot] = slot;
            spriteImages[slot] = null;
        }
    }

    private static short allocSlot(Image image, int kind, int x, int y, int duration, int alpha) {
        if (usedSlots >= 9) {
            return -1;
        }
        // freeSlots works as a stack. The first usedSlots entries have been handed out, and the
        // next free index is read from position usedSlots. Returns -1 when all 9 slots are taken.
        short slot = freeSlots[usedSlots];
        usedSlots++;
        spriteImages[slot] = image;
        activeLayer[slot] = 0;
        spriteDeltaX[slot] = 0;
        spriteDeltaY[slot] = 0;
        spriteDuration[slot] = 0;
        spriteFlip[slot] = 0;
        spriteX[slot] = (short) x;
        spriteY[slot] = (short) y;
        spriteAccel[slot] = (short) toFrames(duration);
        spriteAlpha[slot] = (byte) alpha;
        spriteAccX[slot] = 0;
        spriteAccelY[slot] = 0;
        spriteFrameCount[slot] = 0;
        spriteEndFrame[slot] = 0;
        prevX[slot] = 0;
        prevY[slot] = 0;
        prevWidth[slot] = 0;
        prevHeight[slot] = 0;
        spriteLayer[slot] = 0;
        spriteGroup[slot] = 0;
        spriteRange[slot] = 0;
        // The -1000 values mark the centre and destination as unset.
        spriteCenterX[slot] = -1000;
        spriteCenterY[slot] = -1000;
        activeDestX[slot] = -1000;
        activeDestY[slot] = -1000;
        skipFlag[slot] = true;
        dirtyFlag[slot] = false;
        spriteFrozen[slot] = false;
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
        spriteDuration[slot] = (short) toFrames(duration);
        spriteEndFrame[slot] = 1;
        spriteAccX[slot] = 0;
        spriteAccelY[slot] = (short) accelY;
        spriteFrameCount[slot] = (short) toFrames(500);
        spriteLayer[slot] = 0;
        spriteGroup[slot] = 0;
        spriteRange[slot] = spriteDuration[slot];
    }

    private static void showSplash(int index) {
        resetSlots();
        short slot;
        // allocSlot can return -1. startSlotAnim ignores that value, but the spriteScore write on
        // the next line assumes a slot was found. This holds here because resetSlots has just
        // freed all nine slots.
        startSlotAnim(slot = allocSlot(splashImages[index], 0, 120, 160, 2000, 2), 0, 0, 0, 0, 1, 0, 0, 500);
        spriteScore[slot] = 54;
    }

    private static void setDisplayedScore(int value) {
        if (value != displayedScore) {
            writeDigits(value, scoreDigits, 0);
            displayedScore = value;
        }
    }

    private static void setDisplayedTime(int value) {
        if (value != displayedTime) {
            // The text is rebuilt from timeLimit rather than from value. The new value only
            // decides whether a rebuild happens and whether the HUD is marked dirty.
            formatTime(timeLimit, timeText);
            displayedTime = value;
            hudDirty = true;
        }
    }

    public static final void setEnergy(int value) {
        energy = value;
    }

    private static void setCounter(int value) {
        writeDigits(value, counterDigits, 0);
    }

    private static void drawHud() {
        if (graphics == null) {
            return;
        }
        hudGraphics = graphics;
        // The HUD occupies the top 25 rows of a 240-pixel-wide screen, and everything below is
        // clipped while it is drawn.
        graphics.setClip(0, 0, 240, 25);
        drawHudBackground();
        if (phase != 4) {
            fonts[0].selectPalette(6);
            if (mode != 1) {
                fonts[0].drawString(hudGraphics, scoreDigits, 224, 9, 10);
            }
            fonts[0].drawString(hudGraphics, timeText, 119, 9, 3);
            if (mode == 1) {
                int[] healthColors = {9167709, -4557, -65536};
                hudGraphics.setColor(healthColors[healthColor]);
                // Bars are 33 pixels at 100 percent, so 50 percent gives 16 because of integer
                // division. healthColor indexes a three-entry table and must be 0..2.
                hudGraphics.fillRect(190, 8, 33 * healthPercent / 100, 4);
                hudGraphics.setColor(9167709);
                // Negative y values place these bars above the clip area, so they are not visible.
                hudGraphics.fillRect(96, -10, 33 * chargePercent / 100, 4);
            } else if (mode == 6) {
                hudGraphics.setColor(9167709);
                hudGraphics.fillRect(125, -10, 33 * chargePercent / 100, 4);
            }
            if (mode == 4 || mode == 5 || mode == 6) {
                fonts[0].drawString(hudGraphics, counterDigits, 87, 9, 3);
            }
            if (phase == 3) {
                hudGraphics.setColor(15258011);
                hudGraphics.fillRect(58, 7, 34 * energy / 100, 4);
            }
            if (phase != 4) {
                fonts[0].drawString(hudGraphics, labelText, 7, 9, 6);
            }
        }
        hudDirty = false;
    }

    public static final void playSound(int sound) {
        if (sound >= 0 && !soundLocked) {
            soundLocked = false;
            SoundManager.play(sound);
        }
    }

    private static void triggerSound(int sound, boolean silent) {
        if (SoundManager.enabled && sound >= 0) {
            if (!silent) {
                SoundManager.play(sound);
            }
            // Whichever branch runs, soundLocked ends up false when this method returns.
            soundLocked = true;
        }
        soundLocked = false;
    }

    public static final void vibrate() {
        if (vibrationEnabled) {
            try {
                // Any exception from the vibrate request is swallowed, so devices without
                // vibration simply do nothing.
                Display.getDisplay(GameMidlet.instance).vibrate(500);
                return;
            } catch (Exception e1) {
                return;
            }
        }
    }

    private static void loadGlyphTable() {
        DataInputStream stream = openData(32);
        try {
            kerningCount = stream.readInt();
            // The counts come from the data stream, and fontKerning holds only 6 bytes while
            // glyphX and glyphY hold 30 entries. A larger count throws, and that exception is
            // swallowed, leaving the table partly filled.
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
        // Points are refused while phase is 4, and after game over unless countAfterGameOver is
        // set.
        if ((!gameOver || countAfterGameOver) && phase != 4) {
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
        totalPlays = 0;
    }

    private static void loadProgress() {
        // Stage 10 of level 9 above 1 means the last level is finished, and the saved position is
        // restored. Otherwise play resumes at the first stage of the first open level whose rank
        // is still 1 or less. If every stage there is already above 1, currentStage is left
        // unchanged.
        if (getStageRank(9, 10) <= 1) {
            currentLevel = findFirstOpenLevel();
            for (int stage = 0; stage < 10; stage++) {
                if (getStageRank(currentLevel, stage) <= 1) {
                    currentStage = stage;
                    break;
                }
            }
        } else {
            currentLevel = readSetting(10);
            currentStage = readSetting(11);
        }
        resetScore();
        boolean optionOn = isFirstOptionSet(4);
        boolean optionOff = !optionOn;
        // A change in the option flag drops the cached sprite, so the next use reloads it for the
        // new setting. When the flag is unchanged the cache is kept.
        if (cachedFlagA != optionOn) {
            cachedSpriteA = null;
            cachedFlagA = optionOn;
        }
        if (cachedFlagB != optionOff) {
            cachedSpriteB = null;
            cachedFlagB = optionOff;
        }
        applyOptions(optionMusic, optionEffects, optionSpeed);
    }

    private static int getStageRank(int level, int stage) {
        // Each stage takes 4 bits, stage s at bits 4s..4s+3. With ten stages per level, stage 10
        // is the spare nibble at bits 40..43, which the level-complete checks read.
        return (int) (levelProgress[level] >> (stage << 2)) & 0xf;
    }

    private static void setStageRank(int level, int stage, int rank) {
        if (rank > getStageRank(level, stage)) {
            int shift = stage << 2;
            long bits = levelProgress[level];
            // Clears the stage's nibble, then ORs in the new rank. The rank must fit in 0..15, or
            // its upper bits spill into the next stage. The guard above means a rank only ever
            // rises.
            levelProgress[level] = bits & ~(15L << shift) | (long) rank << shift;
        }
    }

    private static int findFirstOpenLevel() {
        for (int level = 0; level < 10; level++) {
            if (getStageRank(level, 10) <= 1) {
                return level;
            }
        }
        // When no level is open, this falls back to the last level, 9.
        return 9;
    }

    private static boolean isFirstOptionSet(int option) {
        // The option argument is ignored, and the result only reflects bit 4 of settingsFlags.
        if ((settingsFlags & 4) != 0) {
            return true;
        }
        return false;
    }

    private static void unlock(int index) {
        // The index must be 0..63, because Java masks a long shift count to 6 bits.
        unlockedFlags |= 1L << index;
    }

    public static final boolean isUnlocked(int index) {
        if ((unlockedFlags & 1L << index) != 0L) {
            return true;
        }
        return false;
    }

    private static boolean isInGame() {
        if (phase == 2) {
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

    private static Sprite loadFont(int resource, byte[] charMap) {
        Sprite font;
        (font = new Sprite()).load(loadData(resource), 0);
        font.charMap = charMap;
        return font;
    }

    private static void loadFonts() {
        // Builds an identity character map, so byte values index the font's glyphs directly.
        for (int i = 0; i < 256; i++) {
            charIdentity[i] = (byte) i;
        }
        fonts[0] = loadFont(39, charIdentity);
        fonts[1] = loadFont(40, charIdentity);
    }

    // Writes value as ASCII digits, right-aligned, leaving `reserved` bytes at the end.
    private static void writeDigits(int value, byte[] out, int reserved) {
        // Digits fill from right to left and the loop always writes every position. This gives
        // zero padding, so 42 written into 5 bytes is "00042". Digits that do not fit are lost, so
        // 123456 written into 4 bytes gives "3456".
        for (int pos = out.length - 1 - reserved; pos >= 0; pos--) {
            out[pos] = (byte) (48 + value % 10);
            value /= 10;
        }
    }

    private static void stripLeadingZeros(byte[] digits, int keep, int tail) {
        // Blanks only leading '0' bytes (48), setting each to 0, and stops at the first non-zero
        // digit. The last keep+tail bytes are never touched, so "00042" with keep=1 and tail=0
        // keeps the final '2' and blanks the first three bytes.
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
            // 37 is '%', 105 is 'i' and 106 is 'j'. A '%' in the last position reads one byte past
            // the end of the template and throws. Any other letter after '%' drops both bytes from
            // the output.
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
            // Reached for ordinary bytes and for "%%", where ch is the second '%'. The output is
            // assembled in the shared textBuffer, so textBuffer must be as long as the longest
            // expansion.
            textBuffer[length++] = ch;
        }
        // The result is copied out of the shared buffer so that a later call cannot overwrite text
        // already returned.
        byte[] result = new byte[length];
        System.arraycopy(textBuffer, 0, result, 0, result.length);
        return result;
    }

    private static int writeNumber(int value, byte[] out, int offset) {
        int digits = 0;
        int original = value;
        // Counts digits by repeated division, so a value of 0 gives zero digits and writes
        // nothing. A negative value also ends the count once it reaches 0, but then yields
        // non-digit bytes because the remainder is negative.
        for (; value % 10 != 0 || value / 10 != 0; value /= 10) {
            digits++;
        }
        int rest = original;
        // Fills from the last digit back to offset, so 305 at offset 2 writes '3','0','5' into
        // out[2..4]. The returned count is what the caller adds to its running length.
        for (int pos = offset + digits - 1; pos >= offset; pos--) {
            out[pos] = (byte) (48 + rest % 10);
            rest /= 10;
        }
        return digits;
    }
}
