/*
 * Holds the position, size level, power-up flag bits and timers of one player entity, and draws it
 * together with its effect sprites. Positions are fixed point with 8 fractional bits, so a shift
 * right by 8 gives pixels. updatePhysics ticks the timers, moves posX from tilt (or eases it
 * toward players[0] for a follower), clamps it and steps the dash through states 8 and 9, while
 * render derives posY from progress and the bob offset before drawing. updateState and
 * updateTimers fire shots and affect enemies while flag bits are set. State is shared through
 * static GameScreen fields, and ending a power clears powerActive together with one fixed mask of
 * flag bits.
 */
package app.engine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Player2 entity — handles rendering, physics, and state.
 */
final class Player2 {

    // Screen position
    int posX;
    int posY;
    /**
     * Distance covered by the dash in the current frame; getTopY and getBottomY stretch the bounds
     * by it during states 9 and 8.
     */
    private int dashDist;
    int tilt;
    int bodyWidth;
    /**
     * Static, so it holds GameScreen.levelWidths as assigned by the most recently constructed
     * instance; indexed by level, in pixels.
     */
    private static int[] widthTable;
    /**
     * Bit set of active powers and effects; 2 shield, 4 laser, 8 enemy timer reset and ball pull,
     * 0x40 blinking, 0x80 second shot type, 0x200 dash, 0x2000 aura, as the code below reads them.
     */
    int stateFlags;
    private int animTick;
    private int stepCount = 0;
    int state         = 0;
    /**
     * Vertical offset added to the base y in render; the dash lowers it to minPos and raises it
     * back to maxPos.
     */
    int progress;
    private int spriteId = 0;

    private Sprite tiltSprite = null;
    Sprite laserSprite = null;
    private Sprite auraSprite = null;
    private Sprite dashSprite = null;
    Sprite shieldSprite = null;
    private Sprite freezeSprite = null;
    boolean bobPending = false;
    /**
     * Bob offset in pixels; render advances it by bobStep each frame while it is non-zero and
     * shifts it left by 8 for fixed point.
     */
    int bobOffset = 0;
    int bobStep = 0;
    int level;
    long blinkTimer;
    boolean isFollower    = false;
    /**
     * Dash range endpoints in progress units, set when a dash starts.
     */
    private int maxPos = 0;
    private int minPos = 0;
    private boolean flashing;
    private boolean flashOn = false;
    /**
     * Time of the last flashOn toggle, compared against GameScreen.frameTime.
     */
    private long lastFlashTime = 0L;

    long spinTimer;
    long tiltTimer;
    long reverseTimer;
    long freezeTimer;

    boolean wasHit;
    int extraA;
    int extraB;
    private boolean pendingReset;

    static Image buffer = null;
    static Graphics bufferGraphics = null;

    Player2(boolean follower) {
        widthTable = GameScreen.levelWidths;

        posX        = 30720; // 0x7800 — centre of screen
        posY        = 71680; // 0x11800 — bottom
        dashDist    = 0;
        progress   = 0;
        level = 3;

        spinTimer = 0L;
        tiltTimer = 0L;
        reverseTimer = 0L;
        freezeTimer = 0L;

        wasHit = false;
        extraB = (extraA = 0);
        blinkTimer = 0L;
        pendingReset = false;
        flashing = false;

        if (follower) {
            isFollower           = true;
            // Reads players[0], so the leading player must already be in the array when a follower
            // is built.
            posX = GameScreen.players[0].posX;
            posY              = 10496; // 0x2900
            setFlag(1);
            // The follower stays one level below the leader, and increaseLevel and decreaseLevel
            // keep that gap; with the leader at level 1 the follower indexes widthTable[0].
            level = GameScreen.players[0].level - 1;
            spriteId          = 93;
        } else {
            spriteId = 92;
            tiltSprite = new Sprite((byte) 1, 0, 0, new int[]{0, 0, 1}, (short) 95);
            laserSprite   = new Sprite((byte) 1, 0, 0, new int[]{0, 0, 1}, (short) 96);
            auraSprite  = new Sprite((byte) 1, 0, 0, new int[]{0, 0, 1}, (short) 98);
            dashSprite  = new Sprite((byte) 1, 0, 0, new int[]{0, 0, 1}, (short) 101);
            shieldSprite      = new Sprite((byte) 1, 0, 0, new int[]{0, 0, 1}, (short) 102);
            shieldSprite.setAnimation((byte) 6);
            freezeSprite       = new Sprite((byte) 1, 0, 0, new int[]{0, 0, 1}, (short) 97);
        }

        animTick = 0;
        // Needs level to be set first, which is why it comes after both branches.
        bodyWidth = this.computeBodyWidth();
        if (buffer == null) {
            // One shared buffer sized for the last entry of the width table, created only once for
            // all instances, since fillBuffer fills up to the current width.
            int lastWidth = GameScreen.levelWidths[GameScreen.levelWidths.length - 1];
            buffer = Image.createImage(lastWidth, 10);
            bufferGraphics = buffer.getGraphics();
        }
    }

