package game3;

public final class CameraController extends GameCanvas {

    /**
     * Per-phase handler for this screen: 0 resets and starts, 1 handles input for the sub-state in
     * counters[0], 2 draws it, 3 releases its tables, 8 loads in steps chosen by pauseCounter.
     * Other phases do nothing.
     */
    private static void handleState(int n) {
        stateSwitch:
        switch (n) {
            case 0:
                CameraController.resetSave();
                GameHud.resetGameState();
                CameraController.selectX = 1;
                CameraController.selectY = 111;
                CameraController.applyPalette(0);
                CameraController.playFallbackTrack(8, -1);
                return;
            case 1:
                // counters[0] selects the sub-state. 11 reloads the preview and then falls through
                // into 0, 12 falls through into 1, and 31 confirms and starts a new game.
                switch (CameraController.counters[0]) {
                    case 11: {
                        // The one-time setup runs only while needsInit is 1, and it clears the
                        // flag at the end so later visits to sub-state 11 keep the current
                        // choices.
                        if (CameraController.needsInit == 1) {
                            CameraController.groupIndex = 0;
                            // The table holds 11-byte records in pairs per group, the even record
                            // for gameData[0] == 0 and the odd one otherwise. With groupIndex 0
                            // this gives 11, the odd record, and the check below moves it to 0.
                            int offset = ((0 << 1) + 1) * 11;
                            if (CameraController.gameData[0] == 0) {
                                offset = (CameraController.groupIndex << 1) * 11;
                            }
                            // Bytes 2..10 of the record go into gameData[1..9]. Every other byte
                            // is also copied into keyTable[0..4], because the cycling code below
                            // steps keyTable and writes the result back into gameData.
                            CameraController.keyTable[0] = CameraController.gameData[1] = CameraController.spriteBytesQ[offset + 2];
                            CameraController.gameData[2] = CameraController.spriteBytesQ[offset + 3];
                            CameraController.keyTable[1] = CameraController.gameData[3] = CameraController.spriteBytesQ[offset + 4];
                            CameraController.gameData[4] = CameraController.spriteBytesQ[offset + 5];
                            CameraController.keyTable[2] = CameraController.gameData[5] = CameraController.spriteBytesQ[offset + 6];
                            CameraController.gameData[6] = CameraController.spriteBytesQ[offset + 7];
                            CameraController.keyTable[3] = CameraController.gameData[7] = CameraController.spriteBytesQ[offset + 8];
                            CameraController.gameData[8] = CameraController.spriteBytesQ[offset + 9];
                            CameraController.keyTable[4] = CameraController.gameData[9] = CameraController.spriteBytesQ[offset + 10];
                            CameraController.hudDirty = true;
                            // Sub-state 11 sets itself here, but the assignment is overridden to 0
                            // before the case ends.
                            CameraController.counters[0] = 11;
                            CameraController.turnState = 1;
                            CameraController.pendingRedraw = 1;
                            CameraController.moveFlag = 1;
                            CameraController.needsInit = 0;
                        }
                        CameraController.busy = false;
                        Actor.loaded = null;
                        // A fresh table drops every earlier load flag. Only entries 30 and 31 are
                        // marked, and the loop below reloads 30..79.
                        boolean[] loaded = Actor.loaded = new boolean[110];
                        Actor.loaded[31] = true;
                        loaded[30] = true;
                        // gameData[0..9] is pushed into the preview in two ways, through
                        // loadAppearance and by copying directly into appearance[0..9].
                        CameraController.currentRoom.loadAppearance(CameraController.gameData, 0);
                        for (int i = 0; i < 10; i++) {
                            CameraController.currentRoom.appearance[i] = CameraController.gameData[i];
                        }
                        for (int i = 30; i < 80; i++) {
                            Actor.reloadSprite(i);
                        }
                        // gameState[15] is set to 6 in phase 8 step 0, so the size here is 3
                        // unless something else has changed it.
                        CameraController.currentRoom.setSize(CameraController.gameState[15] >> 1);
                        CameraController.currentRoom.primaryValue = CameraController.gameState[13];
                        CameraController.currentRoom.secondaryValue = CameraController.gameState[14];
                        // Resetting to 0 before falling through means the next frame handles
                        // ordinary input instead of rebuilding the preview.
                        CameraController.counters[0] = 0;
                    }
                    // Sub-state 11 falls through to here, so the frame that rebuilds the preview
                    // also processes input.
                    case 0:
                        CameraController.gameState[9] = 0;
                        // Row 1 is the name field. inMenu == 1 means the name is being typed, and
                        // the text-entry block below runs only while it is.
                        if (CameraController.gameState[3] == 1) {
                            if (CameraController.inMenu == 1) {
                                // multi-tap text entry into footerText
                                CameraController.gameState[9] = 1;
                                CameraController.hintText = "";
                                // gameState[10] is the hold timer. It builds up frame time only
                                // while a key is active and no repeat is pending, or right after a
                                // delete at the first slot.
                                if (CameraController.gameState[6] != -1 && (CameraController.repeatState == 0 || CameraController.gameState[6] == -2 && CameraController.gameState[8] == 0)) {
                                    int[] nArray = CameraController.gameState;
                                    nArray[10] = (int) (nArray[10] + CameraController.frameDelta);
                                }
                                // After 1000 accumulated time units the cursor (gameState[8])
                                // commits its letter and moves on. It stops at slot 7, and it does
                                // not move past a '-' placeholder.
                                if (CameraController.gameState[10] >= 1000) {
                                    CameraController.repeatState = 1;
                                    if (CameraController.gameState[8] < 7 && CameraController.footerText.charAt(CameraController.gameState[8]) != '-') {
                                        CameraController.gameState[8]++;
                                    }
                                } else {
                                    CameraController.repeatState = 0;
                                }
                                // inputMask maps one bit to each digit key, giving key codes 0..7.
                                // -3 means confirm, -2 means delete, and any other mask is
                                // ignored.
                                int key = -1;
                                switch (CameraController.inputMask) {
                                    case 4:
                                        key = 0;
                                        break;
                                    case 8:
                                        key = 1;
                                        break;
                                    case 16:
                                        key = 2;
                                        break;
                                    case 32:
                                        key = 3;
                                        break;
                                    case 64:
                                        key = 4;
                                        break;
                                    case 128:
                                        key = 5;
                                        break;
                                    case 256:
                                        key = 6;
                                        break;
                                    case 512:
                                        key = 7;
                                        break;
                                    case 4096:
                                    // Both bits confirm the entry, and both play sound 7.
                                    case 262144:
                                        CameraController.playTrack(7);
                                        key = -3;
                                        break;
                                    case 8192:
                                        key = -2;
                                        break;
                                    default:
                                        break;
                                }
                                // gameState[5] is the key just pressed, gameState[6] the previous
                                // key, and gameState[7] the position within that key's letters.
                                if (key > -1) {
                                    CameraController.gameState[5] = key;
                                    if (CameraController.repeatState == 0) {
                                        // Pressing the same key again cycles to its next letter.
                                        // The position wraps to 0 at the end of the row or at a
                                        // '!' terminator, so a row of four letters with '!' last
                                        // cycles through 3. key is never 8 here, so that part of
                                        // the condition always holds.
                                        if (CameraController.gameState[5] == CameraController.gameState[6] && key != 8) {
                                            CameraController.gameState[7]++;
                                            if (CameraController.gameState[7] >= CameraController.charTable[CameraController.gameState[5]].length
                                                    || CameraController.charTable[CameraController.gameState[5]][CameraController.gameState[7]] == '!') {
                                                CameraController.gameState[7] = 0;
                                            }
                                            CameraController.gameState[10] = 0;
                                            // footerText holds 8 slots, and the letter replaces
                                            // slot gameState[8] in place. The else branch is taken
                                            // only when the cursor index is 8 or more, and it
                                            // appends the letter.
                                            if (CameraController.gameState[8] < 8) {
                                                CameraController.footerText = new StringBuffer().append(CameraController.footerText.substring(0, CameraController.gameState[8])).append(CameraController.charTable[CameraController.gameState[5]][CameraController.gameState[7]]).append(CameraController.footerText.substring(CameraController.gameState[8] + 1, CameraController.footerText.length())).toString();
                                            } else {
                                                CameraController.footerText = new StringBuffer().append(CameraController.footerText.substring(0, CameraController.gameState[8])).append(CameraController.charTable[CameraController.gameState[5]][CameraController.gameState[7]]).toString();
                                            }
                                        } else if (CameraController.gameState[8] == 0 && CameraController.gameState[6] < 0) {
                                            CameraController.gameState[10] = 0;
                                            if (CameraController.gameState[8] < 8) {
                                                CameraController.footerText = new StringBuffer().append(CameraController.footerText.substring(0, CameraController.gameState[8])).append(CameraController.charTable[CameraController.gameState[5]][CameraController.gameState[7]]).append(CameraController.footerText.substring(CameraController.gameState[8] + 1, CameraController.footerText.length())).toString();
                                            } else {
                                                CameraController.footerText = new StringBuffer().append(CameraController.footerText.substring(0, CameraController.gameState[8])).append(CameraController.charTable[CameraController.gameState[5]][CameraController.gameState[7]]).toString();
                                            }
                                        } else if (CameraController.gameState[8] < 8) {
                                            if (CameraController.gameState[8] < 7) {
                                                CameraController.gameState[8]++;
                                            }
                                            CameraController.gameState[10] = 0;
                                            CameraController.gameState[7] = 0;
                                            CameraController.footerText = new StringBuffer().append(CameraController.footerText.substring(0, CameraController.gameState[8])).append(CameraController.charTable[CameraController.gameState[5]][CameraController.gameState[7]]).append(CameraController.footerText.substring(CameraController.gameState[8] + 1, CameraController.footerText.length())).toString();
                                        }
                                    } else if (CameraController.repeatState == 1 && CameraController.gameState[8] < 8) {
                                        CameraController.gameState[10] = 0;
                                        CameraController.gameState[7] = 0;
                                        CameraController.footerText = new StringBuffer().append(CameraController.footerText.substring(0, CameraController.gameState[8])).append(CameraController.charTable[CameraController.gameState[5]][CameraController.gameState[7]]).append(CameraController.footerText.substring(CameraController.gameState[8] + 1, CameraController.footerText.length())).toString();
                                        CameraController.repeatState = 0;
                                    }
                                    CameraController.gameState[6] = CameraController.gameState[5];
                                }
                                // Delete: if the cursor sits on an empty '-' slot, it first steps
                                // back one slot. It then blanks the slot and steps back again when
                                // it can.
                                if (key == -2) {
                                    char currentChar;
                                    if ((currentChar = CameraController.footerText.charAt(CameraController.gameState[8])) == '-' && CameraController.gameState[8] > 0) {
                                        CameraController.gameState[8]--;
                                        CameraController.footerText = new StringBuffer().append(CameraController.footerText.substring(0, CameraController.gameState[8])).append("-").append(CameraController.footerText.substring(CameraController.gameState[8] + 1, CameraController.footerText.length())).toString();
                                    }
                                    if (CameraController.gameState[8] < 8) {
                                        CameraController.footerText = new StringBuffer().append(CameraController.footerText.substring(0, CameraController.gameState[8])).append("-").append(CameraController.footerText.substring(CameraController.gameState[8] + 1, CameraController.footerText.length())).toString();
                                    } else {
                                        // This branch is taken only when the cursor index is 8 or
                                        // more; it cuts off the last character and appends '-'.
                                        CameraController.footerText = new StringBuffer().append(CameraController.footerText.substring(0, CameraController.gameState[8] - 1)).append("-").toString();
                                    }
                                    CameraController.gameState[10] = 0;
                                    CameraController.gameState[7] = 0;
                                    CameraController.repeatState = 0;
                                    int stepped = 0;
                                    if (CameraController.gameState[8] > 0) {
                                        CameraController.gameState[8]--;
                                        stepped = 1;
                                    }
                                    CameraController.gameState[6] = -2;
                                    // Deleting at slot 0 with nothing left to step back over
                                    // resets the field to the empty pattern, and gameState[6] = -1
                                    // stops the hold timer.
                                    if (CameraController.gameState[8] == 0 && stepped == 0) {
                                        CameraController.footerText = "?-------";
                                        CameraController.gameState[6] = -1;
                                    }
                                }
                                // Confirm leaves typing mode. A name counts only when the first
                                // slot holds a real letter. It is then trimmed after the cursor,
                                // dropping a trailing '-'.
                                if (key == -3) {
                                    CameraController.inMenu = 0;
                                    CameraController.refreshFlag = 1;
                                    if (CameraController.footerText.compareTo("?-------") != 0 && CameraController.footerText.charAt(0) != '?'
                                            && CameraController.footerText.charAt(0) != '-') {
                                        if (CameraController.gameState[8] <= 7) {
                                            if (CameraController.footerText.charAt(CameraController.gameState[8]) != '-') {
                                                CameraController.footerText = CameraController.footerText.substring(0, CameraController.gameState[8] + 1);
                                            } else {
                                                CameraController.footerText = CameraController.footerText.substring(0, CameraController.gameState[8]);
                                            }
                                        }
                                    } else if (CameraController.gameData[0] == 0) {
                                        CameraController.hintText = CameraController.helpText;
                                    } else {
                                        CameraController.hintText = CameraController.titleText;
                                    }
                                    CameraController.selectX = 1;
                                    CameraController.selectY = 111;
                                    CameraController.hudDirty = true;
                                    // The entry state is cleared so that the next edit starts from
                                    // slot 0 with no previous key.
                                    CameraController.gameState[6] = -1;
                                    CameraController.gameState[10] = 0;
                                    CameraController.gameState[8] = 0;
                                    CameraController.gameState[7] = 0;
                                    CameraController.gameState[9] = 0;
                                    CameraController.gameState[10] = 0;
                                }
                            } else {
                                // On the name row, these bits start name entry with an empty
                                // 8-slot field and move the selection box to it.
                                if ((CameraController.inputMask & 262176) > 0) {
                                    CameraController.inMenu = 1;
                                    CameraController.footerText = "?-------";
                                    CameraController.selectX = 13;
                                    CameraController.selectY = 3;
                                    CameraController.hudDirty = true;
                                }
                                // Mask bit 4096 opens the confirm dialog. counters[8] = 31 is the
                                // sub-state that dialog returns to when accepted.
                                if ((CameraController.inputMask & 4096) > 0) {
                                    CameraController.playTrack(7);
                                    CameraController.counters[0] = 12;
                                    CameraController.counters[8] = 31;
                                    CameraController.gameState[0] = 17;
                                    CameraController.gameState[1] = 20;
                                    CameraController.hudDirty = true;
                                } else if ((CameraController.inputMask & 8192) > 0) {
                                    changeMenu(98, 3);
                                }
                            }
                        } else {
                            if ((CameraController.inputMask & 4096) > 0) {
                                CameraController.playTrack(7);
                                CameraController.counters[0] = 12;
                                CameraController.counters[8] = 31;
                                CameraController.gameState[0] = 17;
                                CameraController.gameState[1] = 20;
                                CameraController.hudDirty = true;
                            }
                            if ((CameraController.inputMask & 8192) > 0) {
                                CameraController.syncRecords(false);
                                CameraController.applyPalette(0);
                                changeMenu(98, 3);
                            }
                        }
                        // On row 3 the action key calls initRandomState.
                        if ((CameraController.inputMask & 262176) > 0 && CameraController.inMenu == 0) {
                            switch (CameraController.gameState[3]) {
                                case 3:
                                    CameraController.initRandomState();
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Up/down: gameState[3] wraps between 0 and 10. gameState[4] keeps the
                        // previous row so the drawing code can refresh both rows.
                        if ((CameraController.inputMask & 16388) > 0 && CameraController.inMenu == 0) {
                            CameraController.refreshSelection = 1;
                            CameraController.gameState[4] = CameraController.gameState[3];
                            CameraController.gameState[3]--;
                            if (CameraController.gameState[3] < 0) {
                                CameraController.gameState[3] = 10;
                            }
                            CameraController.hudDirty = true;
                        } else if ((CameraController.inputMask & 131328) > 0 && CameraController.inMenu == 0) {
                            CameraController.refreshSelection = 1;
                            CameraController.gameState[4] = CameraController.gameState[3];
                            CameraController.gameState[3]++;
                            if (CameraController.gameState[3] > 10) {
                                CameraController.gameState[3] = 0;
                            }
                            CameraController.hudDirty = true;
                        }
                        // Left: row 0 toggles gameData[0], row 2 steps the group back, and rows
                        // 4..10 step their own value back. Each change sets sub-state 11 so the
                        // preview is rebuilt.
                        if ((CameraController.inputMask & 32784) > 0 && CameraController.inMenu == 0) {
                            if (CameraController.gameState[4] != 1) {
                                CameraController.moveFlag = 1;
                            }
                            switch (CameraController.gameState[3]) {
                                case 0: {
                                    if (CameraController.gameData[0] == 0) {
                                        CameraController.gameData[0] = 1;
                                        // hintText != "" compares references, not contents. The
                                        // fallback text is switched only when it is the one in
                                        // use.
                                        if (CameraController.hintText != "") {
                                            CameraController.hintText = CameraController.titleText;
                                        }
                                    } else {
                                        CameraController.gameData[0] = 0;
                                        if (CameraController.hintText != "") {
                                            CameraController.hintText = CameraController.helpText;
                                        }
                                    }
                                    CameraController.groupIndex = 0;
                                    // This condition is always false, so groupIndex is always
                                    // reset to 0 when gameData[0] changes.
                                    if (0 < 0) {
                                        CameraController.groupIndex = (CameraController.spriteBytesQ.length / 11 >> 1) - 1;
                                    }
                                    // The offset uses the same pair layout as above. groupIndex g
                                    // selects record 2g+1, or 2g when gameData[0] == 0. For
                                    // example, g = 2 gives 55, or 44.
                                    int offset = ((CameraController.groupIndex << 1) + 1) * 11;
                                    if (CameraController.gameData[0] == 0) {
                                        offset = (CameraController.groupIndex << 1) * 11;
                                    }
                                    CameraController.keyTable[0] = CameraController.gameData[1] = CameraController.spriteBytesQ[offset + 2];
                                    CameraController.gameData[2] = CameraController.spriteBytesQ[offset + 3];
                                    CameraController.keyTable[1] = CameraController.gameData[3] = CameraController.spriteBytesQ[offset + 4];
                                    CameraController.gameData[4] = CameraController.spriteBytesQ[offset + 5];
                                    CameraController.keyTable[2] = CameraController.gameData[5] = CameraController.spriteBytesQ[offset + 6];
                                    CameraController.gameData[6] = CameraController.spriteBytesQ[offset + 7];
                                    CameraController.keyTable[3] = CameraController.gameData[7] = CameraController.spriteBytesQ[offset + 8];
                                    CameraController.gameData[8] = CameraController.spriteBytesQ[offset + 9];
                                    CameraController.keyTable[4] = CameraController.gameData[9] = CameraController.spriteBytesQ[offset + 10];
                                    CameraController.applyPalette(CameraController.gameData[0]);
                                    CameraController.hudDirty = true;
                                    CameraController.counters[0] = 11;
                                    break;
                                }
                                case 2: {
                                    // Wraps to the last group. The group count is the record count
                                    // halved, so a 66-byte table gives 6 records, 3 groups, and a
                                    // wrap to 2.
                                    if (--CameraController.groupIndex < 0) {
                                        CameraController.groupIndex = (CameraController.spriteBytesQ.length / 11 >> 1) - 1;
                                    }
                                    int offset = ((CameraController.groupIndex << 1) + 1) * 11;
                                    if (CameraController.gameData[0] == 0) {
                                        offset = (CameraController.groupIndex << 1) * 11;
                                    }
                                    CameraController.keyTable[0] = CameraController.gameData[1] = CameraController.spriteBytesQ[offset + 2];
                                    CameraController.gameData[2] = CameraController.spriteBytesQ[offset + 3];
                                    CameraController.keyTable[1] = CameraController.gameData[3] = CameraController.spriteBytesQ[offset + 4];
                                    CameraController.gameData[4] = CameraController.spriteBytesQ[offset + 5];
                                    CameraController.keyTable[2] = CameraController.gameData[5] = CameraController.spriteBytesQ[offset + 6];
                                    CameraController.gameData[6] = CameraController.spriteBytesQ[offset + 7];
                                    CameraController.keyTable[3] = CameraController.gameData[7] = CameraController.spriteBytesQ[offset + 8];
                                    CameraController.gameData[8] = CameraController.spriteBytesQ[offset + 9];
                                    CameraController.keyTable[4] = CameraController.gameData[9] = CameraController.spriteBytesQ[offset + 10];
                                    CameraController.hudDirty = true;
                                    CameraController.counters[0] = 11;
                                    break;
                                }
                                case 4:
                                    // Values 0..4 cycle, and the new value is mirrored into
                                    // gameData[1].
                                    CameraController.keyTable[0] = CameraController.keyTable[0] - 1;
                                    if (CameraController.keyTable[0] < 0) {
                                        CameraController.keyTable[0] = 4;
                                    }
                                    CameraController.gameData[1] = (byte) CameraController.keyTable[0];
                                    CameraController.counters[0] = 11;
                                    break;
                                case 5:
                                    // Values 0..4 cycle when gameData[0] is nonzero and 0..5 when
                                    // it is 0. Value 3 is always skipped, and 4 is also skipped
                                    // when gameData[0] is 0. Stepping back from 0 gives 5 or 4,
                                    // which may be the skipped value 4 when gameData[0] is 0.
                                    CameraController.gameData[2] = (byte) (CameraController.gameData[2] - 1);
                                    if (CameraController.gameData[2] == 4 && CameraController.gameData[0] == 0) {
                                        CameraController.gameData[2]--;
                                    }
                                    if (CameraController.gameData[2] == 3) {
                                        CameraController.gameData[2]--;
                                    }
                                    if (CameraController.gameData[2] < 0) {
                                        if (CameraController.gameData[0] == 0) {
                                            CameraController.gameData[2] = 5;
                                        } else if (CameraController.gameData[0] == 1) {
                                            CameraController.gameData[2] = 4;
                                        }
                                    }
                                    CameraController.counters[0] = 11;
                                    break;
                                case 6:
                                    // These rows cycle 0..15 in keyTable and mirror the result
                                    // into their gameData byte.
                                    CameraController.keyTable[1] = CameraController.keyTable[1] - 1;
                                    if (CameraController.keyTable[1] < 0) {
                                        CameraController.keyTable[1] = 15;
                                    }
                                    CameraController.gameData[3] = (byte) CameraController.keyTable[1];
                                    CameraController.counters[0] = 11;
                                    break;
                                case 7:
                                    // Values 0..14 cycle, and 4 is skipped when gameData[0] is 0.
                                    // Stepping back from 0 gives 14.
                                    CameraController.gameData[4] = (byte) (CameraController.gameData[4] - 1);
                                    if (CameraController.gameData[4] == 4 && CameraController.gameData[0] == 0) {
                                        CameraController.gameData[4]--;
                                    }
                                    if (CameraController.gameData[4] < 0) {
                                        CameraController.gameData[4] = 14;
                                    }
                                    CameraController.counters[0] = 11;
                                    break;
                                case 8:
                                    CameraController.keyTable[2] = CameraController.keyTable[2] - 1;
                                    if (CameraController.keyTable[2] < 0) {
                                        CameraController.keyTable[2] = 15;
                                    }
                                    CameraController.gameData[5] = (byte) CameraController.keyTable[2];
                                    CameraController.counters[0] = 11;
                                    break;
                                case 9:
                                    CameraController.gameData[6] = (byte) (CameraController.gameData[6] - 1);
                                    if (CameraController.gameData[6] == 4 && CameraController.gameData[0] == 0) {
                                        CameraController.gameData[6]--;
                                    }
                                    if (CameraController.gameData[6] < 0) {
                                        if (CameraController.gameData[0] == 0) {
                                            CameraController.gameData[6] = 5;
                                        } else if (CameraController.gameData[0] == 1) {
                                            CameraController.gameData[6] = 4;
                                        }
                                    }
                                    CameraController.counters[0] = 11;
                                    break;
                                case 10:
                                    CameraController.keyTable[3] = CameraController.keyTable[3] - 1;
                                    if (CameraController.keyTable[3] < 0) {
                                        CameraController.keyTable[3] = 15;
                                    }
                                    CameraController.gameData[7] = (byte) CameraController.keyTable[3];
                                    CameraController.counters[0] = 11;
                                    break;
                                default:
                                    break;
                            }
                            // Leaves the whole handler, so a left press is never also handled as a
                            // right press on the same frame.
                            break stateSwitch;
                        }
                        // Right mirrors left, stepping the same rows forward with the same skips
                        // and wrap points.
                        if ((CameraController.inputMask & 65600) > 0 && CameraController.inMenu == 0) {
                            if (CameraController.gameState[4] != 1) {
                                CameraController.moveFlag = 1;
                            }
                            switch (CameraController.gameState[3]) {
                                case 0: {
                                    if (CameraController.gameData[0] == 0) {
                                        CameraController.gameData[0] = 1;
                                        if (CameraController.hintText != "") {
                                            CameraController.hintText = CameraController.titleText;
                                        }
                                    } else {
                                        CameraController.gameData[0] = 0;
                                        if (CameraController.hintText != "") {
                                            CameraController.hintText = CameraController.helpText;
                                        }
                                    }
                                    CameraController.groupIndex = 0;
                                    if (0 < 0) {
                                        CameraController.groupIndex = (CameraController.spriteBytesQ.length / 11 >> 1) - 1;
                                    }
                                    int offset = ((CameraController.groupIndex << 1) + 1) * 11;
                                    if (CameraController.gameData[0] == 0) {
                                        offset = (CameraController.groupIndex << 1) * 11;
                                    }
                                    CameraController.keyTable[0] = CameraController.gameData[1] = CameraController.spriteBytesQ[offset + 2];
                                    CameraController.gameData[2] = CameraController.spriteBytesQ[offset + 3];
                                    CameraController.keyTable[1] = CameraController.gameData[3] = CameraController.spriteBytesQ[offset + 4];
                                    CameraController.gameData[4] = CameraController.spriteBytesQ[offset + 5];
                                    CameraController.keyTable[2] = CameraController.gameData[5] = CameraController.spriteBytesQ[offset + 6];
                                    CameraController.gameData[6] = CameraController.spriteBytesQ[offset + 7];
                                    CameraController.keyTable[3] = CameraController.gameData[7] = CameraController.spriteBytesQ[offset + 8];
                                    CameraController.gameData[8] = CameraController.spriteBytesQ[offset + 9];
                                    CameraController.keyTable[4] = CameraController.gameData[9] = CameraController.spriteBytesQ[offset + 10];
                                    CameraController.applyPalette(CameraController.gameData[0]);
                                    CameraController.hudDirty = true;
                                    CameraController.counters[0] = 11;
                                    break stateSwitch;
                                }
                                case 2: {
                                    // Wraps to 0 past the last group. The last group is the record
                                    // count halved, minus one.
                                    if (++CameraController.groupIndex > (CameraController.spriteBytesQ.length / 11 >> 1) - 1) {
                                        CameraController.groupIndex = 0;
                                    }
                                    int offset = ((CameraController.groupIndex << 1) + 1) * 11;
                                    if (CameraController.gameData[0] == 0) {
                                        offset = (CameraController.groupIndex << 1) * 11;
                                    }
                                    CameraController.keyTable[0] = CameraController.gameData[1] = CameraController.spriteBytesQ[offset + 2];
                                    CameraController.gameData[2] = CameraController.spriteBytesQ[offset + 3];
                                    CameraController.keyTable[1] = CameraController.gameData[3] = CameraController.spriteBytesQ[offset + 4];
                                    CameraController.gameData[4] = CameraController.spriteBytesQ[offset + 5];
                                    CameraController.keyTable[2] = CameraController.gameData[5] = CameraController.spriteBytesQ[offset + 6];
                                    CameraController.gameData[6] = CameraController.spriteBytesQ[offset + 7];
                                    CameraController.keyTable[3] = CameraController.gameData[7] = CameraController.spriteBytesQ[offset + 8];
                                    CameraController.gameData[8] = CameraController.spriteBytesQ[offset + 9];
                                    CameraController.keyTable[4] = CameraController.gameData[9] = CameraController.spriteBytesQ[offset + 10];
                                    CameraController.hudDirty = true;
                                    CameraController.counters[0] = 11;
                                    break stateSwitch;
                                }
                                case 4:
                                    CameraController.keyTable[0] = CameraController.keyTable[0] + 1;
                                    if (CameraController.keyTable[0] >= 5) {
                                        CameraController.keyTable[0] = 0;
                                    }
                                    CameraController.gameData[1] = (byte) CameraController.keyTable[0];
                                    CameraController.counters[0] = 11;
                                    break stateSwitch;
                                case 5:
                                    // Forward order skips 3, and also skips 4 when gameData[0] is
                                    // 0. The value wraps at 6 when gameData[0] is 0 and at 5
                                    // otherwise.
                                    CameraController.gameData[2] = (byte) (CameraController.gameData[2] + 1);
                                    if (CameraController.gameData[2] == 3) {
                                        CameraController.gameData[2]++;
                                    }
                                    if (CameraController.gameData[2] == 4 && CameraController.gameData[0] == 0) {
                                        CameraController.gameData[2]++;
                                    }
                                    if (CameraController.gameData[2] >= (CameraController.gameData[0] == 0 ? 6 : 5)) {
                                        CameraController.gameData[2] = 0;
                                    }
                                    CameraController.counters[0] = 11;
                                    break stateSwitch;
                                case 6:
                                    CameraController.keyTable[1] = CameraController.keyTable[1] + 1;
                                    if (CameraController.keyTable[1] >= 16) {
                                        CameraController.keyTable[1] = 0;
                                    }
                                    CameraController.gameData[3] = (byte) CameraController.keyTable[1];
                                    CameraController.counters[0] = 11;
                                    break stateSwitch;
                                case 7:
                                    CameraController.gameData[4] = (byte) (CameraController.gameData[4] + 1);
                                    if (CameraController.gameData[4] == 4 && CameraController.gameData[0] == 0) {
                                        CameraController.gameData[4]++;
                                    }
                                    if (CameraController.gameData[4] >= 15) {
                                        CameraController.gameData[4] = 0;
                                    }
                                    CameraController.counters[0] = 11;
                                    break stateSwitch;
                                case 8:
                                    CameraController.keyTable[2] = CameraController.keyTable[2] + 1;
                                    if (CameraController.keyTable[2] >= 16) {
                                        CameraController.keyTable[2] = 0;
                                    }
                                    CameraController.gameData[5] = (byte) CameraController.keyTable[2];
                                    CameraController.counters[0] = 11;
                                    break stateSwitch;
                                case 9:
                                    CameraController.gameData[6] = (byte) (CameraController.gameData[6] + 1);
                                    if (CameraController.gameData[6] == 4 && CameraController.gameData[0] == 0) {
                                        CameraController.gameData[6]++;
                                    }
                                    if (CameraController.gameData[6] >= (CameraController.gameData[0] == 0 ? 6 : 5)) {
                                        CameraController.gameData[6] = 0;
                                    }
                                    CameraController.counters[0] = 11;
                                    break stateSwitch;
                                case 10:
                                    CameraController.keyTable[3] = CameraController.keyTable[3] + 1;
                                    if (CameraController.keyTable[3] >= 16) {
                                        CameraController.keyTable[3] = 0;
                                    }
                                    CameraController.gameData[7] = (byte) CameraController.keyTable[3];
                                    CameraController.counters[0] = 11;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    // Sub-state 12 sets up the confirm dialog and falls through into its input
                    // handling.
                    case 12:
                        CameraController.selectX = 1;
                        CameraController.selectY = 5;
                        MenuRenderer.resetCursor2();
                        CameraController.counters[3] = 2;
                        CameraController.counters[1] = 1;
                        CameraController.counters[0] = 1;
                        CameraController.hudDirty = true;
                    case 1: {
                        // hudDirty is saved before scrollCursor and restored after, so scrolling
                        // the cursor cannot change the redraw flag.
                        boolean bl = CameraController.hudDirty;
                        MenuRenderer.scrollCursor(CameraController.sceneTimer);
                        CameraController.hudDirty = bl;
                        // Accepting moves to the sub-state held in counters[8] (31 from the main
                        // screen). Back returns to sub-state 0.
                        if ((CameraController.inputMask & 266272) > 0) {
                            CameraController.hudDirty = true;
                            CameraController.counters[0] = CameraController.counters[8];
                            CameraController.selectX = 1;
                            CameraController.selectY = 12;
                            CameraController.playTrack(7);
                        }
                        if ((CameraController.inputMask & 8192) > 0) {
                            CameraController.counters[0] = 0;
                            CameraController.selectX = 1;
                            CameraController.selectY = 12;
                            CameraController.hudDirty = true;
                            break stateSwitch;
                        }
                        break;
                    }
                    case 31:
                        switch (CameraController.counters[1]) {
                            // Sub-state 31, step 0, starts a new game and uses the name chosen on
                            // this screen. Step 1 goes back to the preview.
                            case 0: {
                                CameraController.resetSave();
                                GameHud.resetGameState();
                                String s;
                                if (CameraController.hintText == "") {
                                    s = CameraController.footerText;
                                } else if (CameraController.gameData[0] == 0) {
                                    s = CameraController.helpText;
                                } else {
                                    s = CameraController.titleText;
                                }
                                // gameData[10..29] holds the name as up to 10 chars of 2 bytes
                                // each, low byte first. It is zeroed first so the tail of an
                                // earlier name cannot remain, but the copy loop does not check s's
                                // length against that limit.
                                for (int i = 0; i < 20; i++) {
                                    CameraController.gameData[i + 10] = 0;
                                }
                                for (int i = 0; i < s.length(); i++) {
                                    char c = s.charAt(i);
                                    CameraController.gameData[10 + (i << 1)] = (byte) c;
                                    CameraController.gameData[10 + (i << 1) + 1] = (byte) (c >> 8);
                                }
                                try {
                                    CameraController.cash = 250;
                                    CameraController.cashCopy = 250;
                                    CameraController.soul = 0;
                                    CameraController.stepsTotal = 0;
                                    // Starting values for the new game. needsInit = 1 makes the
                                    // next visit to sub-state 11 reload the preview from the
                                    // table.
                                    CameraController.gameData[86] = 127;
                                    CameraController.needsInit = 1;
                                    CameraController.currentLevel = 0;
                                    // The chosen values are copied twice, into gameData[90..96]
                                    // without bytes 8 and 0..1, and in full (0..9) into
                                    // gameData[1500..1509]. Any exception from these writes is
                                    // ignored.
                                    CameraController.gameData[90] = CameraController.gameData[2];
                                    CameraController.gameData[91] = CameraController.gameData[3];
                                    CameraController.gameData[92] = CameraController.gameData[4];
                                    CameraController.gameData[93] = CameraController.gameData[5];
                                    CameraController.gameData[94] = CameraController.gameData[6];
                                    CameraController.gameData[95] = CameraController.gameData[7];
                                    CameraController.gameData[96] = CameraController.gameData[9];
                                    CameraController.gameData[1500] = CameraController.gameData[0];
                                    CameraController.gameData[1501] = CameraController.gameData[1];
                                    CameraController.gameData[1502] = CameraController.gameData[2];
                                    CameraController.gameData[1503] = CameraController.gameData[3];
                                    CameraController.gameData[1504] = CameraController.gameData[4];
                                    CameraController.gameData[1505] = CameraController.gameData[5];
                                    CameraController.gameData[1506] = CameraController.gameData[6];
                                    CameraController.gameData[1507] = CameraController.gameData[7];
                                    CameraController.gameData[1508] = CameraController.gameData[8];
                                    CameraController.gameData[1509] = CameraController.gameData[9];
                                } catch (Exception exception) {}
                                // gameData[78] == 1 decides whether the game is saved before
                                // changing menus.
                                if (CameraController.gameData[78] == 1) {
                                    CameraController.saveGame();
                                }
                                CameraController.currentLevel = 0;
                                changeMenu(98, 4);
                                break;
                            }
                            case 1:
                                CameraController.counters[0] = 11;
                                break;
                            default:
                                break;
                        }
                        CameraController.hudDirty = true;
                        break stateSwitch;
                    default:
                        break;
                }
                return;
            case 2:
                switch (CameraController.counters[0]) {
                    case 0:
                        CameraController.hudDirty = true;
                        // !false is always true, so only the loading screen and markers are drawn,
                        // and the selective redraw code in the else branch never runs.
                        if (!false) {
                            CameraController.drawLoadingScreen();
                            GameHud.drawStandingMarkers();
                        } else {
                            if (CameraController.inMenu == 1) {
                                GameHud.readByte();
                            }
                            if (CameraController.refreshFlag == 1) {
                                GameHud.readByte();
                                CameraController.refreshFlag = 0;
                            }
                            if (CameraController.refreshSelection == 1) {
                                CameraController.refreshSelection = 0;
                                switch (CameraController.gameState[3]) {
                                    case 0:
                                        GameHud.drawMusicToggle();
                                        break;
                                    case 1:
                                        GameHud.readByte();
                                        break;
                                    case 2:
                                        GameHud.drawCounter();
                                        break;
                                    case 3:
                                        GameHud.drawSelectionBar(false);
                                        break;
                                    default:
                                        break;
                                }
                                switch (CameraController.gameState[4]) {
                                    case 0:
                                        GameHud.drawMusicToggle();
                                        break;
                                    case 1:
                                        GameHud.readByte();
                                        break;
                                    case 2:
                                        GameHud.drawCounter();
                                        break;
                                    case 3:
                                        GameHud.drawSelectionBar(false);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            if (CameraController.moveFlag == 1) {
                                CameraController.moveFlag = 0;
                                switch (CameraController.gameState[3]) {
                                    case 0:
                                        GameHud.drawMusicToggle();
                                        break;
                                    case 1:
                                        GameHud.readByte();
                                        break;
                                    case 2:
                                        GameHud.drawCounter();
                                        break;
                                    case 3:
                                        GameHud.drawSelectionBar(false);
                                        break;
                                    case 4:
                                        CameraController.modeIndex = 0;
                                        break;
                                    case 5:
                                    case 7:
                                    case 9:
                                        CameraController.retryCount = 1;
                                        break;
                                    case 6:
                                        CameraController.modeIndex = 1;
                                        break;
                                    case 8:
                                        CameraController.modeIndex = 2;
                                        break;
                                    case 10:
                                        CameraController.modeIndex = 3;
                                        break;
                                    default:
                                        break;
                                }
                                CameraController.turnState = 1;
                            }
                            if (CameraController.turnState == 1) {
                                CameraController.turnState = 0;
                                GameHud.drawMenuOptions();
                            }
                        }
                        GameHud.drawStandingMarkers();
                        GameHud.drawAnimation();
                        switch (CameraController.gameState[3]) {
                            case 0:
                                GameHud.drawMusicToggle();
                                // The highlighted row gets an animated cursor. On row 0 it cycles
                                // through 5 frames. On row 1 it alternates every 6 frames and is
                                // hidden while typing. On row 2 it is a pair of arrows bouncing by
                                // colOffsets over 8 frames.
                                CameraController.secondActor.draw(CameraController.canvasGraphics, 206 + CameraController.animFrame % 5, 190, 66, 0, 0, 0);
                                break;
                            case 1:
                                GameHud.readByte();
                                if (CameraController.inMenu != 1) {
                                    CameraController.thirdActor.draw(CameraController.canvasGraphics, 7 + CameraController.animFrame / 6 % 2, 210, 110, 0, 0, 0);
                                }
                                break;
                            case 2: {
                                GameHud.drawCounter();
                                int shift = CameraController.colOffsets[CameraController.animFrame % 8];
                                CameraController.secondActor.draw(CameraController.canvasGraphics, 355, 104 - shift, 115, 0, 0, 0);
                                CameraController.secondActor.draw(CameraController.canvasGraphics, 355, shift + 147, 115, 1, 0, 0);
                                break;
                            }
                            case 3:
                                GameHud.drawSelectionBar(false);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 1:
                        if (CameraController.hudDirty) {
                            CameraController.drawLoadingScreen();
                            GameHud.drawAnimation();
                        }
                        MenuRenderer.drawHeaderBar(CameraController.canvasGraphics, 17);
                        break;
                    default:
                        return;
                }
                // Every frame drawn here sets hudDirty for the next frame.
                CameraController.hudDirty = true;
                return;
            case 3:
                // Phase 3 drops the entry tables and sets needsInit, so the next load rebuilds the
                // preview from the table.
                CameraController.keyTable = null;
                CameraController.cellTable = null;
                CameraController.charTable = null;
                CameraController.needsInit = 1;
                CameraController.busy = false;
                break;
            case 8:
                switch (CameraController.pauseCounter) {
                    case 0:
                        // Loading step 0 allocates the per-screen state and resets camera position
                        // and focus before any later step uses them.
                        CameraController.sprites = new Sprite[3];
                        CameraController.counters = new byte[9];
                        CameraController.gameState = new int[16];
                        CameraController.sprites[0] = CameraController.buildSprite(134, 1, false);
                        CameraController.sprites[1] = CameraController.buildSprite(135, 65535, false);
                        CameraController.sprites[2] = CameraController.buildSprite(136, 31, false);
                        CameraController.gameState[15] = 6;
                        CameraController.anchor = -1;
                        CameraController.offsetX = 0;
                        CameraController.offsetY = 0;
                        CameraController.targetX = 0;
                        CameraController.targetY = 0;
                        CameraController.camX = 0;
                        CameraController.camY = 0;
                        CameraController.activeActor = null;
                        return;
                    case 1:
                        CameraController.gameData[112] = 0;
                        CameraController.keyTable = new int[5];
                        // Multi-tap letters for keys 0..8. A '!' marks the end of a shorter row.
                        // Row 8 has only a space, and its unset slots hold char 0.
                        CameraController.charTable = new char[9][4];
                        CameraController.charTable[0][0] = 'A';
                        CameraController.charTable[0][1] = 'B';
                        CameraController.charTable[0][2] = 'C';
                        CameraController.charTable[0][3] = '!';
                        CameraController.charTable[1][0] = 'D';
                        CameraController.charTable[1][1] = 'E';
                        CameraController.charTable[1][2] = 'F';
                        CameraController.charTable[1][3] = '!';
                        CameraController.charTable[2][0] = 'G';
                        CameraController.charTable[2][1] = 'H';
                        CameraController.charTable[2][2] = 'I';
                        CameraController.charTable[2][3] = '!';
                        CameraController.charTable[3][0] = 'J';
                        CameraController.charTable[3][1] = 'K';
                        CameraController.charTable[3][2] = 'L';
                        CameraController.charTable[3][3] = '!';
                        CameraController.charTable[4][0] = 'M';
                        CameraController.charTable[4][1] = 'N';
                        CameraController.charTable[4][2] = 'O';
                        CameraController.charTable[4][3] = '!';
                        CameraController.charTable[5][0] = 'P';
                        CameraController.charTable[5][1] = 'Q';
                        CameraController.charTable[5][2] = 'R';
                        CameraController.charTable[5][3] = 'S';
                        CameraController.charTable[6][0] = 'T';
                        CameraController.charTable[6][1] = 'U';
                        CameraController.charTable[6][2] = 'V';
                        CameraController.charTable[6][3] = '!';
                        CameraController.charTable[7][0] = 'W';
                        CameraController.charTable[7][1] = 'X';
                        CameraController.charTable[7][2] = 'Y';
                        CameraController.charTable[7][3] = 'Z';
                        CameraController.charTable[8][0] = ' ';
                        CameraController.cellTable = new int[11];
                        CameraController.cellTable[0] = -1;
                        CameraController.cellTable[3] = -1;
                        CameraController.cellTable[2] = 73;
                        // For i = 4..10 the value is 164 + (i-3)*12 + 3, so row 4 gives 179 and
                        // row 10 gives 251.
                        for (int i = 4; i <= 10; i++) {
                            CameraController.cellTable[i] = 164 + ((i - 3) * 12 + 1) + 2;
                        }
                        CameraController.cellTable[1] = -1;
                        CameraController.counters[0] = 11;
                        // hintText and helpText are read from the same entry, so the default name
                        // text appears at first.
                        CameraController.hintText = CameraController.readStringAt(CameraController.stringTable, 163);
                        CameraController.helpText = CameraController.readStringAt(CameraController.stringTable, 163);
                        CameraController.titleText = CameraController.readStringAt(CameraController.stringTable, 164);
                        CameraController.gameState[6] = -1;
                        CameraController.busy = false;
                        CameraController.gameData[0] = 0;
                        CameraController.counters[0] = 11;
                        CameraController.hudDirty = true;
                        return;
                    case 2:
                        CameraController.focusActor.notifyEntity(0, 0, -1, -1);
                        CameraController.focusActor.notifyEntity(1, 0, -1, -1);
                        return;
                    case 3: {
                        Actor.clearSprites();
                        Actor.initTables();
                        int[] nArray = new int[8];
                        nArray[0] = 3;
                        nArray[1] = 0;
                        nArray[2] = 127;
                        nArray[3] = 234;
                        nArray[4] = 0;
                        nArray[5] = 3;
                        nArray[6] = 0;
                        nArray[7] = 1;
                        // The preview actor is built here. Sprites 30..79 are loaded and enabled,
                        // and then the stream is closed.
                        CameraController.currentRoom = new Actor(nArray, 0);
                        for (int i = 30; i < 80; i++) {
                            Actor.loaded[i] = true;
                            Actor.reloadSprite(i);
                            Actor.sprites[i].enabled = true;
                        }
                        CameraController.closeStream();
                        return;
                    }
                    default:
                        return;
                }
            default:
                return;
        }
    }
}
