package game3;

import SellaNia.GloftGLMH;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CameraController extends GameCanvas
{
    static int alertLevel;
    static boolean alive;
    static Sprite barRenderer;
    static boolean busy;
    static int camX;
    static int camY;
    static char[][] charTable;
    static int[][] colorTable;
    static int infoPage;
    static int groupIndex;
    static String defaultNameLook0;
    static boolean hintOn;
    // 1 while the new game's name is being typed; GameState.inMenu is another flag.
    static int inMenu;
    static boolean jumpFlag;
    static int levelFlag;
    static int modeIndex;
    static int moveFlag;
    static int needsInit;
    static int nextLevelIndex;
    static int nextSub;
    static int pauseTimer;
    static int pendingCol;
    static int pendingRedraw;
    static int pendingRow;
    static int refreshFlag;
    static int refreshSelection;
    static int repeatState;
    static int resourceCount;
    static int scrollValue;
    static int secondaryIndex;
    static int sfxLimit;
    static byte[] lookPresets;
    static byte[] npcCodeBytes;
    static int stage;
    static int[][] tileTable;
    static int tipIndex;
    static String defaultNameLook1;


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
                GameCanvas.gameState[36] = 20;
                GameCanvas.sideMenuOpen = 0;
                GameCanvas.menuCursor = 0;
                GameCanvas.worldPaused = false;
                Actor.selectedId = -1;
                (GameCanvas.eventSlots = new int[22])[1] = -1;
                GameCanvas.eventSlots[7] = -1;
                // The scripts' and the talk's registers read these slots as hintIndices.
                GameCanvas.hintIndices = GameCanvas.eventSlots;
                GameCanvas.eventActive = false;
                // No event is waiting when an area starts (-1, as after an event screen closes).
                GameCanvas.pendingEvent = -1;
                GameCanvas.focusedActor = Actor.player;
                GameCanvas.gameSpeed = 1;
                GameCanvas.timeStep = 1;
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
                    // Values for character i are read from gameData[34 + i] into gameState[18 +
                    // i], so characterCount must not push either index past its array.
                    GameCanvas.gameState[i + 18] = GameCanvas.gameData[i + 34];
                }
                // timeStep is multiplied by 60 in long arithmetic and then cast to int, so a very
                // large timeStep would wrap.
                World.advanceTime((int) (GameCanvas.timeStep * 60L));
                // This blocks until Actor.setupDone becomes true; if updateAll never sets it, area
                // setup never finishes.
                while (!Actor.setupDone) {
                    Actor.updateAll();
                }
                // The game saves on area entry only when gameData[78] is 1.
                if (GameCanvas.gameData[78] == 1) {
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
                // A buffer per person, the size of a person's record (201 bytes).
                GameCanvas.layerSizes = new int[] {201};
                GameCanvas.layerBuffers = new byte[GameCanvas.gameState[32]][];
                for (int i = 0; i < GameCanvas.gameState[32]; i++) {
                    GameCanvas.layerBuffers[i] = new byte[GameCanvas.layerSizes[GameCanvas.layerSizes.length - 1]];
                }
                // The visited-areas mask is an int, so only area numbers 0 to 31 can be recorded
                // in it.
                GameCanvas.visitedAreas |= 1 << GameCanvas.currentLevel;
                // The area number is stored as a byte, so it must fit in a byte.
                GameCanvas.gameData[2150] = (byte) GameCanvas.currentLevel;
                World.enterArea();
                if (GameCanvas.currentLevel == 3) {
                    GameCanvas.specialAreaMode = 1;
                } else if (GameCanvas.currentLevel != 3 && GameCanvas.specialAreaMode == 1) {
                    GameCanvas.specialAreaMode = 0;
                }
                if (GameCanvas.specialEvent == 1) {
                    GameCanvas.specialEvent = 0;
                }
                // Area 3 and any area numbered above 8 start no sound here, and areas 1 and 2
                // share sound 10.
                switch (GameCanvas.currentLevel) {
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
                // A value of 1 in gameData[1854] triggers a single scene change and then moves to
                // 2, so this block does not run again.
                switch (GameCanvas.gameData[1854]) {
                    case 1:
                        if (null != GameCanvas.textFont) {
                            GameCanvas.textFont.release();
                            GameCanvas.textFont = null;
                            // The font is released and loaded again before the scene change, so
                            // the next scene always gets a freshly loaded font.
                            GameCanvas.textFont = GameCanvas.buildSprite(32, 7, true);
                        }
                        setNextScene(98, 3);
                        GameCanvas.gameData[1854] = 2;
                        if (GameCanvas.gameData[78] == 1) {
                            GameCanvas.saveGame();
                        }
                        break;
                    default:
                        break;
                }
                // A counters[0] value of 10 starts the opening transition and falls through into case
                // 0, so input is also handled on that same frame.
                switch (GameCanvas.counters[0]) {
                    case 10:
                        // Type 4 with a timer of 5 and a length of 5 is a closing bar effect that
                        // lasts five frames; see the transition code in the paint phase.
                        GameCanvas.transitionType = 4;
                        GameCanvas.transitionTimer = 5;
                        GameCanvas.transitionLength = 5;
                        GameCanvas.counters[0] = 0;
                    case 0:
                        // Key presses never dismiss the overlay while screen 31 is showing.
                        if (GameCanvas.overlayMode == 1 && GameCanvas.gameState[0] != 31 && (GameCanvas.keysPressed & 0x40020) > 0) {
                            GameCanvas.overlayDismissed = true;
                        }
                        // gameState[0] holds the current screen id, and each case below handles
                        // input for one screen.
                        switch (GameCanvas.gameState[0]) {
                            case 0:
                                World.update();
                                // The world screen advances time on every frame that it handles
                                // input.
                                World.advanceTime((int) (GameCanvas.timeStep * 60L));
                                Actor.updateAll();
                                World.tickSprites();
                                GameCanvas.followCamera();
                                if (GameCanvas.menuAllowed) {
                                    // Key bit 0x1000 closes an open side menu, or otherwise opens
                                    // the pause menu on screen 10 and records 0 as the return
                                    // screen.
                                    if ((GameCanvas.keysPressed & 0x1000) > 0) {
                                        if (GameCanvas.sideMenuOpen == 1) {
                                            GameCanvas.sideMenuOpen = 0;
                                            GameCanvas.menuCursor = 0;
                                        } else {
                                            Hud.resetMenu();
                                            GameCanvas.returnScreen = 0;
                                            World.setScreen(10);
                                            GameCanvas.counters[1] = 0;
                                        }
                                    }
                                    // Key bit 0x2000 toggles the side menu on screen 7; the break
                                    // returns early after closing it.
                                    if ((GameCanvas.keysPressed & 0x2000) > 0) {
                                        if (GameCanvas.sideMenuOpen == 1) {
                                            GameCanvas.sideMenuOpen = 0;
                                            GameCanvas.menuCursor = 0;
                                            break;
                                        }
                                        GameCanvas.sideMenuOpen = 1;
                                        // The side menu's item list keeps its cursor, scroll and
                                        // count in the menus' counters.
                                        GameCanvas.savedListState = GameCanvas.counters;
                                        GameCanvas.menuDirty = 1;
                                        GameCanvas.menuTab = 0;
                                        World.setScreen(7);
                                    }
                                }
                                break;
                            case 1:
                                World.tickSprites();
                                // While dialog is showing, a confirm key either dismisses a
                                // skippable overlay or moves on to the next line.
                                if ((GameCanvas.keysPressed & 0x41020) > 0) {
                                    if (GameCanvas.dialogSkippable == 1) {
                                        GameCanvas.overlayDismissed = true;
                                    } else {
                                        GameCanvas.gameState[5]++;
                                        GameCanvas.sceneDirty = true;
                                        GameCanvas.playSound(7);
                                    }
                                }
                                // The dialog ends once the line index passes the last line;
                                // dialogReturn then picks the next screen.
                                if (GameCanvas.gameState[5] > GameCanvas.gameState[4]) {
                                    GameCanvas.portraitFrame = -1;
                                    if (GameCanvas.dialogSkippable == 1) {
                                        GameCanvas.dialogSkippable = 0;
                                        for (int i = 0; i < GameCanvas.characterCount; i++) {
                                            GameCanvas.characterFlags[i] = 0;
                                        }
                                    }
                                    // A dialogReturn of 2 or 3 always goes back to the world
                                    // screen; 0 and 1 go back to the saved previous screen in
                                    // gameState[1].
                                    if (GameCanvas.dialogReturn != 2 && GameCanvas.dialogReturn != 3) {
                                        if (GameCanvas.dialogReturn == 1) {
                                            GameCanvas.dialogReturn = 0;
                                            World.setScreen(GameCanvas.gameState[1]);
                                            break;
                                        }
                                        if (GameCanvas.dialogReturn == 0) {
                                            World.setScreen(GameCanvas.gameState[1]);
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
                                // Only actors of kind 4 among the first gameState[3] slots have
                                // their params[28] cleared before the world resumes.
                                for (int i = 0; i < GameCanvas.gameState[3]; i++) {
                                    Actor actor;
                                    if ((actor = GameCanvas.actors[i]) != null && actor.kind == 4) {
                                        actor.params[28] = 0;
                                    }
                                }
                                World.tickSprites();
                                World.setScreen(0);
                                break;
                            case 4:
                                // If gameState[51] is positive, the choice list wraps up and
                                // down through gameState[8] entries. Otherwise each direction
                                // key picks a fixed slot from 0 to 3, and only when that many
                                // choices exist.
                                if (GameCanvas.gameState[51] > 0) {
                                    if ((GameCanvas.keysPressed & 0x20100) > 0) {
                                        GameCanvas.playMoveSound();
                                        GameCanvas.gameState[9]++;
                                        // For example, with 3 choices, moving down from index 2
                                        // wraps round to 0.
                                        if (GameCanvas.gameState[9] > GameCanvas.gameState[8] - 1) {
                                            GameCanvas.gameState[9] = 0;
                                        }
                                    } else if ((GameCanvas.keysPressed & 0x4004) > 0) {
                                        GameCanvas.playMoveSound();
                                        GameCanvas.gameState[9]--;
                                        if (GameCanvas.gameState[9] < 0) {
                                            GameCanvas.gameState[9] = GameCanvas.gameState[8] - 1;
                                        }
                                    }
                                } else if ((GameCanvas.keysPressed & 0x4004) > 0) {
                                    GameCanvas.playMoveSound();
                                    GameCanvas.gameState[9] = 0;
                                } else if ((GameCanvas.keysPressed & 0x10040) > 0) {
                                    if (GameCanvas.gameState[8] > 1) {
                                        GameCanvas.playMoveSound();
                                        GameCanvas.gameState[9] = 1;
                                    }
                                } else if ((GameCanvas.keysPressed & 0x20100) > 0) {
                                    if (GameCanvas.gameState[8] > 2) {
                                        GameCanvas.playMoveSound();
                                        GameCanvas.gameState[9] = 2;
                                    }
                                } else if ((GameCanvas.keysPressed & 0x8010) > 0 && GameCanvas.gameState[8] > 3) {
                                    GameCanvas.playMoveSound();
                                    GameCanvas.gameState[9] = 3;
                                }
                                if ((GameCanvas.keysPressed & 0x2000) > 0) {
                                    World.setScreen(GameCanvas.gameState[1]);
                                }
                                if ((GameCanvas.keysPressed & 0x41020) > 0) {
                                    // Confirming only sets a flag here; the chosen index in
                                    // gameState[9] is read elsewhere.
                                    GameCanvas.choiceConfirmed = 1;
                                }
                                break;
                            case 5:
                                if (GameCanvas.ringStep == 0) {
                                    Actor partnerActor;
                                    // The partner actor has to be present in the actors table,
                                    // because its params[14] is read unconditionally.
                                    int partnerId = (partnerActor = GameCanvas.actors[GameCanvas.indexOfEntity(Actor.partner)]).params[14];
                                    // Precedence gives (gameState[15] - 1) << 2, so each group
                                    // spans four entries; for example, group 2 gives an offset of
                                    // 4.
                                    int groupOffset = GameCanvas.gameState[15] - 1 << 2;
                                    int itemCount = 0;
                                    // With group 0 the item count stays at 0, and the page wrap
                                    // below then sets ringPage to -1.
                                    if (GameCanvas.gameState[15] > 0) {
                                        itemCount = GameCanvas.ringLists[GameCanvas.gameState[14] + groupOffset].length;
                                    }
                                    if ((GameCanvas.keysPressed & 0x20100) > 0) {
                                        GameCanvas.playMoveSound();
                                        // gameState[16] is the shop focus level: 0 is the tab
                                        // row, 1 is the item list and 2 is the pages.
                                        if (GameCanvas.gameState[16] == 0) {
                                            if (GameCanvas.gameState[14] != 2 && GameCanvas.gameState[15] != 2) {
                                                GameCanvas.gameState[14] = 2;
                                            }
                                        } else if (GameCanvas.gameState[16] == 1) {
                                            GameCanvas.gameState[17]--;
                                            if (GameCanvas.gameState[17] < 0) {
                                                GameCanvas.gameState[17] = GameCanvas.ringLists[GameCanvas.gameState[14] + groupOffset].length - 1;
                                            }
                                        } else if (GameCanvas.gameState[16] == 2 && --GameCanvas.ringPage < 0) {
                                            GameCanvas.ringPage = itemCount - 1;
                                        }
                                    }
                                    if ((GameCanvas.keysPressed & 0x4004) > 0) {
                                        GameCanvas.playMoveSound();
                                        if (GameCanvas.gameState[16] == 0) {
                                            if (GameCanvas.gameState[14] != 0) {
                                                GameCanvas.gameState[14] = 0;
                                            }
                                        } else if (GameCanvas.gameState[16] == 1) {
                                            GameCanvas.gameState[17]++;
                                            if (GameCanvas.gameState[17] > GameCanvas.ringLists[GameCanvas.gameState[14] + groupOffset].length - 1) {
                                                GameCanvas.gameState[17] = 0;
                                            }
                                        } else if (GameCanvas.gameState[16] == 2 && ++GameCanvas.ringPage > itemCount - 1) {
                                            GameCanvas.ringPage = 0;
                                        }
                                    }
                                    if ((GameCanvas.keysPressed & 0x10040) > 0 && GameCanvas.gameState[16] == 0 && GameCanvas.gameState[14] != 1
                                            && (GameCanvas.gameState[15] != 2 || GameCanvas.ownedName != "")) {
                                        GameCanvas.playMoveSound();
                                        GameCanvas.gameState[14] = 1;
                                    }
                                    if ((GameCanvas.keysPressed & 0x8010) > 0 && GameCanvas.gameState[16] == 0 && GameCanvas.gameState[14] != 3
                                            && (GameCanvas.gameState[15] != 2 || GameCanvas.ownedName != "")) {
                                        GameCanvas.playMoveSound();
                                        GameCanvas.gameState[14] = 3;
                                    }
                                    // A confirm key always arms ringStep 1 and copies the tab;
                                    // only the final branch also resets ringDelay and records the
                                    // item index.
                                    if ((GameCanvas.keysPressed & 0x41020) > 0) {
                                        GameCanvas.statusText = "";
                                        GameCanvas.playMoveSound();
                                        if (GameCanvas.gameState[15] == 0) {
                                            GameCanvas.ringTimer = 0L;
                                            GameCanvas.ringStep = 1;
                                            GameCanvas.ringGroup = GameCanvas.gameState[14];
                                        } else if (GameCanvas.gameState[15] == 1 && GameCanvas.gameState[16] == 0
                                                && (GameCanvas.gameState[14] == 0 || GameCanvas.gameState[14] == 1)) {
                                            GameCanvas.ringGroup = GameCanvas.gameState[14];
                                            GameCanvas.ringTimer = 0L;
                                            GameCanvas.ringStep = 1;
                                        } else if (GameCanvas.gameState[15] == 2 && GameCanvas.gameState[16] == 0 && GameCanvas.gameState[14] == 0
                                                || GameCanvas.gameState[15] == 3 && GameCanvas.gameState[14] == 3 && GameCanvas.gameState[16] == 0
                                                && World.getFlag(partnerId, 2, 5) == 1) {
                                            GameCanvas.ringTimer = 0L;
                                            GameCanvas.ringStep = 1;
                                            GameCanvas.ringGroup = GameCanvas.gameState[14];
                                        } else {
                                            GameCanvas.ringDelay = 0L;
                                            GameCanvas.ringTimer = 0L;
                                            GameCanvas.ringStep = 1;
                                            GameCanvas.ringGroup = GameCanvas.gameState[14];
                                            GameCanvas.ringOption = GameCanvas.gameState[17];
                                        }
                                    }
                                    if ((GameCanvas.keysPressed & 0x2000) > 0) {
                                        GameCanvas.playMoveSound();
                                        // Back steps up one focus level at a time; only from the
                                        // top level with group 0 does it leave the shop for the
                                        // world.
                                        if (GameCanvas.gameState[16] == 2) {
                                            GameCanvas.gameState[16] = 0;
                                            GameCanvas.ringPage = 0;
                                            break;
                                        }
                                        if (GameCanvas.gameState[16] == 1) {
                                            GameCanvas.gameState[16] = 0;
                                            GameCanvas.gameState[17] = 0;
                                            break;
                                        }
                                        if (GameCanvas.gameState[15] == 0) {
                                            GameCanvas.gameState[14] = 0;
                                            GameCanvas.ringDelay = 0L;
                                            World.setScreen(0);
                                            // Leaving the shop clears the flag in gameData[1904].
                                            if (GameCanvas.gameData[1904] == 1) {
                                                GameCanvas.gameData[1904] = 0;
                                            }
                                            break;
                                        }
                                        GameCanvas.gameState[15] = 0;
                                    }
                                }
                                break;
                            case 6:
                                if ((GameCanvas.keysPressed & 0x4004) > 0) {
                                    GameCanvas.gameState[13]--;
                                    if (GameCanvas.gameState[13] < 0) {
                                        // The gift cursor wraps across every entry of giftOptions.
                                        GameCanvas.gameState[13] = GameCanvas.giftOptions.length - 1;
                                    }
                                }
                                if ((GameCanvas.keysPressed & 0x20100) > 0) {
                                    GameCanvas.gameState[13]++;
                                    if (GameCanvas.gameState[13] > GameCanvas.giftOptions.length - 1) {
                                        GameCanvas.gameState[13] = 0;
                                    }
                                }
                                // The code continues only when 0x1000 or 0x40020 was pressed;
                                // otherwise this screen stays open.
                                if ((GameCanvas.keysPressed & 0x1000) <= 0 && (GameCanvas.keysPressed & 0x40020) <= 0) {
                                    break;
                                }
                                World.setScreen(GameCanvas.gameState[1]);
                                // Column 1 of the selected gift row is what gets passed to
                                // applyChoice.
                                GameCanvas.applyChoice(GameCanvas.giftOptions[GameCanvas.gameState[13]][1], false);
                                if (GameCanvas.choiceMode == 2) {
                                    GameCanvas.choiceMode = 1;
                                }
                                GameCanvas.gameState[13] = 0;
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
                                if (GameCanvas.menuTab == 2 && GameCanvas.gameState[0] == 7) {
                                    Hud.navigate(6);
                                    if ((GameCanvas.keysPressed & 0x40020) > 0 && GameCanvas.gameState[46] >= 0) {
                                        int selected = GameCanvas.gameState[46];
                                        GameCanvas.gameData[66] = (byte) GameCanvas.gameState[46];
                                        // Each character record in saveData is 19 bytes long and
                                        // starts at 150. Byte 0 holds the level and byte 17 is
                                        // copied into gameData[68].
                                        GameCanvas.gameData[68] = GameCanvas.gameData[150 + GameCanvas.gameState[46] * 19 + 17];
                                        int score = 0;
                                        int eligible = 1;
                                        byte level = GameCanvas.gameData[150 + selected * 19];
                                        int pending = 0;
                                        int late = 0;
                                        // A value of 30 or more in gameData[45] blocks
                                        // eligibility.
                                        if (GameCanvas.gameData[45] >= 30) {
                                            late = 1;
                                        }
                                        // Each characterData record is 201 entries long, and
                                        // fields 17 and 22 of the record are checked. A level
                                        // below 11 also blocks.
                                        if (GameCanvas.characterData[selected * 201 + 17] != -1 || GameCanvas.characterData[selected * 201 + 22] == 1 || level < 11
                                                || GameCanvas.gameData[86] == selected || late == 1) {
                                            eligible = 0;
                                        }
                                        if (GameCanvas.gameData[1806] < 7) {
                                            eligible = 0;
                                        }
                                        // Because && binds tighter than ||, this blocks when
                                        // gameData[86] holds another character and is not 127, or
                                        // when gameData[87] already holds this one.
                                        if (GameCanvas.gameData[86] != 127 && GameCanvas.gameData[86] != selected || GameCanvas.gameData[87] == selected) {
                                            eligible = 0;
                                        }
                                        int special;
                                        // The special path needs gameData[70] to be 0 or less and
                                        // bit 8 to be set in unlockFlags.
                                        // Those are the unlock bits command 220 sets (bit 3 here).
                                        if (GameCanvas.gameData[70] <= 0 && (GameHud.unlockBits & 8) != 0) {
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
                                    GameCanvas.sideMenuOpen = 0;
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
                                GameCanvas.stopAudio();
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
                                    switch (GameCanvas.currentLevel) {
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
                                    // The option index is the sum of counters[1] and counters[2]; option 0
                                    // toggles sound and option 1 resumes play.
                                    switch (GameCanvas.counters[1] + GameCanvas.counters[2]) {
                                        case 0:
                                            GloftGLMH.soundToggled = true;
                                            GameCanvas.stopAudio();
                                            GameCanvas.soundEnabled = !GameCanvas.soundEnabled;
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
                                                GameCanvas.gameState[1] = GameCanvas.savedParam;
                                            } else if (GameCanvas.savedScreen == 9) {
                                                GameCanvas.overlayMode = 1;
                                                World.setScreen(9);
                                            } else {
                                                World.setScreen(0);
                                            }
                                            switch (GameCanvas.currentLevel) {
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
                                    if (GameCanvas.gameState[1] != 11) {
                                        GameCanvas.stopAudio();
                                        World.setScreen(GameCanvas.gameState[1]);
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
                                    switch (GameCanvas.counters[1] + GameCanvas.counters[2]) {
                                        case 0:
                                            GameCanvas.playSound(7);
                                            GameCanvas.soundEnabled = !GameCanvas.soundEnabled;
                                            GameCanvas.audioReady = GameCanvas.soundEnabled;
                                            // The sound setting is only written to storage when
                                            // saving is enabled through gameData[78].
                                            if (GameCanvas.gameData[78] == 1) {
                                                GameCanvas.saveGame();
                                            }
                                            break;
                                        case 1:
                                            GameCanvas.playSound(7);
                                            GameCanvas.leftSoftKey = 114;
                                            GameCanvas.rightSoftKey = 21;
                                            GameCanvas.counters[1] = 0;
                                            GameCanvas.returnScreen = 12;
                                            World.setScreen(10);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                if ((GameCanvas.keysPressed & 0x2000) > 0) {
                                    GameCanvas.counters[1] = 0;
                                    GameCanvas.returnScreen = 12;
                                    World.setScreen(10);
                                }
                                break;
                            case 13:
                                Hud.navigate(GameCanvas.optionCount);
                                if ((GameCanvas.keysPressed & 0x41020) > 0) {
                                    switch (GameCanvas.counters[1] + GameCanvas.counters[2]) {
                                        case 0:
                                            if (null != GameCanvas.textFont) {
                                                GameCanvas.textFont.release();
                                                GameCanvas.textFont = null;
                                                GameCanvas.textFont = GameCanvas.buildSprite(32, 7, true);
                                            }
                                            GameCanvas.playSound(7);
                                            setNextScene(98, 3);
                                            // A reset only happens when saving is disabled through
                                            // gameData[78].
                                            if (GameCanvas.gameData[78] == 0) {
                                                GameCanvas.resetGame(false);
                                            }
                                            break;
                                        case 1:
                                            GameCanvas.leftSoftKey = 114;
                                            GameCanvas.rightSoftKey = 21;
                                            GameCanvas.counters[1] = 0;
                                            GameCanvas.returnScreen = 13;
                                            GameCanvas.playSound(7);
                                            World.setScreen(10);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                if ((GameCanvas.keysPressed & 0x2000) > 0) {
                                    GameCanvas.counters[1] = 0;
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
                                        switch (GameCanvas.counters[1] + GameCanvas.counters[2]) {
                                            case 0:
                                                GameCanvas.playSound(7);
                                                GameCanvas.saveGame();
                                                GameCanvas.saveTimer++;
                                                GameCanvas.fullRedraw = true;
                                                GameCanvas.sceneDirty = true;
                                                if (GameCanvas.savedScreen == 1) {
                                                    World.setScreen(1);
                                                    // Returning to dialog sets its previous screen to 2.
                                                    GameCanvas.gameState[1] = 2;
                                                }
                                                break;
                                            case 1:
                                                GameCanvas.playSound(7);
                                                GameCanvas.counters[1] = 0;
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
                                    GameCanvas.counters[1] = 0;
                                    GameCanvas.returnScreen = 14;
                                    World.setScreen(10);
                                }
                                break;
                            case 15:
                                Hud.navigate(GameCanvas.optionCount);
                                if ((GameCanvas.keysPressed & 0x41020) > 0) {
                                    switch (GameCanvas.counters[1] + GameCanvas.counters[2]) {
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
                                    switch (GameCanvas.counters[1] + GameCanvas.counters[2]) {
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
                                            if (GameCanvas.sideMenuOpen == 1) {
                                                World.setScreen(7);
                                                break;
                                            }
                                            GameCanvas.counters[1] = 0;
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
                                    GameCanvas.gameData[67] = 3;
                                    // This skips 21600000 ms, which is six hours.
                                    World.skipTime(21600000);
                                    GameCanvas.leftSoftKey = 114;
                                    GameCanvas.rightSoftKey = 125;
                                    GameCanvas.sideMenuOpen = 0;
                                    GameCanvas.fullRedraw = true;
                                    // The screen id is written directly, so any logic in setScreen
                                    // is skipped for this transition.
                                    GameCanvas.gameState[0] = 0;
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
                                    switch (GameCanvas.counters[1] + GameCanvas.counters[2]) {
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
                                    GameCanvas.counters[1] = 0;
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
                                    switch (GameCanvas.counters[1] + GameCanvas.counters[2]) {
                                        case 0:
                                            GameCanvas.resetSave();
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
                                    } else if (GameCanvas.enabled[GameCanvas.wardrobeChoice]) {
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
                                                GameCanvas.gameData[5] = (byte) GameCanvas.outfitColors[2];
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
                                                GameCanvas.gameData[7] = (byte) GameCanvas.outfitColors[3];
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
                                    (partner = Actor.partner).params[28] = 3;
                                    dispatch(182, GameCanvas.counters[1] + GameCanvas.counters[2], -1, -1, -1);
                                    Actor.player.setAnimation(5);
                                    World.setScreen(0);
                                }
                                if ((GameCanvas.keysPressed & 0x2000) > 0) {
                                    World.setScreen(0);
                                }
                                break;
                            case 26:
                                if ((GameCanvas.keysPressed & 0x2000) > 0) {
                                    GameCanvas.counters[1] = 0;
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
                                    switch (GameCanvas.counters[1] + GameCanvas.counters[2]) {
                                        case 0:
                                            {
                                                GameCanvas.customizing = true;
                                                Hud.closeWardrobe();
                                                GameCanvas.gameData[97] = (byte) GameCanvas.wardrobeChoice;
                                                // Choice 0 copies saveData bytes 4 to 7 into 1504 to
                                                // 1507 before the sprite is recoloured.
                                                if (GameCanvas.wardrobeChoice == 0) {
                                                    GameCanvas.gameData[1504] = GameCanvas.gameData[4];
                                                    GameCanvas.gameData[1505] = GameCanvas.gameData[5];
                                                    GameCanvas.gameData[1506] = GameCanvas.gameData[6];
                                                    GameCanvas.gameData[1507] = GameCanvas.gameData[7];
                                                }
                                                Sprite sheet = Actor.sprites[Actor.player.spriteIndex];
                                                GameCanvas.recolorSource = Actor.player.params;
                                                // recolorActive stays on only while the four frame
                                                // groups are cached, so the new colours are baked
                                                // into that cache.
                                                GameCanvas.recolorActive = true;
                                                sheet.cacheFrames(GameCanvas.canvasGraphics, 0, 720, 0);
                                                sheet.cacheFrames(GameCanvas.canvasGraphics, 1, 720, 0);
                                                sheet.cacheFrames(GameCanvas.canvasGraphics, 2, 720, 0);
                                                sheet.cacheFrames(GameCanvas.canvasGraphics, 3, 720, 0);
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
                                    GameCanvas.gameState[0] = GameCanvas.savedScreen;
                                    GameCanvas.gameState[1] = GameCanvas.savedParam;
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
                    if (GameCanvas.gameState[0] == 31 && !GameCanvas.fullRedraw && !GameCanvas.sceneDirty && !GameCanvas.overlayDirty) {
                        return;
                    }
                    switch (GameCanvas.counters[0]) {
                        case 0:
                            if (GameCanvas.sideMenuOpen == 1) {
                                // A full redraw forces the menu to count as dirty for this frame.
                                if (!GameCanvas.fullRedraw && GameCanvas.menuDirty != 1) {
                                    GameCanvas.menuDirty = 0;
                                } else {
                                    GameCanvas.menuDirty = 1;
                                }
                                Graphics g = GameCanvas.canvasGraphics;
                                if (GameCanvas.menuDirty == 1) {
                                    g.setColor(GameCanvas.backgroundColor);
                                    g.fillRect(0, 24, 240, 272);
                                    g.setColor(0);
                                    g.drawLine(0, 24, 240, 24);
                                }
                                switch (GameCanvas.menuTab) {
                                    case 0:
                                        GameCanvas.drawHelpPanel();
                                        break;
                                    case 1:
                                        GameCanvas.drawStatList();
                                        break;
                                    case 2:
                                        GameCanvas.drawDataList();
                                        break;
                                    default:
                                        break;
                                }
                                GameCanvas.drawFrame(g);
                                // After the menu has been drawn, a full redraw is always requested
                                // for the next frame.
                                if (!GameCanvas.fullRedraw) {
                                    GameCanvas.fullRedraw = true;
                                }
                                Hud.drawTopBar(g);
                                Hud.drawSoftKeys(g);
                                if (GameCanvas.menuDirty == 1 || GameCanvas.hudDirty) {
                                    GameCanvas.textFont.setPalette(1);
                                    switch (GameCanvas.menuTab) {
                                        case 0:
                                            GameCanvas.drawClippedText(g, GameCanvas.readStringAt(GameCanvas.menuTexts, 28), GameCanvas.textFont, 120, 10, 111, true, 3);
                                            break;
                                        case 1:
                                            GameCanvas.drawClippedText(g, GameCanvas.readStringAt(GameCanvas.menuTexts, 27), GameCanvas.textFont, 120, 10, 111, true, 3);
                                            break;
                                        case 2:
                                            GameCanvas.drawClippedText(g, GameCanvas.readStringAt(GameCanvas.menuTexts, 26), GameCanvas.textFont, 120, 10, 111, true, 3);
                                            break;
                                        default:
                                            break;
                                    }
                                    GameCanvas.titleDirty = 0;
                                }
                                GameCanvas.menuDirty = 0;
                            } else if (GameCanvas.gameState[0] == 20) {
                                if (GameCanvas.fullRedraw) {
                                    Hud.drawBackdrop(GameCanvas.canvasGraphics, false);
                                    GameCanvas.textFont.setPalette(1);
                                    // This text is a literal and is drawn as it stands.
                                    GameCanvas.textFont.drawString(GameCanvas.canvasGraphics, "_E - LOFT_", 120, 12, 3);
                                }
                                if (GameCanvas.hudDirty) {
                                    GameCanvas.canvasGraphics.setColor(GameCanvas.backgroundColor);
                                    GameCanvas.canvasGraphics.fillRect(0, 152, 240, 32);
                                    GameCanvas.canvasGraphics.fillRect(0, 72, 240, 48);
                                    GameCanvas.textFont.setPalette(0);
                                    GameCanvas.textFont.drawMultiline(GameCanvas.canvasGraphics,
                                            new StringBuffer().append("Cost|$").append(GameCanvas.itemPrices[GameCanvas.counters[2] + GameCanvas.counters[1]])
                                            .toString(), 180, 80, 3);
                                }
                            } else if (GameCanvas.choiceMode != 1) {
                                // Phase 2 means an event screen has just closed, so pending events
                                // are checked again straight away before the world is drawn.
                                if (GameCanvas.eventPhase == 2 && GameCanvas.gameState[0] != 11) {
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
                                        GameCanvas.gameState[49] = 0;
                                        GameCanvas.gameState[41] = GameCanvas.pendingEvent;
                                        Hud.openEventView(true);
                                        // Events start at 4; each event has six tip texts after
                                        // the first four, picked by its stored level. For example,
                                        // event 6 at level 2 gives 4 + 12 + 2 = 18.
                                        byte level = GameCanvas.gameData[101 + (GameCanvas.pendingEvent - 4)];
                                        GameCanvas.gameState[43] = 4 + (GameCanvas.pendingEvent - 4) * 6 + level;
                                        World.setScreen(11);
                                    }
                                } else if (GameCanvas.gameState[0] == 24) {
                                    Hud.drawWardrobe(GameCanvas.canvasGraphics);
                                } else if (GameCanvas.gameState[0] == 27) {
                                    if (GameCanvas.fullRedraw) {
                                        Hud.drawWardrobe(GameCanvas.canvasGraphics);
                                    }
                                    Hud.drawDialog(GameCanvas.canvasGraphics, GameCanvas.messageTexts, GameCanvas.optionCount, 123, 8, true);
                                    if (GameCanvas.fullRedraw) {
                                        GameCanvas.fullRedraw = false;
                                    }
                                } else {
                                    // The world is only redrawn while it runs, or when something
                                    // has marked it dirty.
                                    if (!GameCanvas.worldPaused || GameCanvas.sceneDirty || GameCanvas.worldDirty || GameCanvas.overlayDirty) {
                                        if (GameCanvas.fullscreenMenu) {
                                            Hud.drawBackdrop(GameCanvas.canvasGraphics);
                                            GameCanvas.drawPanel(GameCanvas.canvasGraphics, 7);
                                        } else {
                                            GameCanvas.drawWorld(GameCanvas.canvasGraphics);
                                            World.paintSprites(GameCanvas.canvasGraphics);
                                        }
                                        GameCanvas.sceneDirty = false;
                                        GameCanvas.frameDrawn = true;
                                    }
                                    // Positions are in 1/16 pixel units, and the camera is added
                                    // before the shift. For example, 1600 + 0 >> 4 gives 100.
                                    int screenX = Actor.player.posX + GameCanvas.cameraX >> 4;
                                    int screenY = Actor.player.posY + GameCanvas.cameraY >> 4;
                                    if (Actor.emoteTimer > 0 && GameCanvas.gameState[0] != 2 && GameCanvas.gameState[0] != 5 && GameCanvas.gameState[0] != 3
                                            && Actor.mode != 2) {
                                        if (Actor.mode != 5 && Actor.mode != 6 && Actor.mode != 4) {
                                            GameCanvas.effectSprite.paintFrame(GameCanvas.canvasGraphics, 2 + GameCanvas.frameCounter % 5, screenX, screenY - 60, 0, 0, 0);
                                        }
                                        Actor.emoteTimer = 0;
                                    }
                                    if (GameCanvas.flags[6]) {
                                        // The trailing && requires screen 1 with gameState[6] of
                                        // -2, so that is the only case in which this frame is
                                        // painted.
                                        if ((GameCanvas.gameState[0] != 3 && GameCanvas.gameState[0] != 2 && GameCanvas.gameState[0] == 0
                                                && (Actor.mode == 0 || Actor.mode == 1) || GameCanvas.gameState[0] == 1 && GameCanvas.gameState[6] == -2)
                                                && GameCanvas.gameState[0] == 1 && GameCanvas.gameState[6] == -2) {
                                            GameCanvas.effectSprite.paintFrame(GameCanvas.canvasGraphics, 2 + GameCanvas.frameCounter % 5, screenX, screenY - 60, 0, 0, 0);
                                        }
                                        // The arrow flag is cleared once the target in 39/40
                                        // matches the point in 37/38.
                                        if (GameCanvas.gameState[39] == GameCanvas.gameState[37] && GameCanvas.gameState[40] == GameCanvas.gameState[38]) {
                                            GameCanvas.flags[4] = false;
                                        }
                                    }
                                    if (GameCanvas.flags[4]) {
                                        // an arrow at the screen edge points to a target that is off screen
                                        int[] bounds = {0, 0, 240, 320};
                                        int arrowX = 120;
                                        int arrowY = 160;
                                        int side = 0;
                                        if (!Actor.inBox(GameCanvas.gameState[37], GameCanvas.gameState[38], bounds) && GameCanvas.gameState[0] != 1 && GameCanvas.gameState[0] != 2) {
                                            if (GameCanvas.gameState[38] < 0) {
                                                arrowY = 60;
                                                side = 3;
                                            } else if (GameCanvas.gameState[38] > 320) {
                                                arrowY = 290;
                                                side = 4;
                                            }
                                            // A horizontal edge overrides the vertical side for
                                            // the frame choice, but the arrow keeps the y position
                                            // set above.
                                            if (GameCanvas.gameState[37] < 0) {
                                                arrowX = 30;
                                                side = 1;
                                            } else if (GameCanvas.gameState[37] > 240) {
                                                arrowX = 210;
                                                side = 2;
                                            }
                                            switch (side) {
                                                case 1:
                                                    GameCanvas.effectSprite.paintFrame(GameCanvas.canvasGraphics, 21 + GameCanvas.frameCounter % 5, arrowX, arrowY, 0, 0, 0);
                                                    break;
                                                case 2:
                                                    GameCanvas.effectSprite.paintFrame(GameCanvas.canvasGraphics, 31 + GameCanvas.frameCounter % 5, arrowX, arrowY, 0, 0, 0);
                                                    break;
                                                case 3:
                                                    GameCanvas.effectSprite.paintFrame(GameCanvas.canvasGraphics, 26 + GameCanvas.frameCounter % 5, arrowX, arrowY, 0, 0, 0);
                                                    break;
                                                case 4:
                                                    GameCanvas.effectSprite.paintFrame(GameCanvas.canvasGraphics, 16 + GameCanvas.frameCounter % 5, arrowX, arrowY, 0, 0, 0);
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
                                            GameCanvas.setClipRect(GameCanvas.canvasGraphics, 0, GameCanvas.margin, GameCanvas.viewWidth, GameCanvas.viewHeight);
                                        }
                                        Hud.drawBackdrop(GameCanvas.canvasGraphics);
                                    }
                                    Graphics g = GameCanvas.canvasGraphics;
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
                                                if (GameCanvas.gameState[0] != 31) {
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
                                                if (GameCanvas.gameState[0] != 31) {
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
                                                    if (GameCanvas.gameState[0] != 31) {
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
                                                if (GameCanvas.gameState[0] != 31) {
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
                                                if (GameCanvas.gameState[0] != 31) {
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
                                    Graphics screen = GameCanvas.canvasGraphics;
                                    switch (GameCanvas.gameState[0]) {
                                        case 1:
                                            if (GameCanvas.dialogSkippable == 0) {
                                                Graphics canvas = screen;
                                                String text;
                                                int lines;
                                                // Text is wrapped to 172 pixels. One extra line is
                                                // always added, and a second one for text shorter
                                                // than two lines, so the box is at least three lines
                                                // tall.
                                                if ((lines = World.countLineBreaks(text = GameCanvas.textFont.wrap(GameCanvas.dialogStrings[GameCanvas.gameState[5]], 172))) < 2) {
                                                    lines++;
                                                }
                                                lines++;
                                                int boxY = 160;
                                                // gameState[7] picks where the box sits: 0 is low,
                                                // 1 follows the speaker kind, and 2 is low but rises
                                                // as lines are added.
                                                switch (GameCanvas.gameState[7]) {
                                                    case 0:
                                                        boxY = 201;
                                                        break;
                                                    case 1:
                                                        {
                                                            int top;
                                                            if (GameCanvas.gameState[6] == -2) {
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
                                                if (GameCanvas.gameState[6] == -2 && GameCanvas.transitionType != 1) {
                                                    Actor.player.setAnimation(0);
                                                }
                                                GameCanvas.setTopColor(4224248);
                                                // The box starts half its height above boxY, and its
                                                // height is lines * 14 + 30.
                                                GameCanvas.drawPanel(canvas, 8, boxY - (lines * 17 >> 1) + 1, 223, lines * 14 + 8 + 22,
                                                        null, null, -1, 16, 8);
                                                GameCanvas.clearTopColor();
                                                // gameState[6] is the speaker: an actor index when
                                                // it is 0 or more, -1 for the player, and other
                                                // negative values for fixed labels.
                                                if (GameCanvas.gameState[6] > -2) {
                                                    if (GameCanvas.gameState[6] > -1) {
                                                        Hud.drawGauge(canvas, 158, boxY - (lines * 17 >> 1) + 3, GameCanvas.gameState[30],
                                                                GameCanvas.actors[GameCanvas.gameState[6]].params[12]);
                                                        GameCanvas.textFont.setPalette(1);
                                                    }
                                                    GameCanvas.textFont.setPalette(1);
                                                    GameCanvas.textFont.drawString(canvas, GameCanvas.dialogStrings[0], 36, boxY - (lines * 17 >> 1) + 8, 36);
                                                    if (GameCanvas.gameState[7] == 1) {
                                                        // The portrait is clipped to a 38-pixel strip above
                                                        // the box, and the clip is restored to the full
                                                        // screen afterwards.
                                                        GameCanvas.setClipRect(canvas, 0, 47, 240, 38);
                                                    } else {
                                                        GameCanvas.setClipRect(canvas, 0, boxY - (lines * 17 >> 1) - 12, 240, 38);
                                                    }
                                                    if (GameCanvas.gameState[6] > -1 && GameCanvas.actors[GameCanvas.gameState[6]].kind == 4) {
                                                        GameCanvas.actors[GameCanvas.gameState[6]]
                                                                .drawPart(canvas, GameCanvas.portraitFrame,
                                                                GameCanvas.characterData[GameCanvas.actors[GameCanvas.gameState[6]].params[12] * 201 + 1], 22,
                                                                boxY - (lines * 17 >> 1) + 48);
                                                    } else if (GameCanvas.gameState[6] == -1) {
                                                        Actor.player.drawPart(canvas, GameCanvas.portraitFrame, GameCanvas.gameData[0], 22,
                                                                boxY - (lines * 17 >> 1) + 48);
                                                    }
                                                    GameCanvas.setClipRect(canvas, 0, 0, 240, 320);
                                                }
                                                if (GameCanvas.gameState[6] == -3) {
                                                    GameCanvas.textFont.drawString(canvas, GameCanvas.dialogStrings[0], 42,
                                                            boxY - (lines * 17 >> 1) - 7 + 6 + 8, 36);
                                                    GameCanvas.uiSprites.paintFrame(canvas, 112, 18, boxY - (lines * 17 >> 1) - 1, 0, 0, 0);
                                                } else if (GameCanvas.gameState[6] == -6) {
                                                    GameCanvas.textFont.drawString(canvas, GameCanvas.readUtf8String(GameCanvas.menuTexts, 23), 35,
                                                            boxY - (lines * 17 >> 1) - 7 + 6 - 4 + 13, 36);
                                                    GameCanvas.uiSprites.paintFrame(canvas, 166, 18, boxY - (lines * 17 >> 1) - 2 + 13, 0, 0,
                                                            0);
                                                } else if (GameCanvas.gameState[6] == -7) {
                                                    GameCanvas.textFont.drawString(canvas, GameCanvas.readUtf8String(GameCanvas.menuTexts, 22), 29,
                                                            boxY - (lines * 17 >> 1) - 7 + 6 + 8, 36);
                                                    GameCanvas.textFont.setPalette(1);
                                                    GameCanvas.textFont.drawString(canvas, GameCanvas.dialogStrings[0], 219,
                                                            boxY - (lines * 17 >> 1) - 7 + 6 + 8, 40);
                                                    GameCanvas.textFont.setPalette(0);
                                                    GameCanvas.uiSprites.paintFrame(canvas, 124, 18, boxY - (lines * 17 >> 1) + 8, 0, 0, 0);
                                                } else if (GameCanvas.gameState[6] == -5) {
                                                    GameCanvas.textFont.drawString(canvas, GameCanvas.readUtf8String(GameCanvas.menuTexts, 21), 30,
                                                            boxY - (lines * 17 >> 1) - 7 + 6 + 5, 36);
                                                    GameCanvas.uiSprites.paintFrame(canvas, 124, 13, boxY - (lines * 17 >> 1) + 6, 0, 0, 0);
                                                }
                                                GameCanvas.textFont.setPalette(1);
                                                if (GameCanvas.gameState[6] == -6) {
                                                    GameCanvas.textFont.drawMultiline(canvas, text, 24,
                                                            boxY - (lines * 17 >> 1) + 2 + 7 + 8 + 3 - 10 + 13 + 10, 20);
                                                } else {
                                                    GameCanvas.textFont.drawMultiline(canvas, text, 24,
                                                            boxY - (lines * 17 >> 1) + 2 + 7 + 18 + 3 - 10 + 10, 20);
                                                }
                                                if (GameCanvas.gameState[6] == -6) {
                                                    GameCanvas.arrowIcon.drawFrame(canvas, 232, boxY + 50, 0, 0, 0);
                                                    break;
                                                }
                                                GameCanvas.arrowIcon.drawFrame(canvas, 232, boxY + 50, 0, 0, 0);
                                            }
                                            break;
                                        case 4:
                                            Hud.drawChoicePanel(screen);
                                            break;
                                        case 5:
                                            Hud.drawTalk(screen);
                                            break;
                                        case 6:
                                            Hud.drawTextPanel(screen);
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
                                                if (GameCanvas.gameState[41] == 11 || GameCanvas.gameState[41] == 8 || GameCanvas.eventResult == -1) {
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
                                                GameCanvas.textFont.setPalette(GameCanvas.flags[10] ? 1 : 0);
                                                GameCanvas.textFont.drawString(screen, GameCanvas.readUtf8String(GameCanvas.menuTexts, titleId), 120, 33, 3);
                                                screen.setColor(GameCanvas.flags[10] ? 11523311 : 11875894);
                                                screen.fillRoundRect(5, 216, 230, 79, 4, 4);
                                                GameCanvas.drawGradient(5, 42, 229, 172, GameCanvas.flags[10] ? 464436 : 2754569,
                                                        GameCanvas.flags[10] ? 537191 : 5376532, 0, false, false);
                                                // Tip texts are loaded lazily the first time an
                                                // event screen is drawn.
                                                if (GameCanvas.tipTexts == null) {
                                                    GameCanvas.tipTexts = GameCanvas.decompressResource(56, true);
                                                }
                                                GameCanvas.textFont.setPalette(GameCanvas.flags[10] ? 1 : 0);
                                                GameCanvas.textFont.drawWrapped(screen, GameCanvas.readUtf8String(GameCanvas.tipTexts, GameCanvas.gameState[43]), 120, 245, 224, 3);
                                                Hud.drawTopBar(screen);
                                                Hud.drawSoftKeys(screen);
                                                if (GameCanvas.flags[10]) {
                                                    World.drawGradientRoundRect(screen, 468819, 10593895, 88, 42, 64, 147, 32, 16);
                                                } else {
                                                    World.drawGradientRoundRect(screen, 4594209, 5994634, 88, 42, 64, 147, 32, 16);
                                                }
                                                if (GameCanvas.flags[10]) {
                                                    GameCanvas.uiSprites.paintFrame(screen, 289 + GameCanvas.frameCounter % 5, 120, 126, 0, 0, 0);
                                                }
                                                // The first scheme always uses portrait frame 42 and
                                                // the second uses 47.
                                                if (GameCanvas.gameState[42] != 0 && !GameCanvas.flags[10]) {
                                                    if (GameCanvas.gameState[42] == 0 || !GameCanvas.flags[10]) {
                                                        GameCanvas.gameState[42] = 47;
                                                    }
                                                } else {
                                                    GameCanvas.gameState[42] = 42;
                                                }
                                                Actor.player.drawPart(screen, GameCanvas.gameState[42], GameCanvas.gameData[0], 120, 196);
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
                                    Hud.drawTopBar(GameCanvas.canvasGraphics);
                                    Actor selected = null;
                                    int selectedIndex;
                                    if ((selectedIndex = GameCanvas.findEntityById(Actor.selectedId)) > -1) {
                                        selected = GameCanvas.actors[selectedIndex];
                                    }
                                    // The status bar is drawn unless a full redraw is pending, and
                                    // the event screen ignores that rule. The shop and dialog have
                                    // their own checks.
                                    if (GameCanvas.gameState[0] != 0 && (!GameCanvas.fullRedraw || GameCanvas.gameState[0] == 11)) {
                                        if (GameCanvas.gameState[0] != 5 && GameCanvas.gameState[0] != 1) {
                                            if (selected != null && GameCanvas.gameState[0] != 11 && selected.kind == 4) {
                                                Hud.drawStatusBar(GameCanvas.canvasGraphics);
                                            }
                                        } else {
                                            GameCanvas.statusShown = true;
                                            // During dialog with a kind 4 actor selected, the bar
                                            // is drawn only when that actor's record matches the
                                            // speaker.
                                            if (GameCanvas.gameState[0] != 1 || selected == null || selected.kind != 4
                                                    || GameCanvas.gameState[6] > -1 && GameCanvas.characterData[selected.params[12] * 201] == GameCanvas.actors[GameCanvas.gameState[6]].params[12]) {
                                                Hud.drawStatusBar(GameCanvas.canvasGraphics);
                                            }
                                        }
                                    } else {
                                        GameCanvas.statusShown = true;
                                        Hud.drawStatusBar(GameCanvas.canvasGraphics);
                                    }
                                    if (GameCanvas.overlayMode == 1) {
                                        if (GameCanvas.overlayInit) {
                                            GameCanvas.overlayInit = false;
                                            Hud.initOverlay();
                                        }
                                        Hud.drawOverlay(GameCanvas.canvasGraphics);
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
                                    if (GameCanvas.gameState[0] != 11) {
                                        if (GameCanvas.eventCheck == 1) {
                                            GameCanvas.pendingEvent = -1;
                                            GameCanvas.eventCheck = 0;
                                            Hud.checkEvents();
                                        }
                                        if (GameCanvas.pendingEvent != -1) {
                                            GameCanvas.gameState[41] = GameCanvas.pendingEvent;
                                            byte level = GameCanvas.gameData[101 + (GameCanvas.pendingEvent - 4)];
                                            GameCanvas.gameState[43] = 4 + (GameCanvas.pendingEvent - 4) * 6 + level;
                                            World.setScreen(11);
                                        }
                                    }
                                    // The loading icon shows while gameState[44] counts down.
                                    // loadingShown alternates and keeps the area dirty on each
                                    // frame it is drawn.
                                    if (GameCanvas.gameState[44] > 0 && !GameCanvas.isBlockingScreen(GameCanvas.gameState[0]) || GameCanvas.loadingShown) {
                                        GameCanvas.fullRedraw = true;
                                        GameCanvas.overlayDirty = true;
                                        GameCanvas.fillArea(GameCanvas.canvasGraphics, 30, 0, 15, 24);
                                        if (!GameCanvas.loadingShown) {
                                            GameCanvas.uiSprites.paintFrame(GameCanvas.canvasGraphics, 186 + GameCanvas.frameCounter % 6, 40, 12, 0, 0, 0);
                                            // For example, a count of 12 selects frame 180 and a
                                            // count of 2 selects frame 185.
                                            GameCanvas.uiSprites.paintFrame(GameCanvas.canvasGraphics, 180 + (12 - GameCanvas.gameState[44] >> 1), 24, 24, 0, 0, 0);
                                        } else {
                                            Hud.drawTopBar(GameCanvas.canvasGraphics);
                                        }
                                        GameCanvas.gameState[44]--;
                                        if (GameCanvas.gameState[44] <= 0 && !GameCanvas.loadingShown) {
                                            GameCanvas.loadingShown = true;
                                        } else {
                                            GameCanvas.loadingShown = false;
                                        }
                                        GameCanvas.setClipRect(GameCanvas.canvasGraphics, 0, GameCanvas.margin, GameCanvas.viewWidth, GameCanvas.viewHeight);
                                    } else {
                                        GameCanvas.overlayDirty = false;
                                    }
                                }
                            }
                            // These overlay screens draw on top of whatever was painted above.
                            // Each one forces a full redraw so the world is repainted under it on
                            // the next frame.
                            if (GameCanvas.gameState[0] == 26) {
                                Hud.drawHelp(GameCanvas.canvasGraphics, true);
                            }
                            if (GameCanvas.gameState[0] == 10) {
                                if (Actor.mode != 6 && Actor.mode != 4) {
                                    Actor.player.setAnimation(0);
                                }
                                GameCanvas.fullRedraw = true;
                                Hud.drawDialog(GameCanvas.canvasGraphics, GameCanvas.menuTexts, 4, 0, 1, false);
                                break;
                            }
                            if (GameCanvas.gameState[0] == 12) {
                                GameCanvas.fullRedraw = true;
                                Hud.drawDialog(GameCanvas.canvasGraphics, GameCanvas.menuTexts, GameCanvas.optionCount, 13, 5, true);
                                break;
                            }
                            if (GameCanvas.gameState[0] == 14) {
                                GameCanvas.fullRedraw = true;
                                if (GameCanvas.saveTimer == 0) {
                                    Hud.drawDialog(GameCanvas.canvasGraphics, GameCanvas.menuTexts, 6, 7, 5, true);
                                    break;
                                }
                                GameCanvas.drawButton(GameCanvas.canvasGraphics, 26, 50, 190, 44, 9);
                                GameCanvas.textFont.setPalette(1);
                                GameCanvas.textFont.drawString(GameCanvas.canvasGraphics, GameCanvas.readUtf8String(GameCanvas.messageTexts, 115), 120, 72, 1);
                                break;
                            }
                            if (GameCanvas.gameState[0] == 16) {
                                GameCanvas.fullRedraw = true;
                                Hud.drawDialog(GameCanvas.canvasGraphics, GameCanvas.menuTexts, GameCanvas.optionCount, 12, 5, true);
                                break;
                            }
                            if (GameCanvas.gameState[0] == 13) {
                                GameCanvas.fullRedraw = true;
                                Hud.drawDialog(GameCanvas.canvasGraphics, GameCanvas.menuTexts, 6, 14, 5, true);
                                break;
                            }
                            if (GameCanvas.gameState[0] == 15) {
                                GameCanvas.fullRedraw = true;
                                Hud.drawDialog(GameCanvas.canvasGraphics, GameCanvas.menuTexts, GameCanvas.optionCount, 9, 5, true);
                                break;
                            }
                            if (GameCanvas.gameState[0] == 18) {
                                GameCanvas.fullRedraw = true;
                                Hud.drawDialog(GameCanvas.canvasGraphics, GameCanvas.menuTexts, GameCanvas.optionCount, 8, 5, true);
                                break;
                            }
                            if (GameCanvas.gameState[0] == 19) {
                                GameCanvas.fullRedraw = true;
                                Hud.drawDialog(GameCanvas.canvasGraphics, GameCanvas.menuTexts, GameCanvas.optionCount, 15, 5, true);
                                break;
                            }
                            if (GameCanvas.gameState[0] == 21) {
                                GameCanvas.fullRedraw = true;
                                Hud.drawDialog(GameCanvas.canvasGraphics, GameCanvas.menuTexts, GameCanvas.optionCount, 16, 8, true);
                                break;
                            }
                            if (GameCanvas.gameState[0] == 17) {
                                GameCanvas.fullRedraw = true;
                                Hud.drawDialog(GameCanvas.canvasGraphics, GameCanvas.endingTexts, GameCanvas.optionCount, 48, 27, true);
                                break;
                            }
                            if (GameCanvas.gameState[0] == 22) {
                                Actor.player.setAnimation(0);
                                GameCanvas.fullRedraw = true;
                                Hud.drawTutorial(GameCanvas.canvasGraphics, true);
                                break;
                            }
                            if (GameCanvas.gameState[0] == 50) {
                                Actor.player.setAnimation(0);
                                GameCanvas.fullRedraw = true;
                                GameCanvas.drawInfoPage(GameCanvas.canvasGraphics);
                                break;
                            }
                            if (GameCanvas.gameState[0] == 51) {
                                Actor.player.setAnimation(0);
                                GameCanvas.fullRedraw = true;
                                Hud.updateProgress(GameCanvas.canvasGraphics);
                                break;
                            }
                            if (GameCanvas.gameState[0] == 23) {
                                GameCanvas.fullRedraw = true;
                                Hud.drawDialog(GameCanvas.canvasGraphics, GameCanvas.messageTexts, GameCanvas.optionCount, 124, 8, true);
                                break;
                            }
                            if (GameCanvas.gameState[0] == 31) {
                                Hud.drawTopBar(GameCanvas.canvasGraphics);
                                GameCanvas.canvasGraphics.setClip(0, 0, 240, 320);
                                GameCanvas.canvasGraphics.setColor(0);
                                // darken the screen with horizontal scan lines
                                for (int y = 0; y < 320; y += 4) {
                                    GameCanvas.canvasGraphics.fillRect(0, y, 240, 2);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    if (GameCanvas.effectActive) {
                        GameCanvas.drawEffect(GameCanvas.canvasGraphics);
                    }
                    if (!GameCanvas.fullscreenMenu || GameCanvas.gameState[0] == 1 || GameCanvas.gameState[0] == 6) {
                        Hud.drawSoftKeys(GameCanvas.canvasGraphics);
                    }
                    return;
                } catch (Exception ex) {
                    return;
                }
            case 3:
                // Leaving saves first, but only when saving is enabled.
                if (GameCanvas.gameData[78] == 1) {
                    GameCanvas.saveGame();
                }
                GameCanvas.exitGame();
                break;
            case 8:
                // Each call runs one load step. Steps 0 to 5, 116 and 117 are fixed; every other
                // step number loads an actor sprite.
                switch (GameCanvas.loadStep) {
                    case 0:
                        GameCanvas.counters = new byte[8];
                        GameCanvas.flags = new boolean[11];
                        GameCanvas.gameState = new int[52];
                        GameCanvas.images = new Image[1];
                        GameCanvas.objects = GameCanvas.actors = new Actor[200];
                        // The order lists the actors enter themselves in: every sprite-drawn
                        // entity (entityOrder) and every person (drawOrder).
                        GameCanvas.entityOrder = new int[200];
                        GameCanvas.drawOrder = new int[200];
                        GameCanvas.queuedActorIds = new int[100];
                        GameCanvas.slotQueue = new int[10];
                        Actor.paths = new int[60][];
                        Actor.pathCount = 0;
                        GameCanvas.loaded = false;
                        GameCanvas.loadProgress = 0;
                        // gameData[0] selects the palette of sprite 31, the player's picture that
                        // the talk screen draws (portraitSprite); sprite 31 is not the title
                        // font.
                        if (GameCanvas.gameData[0] == 1) {
                            GameCanvas.portraitSprite = GameCanvas.buildSprite(31, 2, true);
                            return;
                        }
                        GameCanvas.portraitSprite = GameCanvas.buildSprite(31, 1, true);
                        return;
                    case 1:
                        try {
                            Image[] images = GameCanvas.images;
                            String path = "/fancy.png";
                            images[0] = Image.createImage(ResourceLoader.openStream("/fancy.png"));
                        } catch (Exception ex) {}
                        GameCanvas.areaTable = GameCanvas.readRecord(68, false);
                        GameCanvas.areaInfo = GameCanvas.readRecord(70, true);
                        GameCanvas.loadAreaData(GameCanvas.currentLevel);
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
                            GameCanvas.viewHeight = 320 - (GameCanvas.margin << 1);
                            GameCanvas.clipped = GameCanvas.margin > 0 || GameCanvas.viewWidth != 240 || GameCanvas.viewHeight != 320;
                            // the buffer keeps one or two spare tiles around the visible area
                            GameCanvas.bufferWidth = (GameCanvas.viewWidth / GameCanvas.tileWidth + (GameCanvas.viewWidth % GameCanvas.tileWidth > 0 ? 2 : 1)) * GameCanvas.tileWidth;
                            GameCanvas.bufferHeight = (GameCanvas.viewHeight / GameCanvas.tileHeight + (GameCanvas.viewHeight % GameCanvas.tileHeight > 0 ? 2 : 1)) * GameCanvas.tileHeight;
                            int width = GameCanvas.bufferWidth;
                            int height = GameCanvas.bufferHeight + GameCanvas.margin;
                            int cols = width;
                            GameCanvas.backBuffer = Image.createImage(width, height);
                            // drawWorld draws the map through this buffer under its own name.
                            GameCanvas.worldBuffer = GameCanvas.backBuffer;
                        }
                        return;
                    case 3:
                        {
                            // index the area's scripts: group headers first, then the offset of every script entry
                            byte[] data = GameCanvas.readRecord(72 + (GameCanvas.currentLevel << 2), false);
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
                            GameCanvas.scriptBytes = data;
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
                            World.openScripts();
                            return;
                        }
                    case 4:
                        {
                            // Each area uses four resources from 72 + area * 4: scripts, map,
                            // collision and texts.
                            byte[] data = GameCanvas.readRecord(72 + (GameCanvas.currentLevel << 2) + 1, false);
                            byte[] copy = data;
                            GameCanvas.mapData = data;
                            // The last byte of the map data holds the area's flags.
                            GameCanvas.mapFlags = data[GameCanvas.mapData.length - 1];
                            // The same block is the area's event table that runScript and opcode 160 read;
                            // its last byte counts the table's six-byte entries.
                            GameCanvas.mapRegion = GameCanvas.clipDataA = data;
                            World.recordCount = GameCanvas.mapIndex = GameCanvas.clipTargetA = GameCanvas.mapFlags & 255;
                            // Script 1 runs after the map data is set and before the collision
                            // data is parsed.
                            World.runScript(1);
                            GameCanvas.loadLevelData(GameCanvas.readRecord(72 + (GameCanvas.currentLevel << 2) + 2, false));
                            return;
                        }
                    case 5:
                        GameCanvas.areaTexts = GameCanvas.decompressResource(72 + (GameCanvas.currentLevel << 2) + 3, true);
                        return;
                    case 116:
                        {
                            GameCanvas.loadPlayer();
                            Sprite sheet = Actor.sprites[Actor.player.spriteIndex];
                            GameCanvas.recolorSource = Actor.player.params;
                            GameCanvas.recolorActive = true;
                            sheet.cacheFrames(GameCanvas.canvasGraphics, 0, 720, 0);
                            sheet.cacheFrames(GameCanvas.canvasGraphics, 1, 720, 0);
                            sheet.cacheFrames(GameCanvas.canvasGraphics, 2, 720, 0);
                            sheet.cacheFrames(GameCanvas.canvasGraphics, 3, 720, 0);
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
                            // The talk's reactions play over the two people: the first effect
                            // while the player acts (drawn as playerEffect), the second while the other
                            // answers (drawn as partnerEffect).
                            GameCanvas.primaryFx = GameCanvas.playerEffect = new Actor(cursorSpec, 0);
                            GameCanvas.secondaryFx = GameCanvas.partnerEffect = new Actor(cursorSpec, 0);
                            GameCanvas.arrowIcon.setFrame(0);
                            // counters[0] 10 triggers the opening transition on the next input phase.
                            GameCanvas.counters[0] = 10;
                            return;
                        }
                    default:
                        // the remaining steps each load one actor sprite
                        GameCanvas.loadingActors = true;
                        // For example, load step 6 loads sprite 0.
                        // A sprite is built only when the area's actors marked it loaded.
                        Actor.reloadSprite(GameCanvas.loadStep - 6);
                        GameCanvas.loadingActors = false;
                        return;
                }
            default:
                return;
        }
    }


    /**
     * Per-phase handler for this screen: 0 resets and starts, 1 handles input for the sub-state in
     * counters[0], 2 draws it, 3 releases its tables, 8 loads in steps chosen by loadStep.
     * Other phases do nothing.
     */
    private static void handleState(int phase) {
        stateSwitch:
        switch (phase) {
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
                            // is also copied into lookChoices[0..4], because the cycling code below
                            // steps lookChoices and writes the result back into gameData.
                            CameraController.lookChoices[0] = CameraController.gameData[1] = CameraController.lookPresets[offset + 2];
                            CameraController.gameData[2] = CameraController.lookPresets[offset + 3];
                            CameraController.lookChoices[1] = CameraController.gameData[3] = CameraController.lookPresets[offset + 4];
                            CameraController.gameData[4] = CameraController.lookPresets[offset + 5];
                            CameraController.lookChoices[2] = CameraController.gameData[5] = CameraController.lookPresets[offset + 6];
                            CameraController.gameData[6] = CameraController.lookPresets[offset + 7];
                            CameraController.lookChoices[3] = CameraController.gameData[7] = CameraController.lookPresets[offset + 8];
                            CameraController.gameData[8] = CameraController.lookPresets[offset + 9];
                            CameraController.lookChoices[4] = CameraController.gameData[9] = CameraController.lookPresets[offset + 10];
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
                                // multi-tap text entry into typedName
                                CameraController.gameState[9] = 1;
                                CameraController.defaultName = "";
                                // gameState[10] is the hold timer. It builds up frame time only
                                // while a key is active and no repeat is pending, or right after a
                                // delete at the first slot.
                                if (CameraController.gameState[6] != -1 && (CameraController.repeatState == 0 || CameraController.gameState[6] == -2 && CameraController.gameState[8] == 0)) {
                                    CameraController.gameState[10] = (int) (CameraController.gameState[10] + CameraController.frameDelta);
                                }
                                // After 1000 accumulated time units the cursor (gameState[8])
                                // commits its letter and moves on. It stops at slot 7, and it does
                                // not move past a '-' placeholder.
                                if (CameraController.gameState[10] >= 1000) {
                                    CameraController.repeatState = 1;
                                    if (CameraController.gameState[8] < 7 && CameraController.typedName.charAt(CameraController.gameState[8]) != '-') {
                                        CameraController.gameState[8]++;
                                    }
                                } else {
                                    CameraController.repeatState = 0;
                                }
                                // keysPressed maps one bit to each digit key, giving key codes 0..7.
                                // -3 means confirm, -2 means delete, and any other mask is
                                // ignored.
                                int key = -1;
                                switch (CameraController.keysPressed) {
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
                                        CameraController.playSound(7);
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
                                            // typedName holds 8 slots, and the letter replaces
                                            // slot gameState[8] in place. The else branch is taken
                                            // only when the cursor index is 8 or more, and it
                                            // appends the letter.
                                            if (CameraController.gameState[8] < 8) {
                                                CameraController.typedName = new StringBuffer().append(CameraController.typedName.substring(0, CameraController.gameState[8])).append(CameraController.charTable[CameraController.gameState[5]][CameraController.gameState[7]]).append(CameraController.typedName.substring(CameraController.gameState[8] + 1, CameraController.typedName.length())).toString();
                                            } else {
                                                CameraController.typedName = new StringBuffer().append(CameraController.typedName.substring(0, CameraController.gameState[8])).append(CameraController.charTable[CameraController.gameState[5]][CameraController.gameState[7]]).toString();
                                            }
                                        } else if (CameraController.gameState[8] == 0 && CameraController.gameState[6] < 0) {
                                            CameraController.gameState[10] = 0;
                                            if (CameraController.gameState[8] < 8) {
                                                CameraController.typedName = new StringBuffer().append(CameraController.typedName.substring(0, CameraController.gameState[8])).append(CameraController.charTable[CameraController.gameState[5]][CameraController.gameState[7]]).append(CameraController.typedName.substring(CameraController.gameState[8] + 1, CameraController.typedName.length())).toString();
                                            } else {
                                                CameraController.typedName = new StringBuffer().append(CameraController.typedName.substring(0, CameraController.gameState[8])).append(CameraController.charTable[CameraController.gameState[5]][CameraController.gameState[7]]).toString();
                                            }
                                        } else if (CameraController.gameState[8] < 8) {
                                            if (CameraController.gameState[8] < 7) {
                                                CameraController.gameState[8]++;
                                            }
                                            CameraController.gameState[10] = 0;
                                            CameraController.gameState[7] = 0;
                                            CameraController.typedName = new StringBuffer().append(CameraController.typedName.substring(0, CameraController.gameState[8])).append(CameraController.charTable[CameraController.gameState[5]][CameraController.gameState[7]]).append(CameraController.typedName.substring(CameraController.gameState[8] + 1, CameraController.typedName.length())).toString();
                                        }
                                    } else if (CameraController.repeatState == 1 && CameraController.gameState[8] < 8) {
                                        CameraController.gameState[10] = 0;
                                        CameraController.gameState[7] = 0;
                                        CameraController.typedName = new StringBuffer().append(CameraController.typedName.substring(0, CameraController.gameState[8])).append(CameraController.charTable[CameraController.gameState[5]][CameraController.gameState[7]]).append(CameraController.typedName.substring(CameraController.gameState[8] + 1, CameraController.typedName.length())).toString();
                                        CameraController.repeatState = 0;
                                    }
                                    CameraController.gameState[6] = CameraController.gameState[5];
                                }
                                // Delete: if the cursor sits on an empty '-' slot, it first steps
                                // back one slot. It then blanks the slot and steps back again when
                                // it can.
                                if (key == -2) {
                                    char currentChar;
                                    if ((currentChar = CameraController.typedName.charAt(CameraController.gameState[8])) == '-' && CameraController.gameState[8] > 0) {
                                        CameraController.gameState[8]--;
                                        CameraController.typedName = new StringBuffer().append(CameraController.typedName.substring(0, CameraController.gameState[8])).append("-").append(CameraController.typedName.substring(CameraController.gameState[8] + 1, CameraController.typedName.length())).toString();
                                    }
                                    if (CameraController.gameState[8] < 8) {
                                        CameraController.typedName = new StringBuffer().append(CameraController.typedName.substring(0, CameraController.gameState[8])).append("-").append(CameraController.typedName.substring(CameraController.gameState[8] + 1, CameraController.typedName.length())).toString();
                                    } else {
                                        // This branch is taken only when the cursor index is 8 or
                                        // more; it cuts off the last character and appends '-'.
                                        CameraController.typedName = new StringBuffer().append(CameraController.typedName.substring(0, CameraController.gameState[8] - 1)).append("-").toString();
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
                                        CameraController.typedName = "?-------";
                                        CameraController.gameState[6] = -1;
                                    }
                                }
                                // Confirm leaves typing mode. A name counts only when the first
                                // slot holds a real letter. It is then trimmed after the cursor,
                                // dropping a trailing '-'.
                                if (key == -3) {
                                    CameraController.inMenu = 0;
                                    CameraController.refreshFlag = 1;
                                    if (CameraController.typedName.compareTo("?-------") != 0 && CameraController.typedName.charAt(0) != '?'
                                            && CameraController.typedName.charAt(0) != '-') {
                                        if (CameraController.gameState[8] <= 7) {
                                            if (CameraController.typedName.charAt(CameraController.gameState[8]) != '-') {
                                                CameraController.typedName = CameraController.typedName.substring(0, CameraController.gameState[8] + 1);
                                            } else {
                                                CameraController.typedName = CameraController.typedName.substring(0, CameraController.gameState[8]);
                                            }
                                        }
                                    } else if (CameraController.gameData[0] == 0) {
                                        CameraController.defaultName = CameraController.defaultNameLook0;
                                    } else {
                                        CameraController.defaultName = CameraController.defaultNameLook1;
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
                                if ((CameraController.keysPressed & 262176) > 0) {
                                    CameraController.inMenu = 1;
                                    CameraController.typedName = "?-------";
                                    CameraController.selectX = 13;
                                    CameraController.selectY = 3;
                                    CameraController.hudDirty = true;
                                }
                                // Mask bit 4096 opens the confirm dialog. counters[8] = 31 is the
                                // sub-state that dialog returns to when accepted.
                                if ((CameraController.keysPressed & 4096) > 0) {
                                    CameraController.playSound(7);
                                    CameraController.counters[0] = 12;
                                    CameraController.counters[8] = 31;
                                    CameraController.gameState[0] = 17;
                                    CameraController.gameState[1] = 20;
                                    CameraController.hudDirty = true;
                                } else if ((CameraController.keysPressed & 8192) > 0) {
                                    setNextScene(98, 3);
                                }
                            }
                        } else {
                            if ((CameraController.keysPressed & 4096) > 0) {
                                CameraController.playSound(7);
                                CameraController.counters[0] = 12;
                                CameraController.counters[8] = 31;
                                CameraController.gameState[0] = 17;
                                CameraController.gameState[1] = 20;
                                CameraController.hudDirty = true;
                            }
                            if ((CameraController.keysPressed & 8192) > 0) {
                                CameraController.syncRecords(false);
                                CameraController.applyPalette(0);
                                setNextScene(98, 3);
                            }
                        }
                        // On row 3 the action key calls initRandomState.
                        if ((CameraController.keysPressed & 262176) > 0 && CameraController.inMenu == 0) {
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
                        if ((CameraController.keysPressed & 16388) > 0 && CameraController.inMenu == 0) {
                            CameraController.refreshSelection = 1;
                            CameraController.gameState[4] = CameraController.gameState[3];
                            CameraController.gameState[3]--;
                            if (CameraController.gameState[3] < 0) {
                                CameraController.gameState[3] = 10;
                            }
                            CameraController.hudDirty = true;
                        } else if ((CameraController.keysPressed & 131328) > 0 && CameraController.inMenu == 0) {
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
                        if ((CameraController.keysPressed & 32784) > 0 && CameraController.inMenu == 0) {
                            if (CameraController.gameState[4] != 1) {
                                CameraController.moveFlag = 1;
                            }
                            switch (CameraController.gameState[3]) {
                                case 0: {
                                    if (CameraController.gameData[0] == 0) {
                                        CameraController.gameData[0] = 1;
                                        // defaultName != "" compares references, not contents. The
                                        // fallback text is switched only when it is the one in
                                        // use.
                                        if (CameraController.defaultName != "") {
                                            CameraController.defaultName = CameraController.defaultNameLook1;
                                        }
                                    } else {
                                        CameraController.gameData[0] = 0;
                                        if (CameraController.defaultName != "") {
                                            CameraController.defaultName = CameraController.defaultNameLook0;
                                        }
                                    }
                                    CameraController.groupIndex = 0;
                                    // This condition is always false, so groupIndex is always
                                    // reset to 0 when gameData[0] changes.
                                    if (0 < 0) {
                                        CameraController.groupIndex = (CameraController.lookPresets.length / 11 >> 1) - 1;
                                    }
                                    // The offset uses the same pair layout as above. groupIndex g
                                    // selects record 2g+1, or 2g when gameData[0] == 0. For
                                    // example, g = 2 gives 55, or 44.
                                    int offset = ((CameraController.groupIndex << 1) + 1) * 11;
                                    if (CameraController.gameData[0] == 0) {
                                        offset = (CameraController.groupIndex << 1) * 11;
                                    }
                                    CameraController.lookChoices[0] = CameraController.gameData[1] = CameraController.lookPresets[offset + 2];
                                    CameraController.gameData[2] = CameraController.lookPresets[offset + 3];
                                    CameraController.lookChoices[1] = CameraController.gameData[3] = CameraController.lookPresets[offset + 4];
                                    CameraController.gameData[4] = CameraController.lookPresets[offset + 5];
                                    CameraController.lookChoices[2] = CameraController.gameData[5] = CameraController.lookPresets[offset + 6];
                                    CameraController.gameData[6] = CameraController.lookPresets[offset + 7];
                                    CameraController.lookChoices[3] = CameraController.gameData[7] = CameraController.lookPresets[offset + 8];
                                    CameraController.gameData[8] = CameraController.lookPresets[offset + 9];
                                    CameraController.lookChoices[4] = CameraController.gameData[9] = CameraController.lookPresets[offset + 10];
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
                                        CameraController.groupIndex = (CameraController.lookPresets.length / 11 >> 1) - 1;
                                    }
                                    int offset = ((CameraController.groupIndex << 1) + 1) * 11;
                                    if (CameraController.gameData[0] == 0) {
                                        offset = (CameraController.groupIndex << 1) * 11;
                                    }
                                    CameraController.lookChoices[0] = CameraController.gameData[1] = CameraController.lookPresets[offset + 2];
                                    CameraController.gameData[2] = CameraController.lookPresets[offset + 3];
                                    CameraController.lookChoices[1] = CameraController.gameData[3] = CameraController.lookPresets[offset + 4];
                                    CameraController.gameData[4] = CameraController.lookPresets[offset + 5];
                                    CameraController.lookChoices[2] = CameraController.gameData[5] = CameraController.lookPresets[offset + 6];
                                    CameraController.gameData[6] = CameraController.lookPresets[offset + 7];
                                    CameraController.lookChoices[3] = CameraController.gameData[7] = CameraController.lookPresets[offset + 8];
                                    CameraController.gameData[8] = CameraController.lookPresets[offset + 9];
                                    CameraController.lookChoices[4] = CameraController.gameData[9] = CameraController.lookPresets[offset + 10];
                                    CameraController.hudDirty = true;
                                    CameraController.counters[0] = 11;
                                    break;
                                }
                                case 4:
                                    // Values 0..4 cycle, and the new value is mirrored into
                                    // gameData[1].
                                    CameraController.lookChoices[0] = CameraController.lookChoices[0] - 1;
                                    if (CameraController.lookChoices[0] < 0) {
                                        CameraController.lookChoices[0] = 4;
                                    }
                                    CameraController.gameData[1] = (byte) CameraController.lookChoices[0];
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
                                    // These rows cycle 0..15 in lookChoices and mirror the result
                                    // into their gameData byte.
                                    CameraController.lookChoices[1] = CameraController.lookChoices[1] - 1;
                                    if (CameraController.lookChoices[1] < 0) {
                                        CameraController.lookChoices[1] = 15;
                                    }
                                    CameraController.gameData[3] = (byte) CameraController.lookChoices[1];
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
                                    CameraController.lookChoices[2] = CameraController.lookChoices[2] - 1;
                                    if (CameraController.lookChoices[2] < 0) {
                                        CameraController.lookChoices[2] = 15;
                                    }
                                    CameraController.gameData[5] = (byte) CameraController.lookChoices[2];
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
                                    CameraController.lookChoices[3] = CameraController.lookChoices[3] - 1;
                                    if (CameraController.lookChoices[3] < 0) {
                                        CameraController.lookChoices[3] = 15;
                                    }
                                    CameraController.gameData[7] = (byte) CameraController.lookChoices[3];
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
                        if ((CameraController.keysPressed & 65600) > 0 && CameraController.inMenu == 0) {
                            if (CameraController.gameState[4] != 1) {
                                CameraController.moveFlag = 1;
                            }
                            switch (CameraController.gameState[3]) {
                                case 0: {
                                    if (CameraController.gameData[0] == 0) {
                                        CameraController.gameData[0] = 1;
                                        if (CameraController.defaultName != "") {
                                            CameraController.defaultName = CameraController.defaultNameLook1;
                                        }
                                    } else {
                                        CameraController.gameData[0] = 0;
                                        if (CameraController.defaultName != "") {
                                            CameraController.defaultName = CameraController.defaultNameLook0;
                                        }
                                    }
                                    CameraController.groupIndex = 0;
                                    if (0 < 0) {
                                        CameraController.groupIndex = (CameraController.lookPresets.length / 11 >> 1) - 1;
                                    }
                                    int offset = ((CameraController.groupIndex << 1) + 1) * 11;
                                    if (CameraController.gameData[0] == 0) {
                                        offset = (CameraController.groupIndex << 1) * 11;
                                    }
                                    CameraController.lookChoices[0] = CameraController.gameData[1] = CameraController.lookPresets[offset + 2];
                                    CameraController.gameData[2] = CameraController.lookPresets[offset + 3];
                                    CameraController.lookChoices[1] = CameraController.gameData[3] = CameraController.lookPresets[offset + 4];
                                    CameraController.gameData[4] = CameraController.lookPresets[offset + 5];
                                    CameraController.lookChoices[2] = CameraController.gameData[5] = CameraController.lookPresets[offset + 6];
                                    CameraController.gameData[6] = CameraController.lookPresets[offset + 7];
                                    CameraController.lookChoices[3] = CameraController.gameData[7] = CameraController.lookPresets[offset + 8];
                                    CameraController.gameData[8] = CameraController.lookPresets[offset + 9];
                                    CameraController.lookChoices[4] = CameraController.gameData[9] = CameraController.lookPresets[offset + 10];
                                    CameraController.applyPalette(CameraController.gameData[0]);
                                    CameraController.hudDirty = true;
                                    CameraController.counters[0] = 11;
                                    break stateSwitch;
                                }
                                case 2: {
                                    // Wraps to 0 past the last group. The last group is the record
                                    // count halved, minus one.
                                    if (++CameraController.groupIndex > (CameraController.lookPresets.length / 11 >> 1) - 1) {
                                        CameraController.groupIndex = 0;
                                    }
                                    int offset = ((CameraController.groupIndex << 1) + 1) * 11;
                                    if (CameraController.gameData[0] == 0) {
                                        offset = (CameraController.groupIndex << 1) * 11;
                                    }
                                    CameraController.lookChoices[0] = CameraController.gameData[1] = CameraController.lookPresets[offset + 2];
                                    CameraController.gameData[2] = CameraController.lookPresets[offset + 3];
                                    CameraController.lookChoices[1] = CameraController.gameData[3] = CameraController.lookPresets[offset + 4];
                                    CameraController.gameData[4] = CameraController.lookPresets[offset + 5];
                                    CameraController.lookChoices[2] = CameraController.gameData[5] = CameraController.lookPresets[offset + 6];
                                    CameraController.gameData[6] = CameraController.lookPresets[offset + 7];
                                    CameraController.lookChoices[3] = CameraController.gameData[7] = CameraController.lookPresets[offset + 8];
                                    CameraController.gameData[8] = CameraController.lookPresets[offset + 9];
                                    CameraController.lookChoices[4] = CameraController.gameData[9] = CameraController.lookPresets[offset + 10];
                                    CameraController.hudDirty = true;
                                    CameraController.counters[0] = 11;
                                    break stateSwitch;
                                }
                                case 4:
                                    CameraController.lookChoices[0] = CameraController.lookChoices[0] + 1;
                                    if (CameraController.lookChoices[0] >= 5) {
                                        CameraController.lookChoices[0] = 0;
                                    }
                                    CameraController.gameData[1] = (byte) CameraController.lookChoices[0];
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
                                    CameraController.lookChoices[1] = CameraController.lookChoices[1] + 1;
                                    if (CameraController.lookChoices[1] >= 16) {
                                        CameraController.lookChoices[1] = 0;
                                    }
                                    CameraController.gameData[3] = (byte) CameraController.lookChoices[1];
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
                                    CameraController.lookChoices[2] = CameraController.lookChoices[2] + 1;
                                    if (CameraController.lookChoices[2] >= 16) {
                                        CameraController.lookChoices[2] = 0;
                                    }
                                    CameraController.gameData[5] = (byte) CameraController.lookChoices[2];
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
                                    CameraController.lookChoices[3] = CameraController.lookChoices[3] + 1;
                                    if (CameraController.lookChoices[3] >= 16) {
                                        CameraController.lookChoices[3] = 0;
                                    }
                                    CameraController.gameData[7] = (byte) CameraController.lookChoices[3];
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
                        MenuRenderer.resetListCursor();
                        CameraController.counters[3] = 2;
                        CameraController.counters[1] = 1;
                        CameraController.counters[0] = 1;
                        CameraController.hudDirty = true;
                    case 1: {
                        // hudDirty is saved before scrollCursor and restored after, so scrolling
                        // the cursor cannot change the redraw flag.
                        boolean savedDirty = CameraController.hudDirty;
                        MenuRenderer.scrollCursor(CameraController.sceneTimer);
                        CameraController.hudDirty = savedDirty;
                        // Accepting moves to the sub-state held in counters[8] (31 from the main
                        // screen). Back returns to sub-state 0.
                        if ((CameraController.keysPressed & 266272) > 0) {
                            CameraController.hudDirty = true;
                            CameraController.counters[0] = CameraController.counters[8];
                            CameraController.selectX = 1;
                            CameraController.selectY = 12;
                            CameraController.playSound(7);
                        }
                        if ((CameraController.keysPressed & 8192) > 0) {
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
                                String name;
                                if (CameraController.defaultName == "") {
                                    name = CameraController.typedName;
                                } else if (CameraController.gameData[0] == 0) {
                                    name = CameraController.defaultNameLook0;
                                } else {
                                    name = CameraController.defaultNameLook1;
                                }
                                // gameData[10..29] holds the name as up to 10 chars of 2 bytes
                                // each, low byte first. It is zeroed first so the tail of an
                                // earlier name cannot remain, but the copy loop does not check name's
                                // length against that limit.
                                for (int i = 0; i < 20; i++) {
                                    CameraController.gameData[i + 10] = 0;
                                }
                                for (int i = 0; i < name.length(); i++) {
                                    char c = name.charAt(i);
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
                                setNextScene(98, 4);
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
                                GameHud.drawNameRow();
                            }
                            if (CameraController.refreshFlag == 1) {
                                GameHud.drawNameRow();
                                CameraController.refreshFlag = 0;
                            }
                            if (CameraController.refreshSelection == 1) {
                                CameraController.refreshSelection = 0;
                                switch (CameraController.gameState[3]) {
                                    case 0:
                                        GameHud.drawMusicToggle();
                                        break;
                                    case 1:
                                        GameHud.drawNameRow();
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
                                        GameHud.drawNameRow();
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
                                        GameHud.drawNameRow();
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
                                CameraController.uiSprite.draw(CameraController.canvasGraphics, 206 + CameraController.animFrame % 5, 190, 66, 0, 0, 0);
                                break;
                            case 1:
                                GameHud.drawNameRow();
                                if (CameraController.inMenu != 1) {
                                    CameraController.cursorSprite.draw(CameraController.canvasGraphics, 7 + CameraController.animFrame / 6 % 2, 210, 110, 0, 0, 0);
                                }
                                break;
                            case 2: {
                                GameHud.drawCounter();
                                int shift = CameraController.colOffsets[CameraController.animFrame % 8];
                                CameraController.uiSprite.draw(CameraController.canvasGraphics, 355, 104 - shift, 115, 0, 0, 0);
                                CameraController.uiSprite.draw(CameraController.canvasGraphics, 355, shift + 147, 115, 1, 0, 0);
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
                CameraController.lookChoices = null;
                CameraController.cellTable = null;
                CameraController.charTable = null;
                CameraController.needsInit = 1;
                CameraController.busy = false;
                break;
            case 8:
                switch (CameraController.loadStep) {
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
                        CameraController.lookChoices = new int[5];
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
                        // defaultName and defaultNameLook0 are read from the same entry, so the default name
                        // text appears at first.
                        CameraController.defaultName = CameraController.readStringAt(CameraController.stringTable, 163);
                        CameraController.defaultNameLook0 = CameraController.readStringAt(CameraController.stringTable, 163);
                        CameraController.defaultNameLook1 = CameraController.readStringAt(CameraController.stringTable, 164);
                        CameraController.gameState[6] = -1;
                        CameraController.busy = false;
                        CameraController.gameData[0] = 0;
                        CameraController.counters[0] = 11;
                        CameraController.hudDirty = true;
                        return;
                    case 2:
                        CameraController.textFont.placePart(0, 0, -1, -1);
                        CameraController.textFont.placePart(1, 0, -1, -1);
                        return;
                    case 3: {
                        Actor.clearSprites();
                        Actor.initTables();
                        int[] record = new int[8];
                        record[0] = 3;
                        record[1] = 0;
                        record[2] = 127;
                        record[3] = 234;
                        record[4] = 0;
                        record[5] = 3;
                        record[6] = 0;
                        record[7] = 1;
                        // The preview actor is built here. Sprites 30..79 are loaded and enabled,
                        // and then the stream is closed.
                        CameraController.currentRoom = new Actor(record, 0);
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


    /**
     * Runs one phase of the level-select scene: 0 resets state, 1 handles input, 2 draws, 3 frees
     * the tables, 8 loads resources across calls keyed by loadStep. Other indices do nothing.
     */
    private static void updateState(int stateIndex) {
        switch (stateIndex) {

            // --- Level Select Reset ---
            case 0:
                selectX = 1;
                selectY = 5;
                MenuRenderer.resetListCursor();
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

                MenuRenderer.moveGridCursor(1);
                GameHud.loadSelectedTarget();
                break;

            // --- Level Select Navigation ---
            case 1:
                // counters[0] is the sub-mode: 0 moves around the map grid, 1 moves through the
                // sub-stage list of the chosen entry.
                switch (counters[0]) {
                    case 0: {
                        byte prevLevelF = counters[7];

                        // Each direction test accepts any of several key bits in keysPressed.
                        // Because these are separate ifs, two directions pressed in the same frame
                        // are both applied in this order.
                        if ((keysPressed & 32784) > 0) {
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
                            MenuRenderer.moveGridCursor(-1);
                        }

                        if ((keysPressed & 65600) > 0) {
                            detailMode = true;

                            // From the right end of row 0 this jumps straight to row 2. From row 2
                            // it wraps back to row 0.
                            if (counters[5] == 0 && counters[2] == 2) {
                                counters[5] = 2;
                                counters[2] = 0;
                                MenuRenderer.moveGridCursor(0);
                            } else if (counters[5] < 2) {
                                counters[5]++;
                            } else {
                                counters[5] = 0;
                            }

                            MenuRenderer.moveGridCursor(1);
                        }

                        if ((keysPressed & 131328) > 0) {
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
                                MenuRenderer.moveGridCursor(0);
                            }
                            MenuRenderer.moveGridCursor(-1);
                        }

                        if ((keysPressed & 16388) > 0) {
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
                            MenuRenderer.moveGridCursor(1);
                        }

                        // The back key takes priority over confirm. It restores currentLevel from
                        // gameData[2150] before leaving through scene 98.
                        if ((keysPressed & 8192) > 0) {
                            currentLevel = gameData[2150];
                            setNextScene(98, 4);
                        } else if ((keysPressed & 266272) > 0) {

                            // scoreTable has four ints per entry: the id at +0, the sub-stage
                            // count at +1, and the map x and y at +2 and +3. For example, entry 3
                            // reads from index 12 to 15.
                            int subStageCount = scoreTable[(counters[7] << 2) + 1];
                            boolean opensList = false;

                            // An entry opens the sub-stage list only if it has more than one
                            // sub-stage and its kills bit is set. Otherwise confirm goes straight
                            // to the entry's single level.
                            if (subStageCount > 1) {
                                switch (scoreTable[counters[7] << 2]) {
                                    case 31:
                                        if ((kills & 2) != 0) opensList = true;
                                        break;
                                    case 41:
                                        if ((kills & 16) != 0) opensList = true;
                                        break;
                                    case 50:
                                        if ((kills & 32) != 0) opensList = true;
                                        break;
                                    case 59:
                                        if ((kills & 64) != 0) opensList = true;
                                        break;
                                    case 63:
                                        if ((kills & 128) != 0) opensList = true;
                                        break;
                                }
                            }

                            // Entries with sub-stages (or the last entry) open the sub-stage list
                            if (opensList || counters[7] == 7) {
                                // The grid cell is saved as a linear index (column + row*3) so
                                // that backing out of the list can restore the cursor. For
                                // example, column 1 in row 1 is saved as 4.
                                counters[9] = counters[7];
                                counters[10] = (byte) (counters[2] + counters[5] * 3);
                                MenuRenderer.resetListCursor();
                                counters[3] = (byte) subStageCount;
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
                        if ((keysPressed & 8192) > 0) {
                            counters[0] = 0;
                            MenuRenderer.resetListCursor();
                            counters[0] = 0;
                            // Restores the grid cursor from the saved linear index, for example 4
                            // gives column 1, row 1.
                            counters[2] = (byte) (counters[10] % 3);
                            counters[5] = (byte) (counters[10] / 3);
                        }
                        if ((keysPressed & 266272) > 0) {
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
                    MenuRenderer.drawBackdrop(canvasGraphics, false);
                    textFont.setStyle(1);
                    GameCanvas.drawClippedText(canvasGraphics, GameCanvas.readStringAt(stringTable, 33), textFont, 120, 10, 123, true,
                            3);
                    if (counters[0] == 0) {
                        canvasGraphics.setColor(16777215);
                        canvasGraphics.fillRoundRect(60, 298, 120, 18, 9, 9);
                        canvasGraphics.setColor(0);
                        canvasGraphics.drawRoundRect(60, 298, 120, 18, 9, 9);

                        textFont.drawString(canvasGraphics, GameCanvas.readStringAt(stringTable, scoreTable[counters[7] << 2]), 120, 306,
                                3);
                    }
                    if (counters[0] == 1) {
                        MenuRenderer.drawItemList(canvasGraphics, stringTable, scoreTable[(counters[9] << 2) + 1], scoreTable[counters[9] << 2], scoreTable[counters[9] << 2] + 1, true);
                    }

                    MenuRenderer.drawHud(canvasGraphics);
                    // The clip keeps the map image inside the area between the title and the
                    // bottom bar, from y 24 to y 296. The full screen is restored afterwards.
                    GameCanvas.setClipRect(canvasGraphics, 0, 24, 240, 272);
                    canvasGraphics.drawImage(images[0], 0, 24, Graphics.TOP | Graphics.LEFT);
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

                    uiSprite.draw(canvasGraphics, 287, 210, 170, 0, 0, 0);

                    for (int i = 0; i < totalEntries; i++) {
                        int entryX = scoreTable[(i << 2) + 2];
                        int entryY = scoreTable[(i << 2) + 3];
                        if (indexTable[i] == 0) {
                            uiSprite.draw(canvasGraphics, 286,
                                    entryX + 10, entryY + 40 + 15, 0, 0,
                                    0);
                        }
                        if (i == levelFlag) uiSprite.draw(canvasGraphics, 321, entryX + 18,
                                entryY + 35 + 15, 0, 0,
                                0);

                        if (i == activeIndex && gameData[1854] == 0) {
                            cursorSprite.draw(canvasGraphics, 11 + animFrame % 5, entryX,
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
                // Resources are loaded one step per call, driven by loadStep, so that no
                // single frame does all the loading. Steps 1 and 2 need the arrays created in step
                // 0.
                switch (loadStep) {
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
                            images[0] = Image.createImage(ResourceLoader.openStream("/worldMap.png"));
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
        // Scene 98 clears the pending row, column and slot, and records levelType as the scene the
        // loader resets, steps and opens after it,
        // before the switch.
        if (sceneId == 98) {
            pendingRow = -1;
            pendingCol = -1;
            pendingSlot = -1;
            nextLevelIndex = nextSub = GameState.sceneId = levelType;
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
        scriptEnds[slot] = scriptOffsets[slot + 1];
        scriptStepX[slot] = 0;
        scriptStepY[slot] = 0;
        int cursor = scriptOffsets[slot] + 2;
        switch (entityTypes[slot]) {
            case 2:
                // little-endian 16-bit sprite id
                short targetSprite = (short) ((scriptBytes[cursor + 1] & 255) << 8 | scriptBytes[cursor] & 255);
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
                short newSprite = (short) ((scriptBytes[cursor + 1] & 255) << 8 | scriptBytes[cursor] & 255);
                cursor += 2;

                int[] record = {2, slot, 0, 0, 0, newSprite, 0, 0, -1};

                // gameState[0] is used as the next actor id and is increased after each creation.
                actorQueue[slot] = new Actor(record, gameState[0]++);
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

  /**
   * Runs one scripted instruction. Every case returns or breaks; only 207 and 218 fall through,
   * into opcodes 138 and 147.
   */
  static void dispatch(int opcode, int arg1, int arg2, int arg3, int arg4) {
    switch (opcode) {
      case 10:
      case 11:
      case 12:
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
        notifyEntity(arg1, opcode, -1, -1);
        return;
      case 100:
        if (arg1 == 0) {
          jumpFlag = true;
          if (Actor.player != null) {
            Actor.player.looping = true;
            Actor.player.setAnimation(0 + Actor.player.vDir);
          }
          enterGroup(arg2);
          return;
        }
        if (arg1 == 1) {
          setGroupFlag(arg2, false);
          return;
        }
        if (arg1 == 2) {
          setGroupFlag(arg2, true);
          return;
        }
        break;
      case 101:
        applyGroup(arg1, arg2);
        return;
      case 102:
        // The anchor stays -1 when no gate has the id.
        GameCanvas.anchor = -1;
        for (int i = 0; i < Actor.gateCount; i++)
          if (Actor.gateIds[i] == arg1) {
            GameCanvas.anchor = i;
            return;
          }

        break;
      case 103:
        GameHud.splitByBracket(GameCanvas.readUtf8String(GameCanvas.areaTexts, arg1));
        GameCanvas.gameState[6] = arg2;
        GameCanvas.gameState[7] = arg3;
        GameHud.setScreen(1);
        return;
      case 104:
        // Both codes show plain text through opcode 133 with no speaker.
        dispatch(133, -2, arg1, -1, -1);
        return;
      case 105:
        dispatch(133, -2, arg1, -1, -1);
        return;
      case 106:
        // The old grid is released and collected before the new one is allocated, so both never
        // need to fit in memory at once. The write cursor restarts at 0.
        GameCanvas.placeChoices = null;
        System.gc();
        GameCanvas.placeChoices = new int[arg1][];
        for (int j = 0; j < arg1; j++)
          GameCanvas.placeChoices[j] = new int[5];

        GameCanvas.gameState[8] = 0;
        return;
      case 107:
        if (arg4 == -1)
          arg4 = 0;
        try {
          // Gamestate[8] is the write cursor into placeChoices, so rows fill in call order after
          // opcode 106. Arg1 keeps only its last three digits; for example, 2045 stores 45.
          GameCanvas.placeChoices[GameCanvas.gameState[8]][0] = arg1 % 1000;
          GameCanvas.placeChoices[GameCanvas.gameState[8]][2] = arg2;
          GameCanvas.placeChoices[GameCanvas.gameState[8]][1] = arg3;
          GameCanvas.placeChoices[GameCanvas.gameState[8]][3] = arg4;
          GameCanvas.placeChoices[GameCanvas.gameState[8]][4] = GameCanvas.playerStateAlt;
          GameCanvas.gameState[8]++;
          return;
        } catch (Exception exception) {
          return;
        }
      case 108: {
        int id = 0;
        if (Actor.targetId >= 0)
          id = Actor.targetId;
        else
          id = Actor.previousTargetId;
        if (id >= 0) {
          GameCanvas.gameState[51] = 0;
          Actor target = GameCanvas.objects[GameCanvas.findEntityById(id)];
          if (target.kind == 5)
            GameCanvas.gameState[51] = target.params[13];
          GameCanvas.gameState[9] = 0;
          GameHud.setScreen(4);
          return;
        }
        break;
      }
      case 109:
        GameCanvas.scriptVars = null;
        System.gc();
        GameCanvas.scriptVars = new int[arg1];
        return;
      case 110:
        if (arg1 < 2) {
          GameCanvas.gameState[10] = arg1;
          // Arg1 picks the source: below 2 stores arg1 itself, 2 stores the literal arg2, 3 reads
          // scriptVars, 4 reads the flag as 0 or 1, 5 reads gameData, 6 reads the maximum index found by
          // opcode 163, 7 reads hintIndices, 8 reads cash and 11 reads soul. The values 9 and 10
          // leave the slot unchanged.
          return;
        }
        // Arg1 0 starts an AND chain (flag true, OR mode off) and arg1 1 starts an OR chain (flag
        // false, OR mode on). Any other value leaves both flags unchanged.
        if (arg1 == 2) {
          // Combines the comparison of gameState[10] and gameState[11] into flags[0]. When
          // flags[1] is set (opcode 112 with arg1 1), a true result ORs into the flag and a false
          // one leaves it alone. Otherwise the result ANDs with the flag, so a chain of tests
          // stays true only if every one passes.
          GameCanvas.gameState[10] = arg2;
          // This is the same as opcode 100 but conditional on flags[0]. Unlike opcode 100, it does
          // not set jumpFlag or check the player for null.
          return;
        }
        // Runs the shifted instruction only when flags[0] holds. Its last argument is always -1.
        if (arg1 == 3) {
          // Uses the same source codes as opcode 110, but the destination is scriptVars[arg3]. Codes 8
          // and above change nothing.
          GameCanvas.gameState[10] = GameCanvas.scriptVars[arg2];
          return;
        }
        if (arg1 == 4) {
          if (GameCanvas.flags[0]) {
            GameCanvas.gameState[10] = 1;
            return;
          }
          // Uses the same source codes, written into gameData[arg3] as a byte.
          GameCanvas.gameState[10] = 0;
          // 0x36ee80 is 3,600,000, the number of milliseconds in an hour, and 60000 is the number
          // in a minute. For example, arg1 2 and arg2 30 give 9,000,000.
          return;
        }
        // Runs the shifted instruction only when flags[0] is clear.
        if (arg1 == 5) {
          GameCanvas.gameState[10] = GameCanvas.gameData[arg2];
          return;
        }
        if (arg1 == 6) {
          GameCanvas.gameState[10] = GameCanvas.gameState[35];
          return;
        }
        if (arg1 == 7) {
          GameCanvas.gameState[10] = GameCanvas.hintIndices[arg2];
          return;
        }
        if (arg1 == 8) {
          GameCanvas.gameState[10] = GameCanvas.cash;
          // Subtraction binds tighter than the shift, so the offset is centred on the screen and
          // then scaled by 16. For example, (200 - 120) << 4 gives 1280. The focus is changed only
          // in state 2.
          return;
        }
        // Converts unsigned 16-bit values to signed ones. For example, 65535 becomes -1 and 40000
        // becomes -25536. Exactly 32768 is left positive.
        if (arg1 == 11) {
          GameCanvas.gameState[10] = GameCanvas.soul;
          return;
        }
        if (arg1 > 8)
          return;
        break;
      case 111:
        // Cash is clamped to 0..999999 after the add.
        if (arg1 < 2) {
          GameCanvas.gameState[11] = arg1;
          return;
        }
        if (arg1 == 2) {
          // Bit numbers 1 to 8 map to a mask. For example, arg2 3 gives 0x04. Any other value does
          // nothing.
          GameCanvas.gameState[11] = arg2;
          return;
        }
        if (arg1 == 3) {
          GameCanvas.gameState[11] = GameCanvas.scriptVars[arg2];
          // Mapping the result through a byte keeps these int slots within -128..127. For example,
          // 120 + 10 stores -126. Division by zero throws.
          return;
        }
        if (arg1 == 4) {
          // 127 marks an unset entry. Only entry 0 is handled here, and a negative value is reset
          // to 127.
          if (GameCanvas.flags[0]) {
            GameCanvas.gameState[11] = 1;
            return;
          }
          GameCanvas.gameState[11] = 0;
          return;
        }
        if (arg1 == 5) {
          GameCanvas.gameState[11] = GameCanvas.gameData[arg2];
          return;
        }
        if (arg1 == 6) {
          GameCanvas.gameState[11] = GameCanvas.gameState[35];
          return;
        }
        if (arg1 == 7) {
          // An arg2 of 0 restarts the transition frame. Arg1 0 and arg1 1 choose paired variants
          // of each effect; arg1 2 selects a coloured effect using arg3.
          GameCanvas.gameState[11] = GameCanvas.hintIndices[arg2];
          return;
        }
        if (arg1 == 8) {
          GameCanvas.gameState[11] = GameCanvas.cash;
          // Reads a 16-byte record from scheduleRecords as big-endian 16-bit fields at offsets 0, 2
          // and 6. For example, bytes 0x01 0x2C at offset 2 give 300, which is stored as 1500
          // after the multiply by 5.
          return;
        }
        if (arg1 == 11) {
          GameCanvas.gameState[11] = GameCanvas.soul;
          return;
        }
        if (arg1 > 8)
          return;
        break;
      case 112:
        switch (arg1) {
          case 0:
            // The values at 4..7 are backed up to 92..95 before the row values overwrite 5 and 7.
            // Mode 0 restores them.
            GameCanvas.flags[0] = true;
            GameCanvas.flags[1] = false;
            break;
          case 1:
            GameCanvas.flags[0] = false;
            // Slot 87 is used unless it is unset or one of 0, 5 or 6; otherwise slot 88 is used
            // unless it is unset or 0.
            GameCanvas.flags[1] = true;
            // This is the inverse of opcode 159. A clear bit or an out-of-range bit number keeps
            // the flag true when either flag was already set. A set bit always clears it.
            break;
        }
        return;
      case 113:
        switch (arg1) {
          case 0:
            if (GameCanvas.flags[1]) {
              if (GameCanvas.gameState[10] == GameCanvas.gameState[11]) {
                GameCanvas.flags[0] = true;
                break;
              }
              break;
            }
            if (GameCanvas.gameState[10] == GameCanvas.gameState[11] && GameCanvas.flags[0]) {
              GameCanvas.flags[0] = true;
              break;
            }
            GameCanvas.flags[0] = false;
            break;
          case 1:
            if (GameCanvas.flags[1]) {
              if (GameCanvas.gameState[10] != GameCanvas.gameState[11]) {
                GameCanvas.flags[0] = true;
                break;
              }
              break;
            }
            if (GameCanvas.gameState[10] != GameCanvas.gameState[11] && GameCanvas.flags[0]) {
              GameCanvas.flags[0] = true;
              break;
            }
            GameCanvas.flags[0] = false;
            break;
          case 2:
            if (GameCanvas.flags[1]) {
              if (GameCanvas.gameState[10] < GameCanvas.gameState[11]) {
                GameCanvas.flags[0] = true;
                break;
              }
              break;
            }
            if (GameCanvas.gameState[10] < GameCanvas.gameState[11] && GameCanvas.flags[0]) {
              GameCanvas.flags[0] = true;
              break;
            }
            GameCanvas.flags[0] = false;
            break;
          case 3:
            if (GameCanvas.flags[1]) {
              if (GameCanvas.gameState[10] > GameCanvas.gameState[11]) {
                GameCanvas.flags[0] = true;
                break;
              }
              break;
            }
            if (GameCanvas.gameState[10] > GameCanvas.gameState[11] && GameCanvas.flags[0]) {
              GameCanvas.flags[0] = true;
              break;
            }
            GameCanvas.flags[0] = false;
            break;
        }
        return;
      case 114:
        if (GameCanvas.flags[0]) {
          if (arg1 == 0) {
            Actor.player.looping = true;
            Actor.player.setAnimation(0 + Actor.player.vDir);
            enterGroup(arg2);
            return;
          }
          if (arg1 == 1) {
            setGroupFlag(arg2, false);
            return;
          }
          if (arg1 == 2) {
            setGroupFlag(arg2, true);
            return;
          }
        }
        break;
      case 115:
        unlockGroup(arg1);
        return;
      case 116:
        if (GameCanvas.flags[0])
          dispatch(arg1, arg2, arg3, arg4, -1);
        break;
      case 117:
        if (arg1 < 2) {
          GameCanvas.scriptVars[arg3] = arg1;
          return;
        }
        if (arg1 == 2) {
          GameCanvas.scriptVars[arg3] = arg2;
          return;
        }
        if (arg1 == 3) {
          GameCanvas.scriptVars[arg3] = GameCanvas.scriptVars[arg2];
          return;
        }
        if (arg1 == 4) {
          if (GameCanvas.flags[0]) {
            GameCanvas.scriptVars[arg3] = 1;
            return;
          }
          GameCanvas.scriptVars[arg3] = 0;
          return;
        }
        if (arg1 == 5) {
          GameCanvas.scriptVars[arg3] = GameCanvas.gameData[arg2];
          return;
        }
        if (arg1 == 6) {
          GameCanvas.scriptVars[arg3] = GameCanvas.gameState[35];
          return;
        }
        if (arg1 == 7) {
          GameCanvas.scriptVars[arg3] = GameCanvas.hintIndices[arg2];
          return;
        }
        break;
      case 118:
        GameCanvas.answerChoices = null;
        System.gc();
        GameCanvas.gameState[12] = arg1 % 1000;
        GameCanvas.selectedIndex = -1;
        GameCanvas.answerChoices = new int[arg2][];
        for (int i = 0; i < arg2; i++)
          GameCanvas.answerChoices[i] = new int[2];

        break;
      case 119:
        GameCanvas.answerChoices[arg1][0] = arg2 % 1000;
        GameCanvas.answerChoices[arg1][1] = arg3;
        return;
      case 120: {
        if (GameCanvas.playerState == 1)
          GameCanvas.playerState = 2;
        GameCanvas.dialogStrings = null;
        System.gc();
        GameCanvas.dialogStrings = new String[16];
        GameCanvas.messageTimer = arg2;
        GameCanvas.layoutMode = arg3;
        if (arg1 > -1) {
          Actor actor = findActorByCode(arg1);
          if (actor != null) {
            if (GameCanvas.messageTimer == -1)
              GameCanvas.timer = 30;
            GameCanvas.chosenIndex = actor.params[22];
            // Each record in codeBytes is 201 bytes, and its first byte is an unsigned string
            // index. A byte read as -5 becomes 251.
            int nameIndex = GameCanvas.codeBytes[actor.params[12] * 201];
            if (nameIndex < 0)
              nameIndex += 256;
            GameCanvas.dialogStrings[0] = GameCanvas.readUtf8String(GameCanvas.nameTexts, nameIndex);
          } else {
            GameCanvas.dialogStrings[0] = "INVALID NPC NAME";
          }
        } else if (arg1 == -1) {
          if (GameCanvas.messageTimer == -1)
            GameCanvas.messageTimer = 30;
          GameCanvas.chosenIndex = -1;
          GameCanvas.dialogStrings[0] = defaultPlayerName();
        } else if (arg1 == -2) {
          GameCanvas.chosenIndex = -2;
        }
        GameHud.setScreen(6);
        return;
      }
      case 122:
        if (arg1 == 997)
          GameCanvas.widthTable[arg2] = GameCanvas.gameData[66];
        else
          GameCanvas.widthTable[arg2] = arg1;
        return;
      case 123:
        GameCanvas.gameData[32] = (byte) arg1;
        return;
      case 124:
        GameCanvas.gameData[32]++;
        return;
      case 125:
        if (arg1 < 2) {
          GameCanvas.gameData[arg3] = (byte) arg1;
          return;
        }
        if (arg1 == 2) {
          GameCanvas.gameData[arg3] = (byte) arg2;
          return;
        }
        if (arg1 == 3) {
          GameCanvas.gameData[arg3] = (byte) GameCanvas.scriptVars[arg2];
          return;
        }
        if (arg1 == 4) {
          if (GameCanvas.flags[0]) {
            GameCanvas.gameData[arg3] = 1;
            return;
          }
          GameCanvas.gameData[arg3] = 0;
          return;
        }
        if (arg1 == 5) {
          GameCanvas.gameData[arg3] = GameCanvas.gameData[arg2];
          return;
        }
        if (arg1 == 6) {
          GameCanvas.gameData[arg3] = (byte) GameCanvas.gameState[35];
          return;
        }
        if (arg1 == 7) {
          GameCanvas.gameData[arg3] = (byte) GameCanvas.hintIndices[arg2];
          return;
        }
        if (arg1 == 8) {
          GameCanvas.gameData[arg3] = 0;
          return;
        }
        // Raises by 10, capped at 99. For example, 95 becomes 99.
        if (arg1 == 9) {
          int value = 0;
          value = GameCanvas.gameData[arg2] + 10;
          if (value > 99)
            value = 99;
          GameCanvas.gameData[arg3] = (byte) value;
          return;
        }
        // Lowers by 10, floored at 1. For example, 7 becomes 1.
        if (arg1 == 10) {
          int value = 0;
          value = GameCanvas.gameData[arg2] - 10;
          if (value < 1)
            value = 1;
          GameCanvas.gameData[arg3] = (byte) value;
          return;
        }
        break;
      case 126:
        GameCanvas.timeOfDay = arg1 * 0x36ee80 + arg2 * 60000;
        return;
      case 127:
        if (!GameCanvas.flags[0]) {
          if (arg1 == 0) {
            Actor.player.looping = true;
            Actor.player.setAnimation(0 + Actor.player.vDir);
            enterGroup(arg2);
            return;
          }
          if (arg1 == 1) {
            setGroupFlag(arg2, false);
            return;
          }
          if (arg1 == 2) {
            setGroupFlag(arg2, true);
            return;
          }
        }
        break;
      case 128:
        if (!GameCanvas.flags[0])
          dispatch(arg1, arg2, arg3, arg4, -1);
        break;
      case 129:
        GameCanvas.readUtf8String(GameCanvas.areaTexts, arg1);
        break;
      case 130:
        GameCanvas.gameData[1900] = (byte) GameCanvas.currentLevel;
        GameCanvas.warpTarget = arg1;
        setNextScene(98, 4);
        return;
      case 131:
        if (Actor.player != null) {
          Actor.player.hDir = arg1;
          Actor.player.vDir = arg2;
          Actor.player.setAnimation(0 + Actor.player.vDir);
        }
        break;
      case 132: {
        Actor actor = findActorByCode(arg1);
        if (actor != null) {
          actor.params[10] = actor.params[22];
          actor.params[11] = arg2 % 1000;
          actor.params[13] = arg3;
        }
        return;
      }
      case 133: {
        // The 7777 text and the -3 and -6 tables are decompressed on first use and kept
        // afterwards.
        if (arg2 == 7777) {
          if (GameCanvas.reactionTexts == null)
            GameCanvas.reactionTexts = decompressResource(64, true);
          GameHud.splitByBracket(GameCanvas.readUtf8String(GameCanvas.reactionTexts, 36));
        } else if (arg1 > -3) {
          GameHud.splitByBracket(GameCanvas.readUtf8String(GameCanvas.areaTexts, arg2 % 1000));
        } else if (arg1 == -3) {
          // Mode -3 reads a pair of strings: entry 2n is the speaker name and entry 2n+1 is the
          // body. For example, arg2 = 4 reads entries 8 and 9.
          int entry = arg2 << 1;
          if (GameCanvas.speechTexts == null)
            GameCanvas.speechTexts = decompressResource(63, true);
          GameHud.splitByBracket(
              GameCanvas.readUtf8String(GameCanvas.speechTexts, entry + 1));
          GameCanvas.dialogStrings[0] = GameCanvas.readUtf8String(GameCanvas.speechTexts, entry);
        } else if (arg1 == -4) {
          String hubMessage = GameCanvas.readUtf8String(GameCanvas.itemData, arg2);
          if (hubMessage != null)
            GameHud.splitByBracket(hubMessage);
        } else if (arg1 == -6) {
          if (GameCanvas.questTexts == null)
            GameCanvas.questTexts = decompressResource(59, true);
          String questMessage = GameCanvas.readUtf8String(GameCanvas.questTexts, arg2);
          if (questMessage != null)
            GameHud.splitByBracket(questMessage);
        } else if (arg1 == -7) {
          // Mode -7 uses three entries per item: 3n is the name and 3n+1 is the body. For example,
          // arg2 = 2 reads entries 6 and 7.
          String item = GameCanvas.readUtf8String(GameCanvas.menuTextData, arg2 * 3 + 1);
          if (item != null)
            GameHud.splitByBracket(item);
          GameCanvas.dialogStrings[0] =
              GameCanvas.readUtf8String(GameCanvas.menuTextData, arg2 * 3);
        }
        if (arg1 > -1) {
          Actor actor = findActorByCode(arg1);
          if (actor != null) {
            if (GameCanvas.timer == -1)
              GameCanvas.timer = 30;
            GameCanvas.gameState[6] = actor.params[22];
            GameCanvas.gameState[30] = GameCanvas.gameData[150 + actor.params[12] * 19];
            // The same unsigned-byte rule as opcode 120 applies. gameState[30] takes byte 0 of
            // this actor's 19-byte record at 150.
            int nameIndex = GameCanvas.codeBytes[actor.params[12] * 201];
            if (nameIndex < 0)
              nameIndex += 256;
            GameCanvas.dialogStrings[0] = GameCanvas.readUtf8String(GameCanvas.nameTexts, nameIndex);
          }
        } else if (arg1 == -1) {
          if (GameCanvas.timer == -1)
            GameCanvas.timer = 30;
          GameCanvas.gameState[6] = -1;
          GameCanvas.dialogStrings[0] = defaultPlayerName();
        } else if (arg1 == -2) {
          GameCanvas.gameState[6] = -2;
        } else if (arg1 == -3) {
          GameCanvas.gameState[6] = -3;
        } else if (arg1 == -6) {
          GameCanvas.gameState[6] = -6;
        } else if (arg1 == -7) {
          GameCanvas.gameState[6] = -7;
        } else if (arg1 == -4) {
          // Scans live actors of kind 4 whose params[12] matches gameData[66]. When several match,
          // the last one fills in the speaker.
          for (int i = 0; i < GameCanvas.gameState[3]; i++) {
            Actor actor = GameCanvas.objects[i];
            if (actor == null || actor.kind != 4 || actor.params[12] != GameCanvas.gameData[66])
              continue;
            if (GameCanvas.timer == -1)
              GameCanvas.timer = 30;
            GameCanvas.gameState[6] = actor.params[22];
            GameCanvas.gameState[30] = GameCanvas.gameData[150 + actor.params[12] * 19];
            int nameIndex = GameCanvas.codeBytes[actor.params[12] * 201];
            if (nameIndex < 0)
              nameIndex += 256;
            GameCanvas.dialogStrings[0] = GameCanvas.readUtf8String(GameCanvas.nameTexts, nameIndex);
          }

        }
        // Mode -3 always clears gameState[7]. Every other mode copies arg3 into it.
        if (arg1 != -3)
          GameCanvas.gameState[7] = arg3;
        else
          GameCanvas.gameState[7] = 0;
        GameHud.setScreen(1);
        return;
      }
      case 134: {
        int changed = 0;
        changed = GameHud.hasChangedStats();
        if (changed == 1) {
          alertLevel = 1;
          hintOn = true;
          elapsedTime = 0L;
          GameHud.setScreen(9);
          return;
        }
        break;
      }
      case 135: {
        if (arg2 == 9999) {
          // Each record is 19 bytes starting at 150. For example, hintIndices[2] = 3 gives offset
          // 150 + 57 = 207. This value is held within -100..100, except that a product below -100
          // is not clamped and division by arg3 = 0 throws.
          int offset = 150 + GameCanvas.hintIndices[2] * 19;
          int result = 0;
          switch (arg1) {
            case 0:
              if ((result = GameCanvas.gameData[offset] + arg3) > 100) {
                GameCanvas.gameData[offset] = 100;
                break;
              }
              if (result < -100) {
                GameCanvas.gameData[offset] = -100;
                break;
              }
              GameCanvas.gameData[offset] += (byte) arg3;
              break;

            case 1:
              if ((result = GameCanvas.gameData[offset] - arg3) < -100) {
                GameCanvas.gameData[offset] = -100;
                break;
              }
              if (result > 100) {
                GameCanvas.gameData[offset] = 100;
                break;
              }
              GameCanvas.gameData[offset] -= (byte) arg3;
              break;

            case 2:
              if ((result = GameCanvas.gameData[offset] * arg3) > 100) {
                GameCanvas.gameData[offset] = 100;
                break;
              }
              GameCanvas.gameData[offset] *= (byte) arg3;
              break;

            case 3:
              GameCanvas.gameData[offset] = (byte) (GameCanvas.gameData[offset] / arg3);
              break;
          }
          return;
        }
        // Stats at 34..45 first receive the sentinels 101 or -1 on overflow. The sentinels are
        // then clamped to 100 or 0, and statLimitFlags records 1 for hitting the top and 2 for
        // hitting the bottom. Index arg2 - 34 runs from 0 to 11.
        if (arg2 >= 34 && arg2 <= 45) {
          int result = 0;
          switch (arg1) {
            case 0:
              if ((result = GameCanvas.gameData[arg2] + arg3) > 100) {
                GameCanvas.gameData[arg2] = 101;
                break;
              }
              GameCanvas.gameData[arg2] += (byte) arg3;
              break;

            case 1:
              if ((result = GameCanvas.gameData[arg2] - arg3) < 0) {
                GameCanvas.gameData[arg2] = -1;
                break;
              }
              GameCanvas.gameData[arg2] -= (byte) arg3;
              break;

            case 2:
              if ((result = GameCanvas.gameData[arg2] * arg3) > 100) {
                GameCanvas.gameData[arg2] = 101;
                break;
              }
              GameCanvas.gameData[arg2] *= (byte) arg3;
              break;

            case 3:
              GameCanvas.gameData[arg2] = (byte) (GameCanvas.gameData[arg2] / arg3);
              break;
          }
          if (GameCanvas.gameData[arg2] > 100) {
            GameCanvas.gameData[arg2] = 100;
            GameCanvas.statLimitFlags[arg2 - 34] = 1;
          }
          if (GameCanvas.gameData[arg2] < 0) {
            GameCanvas.gameData[arg2] = 0;
            GameCanvas.statLimitFlags[arg2 - 34] = 2;
          }
          // An add of zero is reported as a lower-limit hit even when the value did not move.
          if (arg1 == 0 && arg3 == 0)
            GameCanvas.statLimitFlags[arg2 - 34] = 2;
          return;
        }
        // All other bytes get plain byte arithmetic with no clamp, so they wrap. For example, 120
        // + 10 stores -126.
        switch (arg1) {
          case 0:
            GameCanvas.gameData[arg2] += (byte) arg3;
            break;

          case 1:
            GameCanvas.gameData[arg2] -= (byte) arg3;
            break;

          case 2:
            GameCanvas.gameData[arg2] *= (byte) arg3;
            break;

          case 3:
            GameCanvas.gameData[arg2] = (byte) (GameCanvas.gameData[arg2] / arg3);
            break;
        }
        return;
      }
      // Falls through into opcode 138 after resetting.
      case 207:
        GameCanvas.pendingReset = 1;
        GameHud.setScreen(1);
      case 138:
        if (arg1 >= 1) {
          GameCanvas.gameState[50] = 20;
          GameCanvas.gameData[109] = (byte) (arg1 - 1);
          dispatch(133, -7, arg1 - 1, -1, -1);
          return;
        }
        break;
      case 139: {
        Actor actor = findActorByCode(arg1);
        if (actor != null) {
          actor.vDir = arg3;
          actor.hDir = arg2;
          actor.setAnimation(0 + actor.vDir);
          return;
        }
        break;
      }
      case 140: {
        Actor actor = findActorByCode(arg1);
        if (actor != null && actor.params[14] == arg1) {
          actor.level = arg2;
          return;
        }
        break;
      }
      case 142:
        GameCanvas.focusOffsetX = arg2;
        GameCanvas.focusOffsetY = arg3;
        if (GameCanvas.gameState[0] == 2) {
          GameCanvas.focusEntity = GameCanvas.objects[findEntityById(arg1)];
          GameCanvas.focusOffsetX = GameCanvas.focusOffsetX - screenWidth / 2 << 4;
          GameCanvas.focusOffsetY = GameCanvas.focusOffsetY - viewHeight / 2 << 4;
          return;
        }
        break;
      case 143:
        return;
      case 144:
        if (arg1 > 32768)
          arg1 -= 65536;
        if (arg2 > 32768)
          arg2 -= 65536;
        GameCanvas.gameState[33] = arg1;
        GameCanvas.gameState[34] = arg2;
        return;
      case 145: {
        Actor actor = findActorByCode(arg1);
        if (actor != null) {
          actor.params[18] = arg2;
          actor.params[19] = arg3;
          return;
        }
        break;
      }
      case 146: {
        Actor actor = findActorByCode(arg1);
        if (arg2 == 8888)
          arg2 = Actor.player.spriteId;
        if (actor != null) {
          actor.path = new int[2];
          actor.path[0] = GameCanvas.objects[findEntityById(arg2)].posX + actor.params[18];
          actor.path[1] = GameCanvas.objects[findEntityById(arg2)].posY + actor.params[19];
          actor.params[16] = actor.params[15];
          actor.params[15] = 3;
          return;
        }
        break;
      }
      // Falls through into opcode 147, which only returns.
      case 218:
        GameHud.loadSchedule(arg1);
        GameHud.fireDueSchedule();
      case 147:
        return;
      case 150:
        if (arg1 == 0) {
          GameCanvas.optionEnabled = false;
          return;
        }
        GameCanvas.optionEnabled = true;
        return;
      case 151:
        GameCanvas.objects[findEntityById(arg1)].anchorX = arg2;
        GameCanvas.objects[findEntityById(arg1)].anchorY = arg3;
        return;
      case 152:
        if ((GameCanvas.cash += arg1) < 0)
          GameCanvas.cash = 0;
        else if (GameCanvas.cash > 999999)
          GameCanvas.cash = 999999;
        GameCanvas.gameState[44] = 12;
        GameCanvas.cashChanged = true;
        return;
      case 153:
        GameCanvas.gameData[1900] = -1;
        setNextScene(98, 8);
        return;
      case 154: {
        if (arg1 != -1) {
          Actor target = GameCanvas.objects[indexOfEntity(findActorByCode(arg1))];
          Actor.targetId = target.spriteId;
          Actor.activeNpc = target;
        } else {
          Actor target = GameCanvas.objects[findEntityById(Actor.targetId)];
          Actor.targetId = target.spriteId;
          Actor.activeNpc = target;
        }
        GameHud.setScreen(5);
        return;
      }
      case 184:
        stopAudio();
        return;
      case 186:
        try {
          GameCanvas.placeChoices[GameCanvas.gameState[8]][0] = arg1 % 1000;
          // Arg2 is stored offset by 1000, whereas opcode 107 stores its arg2 raw.
          GameCanvas.placeChoices[GameCanvas.gameState[8]][2] = arg2 + 1000;
          GameCanvas.placeChoices[GameCanvas.gameState[8]][1] = (GameCanvas.scheduleRecords[(arg2 << 4)
              + 2] & 0xff) << 8 | GameCanvas.scheduleRecords[(arg2 << 4) + 2 + 1]
              & 0xff;
          GameCanvas.placeChoices[GameCanvas.gameState[8]][1] *= 5;
          GameCanvas.placeChoices[GameCanvas.gameState[8]][3] = (GameCanvas.scheduleRecords[(arg2 << 4)
              + 6] & 0xff) << 8 | GameCanvas.scheduleRecords[(arg2 << 4) + 6 + 1]
              & 0xff;
          GameCanvas.placeChoices[GameCanvas.gameState[8]][4] = (GameCanvas.scheduleRecords[arg2 << 4] & 0xff) << 8
              | GameCanvas.scheduleRecords[(arg2 << 4) + 1] & 0xff;
          GameCanvas.gameState[8]++;
          return;
        } catch (Exception exception1) {
          return;
        }
      case 155:
        GameCanvas.watchKind = arg1;
        GameCanvas.watchArg = arg2;
        GameCanvas.watchArg2 = arg3;
        if (Actor.activeNpc != null && GameCanvas.objects != null) {
          Actor actor = GameCanvas.objects[indexOfEntity(Actor.activeNpc)];
          GameCanvas.activeIndex = actor.params[12];
        }
        return;
      case 156:
        GameCanvas.watchKind = -1;
        GameCanvas.watchArg = -1;
        GameCanvas.watchArg2 = -1;
        return;
      case 157: {
        int mask;
        if (arg2 <= 8 && arg2 >= 1)
          mask = 1 << arg2 - 1;
        else
          mask = -1;
        if (mask != -1) {
          GameCanvas.gameData[arg1] |= mask;
          return;
        }
        break;
      }
      case 158: {
        int mask;
        if (arg2 <= 8 && arg2 >= 1)
          mask = 1 << arg2 - 1;
        else
          mask = -1;
        if (mask != -1) {
          GameCanvas.gameData[arg1] &= ~mask;
          return;
        }
        break;
      }
      case 159: {
        int isSet = 0;
        int mask;
        if (arg2 <= 8 && arg2 >= 1)
          mask = 1 << arg2 - 1;
        else
          mask = -1;
        if (mask != -1 && (GameCanvas.gameData[arg1] & mask) == mask)
          isSet = 1;
        if (isSet == 1) {
          if (!GameCanvas.flags[1] && !GameCanvas.flags[0]) {
            GameCanvas.flags[0] = false;
            return;
          }
          GameCanvas.flags[0] = true;
          return;
        }
        GameCanvas.flags[0] = false;
        return;
      }
      case 160:
        GameHud.dispatchRecords((GameCanvas.clipDataA[arg1 * 6] & 0xff) << 8 | GameCanvas.clipDataA[arg1 * 6 + 1] & 0xff,
            (GameCanvas.clipDataA[arg1 * 6 + 2] & 0xff) << 8 | GameCanvas.clipDataA[arg1 * 6 + 2 + 1] & 0xff,
            GameCanvas.clipDataA, GameCanvas.clipTargetA);
        return;
      case 161:
        GameHud.dispatchRecords((GameCanvas.clipDataB[arg1 * 6] & 0xff) << 8 | GameCanvas.clipDataB[arg1 * 6 + 1] & 0xff,
            (GameCanvas.clipDataB[arg1 * 6 + 2] & 0xff) << 8 | GameCanvas.clipDataB[arg1 * 6 + 2 + 1] & 0xff,
            GameCanvas.clipDataB, GameCanvas.clipTargetB);
        return;
      case 162:
        switch (arg1) {
          case 0:
            GameCanvas.scriptVars[arg2] = (byte) (GameCanvas.scriptVars[arg2] + arg3);
            break;
          case 1:
            GameCanvas.scriptVars[arg2] = (byte) (GameCanvas.scriptVars[arg2] - arg3);
            break;
          case 2:
            GameCanvas.scriptVars[arg2] = (byte) (GameCanvas.scriptVars[arg2] * arg3);
            break;
          case 3:
            GameCanvas.scriptVars[arg2] = (byte) (GameCanvas.scriptVars[arg2] / arg3);
            break;
        }
        return;
      case 163: {
        // index of the largest script variable
        int best = -1;
        int bestValue = -1;
        for (int i = 0; i < GameCanvas.scriptVars.length; i++) {
          if (best == -1 || bestValue < GameCanvas.scriptVars[i]) {
            bestValue = GameCanvas.scriptVars[i];
            best = i;
          }
        }
        GameCanvas.gameState[35] = best;
        return;
      }
      case 164: {
        Actor actor = findActorByCode(arg1);
        if (actor != null) {
          actor.params[20] = arg2;
          actor.params[21] = arg3;
          return;
        }
        break;
      }
      case 165:
        if (arg1 == 0) {
          if (GameCanvas.gameData[arg1 + 86] != 127 && GameCanvas.gameData[arg1 + 86] >= 0) {
            GameCanvas.widthTable[arg2] = GameCanvas.gameData[arg1 + 86];
            return;
          }
          GameCanvas.gameData[arg1 + 86] = 127;
          return;
        }
        break;
      case 166: {
        Actor actor = findActorByCode(arg1);
        if (actor != null) {
          actor.setAnimation(arg2);
          if (arg3 == 1) {
            actor.params[16] = actor.params[15];
            actor.params[15] = 6;
            actor.looping = false;
            return;
          }
        }
        break;
      }
      case 167:
        Actor.player.setAnimation(arg1);
        return;
      case 168: {
        Actor actor = findActorByCode(arg1);
        if (actor != null) {
          actor.params[26] = arg2;
          actor.params[27] = 0;
          return;
        }
        break;
      }
      case 169: {
        Actor actor = findActorByCode(arg1);
        if (actor != null) {
          actor.params[24] = arg2;
          actor.params[25] = 0;
          return;
        }
        break;
      }
      case 170: {
        Actor actor = findActorByCode(arg1);
        if (actor != null) {
          actor.params[23] = arg2;
          return;
        }
        break;
      }
      case 171:
        if (arg1 == 1) {
          Actor.pushAnim = arg2;
          return;
        }
        Actor.pushDelay = arg2;
        Actor.pushReactAnim = arg3;
        return;
      case 172:
        if (arg1 == 1) {
          GameCanvas.primaryFx.setAnimation(arg2);
          return;
        }
        GameCanvas.secondaryFx.setAnimation(arg2);
        return;
      case 173:
        if (arg1 == 1) {
          Actor.pullAnim = arg2;
          return;
        }
        Actor.pullDelay = arg2;
        Actor.pullReactAnim = arg3;
        return;
      case 175: {
        Actor actor = findActorByCode(arg1);
        if (actor != null) {
          actor.behavior = arg2;
          return;
        }
        break;
      }
      case 176: {
        Actor actor = findActorByCode(arg1);
        if (actor != null) {
          actor.setPosX(Actor.player.posX);
          actor.setPosY(Actor.player.posY);
          return;
        }
        break;
      }
      case 177: {
        Actor actor = findActorByCode(arg1);
        if (actor != null) {
          actor.attachment.setAnimation(arg2);
          return;
        }
        break;
      }
      case 178:
        return;
      case 179:
        GameCanvas.scrollStepX = 1;
        GameCanvas.scrollStepY = 1;
        GameCanvas.scrollSpeed = 1;
        GameCanvas.scrollOffsetX = 0;
        GameCanvas.scrollOffsetY = 0;
        updateCamera();
        return;
      case 180:
        GameCanvas.timer = arg1;
        return;
      case 181:
        switch (arg2) {
          case 0:
            GameCanvas.transitionFrame = 0;
            break;
        }
        switch (arg1) {
          case 0:
            switch (arg3) {
              case 0:
                GameCanvas.transitionType = 0;
                return;
              case 1:
                GameCanvas.transitionType = 3;
                GameCanvas.transitionSteps = 10;
                GameCanvas.transitionRemaining = 10;
                return;
              case 2:
                GameCanvas.transitionType = 5;
                GameCanvas.transitionSteps = 4;
                GameCanvas.transitionRemaining = 4;
                return;
              case 3:
                GameCanvas.transitionType = 7;
                return;
              case 4:
                GameCanvas.screenDarkened = true;
                return;
              case 5:
                GameCanvas.transitionType = 12;
                GameCanvas.transitionSteps = 5;
                GameCanvas.transitionRemaining = 5;
                return;
              default:
                return;
            }
          case 1:
            switch (arg3) {
              case 0:
                GameCanvas.transitionType = 1;
                return;
              case 1:
                GameCanvas.transitionType = 4;
                GameCanvas.transitionSteps = 10;
                GameCanvas.transitionRemaining = 10;
                return;
              case 2:
                GameCanvas.transitionType = 6;
                GameCanvas.transitionSteps = 4;
                GameCanvas.transitionRemaining = 4;
                return;
              case 3:
                GameCanvas.transitionType = 8;
                return;
              case 4:
                GameCanvas.screenDarkened = false;
                return;
              case 5:
                GameCanvas.transitionType = 13;
                GameCanvas.transitionSteps = 5;
                GameCanvas.transitionRemaining = 5;
                return;
              default:
                return;
            }
          case 2:
            GameCanvas.transitionType = 11;
            GameCanvas.transitionSteps = 10;
            GameCanvas.transitionRemaining = 10;
            GameCanvas.transitionColor = arg3;
            return;
          default:
            return;
        }
      case 182: {
        int row = arg1;
        // the last byte of the table is the offset of its record area
        byte base = GameCanvas.actionTable[GameCanvas.actionTable.length - 1];
        int maxLevel = 1;
        // A row's level count is the gap between its start index and the next row's start index.
        // The last row has no successor and gets 1.
        if (row < GameCanvas.actionTable[GameCanvas.actionTable.length - 1] - 1)
          maxLevel = (GameCanvas.actionTable[row + 1] & 0xff) - (GameCanvas.actionTable[row] & 0xff);
        byte level;
        if (GameCanvas.hintIndices[1] > -1 && row > -1) {
          // The per-row use count saturates at maxLevel, so repeated use stops at the highest
          // record. Without a valid hintIndices[1] or row, level 1 is used.
          GameCanvas.actionCounts[GameCanvas.hintIndices[1]][row]++;
          if (GameCanvas.actionCounts[GameCanvas.hintIndices[1]][row] >= maxLevel)
            GameCanvas.actionCounts[GameCanvas.hintIndices[1]][row] = (byte) maxLevel;
          level = GameCanvas.actionCounts[GameCanvas.hintIndices[1]][row];
        } else {
          level = 1;
        }
        // The last table byte gives the start of the 10-byte records, and byte `row` gives the
        // first record of that row. For example, base 40, start 3 and level 2 give 40 + (3 + 1) *
        // 10 = 80.
        int offset = base + ((GameCanvas.actionTable[row] & 0xff) + (level - 1)) * 10;
        Actor.pushDelay = GameCanvas.actionTable[offset];
        Actor.pushReactAnim = GameCanvas.actionTable[offset + 1];
        GameCanvas.primaryFx.setAnimation(GameCanvas.actionTable[offset + 2]);
        Actor.pullAnim = GameCanvas.actionTable[offset + 3];
        GameCanvas.secondaryFx.setAnimation(GameCanvas.actionTable[offset + 4]);
        Actor.activeNpc.params[34] = 3;
        Actor.pullDelay = GameCanvas.actionTable[offset + 5];
        Actor.pullReactAnim = GameCanvas.actionTable[offset + 6];
        // Byte 7 of the record is fed through opcode 135 as an add to the 9999 record, clamped to
        // -100..100.
        dispatch(135, 0, 9999, GameCanvas.actionTable[offset + 7], -1);
        Actor.rewardId = GameCanvas.actionTable[offset + 9];
        if (GameCanvas.gameState[36] <= 0)
          GameCanvas.gameState[36] = 35;
        return;
      }
      case 183:
        applyEvent(arg1);
        return;
      case 187: {
        Actor actor = findActorByCode(arg1);
        if (actor != null) {
          actor.params[31] = arg2;
          return;
        }
        break;
      }
      case 188:
        GameCanvas.waitValue = arg1;
        return;
      case 189: {
        Actor actor = findActorByCode(arg1);
        if (actor != null) {
          switch (arg2) {
            case 0:
              GameCanvas.gameData[150 + actor.params[12] * 19 + 14] +=
                  (byte) arg3;
              break;
            case 1:
              GameCanvas.gameData[150 + actor.params[12] * 19 + 14] -=
                  (byte) arg3;
              break;
            case 2:
              GameCanvas.gameData[150 + actor.params[12] * 19 + 14] *=
                  (byte) arg3;
              break;
            case 3:
              GameCanvas.gameData[150 + actor.params[12] * 19 + 14] =
                  (byte) (GameCanvas.gameData[150 + actor.params[12] * 19 + 14] / arg3);
              break;
          }
          return;
        }
        break;
      }
      case 190: {
        Actor actor = findActorByCode(arg1);
        GameCanvas.gameData[150 + actor.params[12] * 19 + 14] = (byte) arg2;
        return;
      }
      case 191: {
        Actor actor = findActorByCode(arg1);
        if (actor != null) {
          actor.params[11] = -1;
          actor.params[13] = -1;
          return;
        }
        break;
      }
      case 192: {
        int changed = GameHud.hasChangedStats();
        // Changes are reported only for the first four stats. The flags are cleared before and
        // after the update.
        GameCanvas.statChanged[0] = 0;
        GameCanvas.statChanged[1] = 0;
        GameCanvas.statChanged[2] = 0;
        GameCanvas.statChanged[3] = 0;
        if (changed == 1) {
          for (int i = 0; i < 12; i++) {
            if (GameCanvas.gameData[i + 34] > 100)
              GameCanvas.gameData[i + 34] = 100;
            else if (GameCanvas.gameData[i + 34] < 0)
              GameCanvas.gameData[i + 34] = 0;
            if (GameCanvas.gameState[i + 18] != GameCanvas.gameData[i + 34]) {
              if (i < 4)
                GameCanvas.statChanged[i] = 1;
              GameCanvas.gameState[i + 18] = GameCanvas.gameData[i + 34];
            }
          }

          GameCanvas.pendingText = "";
          if ("" != "")
            GameHud.handlePendingText();
          GameCanvas.statChanged[0] = 0;
          GameCanvas.statChanged[1] = 0;
          GameCanvas.statChanged[2] = 0;
          GameCanvas.statChanged[3] = 0;
          return;
        }
        break;
      }
      case 193:
        GameHud.setScreen(11);
        return;
      case 194:
        return;
      case 195:
        // The list is released before reallocation, and the count restarts at 0.
        GameCanvas.sfxIndices = null;
        System.gc();
        GameCanvas.sfxIndices = new int[arg1];
        GameCanvas.sfxCount = 0;
        return;
      case 196:
        // A full list ignores further entries instead of growing.
        if (GameCanvas.sfxCount < GameCanvas.sfxIndices.length) {
          GameCanvas.sfxIndices[GameCanvas.sfxCount] = arg1;
          GameCanvas.sfxCount++;
          return;
        }
        break;
      case 197: {
        // The sign bit is cleared before the modulo so that the index is never negative. SfxCount
        // must be above zero, or the division throws.
        int index = (GameCanvas.random.nextInt() & 0x7fffffff) % GameCanvas.sfxCount;
        dispatch(100, 0, GameCanvas.sfxIndices[index], -1, -1);
        return;
      }
      case 198: {
        switch (arg1) {
          case 0:
            GameCanvas.rowCounts[1] = GameCanvas.gameData[1505];
            GameCanvas.rowCounts[2] = GameCanvas.gameData[1507];
            break;

          case 1:
          case 2:
          case 3:
          case 4:
            GameCanvas.rowCounts[1] = GameCanvas.grid[arg1][1];
            GameCanvas.rowCounts[2] = GameCanvas.grid[arg1][3];
            break;

          default:
            GameCanvas.rowCounts[1] = GameCanvas.inputBuffer[1];
            GameCanvas.rowCounts[2] = GameCanvas.inputBuffer[2];
            break;
        }
        GameCanvas.gameData[97] = (byte) arg1;
        if (arg1 == 0) {
          Actor.player.params[4] = GameCanvas.gameData[4] = GameCanvas.gameData[92];
          Actor.player.params[6] = GameCanvas.gameData[6] = GameCanvas.gameData[94];
          Actor.player.params[5] = GameCanvas.gameData[5] = GameCanvas.gameData[93];
          Actor.player.params[7] = GameCanvas.gameData[7] = GameCanvas.gameData[95];
        } else {
          GameCanvas.gameData[92] = GameCanvas.gameData[4];
          GameCanvas.gameData[93] = GameCanvas.gameData[5];
          GameCanvas.gameData[94] = GameCanvas.gameData[6];
          GameCanvas.gameData[95] = GameCanvas.gameData[7];
          Actor.player.params[5] = GameCanvas.gameData[5] = (byte) GameCanvas.rowCounts[1];
          Actor.player.params[7] = GameCanvas.gameData[7] = (byte) GameCanvas.rowCounts[2];
        }
        Actor.player.params[2] = GameCanvas.gameData[2];
        Actor.player.params[3] = GameCanvas.gameData[3];
        Actor.player.params[4] = GameCanvas.gameData[4];
        Actor.player.params[5] = GameCanvas.gameData[5];
        Actor.player.params[6] = GameCanvas.gameData[6];
        Actor.player.params[7] = GameCanvas.gameData[7];
        Actor.player.params[9] = GameCanvas.gameData[9];
        for (int i = 36; i < 110; i++)
          if (Actor.sprites[i] != null)
            Actor.sprites[i].update();

        System.gc();
        renderTile((GameCanvas.gameData[0] == 0 ? 36 : 60) + GameCanvas.gameData[2], GameCanvas.gameData[3] + (GameCanvas.gameData[1] << 4));
        renderTile((GameCanvas.gameData[0] == 0 ? 42 : 65) + (GameCanvas.gameData[0] == 0 ? GameCanvas.tileOffsetsA[GameCanvas.gameData[4] << 1] : tileOffsetsB[GameCanvas.gameData[4] << 1]), GameCanvas.gameData[5] + (GameCanvas.gameData[1] << 4));
        renderTile((GameCanvas.gameData[0] == 0 ? 48 : 70) + (GameCanvas.gameData[0] == 0 ? GameCanvas.tileOffsetsA[(GameCanvas.gameData[4] << 1) + 1] : tileOffsetsB[(GameCanvas.gameData[4] << 1) + 1]), GameCanvas.gameData[5] + (GameCanvas.gameData[1] << 4));
        renderTile((GameCanvas.gameData[0] == 0 ? 54 : 75) + GameCanvas.gameData[6], GameCanvas.gameData[7] + (GameCanvas.gameData[1] << 4));
        closeStream();
        Sprite sprite = Actor.sprites[Actor.player.spriteIndex];
        GameCanvas.previewParams = Actor.player.params;
        GameCanvas.previewMode = true;
        sprite.paintFrame(GameCanvas.canvasGraphics, 0, 720, 0);
        sprite.paintFrame(GameCanvas.canvasGraphics, 1, 720, 0);
        sprite.paintFrame(GameCanvas.canvasGraphics, 2, 720, 0);
        sprite.paintFrame(GameCanvas.canvasGraphics, 3, 720, 0);
        GameCanvas.previewMode = false;
        return;
      }
      case 199:
        if (arg1 >= 0) {
          int zone = -1;
          // The last matching zone wins.
          for (int i = 0; i < Actor.zoneLeft.length; i++)
            if (Actor.zoneIds[i] == arg1)
              zone = i;

          if (zone != -1) {
            GameCanvas.currentMusic = zone;
            setCamera(-1 * Actor.zoneLeft[zone], -1 * Actor.zoneTop[zone] + 384);
            return;
          }
        }
        break;
      case 200:
        if (arg1 == 0) {
          dispatch(
              152,
              300 + GameCanvas.gameData[44] * 3 + GameCanvas.gameData[40] * 3,
              -1,
              -1,
              -1);
          return;
        }
        if (arg1 == 1) {
          dispatch(152, 500 + 5 * GameCanvas.gameData[39] + 2 * GameCanvas.gameData[38], -1, -1, -1);
          return;
        }
        break;
      case 201: {
        Actor actor = findActorByCode(arg1);
        if (actor != null) {
          // Arguments are scaled by 16 to match the position units.
          actor.posX = arg2 << 4;
          actor.posY = arg3 << 4;
          return;
        }
        break;
      }
      case 202:
        GameHud.setScreen(20);
        return;
      case 214:
        if (arg1 < 1)
          return;
        GameCanvas.gameState[50] = 20;
        GameCanvas.gameData[110] = (byte) (arg1 - 1);
        return;
      case 203:
        if (GameCanvas.gameData[87] != 127 && GameCanvas.gameData[87] != 0 && GameCanvas.gameData[87] != 5 && GameCanvas.gameData[87] != 6) {
          GameCanvas.widthTable[arg1] = GameCanvas.gameData[87];
          return;
        }
        if (GameCanvas.gameData[88] != 127 && GameCanvas.gameData[88] != 0) {
          GameCanvas.widthTable[arg1] = GameCanvas.gameData[88];
          return;
        }
        break;
      case 204: {
        int isSet = 0;
        int mask = 0;
        if (arg2 <= 8 && arg2 >= 1)
          mask = 1 << arg2 - 1;
        else
          mask = -1;
        if (mask != -1 && (GameCanvas.gameData[arg1] & mask) == mask)
          isSet = 1;
        if (isSet == 0) {
          if (GameCanvas.flags[1] || GameCanvas.flags[0]) {
            GameCanvas.flags[0] = true;
            break;
          }
          GameCanvas.flags[0] = false;
          break;
        } else {
          GameCanvas.flags[0] = false;
        }
        break;
      }
      case 205:
        GameCanvas.playerStateAlt = arg1;
        break;
      case 206:
        // Soul is clamped to 0..9999.
        GameCanvas.soul += arg1;
        if (GameCanvas.soul < 0)
          GameCanvas.soul = 0;
        else if (GameCanvas.soul > 9999)
          GameCanvas.soul = 9999;
        break;
      case 208:
        // 86,400,000 is the number of milliseconds in a day. Each side is compared as a whole
        // count of days plus a millisecond remainder.
        if (GameCanvas.day * 86400000 + GameCanvas.timeOfDay > GameCanvas.dueDay * 86400000 + GameCanvas.dueTime) {
          GameCanvas.flags[0] = true;
          GameCanvas.gameData[70] = 3;
        } else {
          GameCanvas.flags[0] = false;
          GameCanvas.gameData[70] = 4;
        }
        break;
      case 209:
        Actor.player.posX = arg1 << 4;
        Actor.player.posY = arg2 << 4;
        break;
      case 210:
        GameCanvas.gameState[41] = arg1;
        GameCanvas.gameState[42] = arg2;
        GameCanvas.gameState[43] = arg3;
        GameCanvas.gameState[49] = 1;
        MenuRenderer.updateActionFlag(false);
        if (GameCanvas.coinFlag == 1) {
          GameCanvas.gameState[43] = 110;
          GameCanvas.gameState[41] = -1;
          GameCanvas.gameState[42] = 27;
          GameCanvas.flags[10] = true;
          GameHud.setScreen(11);
        }
        GameCanvas.coinFlag = 0;
        return;
      case 212:
        return;
      case 213:
        return;
      case 215:
        // Each arg1 sets its own bit, so the bits accumulate across calls.
        GameCanvas.gameOverBits |= 1 << arg1;
        if (GameCanvas.gameData[78] == 1)
          saveGame();
        GameCanvas.gameState[43] = arg1 + 88;
        GameCanvas.gameState[41] = -1;
        GameCanvas.gameState[42] = 1;
        GameCanvas.gameState[49] = 1;
        GameCanvas.flags[10] = true;
        dispatch(193, -1, -1, -1, -1);
        return;
      case 216:
        switch (arg1) {
          case -2:
            if (GameCanvas.pendingActor != null && !GameCanvas.pendingActor.highlighted) {
              GameCanvas.pendingActor.highlighted = true;
              return;
            }
            break;
          case -1:
            if (GameCanvas.pendingActor != null) {
              GameCanvas.pendingActor.highlighted = false;
              return;
            }
            break;
          default:
            GameCanvas.gameData[2161] = (byte) arg1;
            GameHud.loadSelectedTarget();
            break;
        }
        return;
      case 217: {
        Actor first = findActorByCode(arg1);
        Actor second = findActorByCode(arg2);
        first.params[32] = arg2;
        second.params[32] = arg1;
        return;
      }
      case 219:
        if (GameCanvas.gameData[78] == 1)
          saveGame();
        break;
      case 220:
        GameHud.setUnlockBit(arg1);
        break;
      case 221:
        if (arg1 == 0) {
          GameCanvas.gameData[112] = 0;
        } else {
          GameCanvas.gameData[112] = 1;
          return;
        }
        break;
      case 222:
        GameCanvas.gameData[68] = GameCanvas.gameData[150 + GameCanvas.gameData[66] * 19 + 17];
        GameCanvas.gameData[68]++;
        GameCanvas.gameData[150 + GameCanvas.gameData[66] * 19 + 17] = GameCanvas.gameData[68];
        return;
      case 223:
        GameCanvas.wardrobeChoice = GameCanvas.gameData[97];
        // The colour counters rows 1 and 2 step (saved at 5 and 7 before the look is applied).
        GameCanvas.outfitColors = new int[4];
        GameCanvas.rowCounts[1] = GameCanvas.gameData[5];
        GameCanvas.rowCounts[2] = GameCanvas.gameData[7];
        GameCanvas.playerStateMode = 1;
        GameCanvas.turnPhase = 1;
        GameCanvas.turnNumber = 1;
        GameCanvas.lastKey = 0;
        GameCanvas.counters[1] = 0;
        GameCanvas.cellTable = new int[3];
        GameCanvas.order = new int[5];
        Actor.built = new boolean[110];
        GameCanvas.slotVisible = new boolean[110];
        for (int i = 30; i < 110; i++)
          if (Actor.sprites[i] != null)
            GameCanvas.slotVisible[i] = true;

        for (int i = 0; i < 10; i++)
          GameCanvas.inputBuffer[i + 0] = GameCanvas.outputBuffer[i + 0] = GameCanvas.gameData[i + 0];

        MenuRenderer.applyPlayerState(0, GameCanvas.inputBuffer);
        if (GameCanvas.leftSprite == null)
          GameCanvas.leftSprite = buildSprite(134, 1, false);
        if (GameCanvas.atlas == null)
          GameCanvas.atlas = buildSprite(135, 65535, false);
        if (GameCanvas.centerSprite == null)
          GameCanvas.centerSprite = buildSprite(136, 31, false);
        GameCanvas.turn = 1;
        GameCanvas.dirty = false;
        for (int i = 0; i < 6; i++)
          MenuRenderer.setFlagBit(2, i, true);

        for (int i = 0; i < 15; i++)
          MenuRenderer.setFlagBit(4, i, true);

        for (int i = 0; i < 6; i++)
          MenuRenderer.setFlagBit(6, i, true);

        for (int i = 0; i < 4; i++)
          MenuRenderer.setFlagBit(8, i, true);

        GameCanvas.enabled[0] = true;
        // Bits 0 to 3 of gameData[98] enable entries 1 to 4. Entry 0 is always enabled.
        if ((GameCanvas.gameData[98] & 1) == 1)
          GameCanvas.enabled[1] = true;
        else
          GameCanvas.enabled[1] = false;
        if ((GameCanvas.gameData[98] & 2) == 2)
          GameCanvas.enabled[2] = true;
        else
          GameCanvas.enabled[2] = false;
        if ((GameCanvas.gameData[98] & 4) == 4)
          GameCanvas.enabled[3] = true;
        else
          GameCanvas.enabled[3] = false;
        if ((GameCanvas.gameData[98] & 8) == 8)
          GameCanvas.enabled[4] = true;
        else
          GameCanvas.enabled[4] = false;
        // The mask sizes depend on gameData[0] and must cover every grid value that is indexed
        // below.
        GameCanvas.maskA = new boolean[GameCanvas.gameData[0] != 0 ? 15 : 16];
        GameCanvas.maskB = new boolean[GameCanvas.gameData[0] != 0 ? 5 : 6];
        for (int i = 0; i < 5; i++)
          if (GameCanvas.enabled[i]) {
            GameCanvas.maskA[GameCanvas.grid[i][0]] = true;
            GameCanvas.maskB[GameCanvas.grid[i][2]] = true;
          }

        GameHud.setScreen(24);
        return;
      case 224: {
        Actor actor = findActorByCode(arg1);
        if (actor != null) {
          actor.vDir = arg3;
          actor.hDir = arg2;
          return;
        }
        break;
      }
      case 225:
        GameHud.setFlag(arg1, 2, 2, 1);
        return;
      case 226: {
        Actor actor = findActorByCode(arg1);
        if (actor != null) {
          // Same non-negative random as opcode 197. The result lies in arg2 .. arg2 + arg3 - 1,
          // and arg3 must not be zero.
          actor.params[26] = arg2 + (GameCanvas.random.nextInt() & 0x7fffffff) % arg3;
          actor.params[27] = 0;
          return;
        }
        break;
      }
      case 238:
        needsRedraw = true;
        pauseTimer = 10;
        return;
      case 239:
        needsRedraw = false;
        pauseTimer = 0;
        return;
    }
  }


  /**
   * Writes the camera offset directly and clears every pending camera request (snap, follow,
   * scroll override, reset), so any request raised before this call is dropped.
   */
  private static void setCamera(final int offsetXValue, final int offsetYValue) {
    GameCanvas.offsetX = offsetXValue;
    GameCanvas.offsetY = offsetYValue;
    GameCanvas.pendingSnap = 0;
    GameCanvas.followRequest = 0;
    GameCanvas.scrollOverride = 0;
    GameCanvas.pendingReset = 0;
  }

  /**
   * In states 2 and 3 the camera stays put unless a reset is pending. Otherwise it picks a target,
   * clamps it to the anchor's gate and applies it.
   */
  static void updateCamera() {
    if (
      (GameCanvas.gameState[0] == 2 ||
      GameCanvas.gameState[0] == 3) &&
      GameCanvas.pendingReset == 0
    ) {
      return;
    }
    GameCanvas.pendingReset = 0;
    if (GameCanvas.needsRedraw) {
      if (GameCanvas.shakeTimer > 0) {
        // Alternates the shake direction and shrinks it each frame. A timer of 4 adds 32, then a
        // timer of 3 adds -32, then 2 adds 16, then 1 adds -16.
        GameCanvas.targetX += (GameCanvas.shakeTimer % 2 == 0
            ? GameCanvas.shakeTimer << 3
            : -(GameCanvas.shakeTimer + 1 << 3));
        GameCanvas.shakeTimer--;
      } else {
        // A timer of zero is reloaded to 10 here, so the shake restarts on the next redraw frame.
        GameCanvas.shakeTimer = 10;
      }
    }
    // Lowest allowed offset, in units of 1/16 pixel (<< 4). With isoOriginX 400 and screenWidth
    // 240, minX is -(160 << 4) = -2560, so the view can scroll at most that far left.
    final int minX = -(GameCanvas.isoOriginX - GameCanvas.screenWidth << 4);
    final int minY = -(
    GameCanvas.isoOriginY -
    GameCanvas.viewHeight -
    GameCanvas.margin << 4);
    if (GameCanvas.followRequest == 1 && GameCanvas.gameState[0] != 1) {
      if (Actor.zoneCount >= 1) {
        // Pick the nearest zone containing the player, preferring flag 0, then 1, then 2.
        int bestZero = -1;
        int bestZeroDist = -1;
        for (int zi = 0; zi < Actor.zoneCount; ++zi) {
          final int dist = GameHud.distanceSquared(
              Actor.zoneCenterX[zi],
              Actor.zoneCenterY[zi],
              Actor.player.posX,
              Actor.player.posY);
          final int zoneFlag = Actor.zoneFlags[zi];
          // Keeps zone zi only if it has flag 0, holds the player inside a 3840 by 4352 box from
          // its top-left corner, and is nearer than the best found so far. bestZero then equals
          // zi, which records the distance.
          if ((bestZero = (bestZero != -1 && dist >= bestZeroDist)
              || zoneFlag != 0
              || Actor.zoneLeft[zi] + 3840 < Actor.player.posX
              || Actor.zoneLeft[zi] > Actor.player.posX
              || Actor.zoneTop[zi] + 4352 < Actor.player.posY
              || Actor.zoneTop[zi] > Actor.player.posY ? bestZero : zi)
              == zi) {
            bestZeroDist = dist;
          }
        }
        int chosen = bestZero;
        // No flag-0 zone holds the player, so the search is repeated for flag 1, and after that
        // for flag 2.
        if (bestZero == -1) {
          int bestOne = -1;
          int bestOneDist = -1;
          for (int zj = 0; zj < Actor.zoneCount; ++zj) {
            final int dist = GameHud.distanceSquared(
                Actor.zoneCenterX[zj],
                Actor.zoneCenterY[zj],
                Actor.player.posX,
                Actor.player.posY);
            final int zoneFlag = Actor.zoneFlags[zj];
            if ((bestOne = (bestOne != -1 && dist >= bestOneDist)
                || zoneFlag != 1
                || Actor.zoneLeft[zj] + 3840 < Actor.player.posX
                || Actor.zoneLeft[zj] > Actor.player.posX
                || Actor.zoneTop[zj] + 4352 < Actor.player.posY
                || Actor.zoneTop[zj] > Actor.player.posY ? bestOne : zj)
                == zj) {
              bestOneDist = dist;
            }
          }
          chosen = bestOne;
          if (bestOne == -1) {
            int bestTwo = -1;
            int bestTwoDist = -1;
            for (int zk = 0; zk < Actor.zoneCount; ++zk) {
              final int dist = GameHud.distanceSquared(
                  Actor.zoneCenterX[zk],
                  Actor.zoneCenterY[zk],
                  Actor.player.posX,
                  Actor.player.posY);
              final int zoneFlag = Actor.zoneFlags[zk];
              if ((bestTwo = (bestTwo != -1 && dist >= bestTwoDist)
                  || zoneFlag != 2
                  || Actor.zoneLeft[zk] + 3840 < Actor.player.posX
                  || Actor.zoneLeft[zk] > Actor.player.posX
                  || Actor.zoneTop[zk] + 4352 < Actor.player.posY
                  || Actor.zoneTop[zk] > Actor.player.posY ? bestTwo : zk)
                  == zk) {
                bestTwoDist = dist;
              }
            }
            chosen = bestTwo;
          }
        }
        // The chosen zone index goes into currentMusic, with -1 meaning no zone. The same value
        // later decides whether pending scroll speed is applied.
        GameCanvas.currentMusic = chosen;
        if (GameCanvas.currentMusic != -1) {
          final int currentMusic = (-1 * Actor.zoneLeft[GameCanvas.currentMusic]);
          GameCanvas.targetX = currentMusic;
          GameCanvas.targetY = (-1 * Actor.zoneTop[GameCanvas.currentMusic]);
          int targetY = GameCanvas.targetY;
          // A zone target sits 384 below the zone's top edge.
          GameCanvas.targetY = (targetY += 384);
        } else {
          snapToTarget(Actor.player);
        }
      } else {
        snapToTarget(Actor.player);
      }
      // Pending scroll speed is added only when following the player rather than a zone, and it is
      // used once, then cleared.
      if (GameCanvas.currentMusic == -1) {
        GameCanvas.targetX += GameCanvas.scrollSpeedX;
        GameCanvas.targetY += GameCanvas.scrollSpeedY;
        GameCanvas.scrollSpeedX = (GameCanvas.scrollSpeedY = 0);
      }
    }
    GameCanvas.followRequest = 0;
    // scrollOverride is set here, so the target set below is always applied through setCamera.
    // setCamera clears the flag again.
    GameCanvas.scrollOverride = 1;
    if (
      (GameCanvas.gameState[0] == 0 ||
      GameCanvas.gameState[0] == 4 ||
      GameCanvas.gameState[0] == 5)
      && GameCanvas.anchor >= 0
    ) {
      // Gate bounds are stored as positive coordinates and offsets are their negation, so an upper
      // bound on the offset comes from gateLeft and gateTop.
      if (GameCanvas.targetX > -Actor.gateLeft[GameCanvas.anchor]) {
        GameCanvas.targetX = -Actor.gateLeft[GameCanvas.anchor];
      }
      if (GameCanvas.targetX < -Actor.gateRight[GameCanvas.anchor]) {
        GameCanvas.targetX = -Actor.gateRight[GameCanvas.anchor];
      }
      if (GameCanvas.targetY > -Actor.gateTop[GameCanvas.anchor]) {
        GameCanvas.targetY = -Actor.gateTop[GameCanvas.anchor];
      }
      if (GameCanvas.targetY < -Actor.gateBottom[GameCanvas.anchor]) {
        GameCanvas.targetY = -Actor.gateBottom[GameCanvas.anchor];
      }
    }
    GameCanvas.offsetX = GameCanvas.targetX;
    GameCanvas.offsetY = GameCanvas.targetY;
    // These bounds clamp the target through the offset, and setCamera then sets the clamped
    // offset when the override is set.
    if (GameCanvas.offsetX > 0) {
      GameCanvas.offsetX = 0;
    }
    if (GameCanvas.offsetX < minX) {
      GameCanvas.offsetX = minX;
    }
    if (GameCanvas.offsetY < minY) {
      GameCanvas.offsetY = minY;
    }
    GameCanvas.targetX = GameCanvas.offsetX;
    GameCanvas.targetY = GameCanvas.offsetY;
    if (GameCanvas.scrollOverride == 1) {
      setCamera(GameCanvas.targetX, GameCanvas.targetY);
    }
    // Treats the camera as arrived when it is within one unit of the target on each axis.
    if ((GameCanvas.offsetX + 1 == GameCanvas.targetX
        || GameCanvas.offsetX == GameCanvas.targetX)
        && (GameCanvas.offsetY + 1 == GameCanvas.targetY
            || GameCanvas.offsetY == GameCanvas.targetY)) {
      GameCanvas.scrollOverride = 0;
    }
    if (GameCanvas.pendingSnap == 1) {
      setCamera(GameCanvas.targetX, GameCanvas.targetY);
    }
  }

  private static void snapToTarget(final Actor target) {
    if (target != null) {
      // Centres the target on screen. The vertical centre is lowered by one cellHeight.
      GameCanvas.offsetX = (-target.posX + (
      GameCanvas.screenWidth / 2 << 4));
      GameCanvas.offsetY = (-target.posY + (
      GameCanvas.viewHeight / 2 + GameCanvas.cellHeight << 4));
      final int minX = -(GameCanvas.isoOriginX - GameCanvas.screenWidth << 4);
      final int minY = -(
      GameCanvas.isoOriginY -
      GameCanvas.viewHeight -
      GameCanvas.margin << 4);
      if (
        (GameCanvas.gameState[0] == 0 ||
        GameCanvas.gameState[0] == 4 ||
        GameCanvas.gameState[0] == 5)
        && GameCanvas.anchor >= 0
      ) {
        if (GameCanvas.offsetX > -Actor.gateLeft[GameCanvas.anchor]) {
          GameCanvas.offsetX = -Actor.gateLeft[GameCanvas.anchor];
        }
        if (GameCanvas.offsetX < -Actor.gateRight[GameCanvas.anchor]) {
          GameCanvas.offsetX = -Actor.gateRight[GameCanvas.anchor];
        }
        if (GameCanvas.offsetY > -Actor.gateTop[GameCanvas.anchor]) {
          GameCanvas.offsetY = -Actor.gateTop[GameCanvas.anchor];
        }
        if (GameCanvas.offsetY < -Actor.gateBottom[GameCanvas.anchor]) {
          GameCanvas.offsetY = -Actor.gateBottom[GameCanvas.anchor];
        }
      }
      if (GameCanvas.offsetX > 0) {
        GameCanvas.offsetX = 0;
      }
      if (GameCanvas.offsetX < minX) {
        GameCanvas.offsetX = minX;
      }
      if (GameCanvas.offsetY < minY) {
        GameCanvas.offsetY = minY;
      }
      // The target matches the clamped offset, so the next update keeps the camera where it is.
      GameCanvas.targetX = GameCanvas.offsetX;
      GameCanvas.targetY = GameCanvas.offsetY;
    }
  }


    public static void runState(int state, int sub) {
        switch (state) {
            case 2:
                switch (sub) {
                    case 0:
                        setClipRect(canvasGraphics, 0, 0, 240, 320);
                        sprites = new Sprite[1];
                        clockTime = 0L;
                        return;
                    case 1:
                        // Each call loads one group of resources and advances the stage.
                        try {
                            switch (stage) {
                                case 0:
                                    gameData[78] = 1;
                                    break;
                                case 1:
                                    tileTable = new int[16][];
                                    for (int i = 0; i < 16; ++i) {
                                        tileTable[i] = decodeColors3(readRecord(i + 1, false));
                                    }

                                    colorTable = new int[5][];
                                    for (int i = 0; i < 5; ++i) {
                                        colorTable[i] = decodeColors6(readRecord(i + 17, false));
                                    }
                                    // The character sprites and the appearance rows take their
                                    // colours from the two tables under these names.
                                    tileRows = colorTable;
                                    tileCols = tileTable;
                                    // The pointers that pulse by the frame read the one
                                    // eight-frame table under these names.
                                    colOffsets = pulseOffsets = pingPong;

                                    codeBytes = readRecord(22, false);
                                    // The scenes read the NPC records, the speaker names and the menu texts under other names too.
                                    characterData = codeTable = codeBytes;
                                    lookPresets = readRecord(23, false);
                                    npcCodeBytes = readRecord(24, false);
                                    // Record 24 is the people's code table the area entities
                                    // name them by: big-endian words of party * 1000 + person.
                                    npcCodes = new int[npcCodeBytes.length >> 1];
                                    for (int i = 0; i < npcCodes.length; ++i) {
                                        npcCodes[i] = (npcCodeBytes[i << 1] & 255) << 8 | npcCodeBytes[(i << 1) + 1] & 255;
                                    }
                                    scheduleRecords = readRecord(25, false);
                                    targetRecords = readRecord(26, false);
                                    sfxBytes = readRecord(27, false);
                                    // The last byte of the sound data holds the count limit, read
                                    // as unsigned 0..255. An empty record would throw here, and
                                    // the stage would be retried.
                                    sfxLimit = sfxBytes[sfxBytes.length - 1] & 255;
                                    // The dispatcher reads the same table under its own names.
                                    soundIndex = clipTargetB = sfxLimit;
                                    clipDataB = sfxBytes;
                                    Sprite.allocEntries(4);

                                    for (int i = 0; i < 4; ++i) {
                                        Sprite.setEntry(i, GameData.table[i]);
                                    }
                                    break;
                                case 2:
                                    textFont = buildSprite(32, 7, false);
                                    Sprite.data = readRecord(33, false);
                                    uiSprite = buildSprite(28, 1, false);
                                    uiSprite.enabled = false;
                                    // The updating flag is cleared after each sprite build. This
                                    // appears to undo a flag that building sets, so that new
                                    // actors do not update until the menu runs.
                                    Actor.updating = false;
                                    cursorSprite = buildSprite(29, 1, false);
                                    cursorSprite.setSlot(0);
                                    Actor.updating = false;
                                    barRenderer = buildSprite(30, 1, false);
                                    break;
                                case 3:
                                    resourceCount = 16;
                                    colorCount = resourceCount;
                                    resourceBytes = new byte[16][];
                                    for (int i = 0; i < 16; ++i) {
                                        boolean lastRecord = false;
                                        // Only the final record in this group is read with the
                                        // flag set to true. The same pattern appears in stage 4
                                        // with resource 54. This suggests the flag marks the last
                                        // read of a batch.
                                        if (i == 15) {
                                            lastRecord = true;
                                        }

                                        resourceBytes[i] = readRecord(i + 34, lastRecord);
                                    }
                                    break;
                                case 4:
                                    stringTable = decompressResource(43, false);
                                    // The world's yes/no questions (screens 23 and 27, the saving note) read
                                    // the menu strings: title 124 is the main menu's question before a save
                                    // is reset, rows 8 and 9 its answers.
                                    messageTexts = stringTable;
                                    labelData = decompressResource(44, false);
                                    levelData = decompressResource(45, false);
                                    nameTexts = decompressResource(46, false);
                                    dialogLabels = nameTexts;
                                    // The relations list names its people from the person names too.
                                    itemNames = nameTexts;
                                    loadingTexts = decompressResource(47, false);
                                    slotNameData = decompressResource(48, false);
                                    statTexts = decompressResource(49, false);
                                    menuTextData = decompressResource(50, false);
                                    // The side menu's page titles are menu texts too.
                                    titleTexts = menuTexts = menuTextData;
                                    // Record 51, between the text tables, is the talk's reaction
                                    // table (opcode 182); each person counts the uses of each row.
                                    actionTable = readRecord(51, false);
                                    actionCounts = new byte[npcCodes.length][actionTable[actionTable.length - 1]];
                                    itemData = decompressResource(52, false);
                                    dialogData = decompressResource(53, false);
                                    // The last table of the batch (its true flag ends the reads):
                                    // the texts of the question of screen 17.
                                    endingTexts = decompressResource(54, true);
                                    break;
                                default:
                                    // Only a store without a save is cleared: clearing writes the
                                    // cleared data over the save, and no later start could go on.
                                    if (!syncRecords(false)) {
                                        resetSave();
                                        // If the first record sync fails, it is tried once more with
                                        // the flag set. The second result is not checked, and the
                                        // scene moves on either way.
                                        if (!syncRecords(false)) {
                                            syncRecords(true);
                                        }
                                    }
                                    // The main menu the boot opens shows the title over it first.
                                    alive = true;
                                    lastTime = -1L;
                                    setNextScene(98, 3);
                                    break;
                            }

                            ++stage;
                        } catch (Exception e) {
                        }
                        return;
                    case 2:
                        try {
                            canvasGraphics.setColor(16777215);
                            canvasGraphics.fillRect(0, 0, 240, 320);
                        } catch (Exception e) {
                        }
                        return;
                    case 3:
                        applyPalette(0);
                        return;
                    default:
                        return;
                }
            case 3:
                switch (sub) {
                    case 0:
                        textFont.setPage(0);
                        menuReady = false;
                        // From the main menu on, the game is in its menus: a resume leaves the
                        // player alone and the soft keys are drawn.
                        GameState.inMenu = true;
                        selectedIndex = -1;
                        secondaryIndex = -1;
                        // Value 31 is the menu's setup state. The first update runs it and then
                        // moves into state 1.
                        counters[0] = 31;
                        gameState[3] = 1;
                        soundOn = GloftGLMH.soundOn;
                        audioReady = soundEnabled = soundOn;
                        scrollValue = 7;

                        // The flag is written to storage only when it changes, which avoids a save
                        // each time the menu opens.
                        if (1 != gameData[1511]) {
                            gameData[1511] = 1;
                            saveFields(new int[] { 1511 }, gameData);
                        }
                        return;
                    case 1:
                        switch (counters[0]) {
                            case 0:
                                break;
                            case 31:
                                selectedIndex = -1;
                                secondaryIndex = 5;
                                MenuScreen.resetListCursor();
                                // Gives 6 items when gameData[2164] is not 1, and 7 when it is 1.
                                // This must stay in step with the item count the list drawer
                                // expects.
                                counters[3] = (byte) (7 - (gameData[2164] == 1 ? 0 : 1));
                                if (gameData[2164] != 0) {
                                    counters[1] = 1;
                                }
                                counters[0] = 1;
                                // fall through
                            case 1:
                                // gameState[3] counts two update frames after entry, and then
                                // starts track 0 once. Zero means the music has already started.
                                if (gameState[3] > 0) {
                                    if (gameState[3] < 2) {
                                        gameState[3]++;
                                    } else {
                                        gameState[3] = 0;
                                        playSound(0);
                                    }
                                }

                                MenuScreen.handleKeyCombo();
                                MenuScreen.scrollCursor(scrollValue);
                                // Mask 0x41020 is the set of select/confirm keys. Without one of
                                // them, the menu only scrolls.
                                if ((keysPressed & 0x41020) <= 0) {
                                    return;
                                }
                                // The chosen item is the sum of counters[1] and counters[2]. Each
                                // case moves to a sub-screen state. States 30 and up set up a
                                // screen, and then fall into the lower number that handles it.
                                switch (counters[1] + counters[2]) {
                                    case 0:
                                        GloftGLMH.soundToggled = true;
                                        stopAudio();
                                        drawFlags ^= 1;
                                        break;
                                    case 1:
                                        if (gameData[2164] == 0) {
                                            setNextScene(98, 6);
                                            break;
                                        }
                                        counters[0] = 30;
                                        // counters[9] remembers which sub-screen was entered.
                                        // State 32 uses it to decide whether to restart track 0.
                                        counters[9] = counters[0];
                                        // counters[8] is the state to switch to once the confirm
                                        // dialog (state 0) is accepted. 61 leads to the scene
                                        // change, and 60 leads to the draw toggle.
                                        counters[8] = 61;
                                        gameState[0] = 124;
                                        gameState[1] = 19;
                                        break;
                                    case 2:
                                        hudDirty = true;
                                        selectedIndex = -1;
                                        secondaryIndex = -1;
                                        counters[0] = 70;
                                        counters[9] = counters[0];
                                        break;
                                    case 3:
                                        counters[0] = 35;
                                        counters[9] = counters[0];
                                        break;
                                    case 4:
                                        counters[0] = 34;
                                        counters[9] = counters[0];
                                        break;
                                    case 5:
                                        counters[0] = 30;
                                        counters[9] = counters[0];
                                        counters[8] = 60;
                                        gameState[0] = 19;
                                        gameState[1] = 19;
                                        break;
                                    case 6:
                                        // The seventh row, there while a save exists, goes on in
                                        // the area the save was made in.
                                        currentLevel = gameData[2150];
                                        setNextScene(98, 4);
                                        break;
                                    default:
                                        break;
                                }
                                playSound(7);
                                return;
                            case 32:
                                if (counters[9] == 0) {
                                    playSound(0);
                                }
                                selectedIndex = -1;
                                secondaryIndex = -1;
                                MenuScreen.resetListCursor();
                                counters[0] = 2;
                                // fall through
                            case 2:
                                if (keysPressed != 0) {
                                    counters[0] = 31;
                                }
                                return;
                            case 34:
                                selectedIndex = 1;
                                secondaryIndex = 2;
                                hudDirty = true;
                                MenuScreen.resetListCursor();
                                infoPage = 0;
                                timer = 0;
                                counters[0] = 4;
                                // fall through
                            case 4:
                                if ((keysPressed & 0x2000) > 0) {
                                    counters[0] = 31;
                                }
                                // pages flip on their own after 80 frames
                                if (timer >= 80) {
                                    infoPage++;
                                    timer = 0;
                                    // infoPage only takes the values 0 and 1, wrapping at both
                                    // ends. The drawer shows it as "n/2" and reads string 64 +
                                    // infoPage.
                                    if (infoPage > 1) {
                                        infoPage = 0;
                                    }
                                    hudDirty = true;
                                }
                                if ((keysPressed & 0x10040) > 0) {
                                    infoPage++;
                                    timer = 0;
                                    if (infoPage > 1) {
                                        infoPage = 0;
                                    }
                                    hudDirty = true;
                                }
                                if ((keysPressed & 0x8010) > 0) {
                                    infoPage--;
                                    timer = 0;
                                    if (infoPage < 0) {
                                        infoPage = 1;
                                    }
                                    hudDirty = true;
                                }
                                timer++;
                                return;
                            case 35:
                                selectedIndex = 1;
                                secondaryIndex = 2;
                                hudDirty = true;
                                MenuScreen.resetListCursor();
                                counters[0] = 5;
                                // fall through
                            case 5:
                                if ((keysPressed & 0x2000) > 0) {
                                    counters[0] = 31;
                                }
                                if ((keysPressed & 0x51060) > 0) {
                                    // pageIndex cycles through 0..2 in both directions.
                                    if (++pageIndex > 2) {
                                        pageIndex = 0;
                                    }
                                    hudDirty = true;
                                }
                                if ((keysPressed & 0x8010) > 0) {
                                    if (--pageIndex < 0) {
                                        pageIndex = 2;
                                    }
                                    hudDirty = true;
                                }
                                return;
                            case 36: {
                                boolean wasLocked = locked;
                                MenuScreen.resetListCursor();
                                // counters[3] sets the item count of the dialog: 4 when locked and
                                // 2 otherwise. The scrollCursor call in state 6 has to use the
                                // same numbers.
                                counters[3] = (byte) (wasLocked ? 4 : 2);
                                selectedIndex = 1;
                                secondaryIndex = 5;
                                hudDirty = true;
                                counters[0] = 6;
                            }
                                // fall through
                            case 6:
                                MenuScreen.scrollCursor(locked ? 4 : 2);
                                if ((keysPressed & 0x2000) > 0) {
                                    hudDirty = true;
                                    // On back (0x2000), counters[1] is set to 4, so the cursor
                                    // returns to the menu item that opened this screen.
                                    counters[1] = 4;
                                    counters[0] = 31;
                                    return;
                                }
                                if ((keysPressed & 0x59070) > 0) {
                                    hudDirty = true;
                                    MenuScreen.readByte();
                                    playSound(7);
                                }
                                return;
                            case 30:
                                selectedIndex = -1;
                                secondaryIndex = 5;
                                MenuScreen.resetListCursor();
                                counters[3] = 2;
                                counters[1] = 1;
                                // State 0 is the yes/no confirm. Breaking out, instead of
                                // returning, lets the shared code below handle the cursor and the
                                // confirm key.
                                counters[0] = 0;
                                break;
                            case 60:
                                if (counters[1] + counters[2] == 1) {
                                    counters[0] = 31;
                                    return;
                                }
                                stopAudio();
                                drawFlags ^= 1;
                                return;
                            case 61:
                                if (counters[1] + counters[2] == 1) {
                                    counters[0] = 31;
                                    return;
                                }
                                setNextScene(98, 6);
                                return;
                            case 70:
                                if ((keysPressed & 0x2000) > 0) {
                                    hudDirty = true;
                                    counters[1] = 4;
                                    counters[0] = 31;
                                    return;
                                }
                                if ((keysPressed & 0x41020) > 0) {
                                    GloftGLMH.soundToggled = true;
                                    stopAudio();
                                    drawFlags ^= 1;
                                }
                                return;
                            default:
                                return;
                        }

                        MenuScreen.scrollCursor(scrollValue);

                        if ((keysPressed & 0x41020) > 0) {
                            Actor.targetId = -1;
                            // On confirm, the menu goes to the state stored in counters[8]. For
                            // state 32, the cursor position also decides the sound setting. For
                            // state 36, the first item goes straight back to the menu.
                            counters[0] = counters[8];
                            if (counters[8] == 32) {
                                switch (counters[1]) {
                                    case 0:
                                        soundOn = true;
                                        break;
                                    case 1:
                                        soundOn = false;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            if (counters[8] == 36) {
                                switch (counters[1]) {
                                    case 0:
                                        counters[0] = 31;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            playSound(7);
                        }
                        return;
                    case 2:
                        // The title image is redrawn only when hudDirty is set, so that frames
                        // with nothing new skip the full background redraw.
                        if (hudDirty) {
                            canvasGraphics.drawImage(images[0], 120, 0, Graphics.TOP | Graphics.HCENTER);
                        }

                        switch (counters[0]) {
                            case 0:
                                MenuScreen.drawHeaderBar(canvasGraphics, gameState[0]);
                                break;
                            case 1:
                                MenuScreen.drawItemList(canvasGraphics, stringTable, scrollValue, 22, 23, true);
                                break;
                            case 2:
                                // blinking prompt
                                if (animFrame % 10 > 4) {
                                    canvasGraphics.fillRect(0, 285, 240, 16);
                                    textFont.drawString(canvasGraphics, readStringAt(stringTable, 7), 120, 289, 1);
                                    break;
                                }
                                canvasGraphics.setColor(0);
                                canvasGraphics.fillRect(0, 285, 240, 16);
                                break;
                            case 4: {
                                Graphics g = canvasGraphics;
                                if (hudDirty) {
                                    g.drawImage(images[0], 120, 0, Graphics.TOP | Graphics.HCENTER);
                                    g.setColor(colorSecondary);
                                    g.fillRect(0, 70, 240, 195);
                                    g.setColor(0);
                                    g.drawLine(0, 69, 240, 69);
                                    g.drawLine(0, 265, 240, 265);
                                    drawCenteredText(readUtf8String(stringTable, 28), 75);
                                    textFont.setPage(0);
                                    textFont.drawWrapped(g, readUtf8String(stringTable, infoPage + 64), 120, 167, 240, 3);
                                    textFont.drawWrapped(g, "" + (infoPage + 1) + "/" + "2", 120, 247, 240, 3);
                                }
                                MenuScreen.drawPointer(g, 5, 160, 11, 3, 15766544);
                                MenuScreen.drawPointer(g, 235, 160, 11, 1, 15766544);
                                // Reset every frame while the pages are showing, so no secondary
                                // highlight is drawn over them.
                                secondaryIndex = -1;
                                break;
                            }
                            case 5:
                                MenuScreen.drawDialog(canvasGraphics, locked);
                                break;
                            case 6:
                                MenuScreen.drawOptionRows(canvasGraphics, locked);
                                break;
                            case 10:
                                drawTopText(canvasGraphics);
                                break;
                            case 11:
                                drawBottomText(canvasGraphics);
                                break;
                            case 70:
                                SellaNia.MenuDrawer.drawMenu(canvasGraphics, 0, 80, 240, 160, 30, 90, 16512, 0, true);
                                break;
                            default:
                                break;
                        }

                        MenuScreen.drawHud(canvasGraphics);

                        // the title overlay stays up for three seconds
                        if (soundOn && alive && counters[0] < 4) {
                            if (lastTime < 0L) {
                                lastTime = System.currentTimeMillis();
                            }
                            if (System.currentTimeMillis() - lastTime < 3000L) {
                                drawTitle(canvasGraphics);
                                return;
                            }
                            hudDirty = true;
                            detailMode = true;
                            alive = false;
                        }
                        return;
                    case 3:
                        return;
                    case 8:
                        // The reload happens one step per loadStep value. Step 0 frees and
                        // resets the menu state arrays before the sprite and image are rebuilt.
                        switch (loadStep) {
                            case 0:
                                stopAudio();
                                sprites = new Sprite[1];
                                images = new Image[2];
                                counters = new byte[10];
                                gameState = new int[4];
                                return;
                            case 1:
                                // The font sprite is rebuilt only when its third part is missing,
                                // which avoids reloading it when it is already complete.
                                if (textFont.parts[2] == null) {
                                    textFont.release();
                                    textFont = null;
                                    textFont = buildSprite(32, 7, true);
                                }
                                return;
                            case 2:
                                try {
                                    // If the title image fails to load, images[0] stays null.
                                    // Drawing it later would then fail.
                                    images[0] = Image.createImage(ResourceLoader.openStream("/menutitle.png"));
                                } catch (Exception exception) {
                                }
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            case 4:
                runPhase(sub);
                return;
            case 6:
                handleState(sub);
                return;
            case 8:
                updateState(sub);
                return;
            case 98:
                handleLoading(sub);
                return;
            default:
                return;
        }
    }

    private static void handleLoading(int mode) {
        switch (mode) {
            case 0:
                reset();
                resetCursor();
                // Masking off the sign bit keeps the remainder non-negative, so tipIndex is
                // always in 0..14 and selects one of fifteen strings starting at entry 50.
                tipIndex = (random.nextInt() & Integer.MAX_VALUE) % 15;
                closeStream();
                // The resource is decompressed only to pull out one message, and is then dropped
                // right away to free memory for the load that follows.
                loadingTexts = decompressResource(47, true);
                message = readUtf8String(loadingTexts, tipIndex + 50);
                loadingTexts = null;
                return;
            case 1:
                // Once loading is over, the next scene starts at once, unless finished is set. In
                // that case it waits until one of the confirm keys in mask 262176 is pressed.
                if (loadDone) {
                    if (finished) {
                        if ((keysPressed & 262176) > 0) {
                            setNextScene(nextSub, 0);
                        }
                        return;
                    }
                    setNextScene(nextSub, 0);
                    return;
                }
                if (loadStep >= 0) {
                    // advance loading by up to a third of the steps, within about 500 ms
                    int limit = loadStep + loadSteps / 3;
                    long checkTime = System.currentTimeMillis();
                    long delta = 0L;
                    // The loop stops on whichever comes first: the one-third budget, the end of
                    // loading, or half a second of wall time. This keeps the screen drawing while
                    // resources load.
                    while (loadStep <= limit && loadStep < loadSteps && delta < 500L) {
                        step();
                        // Loading stops a few steps short of the limit so that the final steps,
                        // which finish the load, each run in a frame of their own.
                        if (loadStep > loadSteps - 5) {
                            break;
                        }
                        delta = System.currentTimeMillis() - checkTime;
                        // Some platform clocks can step backwards between reads, so the elapsed
                        // time is taken as an absolute value to keep the 500 ms budget from being
                        // defeated by a negative delta.
                        if (delta < 0L) {
                            delta = -delta;
                        }
                    }
                    return;
                }
                // A negative loadStep means loading has not started yet. Setting it to zero
                // begins it on the next frame.
                loadStep = 0;
                return;
            case 2:
                paintScreen(canvasGraphics);
                return;
            default:
                return;
        }
    }


    /** Puts the camera back at the origin with no request, target or shake pending. */
    private static void resetView() {
        setCamera(0, 0);
        GameCanvas.targetX = 0;
        GameCanvas.targetY = 0;
        GameCanvas.shakeTimer = 0;
    }

    /** Opcode 183: queues event id; the world screen opens its event view on the next frame. */
    private static void applyEvent(int id) {
        GameCanvas.pendingEvent = id;
    }

    /** The title picture of the main menu (menutitle.png), centred on black. */
    private static void drawTitle(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if (images[0] != null) {
            g.drawImage(images[0], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
}