    // ── Flag management ─────────────────────────────────────────────────────

    final void setFlag(int flag) {
        // When any bit of flag is already set nothing is added, so a multi-bit argument
        // overlapping existing bits sets none of its other bits.
        if ((flag & stateFlags) != 0) return;
        stateFlags |= flag;
    }

    // ── Collision bounds ─────────────────────────────────────────────────────

    public final int getTopY() {
        int y = posY;
        // While returning from a dash (state 9) the top edge is raised by the frame's dash
        // distance.
        if (state == 9) y -= dashDist;
        return y;
    }

    public final int getBottomY() {
        // 2560 is 10 pixels in fixed point, the same height as the offscreen buffer.
        int bottom = posY + 2560;
        if (state == 8) bottom += dashDist;
        return bottom;
    }

    public final int getLeft() {
        // bodyWidth is fixed point, so half of it here is also fixed point; e.g. width 40 px gives
        // 10240 and a half of 5120.
        return posX - (this.bodyWidth >> 1);
    }

    public final int getRight() {
        return posX + (this.bodyWidth >> 1);
    }

    public final int getWidth() {
        return widthTable[level];
    }

    public final int computeBodyWidth() {
        // Converts the pixel width to fixed point by shifting left 8.
        return widthTable[level]<<8;
    }

    // ── Level management ─────────────────────────────────────────────────────

    final void increaseLevel() {
        // Level is capped at 5; the follower is updated directly so it stays exactly one below.
        if (level < 5) {
            level++;
            if (this == GameScreen.players[0] && GameScreen.players[1] != null)
                GameScreen.players[1].level = level - 1;
        }
    }

    final void decreaseLevel() {
        if (level > 1) {
            level--;
            if (this == GameScreen.players[0] && GameScreen.players[1] != null)
                GameScreen.players[1].level = level - 1;
        }
    }

    // ── Reset ─────────────────────────────────────────────────────────────────

    final void resetState() {
        // Clears the timers and dash state but leaves stateFlags, level, tilt and position
        // untouched.
        state         = 0;
        progress   = 0;
        spinTimer = 0L;
        tiltTimer = 0L;
        blinkTimer = 0L;
        reverseTimer = 0L;
        freezeTimer = 0L;
    }

    // ── Render ────────────────────────────────────────────────────────────────

