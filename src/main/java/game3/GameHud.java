/*
 * Static helpers for the game canvas: they draw the rows of a menu screen and the sprite markers,
 * run the game clock, switch screens, and choose how a person reacts to the player's action. The
 * clock is a millisecond time of day plus a day counter, both inherited fields. advanceTime,
 * skipTime and syncClock move it; each new five-minute slot reruns the script blocks registered
 * for state 0, and each hour boundary raises four stats in gameData. Script records are ten-byte
 * command rows sent through CameraController.dispatch, and runScript finds its blocks by state in
 * mapRegion. decideReaction reads the person's 201-byte trait row in codeBytes and 19-byte block
 * in gameData, updates flag bits in that block and queues the chosen reaction. Most state is
 * shared through the gameState and gameData arrays: gameState[0] is the current screen, and the
 * drawing helpers treat gameState[3] as the focused row.
 */
package game3;

import javax.microedition.lcdui.Graphics;

public class GameHud extends GameCanvas {
    /**
     * True while syncClock is still stepping the clock towards syncedMs/syncedDays. skipTime sets
     * it, and syncClock clears it once the clock is within a minute of the target.
     */
    static boolean clockSyncing;
    /**
     * Set by loadSelectedTarget through MenuRenderer.keyToFlag, from the first level word of the
     * current target record.
     */
    static int keyFlag;
    /**
     * Set to 1 by runScript whenever a block registered for state 5 runs; nothing in this class
     * clears it.
     */
    static int lateTrigger;
    /**
     * setScreen resets this to 0 on entering screens 12 and 13.
     */
    static int menuIndex;
    /**
     * setScreen resets this to 0 on entering screen 14.
     */
    static int menuScroll;
    /**
     * Becomes 1 once advanceTime has counted minute 0 of an hour, so that several steps inside the
     * same minute count the hour only once. It goes back to 0 once the minute is 1 or later.
     */
    static int minuteLatch;
    /**
     * After an hourly stat gain this holds the text of the highest-numbered of the four stats that
     * is at 70 or more, or "" if none is. handlePendingText either shows it or drops it.
     */
    static String statMessage;
    /**
     * Animation chosen by decideReaction for the person's reaction; -1 when the topic sets none,
     * and then dispatch 171 falls back to animation 47.
     */
    static int reactionAnim;
    /**
     * Reaction chosen by decideReaction; -1 means no reaction, and the person's own event
     * params[23] is dispatched instead.
     */
    static int reactionId;
    /**
     * Number of six-byte index entries at the start of mapRegion. runScript also passes it as the
     * header count, so the ten-byte records in mapRegion start right after these entries.
     */
    static int recordCount;
    /**
     * When 1, entering screen 1 clears several gameState slots, the track states and labels;
     * otherwise entering screen 1 asks for a timer redraw.
     */
    static int resumeFlag;
    /**
     * drawNameRow blinks the cursor character only while this is 1.
     */
    static int showHints;
    /**
     * Set by openInteraction when no free spot is found beside the target, so the queued state
     * starts without a walk.
     */
    static boolean soundMuted;
    /**
     * Target day for syncClock; skipTime counts it up each time the target time passes a whole
     * day.
     */
    static int syncedDays;
    /**
     * Target time of day for syncClock, in milliseconds within a day, written by skipTime.
     */
    static int syncedMs;
    /**
     * Bit set of unlocks. setUnlockBit sets each bit once and announces only the first setting.
     */
    static int unlockBits;


    /** Draws the text entry row; while it is being edited, the character at the cursor blinks. */
    public static void drawNameRow() {
        // The row is focused when gameState[3] is 1. Its label is drawn at x 31 and its value at x
        // 99, the same columns the other rows use.
        textFont.setFont(1);
        if (gameState[3] == 1) {
            canvasGraphics.setColor(4486908);
            canvasGraphics.fillRoundRect(8, 76, 224, 22, 9, 9);
        }
        textFont.drawString(canvasGraphics, GameCanvas.readStringAt(stringTable, 157), 31, 84, 4);
        // gameState[11] is the blink clock in milliseconds and grows by frameDelta every frame. It
        // is reset once it passes 1000, but only while editing, so during editing the first 500 ms
        // of each cycle show the cursor mark.
        gameState[11] = (int) (gameState[11] + frameDelta);
        // A non-empty defaultName is drawn in place of the typed text, and then no cursor is
        // shown.
        if (defaultName != "") {
            textFont.drawString(canvasGraphics, defaultName, 99, 84, 4);
        } else {
            if (gameState[9] == 1) {
                if (gameState[11] < 500 && showHints == 1) {
                    String shown = "";

                    // Worked example with typedName "ABCDEFGH": cursor 2 gives "AB?DEFGH". Cursor
                    // 7 gives the first seven characters "ABCDEFG", so the last character
                    // disappears during the blink. At cursor 8 or more, shown stays "" and the
                    // whole text blinks off.
                    if (gameState[8] < 8) {
                        if (gameState[8] < 7) {
                            // The cursor position gameState[8] below 7 replaces the character at
                            // the cursor with '?'. This needs typedName to be at least
                            // gameState[8]+1 characters long.
                            String head = typedName.substring(0, gameState[8]);
                            String withCursor = (new StringBuffer()).append(head).append("?").toString();
                            shown = (new StringBuffer()).append(withCursor).append(typedName.substring(gameState[8] + 1, typedName.length())).toString();
                        } else if (gameState[8] == 7) {
                            shown = typedName.substring(0, gameState[8]);
                        } else {
                        	shown = typedName;
                        }
                    }
                    textFont.drawString(canvasGraphics, shown, 99, 84, 4);
                } else {
                    // Second half of the blink cycle, or hints off: the typed text is drawn
                    // unchanged.
                    textFont.drawString(canvasGraphics, typedName, 99, 84, 4);
                }
                if (gameState[11] > 1000) {
                    gameState[11] = 0;
                }
            } else {
                // Not editing (gameState[9] is not 1), so the text is drawn without a cursor and
                // the blink clock is never reset.
                textFont.drawString(canvasGraphics, typedName, 99, 84, 4);
            }
        }
    }

    public static void drawMusicToggle() {
        // The row is focused when gameState[3] is 0. The two-valued byte gameData[0] picks label
        // 18 with icon frame 128 when it is 0, and label 19 with frame 127 otherwise.
        // decideReaction compares the same byte with a person's trait byte 1.
        textFont.setFont(1);
        if (gameState[3] == 0) {
            canvasGraphics.setColor(4486908);
            canvasGraphics.fillRoundRect(8, 58, 224, 18, 9, 9);
        }
        textFont.drawString(canvasGraphics, GameCanvas.readStringAt(stringTable, 156), 31, 63, 4);
        if (gameData[0] == 0) {
            textFont.drawString(canvasGraphics, GameCanvas.readStringAt(labelData, 18), 99, 63, 4);
            uiSprite.drawTiledBackground(canvasGraphics, 128, 190, 69, 0, 0, 0);
        } else {
            textFont.drawString(canvasGraphics, GameCanvas.readStringAt(labelData, 19), 99, 63, 4);
            uiSprite.drawTiledBackground(canvasGraphics, 127, 190, 69, 0, 0, 0);
        }
    }

    public static void drawSelectionBar(boolean i) {
        // The flag picks between two placements. With true, the inset is 22 and the bar highlights
        // when lastKey is 0. With false, the inset is 3 and it highlights when row 3 is focused.
        // Example: false on a non-demo build gives rowY 135-3 = 132; true on a demo build gives
        // 135-22+7 = 120.
        int inset = i ? 22 : 3;
        boolean highlighted = (i ? lastKey == 0 ? true : false : gameState[3] == 3 ? true : false);
        int rowY = 135 - inset + (isDemo ? 7 : 0);
        textFont.setFont(1);

        if (highlighted) {
            canvasGraphics.setColor(4486908);
            // The highlight starts 10 px above rowY and is 19 px high, so the text drawn at rowY-2
            // sits inside it.
            canvasGraphics.fillRoundRect(8, rowY - 10, 224, 19, 9, 9);
        }
        textFont.drawString(canvasGraphics, GameCanvas.readStringAt(stringTable, 159), 120, (rowY - 3) + 1, 1);
    }

    public static void drawMenuOptions() {
        // levelToIndex maps the focused row to an index into the four option rows; a negative
        // result means no option row gets a highlight.
        int selected = levelToIndex(gameState[3]);
        String captions[] = {
            GameCanvas.readStringAt(stringTable, 160), GameCanvas.readStringAt(stringTable, 161), GameCanvas.readStringAt(stringTable, 162), GameCanvas.readStringAt(stringTable, 131), GameCanvas.readStringAt(stringTable, 132)
        };
        textFont.setFont(1);
        // The full block is repainted only when hudDirty, retryCount == 1 or turnPhase == 1.
        // Otherwise only the row in pendingSlot, if any, is redrawn, which keeps per-frame drawing
        // small.
        if (hudDirty || retryCount == 1 || turnPhase == 1) {
            // queueTable[0] packs the area to clear as four bytes: x, y, width, height, from the
            // high byte down. Example: 0x089AE060 gives x 8, y 154, width 224, height 96, which
            // covers four 24-px rows from y 154.
            int clipX = queueTable[0] >> 24;
            int clipY = queueTable[0] >> 16 & 255;
            int clipW = queueTable[0] >> 8 & 255;
            int clipH = queueTable[0] & 255;
            canvasGraphics.setColor(15395050);
            canvasGraphics.fillRect(clipX, clipY, clipW, clipH);
            if (selected >= 0) {
                canvasGraphics.setColor(4486908);
                // Rows are 24 px apart starting at y 154. The highlight is 22 px high, and text
                // sits about 8 px below the row top.
                canvasGraphics.fillRoundRect(8, 154 + selected * 24, 224, 22, 9, 9);
            }
            // Only four rows are drawn even though captions has five entries. Row 0 takes its
            // swatch colour from column 0 of tileRows, and the other rows from column 1 of
            // tileCols. Each colour is indexed by that row's lookChoices entry and masked to
            // 24-bit RGB.
            for (int row = 0; row < 4; row++) {
                if (row == 0) {
                    textFont.drawString(canvasGraphics, captions[0], 14, 162, 20);
                    int color = tileRows[lookChoices[0]][0] & 0xffffff;
                    MenuRenderer.drawBox(canvasGraphics, 186, 160, 27, 14, color);
                } else {
                    textFont.drawString(canvasGraphics, captions[row], 14, (164 + row * 24) - 2, 20);
                    int color = tileCols[lookChoices[row]][1] & 0xffffff;
                    MenuRenderer.drawBox(canvasGraphics, 186, 160 + row * 24, 27, 14, color);
                }
            }

        }
        // This path redraws one changed row on top of the existing image without clearing first.
        // The highlight is repainted here only when a row is focused.
        if (pendingSlot != -1) {
            if (selected >= 0) {
                canvasGraphics.setColor(4486908);
                canvasGraphics.fillRoundRect(8, 154 + selected * 24, 224, 22, 9, 9);
            }
            int slot = pendingSlot;
            if (slot == 0) {
                int color = tileRows[lookChoices[slot]][0] & 0xffffff;
                MenuRenderer.drawBox(canvasGraphics, 186, 160 + slot * 24, 27, 14, color);
                textFont.drawString(canvasGraphics, captions[slot], 14, 162, 20);
            } else {
                int color = tileCols[lookChoices[slot]][1] & 0xffffff;
                MenuRenderer.drawBox(canvasGraphics, 186, 160 + slot * 24, 27, 14, color);
                textFont.drawString(canvasGraphics, captions[slot], 14, (164 + slot * 24) - 2, 20);
            }
        }
        // These are cleared after every call, so the next call repaints nothing unless a flag is
        // raised again. hudDirty is not cleared here.
        pendingSlot = -1;
        turnPhase = 0;
        retryCount = 0;
    }

    public static void drawAnimation() {
        // The menu background is drawn first so that the room figure paints over it.
        drawMenu();
        // gameState[15] packs the animation and the facing: animation = value >> 1, hDir = value %
        // 2. Example: 7 gives animation 3 facing 1.
        currentRoom.setAnimation(gameState[15] >> 1);
        currentRoom.hDir = gameState[15] % 2;
        currentRoom.paint(canvasGraphics);
        // The figure's tick and frame after painting are copied back into gameState[14] and
        // gameState[13].
        gameState[14] = currentRoom.frameTick;
        gameState[13] = currentRoom.frame;
    }

    public static void drawCounter() {
        textFont.setFont(1);
        // The counter row is always repainted: with the highlight colour when row 2 is focused,
        // otherwise with the background colour 15395050 that drawMenuOptions also uses. This wipes
        // the previous number before the new one is drawn.
        if (gameState[3] == 2) {
            canvasGraphics.setColor(4486908);
        } else {
            canvasGraphics.setColor(15395050);
        }
        canvasGraphics.fillRoundRect(8, 107, 224, 18, 9, 9);
        // The row shows the look's preset group, which left and right step (groupIndex); it is
        // appended to "" only to turn the number into a string.
        textFont.drawString(canvasGraphics, (new StringBuffer()).append("").append(CameraController.groupIndex).toString(), 125, 112, 1);
        textFont.drawString(canvasGraphics, GameCanvas.readStringAt(stringTable, 158), 60, 112, 1);
    }

