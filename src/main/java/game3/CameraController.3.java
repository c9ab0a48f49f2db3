package game3;
import javax.microedition.lcdui.Image;

public final class CameraController extends GameCanvas {

    /**
     * Runs one phase of the level-select scene: 0 resets state, 1 handles input, 2 draws, 3 frees
     * the tables, 8 loads resources across calls keyed by pauseCounter. Other indices do nothing.
     */
    private static void updateState(int stateIndex) {
        switch (stateIndex) {

            // --- Level Select Reset ---
            case 0:
                selectX = 1;
                selectY = 5;
                MenuRenderer.resetCursor2();
                counters[0] = 0;
                hudDirty = true;

                // Both tables are reallocated on every reset, so entries 6 and 7 start at 1 and
                // entries 0 to 4 are set only from the current kills and steps bits. Entry 5
                // always stays 0.
                indexTable = null;
                indexTable = new int[8];
                progressTable = null;
                progressTable = new int[8];
                indexTable[6] = 1; indexTable[7] = 1;
                progressTable[6] = 1; progressTable[7] = 1;
                // The bit-to-entry mapping is not in order: bit 8 sets entry 3 and bit 16 sets
                // entry 2, while bit 1 sets entry 4.
                if ((kills & 2) != 0)  { indexTable[0] = 1; }
                if ((kills & 4) != 0)  { indexTable[1] = 1; }
                if ((kills & 8) != 0)  { indexTable[3] = 1; }
                if ((kills & 16) != 0)  { indexTable[2] = 1; }
                if ((kills & 1) != 0)  { indexTable[4] = 1; }

                if ((steps & 2) != 0)  { progressTable[0] = 1; }
                if ((steps & 4) != 0)  { progressTable[1] = 1; }
                if ((steps & 8) != 0)  { progressTable[3] = 1; }
                if ((steps & 16) != 0)  { progressTable[2] = 1; }
                if ((steps & 1) != 0)  { progressTable[4] = 1; }

                // counters[7] holds the highlighted entry index. The branches below turn it into a
                // grid cursor with counters[2] as column and counters[5] as row.
                levelFlag = MenuRenderer.keyToFlag(currentLevel);
                counters[7] = (byte) levelFlag;

                // Row 0 holds entries 0 to 2, so for example entry 2 gives column 2, row 0. Entry
                // 3 maps to the middle of row 1, and any index above 3 lands at column 0 of row 2.
                if (counters[7] < 3) {               // current in row 0 (indices 0,1,2)
                    counters[2] = (byte) (counters[7] % 3);
                    counters[5] = 0;
                } else if (counters[7] == 3) {        // current in row 1
                    counters[2] = 1;
                    counters[5] = 1;
                } else {                           // current in row 2
                    counters[2] = 0;
                    counters[5] = 2;
                }

                MenuRenderer.drawScrollBar(1);
                GameHud.loadSelectedTarget();
                break;

            // --- Level Select Navigation ---
            case 1:
                // counters[0] is the sub-mode: 0 moves around the map grid, 1 moves through the
                // sub-stage list of the chosen entry.
                switch (counters[0]) {
                    case 0: {
                        byte prevLevelF = counters[7];

                        // Each direction test accepts any of several key bits in inputMask.
                        // Because these are separate ifs, two directions pressed in the same frame
                        // are both applied in this order.
                        if ((inputMask & 32784) > 0) {
                            detailMode = true;
                            // Only row 0 has three columns. Rows 1 and 2 act as single cells, so
                            // moving from them resets the column before the row changes.
                            if (counters[5] != 1 && counters[5] != 2) {
                                if (counters[5] == 0 && counters[2] > 0) {
                                    counters[2]--;
                                } else if (counters[5] > 0) {
                                    counters[5]--;
                                } else {
                                    counters[5] = 2;
                                }
                            } else {
                                counters[2] = 0;
                                counters[5]--;
                            }
                            MenuRenderer.drawScrollBar(-1);
                        }

                        if ((inputMask & 65600) > 0) {
                            detailMode = true;

                            // From the right end of row 0 this jumps straight to row 2. From row 2
                            // it wraps back to row 0.
                            if (counters[5] == 0 && counters[2] == 2) {
                                counters[5] = 2;
                                counters[2] = 0;
                                MenuRenderer.drawScrollBar(0);
                            } else if (counters[5] < 2) {
                                counters[5]++;
                            } else {
                                counters[5] = 0;
                            }

                            MenuRenderer.drawScrollBar(1);
                        }

                        if ((inputMask & 131328) > 0) {
                            detailMode = true;
                            if (counters[5] != 1 && counters[5] != 2) {
                                if (counters[2] > 0) {
                                    counters[2]--;
                                } else {
                                    counters[2] = 2;
                                }
                            } else {
                                counters[5] = 0;
                                counters[2] = 0;
                                MenuRenderer.drawScrollBar(0);
                            }
                            MenuRenderer.drawScrollBar(-1);
                        }

                        if ((inputMask & 16388) > 0) {
                            detailMode = true;
                            if (counters[5] != 1 && counters[5] != 2) {
                                if (counters[2] < 2) {
                                    counters[2]++;
                                } else {
                                    counters[2] = 0;
                                }
                            } else {
                                counters[5] = 0;
                                counters[2] = 2;
                            }
                            MenuRenderer.drawScrollBar(1);
                        }

                        // The back key takes priority over confirm. It restores currentLevel from
                        // gameData[2150] before leaving through scene 98.
                        if ((inputMask & 8192) > 0) {
                            currentLevel = gameData[2150];
                            setNextScene(98, 4);
                        } else if ((inputMask & 266272) > 0) {

                            // scoreTable has four ints per entry: the id at +0, the sub-stage
                            // count at +1, and the map x and y at +2 and +3. For example, entry 3
                            // reads from index 12 to 15.
                            int requiredKills = scoreTable[(counters[7] << 2) + 1];
                            boolean hasKill = false;

                            // An entry opens the sub-stage list only if it has more than one
                            // sub-stage and its kills bit is set. Otherwise confirm goes straight
                            // to the entry's single level.
                            if (requiredKills > 1) {
                                switch (scoreTable[counters[7] << 2]) {
                                    case 31:
                                        if ((kills & 2) != 0) hasKill = true;
                                        break;
                                    case 41:
                                        if ((kills & 16) != 0) hasKill = true;
                                        break;
                                    case 50:
                                        if ((kills & 32) != 0) hasKill = true;
                                        break;
                                    case 59:
                                        if ((kills & 64) != 0) hasKill = true;
                                        break;
                                    case 63:
                                        if ((kills & 128) != 0) hasKill = true;
                                        break;
                                }
                            }

                            // Entries with sub-stages (or the last entry) open the sub-stage list
                            if (hasKill || counters[7] == 7) {
                                // The grid cell is saved as a linear index (column + row*3) so
                                // that backing out of the list can restore the cursor. For
                                // example, column 1 in row 1 is saved as 4.
                                counters[9] = counters[7];
                                counters[10] = (byte) (counters[2] + counters[5] * 3);
                                MenuRenderer.resetCursor2();
                                counters[3] = (byte) requiredKills;
                                counters[0] = 1;
                                hudDirty = true;
                            } else {
                                // The ids matched here differ from the ones in the kill check
                                // above: this switch has 62 where that one has 63. Any id with no
                                // matching case leaves the scene unchanged.
                                switch (scoreTable[counters[7] << 2]) {
                                    case 31:
                                        currentLevel = 1;
                                        setNextScene(98, 4);
                                        break;
                                    case 41:
                                        currentLevel = 4;
                                        setNextScene(98, 4);
                                        break;
                                    case 50:
                                        currentLevel = 5;
                                        setNextScene(98, 4);
                                        break;
                                    case 59:
                                        currentLevel = 6;
                                        setNextScene(98, 4);
                                        break;
                                    case 62:
                                        currentLevel = 7;
                                        setNextScene(98, 4);
                                        break;
                                }
                            }
                        }

                        // Marks the HUD for redraw only when the highlighted entry actually
                        // changed this frame.
                        if (prevLevelF != counters[7]) {
                            hudDirty = true;
                        }
                        break;
                    }

                    case 1:
                        // In list mode the HUD is marked dirty on every frame, so the list below
                        // is redrawn each time.
                        hudDirty = true;
                        MenuRenderer.scrollCursor(counters[3]);
                        if ((inputMask & 8192) > 0) {
                            counters[0] = 0;
                            MenuRenderer.resetCursor2();
                            counters[0] = 0;
                            // Restores the grid cursor from the saved linear index, for example 4
                            // gives column 1, row 1.
                            counters[2] = (byte) (counters[10] % 3);
                            counters[5] = (byte) (counters[10] / 3);
                        }
                        if ((inputMask & 266272) > 0) {
                            stopAudio();

                            // The target id is the entry's base id plus the list position
                            // (counters[1]) plus 1. For example, base 30 at position 0 gives 31,
                            // which opens level 1.
                            switch (scoreTable[counters[9] << 2] + counters[1] + 1) {
                                case 31:
                                    currentLevel = 1;
                                    setNextScene(98, 4);
                                    break;
                                case 41:
                                    currentLevel = 4;
                                    setNextScene(98, 4);
                                    break;
                                case 50:
                                    currentLevel = 5;
                                    setNextScene(98, 4);
                                    break;
                                case 59:
                                    currentLevel = 6;
                                    setNextScene(98, 4);
                                    break;
                                case 63:
                                    currentLevel = 7;
                                    setNextScene(98, 4);
                                    break;
                            }
                        }
                }
                break;

            // --- Draw Level Select Screen ---
            case 2:
                // Full redraws happen only in grid mode. In list mode only the item list is
                // repainted, and only while hudDirty is set.
                if (counters[0] != 1) {
                    MenuRenderer.drawTitleBar(canvasGraphics, false);
                    focusActor.setStyle(1);
                    GameCanvas.drawClippedText(canvasGraphics, GameCanvas.readStringAt(stringTable, 33), focusActor, 120, 10, 123, true,
                            3);
                    if (counters[0] == 0) {
                        canvasGraphics.setColor(16777215);
                        canvasGraphics.fillRoundRect(60, 298, 120, 18, 9, 9);
                        canvasGraphics.setColor(0);
                        canvasGraphics.drawRoundRect(60, 298, 120, 18, 9, 9);

                        focusActor.drawString(canvasGraphics, GameCanvas.readStringAt(stringTable, scoreTable[counters[7] << 2]), 120, 306,
                                3);
                    }
                    if (counters[0] == 1) {
                        MenuRenderer.drawItemList(canvasGraphics, stringTable, scoreTable[(counters[9] << 2) + 1], scoreTable[counters[9] << 2], scoreTable[counters[9] << 2] + 1, true);
                    }

                    MenuRenderer.drawHud(canvasGraphics);
                    // The clip keeps the map image inside the area between the title and the
                    // bottom bar, from y 24 to y 296. The full screen is restored afterwards.
                    GameCanvas.setClipRect(canvasGraphics, 0, 24, 240, 272);
                    canvasGraphics.drawImage(images[0], 0, 24, 20);
                    GameCanvas.setClipRect(canvasGraphics, 0, 0, 240, 320);
                    if (counters[0] == 0) {
                        // Blinks the highlight sprite, which is shown for 6 frames and then hidden
                        // for 6.
                        if (animFrame / 6 % 2 == 0) {
                            sprites[0].draw(canvasGraphics, counters[7], 120, 158, 0, 0, 0);
                        }
                    } else if (counters[0] == 1) {
                        if (animFrame / 6 % 2 == 0) {
                            sprites[0].draw(canvasGraphics, counters[9], 120, 158, 0, 0, 0);
                        }
                    }
                    // The number of entries comes from the table length divided by four.
                    // indexTable has 8 slots, so this loop relies on scoreTable having no more
                    // than 8 entries.
                    int totalEntries = scoreTable.length >> 2;

                    secondActor.draw(canvasGraphics, 287, 210, 170, 0, 0, 0);

                    for (int i = 0; i < totalEntries; i++) {
                        int entryX = scoreTable[(i << 2) + 2];
                        int entryY = scoreTable[(i << 2) + 3];
                        if (indexTable[i] == 0) {
                            secondActor.draw(canvasGraphics, 286,
                                    entryX + 10, entryY + 40 + 15, 0, 0,
                                    0);
                        }
                        if (i == levelFlag) secondActor.draw(canvasGraphics, 321, entryX + 18,
                                entryY + 35 + 15, 0, 0,
                                0);

                        if (i == activeIndex && gameData[1854] == 0) {
                            thirdActor.draw(canvasGraphics, 11 + animFrame % 5, entryX,
                                    entryY - 16 + 40, 0,
                                    0, 0);
                        }
                    }
                }

                if (hudDirty && counters[0] == 1) {
                    MenuRenderer.drawItemList(canvasGraphics, stringTable, scoreTable[(counters[9] << 2) + 1], scoreTable[counters[9] << 2], scoreTable[counters[9] << 2] + 1, true);
                }
                break;

            // --- Free Resources ---
            case 3:
                indexTable = null;
                progressTable = null;
                break;

            // --- Init (Phased) ---
            case 8:
                // Resources are loaded one step per call, driven by pauseCounter, so that no
                // single frame does all the loading. Steps 1 and 2 need the arrays created in step
                // 0.
                switch (pauseCounter) {
                    case 0:
                        sprites = new Sprite[2];
                        images = new Image[1];
                        counters = new byte[11];
                        gameState = new int[1];
                        break;
                    case 1:
                        try {
                            // If the image fails to load, the exception is ignored and images[0]
                            // stays null.
                            images[0] = Image.createImage(ResourceLoader.load("/worldMap.png"));
                        } catch (Exception me) {
                        }
                        break;
                    case 2:
                        sprites[0] = buildSprite(66, 1, false);
                        sprites[1] = buildSprite(67, 1, true);
                        break;
                }
                break;
        }
    }