    final void render(Graphics graphics, boolean inverted) {
        // A follower always draws with the inverted offset and render flag.
        if (isFollower) {
            inverted = true;
        }

        boolean hidden = false;
        if ((stateFlags & 0x40) != 0) {
            if (GameScreen.mode == 14) animTick++;
            // With flag 0x40 set, animTick cycles over 104 ticks: 0 to 11 flickers (hidden when
            // animTick % 6 is below 3), 12 to 51 stays hidden, 52 to 63 flickers, 64 to 103 is
            // shown; it only advances in mode 14.
            if (animTick % 104 < 12) {
                if (animTick % 6 < 3) hidden = true;
            } else if (animTick % 104 < 52) {
                hidden = true;
            } else if (animTick % 104 < 64 && animTick % 6 < 3) {
                hidden = true;
            }
        }

        // Select sprite variant
        GameScreen.sprites[92].setOverlayFlag(0);
        // The shield overlay takes priority over the bob overlay, and the flash overlay set
        // afterwards overrides both.
        if ((stateFlags & 2) != 0) {
            GameScreen.sprites[92].setOverlayFlag(2);
        } else {
            if (bobPending) GameScreen.sprites[92].setOverlayFlag(1);
        }
        if (flashing) {
            GameScreen.sprites[92].setOverlayFlag(4);
        }

        // Compute vertical position
        int verticalOffset = 0;
        // bobPending is consumed once, but bobOffset then keeps moving by bobStep on every later
        // frame until it returns to exactly 0.
        if (bobPending) {
            bobPending = false;
            bobOffset += bobStep;
            verticalOffset = bobOffset << 8;
        } else if (bobOffset != 0) {
            bobOffset += bobStep;
            verticalOffset = bobOffset << 8;
        }

        int yOffset = 0;
        int renderFlag = 0;
        if (inverted) {
            yOffset = 10;
            renderFlag = 2;
        } else {
            if (GameScreen.mode != 17) {
                // posY is rebuilt each frame from the base y, so progress and the bob offset shift
                // the player vertically; a larger offset gives a smaller y, higher on screen.
                this.posY = 71680 + this.progress - verticalOffset;
            }
        }

        // Left and right edges in pixels
        BitmapFont.graphics = graphics;
        // Pixel x of the left and right edges, used to place the paired laser and dash sprites.
        int hitLeft = (this.posX >> 8) - (this.getWidth() >> 1);
        int hitRight = (this.posX >> 8) + (this.getWidth() >> 1);
        int screenY = this.posY >> 8;

        BitmapFont.graphics = graphics;
        GameScreen.drawScene(graphics);

        if (isFollower) {
            if (!hidden)
                GameScreen.sprites[spriteId].drawFrame(graphics, this.level, this.posX >> 8, (this.posY >> 8) + yOffset, renderFlag);
        } else {
            if ((stateFlags & 2) != 0 && !shieldSprite.isAnimationDone() && !hidden) {
                shieldSprite.setPosition(this.posX, this.posY);
                shieldSprite.draw(graphics);
            }
            if (tilt > 0 && !hidden) {
                if (GameScreen.mode == 16)
                    GameScreen.sprites[spriteId].drawFrame(graphics, this.level, this.posX + GameScreen.cameraX >> 8, (this.posY >> 8) + yOffset, renderFlag);
                else
                    GameScreen.sprites[spriteId].drawFrame(graphics, this.level, this.posX >> 8, (this.posY >> 8) + yOffset, renderFlag);
            } else if (tilt < 0 && !hidden) {
                GameScreen.sprites[spriteId].drawFrame(graphics, this.level, this.posX >> 8, (this.posY >> 8) + yOffset, renderFlag);
            }
            // In mode 16 the clip is reset to 240 by 320 and the body is drawn offset by cameraX
            // even when the blink has hidden it.
            if (GameScreen.mode == 16) {
                graphics.setClip(0, 0, 240, 320);
                GameScreen.sprites[spriteId].drawFrame(graphics, this.level, this.posX + GameScreen.cameraX >> 8, (this.posY >> 8) + yOffset, renderFlag);
                GameScreen.sprites[99].drawFrame(graphics, this.level, this.posX + GameScreen.cameraX >> 8, (this.posY >> 8) + yOffset, renderFlag);
            } else {
                if (!hidden) {
                    GameScreen.sprites[spriteId].drawFrame(graphics, this.level, this.posX >> 8, (this.posY >> 8) + yOffset, renderFlag);
                    GameScreen.sprites[99].drawFrame(graphics, this.level, this.posX >> 8, (this.posY >> 8) + yOffset, renderFlag);
                }
            }
            // States 6 to 9 cover the dash power: 6 ready, 8 moving down, 9 returning.
            if (dashSprite != null && state >= 6 && state <= 9) {
                if (dashSprite.animState == 2 && dashSprite.isAnimationDone()) {
                    dashSprite.setAnimation((byte) 4);
                }
                // Once powerTimer has run out in the ready state, the closing animation 3 starts;
                // when it finishes the dash ends below.
                if (GameScreen.powerTimer <= 0L && state == 6) {
                    dashSprite.setAnimation((byte) 3);
                }
                if (dashSprite.animState == 3 && dashSprite.isAnimationDone()) {
                    state = 0;
                    GameScreen.powerActive = false;
                    // This mask clears bits 0x2, 0x4, 0x8, 0x80, 0x100, 0x200, 0x800 and 0x2000,
                    // so every power bit is dropped together.
                    stateFlags &= 0xFFFFD471;
                } else {
                    dashSprite.update();
                    // The effect is drawn twice, at the left and right edges, with bit 0 of
                    // renderFlags set only for the right copy and cleared again afterwards.
                    dashSprite.setPosition(hitLeft << 8, screenY << 8);
                    if (!hidden) dashSprite.draw(graphics);
                    dashSprite.setPosition(hitRight << 8, screenY << 8);
                    dashSprite.renderFlags |= 1;
                    if (!hidden) dashSprite.draw(graphics);
                    dashSprite.renderFlags &= 0xFFFFFFFE;
                }
            }
            if (freezeTimer > 0L) {
                freezeSprite.setPosition(posX, posY);
                if (!hidden) freezeSprite.draw(graphics);
            }
        }
        if (tilt != 0 && tiltSprite != null) {
            // The inverted render flag is applied only for this draw and removed after it.
            tiltSprite.renderFlags |= renderFlag;
            tiltSprite.update();
            tiltSprite.setPosition(this.posX, screenY << 8);
            if (!hidden) tiltSprite.draw(graphics);
            tiltSprite.renderFlags &= ~renderFlag;
        }

        if ((stateFlags & 4) != 0) {
            if (GameScreen.powerTimer <= 0L) {
                if (laserSprite.animState == 0) {
                    laserSprite.setAnimation((byte) 2);
                    // Clears bit 0x10000 of renderFlags when the closing animation begins.
                    laserSprite.renderFlags &= 0xFFFEFFFF;
                }
                if (laserSprite.animState == 2 && laserSprite.isAnimationDone()) {
                    GameScreen.powerActive = false;
                    // The laser stays drawn until its closing animation 2 completes, and only then
                    // are the power bits cleared.
                    stateFlags &= 0xFFFFD471;
                }
            }
            laserSprite.update();
            laserSprite.setPosition(hitLeft << 8, screenY << 8);
            if (!hidden) laserSprite.draw(graphics);
            laserSprite.setPosition(hitRight << 8, screenY << 8);
            laserSprite.renderFlags |= 1;
            if (!hidden) laserSprite.draw(graphics);
            laserSprite.renderFlags &= 0xFFFFFFFE;
        }

        // The aura follows the same two-step ending as the laser but is drawn once at the player's
        // centre.
        if ((stateFlags & 0x2000) != 0) {
            if (GameScreen.powerTimer <= 0L) {
                if (auraSprite.animState == 0) {
                    auraSprite.setAnimation((byte) 2);
                    auraSprite.renderFlags &= 0xFFFEFFFF;
                }
                if (auraSprite.animState == 2 && auraSprite.isAnimationDone()) {
                    GameScreen.powerActive = false;
                    stateFlags &= 0xFFFFD471;
                }
            }
            auraSprite.update();
            auraSprite.setPosition(this.posX, screenY << 8);
            if (!hidden) auraSprite.draw(graphics);
        }
    }