    public static void drawStandingMarkers() {
        // colOffsets indexed by animFrame % 4 moves the arrows a little each frame. The left arrow
        // moves by -shift and the right arrow by +shift, so the two move in opposite directions.
        int shift = colOffsets[animFrame % 4];
        // Rows from 4 up come in pairs on shared lines. An even row draws at x 170/217 using
        // cellTable[row], and an odd row draws at x 79/158 using cellTable[row+1]. Example: rows 5
        // and 6 both use cellTable[6], row 5 on the left and row 6 on the right, while row 4 uses
        // cellTable[4].
        if (gameState[3] >= 4) {
            canvasGraphics.setColor(4486908);
            if (gameState[3] % 2 == 0) {
                canvasGraphics.fillRect(170, cellTable[gameState[3]] - 18, 14, 10);
                canvasGraphics.fillRect(217, cellTable[gameState[3]] - 18, 14, 10);
                MenuRenderer.drawTiledBackground(canvasGraphics, 179 - shift, cellTable[gameState[3]] - 14, 12, 3, 4, 15766544);
                MenuRenderer.drawTiledBackground(canvasGraphics, shift + 221, cellTable[gameState[3]] - 14, 12, 1, 4, 15766544);
            } else if (gameState[3] % 2 == 1) {
                canvasGraphics.fillRect(79, cellTable[gameState[3] + 1] - 18, 14, 10);
                canvasGraphics.fillRect(158, cellTable[gameState[3] + 1] - 18, 14, 10);
                MenuRenderer.drawTiledBackground(canvasGraphics, 87 - shift, cellTable[gameState[3] + 1] - 14, 12, 3, 4, 15766544);
                MenuRenderer.drawTiledBackground(canvasGraphics, shift + 164, cellTable[gameState[3] + 1] - 14, 12, 1, 4, 15766544);
            }
        }
    }

    /** Formats the time of day as hours and minutes. */
    public static String isAudioPlaying() {
        // timeOfDay holds the time of day in milliseconds; 0x5265c00 is 86,400,000 ms (one day), and
        // a value past it is folded back once.
        int ms = timeOfDay;
        // Only one day is subtracted, so the value is expected to be less than two days.
        if (ms > 0x5265c00) {
            ms -= 0x5265c00;
        }
        // 0x36ee80 is 3,600,000 ms, one hour. Example: 32,100,000 ms gives 8 hours with 3,300,000
        // left, which is 55 minutes, so the result is "8:55h". Minutes under ten get a leading
        // zero, as in "8:05h".
        int hours = ms / 0x36ee80;
        int rest = ms - (hours * 0x36ee80);
        int minutes = rest / 60000;
        return (new StringBuffer()).append("").append(hours).append(":").append(minutes >= 10 ? "" : "0").append(minutes).append("h")
                .toString();
    }

    /** Advances the clock by delta milliseconds and applies the effects of passing hours. */
    public static void advanceTime(int delta) {
        // delta may be negative; the timeOfDay < 0 check below then moves back to the previous
        // day.
        timeOfDay += delta;
        // From the second day on, once the hour is 12 or later, every call stops audio and flips
        // bit 0 of drawFlags. The bit therefore alternates from one call to the next.
        if (day > 1 && (timeOfDay) / 0x36ee80 > 11) {
            stopAudio();
            drawFlags ^= 1;
        }
        // A new day begins. gameData[2051] moves from 2 to 1 and from 4 to 3; other values are
        // left alone.
        if (timeOfDay > 0x5265c00) {
            timeOfDay -= 0x5265c00;
            day++;
            if (gameData[2051] == 2) {
                gameData[2051] = 1;
            }
            if (gameData[2051] == 4) {
                gameData[2051] = 3;
            }
        }
        if (timeOfDay < 0) {
            timeOfDay += 0x5265c00;
            day--;
        }
        // Hourly stat gains run only while gameData[2160] is positive and the screen is not 9.
        if (gameData[2160] > 0 && gameState[0] != 9) {
            int ticks = 0;
            // This counts the top of the hour. The minute within the hour is (timeOfDay %
            // 3,600,000) / 60,000. Example with one-minute steps: 10:59 to 11:00 lands on minute 0
            // with the latch clear, so one tick is counted. The step to 11:01 clears the latch
            // again.
            if ((timeOfDay % 0x36ee80) / 60000 == 0 && minuteLatch == 0) {
                ticks++;
                minuteLatch = 1;
            } else if (minuteLatch == 1 && (timeOfDay % 0x36ee80) / 60000 >= 1) {
                minuteLatch = 0;
            }
            // A large step can skip minute 0, so the minute before the step is added to the whole
            // minutes of the step. A sum over 60 counts one more hour. Example: 10:55 plus an
            // 11-minute step gives 55+11 = 66, so one tick, even though the clock lands on 11:06.
            int minutes = ((timeOfDay - delta) % 0x36ee80) / 60000;
            minutes += (delta % 0x36ee80) / 60000;
            if (minutes > 60) {
                ticks++;
            }
            if (ticks > 0) {
                int count = ticks;
                // Each tick adds 2 to each of stats 34 to 37. A stat gets one more per tick when
                // its partner was at 70 or more before the gain: stat 36 when stat 37 is, and stat
                // 35 when stat 34 is. Example: one tick with stat 37 at 70 adds 3 to stat 36.
                int gain35 = 2 * count;
                int gain34 = 2 * count;
                int gain36 = 2 * count;
                int gain37 = 2 * count;
                if (gameData[37] >= 70) {
                    gain36 += count;
                }
                if (gameData[34] >= 70) {
                    gain35 += count;
                }
                gameData[35] += gain35;
                gameData[34] += gain34;
                gameData[36] += gain36;
                gameData[37] += gain37;
                // Values above 100 are capped at 100, and a negative value is also set to 100. The
                // result is copied into gameState[18..21], and hasChangedStats compares exactly
                // these pairs, so an hourly gain alone does not report these four as changed.
                for (int stat = 0; stat < 4; stat++) {
                    if (gameData[stat + 34] > 100) {
                        gameData[stat + 34] = 100;
                    } else if (gameData[stat + 34] < 0) {
                        gameData[stat + 34] = 100;
                    }
                    gameState[stat + 18] = gameData[stat + 34];
                }

                statMessage = "";
                // Later stats overwrite earlier ones, so when several are at 70 or more the text
                // of the highest-numbered one is kept.
                for (int stat = 0; stat < 4; stat++) {
                    if (gameData[stat + 34] >= 70) {
                        statMessage = GameCanvas.readUtf8String(statTexts, stat);
                    }
                }

                // Any hourly gain clears the first four bonusTable entries.
                bonusTable[0] = 0;
                bonusTable[1] = 0;
                bonusTable[2] = 0;
                bonusTable[3] = 0;
            }
        }
        // 0x493e0 is 300,000 ms, five minutes, and gameState[31] holds the current five-minute
        // slot. Example: 32,100,000 ms is slot 107. Each change of slot runs the state-0 script
        // blocks once, even if one large step skips several slots.
        if (gameState[31] != timeOfDay / 0x493e0) {
            gameState[31] = timeOfDay / 0x493e0;
            runScript(0);
        }
    }

    /** Moves the clock towards the synced time in steps of at most eleven minutes. */
    public static void syncClock() {
        // Both times are turned into total milliseconds, days included, so the difference stays
        // right across midnight.
        int diff = Math.abs((syncedMs + syncedDays * 0x5265c00) - (timeOfDay + day * 0x5265c00));
        if (clockSyncing) {
            // Each step goes through advanceTime, so hourly gains and five-minute scripts happen
            // along the way. Example: 30 minutes apart gives steps of 11 and 11 minutes, then
            // 1-minute steps down to 1 minute, then an exact jump. update calls this once per
            // world tick.
            if (diff > 660000) {
                advanceTime(660000);
            } else if (diff > 60000) {
                advanceTime(60000);
            } else {
                // Within one minute the clock is set exactly to the target and syncing ends.
                timeOfDay = syncedMs;
                day = syncedDays;
                clockSyncing = false;
            }
        }
    }

    /** Computes the time delta milliseconds from now and the time a quarter day after that, rolling over days. */
    public static void computeTimeOffsets(int delta) {
        // Both flags are set to 1; decideReaction's topic 11 later checks gameData[2118] == 1.
        gameData[70] = 1;
        gameData[2118] = 1;
        int offset = delta;
        // Example: timeOfDay 80,000,000 with delta 3,600,000 gives dueTime 83,600,000 on the same
        // day. lateTime is then 105,200,000, which folds to 18,800,000 on the next day.
        dueTime = timeOfDay;
        dueDay = day;
        dueTime += offset;
        // This wraps across at most one day in either direction, the same rule advanceTime uses.
        if (dueTime > 0x5265c00) {
            dueTime -= 0x5265c00;
            dueDay++;
        }
        if (dueTime < 0) {
            dueTime += 0x5265c00;
            dueDay--;
        }
        // The quarter day is 21,600,000 ms (six hours). lateTime/lateDay therefore holds the time six
        // hours after dueTime/dueDay.
        int quarterDay = 0x5265c00 / 4;
        lateTime = dueTime;
        lateDay = dueDay;
        lateTime += quarterDay;
        if (lateTime > 0x5265c00) {
            lateTime -= 0x5265c00;
            lateDay++;
        }
        if (lateTime < 0) {
            lateTime += 0x5265c00;
            lateDay--;
        }
    }

    public static void fireDueSchedule() {
        // The schedule loaded by loadSchedule fires in four cases: it has no duration, it has
        // never fired (-1 from enterArea), its key differs from the key stored at the last firing,
        // or (duration + gap) minutes have passed since then. Example: duration 30 and gap 10 give
        // 2,400,000 ms. Before enterArea has run the arrays are null and nothing fires.
        if (scheduleFiredTimes != null && (Actor.scheduleDuration <= 0 || scheduleFiredTimes[Actor.currentSchedule] == -1L || scheduleFiredKeys[Actor.currentSchedule] != Actor.scheduleKey || (timeOfDay - scheduleFiredTimes[Actor.currentSchedule]) >= (Actor.scheduleDuration + Actor.scheduleGap) * 60000)) {
            CameraController.dispatch(161, Actor.scheduleEvent, -1, -1, -1);
            // The key and time of this firing are stored per schedule; these values drive the next
            // check.
            scheduleFiredKeys[Actor.currentSchedule] = Actor.scheduleKey;
            scheduleFiredTimes[Actor.currentSchedule] = timeOfDay;
        }
    }

    /** Reads the 16-byte schedule record at index into the Actor schedule fields. */
    public static void loadSchedule(int index) {
        // Records are 16 bytes apart (index << 4). Words are read big-endian at offsets 2 (gap), 4
        // (duration), 8 (event), and 10, 12 and 14. Bytes 0, 1, 6 and 7 are not read here.
        Actor.currentSchedule = index;
        Actor.scheduleWord10 = (scheduleRecords[(index << 4) + 10] & 0xFF) << 8 | scheduleRecords[(index << 4) + 10 + 1] & 0xFF;
        Actor.scheduleWord14 = (scheduleRecords[(index << 4) + 14] & 0xFF) << 8 | scheduleRecords[(index << 4) + 14 + 1] & 0xFF;
        Actor.scheduleEvent = (scheduleRecords[(index << 4) + 8] & 0xFF) << 8 | scheduleRecords[(index << 4) + 8 + 1] & 0xFF;
        Actor.scheduleWord12 = (scheduleRecords[(index << 4) + 12] & 0xFF) << 8 | scheduleRecords[(index << 4) + 12 + 1] & 0xFF;
        // Duration and gap are stored in units of five minutes, so a raw 6 means 30 minutes in
        // fireDueSchedule's minute check.
        Actor.scheduleDuration = ((scheduleRecords[(index << 4) + 4] & 0xFF) << 8 | scheduleRecords[(index << 4) + 4 + 1] & 0xFF) * 5;
        Actor.scheduleGap = ((scheduleRecords[(index << 4) + 2] & 0xFF) << 8 | scheduleRecords[(index << 4) + 2 + 1] & 0xFF) * 5;
    }

    public static void handlePendingText() {
        // With a current level the hourly stat text is opened as a dialog with mode -5
        // (showMessage uses -2). On level 0 the text is dropped without being shown.
        if (currentLevel != 0) {
            splitByBracket(statMessage);
            gameState[6] = -5;
            gameState[7] = 0;
            setScreen(1);
        } else {
            statMessage = "";
        }
    }

