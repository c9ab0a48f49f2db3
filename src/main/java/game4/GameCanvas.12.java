package game4;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static AppMain engine;
    public static Thread gameThread;
    public static Graphics graphics;
    private static int cameraX2;
    private static int keyBuffer2[];
    private static int midLimit;
    private static int highLimit;
    private static byte mapTiles[][][];
    private static byte chunkData[][][];
    public static byte saveData[];
    private static int chunkOffsets[];
    private static Sprite2 spriteSets[] = new Sprite2[3];

    private static int heldKeys;
    private static int menuY;
    private static int curMarkB;
    private static int curMarkA;
    private static int curMarkC;
    private static Sprite2 currentSprite;
    private static Graphics backGraphics;
    public static boolean dirty2;
    private static int currentStage;
    public static int menuState;
    public static int tickCount;
    private static boolean paused;
    private static int viewLeft;
    private static int viewTop;
    private static int viewRight;
    private static int viewBottom;
    private static Sprite2 overlaySprite;
    private static int cameraX;
    private int frameCounter = 0;
    private static boolean loaded = false;
    private static int cameraY;
    private static byte byteBuffer[] = new byte[2048];
    private static Image bufferImage = null;
    private static int keyBuffer[] = new int[20];
    public static int resultTime;
    public static int resultScore;
    public static int resultBonus;
    public static int resultItems;
    public static int resultRank;
    static Panel panels[] = new Panel[5];
    private static int eventQueue[] = new int[50];
    private static Sprite bgSprite;
    private static Sprite fgSprite;
    private static Sprite effectSprite;
    private static boolean channelFlags[][] = new boolean[2][16];
    private static short channelData[][][] = new short[2][16][];
    private static Image channelImages[] = new Image[2];
    private static int channelIds[] = new int[2];
    private static int lastSlots[] = new int[2];
    private static int activeChannel;
    private static long levelRecords[] = new long[11];
    private static short channelEnvelopes[][] = new short[11][15];
    private static Image stripImage;
    private static int pixelBuffer[];
    private static Image imageCache[] = new Image[18];
    private static int pointsX[] = new int[4];
    private static int pointsY[] = new int[4];
    private static int popupType;
    private static int popupLength;
    private static byte slotLabels[][] = new byte[3][6];
    private static int slotNumbers[] = new int[3];
    private static int networkRetries;
    private static int networkStatus;
    private static byte messageText[];
    private static int messageCursor;
    private static int messageLine;
    private static int messagePage;
    public static Sprite2 focusPanel;
    private static Sprite2 focusPending;
    public static int dataVersion;
    private static int musicTimer;
    private static int musicLoopCount;
    private static int musicMeasure;
    public static int musicVolumeLevel;
    private static int musicFade;
    private static int menuIconSize;
    private static int itemCount;
    private static int menuIconFrame;
    private static Sprite2 cursorPanel;
    private static int menuSelectTimer;
    private static int lastSlot2;
    private static boolean dirty;
    private static boolean locked;
    private static int menuHoverIndex;
    private static int firstUnlocked = 0;
    private static int menuScrollOffset;
    private static int menuScrollSpeed;
    private static int menuBackTimer;
    private static boolean introDone;
    private static boolean fastMode;
    private static Sprite2 cacheA = null;
    private static boolean bonusShown;
    private static int animFrame3;
    private static short entryIds[] = new short[11];
    private static int entryRanks[] = new int[11];
    private static int entryScores[] = new int[11];
    private static byte entryFlags[] = new byte[11];
    private static byte scoreDigits[] = new byte[5];
    private static byte itemKinds[] = new byte[8];
    private static byte countDigits[] = new byte[3];
    private static long lastTapTime = -1L;
    private static long endTime = -1L;
    private static int bonusCount;

    private static void loadStageInfo() {
        int entry = dataVersion;
        try {
            DataInputStream stream;
            // The first int of the stream is the record count; when dataVersion is not below it,
            // nothing is read and the music fields keep their previous values for the sprite setup
            // below.
            if (entry < (stream = openIndexedStream(34)).readInt()) {
                // reads records up to the current one; the last record read stays in the fields
                int i = entry;
                // Post-decrement makes this run entry+1 times, so record 0 through record entry
                // are all read and only the last one survives in the fields; entry 0 still reads
                // one record.
                while (i-- >= 0) {
                    musicTimer = stream.readShort();
                    musicLoopCount = stream.readShort();
                    stream.skip(2L);
                    musicMeasure = stream.readShort();
                    musicVolumeLevel = stream.readByte();
                    musicFade = stream.readByte();
                    stream.skip(1L);
                }
                // The strip image and pixel buffer exist only while renderImage runs and are
                // released right after, so 240 by 18 pixels (4320 ints) are held only during this
                // call.
                stripImage = Image.createImage(240, 18);
                pixelBuffer = new int[4320];
                imageCache[17] = renderImage(musicLoopCount, 0, 0);
                stripImage = null;
                pixelBuffer = null;
            }
        } catch (Exception e) {
        }
        (focusPanel = createSprite(musicMeasure, musicFade, false)).setAnimation(musicFade, musicVolumeLevel);
        focusPanel.cachedData = null;
        focusPending = createSprite(54, 0, true);
    }

    // counts the 4-bit groups of the first ten records that share a bit with the mask
    private static int countMarks(int mask) {
        int count = 0;
        for (int i = 0; i < 10; i++) {
            long record = levelRecords[i];
            for (int j = 0; j < 11; j++) {
                // Each record holds 11 groups of 4 bits (44 bits); shifting by j*4 moves group j
                // to the low bits, e.g. j=3 shifts by 12.
                if ((record >> (j << 2) & mask) > 0L) {
                    count++;
                }
            }
        }
        return count;
    }

    private static void setSlotLabel(short id, int slot) {
        byte text[];
        // The label is copied over the slot's 6 bytes starting at index 0, so text longer than 6
        // bytes overruns the slot row; bytes 3 and 4 end up as spaces unless the text itself
        // covers them.
        int length = (text = getChunkBytes(id)).length;
        slotLabels[slot][3] = 32;
        for (int i = 0; i < length; i++) {
            slotLabels[slot][i] = text[i];
        }
        slotLabels[slot][4] = 32;
        // Adding 48 turns slotNumbers[slot]+1 into an ASCII digit, so slot number 0 shows as "1";
        // this gives a single digit only for values 0 to 8.
        slotLabels[slot][5] = (byte) (slotNumbers[slot] + 1 + 48);
    }

    private static void initPopupLength() {
        switch (popupType) {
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

    /**
     * The cursor, line and page all start at -1 so the first step of the message state moves them
     * onto position zero.
     */
    private static void openMessage(int id) {
        messageText = getChunkBytes(id);
        messageCursor = -1;
        messageLine = -1;
        messagePage = -1;
        pushState(26);
    }

    private static void drawHelpScreen() {
        drawLevelIcon(backGraphics, 1858, 22);
        Sprite2 sprite2 = spriteSets[0];
        sprite2.setFontStyle(0);
        byte abyte0[][] = new byte[2][];
        abyte0[0] = getChunkBytes(1880);
        abyte0[1] = new byte[5];
        writeNumber(menuIconSize, abyte0[1], 1);
        // Byte 0 is then overwritten with a space and byte 4 with 37 ('%'), so the number must fit
        // in bytes 1 to 3.
        trimLeadingZeros(abyte0[1], 1, 1);
        abyte0[1][0] = 32;
        abyte0[1][4] = 37;
        sprite2.drawText(backGraphics, concat(abyte0), 120, 262, 3);
    }

    private static void drawRowBox(Graphics g, int i) {
        // The box is 10 pixels wider than the row and centred on x=120; rows are 62 pixels apart
        // starting at y=80, and each box starts 5 above its row.
        int i1 = getRowWidth(i) + 10;
        drawPanel(g, 120 - i1 / 2, 80 + i * 62 - 5, i1, 54);
    }

    private static void drawCell(int i) {
        int x1 = getCellX(i);
        int y1 = getCellY(i);
        if (isLocked(i))
            return;
        if (fastMode && i == itemCount - 1)
            return;
        drawSlot(i, x1, y1);
        // An envelope value of 3 picks frame 3 in place of frame 18 for this cell.
        int i1 = channelEnvelopes[currentStage][i] != 3 ? 18 : 3;
        cursorPanel.drawFrame(graphics, i1, x1, y1);
    }

    private static void drawSlot(int i, int x1, int y1) {
        // Frame 1 marks the selected cell only while the grid is unlocked and the intro has
        // finished; otherwise rank above 1 gives frame 0 and any other rank gives frame 20.
        int i1 = i != menuSelectTimer || locked || introDone ? getLevelRank(
                currentStage, i) > 1 ? 0 : 20 : 1;
        cursorPanel.drawFrame(graphics, i1, x1, y1);
    }

    private static void drawLevelIcons() {
        int x1 = getCellX(2);
        if (menuHoverIndex == 0 || isLocked(0)) {
            int y1 = getCellY(2);
            cursorPanel.drawFrame(graphics, 26, x1, y1);
            cursorPanel.drawFrame(graphics, 18, x1, y1);
        }
        if (menuHoverIndex <= 5 || isLocked(5)) {
            int y2 = getCellY(7);
            cursorPanel.drawFrame(graphics, 26, x1, y2);
            cursorPanel.drawFrame(graphics, 18, x1, y2);
        }
        if (menuHoverIndex <= 10 || isLocked(10) || fastMode) {
            int j1 = getRowCount(2);
            int i2 = j1 != 5 ? 20 : 26;
            int y3 = getCellY(12);
            cursorPanel.drawFrame(graphics, i2, x1, y3);
            cursorPanel.drawFrame(graphics, 18, x1, y3);
        }
    }

    private static void runIntroSequence() {
        int x1 = getCellX(2);
        int y1 = 0;
        byte byte0 = 0;
        if (menuHoverIndex == menuIconFrame) {
            int i1 = getRowCount(2);
            y1 = getCellY(12);
            byte0 = (byte) (i1 != 5 ? 2 : 1);
        } else {
            int rowOffset = isLocked(5) ? 5 : 0;
            y1 = getCellY(2 + rowOffset);
            byte0 = 1;
        }
        // Each call advances one step: 15 and 16 place effects once, 17 repeats once per cell up
        // to menuBackTimer, and 18 ends the sequence.
        switch (menuScrollOffset) {
        case 15:
            Sprite2 sprite2 = loadSpriteCached(74, true, 0);
            moveEffect(
                    placeSprite(sprite2, 0, x1, y1, 0, 1, 1,
                            true, false, -1, -1, 59), 59);
            menuScrollOffset++;
            break;

        case 16:
            moveEffect(
                    placeSprite(cursorPanel, 0, x1, y1, byte0, 1, 1, true,
                            false, -1, -1, 59), 59);
            menuScrollOffset++;
            break;

        case 17:
            int k1 = menuBackTimer;
            // Only the last cell placed in step 17 gets the 59 delay; earlier ones get 0.
            int i2 = menuScrollSpeed != k1 - 1 ? 0 : 59;
            int j2 = getCellX(menuSelectTimer + menuScrollSpeed);
            Sprite sprite = placeSprite(cursorPanel, 0, j2, y1, 0, 1, 1, true,
                    false, -1, -1, i2);
            if (menuScrollSpeed == 0)
                moveEffect(sprite, 64);
            if (++menuScrollSpeed == k1)
                menuScrollOffset++;
            break;

        case 18:
            locked = false;
            dirty2 = true;
            if (menuBackTimer == 1) {
                menuScrollOffset = 6;
                introDone = true;
            }
            break;
        }
    }

    private static void drawRankBadge(int i) {
        int i1;
        if ((i1 = getLevelRank(currentStage, i)) > 1) {
            int j1 = 17;
            int x1 = getCellX(i);
            int y1 = getCellY(i);
            // Ranks are single bits (2, 4, 8); any other value above 1 keeps frame 17.
            switch (i1) {
            case 2: // '\002'
                j1 = 14;
                break;

            case 4: // '\004'
                j1 = 13;
                break;

            case 8: // '\b'
                j1 = 12;
                break;
            }
            cursorPanel.drawFrame(graphics, j1, x1, y1);
        }
    }

    private static int getCellX(int i) {
        // Cells are 44 pixels apart in rows centred on x=120, offset 21 to the cell centre; e.g.
        // with a full row of 5, width 218, cell 0 sits at x=20.
        return (120 - getRowWidth(i / 5) / 2) + (i % 5) * 44 + 21;
    }

    private static int getCellY(int i) {
        return 80 + (i / 5) * 62 + 22;
    }

    private static int getRowWidth(int i) {
        int j;
        // Cells are 42 wide with a 2-pixel gap between neighbours, so 5 cells give 5*42+4*2=218.
        return ((j = getRowCount(i)) * 42) + ((j - 1) << 1);
    }

    private static int getRowCount(int i) {
        // Every row holds 5 cells except the last, which holds the rest; e.g. itemCount 12 gives
        // rows of 5, 5 and 2.
        return (i + 1) * 5 >= itemCount ? (itemCount - i * 5) : 5;
    }

    private static void moveSelection(int dx, int dy) {
        int slot = menuSelectTimer;
        if (dx > 0) {
            menuSelectTimer++;
        } else if (dx < 0) {
            menuSelectTimer--;
        }
        if (dy > 0) {
            menuSelectTimer += 5;
        } else if (dy < 0) {
            // Moving up from the last cell returns to the cell it was entered from, since the
            // short last row does not line up with the full row above.
            if (menuSelectTimer == itemCount - 1
                    && menuSelectTimer != lastSlot2) {
                menuSelectTimer = lastSlot2;
            } else {
                menuSelectTimer -= 5;
            }
        }
        // A move onto a cell at or past menuHoverIndex is undone unless every cell is open; moves
        // below 0 are undone too, while moves past the end snap to the last cell.
        if (menuSelectTimer >= menuHoverIndex && menuHoverIndex != itemCount) {
            menuSelectTimer = slot;
        } else if (menuSelectTimer < 0) {
            menuSelectTimer = slot;
        } else if (menuSelectTimer >= itemCount) {
            menuSelectTimer = itemCount - 1;
        }
        if (menuSelectTimer != slot) {
            lastSlot2 = slot;
            dirty = true;
        }
    }

    private static boolean isLocked(int num) {
        // Cells from firstUnlocked up to, but not including, menuHoverIndex count as locked only
        // while the locked flag is set.
        if (num >= firstUnlocked && num < menuHoverIndex && locked) { return true; }
        return false;
    }

    private static void drawGrid() {
        int size = menuScrollOffset << 1;
        int i;
        // Squares are centred on a 12-pixel grid whose centres sit at 6, 18, 30 and so on; a size
        // of 2*menuScrollOffset grows each square around its centre.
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

    private static void drawListEntry(int i) {
        if (entryIds[i] == 2048) {
            // Each 2048 marker that follows another one inside entries 1 to 8 shifts later rows up
            // by one 22-pixel line.
            if (i > 0 && i < 9 && entryIds[i - 1] == 2048)
                animFrame3++;
            return;
        }
        int j = 58 + (i - animFrame3) * 22;
        Sprite2 focus = spriteSets[0];
        focus.setPalette(0);
        byte bytes[] = getChunkBytes(entryIds[i]);
        writeNumber(entryRanks[i], countDigits, 0);

        focus.drawText(backGraphics, bytes,
                10, j, 2);
        focus.drawText(graphics, bytes,
                10, j, 2);

        if (entryRanks[i] >= 0) {
            writeNumber(entryRanks[i], countDigits, 0);
            trimLeadingZeros(countDigits, 0, 2);
            // The last byte of the label is left out of the measured width, so the count starts
            // over that byte.
            int k = spriteSets[0].textWidth(bytes, 0, bytes.length - 1);
            
            focus.drawText(backGraphics, countDigits, 10 + k, j,
                    2);
            focus.drawText(graphics, countDigits, 10 + k, j, 2);
        }
        if (entryIds[i] == 2052 && networkRetries > networkStatus) {
            int j2 = 39;
            switch (networkRetries) {
            case 2: // '\002'
                j2 = 39;
                break;

            case 4: // '\004'
                j2 = 40;
                break;

            case 8: // '\b'
                j2 = 41;
                break;
            }
            cacheA.drawFrame(backGraphics, j2, 128, j - 2);
            cacheA.drawFrame(graphics, j2, 128, j - 2);
        }
        if ((entryFlags[i] & 2) != 0)
            focus.setPalette(1);
        if ((entryFlags[i] & 1) != 0) {
            // The score is divided by 13 before formatting as minutes and seconds.
            formatMinutesSeconds(entryScores[i] / 13,
                    scoreDigits);
            focus.drawText(backGraphics, scoreDigits, 230, j,
                    10);
            focus.drawText(graphics, scoreDigits, 230, j, 10);
        } else if (entryIds[i] != 2053) {
            writeNumber(entryScores[i], itemKinds, 0);
            trimLeadingZeros(itemKinds, 0, 1);
            focus.drawText(backGraphics, itemKinds, 230, j, 10);
            focus.drawText(graphics, itemKinds, 230, j, 10);
        }
        if (!bonusShown && entryIds[i] != 2053) {
            placeSprite(SpriteBank.rowMarker, 0, 219, j, 0, 1, 1, true, false, -1, -1,
                    0);
        }
    }

    private static void startTimer() {
        if (lastTapTime == -1L)
            return;
        if (endTime == -1L)
            endTime = System.currentTimeMillis();
    }

    private static void drawText(int i, int x1, int y1, int anchor) {
        if (i == 2305)
            spriteSets[lastSlots[0]].setFontStyle(5);
        else
            spriteSets[lastSlots[0]].setFontStyle(1);
        spriteSets[lastSlots[0]].drawString(graphics, new String(getChunkBytes(i)), x1,
                y1, anchor);
    }

    /**
     * Presses are kept in curMarkA and releases in curMarkC, so a press and release within one
     * frame are both seen; curMarkB tracks which keys are down right now.
     */
    protected final void keyPressed(int i) {
        int j = keyToMask(i);
        curMarkA |= j;
        curMarkB |= j;
    }

    protected final void keyReleased(int i) {
        int j = keyToMask(i);
        curMarkC |= j;
        curMarkB &= ~j;
    }

    private static boolean isPressedNow(int mask) {
        if ((menuY & mask) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isHeld(int mask) {
        if ((heldKeys & mask) != 0) {
            return true;
        }
        return false;
    }

    private static void clearKeys() {
        heldKeys = 0;
        menuY = 0;
        curMarkB = 0;
        curMarkA = 0;
        curMarkC = 0;
    }

    private static int keyToMask(int i) {
        if (i >= 48 && i <= 57)
            return 1 << i - 48;
        if (i == -1)
            return 1024;
        if (i == -3)
            return 2048;
        if (i == -2)
            return 4096;
        if (i == -4)
            return 8192;
        if (i == -5)
            return 262144;
        if (i == 42)
            return 32768;
        if (i == 35)
            return 16384;
        if (i == -6)
            return 131072;
        if (i == -7)
            return 65536;
        // Key codes 6 and 7 are mapped to the same bits as -6 and -7.
        if (i == 6)
            return 131072;
        return i != 7 ? 0 : 65536;
    }

    private static DataInputStream openResource(String res) {
        return new DataInputStream("".getClass().getResourceAsStream(
                AppMain.resolvePath("/" + res)));
    }

    private static void loadIndex() {
        try {
            DataInputStream DataInputStream;
            chunkData = new byte[(DataInputStream = openResource("info.bar"))
                    .readUnsignedByte()][][];
            chunkOffsets = new int[(saveData = new byte[DataInputStream.readInt()]).length];
            for (int i = 0; i < saveData.length; i++) {
                int j = DataInputStream.readInt();
                // Each index entry packs the data-file number in the top 7 bits and the chunk
                // position in the low 24 bits.
                saveData[i] = (byte) (j >> 24 & 0x7f);
                chunkOffsets[i] = j & 0xffffff;
            }

            DataInputStream.close();
        } catch (Exception exception) {
        }
    }

    private static DataInputStream openDataFile(int num) {
        String id;
        // The file number is zero-padded to three digits, so 7 becomes "data007.bar"; values over
        // 999 keep only their last three digits.
        id = (id = "00" + num).substring(id.length() - 3, id.length());
        return openResource("data" + id + ".bar");
    }

    public static byte[] readChunk(int num) {
        byte fileId = saveData[num];
        int v = chunkOffsets[num];
        byte buf[] = null;
        if (chunkData[fileId] == null) {
            DataInputStream DataInputStream = openDataFile(fileId);
            try {
                DataInputStream.readInt();
                // Without a cached file, the reader skips the 4-byte header and then every earlier
                // length-prefixed chunk to reach chunk v.
                for (; --v >= 0;) {
                    DataInputStream.skip(DataInputStream.readInt());
                }
                buf = new byte[DataInputStream.readInt()];
                DataInputStream.readFully(buf);
                DataInputStream.close();
            } catch (Exception exception1) {
            }
        } else {
            buf = chunkData[fileId][v];
        }
        return buf;
    }

    private static InputStream openChunkStream(int num) {
        byte fileId = saveData[num];
        int v1 = chunkOffsets[num];
        int v2 = 0;
        InputStream ret;
        if (chunkData[fileId] == null) {
            String s = "00" + fileId;
            s = s.substring(s.length() - 3, s.length());
            ret = "".getClass().getResourceAsStream(AppMain.resolvePath("/data" + s + ".bar"));
            try {
                ret.skip(4L);
                for (; --v1 >= 0;) {
                    // The four reads form a big-endian int, the same layout readInt uses in
                    // readChunk.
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
        // The chunk length is left in bonusCount for the caller, since only the stream is
        // returned.
        bonusCount = v2;
        return ret;
    }

    private static void loadChunk(int num) {
        if (chunkData[num] != null)
            return;
        DataInputStream DataInputStream = openDataFile(num);
        try {
            chunkData[num] = new byte[DataInputStream.readInt()][];
            for (int i = 0; i < chunkData[num].length; i++) {
                chunkData[num][i] = new byte[DataInputStream.readInt()];
                DataInputStream.readFully(chunkData[num][i]);
            }

            DataInputStream.close();
        } catch (Exception exception) {
            return;
        }
    }

    private static byte[] getChunkBytes(int num) {
        // An id packs the table number in the bits above 8 and the entry number in the low 8 bits,
        // e.g. 1880 is table 7, entry 88; the table must already be loaded.
        return mapTiles[num >> 8][num & 0xff];
    }

    private static byte[][] loadTable(int i, int j) {
        if (mapTiles[i] != null)
            return mapTiles[i];
        try {
            byte buf[] = readChunk(i + j);
            DataInputStream DataInputStream = new DataInputStream(
                    new ByteArrayInputStream(buf));
            byte result[][] = new byte[DataInputStream.readUnsignedByte()][];
            for (int k = 0; k < result.length; k++) {
                int size = DataInputStream.readUnsignedByte();
                // A length byte of 255 means the real length follows as an unsigned 16-bit value.
                if (size == 255) {
                    size = DataInputStream.readUnsignedShort();
                }
                result[k] = new byte[size];
                DataInputStream.readFully(result[k]);
            }
            mapTiles[i] = result;
            DataInputStream.close();
        } catch (Exception e) {
        }

        return mapTiles[i];

    }
}