    // ── Fill offscreen buffer ─────────────────────────────────────────────────

    final void fillBuffer() {
        // Fills only the current level's width, which fits because the shared buffer was sized
        // from the last width entry.
        int width = this.getWidth();
        bufferGraphics.setColor(0xFF00FF);
        bufferGraphics.fillRect(0, 0, width, 10);
    }

    // ── Per-frame state update ────────────────────────────────────────────────

    final void updateState() {
        // Reset the timers of all active enemies
        if ((stateFlags & 8) != 0) {
            // Loops over the smaller of enemyCount and enemyCapacity so the enemies array index
            // stays within that capacity.
            int count = (GameScreen.enemyCount < GameScreen.enemyCapacity)
                    ? GameScreen.enemyCount : GameScreen.enemyCapacity;
            for (int i = 0; i < count; i++) {
                Enemy enemy;
                // Only enemies in aiState 0 are marked with a pending hit; all enemies get their
                // timer restarted.
                if ((enemy = GameScreen.enemies[i]).aiState == 0) {
                    enemy.pendingHit = true;
                } else {
                    enemy.pendingHit    = false;
                }
                enemy.timer    = 0;
                enemy.timerReset = 10;
            }
        }

        // While frozen, none of the shooting or dash triggers run.
        if (freezeTimer <= 0L) {
            if ((stateFlags & 4) != 0
                    && System.currentTimeMillis() - GameScreen.lastActionTime > 300L) {
                GameScreen.playPowerSound(0);
                GameScreen.fireShots(0, 3840);
            }
            if ((stateFlags & 0x2000) != 0) {
                GameScreen.playPowerSound(2);
            }
            // The dash can only start from state 6 while powerTimer is running; it records the
            // current progress as the far end and a point 3840 units lower as the near end.
            if ((stateFlags & 0x200) != 0 && state == 6 && GameScreen.powerTimer > 0L) {
                // Example: progress 0 gives maxPos 0 and minPos -3840, a range of 15 pixels.
                maxPos = this.progress;
                dashDist = 2048;
                minPos = maxPos - 3840;
                state = 8;
                dashSprite.setAnimation((byte) 0);
            }
            if ((stateFlags & 0x80) != 0
                    && System.currentTimeMillis() - GameScreen.lastActionTime > 300L) {
                GameScreen.fireShots(1, 0);
            }
        }

        // A spare is served when the first ball count is empty but the second still has some.
        if (GameScreen.ballCounts[0] == 0 && GameScreen.ballCounts[1] > 0) {
            GameScreen.serveSpare();
        }
    }

