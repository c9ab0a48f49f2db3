package game4;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that runs the game loop and keeps all per-mode game state in static fields, so only one
 * game can be active at a time.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static Game game;
    public static GameCanvas instance;
    public static Thread thread;
    public static Graphics graphics;
    public static boolean running = true;
    private static long lastFrameTime;
    public static int tick;
    private static int[] rowOffsets;
    private static int[] columnOffsets;
    private static int loadStep;
    private static byte[][][] levelData;
    private static int boardSize;
    private static SpriteSheet backgroundSheet;
    private static Image backgroundImage;
    private static int selectedIndex;
    public static boolean needsRedraw;
    private static int bonusTimer;
    private static int targetScore;
    public static int gameMode;
    private static int lastScore;
    private static int lastLives;
    public static int level;
    public static boolean paused;
    public static boolean gameOver;
    private static int elapsedFrames;
    public static int gameState;
    private static boolean soundOn;
    private static boolean vibrationOn;
    private static int waveIndex;
    private static boolean firstRun = true;
    private static boolean ready = false;
    private static int[] scores;
    public static int highScore;
    public static int trackLength;
    public static int distance;
    public static int bonusPoints;
    static Lane[] lanes = new Lane[5];
    public static int totalScore;

    // Event rules: each rule fires its event once the state and frame masks match.
    private static int[] ruleEvents = new int[50];
    private static int[] ruleFlags = new int[50];
    private static int[] ruleSetMask = new int[50];
    private static int[] ruleClearMask = new int[50];
    private static int[] ruleMaskA = new int[50];
    private static int[] ruleMaskB = new int[50];
    private static int[] activeRules = new int[50];
    private static int activeRuleCount;
    private static int stateFlags;
    private static int frameMaskA;
    private static int frameMaskB;

    private static int hudX;
    private static int hudY;
    private static Sprite levelSprite;
    private static int energy;
    private static byte[] levelFlags = new byte[21];
    public static int bonusCount;
    private static int specialCount;
    private static Sprite specialButton;
    private static int specialX;
    private static int specialY;
    private static Sprite statusSprite;
    private static int statusFrame;
    private static int statusX;
    private static int statusY;
    private static Sprite messageSprite;
    private static int messageX;
    private static int messageY;
    private static Sprite hudSprite;
    private static int hudSpriteX;
    private static int hudSpriteY;
    private static int energyThreshold = msToFrames(6000);
    private static int[] touchX = new int[2];
    private static int[] touchY = new int[2];
    private static int[] dragX = new int[2];
    private static int[] dragY = new int[2];
    private static int[] touchState = new int[2];

    // Popup images: slide in, hold, slide out.
    private static int popupCount;
    private static short[] popupOrder = new short[9];
    private static Image[] popupImages = new Image[9];
    private static short[] popupInDx = new short[9];
    private static short[] popupInDy = new short[9];
    private static short[] popupInTime = new short[9];
    private static short[] popupX = new short[9];
    private static short[] popupY = new short[9];
    private static short[] popupHoldTime = new short[9];
    private static byte[] popupHoldStyle = new byte[9];
    private static short[] popupOutDx = new short[9];
    private static short[] popupOutDy = new short[9];
    private static short[] popupOutTime = new short[9];
    private static byte[] popupOutStyle = new byte[9];
    private static short[] popupLeft = new short[9];
    private static short[] popupTop = new short[9];
    private static short[] popupWidth = new short[9];
    private static short[] popupHeight = new short[9];
    private static short[] popupPrevLeft = new short[9];
    private static short[] popupPrevTop = new short[9];
    private static short[] popupPrevWidth = new short[9];
    private static short[] popupPrevHeight = new short[9];
    private static byte[] popupPhase = new byte[9];
    private static byte[] popupStyle = new byte[9];
    private static short[] popupTimer = new short[9];
    private static short[] popupCenterX = new short[9];
    private static short[] popupCenterY = new short[9];
    private static boolean[] popupDirty = new boolean[9];
    private static boolean[] popupDone = new boolean[9];
    private static boolean[] popupFinishing = new boolean[9];
    private static int[] popupEndEvent = new int[9];

    private static boolean countDown;
    private static int progressPercent;
    private static int pendingBonus;
    private static short[] comboThresholds;
    private static int bestStreak;
    static int[] levelParams = new int[10];
    private static Image[] messageImages = new Image[18];
    private static SpriteSheet markerSheet;

    // Carrier that flies in, drops an actor into a slot and flies off.
    private static Sprite carrierSprite;
    private static Sprite carriedSprite;
    private static int carrierState;
    private static int carrierTimer;
    private static int carrierDuration;
    private static int carrierX;
    private static int carrierY;
    private static int carrierAnchorX;
    private static int carrierAnchorY;
    private static int carrierEdgeX;
    private static int carrierEdgeY;
    private static Actor carrierTarget;
    private static int carrierSlot;
    private static int carrierType;
    private static boolean carrierFromRight;
    private static int queuedCarriers;

    // Boss of mode 1.
    private static Sprite bossSprite;
    private static int bossState;
    private static int previousBossState;
    private static int bossX;
    private static int bossY;
    private static int attackState;
    private static int targetLane;
    private static int attackChance;
    private static int livesLeft;
    private static int difficulty;
    private static int idleFrames;
    private static int pathStep;
    private static int pathSteps;
    private static int pathFrom;
    private static int pathTo;
    private static boolean targetLocked;
    private static int targetsLeft;
    private static int stateTimer;
    private static int actionTimer;
    private static int stateAfterTimer;
    private static int resumeState;
    private static int stateBeforeStun;
    private static int[] waypointX = new int[16];
    private static int[] waypointY = new int[16];
    private static int[] stunDurations = new int[3];
    private static int respawnDelay;
    private static int laneCount;
    private static int[] spawnX = new int[3];
    private static int[] spawnY = new int[3];
    private static int[] respawnTimers = new int[3];
    private static int spawnIndex;
    private static int spawnCount;
    private static int typeBase;
    private static int typeRange;
    private static int scatterMin;
    private static int scatterMax;
    private static boolean enraged;
    private static boolean enragedAfter;
    private static boolean holdPose;
    private static Sprite[] pickupSprites = new Sprite[3];
    private static int hitHalfWidth;
    private static int hitHalfHeight;
    private static byte[] waveLengths;
    private static byte[] goalScores;
    private static int stageNumber;
    public static int stageScore;
    private static int resetFrames;

    /**
     * Advances one frame. The mode-specific block runs first, then actors, the carrier, combo
     * popups, event rules, the clock, effects and popups, then the sliding panel. Later steps read
     * flags that earlier steps set in the same frame, such as Actor.justCaught and pending events.
     */
    private static void updateFrame() {
        if (gameMode == 1) {
            if (!paused && livesLeft <= 0) {
                fireEvent(52);
                bossState = 9;
            } else if (!paused && targetsLeft <= 0) {
                fireEvent(53);
                bossState = 10;
            }
            // entered is true only on the first frame after a state change. The attack states use
            // it to trigger their one-time effect.
            boolean entered = previousBossState != bossState;
            previousBossState = bossState;
            switch (bossState) {
                case 0:
                    setAnimation(bossSprite, enraged ? 11 : 0);
                    bossX = waypointX[pathFrom];
                    bossY = waypointY[pathFrom];
                    // The boss idles at the start waypoint for idleFrames plus one frame before it
                    // begins moving along the path.
                    if (idleFrames-- <= 0) {
                        bossState = 1;
                    }
                    break;
                case 1: {
                    setAnimation(bossSprite, enraged ? 12 : 1);
                    if (!targetLocked && !Actor.frozen) {
                        Actor target = null;
                        for (int lane = 0; lane < laneCount; lane++) {
                            Actor leader = lanes[lane].leader;
                            // The last lane whose leader is within 3 columns of the boss wins.
                            // targetLocked keeps a target from being picked again until it is
                            // released.
                            if (leader != null && leader.column >= bossX - 3 && leader.column <= bossX + 3) {
                                target = leader;
                                targetLane = leader.laneIndex;
                            }
                        }
                        if (target != null) {
                            targetLocked = true;
                            // Attacks fire when attackChance is at least the roll. With
                            // attackChance 0, an attack happens only when random(100) returns 0.
                            if (attackChance >= random(100)) {
                                resumeState = bossState;
                                actionTimer = 12;
                                bossState = attackState;
                            }
                        }
                    }
                    if (pathStep >= pathSteps) {
                        nextWaypoint();
                        break;
                    }
                    // Linear interpolation between waypoints: at step 5 of 10 the boss is halfway
                    // between pathFrom and pathTo.
                    bossX = (waypointX[pathTo] - waypointX[pathFrom]) * pathStep / pathSteps + waypointX[pathFrom];
                    bossY = (waypointY[pathTo] - waypointY[pathFrom]) * pathStep / pathSteps + waypointY[pathFrom];
                    pathStep++;
                    break;
                }
                case 2:
                    if (!holdPose) {
                        setAnimation(bossSprite, 7);
                    }
                    // The post-decrement makes the wait last stateTimer plus two frames before the
                    // state changes.
                    if (stateTimer-- < 0) {
                        enraged = enragedAfter;
                        bossState = stateAfterTimer;
                        holdPose = false;
                    }
                    break;
                case 3:
                    setAnimation(bossSprite, 2);
                    if (entered) {
                        lanes[targetLane].marked = true;
                    }
                    if (actionTimer-- < 0) {
                        bossState = resumeState;
                    }
                    break;
                case 4:
                    setAnimation(bossSprite, 3);
                    if (entered) {
                        fireEvent(30);
                        break;
                    }
                    if (isEventPending(31)) {
                        bossState = resumeState;
                    }
                    break;
                case 5:
                    setAnimation(bossSprite, 4);
                    if (entered) {
                        int remaining = randomRange(scatterMin, scatterMax);
                        while (remaining-- > 0) {
                            // Actors are picked at random with repeats allowed, so one actor can
                            // be rescattered and fewer distinct actors may change.
                            Actor actor = Actor.all[random(Actor.count)];
                            if (actor != null) {
                                actor.previousType = actor.type;
                                actor.type = pickType(typeBase, random(typeRange) + 1);
                                // remaining << 2 staggers each scattered actor by 4 more units.
                                actor.scatter(remaining << 2);
                            }
                        }
                    }
                    if (actionTimer-- < 0) {
                        bossState = resumeState;
                    }
                    break;
                case 6:
                    setAnimation(bossSprite, 4);
                    if (entered) {
                        Lane lane = lanes[targetLane];
                        // Between 2 and lane.size of the front members of the lane are re-typed.
                        int affected = randomRange(2, lane.size);
                        for (int m = 0; m < affected; m++) {
                            Actor actor = lane.members[m];
                            if (actor != null) {
                                actor.previousType = actor.type;
                                actor.type = pickType(typeBase, random(typeRange) + 1);
                                actor.scatter(m << 2);
                            }
                        }
                    }
                    if (actionTimer-- < 0) {
                        bossState = resumeState;
                    }
                    break;
                case 7:
                    setAnimation(bossSprite, 5);
                    if (entered) {
                        fireEvent(46);
                    }
                    if (actionTimer-- < 0) {
                        bossState = resumeState;
                    }
                    break;
                case 8:
                    // stunned by a pickup
                    setAnimation(bossSprite, 13);
                    if (stateTimer-- < 0) {
                        enraged = enragedAfter;
                        bossState = stateBeforeStun;
                    }
                    break;
                case 9:
                    setAnimation(bossSprite, 10);
                    break;
                case 10:
                    setAnimation(bossSprite, 9);
                    break;
                default:
                    break;
            }
            setPosition(bossSprite, bossX, bossY);
            if (!paused && bossState != 9) {
                for (int lane = 0; lane < laneCount; lane++) {
                    // A timer of 0 means idle. A dead lane starts its countdown, and when the
                    // countdown reaches 0 the next spawn point in rotation spawns an enemy with
                    // coordinates in 16.16 fixed point.
                    if (respawnTimers[lane] == 0) {
                        if (!lanes[lane].alive) {
                            respawnTimers[lane] = respawnDelay;
                        }
                    } else if (respawnTimers[lane] > 0) {
                        respawnTimers[lane]--;
                        if (respawnTimers[lane] == 0) {
                            spawnIndex = (spawnIndex + 1) % spawnCount;
                            spawnEnemy(spawnIndex, lane, spawnX[lane] << 16, spawnY[lane] << 16);
                        }
                    }
                    Sprite pickup = pickupSprites[lane];
                    // The stun check is skipped while the boss is already stunned, so its stored
                    // return state is not overwritten with 8.
                    if (pickup != null && pickup.state == 5 && (pickup.flags & 8) == 0 && bossState != 8) {
                        short top = pickup.y;
                        int bottom = top + pickup.height;
                        int minY = bossY - hitHalfHeight;
                        int maxY = bossY + hitHalfHeight;
                        // Overlap counts only when a pickup edge lies strictly inside the boss
                        // box. A pickup that fully covers the box on an axis does not register.
                        if (top > minY && top < maxY || bottom > minY && bottom < maxY) {
                            short left = pickup.x;
                            int right = left + pickup.width;
                            int minX = bossX - hitHalfWidth;
                            int maxX = bossX + hitHalfWidth;
                            if (left > minX && left < maxX || right > minX && right < maxX) {
                                pickupSprites[lane] = null;
                                stateTimer = stunDurations[difficulty];
                                stateBeforeStun = bossState;
                                bossState = 8;
                            }
                        }
                    }
                }
            }
        }
        if (gameMode == 2 && !paused) {
            if (resetFrames > 0) {
                resetStage();
                resetFrames--;
                fragmentCount = 0;
                layoutStage();
                for (int n = 10; n >= 0; n--) {
                    setSequence(fragmentSprites[n], fragmentFrames[n], 2);
                    setPosition(fragmentSprites[n], hudX + 30, hudY + 2 - 26);
                    setVisible(fragmentSprites[n], false);
                    fragmentSteps[n] = 0;
                }
                // Even stages wait 9 frames longer before the burst.
                burstDelay = 13 + ((stageNumber & 1) != 0 ? 0 : 9);
            }
            // The message plays on the catch just before the wave length. The wave is cleared once
            // the wave length is reached, or once there are 11 actors.
            if (Actor.justCaught && Actor.caughtCount == waveLengths[stageIndex] - 1) {
                playAnimation(messageSprite, 10, 2, true, -1, -1, 0);
                messageTimer = 24;
                finishWave();
            } else if (Actor.caughtCount >= waveLengths[stageIndex] || Actor.count == 11 && !waveCleared) {
                bonusTimer = 0;
                waveCleared = true;
                clearTicks = 0;
                setVisible(levelSprite, false);
                playAnimation(messageSprite, 8, 1, true, 0, 2, 0);
                Actor.caughtCount = 0;
            }
            if (stageScore >= goalScores[stageIndex]) {
                startStage(++stageCounter);
                short popup = showPopup(messageImages[5], 0, 120, 160, 2000, 2);
                setPopupMotion(popup, 0, 0, 0, 0, 1, 0, 0, 500);
                // 11 / waveLength + 1: a wave length of 4 gives a bonus of 3. waveLengths entries
                // must not be 0.
                waveBonus = 11 / waveLengths[stageIndex] + 1;
            }
            for (int n = 0; n < fragmentCount; n++) {
                byte step = fragmentSteps[n];
                if (step < 3) {
                    // Each fragment has 3 steps, each with an (x, y) pair, so it uses 6 offsets.
                    int offset = n * 6 + (step << 1);
                    setVisible(fragmentSprites[n], true);
                    Sprite fragment = fragmentSprites[n];
                    short moveX = fragmentOffsets[offset];
                    short moveY = fragmentOffsets[offset + 1];
                    if (fragment != null) {
                        fragment.offsetX += moveX;
                        fragment.offsetY += moveY;
                    }
                    fragmentSteps[n]++;
                }
            }
            // goalScores entries must not be 0, or this divides by zero.
            progressPercent = stageScore * 100 / goalScores[stageIndex];
        }
        if (gameMode == 3 && !paused) {
            if (scrollSprite == null) {
                scrollSprite = createSprite(scrollSheet, 0, 120, 320, 0, 3, 2, false);
            }
            if (Actor.lost && gameState != 4) {
                fireEvent(52);
            }
            // The scroll advances only once every actor has stopped, and then the held actors are
            // released.
            if (scrollPending && !Actor.anyMoving() && !paused) {
                scrollY -= scrollStep;
                scrollPending = false;
                Actor.released = true;
            }
            if (Actor.justCaught && Actor.caughtCount == levelParams[8] - 2) {
                playEffect(24, 1);
            }
            if (Actor.justCaught && Actor.caughtCount == levelParams[8] - 1) {
                playEffect(36, 1);
            }
            if (Actor.caughtCount >= levelParams[8]) {
                scrollPending = true;
                Actor.caughtCount = 0;
                shakeTimer = 0;
            }
            // trackLength must not be 0. distance starts at 11, which is 0 percent.
            progressPercent = (distance - 11) * 100 / trackLength;
            selectedIndex = -1;
            int y = scrollY;
            if (shakeTimer > 0) {
                // Shake alternates the offset sign each frame.
                y += (shakeTimer & 1) == 0 ? shakeAmount : -shakeAmount;
                shakeTimer--;
            }
            hudY = y;
            hudSpriteY = y;
            messageY = y;
            statusY = y;
            specialY = y;
            setPosition(scrollSprite, 120, y);
            // A redraw is requested only when the scrolled y actually changes.
            needsRedraw |= y != lastScrollY;
            lastScrollY = y;
        }
        if (gameMode == 4 && elapsedFrames != 0) {
            if (elapsedFrames == 1) {
                for (int n = 0; n < walkerCount; n++) {
                    walkerSprites[n] = createSprite(markerSheet, 0, 0, 0, 0, 2, 1, false);
                    setFrameIndex(walkerSprites[n], 0, 1);
                    walkerIcons[n] = createSprite(loadSheet(70, true, 0), 0, 0, 0, 0, 3, 2, true);
                }
            }
            for (int n = 0; n < walkerCount; n++) {
                if (walkerPath[n] < 0) {
                    // walkerScript is read as pairs of path and icon frame and wraps at
                    // walkerScriptLength. An icon frame below 0 hides the icon.
                    walkerPath[n] = walkerScript[walkerScriptPos++];
                    walkerIconFrame[n] = walkerScript[walkerScriptPos++];
                    if (walkerIconFrame[n] >= 0) {
                        setSequence(walkerIcons[n], walkerIconFrame[n], 2);
                    }
                    walkerScriptPos %= walkerScriptLength;
                    walkerStep[n] = 0;
                    walkerTick[n] = 1;
                }
                byte[] path = pathWaypoints[walkerPath[n]];
                byte from = path[walkerStep[n]];
                // The next waypoint wraps to the start of the path.
                byte to = path[(walkerStep[n] + 1) % pathLengths[walkerPath[n]]];
                byte duration = pathDurations[walkerPath[n]][walkerStep[n]];
                walkerFacingRight[n] = waypointX[from] < waypointX[to];
                setFrameIndex(walkerSprites[n], walkerFacingRight[n] ? 1 : 0, 1);
                // A step with duration 0 leaves the walker where it was.
                if (duration > 0) {
                    walkerX[n] = waypointX[from] + (waypointX[to] - waypointX[from]) * walkerTick[n] / duration;
                    walkerY[n] = waypointY[from] + (waypointY[to] - waypointY[from]) * walkerTick[n] / duration;
                }
                setPosition(walkerSprites[n], walkerX[n], walkerY[n]);
                setPosition(walkerIcons[n], walkerX[n], walkerY[n]);
                setVisible(walkerIcons[n], walkerIconFrame[n] >= 0);
                walkerTick[n]++;
                if (walkerTick[n] > duration) {
                    walkerStep[n]++;
                    walkerTick[n] = 1;
                    if (walkerStep[n] >= pathLengths[walkerPath[n]]) {
                        walkerPath[n] = -1;
                    }
                }
            }
        }
        if (gameMode == 5) {
            // 16.16 fixed point: rows wrap around the screen centre
            int wrapLeft = 7864320 - wrapHalfWidth;
            int wrapRight = 7864320 + wrapHalfWidth;
            int visibleLeft = -(rowWidth >> 1);
            int visibleRight = 15728640 + (rowWidth >> 1);
            for (int n = 0; n < spawnCount; n++) {
                int x = rowX[n] + rowSpeed;
                if (x > wrapRight) {
                    x = 7864320 - wrapHalfWidth;
                } else if (x < wrapLeft) {
                    x = 7864320 + wrapHalfWidth;
                }
                rowX[n] = x;
                Lane lane = lanes[n];
                if (lane.size == 0) {
                    // An empty row respawns only while its position is off screen, so new enemies
                    // never pop in visibly.
                    if (!paused && (x < visibleLeft || x > visibleRight)) {
                        spawnEnemy(n, n, x, rowY[n]);
                    }
                } else {
                    lane.leader.x = x;
                }
            }
            if (carrierDelay == 0) {
                int y = randomRange(64, 256);
                // The parity of the random y picks the side the carrier enters from.
                boolean fromRight = (y & 1) == 0;
                if (carrierState == 0) {
                    carrierState = 4;
                    carrierFromRight = fromRight;
                    carrierTimer = carrierDuration = msToFrames(3000);
                    carrierEdgeX = !carrierFromRight ? -25 : 265;
                    carrierAnchorX = carrierFromRight ? -25 : 265;
                    carrierAnchorY = y;
                    carrierEdgeY = y;
                    setSequence(carrierSprite, carrierFromRight ? 1 : 0, 2);
                    setPosition(carrierSprite, carrierEdgeX, carrierEdgeY);
                    setVisible(carrierSprite, true);
                }
            } else if (carrierDelay < 0) {
                // A negative delay draws a new random delay. Reaching exactly 0 launches a carrier
                // only when none is flying, and the delay keeps counting below 0 afterwards.
                carrierDelay = randomRange(carrierDelayMin, carrierDelayMax);
            }
            carrierDelay--;
        }
        if (gameMode == 6) {
            if (!paused && waveIndex != 0) {
                if (activeUnitCount() == 0) {
                    spawnUnit(freeSlot(), unitStart);
                }
                for (int n = unitStart; n < unitEnd; n++) {
                    int slot;
                    // A unit spawns on the exact frame listed for it, and only if a slot is free.
                    // A missed frame is not retried.
                    if (unitSpawnFrames[n] == elapsedFrames && (slot = freeSlot()) >= 0) {
                        spawnUnit(slot, n);
                    }
                }
                if (targetsLeft <= 0) {
                    fireEvent(53);
                }
            }
            updateWave(waveIndex);
        }
        if (!paused) {
            if (specialCount > 0 && hasInput()) {
                playAnimation(specialButton, 8, 2, true, 0, 2, 0);
            }
            if (Actor.justCaught) {
                int combo = Actor.comboLength;
                int streak = Actor.streak;
                if (combo >= 2) {
                    int frame;
                    if (combo >= 4) {
                        frame = 10;
                    } else if (combo >= 3) {
                        frame = 9;
                    } else {
                        frame = 8;
                    }
                    playAnimation(statusSprite, frame, 1, true, statusFrame, 2, 0);
                } else if (Actor.dropped == 0 && streak >= 4) {
                    int frame;
                    if (streak >= 6) {
                        frame = 6;
                    } else if (streak >= 5) {
                        frame = 5;
                    } else {
                        frame = 4;
                    }
                    playAnimation(statusSprite, frame, 1, true, statusFrame, 2, 0);
                }
            }
            int face;
            if (Actor.dropped > 0) {
                face = 3;
            } else if (energy > energyThreshold) {
                face = 1;
            } else {
                face = 2;
            }
            if (face != statusFrame) {
                statusFrame = face;
                // Resetting the timer restarts the face animation on the new frame.
                statusSprite.timer = 1;
                setFrameIndex(statusSprite, statusFrame, 2);
            }
            setPosition(specialButton, specialX, specialY);
            setPosition(statusSprite, statusX, statusY);
            setPosition(messageSprite, messageX, messageY);
            setPosition(hudSprite, hudSpriteX, hudSpriteY);
        }
        Actor.updateAll();
        Actor.cleanup();
        if (isEventPending(30)) {
            launchCarrier();
        }
        if (carrierState == 0 && queuedCarriers > 0) {
            queuedCarriers--;
            launchCarrier();
        }
        if (carrierState != 0) {
            int elapsed = 0;
            if (carrierState == 1) {
                // The carrier homes in on the slot only while the target is stopped and the slot
                // is still empty. Otherwise the drop is cancelled.
                if (carrierTarget.motion < 0 && carrierTarget.slots[carrierSlot] == null) {
                    // Slot offsets are applied in 16.16 fixed point before shifting down to
                    // pixels. For example, column 1 and row 0 add 1245184, which is 19 pixels.
                    carrierAnchorX = carrierTarget.x + Actor.slotColumn(carrierSlot) * 1245184 + Actor.slotRow(carrierSlot) * 655360 >> 16;
                    int baseY = carrierTarget.y;
                    Actor.slotColumn(carrierSlot);
                    carrierAnchorY = baseY + Actor.slotRow(carrierSlot) * -1114112 >> 16;
                    elapsed = carrierTimer;
                } else {
                    cancelCarrier();
                }
            }
            if (carrierState == 3 || carrierState == 4) {
                elapsed = carrierDuration - carrierTimer;
            }
            // The progress argument falls from 256 to 0 as elapsed grows from 0 to
            // carrierDuration. t is 65536 minus the eased value, so a carrierDuration of 0 here
            // would divide by zero.
            int t = 65536 - ease(256 - (elapsed << 8) / carrierDuration);
            carrierX = carrierAnchorX - ((carrierAnchorX - carrierEdgeX) * t >> 16);
            carrierY = carrierAnchorY - ((carrierAnchorY - carrierEdgeY) * t >> 16);
            setPosition(carrierSprite, carrierX, carrierY);
            setPosition(carriedSprite, carrierX, carrierY);
            if (--carrierTimer <= 0) {
                switch (carrierState) {
                    case 1:
                        carrierState = 2;
                        carrierDuration = 3;
                        carrierTimer = 3;
                        break;
                    case 2: {
                        carrierState = 3;
                        carrierEdgeX = !carrierFromRight ? -25 : 265;
                        carrierEdgeY = 160;
                        int distanceX = carrierX - carrierEdgeX;
                        // The fly-off duration is the horizontal distance divided by 6, so the
                        // carrier moves about 6 pixels per frame. For example, a carrier at x 145
                        // heading to 265 takes 20 frames.
                        carrierTimer = carrierDuration = (distanceX < 0 ? -distanceX : distanceX) / 6;
                        // The dropped actor is created and attached only at the moment the carrier
                        // releases it, and the carried sprite is hidden at the same time.
                        Actor carried = Actor.obtain();
                        carried.type = carrierType;
                        attachActor(carried, carrierTarget, carrierSlot);
                        setVisible(carriedSprite, false);
                        break;
                    }
                    case 3:
                    case 4:
                        setVisible(carrierSprite, false);
                        // Events 31 and 43 report that the carrier has finished. Boss state 4
                        // waits for event 31 before resuming.
                        carrierState = 0;
                        carrierTarget = null;
                        fireEvent(31);
                        fireEvent(43);
                        break;
                    default:
                        break;
                }
            }
        }
        if (isEventPending(38)) {
            pendingBonus = 0;
        }
        if (isEventPending(33) && !paused && gameState != 4 && (Actor.comboLength >= 2 || panelSliding && !panelShown)) {
            int imageIndex;
            if (panelSliding && !panelShown) {
                panelShown = true;
                imageIndex = 17;
            } else {
                int tier;
                // tier counts how many combo thresholds are met, so image indices start at 5.
                for (tier = 0; tier < comboThresholds.length && Actor.comboLength >= comboThresholds[tier]; tier++) {}
                imageIndex = tier + 6 - 1;
            }
            int x = Actor.boundsLeft + Actor.boundsRight >> 1;
            Image image = messageImages[imageIndex];
            int width = image.getWidth();
            int left = x - (width >> 1);
            int right = left + width;
            // keep the popup inside the screen
            if (left < 2) {
                x += 2 - left;
            } else if (right > 238) {
                x -= right - 238;
            }
            int y = Actor.boundsTop + Actor.boundsBottom >> 1;
            short popup = showPopup(messageImages[imageIndex], 0, x, y, 500, 3);
            setPopupMotion(popup, 0, 0, 0, 100, 1, 0, -20, 500);
        }
        frameMaskA = 0;
        frameMaskB = 0;
        updateStateFlags();
        int ruleIndex = 0;
        // Event rules run against stateFlags, which is refreshed after every firing. A rule may
        // therefore enable a later rule in the same pass.
        while (ruleIndex < activeRuleCount) {
            int rule = activeRules[ruleIndex];
            int flags = ruleFlags[rule];
            int setMask = ruleSetMask[rule];
            int clearMask = ruleClearMask[rule];
            int maskA = ruleMaskA[rule];
            int maskB = ruleMaskB[rule];
            if ((stateFlags & setMask) == setMask && (~stateFlags & clearMask) == clearMask && (frameMaskA & maskA) == maskA && (frameMaskB & maskB) == maskB) {
                fireEvent(ruleEvents[rule]);
                if ((flags & 1) != 0) {
                    // one-shot rule: move it past the active ones
                    if (ruleIndex < activeRuleCount) {
                        activeRuleCount--;
                        int last = activeRules[activeRuleCount];
                        activeRules[activeRuleCount] = activeRules[ruleIndex];
                        activeRules[ruleIndex] = last;
                    }
                } else {
                    ruleIndex++;
                }
                updateStateFlags();
                continue;
            }
            ruleIndex++;
        }
        if (!paused) {
            applyBonus(pendingBonus);
            // The clock shows seconds, assuming 13 frames per second. In countdown mode it shows
            // the time left from levelParams[6].
            setClock((countDown ? levelParams[6] - elapsedFrames : elapsedFrames) / 13);
        }
        updateEffects();
        if (isEventPending(32)) {
            // In scroll mode the popup follows the scrolled view.
            int y = gameMode != 3 ? 252 : scrollY - 320 + 252;
            short popup = showPopup(messageImages[2], 0, 50, y, 2000, 2);
            setPopupMotion(popup, 0, 0, 0, 0, 1, 0, 0, 500);
        }
        int p = 0;
        // When a popup finishes, its end event fires and it is swapped to the end of popupOrder. p
        // is not advanced, so the popup swapped into place is checked as well.
        while (p < popupCount) {
            if (popupDone[popupOrder[p]]) {
                fireEvent(popupEndEvent[popupOrder[p]]);
                popupCount--;
                short id = popupOrder[p];
                popupOrder[p] = popupOrder[popupCount];
                popupOrder[popupCount] = id;
                popupImages[id] = null;
                continue;
            }
            p++;
        }
        for (int n = 0; n < popupCount; n++) {
            short id = popupOrder[n];
            byte phase = popupPhase[id];
            short x = popupX[id];
            short y = popupY[id];
            short timer = popupTimer[id];
            if (phase == 0) {
                short inTime = popupInTime[id];
                short dx;
                if ((dx = popupInDx[id]) != 0) {
                    // The slide-in offset is scaled by the remaining timer, so the popup starts
                    // displaced by dx and settles at its rest position when the timer reaches 0.
                    x += dx * timer / inTime;
                }
                short dy;
                if ((dy = popupInDy[id]) != 0) {
                    y += dy * timer / inTime;
                }
            } else if (phase == 2) {
                short outTime = popupOutTime[id];
                short dx;
                if ((dx = popupOutDx[id]) != 0) {
                    // The slide-out offset grows from 0 to dx as the timer counts down from
                    // popupOutTime.
                    x += dx * (popupOutTime[id] - timer) / outTime;
                }
                short dy;
                if ((dy = popupOutDy[id]) != 0) {
                    y += dy * (popupOutTime[id] - timer) / outTime;
                }
            }
            popupCenterX[id] = x;
            popupCenterY[id] = y;
            // popupFinishing was set on the previous frame, so the popup is drawn for one more
            // frame before it is marked done.
            if (popupFinishing[id]) {
                popupDone[id] = true;
            }
            if (popupTimer[id] == 0) {
                switch (phase) {
                    case 0:
                        popupPhase[id] = 1;
                        popupStyle[id] = popupHoldStyle[id];
                        popupTimer[id] = popupHoldTime[id];
                        break;
                    case 1:
                        popupPhase[id] = 2;
                        popupStyle[id] = popupOutStyle[id];
                        popupTimer[id] = popupOutTime[id];
                        break;
                    case 2:
                        popupFinishing[id] = true;
                        break;
                    default:
                        break;
                }
            } else {
                popupTimer[id]--;
            }
            Image image = popupImages[id];
            int width = image.getWidth();
            int height = image.getHeight();
            int left = popupCenterX[id] - (width >> 1);
            int top = popupCenterY[id] - (height >> 1);
            // a zero width hides the popup; styles 2 and 3 blink
            switch (popupStyle[id]) {
                case 0:
                    width = 0;
                    break;
                case 2:
                    // Style 2 toggles every 4 timer ticks, which blinks slower than style 3, which
                    // toggles every 2.
                    if ((popupTimer[id] & 4) != 0) {
                        width = 0;
                    }
                    break;
                case 3:
                    if ((popupTimer[id] & 2) != 0) {
                        width = 0;
                    }
                    break;
                default:
                    break;
            }
            popupLeft[id] = (short) left;
            popupTop[id] = (short) top;
            popupWidth[id] = (short) width;
            popupHeight[id] = (short) height;
            // The dirty flag is only ever ORed in here, so a redraw request survives until
            // whatever clears it handles it.
            popupDirty[id] |= width != popupPrevWidth[id] || height != popupPrevHeight[id] || left != popupPrevLeft[id] || top != popupPrevTop[id];
        }
        if (panelSliding) {
            if (panelOpening) {
                // The panel slides 12 pixels per frame and stops at y 160 when opening or 320 when
                // closing.
                if ((panelY -= 12) < 160) {
                    panelY = 160;
                    panelSliding = false;
                    return;
                }
            } else if ((panelY += 12) > 320) {
                panelSliding = false;
            }
        }
    }
}
