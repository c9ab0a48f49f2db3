package game3;

import SellaNia.GloftGLMH;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CameraController extends GameCanvas
{

    // phase 0 starts an area, 1 handles input, 2 paints, 3 leaves, 8 runs one loading step
    private static void runPhase(int phase) {
        // Dispatches one frame phase; each case works on shared GameCanvas state, so the order of
        // steps within a case matters more than the order of the cases.
        switch (phase) {
            case 0:
                // The camera and its previous position are reset together so that the first frame
                // in a new area sees no camera movement.
                GameCanvas.cameraX = 0;
                GameCanvas.cameraY = 0;
                GameCanvas.prevCameraX = GameCanvas.cameraX;
                GameCanvas.prevCameraY = GameCanvas.cameraY;
                GameCanvas.trackedActor = -1;
                GameCanvas.screenState[36] = 20;
                GameCanvas.menuOpen = 0;
                GameCanvas.menuCursor = 0;
                GameCanvas.worldPaused = false;
                Actor.selectedId = -1;
                (GameCanvas.eventSlots = new int[22])[1] = -1;
                GameCanvas.eventSlots[7] = -1;
                GameCanvas.eventActive = false;
                GameCanvas.focusActor = Actor.player;
                GameCanvas.gameSpeed = 1;
                GameCanvas.clockStep = 1;
                GameCanvas.clockPaused = 0;
                // The view is reset before script 3 runs, so the script sees the cleared camera
                // and menu state.
                resetView();
                World.runScript(3);
                // Character flags are cleared before the per-character values are copied in from
                // saveData.
                for (int i = 0; i < GameCanvas.characterCount; i++) {
                    GameCanvas.characterFlags[i] = 0;
                }
                for (int i = 0; i < GameCanvas.characterCount; i++) {
                    // Values for character i are read from saveData[34 + i] into screenState[18 +
                    // i], so characterCount must not push either index past its array.
                    GameCanvas.screenState[i + 18] = GameCanvas.saveData[i + 34];
                }
                // timeStep is multiplied by 60 in long arithmetic and then cast to int, so a very
                // large timeStep would wrap.
                World.advanceTime((int) (GameCanvas.timeStep * 60L));
                // This blocks until Actor.ready becomes true; if updateAll never sets it, area
                // setup never finishes.
                while (!Actor.ready) {
                    Actor.updateAll();
                }
                // The game saves on area entry only when saveData[78] is 1.
                if (GameCanvas.saveData[78] == 1) {
                    GameCanvas.saveGame();
                }
                GameCanvas.leftSoftKey = 114;
                GameCanvas.rightSoftKey = 21;
                GameCanvas.fullRedraw = true;
                // The 77 task slots are recreated here, and every time starts at -1 to mark it as
                // unset.
                GameCanvas.taskStates = new int[77];
                GameCanvas.taskTimes = new long[77];
                for (int i = 0; i < 77; i++) {
                    GameCanvas.taskTimes[i] = -1L;
                }
                // One buffer is allocated per layer, and each is sized to the last entry of
                // layerSizes, so that entry must be the largest one used.
                GameCanvas.layerBuffers = new byte[GameCanvas.screenState[32]][];
                for (int i = 0; i < GameCanvas.screenState[32]; i++) {
                    GameCanvas.layerBuffers[i] = new byte[GameCanvas.layerSizes[GameCanvas.layerSizes.length - 1]];
                }
                // The visited-areas mask is an int, so only area numbers 0 to 31 can be recorded
                // in it.
                GameCanvas.visitedAreas |= 1 << GameCanvas.currentArea;
                // The area number is stored as a byte, so it must fit in a byte.
                GameCanvas.saveData[2150] = (byte) GameCanvas.currentArea;
                World.enterArea();
                if (GameCanvas.currentArea == 3) {
                    GameCanvas.specialAreaMode = 1;
                } else if (GameCanvas.currentArea != 3 && GameCanvas.specialAreaMode == 1) {
                    GameCanvas.specialAreaMode = 0;
                }
                if (GameCanvas.specialEvent == 1) {
                    GameCanvas.specialEvent = 0;
                }
                // Area 3 and any area numbered above 8 start no sound here, and areas 1 and 2
                // share sound 10.
                switch (GameCanvas.currentArea) {
                    case 0:
                        GameCanvas.playSound(9);
                        break;
                    case 1:
                        GameCanvas.playSound(10);
                        break;
                    case 2:
                        GameCanvas.playSound(10);
                        break;
                    case 4:
                        GameCanvas.playSound(12);
                        break;
                    case 5:
                        GameCanvas.playSound(13);
                        break;
                    case 6:
                        GameCanvas.playSound(14);
                        break;
                    case 7:
                        GameCanvas.playSound(15);
                        break;
                    case 8:
                        GameCanvas.playSound(15);
                        break;
                    default:
                        break;
                }
                // finishAreaSetup runs last, after the sound has started and the area has been
                // marked as visited.
                GameCanvas.finishAreaSetup();
                return;
            case 1:
                // A value of 1 in saveData[1854] triggers a single scene change and then moves to
                // 2, so this block does not run again.
                switch (GameCanvas.saveData[1854]) {
                    case 1:
                        if (null != GameCanvas.font) {
                            GameCanvas.font.release();
                            GameCanvas.font = null;
                            // The font is released and loaded again before the scene change, so
                            // the next scene always gets a freshly loaded font.
                            GameCanvas.font = GameCanvas.loadFont(32, 7, true);
                        }
                        setNextScene(98, 3);
                        GameCanvas.saveData[1854] = 2;
                        if (GameCanvas.saveData[78] == 1) {
                            GameCanvas.saveGame();
                        }
                        break;
                    default:
                        break;
                }
                // A menu[0] value of 10 starts the opening transition and falls through into case
                // 0, so input is also handled on that same frame.
                switch (GameCanvas.menu[0]) {
                    case 10:
                        // Type 4 with a timer of 5 and a length of 5 is a closing bar effect that
                        // lasts five frames; see the transition code in the paint phase.
                        GameCanvas.transitionType = 4;
                        GameCanvas.transitionTimer = 5;
                        GameCanvas.transitionLength = 5;
                        GameCanvas.menu[0] = 0;
                    case 0:
                        // Key presses never dismiss the overlay while screen 31 is showing.
                        if (GameCanvas.overlayMode == 1 && GameCanvas.screenState[0] != 31 && (GameCanvas.keysPressed & 0x40020) > 0) {
                            GameCanvas.overlayDismissed = true;
                        }
                        // screenState[0] holds the current screen id, and each case below handles
                        // input for one screen.
                        switch (GameCanvas.screenState[0]) {
                            case 0:
                                World.update();
                                // The world screen advances time on every frame that it handles
                                // input.
                                World.advanceTime((int) (GameCanvas.timeStep * 60L));
                                Actor.updateAll();
                                World.updateCharacters();
                                GameCanvas.followCamera();
                                if (GameCanvas.menuAllowed) {
                                    // Key bit 0x1000 closes an open side menu, or otherwise opens
                                    // the pause menu on screen 10 and records 0 as the return
                                    // screen.
                                    if ((GameCanvas.keysPressed & 0x1000) > 0) {
                                        if (GameCanvas.menuOpen == 1) {
                                            GameCanvas.menuOpen = 0;
                                            GameCanvas.menuCursor = 0;
                                        } else {
                                            Hud.resetMenu();
                                            GameCanvas.returnScreen = 0;
                                            World.setScreen(10);
                                            GameCanvas.menu[1] = 0;
                                        }
                                    }
                                    // Key bit 0x2000 toggles the side menu on screen 7; the break
                                    // returns early after closing it.
                                    if ((GameCanvas.keysPressed & 0x2000) > 0) {
                                        if (GameCanvas.menuOpen == 1) {
                                            GameCanvas.menuOpen = 0;
                                            GameCanvas.menuCursor = 0;
                                            break;
                                        }
                                        GameCanvas.menuOpen = 1;
                                        GameCanvas.menuDirty = 1;
                                        GameCanvas.menuTab = 0;
                                        World.setScreen(7);
                                    }
                                }
                                break;
                            case 1:
                                World.updateCharacters();
                                // While dialog is showing, a confirm key either dismisses a
                                // skippable overlay or moves on to the next line.
                                if ((GameCanvas.keysPressed & 0x41020) > 0) {
                                    if (GameCanvas.dialogSkippable == 1) {
                                        GameCanvas.overlayDismissed = true;
                                    } else {
                                        GameCanvas.screenState[5]++;
                                        GameCanvas.sceneDirty = true;
                                        GameCanvas.playSound(7);
                                    }
                                }
                                // The dialog ends once the line index passes the last line;
                                // dialogReturn then picks the next screen.
                                if (GameCanvas.screenState[5] > GameCanvas.screenState[4]) {
                                    GameCanvas.portraitFrame = -1;
                                    if (GameCanvas.dialogSkippable == 1) {
                                        GameCanvas.dialogSkippable = 0;
                                        for (int i = 0; i < GameCanvas.characterCount; i++) {
                                            GameCanvas.characterFlags[i] = 0;
                                        }
                                    }
                                    // A dialogReturn of 2 or 3 always goes back to the world
                                    // screen; 0 and 1 go back to the saved previous screen in
                                    // screenState[1].
                                    if (GameCanvas.dialogReturn != 2 && GameCanvas.dialogReturn != 3) {
                                        if (GameCanvas.dialogReturn == 1) {
                                            GameCanvas.dialogReturn = 0;
                                            World.setScreen(GameCanvas.screenState[1]);
                                            break;
                                        }
                                        if (GameCanvas.dialogReturn == 0) {
                                            World.setScreen(GameCanvas.screenState[1]);
                                        }
                                        break;
                                    }
                                    GameCanvas.dialogReturn = 0;
                                    World.setScreen(0);
                                }
                                break;
                            case 2:
                                World.update();
                                GameCanvas.followCamera();
                                GameCanvas.clampCamera();
                                break;
                            case 3:
                                // Only actors of kind 4 among the first screenState[3] slots have
                                // their attrs[28] cleared before the world resumes.
                                for (int i = 0; i < GameCanvas.screenState[3]; i++) {
                                    Actor actor;
                                    if ((actor = GameCanvas.actors[i]) != null && actor.kind == 4) {
                                        actor.attrs[28] = 0;
                                    }
                                }
                                World.updateCharacters();
                                World.setScreen(0);
                                break;
                            case 4:
                                // If screenState[51] is positive, the choice list wraps up and
                                // down through screenState[8] entries. Otherwise each direction
                                // key picks a fixed slot from 0 to 3, and only when that many
                                // choices exist.
                                if (GameCanvas.screenState[51] > 0) {
                                    if ((GameCanvas.keysPressed & 0x20100) > 0) {
                                        GameCanvas.playMoveSound();
                                        GameCanvas.screenState[9]++;
                                        // For example, with 3 choices, moving down from index 2
                                        // wraps round to 0.
                                        if (GameCanvas.screenState[9] > GameCanvas.screenState[8] - 1) {
                                            GameCanvas.screenState[9] = 0;
                                        }
                                    } else if ((GameCanvas.keysPressed & 0x4004) > 0) {
                                        GameCanvas.playMoveSound();
                                        GameCanvas.screenState[9]--;
                                        if (GameCanvas.screenState[9] < 0) {
                                            GameCanvas.screenState[9] = GameCanvas.screenState[8] - 1;
                                        }
                                    }
                                } else if ((GameCanvas.keysPressed & 0x4004) > 0) {
                                    GameCanvas.playMoveSound();
                                    GameCanvas.screenState[9] = 0;
                                } else if ((GameCanvas.keysPressed & 0x10040) > 0) {
                                    if (GameCanvas.screenState[8] > 1) {
                                        GameCanvas.playMoveSound();
                                        GameCanvas.screenState[9] = 1;
                                    }
                                } else if ((GameCanvas.keysPressed & 0x20100) > 0) {
                                    if (GameCanvas.screenState[8] > 2) {
                                        GameCanvas.playMoveSound();
                                        GameCanvas.screenState[9] = 2;
                                    }
                                } else if ((GameCanvas.keysPressed & 0x8010) > 0 && GameCanvas.screenState[8] > 3) {
                                    GameCanvas.playMoveSound();
                                    GameCanvas.screenState[9] = 3;
                                }
                                if ((GameCanvas.keysPressed & 0x2000) > 0) {
                                    World.setScreen(GameCanvas.screenState[1]);
                                }
                                if ((GameCanvas.keysPressed & 0x41020) > 0) {
                                    // Confirming only sets a flag here; the chosen index in
                                    // screenState[9] is read elsewhere.
                                    GameCanvas.choiceConfirmed = 1;
                                }
                                break;
                            case 5:
                                if (GameCanvas.shopStep == 0) {
                                    Actor partnerActor;
                                    // The partner actor has to be present in the actors table,
                                    // because its attrs[14] is read unconditionally.
                                    int partnerId = (partnerActor = GameCanvas.actors[GameCanvas.actorIndex(Actor.partner)]).attrs[14];
                                    // Precedence gives (screenState[15] - 1) << 2, so each group
                                    // spans four entries; for example, group 2 gives an offset of
                                    // 4.
                                    int groupOffset = GameCanvas.screenState[15] - 1 << 2;
                                    int itemCount = 0;
                                    // With group 0 the item count stays at 0, and the page wrap
                                    // below then sets shopPage to -1.
                                    if (GameCanvas.screenState[15] > 0) {
                                        itemCount = GameCanvas.shopItems[GameCanvas.screenState[14] + groupOffset].length;
                                    }
                                    if ((GameCanvas.keysPressed & 0x20100) > 0) {
                                        GameCanvas.playMoveSound();
                                        // screenState[16] is the shop focus level: 0 is the tab
                                        // row, 1 is the item list and 2 is the pages.
                                        if (GameCanvas.screenState[16] == 0) {
                                            if (GameCanvas.screenState[14] != 2 && GameCanvas.screenState[15] != 2) {
                                                GameCanvas.screenState[14] = 2;
                                            }
                                        } else if (GameCanvas.screenState[16] == 1) {
                                            GameCanvas.screenState[17]--;
                                            if (GameCanvas.screenState[17] < 0) {
                                                GameCanvas.screenState[17] = GameCanvas.shopItems[GameCanvas.screenState[14] + groupOffset].length - 1;
                                            }
                                        } else if (GameCanvas.screenState[16] == 2 && --GameCanvas.shopPage < 0) {
                                            GameCanvas.shopPage = itemCount - 1;
                                        }
                                    }
                                    if ((GameCanvas.keysPressed & 0x4004) > 0) {
                                        GameCanvas.playMoveSound();
                                        if (GameCanvas.screenState[16] == 0) {
                                            if (GameCanvas.screenState[14] != 0) {
                                                GameCanvas.screenState[14] = 0;
                                            }
                                        } else if (GameCanvas.screenState[16] == 1) {
                                            GameCanvas.screenState[17]++;
                                            if (GameCanvas.screenState[17] > GameCanvas.shopItems[GameCanvas.screenState[14] + groupOffset].length - 1) {
                                                GameCanvas.screenState[17] = 0;
                                            }
                                        } else if (GameCanvas.screenState[16] == 2 && ++GameCanvas.shopPage > itemCount - 1) {
                                            GameCanvas.shopPage = 0;
                                        }
                                    }
                                    if ((GameCanvas.keysPressed & 0x10040) > 0 && GameCanvas.screenState[16] == 0 && GameCanvas.screenState[14] != 1
                                            && (GameCanvas.screenState[15] != 2 || GameCanvas.ownedName != "")) {
                                        GameCanvas.playMoveSound();
                                        GameCanvas.screenState[14] = 1;
                                    }
                                    if ((GameCanvas.keysPressed & 0x8010) > 0 && GameCanvas.screenState[16] == 0 && GameCanvas.screenState[14] != 3
                                            && (GameCanvas.screenState[15] != 2 || GameCanvas.ownedName != "")) {
                                        GameCanvas.playMoveSound();
                                        GameCanvas.screenState[14] = 3;
                                    }
                                    // A confirm key always arms shopStep 1 and copies the tab;
                                    // only the final branch also resets shopDelay and records the
                                    // item index.
                                    if ((GameCanvas.keysPressed & 0x41020) > 0) {
                                        GameCanvas.statusText = "";
                                        GameCanvas.playMoveSound();
                                        if (GameCanvas.screenState[15] == 0) {
                                            GameCanvas.shopTimer = 0L;
                                            GameCanvas.shopStep = 1;
                                            GameCanvas.shopSelection = GameCanvas.screenState[14];
                                        } else if (GameCanvas.screenState[15] == 1 && GameCanvas.screenState[16] == 0
                                                && (GameCanvas.screenState[14] == 0 || GameCanvas.screenState[14] == 1)) {
                                            GameCanvas.shopSelection = GameCanvas.screenState[14];
                                            GameCanvas.shopTimer = 0L;
                                            GameCanvas.shopStep = 1;
                                        } else if (GameCanvas.screenState[15] == 2 && GameCanvas.screenState[16] == 0 && GameCanvas.screenState[14] == 0
                                                || GameCanvas.screenState[15] == 3 && GameCanvas.screenState[14] == 3 && GameCanvas.screenState[16] == 0
                                                && World.readBits(partnerId, 2, 5) == 1) {
                                            GameCanvas.shopTimer = 0L;
                                            GameCanvas.shopStep = 1;
                                            GameCanvas.shopSelection = GameCanvas.screenState[14];
                                        } else {
                                            GameCanvas.shopDelay = 0L;
                                            GameCanvas.shopTimer = 0L;
                                            GameCanvas.shopStep = 1;
                                            GameCanvas.shopSelection = GameCanvas.screenState[14];
                                            GameCanvas.shopItem = GameCanvas.screenState[17];
                                        }
                                    }
                                    if ((GameCanvas.keysPressed & 0x2000) > 0) {
                                        GameCanvas.playMoveSound();
                                        // Back steps up one focus level at a time; only from the
                                        // top level with group 0 does it leave the shop for the
                                        // world.
                                        if (GameCanvas.screenState[16] == 2) {
                                            GameCanvas.screenState[16] = 0;
                                            GameCanvas.shopPage = 0;
                                            break;
                                        }
                                        if (GameCanvas.screenState[16] == 1) {
                                            GameCanvas.screenState[16] = 0;
                                            GameCanvas.screenState[17] = 0;
                                            break;
                                        }
                                        if (GameCanvas.screenState[15] == 0) {
                                            GameCanvas.screenState[14] = 0;
                                            GameCanvas.shopDelay = 0L;
                                            World.setScreen(0);
                                            // Leaving the shop clears the flag in saveData[1904].
                                            if (GameCanvas.saveData[1904] == 1) {
                                                GameCanvas.saveData[1904] = 0;
                                            }
                                            break;
                                        }
                                        GameCanvas.screenState[15] = 0;
                                    }
                                }
                                break;
                            case 6:
                                if ((GameCanvas.keysPressed & 0x4004) > 0) {
                                    GameCanvas.screenState[13]--;
                                    if (GameCanvas.screenState[13] < 0) {
                                        // The gift cursor wraps across every entry of giftOptions.
                                        GameCanvas.screenState[13] = GameCanvas.giftOptions.length - 1;
                                    }
                                }
                                if ((GameCanvas.keysPressed & 0x20100) > 0) {
                                    GameCanvas.screenState[13]++;
                                    if (GameCanvas.screenState[13] > GameCanvas.giftOptions.length - 1) {
                                        GameCanvas.screenState[13] = 0;
                                    }
                                }
                                // The code continues only when 0x1000 or 0x40020 was pressed;
                                // otherwise this screen stays open.
                                if ((GameCanvas.keysPressed & 0x1000) <= 0 && (GameCanvas.keysPressed & 0x40020) <= 0) {
                                    break;
                                }
                                World.setScreen(GameCanvas.screenState[1]);
                                // Column 1 of the selected gift row is what gets passed to
                                // applyChoice.
                                GameCanvas.applyChoice(GameCanvas.giftOptions[GameCanvas.screenState[13]][1], false);
                                if (GameCanvas.choiceMode == 2) {
                                    GameCanvas.choiceMode = 1;
                                }
                                GameCanvas.screenState[13] = 0;
                                GameCanvas.playSound(7);
                                break;
                            case 7:
                                // Screen 7 sets its own soft keys on every frame.
                                GameCanvas.leftSoftKey = 1;
                                GameCanvas.rightSoftKey = -1;
                                if (GameCanvas.menuTab == 1) {
                                    if ((GameCanvas.keysPressed & 0x4004) > 0) {
                                        GameCanvas.playMoveSound();
                                        GameCanvas.listDirty = 1;
                                        // On the status tab, the character cursor wraps through
                                        // every character.
                                        if (GameCanvas.characterCursor > 0) {
                                            GameCanvas.characterCursor--;
                                        } else {
                                            GameCanvas.characterCursor = GameCanvas.characterCount - 1;
                                        }
                                    }
                                    if ((GameCanvas.keysPressed & 0x20100) > 0) {
                                        GameCanvas.playMoveSound();
                                        GameCanvas.listDirty = 1;
                                        if (GameCanvas.characterCursor < GameCanvas.characterCount - 1) {
                                            GameCanvas.characterCursor++;
                                        } else {
                                            GameCanvas.characterCursor = 0;
                                        }
                                    }
                                }
                                // This is the relation tab. Confirm records the selected character
                                // and then decides whether to move to screen 18 or 21.
                                if (GameCanvas.menuTab == 2 && GameCanvas.screenState[0] == 7) {
                                    Hud.navigate(6);
                                    if ((GameCanvas.keysPressed & 0x40020) > 0 && GameCanvas.screenState[46] >= 0) {
                                        int selected = GameCanvas.screenState[46];
                                        GameCanvas.saveData[66] = (byte) GameCanvas.screenState[46];
                                        // Each character record in saveData is 19 bytes long and
                                        // starts at 150. Byte 0 holds the level and byte 17 is
                                        // copied into saveData[68].
                                        GameCanvas.saveData[68] = GameCanvas.saveData[150 + GameCanvas.screenState[46] * 19 + 17];
                                        int score = 0;
                                        int eligible = 1;
                                        byte level = GameCanvas.saveData[150 + selected * 19];
                                        int pending = 0;
                                        int late = 0;
                                        // A value of 30 or more in saveData[45] blocks
                                        // eligibility.
                                        if (GameCanvas.saveData[45] >= 30) {
                                            late = 1;
                                        }
                                        // Each characterData record is 201 entries long, and
                                        // fields 17 and 22 of the record are checked. A level
                                        // below 11 also blocks.
                                        if (GameCanvas.characterData[selected * 201 + 17] != -1 || GameCanvas.characterData[selected * 201 + 22] == 1 || level < 11
                                                || GameCanvas.saveData[86] == selected || late == 1) {
                                            eligible = 0;
                                        }
                                        if (GameCanvas.saveData[1806] < 7) {
                                            eligible = 0;
                                        }
                                        // Because && binds tighter than ||, this blocks when
                                        // saveData[86] holds another character and is not 127, or
                                        // when saveData[87] already holds this one.
                                        if (GameCanvas.saveData[86] != 127 && GameCanvas.saveData[86] != selected || GameCanvas.saveData[87] == selected) {
                                            eligible = 0;
                                        }
                                        int special;
                                        // The special path needs saveData[70] to be 0 or less and
                                        // bit 8 to be set in unlockFlags.
                                        if (GameCanvas.saveData[70] <= 0 && (GameCanvas.unlockFlags & 8) != 0) {
                                            special = 1;
                                        } else {
                                            special = 0;
                                        }
                                        // An ineligible choice leaves the screen unchanged.
                                        if (eligible == 1 && special == 1) {
                                            World.setScreen(21);
                                        } else if (eligible == 1) {
                                            World.setScreen(18);
                                        }
                                    }
                                }
                                if ((GameCanvas.keysPressed & 0x2000) > 0) {
                                    GameCanvas.menuOpen = 0;
                                    GameCanvas.menuCursor = 0;
                                    GameCanvas.leftSoftKey = 114;
                                    GameCanvas.rightSoftKey = 21;
                                    World.setScreen(0);
                                }
                                if ((GameCanvas.keysPressed & 0x8010) > 0) {
                                    // Tabs wrap across 0 to 2 in both directions.
                                    GameCanvas.menuTab--;
                                    GameCanvas.menuDirty = 1;
                                    GameCanvas.playMoveSound();
                                    if (GameCanvas.menuTab < 0) {
                                        GameCanvas.menuTab = 2;
                                    }
                                    GameCanvas.menuCursor = 0;
                                }
                                if ((GameCanvas.keysPressed & 0x10040) > 0) {
                                    GameCanvas.menuTab++;
                                    GameCanvas.menuDirty = 1;
                                    GameCanvas.playMoveSound();
                                    if (GameCanvas.menuTab >= 3) {
                                        GameCanvas.menuTab = 0;
                                    }
                                    GameCanvas.menuCursor = 0;
                                }
                                if ((GameCanvas.keysPressed & 0x4004) > 0) {
                                    // On tab 0 the list pages. Moving up from the top row goes to
                                    // row 4 of the previous page, which assumes a page holds five
                                    // rows.
                                    if (GameCanvas.menuTab == 0 && GameCanvas.menuCursor == 0 && GameCanvas.listPage > 0) {
                                        GameCanvas.listPage--;
                                        GameCanvas.menuCursor = 4;
                                        GameCanvas.listDirty = 1;
                                    } else if (GameCanvas.menuCursor > 0) {
                                        GameCanvas.menuCursor--;
                                        GameCanvas.listDirty = 1;
                                    }
                                }
                                if ((GameCanvas.keysPressed & 0x20100) > 0) {
                                    if (GameCanvas.menuTab == 0) {
                                        GameCanvas.listDirty = 1;
                                        if (GameCanvas.menuCursor >= GameCanvas.listPageSize - 1) {
                                            // find the last used list entry before paging on
                                            int lastEntry = -1;
                                            int pos = GameCanvas.listEntries.length - 1;
                                            // This scans back from the end and leaves lastEntry as
                                            // the first nonzero value it finds, or as the value at
                                            // index 0.
                                            for (; lastEntry == -1 && pos > -1; lastEntry = GameCanvas.listEntries[pos], pos--) {}
                                            int count = 0;
                                            // The list pages forward only while listLimit is above
                                            // that last entry.
                                            if (GameCanvas.listLimit > lastEntry) {
                                                GameCanvas.listPage++;
                                                GameCanvas.menuCursor = 0;
                                                GameCanvas.listDirty = 1;
                                            }
                                            break;
                                        }
                                        GameCanvas.menuCursor++;
                                        break;
                                    }
                                    // The other tabs stop at their last row instead of wrapping.
                                    if (GameCanvas.menuCursor < GameCanvas.tabSizes[GameCanvas.menuTab] - 1) {
                                        GameCanvas.listDirty = 1;
                                        GameCanvas.menuCursor++;
                                    }
                                }
                                break;
                            case 10:
                                Hud.updatePauseMenu();
                                // Sound is stopped on every frame the pause menu is open, and each
                                // exit path starts the area's sound again.
                                GameCanvas.stopSound();
                                Hud.navigate(GameCanvas.optionCount);
                                GameCanvas.overlayMode = 0;
                                if ((GameCanvas.keysPressed & 0x2000) > 0) {
                                    GameCanvas.leftSoftKey = 114;
                                    GameCanvas.rightSoftKey = 21;
                                    // The world resumes only when the pause menu was opened from
                                    // the world screen.
                                    if (GameCanvas.returnScreen == 0) {
                                        GameCanvas.resumeWorld();
                                    }
                                    World.setScreen(0);
                                    switch (GameCanvas.currentArea) {
                                        case 0:
                                            GameCanvas.playSound(9);
                                            break;
                                        case 1:
                                            GameCanvas.playSound(10);
                                            break;
                                        case 2:
                                            GameCanvas.playSound(10);
                                            break;
                                        case 4:
                                            GameCanvas.playSound(12);
                                            break;
                                        case 5:
                                            GameCanvas.playSound(13);
                                            break;
                                        case 6:
                                            GameCanvas.playSound(14);
                                            break;
                                        case 7:
                                            GameCanvas.playSound(15);
                                            break;
                                        case 8:
                                            GameCanvas.playSound(15);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                if ((GameCanvas.keysPressed & 0x41020) > 0) {
                                    // The option index is the sum of menu[1] and menu[2]; option 0
                                    // toggles sound and option 1 resumes play.
                                    switch (GameCanvas.menu[1] + GameCanvas.menu[2]) {
                                        case 0:
                                            GloftGLMH.soundToggled = true;
                                            GameCanvas.stopSound();
                                            GameCanvas.soundEnabled ^= 1;
                                            break;
                                        case 1:
                                            if (GameCanvas.returnScreen == 0) {
                                                GameCanvas.resumeWorld();
                                            }
                                            // Resuming goes back to the screen recorded in
                                            // savedScreen, either dialog or 9; any other value
                                            // goes back to the world.
                                            if (GameCanvas.savedScreen == 1) {
                                                World.setScreen(1);
                                                GameCanvas.screenState[1] = GameCanvas.savedPrevScreen;
                                            } else if (GameCanvas.savedScreen == 9) {
                                                GameCanvas.overlayMode = 1;
                                                World.setScreen(9);
                                            } else {
                                                World.setScreen(0);
                                            }
                                            switch (GameCanvas.currentArea) {
                                                case 0:
                                                    GameCanvas.playSound(9);
                                                    break;
                                                case 1:
                                                    GameCanvas.playSound(10);
                                                    break;
                                                case 2:
                                                    GameCanvas.playSound(10);
                                                    break;
                                                case 4:
                                                    GameCanvas.playSound(12);
                                                    break;
                                                case 5:
                                                    GameCanvas.playSound(13);
                                                    break;
                                                case 6:
                                                    GameCanvas.playSound(14);
                                                    break;
                                                case 7:
                                                    GameCanvas.playSound(15);
                                                    break;
                                                case 8:
                                                    GameCanvas.playSound(15);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 2:
                                            Hud.resetMenu();
                                            GameCanvas.helpPage = 0;
                                            World.setScreen(26);
                                            break;
                                        case 3:
                                            World.setScreen(12);
                                            break;
                                        case 6:
                                            GameCanvas.leftSoftKey = 114;
                                            GameCanvas.rightSoftKey = 21;
                                            World.setScreen(0);
                                            break;
                                        default:
                                            break;
                                    }
                                    GameCanvas.playSound(7);
                                }
                                break;
                            case 11:
                                if ((GameCanvas.keysPressed & 0x41020) > 0) {
                                    // Results of 1 and -1 are cleared on close, and any other
                                    // result is kept.
                                    if (GameCanvas.eventResult == 1 || GameCanvas.eventResult == -1) {
                                        GameCanvas.eventResult = 0;
                                    }
                                    // If the event screen was its own previous screen, closing it
                                    // goes to the world instead, so the loop ends.
                                    if (GameCanvas.screenState[1] != 11) {
                                        GameCanvas.stopSound();
                                        World.setScreen(GameCanvas.screenState[1]);
                                    } else {
                                        World.setScreen(0);
                                    }
                                    GameCanvas.pendingEvent = -1;
                                    // A pending event check is requested again, so the next paint
                                    // can queue a further event.
                                    GameCanvas.eventCheck = 1;
                                    if (GameCanvas.eventPhase == 1) {
                                        GameCanvas.eventPhase = 2;
                                    }
                                }
                                break;
                            case 12:
                                Hud.navigate(GameCanvas.optionCount);
                                if ((GameCanvas.keysPressed & 0x41020) > 0) {
                                    switch (GameCanvas.menu[1] + GameCanvas.menu[2]) {
                                        case 0:
                                            GameCanvas.playSound(7);
                                            GameCanvas.soundEnabled ^= 1;
                                            // The sound setting is only written to storage when
                                            // saving is enabled through saveData[78].
                                            if (GameCanvas.saveData[78] == 1) {
                                                GameCanvas.saveGame();
                                            }
                                            break;
                                        case 1:
                                            GameCanvas.playSound(7);
                                            GameCanvas.leftSoftKey = 114;
                                            GameCanvas.rightSoftKey = 21;
                                            GameCanvas.menu[1] = 0;
                                            GameCanvas.returnScreen = 12;
                                            World.setScreen(10);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                if ((GameCanvas.keysPressed & 0x2000) > 0) {
                                    GameCanvas.menu[1] = 0;
                                    GameCanvas.returnScreen = 12;
                                    World.setScreen(10);
                                }
                                break;
                            case 13:
                                Hud.navigate(GameCanvas.optionCount);
                                if ((GameCanvas.keysPressed & 0x41020) > 0) {
                                    switch (GameCanvas.menu[1] + GameCanvas.menu[2]) {
                                        case 0:
                                            if (null != GameCanvas.font) {
                                                GameCanvas.font.release();
                                                GameCanvas.font = null;
                                                GameCanvas.font = GameCanvas.loadFont(32, 7, true);
                                            }
                                            GameCanvas.playSound(7);
                                            setNextScene(98, 3);
                                            // A reset only happens when saving is disabled through
                                            // saveData[78].
                                            if (GameCanvas.saveData[78] == 0) {
                                                GameCanvas.resetGame(false);
                                            }
                                            break;
                                        case 1:
                                            GameCanvas.leftSoftKey = 114;
                                            GameCanvas.rightSoftKey = 21;
                                            GameCanvas.menu[1] = 0;
                                            GameCanvas.returnScreen = 13;
                                            GameCanvas.playSound(7);
                                            World.setScreen(10);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                if ((GameCanvas.keysPressed & 0x2000) > 0) {
                                    GameCanvas.menu[1] = 0;
                                    GameCanvas.returnScreen = 13;
                                    World.setScreen(10);
                                }
                                break;
                            case 14:
                                Hud.navigate(GameCanvas.optionCount);
                                // Input is read only while saveTimer is 0. After a save the timer
                                // counts up, and the screen closes after 10 more frames.
                                if (GameCanvas.saveTimer == 0) {
                                    if ((GameCanvas.keysPressed & 0x41020) > 0) {
                                        switch (GameCanvas.menu[1] + GameCanvas.menu[2]) {
                                            case 0:
                                                GameCanvas.playSound(7);
                                                GameCanvas.saveGame();
                                                GameCanvas.saveTimer++;
                                                GameCanvas.fullRedraw = true;
                                                GameCanvas.sceneDirty = true;
                                                if (GameCanvas.savedScreen == 1) {
                                                    World.setScreen(1);
                                                    // Returning to dialog sets its previous screen to 2.
                                                    GameCanvas.screenState[1] = 2;
                                                }
                                                break;
                                            case 1:
                                                GameCanvas.playSound(7);
                                                GameCanvas.menu[1] = 0;
                                                GameCanvas.returnScreen = 14;
                                                World.setScreen(10);
                                                break;
                                            default:
                                                break;
                                        }
                                        GameCanvas.leftSoftKey = 114;
                                        GameCanvas.rightSoftKey = 21;
                                    }
                                } else {
                                    GameCanvas.fullRedraw = true;
                                    if (++GameCanvas.saveTimer > 10) {
                                        World.setScreen(0);
                                    }
                                }
                                if ((GameCanvas.keysPressed & 0x2000) > 0) {
                                    GameCanvas.menu[1] = 0;
                                    GameCanvas.returnScreen = 14;
                                    World.setScreen(10);
                                }
                                break;
                            case 15:
                                Hud.navigate(GameCanvas.optionCount);
                                if ((GameCanvas.keysPressed & 0x41020) > 0) {
                                    switch (GameCanvas.menu[1] + GameCanvas.menu[2]) {
                                        case 0:
                                            World.setScreen(17);
                                            break;
                                        case 1:
                                            GameCanvas.leftSoftKey = 114;
                                            GameCanvas.rightSoftKey = 125;
                                            World.setScreen(7);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            case 16:
                                Hud.navigate(GameCanvas.optionCount);
                                if ((GameCanvas.keysPressed & 0x41020) > 0) {
                                    GameCanvas.playSound(7);
                                    switch (GameCanvas.menu[1] + GameCanvas.menu[2]) {
                                        case 0:
                                            GameCanvas.loadError = 0;
                                            World.runScript(5);
                                            if (GameCanvas.loadError == 0) {
                                                setNextScene(98, 8);
                                            }
                                            break;
                                        case 1:
                                            GameCanvas.leftSoftKey = 114;
                                            GameCanvas.rightSoftKey = 21;
                                            if (GameCanvas.menuOpen == 1) {
                                                World.setScreen(7);
                                                break;
                                            }
                                            GameCanvas.menu[1] = 0;
                                            GameCanvas.returnScreen = 16;
                                            World.setScreen(10);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            case 17:
                                Hud.navigate(GameCanvas.optionCount);
                                if ((GameCanvas.keysPressed & 0x2000) > 0) {
                                    GameCanvas.leftSoftKey = 114;
                                    GameCanvas.rightSoftKey = 21;
                                    World.setScreen(7);
                                }
                                if ((GameCanvas.keysPressed & 0x41020) > 0) {
                                    GameCanvas.saveData[67] = 3;
                                    // This skips 21600000 ms, which is six hours.
                                    World.skipTime(21600000);
                                    GameCanvas.leftSoftKey = 114;
                                    GameCanvas.rightSoftKey = 125;
                                    GameCanvas.menuOpen = 0;
                                    GameCanvas.fullRedraw = true;
                                    // The screen id is written directly, so any logic in setScreen
                                    // is skipped for this transition.
                                    GameCanvas.screenState[0] = 0;
                                    dispatch(133, -3, 30, 0, -1);
                                }
                                break;
                            case 18:
                                Hud.navigate(GameCanvas.optionCount);
                                if ((GameCanvas.keysPressed & 0x2000) > 0) {
                                    GameCanvas.leftSoftKey = 114;
                                    GameCanvas.rightSoftKey = 21;
                                    World.setScreen(7);
                                }
                                if ((GameCanvas.keysPressed & 0x41020) > 0) {
                                    GameCanvas.leftSoftKey = 114;
                                    GameCanvas.rightSoftKey = 125;
                                    World.setScreen(7);
                                }
                                break;
                            case 19:
                                Hud.navigate(GameCanvas.optionCount);
                                if ((GameCanvas.keysPressed & 0x2000) > 0) {
                                    GameCanvas.leftSoftKey = 114;
                                    GameCanvas.rightSoftKey = 21;
                                    World.setScreen(7);
                                }
                                if ((GameCanvas.keysPressed & 0x41020) > 0) {
                                    GameCanvas.leftSoftKey = 114;
                                    GameCanvas.rightSoftKey = 125;
                                    World.setScreen(7);
                                }
                                break;
                            case 20:
                                Hud.navigate(4);
                                if ((GameCanvas.keysPressed & 0x2000) > 0) {
                                    World.setScreen(0);
                                }
                                break;
                            case 21:
                                Hud.navigate(GameCanvas.optionCount);
                                if ((GameCanvas.keysPressed & 0x2000) > 0) {
                                    GameCanvas.leftSoftKey = 114;
                                    GameCanvas.rightSoftKey = 21;
                                    World.setScreen(7);
                                }
                                if ((GameCanvas.keysPressed & 0x41020) > 0) {
                                    switch (GameCanvas.menu[1] + GameCanvas.menu[2]) {
                                        case 0:
                                            World.setScreen(18);
                                            break;
                                        case 1:
                                            World.setScreen(15);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            case 22:
                                // The tutorial has four options when extendedHelp is set and two
                                // otherwise.
                                Hud.navigate(GameCanvas.extendedHelp ? 4 : 2);
                                if ((GameCanvas.keysPressed & 0x2000) > 0) {
                                    GameCanvas.menu[1] = 0;
                                    GameCanvas.returnScreen = 22;
                                    World.setScreen(10);
                                    GameCanvas.sceneDirty = true;
                                    break;
                                }
                                // Mask 0x59070 covers the confirm and direction bits, so any of
                                // them turns the page.
                                if ((GameCanvas.keysPressed & 0x59070) > 0) {
                                    GameCanvas.fullRedraw = true;
                                    Hud.nextPage();
                                    GameCanvas.playSound(7);
                                }
                                break;
                            case 23:
                                Hud.navigate(GameCanvas.optionCount);
                                if ((GameCanvas.keysPressed & 0x40020) > 0) {
                                    switch (GameCanvas.menu[1] + GameCanvas.menu[2]) {
                                        case 0:
                                            GameCanvas.deleteSave();
                                            break;
                                        default:
                                            break;
                                    }
                                    GameCanvas.leftSoftKey = 114;
                                    GameCanvas.rightSoftKey = 21;
                                    World.setScreen(0);
                                }
                                break;
                            case 24:
                                {
                                    int step = 0;
                                    if ((GameCanvas.keysPressed & 0x2000) > 0) {
                                        GameCanvas.fullRedraw = true;
                                        GameCanvas.customizing = false;
                                        Hud.closeWardrobe();
                                        World.setScreen(2);
                                    } else if ((GameCanvas.keysPressed & 0x1000) <= 0 && ((GameCanvas.keysPressed & 0x40000) <= 0 || GameCanvas.wardrobeRow == 0)) {
                                        if ((GameCanvas.keysPressed & 0x20100) > 0) {
                                            GameCanvas.fullRedraw = true;
                                            if (++GameCanvas.wardrobeRow >= 3) {
                                                GameCanvas.wardrobeRow = 0;
                                            }
                                        } else if ((GameCanvas.keysPressed & 0x4004) > 0) {
                                            GameCanvas.fullRedraw = true;
                                            if (--GameCanvas.wardrobeRow < 0) {
                                                GameCanvas.wardrobeRow = 2;
                                            }
                                        } else if ((GameCanvas.keysPressed & 0x10040) > 0) {
                                            // Left and right change rows 1 and 2, while row 0 only
                                            // reacts to 0x40020, which rerolls its colours.
                                            if (GameCanvas.wardrobeRow != 0) {
                                                step = 1;
                                            }
                                        } else if ((GameCanvas.keysPressed & 0x40020) > 0) {
                                            if (GameCanvas.wardrobeRow == 0) {
                                                step = 1;
                                            }
                                        } else if ((GameCanvas.keysPressed & 0x8010) > 0 && GameCanvas.wardrobeRow != 0) {
                                            step = -1;
                                        }
                                    } else if (GameCanvas.wardrobeUnlocked[GameCanvas.wardrobeChoice]) {
                                        GameCanvas.fullRedraw = true;
                                        GameCanvas.playSound(7);
                                        World.setScreen(27);
                                    }
                                    if (step != 0) {
                                        int randomized = 0;
                                        GameCanvas.wardrobeChanged = 1;
                                        GameCanvas.wardrobeLastRow = GameCanvas.wardrobeRow;
                                        Actor.animLocked = false;
                                        switch (GameCanvas.wardrobeRow) {
                                            case 0:
                                                {
                                                    GameCanvas.fullRedraw = true;
                                                    // For row 0, wardrobeValue only records the stepped
                                                    // value; the outfit colours are picked at random
                                                    // instead.
                                                    GameCanvas.wardrobeValue = GameCanvas.outfit[GameCanvas.wardrobeRow] + step;
                                                    randomized = 1;
                                                    int tries = 0;
                                                    // pick random colours that differ from the ones stored in the character data
                                                    for (int part = 0; part < 2; part++) {
                                                        int base;
                                                        int color;
                                                        // The loop body does not change the condition's
                                                        // inputs apart from redrawing a random number. For
                                                        // each part it keeps drawing 0 to 15 until the
                                                        // colour differs from both stored values, at base +
                                                        // 1 and at base + 202.
                                                        do {
                                                            if (part == 0) {
                                                                base = 5;
                                                            } else {
                                                                base = 7;
                                                            }
                                                        } while ((color = (GameCanvas.random.nextInt() & 0x7fffffff) % 16)
                                                                == GameCanvas.characterData[base + 1] || color == GameCanvas.characterData[base + 202]);
                                                        int[] outfitValues = GameCanvas.outfit;
                                                        byte[] outfitData = GameCanvas.outfitBytes;
                                                        byte value = (byte) color;
                                                        // Part 0 writes outfitBytes[3] and outfit[1]; part 1
                                                        // writes outfitBytes[5] and outfit[2].
                                                        outfitData[(part << 1) + 3] = value;
                                                        outfitValues[part + 1] = value;
                                                    }
                                                    break;
                                                }
                                            case 1:
                                                GameCanvas.wardrobeValue = GameCanvas.outfit[GameCanvas.wardrobeRow];
                                                // Stepping wraps through 0 to 15 and skips values
                                                // equal to either character's entry. If all 16 were
                                                // excluded this would never end, but only two can be
                                                // excluded.
                                                do {
                                                    if ((GameCanvas.wardrobeValue += step) > 15) {
                                                        GameCanvas.wardrobeValue = 0;
                                                    }
                                                    if (GameCanvas.wardrobeValue < 0) {
                                                        GameCanvas.wardrobeValue = 15;
                                                    }
                                                } while (GameCanvas.wardrobeValue == GameCanvas.characterData[6] || GameCanvas.wardrobeValue == GameCanvas.characterData[207]);
                                                // outfitColors[2] always steps down by one, wrapping
                                                // to 15, whatever the direction of step.
                                                GameCanvas.outfitColors[2] = GameCanvas.outfitColors[2] - 1;
                                                if (GameCanvas.outfitColors[2] < 0) {
                                                    GameCanvas.outfitColors[2] = 15;
                                                }
                                                GameCanvas.saveData[5] = (byte) GameCanvas.outfitColors[2];
                                                break;
                                            case 2:
                                                GameCanvas.wardrobeValue = GameCanvas.outfit[GameCanvas.wardrobeRow];
                                                do {
                                                    if ((GameCanvas.wardrobeValue += step) > 15) {
                                                        GameCanvas.wardrobeValue = 0;
                                                    }
                                                    if (GameCanvas.wardrobeValue < 0) {
                                                        GameCanvas.wardrobeValue = 15;
                                                    }
                                                } while (GameCanvas.wardrobeValue == GameCanvas.characterData[8] || GameCanvas.wardrobeValue == GameCanvas.characterData[209]);
                                                GameCanvas.outfitColors[3] = GameCanvas.outfitColors[3] - 1;
                                                if (GameCanvas.outfitColors[3] < 0) {
                                                    GameCanvas.outfitColors[3] = 15;
                                                }
                                                GameCanvas.saveData[7] = (byte) GameCanvas.outfitColors[3];
                                                break;
                                            default:
                                                break;
                                        }
                                        // Row 0 has already written its results; rows 1 and 2
                                        // store the stepped value here.
                                        if (randomized == 0) {
                                            GameCanvas.outfit[GameCanvas.wardrobeRow] = GameCanvas.wardrobeValue;
                                        }
                                        GameCanvas.wardrobeChoice = 0;
                                        GameCanvas.fullRedraw = true;
                                        GameCanvas.leftSoftKey = 1;
                                        GameCanvas.rightSoftKey = 5;
                                        // outfit[1] and outfit[2] are mirrored into outfitBytes 5
                                        // and 7 before applyOutfit reads the array.
                                        GameCanvas.outfitBytes[5] = (byte) GameCanvas.outfit[1];
                                        GameCanvas.outfitBytes[7] = (byte) GameCanvas.outfit[2];
                                        Hud.applyOutfit(GameCanvas.wardrobeRow, GameCanvas.outfitBytes);
                                        Hud.refreshWardrobe();
                                        GameCanvas.rebuildPlayerSprite();
                                    }
                                    break;
                                }
                            case 25:
                                Hud.navigate(8);
                                if ((GameCanvas.keysPressed & 0x41020) > 0) {
                                    Actor.allowChat = 1;
                                    Actor.allowMove = 0;
                                    Actor.allowGift = 1;
                                    Actor.allowTrade = 1;
                                    Actor.allowFollow = 0;
                                    Actor.allowLeave = 1;
                                    Actor partner;
                                    (partner = Actor.partner).attrs[28] = 3;
                                    dispatch(182, GameCanvas.menu[1] + GameCanvas.menu[2], -1, -1, -1);
                                    Actor.player.setPose(5);
                                    World.setScreen(0);
                                }
                                if ((GameCanvas.keysPressed & 0x2000) > 0) {
                                    World.setScreen(0);
                                }
                                break;
                            case 26:
                                if ((GameCanvas.keysPressed & 0x2000) > 0) {
                                    GameCanvas.menu[1] = 0;
                                    GameCanvas.returnScreen = 26;
                                    World.setScreen(10);
                                    GameCanvas.sceneDirty = true;
                                }
                                // Mask 0x51060 turns the help page forward, and 0x8010 turns it
                                // back; both wrap through three pages.
                                if ((GameCanvas.keysPressed & 0x51060) > 0) {
                                    if (++GameCanvas.helpPage > 2) {
                                        GameCanvas.helpPage = 0;
                                    }
                                    GameCanvas.fullRedraw = true;
                                }
                                if ((GameCanvas.keysPressed & 0x8010) > 0) {
                                    if (--GameCanvas.helpPage < 0) {
                                        GameCanvas.helpPage = 2;
                                    }
                                    GameCanvas.fullRedraw = true;
                                }
                                break;
                            case 27:
                                Hud.navigate(GameCanvas.optionCount);
                                if ((GameCanvas.keysPressed & 0x41020) > 0) {
                                    GameCanvas.playSound(7);
                                    switch (GameCanvas.menu[1] + GameCanvas.menu[2]) {
                                        case 0:
                                            {
                                                GameCanvas.customizing = true;
                                                Hud.closeWardrobe();
                                                GameCanvas.saveData[97] = (byte) GameCanvas.wardrobeChoice;
                                                // Choice 0 copies saveData bytes 4 to 7 into 1504 to
                                                // 1507 before the sprite is recoloured.
                                                if (GameCanvas.wardrobeChoice == 0) {
                                                    GameCanvas.saveData[1504] = GameCanvas.saveData[4];
                                                    GameCanvas.saveData[1505] = GameCanvas.saveData[5];
                                                    GameCanvas.saveData[1506] = GameCanvas.saveData[6];
                                                    GameCanvas.saveData[1507] = GameCanvas.saveData[7];
                                                }
                                                SpriteSheet sheet = Actor.sprites[Actor.player.spriteIndex];
                                                GameCanvas.recolorSource = Actor.player.attrs;
                                                // recolorActive stays on only while the four frame
                                                // groups are cached, so the new colours are baked
                                                // into that cache.
                                                GameCanvas.recolorActive = true;
                                                sheet.cacheFrames(GameCanvas.gfx, 0, 720, 0);
                                                sheet.cacheFrames(GameCanvas.gfx, 1, 720, 0);
                                                sheet.cacheFrames(GameCanvas.gfx, 2, 720, 0);
                                                sheet.cacheFrames(GameCanvas.gfx, 3, 720, 0);
                                                GameCanvas.recolorActive = false;
                                                World.setScreen(2);
                                                break;
                                            }
                                        case 1:
                                            GameCanvas.fullRedraw = true;
                                            World.setScreen(24);
                                            break;
                                        default:
                                            break;
                                    }
                                    // After confirming, this break skips the back-key check for
                                    // the rest of the frame.
                                    break;
                                }
                                if ((GameCanvas.keysPressed & 0x2000) > 0) {
                                    GameCanvas.fullRedraw = true;
                                    World.setScreen(24);
                                }
                                break;
                            case 31:
                                if ((GameCanvas.keysPressed & 0x40020) > 0) {
                                    // Screen 31 restores every value saved on entry: soft keys,
                                    // screen, previous screen and a pending sound.
                                    GameCanvas.leftSoftKey = GameCanvas.savedLeftKey;
                                    GameCanvas.rightSoftKey = GameCanvas.savedRightKey;
                                    GameCanvas.screenState[0] = GameCanvas.savedScreen;
                                    GameCanvas.screenState[1] = GameCanvas.savedPrevScreen;
                                    if (GameCanvas.savedSound > -1) {
                                        GameCanvas.playSound(GameCanvas.savedSound);
                                        GameCanvas.savedSound = -1;
                                    }
                                    GameCanvas.hudDirty = true;
                                    GameCanvas.fullRedraw = true;
                                    GameCanvas.overlayDirty = true;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                // In debug mode 4, 0x400 advances one hour and 0x800 advances ten minutes; the
                // second also returns early.
                if (GameCanvas.debugMode == 4) {
                    if ((GameCanvas.keysPressed & 0x400) > 0) {
                        World.advanceTime(3600000);
                    }
                    if ((GameCanvas.keysPressed & 0x800) > 0) {
                        World.advanceTime(600000);
                        return;
                    }
                }
                break;
            case 2:
                try {
                    // While screen 31 is showing and nothing is dirty, painting is skipped and the
                    // last frame stays on screen.
                    if (GameCanvas.screenState[0] == 31 && !GameCanvas.fullRedraw && !GameCanvas.sceneDirty && !GameCanvas.overlayDirty) {
                        return;
                    }
                    switch (GameCanvas.menu[0]) {
                        case 0:
                            if (GameCanvas.menuOpen == 1) {
                                // A full redraw forces the menu to count as dirty for this frame.
                                if (!GameCanvas.fullRedraw && GameCanvas.menuDirty != 1) {
                                    GameCanvas.menuDirty = 0;
                                } else {
                                    GameCanvas.menuDirty = 1;
                                }
                                Graphics g = GameCanvas.gfx;
                                if (GameCanvas.menuDirty == 1) {
                                    g.setColor(GameCanvas.backgroundColor);
                                    g.fillRect(0, 24, 240, 272);
                                    g.setColor(0);
                                    g.drawLine(0, 24, 240, 24);
                                }
                                switch (GameCanvas.menuTab) {
                                    case 0:
                                        GameCanvas.drawCharacterList();
                                        break;
                                    case 1:
                                        GameCanvas.drawStatusPage();
                                        break;
                                    case 2:
                                        GameCanvas.drawRelationPage();
                                        break;
                                    default:
                                        break;
                                }
                                GameCanvas.drawMenuFrame(g);
                                // After the menu has been drawn, a full redraw is always requested
                                // for the next frame.
                                if (!GameCanvas.fullRedraw) {
                                    GameCanvas.fullRedraw = true;
                                }
                                Hud.drawTopBar(g);
                                Hud.drawSoftKeys(g);
                                if (GameCanvas.menuDirty == 1 || GameCanvas.hudDirty) {
                                    GameCanvas.font.setPalette(1);
                                    switch (GameCanvas.menuTab) {
                                        case 0:
                                            GameCanvas.drawTitle(g, GameCanvas.getTitleText(GameCanvas.menuTexts, 28), GameCanvas.font, 120, 10, 111, true, 3);
                                            break;
                                        case 1:
                                            GameCanvas.drawTitle(g, GameCanvas.getTitleText(GameCanvas.menuTexts, 27), GameCanvas.font, 120, 10, 111, true, 3);
                                            break;
                                        case 2:
                                            GameCanvas.drawTitle(g, GameCanvas.getTitleText(GameCanvas.menuTexts, 26), GameCanvas.font, 120, 10, 111, true, 3);
                                            break;
                                        default:
                                            break;
                                    }
                                    GameCanvas.titleDirty = 0;
                                }
                                GameCanvas.menuDirty = 0;
                            } else if (GameCanvas.screenState[0] == 20) {
                                if (GameCanvas.fullRedraw) {
                                    Hud.drawShopBackground(GameCanvas.gfx, false);
                                    GameCanvas.font.setPalette(1);
                                    // This text is a literal and is drawn as it stands.
                                    GameCanvas.font.drawString(GameCanvas.gfx, "_E - LOFT_", 120, 12, 3);
                                }
                                if (GameCanvas.hudDirty) {
                                    GameCanvas.gfx.setColor(GameCanvas.backgroundColor);
                                    GameCanvas.gfx.fillRect(0, 152, 240, 32);
                                    GameCanvas.gfx.fillRect(0, 72, 240, 48);
                                    GameCanvas.font.setPalette(0);
                                    GameCanvas.font.drawMultiline(GameCanvas.gfx,
                                            new StringBuffer().append("Cost|$").append(GameCanvas.itemPrices[GameCanvas.menu[2] + GameCanvas.menu[1]])
                                            .toString(), 180, 80, 3);
                                }
                            } else if (GameCanvas.choiceMode != 1) {
                                // Phase 2 means an event screen has just closed, so pending events
                                // are checked again straight away before the world is drawn.
                                if (GameCanvas.eventPhase == 2 && GameCanvas.screenState[0] != 11) {
                                    GameCanvas.eventPhase = 0;
                                    GameCanvas.eventCheck = 1;
                                    // eventCheck is set to 1 just before the test, so the check
                                    // below always runs.
                                    GameCanvas.pendingEvent = -1;
                                    if (GameCanvas.eventCheck == 1) {
                                        GameCanvas.pendingEvent = -1;
                                        GameCanvas.eventCheck = 0;
                                        Hud.checkEvents();
                                    }
                                    if (GameCanvas.pendingEvent != -1) {
                                        GameCanvas.screenState[49] = 0;
                                        GameCanvas.screenState[41] = GameCanvas.pendingEvent;
                                        Hud.openEventView(true);
                                        // Events start at 4; each event has six tip texts after
                                        // the first four, picked by its stored level. For example,
                                        // event 6 at level 2 gives 4 + 12 + 2 = 18.
                                        byte level = GameCanvas.saveData[101 + (GameCanvas.pendingEvent - 4)];
                                        GameCanvas.screenState[43] = 4 + (GameCanvas.pendingEvent - 4) * 6 + level;
                                        World.setScreen(11);
                                    }
                                } else if (GameCanvas.screenState[0] == 24) {
                                    Hud.drawWardrobe(GameCanvas.gfx);
                                } else if (GameCanvas.screenState[0] == 27) {
                                    if (GameCanvas.fullRedraw) {
                                        Hud.drawWardrobe(GameCanvas.gfx);
                                    }
                                    Hud.drawDialog(GameCanvas.gfx, GameCanvas.messageTexts, GameCanvas.optionCount, 123, 8, true);
                                    if (GameCanvas.fullRedraw) {
                                        GameCanvas.fullRedraw = false;
                                    }
                                } else {
                                    // The world is only redrawn while it runs, or when something
                                    // has marked it dirty.
                                    if (!GameCanvas.worldPaused || GameCanvas.sceneDirty || GameCanvas.worldDirty || GameCanvas.overlayDirty) {
                                        if (GameCanvas.fullscreenMenu) {
                                            Hud.drawBackdrop(GameCanvas.gfx);
                                            GameCanvas.drawPanel(GameCanvas.gfx, 7);
                                        } else {
                                            GameCanvas.drawWorld(GameCanvas.gfx);
                                            World.drawActors(GameCanvas.gfx);
                                        }
                                        GameCanvas.sceneDirty = false;
                                        GameCanvas.frameDrawn = true;
                                    }
                                    // Positions are in 1/16 pixel units, and the camera is added
                                    // before the shift. For example, 1600 + 0 >> 4 gives 100.
                                    int screenX = Actor.player.posX + GameCanvas.cameraX >> 4;
                                    int screenY = Actor.player.posY + GameCanvas.cameraY >> 4;
                                    if (Actor.emoteTimer > 0 && GameCanvas.screenState[0] != 2 && GameCanvas.screenState[0] != 5 && GameCanvas.screenState[0] != 3
                                            && Actor.mode != 2) {
                                        if (Actor.mode != 5 && Actor.mode != 6 && Actor.mode != 4) {
                                            GameCanvas.effectSprite.paintFrame(GameCanvas.gfx, 2 + GameCanvas.frameCounter % 5, screenX, screenY - 60, 0, 0, 0);
                                        }
                                        Actor.emoteTimer = 0;
                                    }
                                    if (GameCanvas.flags[6]) {
                                        // The trailing && requires screen 1 with screenState[6] of
                                        // -2, so that is the only case in which this frame is
                                        // painted.
                                        if ((GameCanvas.screenState[0] != 3 && GameCanvas.screenState[0] != 2 && GameCanvas.screenState[0] == 0
                                                && (Actor.mode == 0 || Actor.mode == 1) || GameCanvas.screenState[0] == 1 && GameCanvas.screenState[6] == -2)
                                                && GameCanvas.screenState[0] == 1 && GameCanvas.screenState[6] == -2) {
                                            GameCanvas.effectSprite.paintFrame(GameCanvas.gfx, 2 + GameCanvas.frameCounter % 5, screenX, screenY - 60, 0, 0, 0);
                                        }
                                        // The arrow flag is cleared once the target in 39/40
                                        // matches the point in 37/38.
                                        if (GameCanvas.screenState[39] == GameCanvas.screenState[37] && GameCanvas.screenState[40] == GameCanvas.screenState[38]) {
                                            GameCanvas.flags[4] = false;
                                        }
                                    }
                                    if (GameCanvas.flags[4]) {
                                        // an arrow at the screen edge points to a target that is off screen
                                        int[] bounds = {0, 0, 240, 320};
                                        int arrowX = 120;
                                        int arrowY = 160;
                                        int side = 0;
                                        if (!Actor.isInside(GameCanvas.screenState[37], GameCanvas.screenState[38], bounds) && GameCanvas.screenState[0] != 1 && GameCanvas.screenState[0] != 2) {
                                            if (GameCanvas.screenState[38] < 0) {
                                                arrowY = 60;
                                                side = 3;
                                            } else if (GameCanvas.screenState[38] > 320) {
                                                arrowY = 290;
                                                side = 4;
                                            }
                                            // A horizontal edge overrides the vertical side for
                                            // the frame choice, but the arrow keeps the y position
                                            // set above.
                                            if (GameCanvas.screenState[37] < 0) {
                                                arrowX = 30;
                                                side = 1;
                                            } else if (GameCanvas.screenState[37] > 240) {
                                                arrowX = 210;
                                                side = 2;
                                            }
                                            switch (side) {
                                                case 1:
                                                    GameCanvas.effectSprite.paintFrame(GameCanvas.gfx, 21 + GameCanvas.frameCounter % 5, arrowX, arrowY, 0, 0, 0);
                                                    break;
                                                case 2:
                                                    GameCanvas.effectSprite.paintFrame(GameCanvas.gfx, 31 + GameCanvas.frameCounter % 5, arrowX, arrowY, 0, 0, 0);
                                                    break;
                                                case 3:
                                                    GameCanvas.effectSprite.paintFrame(GameCanvas.gfx, 26 + GameCanvas.frameCounter % 5, arrowX, arrowY, 0, 0, 0);
                                                    break;
                                                case 4:
                                                    GameCanvas.effectSprite.paintFrame(GameCanvas.gfx, 16 + GameCanvas.frameCounter % 5, arrowX, arrowY, 0, 0, 0);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        // The flag is cleared on every frame, so the arrow has to
                                        // be requested again each frame.
                                        GameCanvas.flags[4] = false;
                                    }
                                    if (GameCanvas.transitionType == 1) {
                                        if (GameCanvas.clipped) {
                                            GameCanvas.setClipRect(GameCanvas.gfx, 0, GameCanvas.viewTop, GameCanvas.viewWidth, GameCanvas.viewHeight);
                                        }
                                        Hud.drawBackdrop(GameCanvas.gfx);
                                    }
                                    Graphics g = GameCanvas.gfx;
                                    switch (GameCanvas.transitionType) {
                                        case 0:
                                            // Type 0 is a single frame that forces a full redraw
                                            // and then ends.
                                            GameCanvas.transitionType = -1;
                                            GameCanvas.fullRedraw = true;
                                            break;
                                        case 1:
                                            Hud.drawBackdrop(g);
                                            break;
                                        case 3:
                                        case 4:
                                            {
                                                Graphics graphics = g;
                                                int progress;
                                                // Type 4 shrinks and type 3 grows the top and bottom
                                                // bars, each up to 160 pixels. For example, a timer
                                                // of 2 out of 5 gives 64 pixels for type 4.
                                                int size = (progress = GameCanvas.transitionType == 4 ? GameCanvas.transitionTimer : GameCanvas.transitionLength - GameCanvas.transitionTimer) * 160 / GameCanvas.transitionLength;
                                                graphics.setColor(0);
                                                graphics.fillRect(0, 0, 240, size);
                                                graphics.fillRect(0, 320 - size, 240, size);
                                                // The timer is frozen while screen 31 is showing, so
                                                // transitions pause along with it.
                                                if (GameCanvas.screenState[0] != 31) {
                                                    GameCanvas.transitionTimer--;
                                                }
                                                if (GameCanvas.transitionTimer == 0) {
                                                    // Type 3 becomes type 1, which keeps the backdrop
                                                    // drawn once the bars have closed.
                                                    if (GameCanvas.transitionType == 3) {
                                                        GameCanvas.transitionType = 1;
                                                        break;
                                                    }
                                                    GameCanvas.transitionType = -1;
                                                }
                                                break;
                                            }
                                        case 5:
                                        case 6:
                                        case 9:
                                        case 10:
                                            {
                                                Graphics graphics = g;
                                                int progress;
                                                // This is a horizontal wipe of up to 240 pixels.
                                                // Type 9 divides by length - 1, so its last frame
                                                // fills the screen, and a length of 1 would divide
                                                // by zero.
                                                int size = (progress = GameCanvas.transitionType == 10 ? GameCanvas.transitionTimer : GameCanvas.transitionLength - GameCanvas.transitionTimer) * 240
                                                        / (GameCanvas.transitionLength - (GameCanvas.transitionType == 9 ? 1 : 0));
                                                graphics.setColor(0);
                                                graphics.fillRect(0, 0, size, 320);
                                                if (GameCanvas.screenState[0] != 31) {
                                                    GameCanvas.transitionTimer--;
                                                }
                                                if (GameCanvas.transitionTimer == 0) {
                                                    GameCanvas.transitionType = -1;
                                                }
                                                break;
                                            }
                                        case 7:
                                            GameCanvas.effectActive = true;
                                            break;
                                        case 8:
                                            GameCanvas.transitionType = -1;
                                            GameCanvas.effectActive = false;
                                            break;
                                        case 11:
                                            {
                                                Graphics graphics = g;
                                                // At the midpoint, type 11 holds on the backdrop for
                                                // transitionHold frames before opening again.
                                                if (GameCanvas.transitionTimer == GameCanvas.transitionLength >> 1 && GameCanvas.transitionHold > 0) {
                                                    Hud.drawBackdrop(graphics);
                                                    if (GameCanvas.screenState[0] != 31) {
                                                        GameCanvas.transitionHold--;
                                                    }
                                                    break;
                                                }
                                                int left = 0;
                                                int top = 0;
                                                int size;
                                                // In the first half the bars grow toward 160, and in
                                                // the second half they shrink back; for example, a
                                                // length of 10 gives halves of 5 frames.
                                                if (GameCanvas.transitionTimer > GameCanvas.transitionLength >> 1) {
                                                    int remaining;
                                                    size = (remaining = GameCanvas.transitionLength - GameCanvas.transitionTimer) * 160 / (GameCanvas.transitionLength >> 1);
                                                } else {
                                                    int remaining;
                                                    size = (remaining = GameCanvas.transitionTimer) * 160 / (GameCanvas.transitionLength >> 1);
                                                }
                                                graphics.setColor(0);
                                                graphics.fillRect(0, 0, 240, size);
                                                graphics.fillRect(0, 320 - size, 240, size);
                                                if (GameCanvas.screenState[0] != 31) {
                                                    GameCanvas.transitionTimer--;
                                                }
                                                if (GameCanvas.transitionTimer == 0) {
                                                    GameCanvas.transitionType = -1;
                                                    GameCanvas.transitionHold = 0;
                                                }
                                                break;
                                            }
                                        case 12:
                                        case 13:
                                            {
                                                Graphics graphics = g;
                                                int progress;
                                                // This is an iris that grows or shrinks up to 320
                                                // pixels across. Type 12 divides by length - 1, so a
                                                // length of 1 divides by zero.
                                                int size = (progress = GameCanvas.transitionType == 13 ? GameCanvas.transitionTimer : GameCanvas.transitionLength - GameCanvas.transitionTimer) * 320
                                                        / (GameCanvas.transitionLength - (GameCanvas.transitionType == 12 ? 1 : 0));
                                                if (GameCanvas.transitionType == 13 && GameCanvas.transitionTimer == GameCanvas.transitionLength || GameCanvas.transitionType == 12 && GameCanvas.transitionTimer == 1) {
                                                    Hud.drawBackdrop(graphics);
                                                } else {
                                                    graphics.setColor(0);
                                                    graphics.fillRoundRect(120 - (size >> 1), 160 - (size >> 1), size, size, size,
                                                            size);
                                                }
                                                if (GameCanvas.screenState[0] != 31) {
                                                    GameCanvas.transitionTimer--;
                                                }
                                                if (GameCanvas.transitionTimer == 0) {
                                                    GameCanvas.transitionType = -1;
                                                }
                                                break;
                                            }
                                        default:
                                            break;
                                    }
                                    Graphics screen = GameCanvas.gfx;
                                    switch (GameCanvas.screenState[0]) {
                                        case 1:
                                            if (GameCanvas.dialogSkippable == 0) {
                                                Graphics canvas = screen;
                                                String text;
                                                int lines;
                                                // Text is wrapped to 172 pixels. One extra line is
                                                // always added, and a second one for text shorter
                                                // than two lines, so the box is at least three lines
                                                // tall.
                                                if ((lines = World.countLines(text = GameCanvas.font.wrap(GameCanvas.dialogLines[GameCanvas.screenState[5]], 172))) < 2) {
                                                    lines++;
                                                }
                                                lines++;
                                                int boxY = 160;
                                                // screenState[7] picks where the box sits: 0 is low,
                                                // 1 follows the speaker kind, and 2 is low but rises
                                                // as lines are added.
                                                switch (GameCanvas.screenState[7]) {
                                                    case 0:
                                                        boxY = 201;
                                                        break;
                                                    case 1:
                                                        {
                                                            int top;
                                                            if (GameCanvas.screenState[6] == -2) {
                                                                top = 101;
                                                            } else {
                                                                top = 61;
                                                            }
                                                            // For example, three lines with a speaker gives 61 +
                                                            // 25 = 86 as the centre.
                                                            boxY = top + (lines * 17 >> 1);
                                                            break;
                                                        }
                                                    case 2:
                                                        boxY = 210;
                                                        if (lines > 3) {
                                                            boxY = 210 - ((lines - 3) * 17 >> 1);
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                if (GameCanvas.screenState[6] == -2 && GameCanvas.transitionType != 1) {
                                                    Actor.player.setPose(0);
                                                }
                                                GameCanvas.setPanelColor(4224248);
                                                // The box starts half its height above boxY, and its
                                                // height is lines * 14 + 30.
                                                GameCanvas.drawWindow(canvas, 8, boxY - (lines * 17 >> 1) + 1, 223, lines * 14 + 8 + 22,
                                                        null, null, -1, 16, 8);
                                                GameCanvas.resetPanelColor();
                                                // screenState[6] is the speaker: an actor index when
                                                // it is 0 or more, -1 for the player, and other
                                                // negative values for fixed labels.
                                                if (GameCanvas.screenState[6] > -2) {
                                                    if (GameCanvas.screenState[6] > -1) {
                                                        Hud.drawHearts(canvas, 158, boxY - (lines * 17 >> 1) + 3, GameCanvas.screenState[30],
                                                                GameCanvas.actors[GameCanvas.screenState[6]].attrs[12]);
                                                        GameCanvas.font.setPalette(1);
                                                    }
                                                    GameCanvas.font.setPalette(1);
                                                    GameCanvas.font.drawString(canvas, GameCanvas.dialogLines[0], 36, boxY - (lines * 17 >> 1) + 8, 36);
                                                    if (GameCanvas.screenState[7] == 1) {
                                                        // The portrait is clipped to a 38-pixel strip above
                                                        // the box, and the clip is restored to the full
                                                        // screen afterwards.
                                                        GameCanvas.setClipRect(canvas, 0, 47, 240, 38);
                                                    } else {
                                                        GameCanvas.setClipRect(canvas, 0, boxY - (lines * 17 >> 1) - 12, 240, 38);
                                                    }
                                                    if (GameCanvas.screenState[6] > -1 && GameCanvas.actors[GameCanvas.screenState[6]].kind == 4) {
                                                        GameCanvas.actors[GameCanvas.screenState[6]]
                                                                .drawPortrait(canvas, GameCanvas.portraitFrame,
                                                                GameCanvas.characterData[GameCanvas.actors[GameCanvas.screenState[6]].attrs[12] * 201 + 1], 22,
                                                                boxY - (lines * 17 >> 1) + 48);
                                                    } else if (GameCanvas.screenState[6] == -1) {
                                                        Actor.player.drawPortrait(canvas, GameCanvas.portraitFrame, GameCanvas.saveData[0], 22,
                                                                boxY - (lines * 17 >> 1) + 48);
                                                    }
                                                    GameCanvas.setClipRect(canvas, 0, 0, 240, 320);
                                                }
                                                if (GameCanvas.screenState[6] == -3) {
                                                    GameCanvas.font.drawString(canvas, GameCanvas.dialogLines[0], 42,
                                                            boxY - (lines * 17 >> 1) - 7 + 6 + 8, 36);
                                                    GameCanvas.uiSprites.paintFrame(canvas, 112, 18, boxY - (lines * 17 >> 1) - 1, 0, 0, 0);
                                                } else if (GameCanvas.screenState[6] == -6) {
                                                    GameCanvas.font.drawString(canvas, GameCanvas.getText(GameCanvas.menuTexts, 23), 35,
                                                            boxY - (lines * 17 >> 1) - 7 + 6 - 4 + 13, 36);
                                                    GameCanvas.uiSprites.paintFrame(canvas, 166, 18, boxY - (lines * 17 >> 1) - 2 + 13, 0, 0,
                                                            0);
                                                } else if (GameCanvas.screenState[6] == -7) {
                                                    GameCanvas.font.drawString(canvas, GameCanvas.getText(GameCanvas.menuTexts, 22), 29,
                                                            boxY - (lines * 17 >> 1) - 7 + 6 + 8, 36);
                                                    GameCanvas.font.setPalette(1);
                                                    GameCanvas.font.drawString(canvas, GameCanvas.dialogLines[0], 219,
                                                            boxY - (lines * 17 >> 1) - 7 + 6 + 8, 40);
                                                    GameCanvas.font.setPalette(0);
                                                    GameCanvas.uiSprites.paintFrame(canvas, 124, 18, boxY - (lines * 17 >> 1) + 8, 0, 0, 0);
                                                } else if (GameCanvas.screenState[6] == -5) {
                                                    GameCanvas.font.drawString(canvas, GameCanvas.getText(GameCanvas.menuTexts, 21), 30,
                                                            boxY - (lines * 17 >> 1) - 7 + 6 + 5, 36);
                                                    GameCanvas.uiSprites.paintFrame(canvas, 124, 13, boxY - (lines * 17 >> 1) + 6, 0, 0, 0);
                                                }
                                                GameCanvas.font.setPalette(1);
                                                if (GameCanvas.screenState[6] == -6) {
                                                    GameCanvas.font.drawMultiline(canvas, text, 24,
                                                            boxY - (lines * 17 >> 1) + 2 + 7 + 8 + 3 - 10 + 13 + 10, 20);
                                                } else {
                                                    GameCanvas.font.drawMultiline(canvas, text, 24,
                                                            boxY - (lines * 17 >> 1) + 2 + 7 + 18 + 3 - 10 + 10, 20);
                                                }
                                                if (GameCanvas.screenState[6] == -6) {
                                                    GameCanvas.arrowIcon.paint(canvas, 232, boxY + 50, 0, 0, 0);
                                                    break;
                                                }
                                                GameCanvas.arrowIcon.paint(canvas, 232, boxY + 50, 0, 0, 0);
                                            }
                                            break;
                                        case 4:
                                            Hud.drawChoices(screen);
                                            break;
                                        case 5:
                                            Hud.drawShop(screen);
                                            break;
                                        case 6:
                                            Hud.drawGiftList(screen);
                                            break;
                                        case 11:
                                            {
                                                // The event screen freezes the world and the player
                                                // on every frame it is drawn.
                                                GameCanvas.worldPaused = true;
                                                Actor.player.frozen = true;
                                                GameCanvas.flags[10] = true;
                                                // Events 8 and 11, and a result of -1, use the
                                                // second colour scheme and the texts that go with
                                                // it.
                                                if (GameCanvas.screenState[41] == 11 || GameCanvas.screenState[41] == 8 || GameCanvas.eventResult == -1) {
                                                    GameCanvas.flags[10] = false;
                                                }
                                                screen.setColor(GameCanvas.panelColor);
                                                screen.fillRect(0, 24, 240, 272);
                                                screen.setColor(0);
                                                screen.drawLine(0, 24, 240, 24);
                                                screen.setColor(0);
                                                screen.fillRoundRect(4, 26, 232, 270, 4, 4);
                                                screen.setColor(GameCanvas.flags[10] ? 16777215 : 16403789);
                                                screen.fillRoundRect(5, 27, 230, 12, 4, 4);
                                                screen.setColor(GameCanvas.flags[10] ? 11523311 : 8730166);
                                                screen.fillRect(5, 36, 230, 8);
                                                screen.setColor(GameCanvas.flags[10] ? GameCanvas.highlightColor : 11875894);
                                                screen.fillRect(5, 36, 230, 4);
                                                int titleId = GameCanvas.flags[10] ? 24 : 25;
                                                GameCanvas.font.setPalette(GameCanvas.flags[10] ? 1 : 0);
                                                GameCanvas.font.drawString(screen, GameCanvas.getText(GameCanvas.menuTexts, titleId), 120, 33, 3);
                                                screen.setColor(GameCanvas.flags[10] ? 11523311 : 11875894);
                                                screen.fillRoundRect(5, 216, 230, 79, 4, 4);
                                                GameCanvas.fillGradient(5, 42, 229, 172, GameCanvas.flags[10] ? 464436 : 2754569,
                                                        GameCanvas.flags[10] ? 537191 : 5376532, 0, false, false);
                                                // Tip texts are loaded lazily the first time an
                                                // event screen is drawn.
                                                if (GameCanvas.tipTexts == null) {
                                                    GameCanvas.tipTexts = GameCanvas.loadTexts(56, true);
                                                }
                                                GameCanvas.font.setPalette(GameCanvas.flags[10] ? 1 : 0);
                                                GameCanvas.font.drawWrapped(screen, GameCanvas.getText(GameCanvas.tipTexts, GameCanvas.screenState[43]), 120, 245, 224, 3);
                                                Hud.drawTopBar(screen);
                                                Hud.drawSoftKeys(screen);
                                                if (GameCanvas.flags[10]) {
                                                    World.drawGradientFrame(screen, 468819, 10593895, 88, 42, 64, 147, 32, 16);
                                                } else {
                                                    World.drawGradientFrame(screen, 4594209, 5994634, 88, 42, 64, 147, 32, 16);
                                                }
                                                if (GameCanvas.flags[10]) {
                                                    GameCanvas.uiSprites.paintFrame(screen, 289 + GameCanvas.frameCounter % 5, 120, 126, 0, 0, 0);
                                                }
                                                // The first scheme always uses portrait frame 42 and
                                                // the second uses 47.
                                                if (GameCanvas.screenState[42] != 0 && !GameCanvas.flags[10]) {
                                                    if (GameCanvas.screenState[42] == 0 || !GameCanvas.flags[10]) {
                                                        GameCanvas.screenState[42] = 47;
                                                    }
                                                } else {
                                                    GameCanvas.screenState[42] = 42;
                                                }
                                                Actor.player.drawPortrait(screen, GameCanvas.screenState[42], GameCanvas.saveData[0], 120, 196);
                                                if (GameCanvas.flags[10]) {
                                                    GameCanvas.uiSprites.paintFrame(screen, 294 + GameCanvas.frameCounter % 3, 29, 34, 0, 0, 0);
                                                    GameCanvas.uiSprites.paintFrame(screen, 294 + GameCanvas.frameCounter % 3, 211, 34, 0, 0, 0);
                                                    GameCanvas.uiSprites.paintFrame(screen, 294 + GameCanvas.frameCounter % 3, 120, 276, 0, 0, 0);
                                                    break;
                                                }
                                                GameCanvas.uiSprites.paintFrame(screen, 332, 14, 32, 0, 0, 0);
                                                GameCanvas.uiSprites.paintFrame(screen, 332, 27, 32, 0, 0, 0);
                                                GameCanvas.uiSprites.paintFrame(screen, 332, 40, 32, 0, 0, 0);
                                                GameCanvas.uiSprites.paintFrame(screen, 332, 223, 32, 0, 0, 0);
                                                GameCanvas.uiSprites.paintFrame(screen, 332, 210, 32, 0, 0, 0);
                                                GameCanvas.uiSprites.paintFrame(screen, 332, 197, 32, 0, 0, 0);
                                                GameCanvas.uiSprites.paintFrame(screen, 332, 102, 273, 0, 0, 0);
                                                GameCanvas.uiSprites.paintFrame(screen, 165, 121, 273, 0, 0, 0);
                                                GameCanvas.uiSprites.paintFrame(screen, 332, 138, 273, 0, 0, 0);
                                                break;
                                            }
                                        default:
                                            break;
                                    }
                                    Hud.drawTopBar(GameCanvas.gfx);
                                    Actor selected = null;
                                    int selectedIndex;
                                    if ((selectedIndex = GameCanvas.findActor(Actor.selectedId)) > -1) {
                                        selected = GameCanvas.actors[selectedIndex];
                                    }
                                    // The status bar is drawn unless a full redraw is pending, and
                                    // the event screen ignores that rule. The shop and dialog have
                                    // their own checks.
                                    if (GameCanvas.screenState[0] != 0 && (!GameCanvas.fullRedraw || GameCanvas.screenState[0] == 11)) {
                                        if (GameCanvas.screenState[0] != 5 && GameCanvas.screenState[0] != 1) {
                                            if (selected != null && GameCanvas.screenState[0] != 11 && selected.kind == 4) {
                                                Hud.drawStatusBar(GameCanvas.gfx);
                                            }
                                        } else {
                                            GameCanvas.statusShown = true;
                                            // During dialog with a kind 4 actor selected, the bar
                                            // is drawn only when that actor's record matches the
                                            // speaker.
                                            if (GameCanvas.screenState[0] != 1 || selected == null || selected.kind != 4
                                                    || GameCanvas.characterData[selected.attrs[12] * 201] == GameCanvas.actors[GameCanvas.screenState[6]].attrs[12]) {
                                                Hud.drawStatusBar(GameCanvas.gfx);
                                            }
                                        }
                                    } else {
                                        GameCanvas.statusShown = true;
                                        Hud.drawStatusBar(GameCanvas.gfx);
                                    }
                                    if (GameCanvas.overlayMode == 1) {
                                        if (GameCanvas.overlayInit) {
                                            GameCanvas.overlayInit = false;
                                            Hud.initOverlay();
                                        }
                                        Hud.drawOverlay(GameCanvas.gfx);
                                        GameCanvas.leftSoftKey = -1;
                                        GameCanvas.rightSoftKey = -1;
                                    }
                                    if (GameCanvas.messageReset == 1) {
                                        GameCanvas.messageReset = 0;
                                        // message is set to "" just before the comparison, so
                                        // showMessage is not reached.
                                        GameCanvas.message = "";
                                        int count = 0;
                                        if (GameCanvas.message != "") {
                                            World.showMessage();
                                        }
                                        GameCanvas.messageSlots[0] = 0;
                                        GameCanvas.messageSlots[1] = 0;
                                        GameCanvas.messageSlots[2] = 0;
                                        GameCanvas.messageSlots[3] = 0;
                                    }
                                    // Events are never queued while the event screen itself is
                                    // open.
                                    if (GameCanvas.screenState[0] != 11) {
                                        if (GameCanvas.eventCheck == 1) {
                                            GameCanvas.pendingEvent = -1;
                                            GameCanvas.eventCheck = 0;
                                            Hud.checkEvents();
                                        }
                                        if (GameCanvas.pendingEvent != -1) {
                                            GameCanvas.screenState[41] = GameCanvas.pendingEvent;
                                            byte level = GameCanvas.saveData[101 + (GameCanvas.pendingEvent - 4)];
                                            GameCanvas.screenState[43] = 4 + (GameCanvas.pendingEvent - 4) * 6 + level;
                                            World.setScreen(11);
                                        }
                                    }
                                    // The loading icon shows while screenState[44] counts down.
                                    // loadingShown alternates and keeps the area dirty on each
                                    // frame it is drawn.
                                    if (GameCanvas.screenState[44] > 0 && !GameCanvas.isBlockingScreen(GameCanvas.screenState[0]) || GameCanvas.loadingShown) {
                                        GameCanvas.fullRedraw = true;
                                        GameCanvas.overlayDirty = true;
                                        GameCanvas.fillArea(GameCanvas.gfx, 30, 0, 15, 24);
                                        if (!GameCanvas.loadingShown) {
                                            GameCanvas.uiSprites.paintFrame(GameCanvas.gfx, 186 + GameCanvas.frameCounter % 6, 40, 12, 0, 0, 0);
                                            // For example, a count of 12 selects frame 180 and a
                                            // count of 2 selects frame 185.
                                            GameCanvas.uiSprites.paintFrame(GameCanvas.gfx, 180 + (12 - GameCanvas.screenState[44] >> 1), 24, 24, 0, 0, 0);
                                        } else {
                                            Hud.drawTopBar(GameCanvas.gfx);
                                        }
                                        GameCanvas.screenState[44]--;
                                        if (GameCanvas.screenState[44] <= 0 && !GameCanvas.loadingShown) {
                                            GameCanvas.loadingShown = true;
                                        } else {
                                            GameCanvas.loadingShown = false;
                                        }
                                        GameCanvas.setClipRect(GameCanvas.gfx, 0, GameCanvas.viewTop, GameCanvas.viewWidth, GameCanvas.viewHeight);
                                    } else {
                                        GameCanvas.overlayDirty = false;
                                    }
                                }
                            }
                            // These overlay screens draw on top of whatever was painted above.
                            // Each one forces a full redraw so the world is repainted under it on
                            // the next frame.
                            if (GameCanvas.screenState[0] == 26) {
                                Hud.drawHelp(GameCanvas.gfx, true);
                            }
                            if (GameCanvas.screenState[0] == 10) {
                                if (Actor.mode != 6 && Actor.mode != 4) {
                                    Actor.player.setPose(0);
                                }
                                GameCanvas.fullRedraw = true;
                                Hud.drawDialog(GameCanvas.gfx, GameCanvas.menuTexts, 4, 0, 1, false);
                                break;
                            }
                            if (GameCanvas.screenState[0] == 12) {
                                GameCanvas.fullRedraw = true;
                                Hud.drawDialog(GameCanvas.gfx, GameCanvas.menuTexts, GameCanvas.optionCount, 13, 5, true);
                                break;
                            }
                            if (GameCanvas.screenState[0] == 14) {
                                GameCanvas.fullRedraw = true;
                                if (GameCanvas.saveTimer == 0) {
                                    Hud.drawDialog(GameCanvas.gfx, GameCanvas.menuTexts, 6, 7, 5, true);
                                    break;
                                }
                                GameCanvas.drawBox(GameCanvas.gfx, 26, 50, 190, 44, 9);
                                GameCanvas.font.setPalette(1);
                                GameCanvas.font.drawString(GameCanvas.gfx, GameCanvas.getText(GameCanvas.messageTexts, 115), 120, 72, 1);
                                break;
                            }
                            if (GameCanvas.screenState[0] == 16) {
                                GameCanvas.fullRedraw = true;
                                Hud.drawDialog(GameCanvas.gfx, GameCanvas.menuTexts, GameCanvas.optionCount, 12, 5, true);
                                break;
                            }
                            if (GameCanvas.screenState[0] == 13) {
                                GameCanvas.fullRedraw = true;
                                Hud.drawDialog(GameCanvas.gfx, GameCanvas.menuTexts, 6, 14, 5, true);
                                break;
                            }
                            if (GameCanvas.screenState[0] == 15) {
                                GameCanvas.fullRedraw = true;
                                Hud.drawDialog(GameCanvas.gfx, GameCanvas.menuTexts, GameCanvas.optionCount, 9, 5, true);
                                break;
                            }
                            if (GameCanvas.screenState[0] == 18) {
                                GameCanvas.fullRedraw = true;
                                Hud.drawDialog(GameCanvas.gfx, GameCanvas.menuTexts, GameCanvas.optionCount, 8, 5, true);
                                break;
                            }
                            if (GameCanvas.screenState[0] == 19) {
                                GameCanvas.fullRedraw = true;
                                Hud.drawDialog(GameCanvas.gfx, GameCanvas.menuTexts, GameCanvas.optionCount, 15, 5, true);
                                break;
                            }
                            if (GameCanvas.screenState[0] == 21) {
                                GameCanvas.fullRedraw = true;
                                Hud.drawDialog(GameCanvas.gfx, GameCanvas.menuTexts, GameCanvas.optionCount, 16, 8, true);
                                break;
                            }
                            if (GameCanvas.screenState[0] == 17) {
                                GameCanvas.fullRedraw = true;
                                Hud.drawDialog(GameCanvas.gfx, GameCanvas.endingTexts, GameCanvas.optionCount, 48, 27, true);
                                break;
                            }
                            if (GameCanvas.screenState[0] == 22) {
                                Actor.player.setPose(0);
                                GameCanvas.fullRedraw = true;
                                Hud.drawTutorial(GameCanvas.gfx, true);
                                break;
                            }
                            if (GameCanvas.screenState[0] == 50) {
                                Actor.player.setPose(0);
                                GameCanvas.fullRedraw = true;
                                GameCanvas.drawInfoPage(GameCanvas.gfx);
                                break;
                            }
                            if (GameCanvas.screenState[0] == 51) {
                                Actor.player.setPose(0);
                                GameCanvas.fullRedraw = true;
                                GameCanvas.drawStatsPage(GameCanvas.gfx);
                                break;
                            }
                            if (GameCanvas.screenState[0] == 23) {
                                GameCanvas.fullRedraw = true;
                                Hud.drawDialog(GameCanvas.gfx, GameCanvas.messageTexts, GameCanvas.optionCount, 124, 8, true);
                                break;
                            }
                            if (GameCanvas.screenState[0] == 31) {
                                Hud.drawTopBar(GameCanvas.gfx);
                                GameCanvas.gfx.setClip(0, 0, 240, 320);
                                GameCanvas.gfx.setColor(0);
                                // darken the screen with horizontal scan lines
                                for (int y = 0; y < 320; y += 4) {
                                    GameCanvas.gfx.fillRect(0, y, 240, 2);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    if (GameCanvas.effectActive) {
                        GameCanvas.drawEffect(GameCanvas.gfx);
                    }
                    if (!GameCanvas.fullscreenMenu || GameCanvas.screenState[0] == 1 || GameCanvas.screenState[0] == 6) {
                        Hud.drawSoftKeys(GameCanvas.gfx);
                    }
                    return;
                } catch (Exception ex) {
                    return;
                }
            case 3:
                // Leaving saves first, but only when saving is enabled.
                if (GameCanvas.saveData[78] == 1) {
                    GameCanvas.saveGame();
                }
                GameCanvas.exitGame();
                break;
            case 8:
                // Each call runs one load step. Steps 0 to 5, 116 and 117 are fixed; every other
                // step number loads an actor sprite.
                switch (GameCanvas.loadStep) {
                    case 0:
                        GameCanvas.menu = new byte[8];
                        GameCanvas.flags = new boolean[11];
                        GameCanvas.screenState = new int[52];
                        GameCanvas.images = new Image[1];
                        GameCanvas.actors = new Actor[200];
                        GameCanvas.actorQueue = new int[100];
                        GameCanvas.slotQueue = new int[10];
                        Actor.paths = new int[60][];
                        Actor.pathCount = 0;
                        GameCanvas.loaded = false;
                        GameCanvas.loadProgress = 0;
                        // saveData[0] selects the variant of font 31 that is used as the title
                        // font.
                        if (GameCanvas.saveData[0] == 1) {
                            GameCanvas.titleFont = GameCanvas.loadFont(31, 2, true);
                            return;
                        }
                        GameCanvas.titleFont = GameCanvas.loadFont(31, 1, true);
                        return;
                    case 1:
                        try {
                            Image[] images = GameCanvas.images;
                            String path = "/fancy.png";
                            images[0] = Image.createImage(Resources.open("/fancy.png"));
                        } catch (Exception ex) {}
                        GameCanvas.areaTable = GameCanvas.loadResource(68, false);
                        GameCanvas.areaInfo = GameCanvas.loadResource(70, true);
                        GameCanvas.loadAreaData(GameCanvas.currentArea);
                        GameCanvas.areaGraphics = GameCanvas.loadGraphics(71, true);
                        GameCanvas.spawnX = new byte[15];
                        GameCanvas.spawnY = new byte[15];
                        GameCanvas.exitX = new byte[15];
                        GameCanvas.exitY = new byte[15];
                        GameCanvas.exitChance = new byte[15];
                        GameCanvas.spawnDir = new byte[15];
                        for (int i = 0; i < 15; i++) {
                            // The area table holds 15 spawn triples starting at areaOffset,
                            // followed by 15 exit triples starting at areaOffset + 45.
                            GameCanvas.spawnX[i] = (byte) GameCanvas.areaTable[GameCanvas.areaOffset + i * 3];
                            GameCanvas.spawnY[i] = (byte) GameCanvas.areaTable[GameCanvas.areaOffset + i * 3 + 1];
                            GameCanvas.exitX[i] = (byte) GameCanvas.areaTable[GameCanvas.areaOffset + 45 + i * 3];
                            GameCanvas.exitY[i] = (byte) GameCanvas.areaTable[GameCanvas.areaOffset + 45 + i * 3 + 1];
                            // Multiplying by 100 and dividing by 100 leaves the value unchanged
                            // before it is cast to a byte.
                            GameCanvas.exitChance[i] = (byte) (GameCanvas.areaTable[GameCanvas.areaOffset + 45 + i * 3 + 2] * 100 / 100);
                            GameCanvas.spawnDir[i] = (byte) GameCanvas.areaTable[GameCanvas.areaOffset + i * 3 + 2];
                        }
                        return;
                    case 2:
                        // The back buffer is created once and kept through later loads.
                        if (GameCanvas.backBuffer == null) {
                            GameCanvas.viewWidth = 240;
                            GameCanvas.viewHeight = 320 - (GameCanvas.viewTop << 1);
                            GameCanvas.clipped = GameCanvas.viewTop > 0 || GameCanvas.viewWidth != 240 || GameCanvas.viewHeight != 320;
                            // the buffer keeps one or two spare tiles around the visible area
                            GameCanvas.bufferWidth = (GameCanvas.viewWidth / GameCanvas.tileWidth + (GameCanvas.viewWidth % GameCanvas.tileWidth > 0 ? 2 : 1)) * GameCanvas.tileWidth;
                            GameCanvas.bufferHeight = (GameCanvas.viewHeight / GameCanvas.tileHeight + (GameCanvas.viewHeight % GameCanvas.tileHeight > 0 ? 2 : 1)) * GameCanvas.tileHeight;
                            int width = GameCanvas.bufferWidth;
                            int height = GameCanvas.bufferHeight + GameCanvas.viewTop;
                            int cols = width;
                            GameCanvas.backBuffer = Image.createImage(width, height);
                        }
                        return;
                    case 3:
                        {
                            // index the area's scripts: group headers first, then the offset of every script entry
                            byte[] data = GameCanvas.loadResource(72 + (GameCanvas.currentArea << 2), false);
                            int start = 0;
                            GameCanvas.scriptTotal = 0;
                            // Offsets are held in shorts, so script data longer than 32767 bytes
                            // would wrap.
                            short pos = 1;
                            // The first byte is the unsigned group count; each group header holds
                            // a little-endian short id followed by a count byte.
                            GameCanvas.scriptIds = new short[GameCanvas.scriptGroupCount = data[0] & 0xff];
                            GameCanvas.scriptCounts = new byte[GameCanvas.scriptGroupCount];
                            for (int group = 0; group < GameCanvas.scriptGroupCount; group++) {
                                GameCanvas.scriptIds[group] = (short) ((data[pos + 1] & 0xff) << 8 | data[pos] & 0xff);
                                short next = (short) (pos + 2);
                                byte[] counts = GameCanvas.scriptCounts;
                                pos = (short) (next + 1);
                                counts[group] = data[next];
                                // Script counts are signed bytes, so a count above 127 would lower
                                // the total.
                                GameCanvas.scriptTotal += GameCanvas.scriptCounts[group];
                            }
                            // One extra offset slot marks the end of the last script.
                            GameCanvas.scriptOffsets = new short[GameCanvas.scriptTotal + 1];
                            GameCanvas.scriptDone = new boolean[GameCanvas.scriptTotal];
                            GameCanvas.scriptTimers = new int[GameCanvas.scriptTotal];
                            GameCanvas.scriptTypes = new byte[GameCanvas.scriptTotal];
                            GameCanvas.scriptParams = new byte[GameCanvas.scriptTotal];
                            GameCanvas.scriptStates = new int[GameCanvas.scriptTotal];
                            GameCanvas.scriptCounters = new int[GameCanvas.scriptTotal];
                            GameCanvas.scriptTargets = new int[GameCanvas.scriptTotal];
                            GameCanvas.scriptPosX = new int[GameCanvas.scriptTotal];
                            GameCanvas.scriptPosY = new int[GameCanvas.scriptTotal];
                            GameCanvas.scriptActors = new Actor[GameCanvas.scriptTotal];
                            GameCanvas.scriptPartners = new Actor[GameCanvas.scriptTotal];
                            GameCanvas.activeScripts = 0;
                            GameCanvas.scriptData = data;
                            int slot = 0;
                            for (int group = 0; group < GameCanvas.scriptGroupCount; group++) {
                                for (int entry = 0; entry < GameCanvas.scriptCounts[group]; entry++) {
                                    GameCanvas.scriptOffsets[slot] = pos;
                                    byte type = data[pos];
                                    GameCanvas.scriptTypes[slot] = type;
                                    GameCanvas.scriptParams[slot] = data[pos + 1];
                                    short cursor = (short) (pos + 2);
                                    // Types 2 and 3 carry two more header bytes before the
                                    // little-endian step count.
                                    if (type == 2 || type == 3) {
                                        cursor += 2;
                                    }
                                    short stepCount = (short) ((data[cursor + 1] & 0xff) << 8 | data[cursor] & 0xff);
                                    pos = (short) (cursor + 2);
                                    for (int stepIndex = 0; stepIndex < stepCount; stepIndex++) {
                                        // Each step has two bytes, then a byte holding the number
                                        // of commands.
                                        short header = (short) (pos + 2);
                                        pos = (short) (header + 1);
                                        byte opCount = data[header];
                                        // skip each command's arguments by their size per opcode
                                        for (int op = 0; op < opCount; op++) {
                                            short opPos = pos;
                                            pos++;
                                            byte opcode;
                                            // Unlisted opcodes take no argument bytes, so a table
                                            // that omits a sized opcode would throw off every
                                            // later offset.
                                            switch (opcode = data[opPos]) {
                                                case 11:
                                                    pos += 4;
                                                    break;
                                                case 12:
                                                    pos += 4;
                                                    break;
                                                case 13:
                                                    pos += 5;
                                                    break;
                                                case 21:
                                                    pos += 4;
                                                    break;
                                                case 22:
                                                    pos++;
                                                    break;
                                                case 23:
                                                    pos += 4;
                                                    break;
                                                case 24:
                                                    pos += 4;
                                                    break;
                                                case 31:
                                                    pos += 4;
                                                    break;
                                                case 32:
                                                    pos += 2;
                                                    break;
                                                case 34:
                                                    pos += 4;
                                                    break;
                                                case 35:
                                                    pos += 6;
                                                    break;
                                                case 36:
                                                    pos += 8;
                                                    break;
                                                case 37:
                                                    pos += 2;
                                                    break;
                                                case 38:
                                                    pos += 4;
                                                    break;
                                                case 39:
                                                    pos += 6;
                                                    break;
                                                case 41:
                                                    pos += 4;
                                                    break;
                                                case 42:
                                                    pos++;
                                                    break;
                                                case 43:
                                                    pos += 4;
                                                    break;
                                                case 44:
                                                    pos += 4;
                                                    break;
                                                case 50:
                                                    pos += 8;
                                                    break;
                                                case 51:
                                                    pos += 6;
                                                    break;
                                                case 52:
                                                    pos += 2;
                                                    break;
                                                case 53:
                                                    pos += 8;
                                                    break;
                                                case 54:
                                                    pos += 6;
                                                    break;
                                                case 55:
                                                    pos += 6;
                                                    break;
                                                case 57:
                                                    pos += 2;
                                                    break;
                                                case 58:
                                                    pos += 6;
                                                    break;
                                                case 59:
                                                    pos += 6;
                                                    break;
                                                case 62:
                                                    pos += 2;
                                                    break;
                                                case 64:
                                                    pos += 2;
                                                    break;
                                                case 65:
                                                    pos += 2;
                                                    break;
                                                case 66:
                                                    pos += 6;
                                                    break;
                                                case 67:
                                                    pos += 4;
                                                    break;
                                                case 68:
                                                    pos += 2;
                                                    break;
                                                case 69:
                                                    pos += 6;
                                                    break;
                                                case 70:
                                                    pos += 4;
                                                    break;
                                                case 71:
                                                    pos += 2;
                                                    break;
                                                case 73:
                                                    pos += 2;
                                                    break;
                                                case 74:
                                                    pos += 6;
                                                    break;
                                                case 75:
                                                    pos += 2;
                                                    break;
                                                case 76:
                                                    pos += 2;
                                                    break;
                                                case 78:
                                                    pos += 4;
                                                    break;
                                                case 79:
                                                    pos += 6;
                                                    break;
                                                case 80:
                                                    pos += 4;
                                                    break;
                                                case 81:
                                                    pos += 4;
                                                    break;
                                                case 82:
                                                    pos += 2;
                                                    break;
                                                case 83:
                                                    pos += 2;
                                                    break;
                                                case 84:
                                                    pos += 2;
                                                    break;
                                                case 85:
                                                    pos += 6;
                                                    break;
                                                case 86:
                                                    pos += 2;
                                                    break;
                                                case 87:
                                                    pos += 2;
                                                    break;
                                                case 88:
                                                    pos += 2;
                                                    break;
                                                case 99:
                                                    pos += 16;
                                                    break;
                                                case 100:
                                                    pos += 4;
                                                    break;
                                                case 101:
                                                    pos += 4;
                                                    break;
                                                case 102:
                                                    pos += 6;
                                                    break;
                                                case 103:
                                                    pos += 2;
                                                    break;
                                                case 104:
                                                    pos += 10;
                                                    break;
                                                case 105:
                                                    pos += 4;
                                                    break;
                                                case 106:
                                                    pos += 4;
                                                    break;
                                                case 107:
                                                    pos += 2;
                                                    break;
                                                case 108:
                                                    pos += 2;
                                                    break;
                                                case 109:
                                                    pos += 10;
                                                    break;
                                                case 110:
                                                    pos += 4;
                                                    break;
                                                case 111:
                                                    pos += 8;
                                                    break;
                                                case 112:
                                                    pos += 4;
                                                    break;
                                                case 113:
                                                    pos += 8;
                                                    break;
                                                case 114:
                                                    pos += 2;
                                                    break;
                                                case 115:
                                                    pos += 6;
                                                    break;
                                                case 116:
                                                    pos += 2;
                                                    break;
                                                case 117:
                                                    pos += 6;
                                                    break;
                                                case 118:
                                                    pos += 6;
                                                    break;
                                                case 119:
                                                    pos += 6;
                                                    break;
                                                case 121:
                                                    pos += 4;
                                                    break;
                                                case 122:
                                                    pos += 4;
                                                    break;
                                                case 123:
                                                    pos += 6;
                                                    break;
                                                case 124:
                                                    pos += 6;
                                                    break;
                                                case 125:
                                                    pos += 4;
                                                    break;
                                                case 126:
                                                    pos += 4;
                                                    break;
                                                case 127:
                                                    pos += 4;
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    }
                                    slot++;
                                }
                            }
                            GameCanvas.scriptOffsets[GameCanvas.scriptTotal] = pos;
                            return;
                        }
                    case 4:
                        {
                            // Each area uses four resources from 72 + area * 4: scripts, map,
                            // collision and texts.
                            byte[] data = GameCanvas.loadResource(72 + (GameCanvas.currentArea << 2) + 1, false);
                            byte[] copy = data;
                            GameCanvas.mapData = data;
                            // The last byte of the map data holds the area's flags.
                            GameCanvas.mapFlags = data[GameCanvas.mapData.length - 1];
                            // Script 1 runs after the map data is set and before the collision
                            // data is parsed.
                            World.runScript(1);
                            GameCanvas.parseCollision(GameCanvas.loadResource(72 + (GameCanvas.currentArea << 2) + 2, false));
                            return;
                        }
                    case 5:
                        GameCanvas.areaTexts = GameCanvas.loadTexts(72 + (GameCanvas.currentArea << 2) + 3, true);
                        return;
                    case 116:
                        {
                            GameCanvas.loadPlayer();
                            SpriteSheet sheet = Actor.sprites[Actor.player.spriteIndex];
                            GameCanvas.recolorSource = Actor.player.attrs;
                            GameCanvas.recolorActive = true;
                            sheet.cacheFrames(GameCanvas.gfx, 0, 720, 0);
                            sheet.cacheFrames(GameCanvas.gfx, 1, 720, 0);
                            sheet.cacheFrames(GameCanvas.gfx, 2, 720, 0);
                            sheet.cacheFrames(GameCanvas.gfx, 3, 720, 0);
                            GameCanvas.recolorActive = false;
                            return;
                        }
                    case 117:
                        {
                            int[] cursorSpec = {7, 0, 0, 0, 0};
                            int[] arrowSpec = {11, 0, 0, 0, 0};
                            // Both cursors share one spec and the two arrows share another; the
                            // second arrow starts at frame 2.
                            GameCanvas.selectCursor = new Actor(cursorSpec, 0);
                            GameCanvas.targetCursor = new Actor(cursorSpec, 0);
                            GameCanvas.arrowIcon = new Actor(arrowSpec, 0);
                            (GameCanvas.arrowIconAlt = new Actor(arrowSpec, 0)).setFrame(2);
                            GameCanvas.arrowIcon.setFrame(0);
                            // menu[0] 10 triggers the opening transition on the next input phase.
                            GameCanvas.menu[0] = 10;
                            return;
                        }
                    default:
                        // the remaining steps each load one actor sprite
                        GameCanvas.loadingActors = true;
                        // For example, load step 6 loads sprite 0.
                        Actor.loadSprite(GameCanvas.loadStep - 6);
                        GameCanvas.loadingActors = false;
                        return;
                }
            default:
                return;
        }
    }
}