    // ── Timer-based timeout handling ──────────────────────────────────────────

    final void updateTimers() {
        // Besides the 300 ms throttle, this also waits until more than 500 ms of currentTime have
        // passed since powerTimer.
        if ((stateFlags & 4) != 0
                && GameScreen.currentTime - GameScreen.powerTimer > 500L
                && System.currentTimeMillis() - GameScreen.lastActionTime > 300L) {
            GameScreen.playPowerSound(0);
            GameScreen.fireShots(0, 3840);
        }
        if ((stateFlags & 0x80) != 0
                && System.currentTimeMillis() - GameScreen.lastActionTime > 300L) {
            GameScreen.fireShots(1, 0);
        }
    }

    // ── State advance ─────────────────────────────────────────────────────────

    final void advanceState() {
        // Only state 4 advances, to 5, and stepCount records how many times that happened.
        if (state == 4) {
            stepCount++;
            state   = 5;
        }
    }

    final void applyTilt(boolean dir) {
        if (GameScreen.paused) return;
        // While reverseTimer is running the direction input is inverted.
        if (reverseTimer > 0L) dir = !dir;

        if (dir) {
            // Starting or reversing jumps to 512; below 768 each press adds 256, above adds 512,
            // capped at 3072, e.g. 0, 512, 768, 1280, 1792.
            if (tilt <= 0)          tilt = 512;
            else if (tilt < 768)    tilt += 256;
            else                    tilt += 512;
            if (tilt >= 3072)       tilt = 3072;
        } else {
            if (tilt >= 0)          tilt = -512;
            else if (tilt > -768)   tilt -= 256;
            else                    tilt -= 512;
            if (tilt <= -3072)      tilt = -3072;
        }
    }