    public static void setNextScene(int sceneId, int levelType) {
        nextScreen = sceneId;
        // Scene 98 clears the pending row, column and slot, and records levelType as levelIndex
        // before the switch.
        if (sceneId == 98) {
            pendingRow = -1;
            pendingCol = -1;
            pendingSlot = -1;
            levelIndex = levelType;
        }
        blink = true;
    }

    /**
     * Resets the script state of a slot and then binds an actor according to the slot's type byte:
     * type 2 attaches existing objects with a matching sprite id, and type 3 creates a new Actor.
     * The cursor skips the 2 header bytes and the 2 bytes after the operand.
     */
    static void loadEntity(int slot, boolean active) {
        releaseGroup(slot);
        activeFlags[slot] = true;
        waitTicks[slot] = -1;
        prevScriptPos[slot] = -1;
        jumpTable[slot] = scriptOffsets[slot + 1];
        kickTable[slot] = 0;
        lookTable[slot] = 0;
        int cursor = scriptOffsets[slot] + 2;
        switch (enemyBytes[slot]) {
            case 2:
                // little-endian 16-bit sprite id
                short targetSprite = (short) ((playerBytes[cursor + 1] & 255) << 8 | playerBytes[cursor] & 255);
                cursor += 2;

                // Every matching object is visited, so if several share the sprite id, the last
                // one ends up in actorPool. Only kinds 1 to 4 are sent message 22.
                for (int i = 0; i < gameState[3]; i++) {
                    if (objects[i] != null && objects[i].spriteId == targetSprite) {
                        actorPool[slot] = objects[i];
                        if (objects[i].kind == 1 || objects[i].kind == 2 || objects[i].kind == 4 || objects[i].kind == 3) {
                            objects[i].onMessage(22, -1, -1);
                        }
                    }
                }
                break;
            case 3:
                short newSprite = (short) ((playerBytes[cursor + 1] & 255) << 8 | playerBytes[cursor] & 255);
                cursor += 2;

                int[] def = {2, slot, 0, 0, 0, newSprite, 0, 0, -1};

                // gameState[0] is used as the next actor id and is increased after each creation.
                actorQueue[slot] = new Actor(def, gameState[0]++);
                break;
        }
        cursor += 2;
        scriptPos[slot] = cursor;
        if (active) {
            // Bit 2 of entityFlags records whether the slot is active. Masking with -3 clears only
            // that bit.
            entityFlags[slot] |= 2;
        } else {
            entityFlags[slot] &= -3;
        }
    }

    /**
     * Sends the message only to the first object whose sprite id matches. If no object matches,
     * nothing is sent.
     */
    static void notifyEntity(int targetSprite, int msgId, int param1, int param2) {
        for (int i = 0; i < gameState[3]; i++) {
            if (objects[i] != null && objects[i].spriteId == targetSprite) {
                objects[i].onMessage(msgId, param1, param2);
                return;
            }
        }
    }

}
