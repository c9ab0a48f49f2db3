package game3;

import SellaNia.GloftGLMH;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// State machine that drives the loading, main menu and intro screens.
public final class Effect extends AbstractCanvas {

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

                                    codeBytes = readRecord(22, false);
                                    spriteBytesQ = readRecord(23, false);
                                    spriteBytesR = readRecord(24, false);
                                    spriteBytesS = readRecord(25, false);
                                    spriteBytesT = readRecord(26, false);
                                    sfxBytes = readRecord(27, false);
                                    // The last byte of the sound data holds the count limit, read
                                    // as unsigned 0..255. An empty record would throw here, and
                                    // the stage would be retried.
                                    sfxLimit = sfxBytes[sfxBytes.length - 1] & 255;
                                    Sprite.allocEntries(4);

                                    for (int i = 0; i < 4; ++i) {
                                        Sprite.setEntry(i, GameData.table[i]);
                                    }
                                    break;
                                case 2:
                                    focusActor = buildSprite(32, 7, false);
                                    Sprite.data = readRecord(33, false);
                                    secondActor = buildSprite(28, 1, false);
                                    secondActor.enabled = false;
                                    // The updating flag is cleared after each sprite build. This
                                    // appears to undo a flag that building sets, so that new
                                    // actors do not update until the menu runs.
                                    Actor.updating = false;
                                    thirdActor = buildSprite(29, 1, false);
                                    thirdActor.setSlot(0);
                                    Actor.updating = false;
                                    barRenderer = buildSprite(30, 1, false);
                                    break;
                                case 3:
                                    resourceCount = 16;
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
                                    labelData = decompressResource(44, false);
                                    levelData = decompressResource(45, false);
                                    backdrop = decompressResource(46, false);
                                    spriteSheetG = decompressResource(47, false);
                                    slotNameData = decompressResource(48, false);
                                    saveData = decompressResource(49, false);
                                    menuTextData = decompressResource(50, false);
                                    itemData = decompressResource(52, false);
                                    dialogData = decompressResource(53, false);
                                    // The result is thrown away. The call is made only for its
                                    // true flag, which ends this batch of reads.
                                    decompressResource(54, true);
                                    break;
                                default:
                                    resetSave();
                                    // If the first record sync fails, it is tried once more with
                                    // the flag set. The second result is not checked, and the
                                    // scene moves on either way.
                                    if (!syncRecords(false)) {
                                        syncRecords(true);
                                    }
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
                        focusActor.setPage(0);
                        menuReady = false;
                        selectedIndex = -1;
                        secondaryIndex = -1;
                        // Value 31 is the menu's setup state. The first update runs it and then
                        // moves into state 1.
                        counters[0] = 31;
                        gameState[3] = 1;
                        soundOn = GloftGLMH.skipIntro;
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
                                MenuScreen.resetCursor2();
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
                                        playTrack(0);
                                    }
                                }

                                MenuScreen.scrollCursor2();
                                MenuScreen.scrollCursor(scrollValue);
                                // Mask 0x41020 is the set of select/confirm keys. Without one of
                                // them, the menu only scrolls.
                                if ((inputMask & 0x41020) <= 0) {
                                    return;
                                }
                                // The chosen item is the sum of counters[1] and counters[2]. Each
                                // case moves to a sub-screen state. States 30 and up set up a
                                // screen, and then fall into the lower number that handles it.
                                switch (counters[1] + counters[2]) {
                                    case 0:
                                        GloftGLMH.debugMode = true;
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
                                    default:
                                        break;
                                }
                                playTrack(7);
                                return;
                            case 32:
                                if (counters[9] == 0) {
                                    playTrack(0);
                                }
                                selectedIndex = -1;
                                secondaryIndex = -1;
                                MenuScreen.resetCursor2();
                                counters[0] = 2;
                                // fall through
                            case 2:
                                if (inputMask != 0) {
                                    counters[0] = 31;
                                }
                                return;
                            case 34:
                                selectedIndex = 1;
                                secondaryIndex = 2;
                                hudDirty = true;
                                MenuScreen.resetCursor2();
                                difficulty = 0;
                                timer = 0;
                                counters[0] = 4;
                                // fall through
                            case 4:
                                if ((inputMask & 0x2000) > 0) {
                                    counters[0] = 31;
                                }
                                // pages flip on their own after 80 frames
                                if (timer >= 80) {
                                    difficulty++;
                                    timer = 0;
                                    // difficulty only takes the values 0 and 1, wrapping at both
                                    // ends. The drawer shows it as "n/2" and reads string 64 +
                                    // difficulty.
                                    if (difficulty > 1) {
                                        difficulty = 0;
                                    }
                                    hudDirty = true;
                                }
                                if ((inputMask & 0x10040) > 0) {
                                    difficulty++;
                                    timer = 0;
                                    if (difficulty > 1) {
                                        difficulty = 0;
                                    }
                                    hudDirty = true;
                                }
                                if ((inputMask & 0x8010) > 0) {
                                    difficulty--;
                                    timer = 0;
                                    if (difficulty < 0) {
                                        difficulty = 1;
                                    }
                                    hudDirty = true;
                                }
                                timer++;
                                return;
                            case 35:
                                selectedIndex = 1;
                                secondaryIndex = 2;
                                hudDirty = true;
                                MenuScreen.resetCursor2();
                                counters[0] = 5;
                                // fall through
                            case 5:
                                if ((inputMask & 0x2000) > 0) {
                                    counters[0] = 31;
                                }
                                if ((inputMask & 0x51060) > 0) {
                                    // maxEnemies cycles through 0..2 in both directions.
                                    if (++maxEnemies > 2) {
                                        maxEnemies = 0;
                                    }
                                    hudDirty = true;
                                }
                                if ((inputMask & 0x8010) > 0) {
                                    if (--maxEnemies < 0) {
                                        maxEnemies = 2;
                                    }
                                    hudDirty = true;
                                }
                                return;
                            case 36: {
                                boolean wasLocked = locked;
                                MenuScreen.resetCursor2();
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
                                if ((inputMask & 0x2000) > 0) {
                                    hudDirty = true;
                                    // On back (0x2000), counters[1] is set to 4, so the cursor
                                    // returns to the menu item that opened this screen.
                                    counters[1] = 4;
                                    counters[0] = 31;
                                    return;
                                }
                                if ((inputMask & 0x59070) > 0) {
                                    hudDirty = true;
                                    MenuScreen.readByte();
                                    playTrack(7);
                                }
                                return;
                            case 30:
                                selectedIndex = -1;
                                secondaryIndex = 5;
                                MenuScreen.resetCursor2();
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
                                if ((inputMask & 0x2000) > 0) {
                                    hudDirty = true;
                                    counters[1] = 4;
                                    counters[0] = 31;
                                    return;
                                }
                                if ((inputMask & 0x41020) > 0) {
                                    GloftGLMH.debugMode = true;
                                    stopAudio();
                                    drawFlags ^= 1;
                                }
                                return;
                            default:
                                return;
                        }

                        MenuScreen.scrollCursor(scrollValue);

                        if ((inputMask & 0x41020) > 0) {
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
                            playTrack(7);
                        }
                        return;
                    case 2:
                        // The title image is redrawn only when hudDirty is set, so that frames
                        // with nothing new skip the full background redraw.
                        if (hudDirty) {
                            canvasGraphics.drawImage(images[0], 120, 0, 17);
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
                                    focusActor.drawString(canvasGraphics, readStringAt(stringTable, 7), 120, 289, 1);
                                    break;
                                }
                                canvasGraphics.setColor(0);
                                canvasGraphics.fillRect(0, 285, 240, 16);
                                break;
                            case 4: {
                                Graphics g = canvasGraphics;
                                if (hudDirty) {
                                    g.drawImage(images[0], 120, 0, 17);
                                    g.setColor(colorSecondary);
                                    g.fillRect(0, 70, 240, 195);
                                    g.setColor(0);
                                    g.drawLine(0, 69, 240, 69);
                                    g.drawLine(0, 265, 240, 265);
                                    drawCenteredText(readUtf8String(stringTable, 28), 75);
                                    focusActor.setPage(0);
                                    focusActor.drawWrapped(g, readUtf8String(stringTable, difficulty + 64), 120, 167, 240, 3);
                                    focusActor.drawWrapped(g, "" + (difficulty + 1) + "/" + "2", 120, 247, 240, 3);
                                }
                                MenuScreen.drawSkewLine(g, 5, 160, 11, 3, 15766544);
                                MenuScreen.drawSkewLine(g, 235, 160, 11, 1, 15766544);
                                // Reset every frame while the pages are showing, so no secondary
                                // highlight is drawn over them.
                                secondaryIndex = -1;
                                break;
                            }
                            case 5:
                                MenuScreen.drawDialog(canvasGraphics, locked);
                                break;
                            case 6:
                                MenuScreen.drawConfirm(canvasGraphics, locked);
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
                        // The reload happens one step per pauseCounter value. Step 0 frees and
                        // resets the menu state arrays before the sprite and image are rebuilt.
                        switch (pauseCounter) {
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
                                if (focusActor.parts[2] == null) {
                                    focusActor.release();
                                    focusActor = null;
                                    focusActor = buildSprite(32, 7, true);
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
                drawScrollBar(sub);
                return;
            default:
                return;
        }
    }

    private static void drawScrollBar(int mode) {
        switch (mode) {
            case 0:
                reset();
                resetCursor();
                // Masking off the sign bit keeps the remainder non-negative, so titleIndex is
                // always in 0..14 and selects one of fifteen strings starting at entry 50.
                titleIndex = (random.nextInt() & Integer.MAX_VALUE) % 15;
                closeStream();
                // The resource is decompressed only to pull out one message, and is then dropped
                // right away to free memory for the load that follows.
                spriteSheetG = decompressResource(47, true);
                message = readUtf8String(spriteSheetG, titleIndex + 50);
                spriteSheetG = null;
                return;
            case 1:
                // Once loading is over, the next scene starts at once, unless finished is set. In
                // that case it waits until one of the confirm keys in mask 262176 is pressed.
                if (gameOver) {
                    if (finished) {
                        if ((inputMask & 262176) > 0) {
                            setNextScene(nextSub, 0);
                        }
                        return;
                    }
                    setNextScene(nextSub, 0);
                    return;
                }
                if (pauseCounter >= 0) {
                    // advance loading by up to a third of the steps, within about 500 ms
                    int limit = pauseCounter + pauseLimit / 3;
                    long checkTime = System.currentTimeMillis();
                    long delta = 0L;
                    // The loop stops on whichever comes first: the one-third budget, the end of
                    // loading, or half a second of wall time. This keeps the screen drawing while
                    // resources load.
                    while (pauseCounter <= limit && pauseCounter < pauseLimit && delta < 500L) {
                        step();
                        // Loading stops a few steps short of the limit so that the final steps,
                        // which finish the load, each run in a frame of their own.
                        if (pauseCounter > pauseLimit - 5) {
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
                // A negative pauseCounter means loading has not started yet. Setting it to zero
                // begins it on the next frame.
                pauseCounter = 0;
                return;
            case 2:
                paintScreen(canvasGraphics);
                return;
            default:
                return;
        }
    }
}