    static void drawGradientRoundRect(Graphics g, int from, int to, int x, int y, int width, int height, int radial, int r) {
        for (int row = 0; row < height; row++) {
            // The inset shrinks from 16 px at the top towards 0 at the bottom, so the band widens
            // downwards. Example with height 20: row 0 gives inset 16, row 10 gives (50 << 4)/100
            // = 8, so inset 8, and row 19 gives 16 - 15 = 1.
            int inset = 16 - (((row * 100) / height) << 4) / 100;
            // Each row is coloured by MenuRenderer.blendColor from its position out of height.
            g.setColor(MenuRenderer.blendColor(to, from, row, height));
            g.drawLine(x + inset, y + row, (x + width) - inset, y + row);
        }
        g.setColor(to);
        // A 32-px rounded rectangle in the end colour starts 16 px above the band's bottom, so it
        // also covers 16 px below the band.
        g.fillRoundRect(x, (y + height) - 16, width, 32, width, 32);
    }

    /** Splits s at each ']' into dialogStrings, starting at index 1 and using at most 15 parts. */
    static void splitByBracket(String s) {
        // The old array is dropped and a collection is requested before the new 16-slot array is
        // allocated.
        dialogStrings = null;
        System.gc();
        // Index 0 is left for the speaker's name, which the callers write. Parts start at 1, and at
        // most fifteen are used: once part 15 is
        // reached, later ']' characters are skipped and the text joins the last part.
        dialogStrings = new String[16];
        int part = 1;
        int length = s.length();
        // Example: "Hi]How are you" gives [1] "Hi" and [2] "How are you", with gameState[4] = 2.
        // An empty segment stays null, so "A]]B" leaves [2] null, and an empty string leaves [1]
        // null with part 1.
        for (int pos = 0; pos < length; pos++) {
            if (s.charAt(pos) != ']') {
                if (dialogStrings[part] != null) {
                    dialogStrings[part] = (new StringBuffer()).append(dialogStrings[part]).append(s.charAt(pos)).toString();
                } else {
                    dialogStrings[part] = (new StringBuffer()).append("").append(s.charAt(pos)).toString();
                }
            } else if (part < 15) {
                part++;
            }
        }

        // gameState[4] is the index of the last part. gameState[5] is set to 1 for the dialog to
        // start from.
        gameState[4] = part;
        gameState[5] = 1;
    }

    /** Counts '|', "\n" escapes and real newlines in s. */
    static int countLineBreaks(String s) {
        int count = 0;
        int length = s.length();
        for (int pos = 0; pos < length; pos++) {
            // A "\n" or "\N" escape counts once, at its backslash. The pos != length-1 test keeps
            // charAt(pos+1) inside the string. Example: "a|b\nc" written with a backslash counts
            // 2.
            if (s.charAt(pos) == '|' || ((pos != length - 1 && (s.charAt(pos) == '\\') && (s.charAt(pos + 1) == 'n' || s.charAt(pos + 1) == 'N')) || s.charAt(pos) == '\n')) {
                count++;
            }
        }
        return count;
    }

    /** Squared distance between two points given in 1/16 pixel units, measured in pixels. */
    static int distanceSquared(int x1, int y1, int x2, int y2) {
        // Each difference is shifted to whole pixels before squaring, so differences below 16
        // units count as 0. Example: (0,0) and (48,64) give 3 and 4, so 25.
        int dx = Math.abs(x1 - x2) >> 4;
        int dy = Math.abs(y1 - y2) >> 4;
        return dx * dx + dy * dy;
    }

    /** Quicksorts sortedOrder between left and right by sortKeys. */
    static void quickSortIndices(int left, int right) {
        int lo = left;
        int hi = right;
        // Only sortedOrder is rearranged; sortKeys stays where it is and is read through the
        // indices. The pivot is the key at the middle position.
        int pivot = sortKeys[sortedOrder[(left + right) / 2]];
        do {
            // The lo < right and hi > left guards keep both scans inside the range. Equal keys
            // stop both scans, so they may be swapped.
            while (lo < right && sortKeys[sortedOrder[lo]] < pivot) {
                lo++;
            }
            while (hi > left && pivot < sortKeys[sortedOrder[hi]]) {
                hi--;
            }
            if (lo <= hi) {
                int swap = sortedOrder[lo];
                sortedOrder[lo] = sortedOrder[hi];
                sortedOrder[hi] = swap;
                lo++;
                hi--;
            }
        } while (lo <= hi);
        // Both sides are then sorted recursively. A range of one element makes no further calls.
        if (left < hi) {
            quickSortIndices(left, hi);
        }
        if (lo < right) {
            quickSortIndices(lo, right);
        }
    }

    /** Switches to that screen and sets up its menu state.
     */
    static void setScreen(int screen) {
        // The screen being left is saved in gameState[1], except when entering screen 3, which
        // keeps the earlier value.
        if (screen != 3) {
            gameState[1] = gameState[0];
        } else if (!Actor.findTarget(Actor.player.posX, Actor.player.posY, true)) {
            // search the corners of growing squares around the player for a free spot
            int radius = 0;
            int dx = 0;
            int dy = 0;
            int found = 0;
            int corner = 0;
            // Each ring adds 5 px (80 sub-pixel units) to the radius. The corners are tried in
            // this order: (+r,-r), (+r,+r), (-r,+r), (-r,-r). The first free corner becomes the
            // player's position. The search ends once the radius reaches 200 px, and if nothing is
            // free the player stays where it was.
            while (found == 0 && radius < 200) {
                if (corner == 0) {
                    radius += 5;
                    dx = 0 + (radius << 4);
                    dy = 0 - (radius << 4);
                    corner++;
                } else if (corner == 1) {
                    dx = 0 + (radius << 4);
                    dy = 0 + (radius << 4);
                    corner++;
                } else if (corner == 2) {
                    dx = 0 - (radius << 4);
                    dy = 0 + (radius << 4);
                    corner++;
                } else if (corner == 3) {
                    dx = 0 - (radius << 4);
                    dy = 0 - (radius << 4);
                    corner = 0;
                }
                int candidateX = dx + Actor.player.posX;
                int candidateY = dy + Actor.player.posY;
                if (Actor.findTarget(candidateX, candidateY, true)) {
                    found = 1;
                    Actor.player.posX = candidateX;
                    Actor.player.posY = candidateY;
                }
                dx = 0;
                dy = 0;
            }

        }
        switch (screen) {
            case 0:
            	selectX = 114;
                selectY = 21;
                break;

            // Screen 11 readies a three-row list and then falls through into case 1 with no break,
            // so it also gets screen 1's setup.
            case 11:
                prepareScreen(3);
                selectX = -1;
                selectY = 2;
            case 1:
                selectX = -1;
                selectY = 2;
                // With resumeFlag 1 the dialog state slots, track states and labels are cleared.
                // Otherwise the timer is shown and a full repaint is asked for.
                if (resumeFlag == 1) {
                    gameState[22] = 0;
                    gameState[23] = 0;
                    gameState[24] = 0;
                    gameState[26] = 0;
                    gameState[27] = 0;
                    MenuRenderer.resetTrackStates();
                    labels = null;
                } else {
                    showTimer = true;
                    repaintNeeded = true;
                }
                break;

            case 2:
                // Entering screen 2 pushes the player out once here; tickSprites does not do this
                // while screen 2 is current.
                Actor.pushPlayerOut();
                break;

            case 4:
            case 5:
                selectX = 1;
                selectY = 5;
                break;

            case 6:
                // The gift screen reads the answers of the last choice (opcode 118) as its options.
                giftOptions = answerChoices;
                selectX = 1;
                selectY = 5;
                // labels gets one more slot than there are answers.
                labels = new String[answerChoices.length + 1];
                showTimer = true;
                repaintNeeded = true;
                break;

            case 7:
                MenuRenderer.resetListCursor();
                selectX = 1;
                break;

            case 10:
                selectX = 1;
                selectY = 5;
                counters[3] = 4;
                showTimer = true;
                repaintNeeded = true;
                break;

            // Screens 12, 13, 14 and 16 turn on the timer and repaint, then fall through into the
            // list setup they share with 15, 18, 19, 21, 23 and 27.
            case 12:
            case 13:
            case 14:
            case 16:
                showTimer = true;
                repaintNeeded = true;
            case 15:
            case 18:
            case 19:
            case 21:
            case 23:
            case 27:
                counters[1] = 1;
                counters[2] = 0;
            	selectX = 1;
                selectY = 5;
                counters[3] = 2;
                // The cursor moves over the two rows and the drawer lists them (17 keeps them).
                optionCount = 2;
                // After the shared setup, screen 14 also clears counters[1] and menuScroll, and
                // screens 12 and 13 reset menuIndex. The other screens leave both alone.
                if (screen == 14) {
                    counters[1] = 0;
                    menuScroll = 0;
                    break;
                }
                if (screen != 12 && screen != 13) {
                    break;
                }
                menuIndex = 0;
                break;

            case 17:
                counters[1] = 0;
                counters[2] = 0;
                selectX = 1;
                selectY = 5;
                // Bit 3 (value 8) of kills decides whether counters[3] is 1 or 0. resetGameState
                // sets kills to 1, so after a reset this is 0.
                if ((kills & 8) != 0) {
                    counters[3] = 1;
                } else {
                	counters[3] = 0;
                }
                break;

            case 20:
                counters[1] = 0;
                counters[2] = 0;
                selectX = 1;
                selectY = 5;
                counters[3] = 33;
                break;

            case 22:
            case 24:
            case 50:
            case 51:
                selectX = 1;
                selectY = 5;
                showTimer = true;
                repaintNeeded = true;
                break;

            case 25:
                MenuRenderer.resetListCursor();
                counters[1] = 0;
                counters[2] = 0;
                selectX = 1;
                selectY = 5;
                counters[3] = 102;
            	break;

            case 26:
                selectX = 1;
                selectY = 2;
                showTimer = true;
                repaintNeeded = true;
                break;

            default:
                break;
        }
        gameState[0] = screen;
        // The timer stays on only for the screens listed here, which are the ones that set
        // showTimer above, plus 11. Entering screen 1 with resumeFlag 1 leaves the earlier value
        // as it was.
        if (gameState[0] != 1 && gameState[0] != 6 && gameState[0] != 10 && gameState[0] != 24 && gameState[0] != 22 && gameState[0] != 50 && gameState[0] != 51 && gameState[0] != 26 && gameState[0] != 12 && gameState[0] != 13 && gameState[0] != 14 && gameState[0] != 16 && gameState[0] != 11) {
            showTimer = false;
        }
        // hudDirty makes the next drawMenuOptions call repaint the whole option block.
        hudDirty = true;
    }