    final void updatePhysics() {
        this.bodyWidth = this.computeBodyWidth();
        flashing = false;

        // Tick timers
        if (tiltTimer > 0L) {
            tiltTimer -= GameScreen.frameDelta;
            // During tiltTimer the tilt is limited to half the normal maximum of 3072.
            if (tilt > 1536)        tilt = 1536;
            if (tilt < -1536)       tilt = -1536;
            flashing = true;
        }
        if (spinTimer > 0L) {
            spinTimer -= GameScreen.frameDelta;
            flashing  = true;
        }
        if (reverseTimer > 0L) {
            flashing  = true;
            reverseTimer -= GameScreen.frameDelta;
        }
        if (freezeTimer > 0L) {
            flashing = true;
            // Freezing zeroes tilt every frame, so posX cannot change from scrolling.
            tilt = 0;
            freezeSprite.update();
            freezeTimer -= GameScreen.frameDelta;
        }

        // Horizontal movement
        if (isFollower) {
            // Smoothly follow players[0]'s posX
            posX += (GameScreen.players[0].posX - posX) >> 2;
        } else {
            // The follower instead closes a quarter of the gap each frame, e.g. a gap of 4000
            // moves it 1000.
            posX += GameScreen.scrollDelta(tilt);
        }

        // Clamp to screen bounds
        if (GameScreen.mode != 17) {
            // Keeps the body between pixel x 5 and 235; e.g. bodyWidth 10240 puts the left stop at
            // posX 6400 (25 px). Hitting either side also stops the tilt.
            if (posX - (bodyWidth >> 1) < 0x500) {
                posX = (bodyWidth >> 1) + 0x500;
                tilt = 0;
            }
            if (posX + (this.bodyWidth >> 1) > 0xEB00) {
                posX = 0xEB00 - (this.bodyWidth >> 1);
                tilt = 0;
            }
        }

        // Stop tilt when the movement keys are released
        if (GameScreen.controlMode == 0) {
            // In control mode 0 players[2] and players[0] each watch their own key bits; any other
            // player is only cleared in the other control mode.
            if (this == GameScreen.players[2] && (GameScreen.inputFlags & 0x600280) == 0) tilt = 0;
            if (this == GameScreen.players[0] && (GameScreen.inputFlags & 0x60000) == 0) tilt = 0;
        } else {
            if ((GameScreen.inputFlags & 0x140C) == 0) tilt = 0;
        }

        // Invulnerability blink
        if (blinkTimer > 0L) {
            flashing   = true;
            blinkTimer -= GameScreen.frameDelta;
        } else {
            // Once the blink timer has run out, clears the 0x40 blink bit, which stops the hiding
            // pattern in render.
            stateFlags &= 0xFFFFFFBF;
        }

        // Flashing toggle using a timestamp-based toggle
        if (flashing) {
            // flashOn toggles at most every 200 ms, so flashing alternates between on and off
            // periods instead of staying on.
            if (GameScreen.frameTime - lastFlashTime > 200L) {
                flashOn = !flashOn;
                lastFlashTime = GameScreen.frameTime;
            }
            flashing = flashOn;
        }

        // Shield
        if ((stateFlags & 2) != 0) {
            // When the shield's powerTimer runs out, the shield ends and every enemy flagged canHit
            // is hit at once.
            if (GameScreen.powerTimer <= 0L) {
                GameScreen.powerActive = false;
                stateFlags &= 0xFFFFD471;
                // When the shield ends, each enemy with canHit set receives onHit immediately.
                for (int i = 0; i < GameScreen.enemyCount; i++) {
                    if (GameScreen.enemies[i].canHit) {
                        GameScreen.enemies[i].onHit();
                    }
                }
            } else if (!shieldSprite.isAnimationDone()) {
                shieldSprite.update();
            }
        }

        // Dash movement
        if (state == 8) {
            // The full range is covered in 150 ms whatever the frame rate; e.g. range 3840 with
            // frameDelta 50 gives 1280 per frame, so three frames reach minPos.
            dashDist = (int) ((maxPos - minPos) * GameScreen.frameDelta / 150L);
            progress -= dashDist;
            if (progress <= minPos) {
                // On overshoot dashDist is cut back to the distance actually moved, keeping the
                // bounds in getBottomY exact.
                dashDist -= minPos - progress;
                progress = minPos;
                state = 9;
            }
        } else if (state == 9) {
            dashDist = (int)((maxPos - minPos) * GameScreen.frameDelta / 150L);
            progress += dashDist;
            if (progress >= maxPos) {
                dashDist -= progress - maxPos;
                progress = maxPos;
                // Back at maxPos the dash returns to ready state 6 and can start again while
                // powerTimer lasts.
                state = 6;
                dashSprite.setAnimation((byte)4);
            }
        }

        // The 8 power keeps pulling balls until powerTimer runs out, then clears all power bits.
        if ((stateFlags & 8) != 0) {
            if (GameScreen.powerTimer <= 0L) {
                GameScreen.powerActive = false;
                stateFlags &= 0xFFFFD471;
            } else {
                GameScreen.pullBalls();
            }
        }
    }
}