    /** Draws the visible actors in depth order, then the markers over selected and highlighted ones.
     */
    public static void paintSprites(Graphics g) {
    	// Sorting comes first so that sortedOrder gives back-to-front order for painting.
    	sortSprites();
        // gameState[2] actors are walked in sorted order; entityOrder turns each sorted entry into
        // an index in objects.
        for (int k = 0; k < gameState[2]; k++) {
            Actor obj;
            // An actor is drawn when it is on screen and either has a nonzero attr or has attr 0
            // with sprite index 1.
            if ((obj = objects[entityOrder[sortedOrder[k]]]).isOnScreen() && ((obj.attr != 0) || (obj.attr == 0 && obj.spriteIndex == 1))) {
                // Actors of kind 1 repaint only when a full repaint is asked for, on screen 2,
                // when they moved, or when their sprite index is 1. Other kinds repaint every
                // frame. An exception from one actor's paint is caught, so it does not stop the
                // others.
                if ((obj.kind != 1) || (repaintNeeded) || gameState[0] == 2 || (obj.kind == 1 && obj.wasMoved) || (obj.kind == 1 && obj.spriteIndex == 1)) {
                    obj.dirty = true;
                    try {
                        obj.paint(g);
                    } catch (Exception exception) {
                    }
                }
                if (obj.kind == 1) {
                    // Positions are in 1/16 pixel; adding the view offset and shifting by 4 gives
                    // screen pixels.
                    int screenX = obj.posX + offsetX >> 4;
                    int screenY = obj.posY + offsetY >> 4;
                    int markerY = screenY;
                    // The marker goes 70 px above the actor's position, but never above y 50.
                    // Actors with sprite index 1 get it at their own y.
                    if (obj.spriteIndex != 1 && (markerY = screenY - 70) < 50) {
                        markerY = 50;
                    }
                    // The marker is drawn only while gameData[2159] is 1, which resetGameState
                    // sets, when x is between 0 and 239, and while Actor.idleTicks is 0. Its
                    // position is kept in gameState[37] and gameState[38], and its frame is 11 +
                    // animFrame % 5.
                    if (obj.highlighted && gameData[2159] == 1 && screenX >= 0 && screenX < 240 && Actor.idleTicks == 0) {
                        gameState[37] = screenX;
                        gameState[38] = markerY;
                        cursorSprite.drawTiledBackground(g, 11 + animFrame % 5, screenX, markerY, 0, 0, 0);
                    }
                }
            } else if (Actor.selectedId == obj.spriteId) {
                int screenX = obj.posX + offsetX >> 4;
                int screenY = obj.posY + offsetY >> 4;
                // The selected actor that was not drawn above gets frames 36 to 40 at its draw
                // offset. This happens on screen 0 while pathState is 0 or 1, or on screen 1 in
                // dialog mode -2, and only when the actor is not interactive.
                if ((gameState[0] != 3 && gameState[0] != 2 && gameState[0] == 0 && (Actor.pathState == 0 || Actor.pathState == 1) || gameState[0] == 1 && gameState[6] == -2) && !obj.interactive) {
                    cursorSprite.drawTiledBackground(g, 36 + animFrame % 5, screenX + obj.drawOffsetX, screenY + obj.drawOffsetY, 0, 0, 0);
                }
            } else if (obj.highlighted && gameData[2159] == 1) {
                int screenX = obj.posX + offsetX >> 4;
                int screenY = obj.posY + offsetY >> 4;
                if (!obj.interactive) {
                    int markerY = screenY;
                    if (obj.spriteIndex != 1 && (markerY = screenY - 70) < 50) {
                        markerY = 50;
                    }
                    cursorSprite.drawTiledBackground(g, 11 + animFrame % 5, screenX + obj.drawOffsetX, markerY, 0, 0, 0);
                }
            }
        }

        if (Actor.markedIndex != -1) {
            Actor marked = objects[Actor.markedIndex];
            // markedIndex is used once and reset, so the mark appears only in frames where it is
            // set again. The return also skips the pendingActor marker below.
            Actor.markedIndex = -1;
            Object unused = null;
            int worldX;
            int worldY;
            // Value 64 in params[1] means params[2] and params[3] give the two sizes. Any other
            // value packs them as params[1] % 8 + 1 and params[1] / 8 + 1. Example: params[1] = 10
            // gives sizes 3 and 2, so x moves by ((66 << 4) + (44 << 4)) >> 1 = 880 units (55 px)
            // and y moves up by 33 << 4 = 528 units (33 px).
            if (marked.params[1] == 64) {
                worldX = marked.posX + (((marked.params[3] * 44 / 2 << 4) + (marked.params[2] * 44 / 2 << 4)) >> 1);
                worldY = marked.posY - (marked.params[3] * 44 / 4 << 4);
            } else {
                worldX = marked.posX + ((((marked.params[1] % 8 + 1) * 44 / 2 << 4) + ((marked.params[1] / 8 + 1) * 44 / 2 << 4)) >> 1);
                worldY = marked.posY - ((marked.params[1] % 8 + 1) * 44 / 4 << 4);
            }
            int screenX = worldX + offsetX >> 4;
            int screenY = worldY + offsetY >> 4;
            uiSprite.drawTiledBackground(g, 360 + (animFrame % 10 >> 1), screenX, screenY, 0, 0, 0);
            return;
        }
        // The target set by loadSelectedTarget gets a marker only for kind 5, with hints on, and
        // not on screens 1 or 2. On screen 4 it also needs gameState[51] to be 0 or less.
        if (pendingActor != null && pendingActor.kind == 5 && gameData[2159] == 1 && (gameState[0] != 4 || gameState[51] <= 0) && (gameState[0] != 2) && (gameState[0] != 1)) {
            int worldX;
            int worldY;
            if (pendingActor.params[1] == 64) {
                worldX = pendingActor.posX + (((pendingActor.params[3] * 44 / 2 << 4) + (pendingActor.params[2] * 44 / 2 << 4)) >> 1);
                worldY = pendingActor.posY - (pendingActor.params[3] * 44 / 4 << 4);
            } else {
                worldX = pendingActor.posX + ((((pendingActor.params[1] % 8 + 1) * 44 / 2 << 4) + ((pendingActor.params[1] / 8 + 1) * 44 / 2 << 4)) >> 1);
                worldY = pendingActor.posY - ((pendingActor.params[1] % 8 + 1) * 44 / 4 << 4);
            }
            int markX = worldX;
            int markY = worldY;
            gameState[37] = markX + offsetX >> 4;
            gameState[38] = markY + offsetY >> 4;
            // The marker's screen position is stored in gameState[37] and gameState[38] even when
            // Actor.inAnyRegion hides it. It is drawn 5 px right and 8 px down from that point.
            if (!Actor.inAnyRegion(markX, markY)) {
                cursorSprite.drawTiledBackground(g, 11 + animFrame % 5, gameState[37] + 5, gameState[38] + 8, 0, 0, 0);
            }
        }
    }

    /** Updates all the objects
     */
    public static void tickSprites() {
        // Slots below gameState[3] are updated in index order; empty slots are skipped.
        for (int i = 0; i < gameState[3]; i++) {
        	if (objects[i] != null) {
                objects[i].update();
        	}
        }
        // setScreen already pushes the player out on entering screen 2, and this per-tick push is
        // skipped while screen 2 is current.
        if (gameState[0] != 2) {
            Actor.pushPlayerOut();
        }
    }

    /** Returns 1 if any stat differs from its shown value or has a pending change, else 0.
     */
    public static int hasChangedStats() {
        int changed = 0;
        for (int index = 0; index < 12; index++) {
            // Twelve stats are compared, gameData[34..45] with gameState[18..29]; a positive
            // actorIds entry also counts as a change. Example: stat 40 changed by a script while
            // gameState[24] still holds the old value gives 1.
            if ((gameData[index + 34] != gameState[index + 18]) || actorIds[index] > 0) {
            	changed = 1;
            }
        }
        return changed;
    }

    /** Sets the player walking to a spot beside the target and queues the given state.
     */
    public static void openInteraction(Actor target, int nextState) {
        // The 20-px gap is scaled to 320 sub-pixel units. With mode 1 the player stands to the
        // target's right, otherwise to its left. Example: target posX 1600 gives 1920 or 1280.
        gameState[36] = 20;
        Actor.player.scriptData = null;
        System.gc();
        Actor.player.scriptData = new int[2];
        if (Actor.player.mode == 1) {
            Actor.player.scriptData[0] = target.posX + (gameState[36] << 4);
        } else {
            Actor.player.scriptData[0] = target.posX - (gameState[36] << 4);
        }
        Actor.player.scriptData[1] = target.posY;
        // The walk follows the waypoints as the player's path.
        Actor.player.path = Actor.player.scriptData;
        // The bounds are copied before findTarget is asked about the waypoint, and they are
        // written back only when it reports no free spot.
        int savedBounds[] = new int[4];
        for (int index = 0; index < Actor.player.bounds.length; index++) {
            savedBounds[index] = Actor.player.bounds[index];
        }
        // With no free spot the player does not walk: soundMuted is set and the state is queued
        // right away. Otherwise the player enters state 3 first.
        if (!Actor.findTarget(Actor.player.scriptData[0], Actor.player.scriptData[1], true)) {
            for (int index = 0; index < Actor.player.bounds.length; index++) {
                Actor.player.bounds[index] = savedBounds[index];
            }
            soundMuted = true;
            Actor.player.queueState(nextState);
        } else {
            Actor.player.setState(3);
            Actor.player.queueState(nextState);
        }
        Actor.player.pathIndex = 0;
        // decideReaction reads the person from Actor.npc, so this must be set before the reaction
        // is chosen.
        Actor.npc = target;
    }

    /** Returns 1 if the given bit of the entity's flag byte in the given group is set, else 0.
     */
    public static int getFlag(int entityId, int group, int bit) {
        int mask = 1 << bit;
        // Each person has a 19-byte block at 150 + params[12]*19; group 1 is byte 15 of it and
        // group 2 is byte 16. Example: params[12] = 2, group 2, bit 3 gives byte 150+38+16 = 204
        // with mask 8.
        int slot = 150 + findActorByCode(entityId).params[12] * 19;
        slot += 15 + (group - 1);
        int result = 0;
        if ((gameData[slot] & mask) == mask) {
            result = 1;
        }
        return result;
    }

    /** Sets (value 1) or clears the given bit of the entity's flag byte in the given group.
     */
    public static void setFlag(int entityId, int group, int bit, int value) {
        int mask = 1 << bit;
        // This uses the same byte layout as getFlag. Any value other than 1 clears the bit.
        int slot = 150 + findActorByCode(entityId).params[12] * 19;
        slot += 15 + (group - 1);
        if (value == 1) {
            gameData[slot] |= mask;
        } else {
            gameData[slot] &= ~mask;
        }
    }

    /** Works out how the current NPC reacts to the chosen action and queues that reaction.
     */
    public static void decideReaction(int action, int choice) {
        // The dialog fields are set before anything else, so a dialog opens even when no reaction
        // is found.
        Actor.dialogOpen = 1;
        Actor.dialogPage = 0;
        Actor.dialogShowName = 1;
        Actor.dialogShowPortrait = 1;
        Actor.dialogSkip = 0;
        Actor.dialogInput = 1;
        Actor npc = Actor.npc;
        // hintIndices records the choice: [2] person row, [1] entity code, [4] action, [5] choice,
        // [6] the person's byte 0. [8] gets the topic and [11] the reaction id further down.
        hintIndices[2] = npc.params[12];
        hintIndices[1] = npc.params[14];
        hintIndices[4] = action;
        hintIndices[5] = choice;
        hintIndices[6] = gameData[150 + hintIndices[2] * 19];
        if (action < 4) {
            // For actions below 4, the topic value is read from the person's codeBytes row at
            // column topicPicks[choice] + 32. Example: person 2 with pick 3 reads byte 2*201 + 35
            // = 437.
            int column = topicPicks[choice] + 32;
            hintIndices[9] = codeBytes[hintIndices[2] * 201 + column];
        }
        npc.params[28] = 3;
        reactionId = -1;
        reactionAnim = -1;
        statusText = "";
        // The player's stats are read as signed bytes before any branch changes them.
        byte stat45 = gameData[45];
        byte stat44 = gameData[44];
        byte stat36 = gameData[36];
        byte stat39 = gameData[39];
        byte stat42 = gameData[42];
        byte stat41 = gameData[41];
        byte stat38 = gameData[38];
        byte stat0 = gameData[0];
        Actor target;
        // The person is found again through indexOfEntity; params[14] is the code that getFlag and
        // setFlag look up, and params[12] is the row into codeBytes and gameData.
        int targetId = (target = objects[indexOfEntity(Actor.npc)]).params[14];
        int personIndex = target.params[12];
        byte trait20 = codeBytes[personIndex * 201 + 20];
        byte trait21 = codeBytes[personIndex * 201 + 21];
        byte trait22 = codeBytes[personIndex * 201 + 22];
        byte trait19 = codeBytes[personIndex * 201 + 19];
        byte trait1 = codeBytes[personIndex * 201 + 1];
        byte trait30 = codeBytes[personIndex * 201 + 30];
        // differsFromPlayer is 1 when the person's trait byte 1 differs from gameData[0].
        int differsFromPlayer = 0;
        if (trait1 != stat0) {
            differsFromPlayer = 1;
        }
        byte threshold26 = codeBytes[personIndex * 201 + 26];
        byte threshold27 = codeBytes[personIndex * 201 + 27];
        int specialPerson = 0;
        // Persons 2 and 3 are treated specially by several topics, together with story step
        // gameData[2003].
        if (personIndex == 2 || personIndex == 3) {
            specialPerson = 1;
        }
        // The person's gameData block is read at bytes 0, 13, 14 and 17; bytes 15 and 16 are the
        // flag groups.
        byte npcStat0 = gameData[150 + target.params[12] * 19];
        byte npcStat14 = gameData[150 + target.params[12] * 19 + 14];
        byte npcStat13 = gameData[150 + target.params[12] * 19 + 13];
        byte npcStat17 = gameData[150 + target.params[12] * 19 + 17];
        int flag1Bit0 = getFlag(targetId, 1, 0);
        int flag1Bit1 = getFlag(targetId, 1, 1);
        int flag1Bit2;
        // Group 1 bits 2 and 3 are worked out again on every call and written back. Bit 2 needs
        // byte 0 above threshold26, bit 0 clear and a difference from the player. Bit 3 needs byte
        // 0 above threshold27 with bit 1 clear and bit 0 set. Example: threshold26 40, byte 0 45,
        // bit 0 clear and differsFromPlayer 1 give bit 2.
        if (npcStat0 > threshold26 && flag1Bit0 == 0 && differsFromPlayer == 1) {
            flag1Bit2 = 1;
            setFlag(targetId, 1, 2, 1);
        } else {
            flag1Bit2 = 0;
            setFlag(targetId, 1, 2, 0);
        }
        int flag1Bit3;
        if (npcStat0 > threshold27 && flag1Bit1 == 0 && flag1Bit0 == 1 && differsFromPlayer == 1) {
            flag1Bit3 = 1;
            setFlag(targetId, 1, 3, 1);
        } else {
            flag1Bit3 = 0;
            setFlag(targetId, 1, 3, 0);
        }
        int flag1Bit6 = getFlag(targetId, 1, 6);
        int flag2Bit0 = getFlag(targetId, 2, 0);
        int flag2Bit1 = getFlag(targetId, 2, 1);
        int flag2Bit2 = getFlag(targetId, 2, 2);
        int spokenBefore = getFlag(targetId, 2, 3);
        // Group 2 bit 4 is set once the person's byte 17 is positive, and it is never cleared
        // here. Topic 11 raises byte 17.
        if (npcStat17 > 0) {
            setFlag(targetId, 2, 4, 1);
        }
        int flag2Bit5 = getFlag(targetId, 2, 5);
        int stat41High = 0;
        int stat39High = 0;
        int stat44High = 0;
        int stat36VeryHigh = 0;
        int stat45High = 0;
        int stat42High = 0;
        int stat41VeryHigh = 0;
        // The player stats turn into yes/no tests: 45, 44, 41 and 42 at 30 or more; 41 and 36 at
        // 70 or more; 39 at 40 or more.
        if (stat45 >= 30) {
            stat45High = 1;
        }
        if (stat41 >= 30) {
            stat41High = 1;
        }
        if (stat41 >= 70) {
            stat41VeryHigh = 1;
        }
        if (stat39 >= 40) {
            stat39High = 1;
        }
        if (stat44 >= 30) {
            stat44High = 1;
        }
        if (stat36 >= 70) {
            stat36VeryHigh = 1;
        }
        if (stat42 >= 30) {
            stat42High = 1;
        }
        // Signed bytes let the person's byte 0 go below zero; that case is checked first by most
        // topics.
        int npcStat0Negative = 0;
        int npcStat0High = 0;
        int npcStat14Low = 0;
        int npcStat14High = 0;
        if (npcStat0 < 0) {
            npcStat0Negative = 1;
        }
        if (npcStat0 >= 30) {
            npcStat0High = 1;
        }
        if (npcStat14 <= 20) {
            npcStat14Low = 1;
        }
        if (npcStat14 >= 50) {
            npcStat14High = 1;
        }
        int kind = hintIndices[4];
        int variant = hintIndices[5];
        int topicValue = hintIndices[9];
        int topic = -1;
        // map the action to a topic and its animation
        switch (kind) {
            case 0:
                topic = 0;
                reactionAnim = 30;
                break;
            case 1:
                switch (variant) {
                    case 0:
                        topic = 8;
                        reactionAnim = 95;
                        break;
                    case 1:
                        topic = 7;
                        reactionAnim = 27;
                        break;
                    case 2:
                        topic = 9;
                        reactionAnim = 46;
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                topic = 2;
                reactionAnim = 39;
                break;
            case 3:
                topic = 5;
                reactionAnim = 30;
                break;
            case 4:
                switch (variant) {
                    case 0:
                        topic = 17;
                        break;
                    case 1:
                        topic = 18;
                        break;
                    case 2:
                        topic = 19;
                        break;
                    case 3:
                        topic = 20;
                        break;
                    case 4:
                        topic = 30;
                        break;
                    default:
                        break;
                }
                reactionAnim = 39;
                break;
            case 5:
                topic = 12;
                break;
            case 6:
                // Action 6 leads to topic 14 once group 2 bit 2 is set (topic 13 sets it), and to
                // topic 13 before that.
                if (getFlag(targetId, 2, 2) == 1) {
                    topic = 14;
                    reactionAnim = 32;
                    break;
                }
                topic = 13;
                reactionAnim = 30;
                break;
            case 7:
                topic = 15;
                reactionAnim = 30;
                break;
            case 8:
                topic = 21;
                reactionAnim = 48;
                break;
            case 9:
                topic = 22;
                reactionAnim = 48;
                break;
            case 10:
                topic = 23;
                reactionAnim = 49;
                break;
            case 11:
                // Action 11 leads to topic 10 until group 2 bit 5 is set (topic 10 sets it), and
                // to topic 11 after that.
                if (getFlag(targetId, 2, 5) == 0) {
                    topic = 10;
                    reactionAnim = 39;
                    break;
                }
                topic = 11;
                reactionAnim = 30;
                break;
            case 12:
                topic = 26;
                reactionAnim = 7;
                break;
            case 13:
                topic = 25;
                reactionAnim = 34;
                break;
            case 14:
                topic = 27;
                reactionAnim = 22;
                break;
            case 15:
                topic = 28;
                reactionAnim = 77;
                break;
            default:
                break;
        }
        hintIndices[8] = topic;
        // index of the reaction text; -1 for none, -100 to keep statusText as set
        int textIndex = -1;
        // gameData[1904] at 1 moves to 2 only for topic 19 with more than 29 cash, checked before
        // topic 19 spends 20. Any other action drops it from 1 to 0.
        if (topic == 19 && cash > 29 && gameData[1904] == 1) {
            gameData[1904] = 2;
        } else if (gameData[1904] == 1) {
            gameData[1904] = 0;
        }
        switch (topic) {
            case 0:
                if (npcStat0Negative == 1) {
                    reactionId = 67;
                    textIndex = 0;
                    break;
                }
                if (trait21 == 1 && stat45High == 1) {
                    reactionId = 88;
                    textIndex = 59;
                    break;
                }
                // Each nested if is the negation of a case handled after its closing brace, so the
                // inner body runs only when none of them match. Example: group 2 bit 0 set,
                // trait19 2 and byte 14 at 20 or less fail the first test, match the second, and
                // give reaction 67 with text 2.
                if (flag2Bit0 != 1 && flag2Bit1 != 1 || trait19 != 1 || npcStat14Low != 1) {
                    if (flag2Bit0 != 1 && flag2Bit1 != 1 || trait19 != 2 || npcStat14Low != 1) {
                        if (flag2Bit0 != 1 && flag2Bit1 != 1 || trait19 != 3 || npcStat14Low != 1) {
                            if (stat36VeryHigh == 1 && trait20 == 0) {
                                reactionId = 83;
                                textIndex = 3;
                                break;
                            }
                            if (flag1Bit6 == 1) {
                                reactionId = 83;
                                break;
                            }
                            if (npcStat14Low == 1) {
                                reactionId = 39;
                                textIndex = 1;
                                break;
                            }
                            if (flag1Bit3 != 1 && flag1Bit2 != 1) {
                                // When group 1 bits 2 and 3 are both clear, the topic value picks
                                // the reaction. These outcomes keep levelName as the status text
                                // (-100).
                                if (topicValue == 4) {
                                    reactionId = 50;
                                    statusText = levelName;
                                    textIndex = -100;
                                    break;
                                }
                                if (topicValue == 1) {
                                    reactionId = 49;
                                    statusText = levelName;
                                    textIndex = -100;
                                    break;
                                }
                                if (topicValue == 0 && trait21 == 1) {
                                    reactionId = 81;
                                    statusText = levelName;
                                    textIndex = -100;
                                    break;
                                }
                                if (topicValue == 0 && npcStat14High == 1) {
                                    reactionId = 80;
                                    statusText = levelName;
                                    textIndex = -100;
                                    break;
                                }
                                if (topicValue == 0 && stat39High == 1) {
                                    reactionId = 78;
                                    statusText = levelName;
                                    textIndex = -100;
                                    break;
                                }
                                if (topicValue == 0 && npcStat13 >= 30) {
                                    reactionId = 79;
                                    statusText = levelName;
                                    textIndex = -100;
                                    break;
                                }
                                if (topicValue == 0) {
                                    reactionId = 40;
                                    statusText = levelName;
                                    textIndex = -100;
                                    break;
                                }
                                if (topicValue == 2 && trait21 == 1) {
                                    reactionId = 88;
                                    statusText = levelName;
                                    textIndex = -100;
                                    break;
                                }
                                if (topicValue == 2) {
                                    reactionId = 102;
                                    statusText = levelName;
                                    textIndex = -100;
                                    break;
                                }
                                reactionId = 39;
                                statusText = (new StringBuffer()).append("THIS SHOULDNT HAPPEN, SHOULD HAVE A TEXT REACTION").append(levelName).toString();
                                textIndex = -1;
                                break;
                            }
                            // If bit 2 or 3 is set, reaction 71 follows: text 4 for bit 2,
                            // otherwise text 63.
                            reactionId = 71;
                            if (flag1Bit2 == 1) {
                                textIndex = 4;
                                break;
                            }
                            textIndex = 63;
                            break;
                        }
                        reactionId = 90;
                        textIndex = 1;
                        break;
                    }
                    reactionId = 67;
                    textIndex = 2;
                    break;
                }
                reactionId = 84;
                textIndex = 1;
                break;
            case 2:
                if (npcStat0Negative == 1) {
                    reactionId = 60;
                    textIndex = 0;
                    break;
                }
                // A set flag with trait19 1 and byte 14 at 20 or less ends with no reaction and
                // text 8, which falls to the person's own event after the switch.
                if (flag2Bit0 != 1 && flag2Bit1 != 1 || trait19 != 1 || npcStat14Low != 1) {
                    if (stat45High == 1 && trait21 == 1) {
                        reactionId = 67;
                        textIndex = 45;
                        break;
                    }
                    if (flag2Bit0 != 1 && flag2Bit1 != 1) {
                        if (trait21 == 0 && stat42 > npcStat0 && trait19 == 3 && npcStat14Low == 1) {
                            reactionId = 72;
                            textIndex = 47;
                            break;
                        }
                        if (npcStat14Low == 1) {
                            reactionId = 75;
                            textIndex = 48;
                            break;
                        }
                        if (stat45High == 1 && npcStat14High == 1) {
                            reactionId = 69;
                            textIndex = 50;
                            break;
                        }
                        if (npcStat0High == 1 && npcStat14Low == 0) {
                            reactionId = 76;
                            textIndex = 51;
                            break;
                        }
                        if (spokenBefore == 0 && trait19 == 3 && npcStat14Low == 1) {
                            reactionId = 77;
                            textIndex = 54;
                            break;
                        }
                        reactionId = 69;
                        textIndex = 51;
                        break;
                    }
                    reactionId = 60;
                    textIndex = 6;
                    break;
                }
                reactionId = -1;
                textIndex = 8;
                break;
            case 5:
                if (npcStat0Negative == 1) {
                    reactionId = 105;
                    textIndex = 9;
                    break;
                }
                // Topic 5 gives reaction 60 with text 52 when stat 45 is high and either group 2
                // bit 0 or bit 1 is set.
                if (stat45High == 1 && (flag2Bit0 == 1 || flag2Bit1 == 1)) {
                    reactionId = 60;
                    textIndex = 52;
                    break;
                }
                if (flag2Bit0 != 1 && flag2Bit1 != 1 || trait19 != 1 || npcStat14Low != 1) {
                    if (flag2Bit0 != 1 && flag2Bit1 != 1 || trait19 != 3 || npcStat14Low != 1) {
                        if (flag2Bit0 != 1 && flag2Bit1 != 1 || trait19 != 2 || npcStat14Low != 1) {
                            if (stat45High == 1 && trait21 == 1) {
                                reactionId = 67;
                                textIndex = 45;
                                break;
                            }
                            if (stat45High == 1 && flag2Bit2 == 1) {
                                reactionId = 74;
                                textIndex = 55;
                                break;
                            }
                            if (flag2Bit0 != 1 && flag2Bit1 != 1) {
                                reactionId = 39;
                                textIndex = 56;
                                break;
                            }
                            reactionId = 28;
                            textIndex = 9;
                            break;
                        }
                        reactionId = 84;
                        textIndex = 1;
                        break;
                    }
                    reactionId = 75;
                    textIndex = 9;
                    break;
                }
                reactionId = 28;
                textIndex = 9;
                break;
            case 7:
                // When group 2 bits 0 and 1 are both set-free, the player-stat checks run in
                // order; the first match wins. A set flag gives reaction 67 with text 62.
                if (flag2Bit0 != 1 && flag2Bit1 != 1) {
                    if (stat36VeryHigh == 1 && trait20 == 0) {
                        reactionId = 83;
                        textIndex = 3;
                        break;
                    }
                    if (npcStat0Negative == 1) {
                        reactionId = 62;
                        textIndex = 62;
                        break;
                    }
                    if (stat45High == 1 && trait21 == 1) {
                        reactionId = -1;
                        textIndex = 61;
                        break;
                    }
                    if (stat44High == 0 && trait21 == 1) {
                        reactionId = 88;
                        textIndex = 60;
                        break;
                    }
                    if (flag1Bit3 != 1 && flag1Bit2 != 1) {
                        if (stat44High == 1) {
                            reactionId = 41;
                            textIndex = 57;
                            break;
                        }
                        if (npcStat14High == 1) {
                            reactionId = 41;
                            textIndex = 57;
                            break;
                        }
                        if (npcStat0High == 1) {
                            reactionId = 41;
                            textIndex = 57;
                            break;
                        }
                        reactionId = 83;
                        textIndex = 57;
                        break;
                    }
                    reactionId = 71;
                    if (flag1Bit2 == 1) {
                        textIndex = 4;
                        break;
                    }
                    textIndex = 63;
                    break;
                }
                reactionId = 67;
                textIndex = 62;
                break;
            case 8:
                if (flag2Bit1 != 1 && flag2Bit0 != 1) {
                    if (trait20 == 0 && stat36VeryHigh == 1) {
                        reactionId = 83;
                        textIndex = 3;
                        break;
                    }
                    if (npcStat0Negative == 1) {
                        reactionId = 62;
                        textIndex = 60;
                        break;
                    }
                    if (stat45High == 1 && trait21 == 1) {
                        reactionId = 60;
                        textIndex = 61;
                        break;
                    }
                    if (stat44High == 0 && trait21 == 1) {
                        reactionId = 88;
                        textIndex = 60;
                        break;
                    }
                    if (flag1Bit2 != 1 && flag1Bit3 != 1) {
                        // With bits 2 and 3 clear, a high byte 14 or a high byte 0 together with
                        // stat 41 at 70 or more gives reaction 41 and keeps the current status
                        // text.
                        if (npcStat14High == 1 && stat41VeryHigh == 1) {
                            reactionId = 41;
                            textIndex = -100;
                            break;
                        }
                        if (npcStat0High == 1 && stat41VeryHigh == 1) {
                            reactionId = 41;
                            textIndex = -100;
                            break;
                        }
                        reactionId = 83;
                        textIndex = 57;
                        break;
                    }
                    reactionId = 71;
                    if (flag1Bit2 == 1) {
                        textIndex = 4;
                        break;
                    }
                    textIndex = 63;
                    break;
                }
                reactionId = 67;
                textIndex = 62;
                break;
            case 9:
                // Trait19 values 1, 3 and 2 with a set flag give reactions 84, 90 and 60, all with
                // text 10.
                if (flag2Bit0 != 1 && flag2Bit1 != 1 || trait19 != 1) {
                    if (flag2Bit0 != 1 && flag2Bit1 != 1 || trait19 != 3) {
                        if (flag2Bit0 != 1 && flag2Bit1 != 1 || trait19 != 2) {
                            if (npcStat0Negative == 1) {
                                reactionId = 60;
                                textIndex = 62;
                                break;
                            }
                            if (stat45High == 1 && trait21 == 1) {
                                reactionId = 67;
                                textIndex = 61;
                                break;
                            }
                            if (flag1Bit3 != 1 && flag1Bit2 != 1) {
                                if (npcStat14High == 1 && stat41VeryHigh == 1) {
                                    reactionId = 41;
                                    textIndex = 57;
                                    break;
                                }
                                if (npcStat0High == 1 && stat41VeryHigh == 1) {
                                    reactionId = 41;
                                    textIndex = 57;
                                    break;
                                }
                                reactionId = 83;
                                textIndex = 57;
                                break;
                            }
                            reactionId = 71;
                            if (flag1Bit2 == 1) {
                                textIndex = 4;
                                break;
                            }
                            textIndex = 63;
                            break;
                        }
                        reactionId = 60;
                        textIndex = 10;
                        break;
                    }
                    reactionId = 90;
                    textIndex = 10;
                    break;
                }
                reactionId = 84;
                textIndex = 10;
                break;
            case 10:
                // Byte 0 at 20 or more sets group 2 bit 5, so the next action 11 goes to topic 11
                // instead.
                if (npcStat0 >= 20) {
                    reactionId = 30;
                    textIndex = 12;
                    setFlag(targetId, 2, 5, 1);
                    break;
                }
                if (spokenBefore == 0) {
                    reactionId = 83;
                    textIndex = 13;
                    break;
                }
                if (npcStat0 < 20) {
                    reactionId = 83;
                    textIndex = 14;
                    break;
                }
                reactionId = -1;
                textIndex = 11;
                break;
            case 11:
                {
                    int index = target.params[12];
                    // Persons 2 and 3 refuse with text 32 while story step gameData[2003] is below
                    // 7.
                    if (gameData[2003] < 7 && (personIndex == 2 || personIndex == 3)) {
                        reactionId = 87;
                        textIndex = 32;
                        break;
                    }
                    if (npcStat0Negative == 1) {
                        reactionId = 67;
                        textIndex = 0;
                        break;
                    }
                    if (trait22 == 1) {
                        reactionId = 87;
                        break;
                    }
                    // gameData[86] and gameData[87] name persons, and 127 means none, which is the
                    // value resetGameState gives them.
                    if (gameData[86] == personIndex) {
                        reactionId = 87;
                        textIndex = 28;
                        break;
                    }
                    if (differsFromPlayer == 0 && npcStat0 <= 80) {
                        reactionId = 87;
                        textIndex = 15;
                        break;
                    }
                    if (stat45High == 1 && trait21 == 1) {
                        reactionId = 67;
                        textIndex = 16;
                        break;
                    }
                    if (npcStat14Low == 1) {
                        reactionId = 83;
                        textIndex = 17;
                        break;
                    }
                    if (gameData[87] != 127 && gameData[87] != personIndex) {
                        reactionId = 83;
                        textIndex = 18;
                        break;
                    }
                    if (differsFromPlayer == 0 && npcStat0 >= 81 && (index == 31 || index == 32)) {
                        // This schedules the due time one hour ahead, and the late time six hours
                        // after that, and raises the person's byte 17.
                        computeTimeOffsets(3600000);
                        reactionId = 48;
                        statusText = GameCanvas.readUtf8String(itemData, 12);
                        gameData[150 + target.params[12] * 19 + 17]++;
                        textIndex = -100;
                        break;
                    }
                    if (npcStat14 < 50) {
                        reactionId = 48;
                        textIndex = 28;
                        break;
                    }
                    if (index != 31 && index != 32) {
                        reactionId = 87;
                        textIndex = 27;
                        break;
                    }
                    if (npcStat14 < 50 && index != 31 && index != 32) {
                        computeTimeOffsets(3600000);
                        reactionId = 50;
                        statusText = GameCanvas.readUtf8String(itemData, 12);
                        gameData[150 + target.params[12] * 19 + 17]++;
                        textIndex = -100;
                        break;
                    }
                    // gameData[1510] lets this outcome happen once; later calls reach the
                    // gameData[2118] check, which computeTimeOffsets sets.
                    if (gameData[1510] == 0) {
                        gameData[1510] = 1;
                        computeTimeOffsets(3600000);
                        reactionId = 50;
                        statusText = GameCanvas.readUtf8String(itemData, 12);
                        textIndex = -100;
                        gameData[150 + target.params[12] * 19 + 17]++;
                        break;
                    }
                    if (gameData[2118] == 1) {
                        reactionId = 29;
                        statusText = GameCanvas.readUtf8String(itemData, 12);
                        textIndex = -100;
                    }
                    break;
                }
            case 12:
                // Topic 12 only asks for a repaint; the reaction stays -1, so the person's own
                // event runs.
                textIndex = -100;
                repaintNeeded = true;
                break;
            case 13:
                // The same story gate as topic 11, with text 33.
                if (gameData[2003] < 7 && (personIndex == 2 || personIndex == 3)) {
                    reactionId = 87;
                    textIndex = 33;
                    break;
                }
                if (npcStat0Negative == 1) {
                    reactionId = -1;
                    break;
                }
                if (trait22 == 1) {
                    reactionId = -1;
                    break;
                }
                // Reaching the gates below needs an earlier talk and a difference from the player;
                // otherwise the answer is reaction 39 with text 21.
                if (spokenBefore != 0 && differsFromPlayer != 0) {
                    if (npcStat0 <= 30) {
                        reactionId = 39;
                        textIndex = 22;
                        break;
                    }
                    if (gameData[87] != 127) {
                        reactionId = 39;
                        textIndex = 18;
                        break;
                    }
                    if (gameData[86] == personIndex) {
                        reactionId = 39;
                        textIndex = 50;
                        break;
                    }
                    if (personIndex != 31 && personIndex != 32) {
                        reactionId = 87;
                        textIndex = 27;
                        break;
                    }
                    if (flag2Bit5 == 0) {
                        reactionId = 87;
                        textIndex = 5;
                        break;
                    }
                    if (flag1Bit0 == 0) {
                        reactionId = 87;
                        textIndex = 4;
                        break;
                    }
                    if (flag1Bit1 == 0) {
                        reactionId = 87;
                        textIndex = 63;
                        break;
                    }
                    // Success sets group 2 bit 2 and clears bit 0, and stores the person in
                    // gameData[87]. The second branch, for person 2 or for person 3 at step 7 or
                    // later, also moves story step 7 to 8.
                    if (personIndex != 2 && (personIndex != 3 || gameData[2003] < 7)) {
                        reactionId = 44;
                        textIndex = -100;
                        setFlag(targetId, 2, 2, 1);
                        setFlag(targetId, 2, 0, 0);
                        gameData[87] = (byte) personIndex;
                        break;
                    }
                    reactionId = 44;
                    textIndex = -100;
                    setFlag(targetId, 2, 2, 1);
                    setFlag(targetId, 2, 0, 0);
                    gameData[87] = (byte) personIndex;
                    if (gameData[2003] == 7) {
                        gameData[2003] = 8;
                    }
                    break;
                }
                reactionId = 39;
                textIndex = 21;
                break;
            case 14:
                // Topic 14 undoes topic 13: group 1 bit 0 and group 2 bit 2 are cleared, group 2
                // bit 0 is set, gameData[87] goes back to 127, and the person is stored in
                // gameData[88]. At story step 6 three events are dispatched.
                reactionId = 85;
                textIndex = 23;
                setFlag(targetId, 1, 0, 0);
                setFlag(targetId, 2, 2, 0);
                setFlag(targetId, 2, 0, 1);
                gameData[87] = 127;
                gameData[88] = (byte) personIndex;
                if (gameData[2003] == 6) {
                    CameraController.dispatch(133, -3, 8, -1, -1);
                    CameraController.dispatch(138, 49, -1, -1, -1);
                    CameraController.dispatch(216, 32, -1, -1, -1);
                }
                break;
            case 17:
                if (trait21 == 1 && stat45High == 1) {
                    reactionId = 67;
                    textIndex = 29;
                    break;
                }
                if (npcStat13 >= 70) {
                    reactionId = 92;
                    textIndex = 30;
                    break;
                }
                if (flag2Bit0 != 1 && flag2Bit1 != 1 || trait19 != 1 || npcStat14Low != 1) {
                    if (flag2Bit0 != 1 && flag2Bit1 != 1 || trait19 != 1 || npcStat14Low != 3) {
                        if (flag2Bit0 != 1 && flag2Bit1 != 1 || trait19 != 1 || npcStat14Low != 2) {
                            if (stat36VeryHigh == 1 && trait20 == 0) {
                                reactionId = 83;
                                textIndex = 3;
                                break;
                            }
                            if (flag1Bit3 != 1 && flag1Bit2 != 1) {
                                // Topics 17 to 20 cost 5, 10, 20 and 50 cash. Too little cash
                                // gives reaction 34 with text 36. Success pays, sets gameState[44]
                                // to 12, and for 17 to 19 leaves the text at -1, which clears the
                                // status text.
                                if (cash < 5) {
                                    reactionId = 34;
                                    textIndex = 36;
                                    break;
                                }
                                reactionId = 96;
                                cash -= 5;
                                gameState[44] = 12;
                                break;
                            }
                            reactionId = 71;
                            if (flag1Bit2 == 1) {
                                textIndex = 4;
                                break;
                            }
                            textIndex = 63;
                            break;
                        }
                        reactionId = 67;
                        textIndex = 2;
                        break;
                    }
                    reactionId = 31;
                    textIndex = 1;
                    break;
                }
                reactionId = 84;
                textIndex = 1;
                break;
            case 18:
                if (trait21 == 1 && stat45High == 1) {
                    reactionId = 67;
                    textIndex = 29;
                    break;
                }
                if (stat36VeryHigh == 1 && trait20 == 0) {
                    reactionId = 83;
                    textIndex = 3;
                    break;
                }
                if (flag1Bit3 != 1 && flag1Bit2 != 1) {
                    if (cash < 10) {
                        reactionId = 34;
                        textIndex = 36;
                        break;
                    }
                    reactionId = 100;
                    cash -= 10;
                    gameState[44] = 12;
                    break;
                }
                reactionId = 71;
                if (flag1Bit2 == 1) {
                    textIndex = 4;
                    break;
                }
                textIndex = 63;
                break;
            case 19:
                if (trait21 == 1 && stat45High == 1) {
                    reactionId = 67;
                    textIndex = 29;
                    break;
                }
                if (stat36VeryHigh == 1 && trait20 == 0) {
                    reactionId = 83;
                    textIndex = 3;
                    break;
                }
                if (flag1Bit3 != 1 && flag1Bit2 != 1) {
                    if (cash < 20) {
                        reactionId = 34;
                        textIndex = 36;
                        break;
                    }
                    reactionId = 94;
                    cash -= 20;
                    gameState[44] = 12;
                    break;
                }
                reactionId = 71;
                if (flag1Bit2 == 1) {
                    textIndex = 4;
                    break;
                }
                textIndex = 63;
                break;
            case 20:
            	if (cash < 50) {
                    reactionId = 34;
                    textIndex = 36;
                    break;
                }
                reactionId = 101;
                statusText = "";
                textIndex = -100;
                cash -= 50;
                gameState[44] = 12;
                break;
            case 21:
                if (npcStat0Negative == 1) {
                    reactionId = 67;
                    textIndex = 16;
                    break;
                }
                if (trait21 == 1 && stat45High == 1) {
                    reactionId = 67;
                    break;
                }
                if (npcStat13 >= 70) {
                    reactionId = 46;
                    break;
                }
                // Topic 21 needs an earlier talk. The checks below lead to reactions 58 to 66 or
                // 45 depending on byte 0 against 30.
                if (spokenBefore == 0) {
                    reactionId = 39;
                    textIndex = 21;
                    break;
                }
                if (flag2Bit0 != 1 && flag2Bit1 != 1 || trait19 != 1 || npcStat14Low != 1) {
                    if (flag2Bit0 != 1 && flag2Bit1 != 1 || trait19 != 3 || npcStat14Low != 1) {
                        if (flag2Bit0 != 1 && flag2Bit1 != 1 || trait19 != 2 || npcStat14Low != 1) {
                            if (stat36VeryHigh == 1 && trait20 == 0) {
                                reactionId = 83;
                                textIndex = 3;
                                break;
                            }
                            if (npcStat13 >= 30 && differsFromPlayer == 1) {
                                reactionId = 46;
                                break;
                            }
                            if (trait21 == 1 && npcStat0 <= 30) {
                                reactionId = 60;
                                break;
                            }
                            if (trait19 == 3 && npcStat14Low == 1 && npcStat0 <= 30) {
                                reactionId = 64;
                                textIndex = 1;
                                break;
                            }
                            if (stat41High == 1 && npcStat0 <= 30) {
                                reactionId = 66;
                                break;
                            }
                            if (npcStat0 < 30) {
                                reactionId = 65;
                                textIndex = 22;
                                break;
                            }
                            if (trait19 == 2 && npcStat14Low == 1) {
                                reactionId = 60;
                                break;
                            }
                            if (npcStat14 == 1 && npcStat14Low == 1) {
                                reactionId = 45;
                                textIndex = 8;
                                break;
                            }
                            if (trait21 == 0 && stat42 > npcStat0) {
                                reactionId = 58;
                                break;
                            }
                            if (trait21 == 0 && stat42High == 1 && trait19 == 3 && npcStat14Low == 1) {
                                reactionId = 58;
                                break;
                            }
                            reactionId = 45;
                            break;
                        }
                        reactionId = 67;
                        textIndex = 2;
                        break;
                    }
                    reactionId = 59;
                    textIndex = 1;
                    break;
                }
                reactionId = 45;
                textIndex = 8;
                break;
            case 22:
                // During story step 5 or 6 for persons 2 and 3 the normal checks are skipped. The
                // outcome then depends only on whether gameData[87] has been set away from 127.
                if (gameData[2003] != 5 && gameData[2003] != 6 || personIndex != 2 && personIndex != 3) {
                    if (npcStat0Negative == 1) {
                        reactionId = 67;
                        textIndex = 22;
                        break;
                    }
                    if (trait21 == 1 && stat45High == 1) {
                        reactionId = 67;
                        break;
                    }
                    if (npcStat13 >= 70) {
                        reactionId = 46;
                        setFlag(target.params[14], 1, 0, 1);
                        break;
                    }
                    if (spokenBefore == 0) {
                        reactionId = 39;
                        textIndex = 21;
                        break;
                    }
                    if (flag2Bit0 != 1 && flag2Bit1 != 1 || trait19 != 1 || npcStat14Low != 1) {
                        if (flag2Bit0 != 1 && flag2Bit1 != 1 || trait19 != 1 || npcStat14Low != 3) {
                            if (flag2Bit0 != 1 && flag2Bit1 != 1 || trait19 != 1 || npcStat14Low != 2) {
                                if (stat36VeryHigh == 1 && trait20 == 0) {
                                    reactionId = 83;
                                    textIndex = 3;
                                    break;
                                }
                                if (npcStat13 >= 30 && differsFromPlayer == 1) {
                                    reactionId = 46;
                                    setFlag(target.params[14], 1, 0, 1);
                                    break;
                                }
                                // With bits 2 and 3 clear, threshold26 from the person's row
                                // replaces the fixed 30 that topic 21 uses.
                                if (flag1Bit3 != 1 && flag1Bit2 != 1) {
                                    if (trait21 == 1 && npcStat0 <= threshold26) {
                                        reactionId = 60;
                                        break;
                                    }
                                    if (trait19 == 3 && npcStat14Low == 1 && npcStat0 <= threshold26) {
                                        reactionId = 64;
                                        textIndex = 1;
                                        break;
                                    }
                                    if (stat41High == 1 && npcStat0 <= threshold26) {
                                        reactionId = 66;
                                        break;
                                    }
                                    if (npcStat0 <= threshold26) {
                                        reactionId = 65;
                                        textIndex = 24;
                                        break;
                                    }
                                    if (trait19 == 2 && npcStat14Low == 1) {
                                        reactionId = 60;
                                        break;
                                    }
                                    if (trait19 == 1 && npcStat14Low == 1) {
                                        reactionId = 45;
                                        textIndex = 8;
                                        setFlag(target.params[14], 1, 0, 1);
                                        break;
                                    }
                                    if (trait21 == 0 && stat42 > npcStat0) {
                                        reactionId = 58;
                                        setFlag(target.params[14], 1, 0, 1);
                                        break;
                                    }
                                    if (trait21 == 0 && stat42High == 1 && trait19 == 3 && npcStat14Low == 1) {
                                        reactionId = 58;
                                        setFlag(target.params[14], 1, 0, 1);
                                        break;
                                    }
                                    reactionId = 45;
                                    setFlag(target.params[14], 1, 0, 1);
                                    break;
                                }
                                reactionId = 47;
                                setFlag(target.params[14], 1, 0, 1);
                                break;
                            }
                            reactionId = 67;
                            textIndex = 2;
                            break;
                        }
                        reactionId = 59;
                        textIndex = 1;
                        break;
                    }
                    reactionId = 63;
                    textIndex = 1;
                    break;
                }
                // Story branch for persons 2 and 3: a person already stored in gameData[87] sets
                // step 6, otherwise step 7 is set and group 1 bit 0 is set.
                if (gameData[87] != 127) {
                    reactionId = 65;
                    textIndex = 34;
                    gameData[2003] = 6;
                    CameraController.dispatch(138, 50, -1, -1, -1);
                    CameraController.dispatch(216, 40, -1, -1, -1);
                    break;
                }
                reactionId = 47;
                setFlag(target.params[14], 1, 0, 1);
                textIndex = 35;
                gameData[2003] = 7;
                CameraController.dispatch(138, 52, -1, -1, -1);
                break;
            case 23:
                if (gameData[2003] != 5 && gameData[2003] != 6 || personIndex != 2 && personIndex != 3) {
                    if (npcStat0Negative == 1) {
                        reactionId = 67;
                        textIndex = 22;
                        break;
                    }
                    if (trait21 == 1 && stat45High == 1) {
                        reactionId = 67;
                        break;
                    }
                    if (npcStat13 >= 70) {
                        reactionId = -1;
                        // Topic 23 sets group 1 bit 1 on its approving outcomes, which stops bit 3
                        // from being worked out again on later calls.
                        setFlag(targetId, 1, 1, 1);
                        break;
                    }
                    if (spokenBefore == 0) {
                        reactionId = 67;
                        textIndex = 21;
                        break;
                    }
                    if (flag2Bit0 != 1 && flag2Bit1 != 1 || trait19 != 1 || npcStat14Low != 1) {
                        if (flag2Bit0 != 1 && flag2Bit1 != 1 || trait19 != 1 || npcStat14Low != 3) {
                            if (flag2Bit0 != 1 && flag2Bit1 != 1 || trait19 != 1 || npcStat14Low != 2) {
                                if (stat36VeryHigh == 1 && trait20 == 0) {
                                    reactionId = 83;
                                    textIndex = 3;
                                    break;
                                }
                                if (npcStat13 >= 30 && differsFromPlayer == 1) {
                                    reactionId = -1;
                                    setFlag(targetId, 1, 1, 1);
                                    break;
                                }
                                if (flag1Bit3 == 1) {
                                    reactionId = 55;
                                    setFlag(targetId, 1, 1, 1);
                                    break;
                                }
                                if (trait21 == 1 && npcStat0 <= 70) {
                                    reactionId = 60;
                                    break;
                                }
                                if (trait19 == 3 && npcStat14Low == 1 && npcStat0 <= 70) {
                                    reactionId = 64;
                                    textIndex = 1;
                                    break;
                                }
                                if (stat41High == 1 && npcStat0 <= threshold27) {
                                    reactionId = 66;
                                    break;
                                }
                                // The fuller answers need byte 0 above threshold27 and group 1 bit
                                // 0 already set by topic 22. Otherwise the result is reaction 65
                                // with text 24.
                                if (npcStat0 > threshold27 && flag1Bit0 != 0) {
                                    if (trait19 == 2 && npcStat14Low == 1) {
                                        reactionId = 60;
                                        break;
                                    }
                                    if (trait19 == 1 && npcStat14Low == 1) {
                                        reactionId = 55;
                                        textIndex = 8;
                                        setFlag(targetId, 1, 1, 1);
                                        break;
                                    }
                                    if (trait21 == 0 && stat42 > npcStat0) {
                                        reactionId = 56;
                                        setFlag(targetId, 1, 1, 1);
                                        break;
                                    }
                                    if (trait21 == 0 && stat42High == 1 && trait19 == 3 && npcStat14Low == 1) {
                                        reactionId = 56;
                                        setFlag(targetId, 1, 1, 1);
                                        break;
                                    }
                                    if (npcStat17 >= 3) {
                                        reactionId = 55;
                                        setFlag(targetId, 1, 1, 1);
                                        break;
                                    }
                                    reactionId = 55;
                                    setFlag(targetId, 1, 1, 1);
                                    break;
                                }
                                reactionId = 65;
                                textIndex = 24;
                                break;
                            }
                            reactionId = 67;
                            textIndex = 2;
                            break;
                        }
                        reactionId = 59;
                        textIndex = 1;
                        break;
                    }
                    reactionId = 63;
                    textIndex = 1;
                    break;
                }
                if (gameData[87] != 127) {
                    reactionId = 65;
                    textIndex = 34;
                    gameData[2003] = 6;
                    CameraController.dispatch(138, 50, -1, -1, -1);
                    CameraController.dispatch(216, 40, -1, -1, -1);
                    break;
                }
                reactionId = 47;
                setFlag(target.params[14], 1, 0, 1);
                textIndex = 35;
                gameData[2003] = 7;
                CameraController.dispatch(138, 52, -1, -1, -1);
                break;
            case 25:
                // Topic 25 keeps the current status text in every outcome; persons 2 and 3 always
                // get reaction 66 with text 26.
                if (specialPerson == 1) {
                    reactionId = 66;
                    textIndex = 26;
                    break;
                }
                if (stat41VeryHigh == 1) {
                    reactionId = 87;
                    textIndex = -100;
                    break;
                }
                if (trait21 == 1) {
                    reactionId = 52;
                    textIndex = -100;
                    break;
                }
                if (npcStat14Low == 1 && trait19 == 3) {
                    reactionId = 90;
                    textIndex = -100;
                    break;
                }
                if (npcStat14Low == 1 && trait19 == 1) {
                    reactionId = 84;
                    textIndex = -100;
                    break;
                }
                if (npcStat14Low == 1 && trait19 == 2) {
                    reactionId = 67;
                    textIndex = -100;
                    break;
                }
                reactionId = 93;
                textIndex = -100;
                break;
            case 26:
                reactionId = 66;
                textIndex = 58;
                break;
            case 27:
                if (trait22 == 1) {
                    reactionId = 40;
                    textIndex = 31;
                    break;
                }
                if (specialPerson == 1) {
                    reactionId = 66;
                    break;
                }
                // Trait byte 1 is compared with gameData[0], and trait byte 30 sets the stat 38
                // limit: 60 for value 2, 30 for value 1.
                if (trait1 == 1 && stat0 == 0) {
                    reactionId = 70;
                    break;
                }
                if (trait30 == 2 && stat38 < 61) {
                    reactionId = 52;
                    textIndex = 31;
                    break;
                }
                if (trait30 == 1 && stat38 < 31) {
                    reactionId = 52;
                    textIndex = 31;
                    break;
                }
                if (trait21 == 1 && stat38 <= 30) {
                    reactionId = 52;
                    textIndex = 31;
                    break;
                }
                if (stat38 <= 30) {
                    reactionId = 51;
                    break;
                }
                if (trait21 == 1 && stat38 >= 31) {
                    reactionId = 53;
                    break;
                }
                if (trait19 == 3 && npcStat14Low == 1) {
                    reactionId = 54;
                    break;
                }
                reactionId = 99;
                break;
            case 28:
                reactionId = 106;
                // Topic 28 always gives 25 cash.
                cash += 25;
                break;
            case 30:
            	reactionId = 102;
                statusText = "a fancy gift is given";
            	textIndex = -100;
                break;
            default:
                break;
        }
        // A real text index is looked up in the reaction texts, which are decompressed on first
        // use and kept. -1 clears the status text, and -100 keeps what the topic set.
        if (textIndex != -1 && textIndex != -100) {
            if (reactionTexts == null) {
                reactionTexts = decompressResource(64, true);
            }
            statusText = GameCanvas.readUtf8String(reactionTexts, textIndex);

        } else if (textIndex != -100) {
            statusText = "";
        }
	    // Bit 3 of group 2 marks that this entity has been spoken to, and it is set after the
	    // reaction is chosen. spokenBefore therefore reflects the previous talk.
	    setFlag(hintIndices[1], 2, 3, 1);
	    // A chosen reaction copies any non-empty status text into levelName, plays the animation
	    // (47 when none was chosen), dispatches the reaction id and puts the player in state 5.
	    if (reactionId != -1) {
	    	hintIndices[11] = reactionId;
	        if (statusText != "") {
	            levelName = statusText;
	        }
	        // The person's answer shows this text once the player's act is over.
	        pendingText = levelName;
	        if (reactionAnim != -1) {
	            CameraController.dispatch(171, 1, reactionAnim, -1, -1);
	        } else {
	            CameraController.dispatch(171, 1, 47, -1, -1);
	        }
	        CameraController.dispatch(182, reactionId, -1, -1, -1);
	        Actor.player.setState(5);
	    }
	    // With no reaction the person's own event params[23] is dispatched instead; the player
	    // still enters state 5.
	    if (reactionId == -1) {
	    	CameraController.dispatch(161, npc.params[23], -1, -1, -1);
	        Actor.player.setState(5);
	    }
    }

/** Dispatches count five-word records, stopping early at a 116/148 or 128/148 record depending on flags[0].
 */
    public static void dispatchRecords(int record, int count, byte[] table, int headerCount) {
        // Records are ten bytes each (five big-endian 16-bit words), and the record area starts
        // after a header of headerCount six-byte entries. For example, record 3 with headerCount 4
        // starts at byte 3*10 + 4*6 = 54.
        int base = record * 10 + headerCount * 6;
        // Words are read as signed shorts, so 0xFFFF arrives as -1. A count of 0 dispatches
        // nothing.
        for (int j = 0; j < count; j++) {
            int offset = base + j * 10;
            short command = (short) ((table[offset] & 0xFF) << 8 | table[offset + 1] & 0xFF);
            short arg1 = (short) ((table[offset + 2] & 0xFF) << 8 | table[offset + 2 + 1] & 0xFF);
            short arg2 = (short) ((table[offset + 4] & 0xFF) << 8 | table[offset + 4 + 1] & 0xFF);
            short arg3 = (short) ((table[offset + 6] & 0xFF) << 8 | table[offset + 6 + 1] & 0xFF);
            short arg4 = (short) ((table[offset + 8] & 0xFF) << 8 | table[offset + 8 + 1] & 0xFF);
            // With flags[0] set the run stops at command 116 with argument 148, otherwise at
            // command 128 with argument 148. The stopping record itself is not dispatched.
            if ((command == 116 && flags[0] && arg1 == 148) || (command == 128 && !flags[0] && arg1 == 148)) {
                break;
            }
            CameraController.dispatch(command, arg1, arg2, arg3, arg4);
        }

    }

/** Dispatches a single record; returns false if its command is 0.
 */
    public static boolean stepScript(int record, byte[] table, int headerCount, int position) {
        // This uses the same layout as dispatchRecords: ten-byte records after headerCount
        // six-byte header entries. Unlike dispatchRecords, the words are not sign-extended, so
        // 0xFFFF arrives as 65535.
        int base = record * 10 + headerCount * 6;
        // position counts records from the block start; the caller advances it one step at a time.
        int offset = base + position * 10;
        int command = (table[offset] & 0xFF) << 8 | table[offset + 1] & 0xFF;
        CameraController.dispatch(command, (table[offset + 2] & 0xFF) << 8 | table[offset + 2 + 1] & 0xFF, (table[offset + 4] & 0xFF) << 8 | table[offset + 4 + 1] & 0xFF,
                (table[offset + 6] & 0xFF) << 8 | table[offset + 6 + 1] & 0xFF, (table[offset + 8] & 0xFF) << 8 | table[offset + 8 + 1] & 0xFF);
        // The record is dispatched before its command is tested, so command 0 is also dispatched;
        // false tells the caller the block has ended.
        if (command == 0) {
            return false;
        }
        return true;
    }

/** Resets the global game values
 */
    public static void resetGameState() {
        // Starting values for the twelve player stats 34 to 45; advanceTime caps four of them at
        // 100.
        gameData[34] = 50;
        gameData[35] = 50;
        gameData[36] = 40;
        gameData[37] = 50;
        gameData[38] = 5;
        gameData[39] = 5;
        gameData[40] = 5;
        gameData[41] = 5;
        gameData[42] = 0;
        gameData[43] = 5;
        gameData[44] = 5;
        gameData[45] = 0;
        // 32,100,000 ms, the 8:55 start time.
        timeOfDay = 32100000;
        gameData[169] = 50;
        gameData[188] = 50;
        // 127 marks no person in gameData[86], [87], [88] and [110]; decideReaction tests 87 and
        // 86 against person rows.
        gameData[86] = 127;
        gameData[2159] = 1;
        gameData[87] = 127;
        gameData[88] = 127;
        gameData[109] = 0;
        gameData[110] = 127;
        // There are as many persons as 201-byte rows in codeBytes. Each person's byte 14 starts at
        // 50, which decideReaction counts as high (50 or more).
        int num = codeBytes.length / 201;
        for (int room = 0; room < num; room++) {
            gameData[((150 + room * 19) + 14)] = 50;
        }
        gameData[97] = 0;
        gameData[99] = 0;
        gameData[100] = 0;
        // kills starts at 1, so bit 3 is clear and screen 17 starts with counters[3] = 0.
        kills = 1;
        gameData[98] = 0;
        gameData[2150] = 0;

        // When gameData[78] is 1 the stored records are synced after the reset.
        if (gameData[78] == 1) {
            GameCanvas.syncRecords(true);
        }
    }

/** Sets that bit of unlockBits and announces it, if it was not set yet.
 */
    public static void setUnlockBit(int bit) {
        int mask = 1 << bit;
        // An already set bit does nothing, so the announcement (event 133 with -6, the bit and 2)
        // is sent once per bit.
        if ((unlockBits & mask) != mask) {
            unlockBits |= 1 << bit;
            CameraController.dispatch(133, -6, bit, 2, -1);
        }
    }

/** Stores the new state and runs every record block registered for it in mapRegion.
 */
    public static void runScript(int state) {
        // The state is stored in gameData[33] before any block runs.
        gameData[33] = (byte) state;
        // Each six-byte entry in mapRegion holds three words: first record, record count and
        // state. Every entry with a matching state runs, in table order. Example: entry (3, 2, 0)
        // with recordCount 4 runs two records from byte 3*10 + 4*6 = 54.
        for (int offset = 0; offset < recordCount * 6; offset += 6) {
        	if (((mapRegion[offset + 4] & 0xFF) << 8 | mapRegion[offset + 4 + 1] & 0xFF) == state) {
                if (state == 5) {
                    lateTrigger = 1;
                }
        		dispatchRecords((mapRegion[offset] & 0xFF) << 8 | mapRegion[offset + 1] & 0xFF, (mapRegion[offset + 2] & 0xFF) << 8 | mapRegion[offset + 2 + 1] & 0xFF, mapRegion, recordCount);
        	}
        }
    }

/** Highlights the actor the current target record points to, if it belongs to the current level.
 */
    public static void loadSelectedTarget() {
        // Target records are eight bytes apart, chosen by gameData[2161]. Their four words are
        // first target, first level, second level and second target.
        int i = gameData[2161] << 3;
        int firstTarget = (targetRecords[i] & 0xFF) << 8 | targetRecords[i + 1] & 0xFF;
        int firstLevel = (targetRecords[i + 2] & 0xFF) << 8 | targetRecords[i + 2 + 1] & 0xFF;
        int secondLevel = (targetRecords[i + 4] & 0xFF) << 8 | targetRecords[i + 4 + 1] & 0xFF;
        int secondTarget = (targetRecords[i + 6] & 0xFF) << 8 | targetRecords[i + 6 + 1] & 0xFF;
        keyFlag = MenuRenderer.keyToFlag(firstLevel);
        // On screen 8 the highlights and pendingActor are left as they were.
        if (currentScreen != 8) {
            for (int j = 0; j < gameState[3]; j++) {
            	if (objects[j] != null) {
                    objects[j].highlighted = false;
            	}
            }
            pendingActor = null;
            int interestingId = -1;
            // When both levels match, the first target wins. No match leaves pendingActor null,
            // which turns off paintSprites' target marker.
            if (firstLevel == currentLevel) {
                interestingId = firstTarget;
            } else if (secondLevel == currentLevel) {
                interestingId = secondTarget;
            }
            if (interestingId != -1) {
                pendingActor = objects[findEntityById(interestingId)];
                pendingActor.highlighted = true;
            }
        }
    }


    /**
     * Hands the script index the area load just read to the script runner: the runner reads the
     * same tables under its own names, and gets one cursor, timer and actor slot per script.
     */
    static void openScripts() {
        groupIds = scriptIds;
        groupSizes = scriptCounts;
        groupCount = scriptGroupCount;
        entityTypes = scriptTypes;
        entityTotal = scriptTotal;
        activeFlags = new boolean[scriptTotal];
        entityFlags = new byte[scriptTotal];
        waitTicks = new int[scriptTotal];
        prevScriptPos = new int[scriptTotal];
        scriptPos = new int[scriptTotal];
        scriptEnds = new int[scriptTotal];
        scriptStepX = new int[scriptTotal];
        scriptStepY = new int[scriptTotal];
        actorPool = new Actor[scriptTotal];
        actorQueue = new Actor[scriptTotal];
        // Releasing a group reads the same flags and actors under these names.
        entityActive = activeFlags;
        entityActors = actorPool;
        entitySlots = actorQueue;
        // A position of -1 marks a script slot that is not running.
        for (int i = 0; i < scriptTotal; i++) {
            scriptPos[i] = -1;
        }
        // visitedGroups is made once and then kept across later calls.
        if (visitedGroups == null) {
            visitedGroups = new short[128];
        }
    }

    /**
     * One world tick: the clock catches up with a skip, a running cut scene (screen 2) steps its
     * group of scripts, and on other screens the scripts left running outside the group step.
     */
    static void update() {
        syncClock();
        // Until openScripts has run, only the clock advances.
        if (activeFlags == null) {
            return;
        }
        currentGroupStart = groupStart;
        currentGroupSize = groupSize;
        if (gameState[0] == 2) {
            processLoad();
        } else {
            loadPending();
        }
    }

    /** Entering an area restarts the schedule table: no schedule entry has fired yet. */
    static void enterArea() {
        // Schedule records are 16 bytes (length >> 4), as in loadSchedule; no table gives empty
        // arrays. -1 in both arrays makes fireDueSchedule fire each entry on its first check.
        int count = scheduleRecords == null ? 0 : scheduleRecords.length >> 4;
        scheduleFiredTimes = new long[count];
        scheduleFiredKeys = new int[count];
        for (int i = 0; i < count; i++) {
            scheduleFiredTimes[i] = -1L;
            scheduleFiredKeys[i] = -1;
        }
    }

    /** Sets the clock to run ahead by ms; syncClock then moves it there step by step. */
    static void skipTime(int ms) {
        syncedMs = timeOfDay + ms;
        syncedDays = day;
        // The loop folds any number of whole days. Example: 80,000,000 + 10,000,000 gives
        // 3,600,000 on the next day.
        while (syncedMs > 0x5265c00) {
            syncedMs -= 0x5265c00;
            syncedDays++;
        }
        clockSyncing = true;
    }

    /** Shows the pending message as a dialog without a speaker. */
    static void showMessage() {
        // The text goes into the dialog slots from index 1 in mode -2; paintSprites also reads
        // mode -2 for the selected-actor marker.
        splitByBracket(message);
        gameState[6] = -2;
        gameState[7] = 0;
        setScreen(1);
    }

    /** The player's action is over; when it changed a stat the meters show the change. */
    static void finishAction() {
        // Screen 51 is in the list that keeps the timer on. Stats copied by advanceTime alone do
        // not count as a change here.
        if (hasChangedStats() != 0) {
            MenuRenderer.resetTrackStates();
            setScreen(51);
        }
    }

    /** Readies the option list of a screen with the given number of rows. */
    static void prepareScreen(int rows) {
        MenuRenderer.resetListCursor();
        // The same row count goes into counters[3] (as a byte) and optionCount.
        counters[3] = (byte) rows;
        optionCount = rows;
    }
}
