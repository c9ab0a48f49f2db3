package app.engine;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import SellaNia.GloftGLMH;

/**
 * BLB2 main canvas: loads the data, runs the brick breaker and draws it.
 *
 * Resources (all under /BLB2, numbers big-endian unless said otherwise):
 *  sprites.bin  u16 n, then n times { s32 length, length bytes in BitmapFont.load's format };
 *               length 0 leaves that sprite id empty.
 *  fonts.bin    256 bytes BitmapFont.charIndex, then the same list as sprites.bin.
 *  texts.bin    u16 n, then n times { u16 length, length bytes of UTF-8 }.
 *  tables.bin   levelWidths, unitData, unitTypes, upgradeData, levelInfo, each
 *               { u16 rows, u16 columns, rows * columns s32 } (levelWidths is its first row).
 *  level<i>.bin for levelInfo row i: u8 columns, u8 rows of the grid; u8 g, then g groups of
 *               11 s16 (Movement params); u16 n, then n units { u8 column, u8 row, u8 width,
 *               u8 height, s16 unitData row, s8 group (-1 none), u8 item dropped (0 none),
 *               u8 upgradeData row + 1 (0 none), s16 phase in degrees }.
 *  sounds.bin   (optional) 8 times { u8 type (0 tone, 1 wav, 2 midi, 3 mmf, 4 amr), s32 length,
 *               length bytes }; 0 level music, 1 ball lost, 2 level done, 3 laser, 4 brick,
 *               5 aura, 6 paddle, 7 item.
 *
 * Columns read: levelInfo { 0 mode, 1 base ball speed, 2 max ball speed, 3 message page, 4 stage,
 * 5 unit page, 6 effect page, 7 background frame, 8 enemies }, one row a level; unitData { 1 cell
 * frame, 2 first damage frame, 3 unitTypes row, 5 shape, 8 decoration sprite - 82 (-1 none),
 * 9 its animation, 14 points, 15 drops an item by size }; unitTypes { 1 speed, 3 hits };
 * upgradeData { 13, 14 offset }; levelWidths: paddle width in pixels for levels 0 to 5.
 * Sprite ids: 61 ball, 69 units, 70 items (animation = kind), 74 and 75 effects, 76 enemy,
 * 77 shots, 82 up decorations, 90 background tile, 91 moving unit, 92 paddle, 93 follower,
 * 95 tilt, 96 laser, 97 freeze, 98 aura, 99 paddle overlay, 101 dash, 102 glue; fonts[0] text.
 */
final class GameScreen extends Canvas implements Runnable {

    // 0 loading, 1 running, 3 paused by the host, 4 released.
    static int state;

    static long resetTimer, powerTimer, currentTime, frameTime, lastActionTime, frameDelta;
    static boolean paused, powerActive, pendingSpeedFlag, hidden, soundEnabled;
    static int mode, stage, controlMode, inputFlags, cameraX, maxSpeed, pendingSpeed, scoreBonus, magnetBalls;
    static int actorCount, hitCount, destroyedCount, heldBalls, enemyCount, enemyCapacity, levelIndex, modeFlag;
    static int score;

    static int[] levelWidths;
    // [0] balls in play, [1] spare balls.
    static int[] ballCounts;
    static int[][] unitData, unitTypes, upgradeData, levelInfo, grid;

    static Player2[] players;
    static Enemy[] enemies;
    static Movement[] units;
    static MapUnit[] bricks;
    static BitmapFont[] sprites, fonts;
    static BitmapFont activeSprite;
    static Graphics mapGraphics;
    static Image tileImage;

    private static byte[][] texts;
    private static Image mapImage;
    private static Random random = new Random();
    /**
     * At most 16 balls; the copy loop in applyItem stops at this length.
     */
    private static Actor[] balls = new Actor[16];
    private static int ballCount, brickCount, breakables, pressedFlags;
    private static long endDelay, nextEnemy, msgTimer;
    // Falling items (kind > 0) and one-shot effects (kind -1), placed by their sprite's position.
    private static Sprite[] objects = new Sprite[32];
    private static int[] objKind = new int[32], objVX = new int[32], objVY = new int[32];
    // Shots: kind 1 laser, 2 missile, 0 a free slot.
    private static int[] shotX = new int[16], shotY = new int[16], shotKind = new int[16];
    private static String msgText;
    private static int msgPage;
    private static BitmapFont msgFont;
    private static boolean sceneDrawn;
    /**
     * Indexed by item kind - 11: kind 11 adds ball flag 1, kind 18 flag 128.
     */
    private static final int[] CHARGES = { 1, 2, 4, 16, 32, 64, 256, 128 };

    GameScreen() {
        setFullScreenMode(true);
    }

    /**
     * state turns 1 only at the end, so run and paint never use half-loaded data; any failure
     * leaves it 0.
     */
    final void load() {
        SoundPlayer.initialize(8);
        try {
            DataInputStream in = open("sprites.bin");
            sprites = readFonts(in);
            in.close();
            in = open("fonts.bin");
            // fonts.bin starts with the 256-byte character index, then its font list.
            BitmapFont.charIndex = new byte[256];
            in.readFully(BitmapFont.charIndex);
            fonts = readFonts(in);
            in.close();
            in = open("texts.bin");
            texts = new byte[in.readUnsignedShort()][];
            for (int i = 0; i < texts.length; i++) {
                texts[i] = new byte[in.readUnsignedShort()];
                in.readFully(texts[i]);
            }
            in.close();
            in = open("tables.bin");
            levelWidths = readTable(in)[0];
            unitData = readTable(in);
            unitTypes = readTable(in);
            upgradeData = readTable(in);
            levelInfo = readTable(in);
            in.close();
        } catch (Exception e) {
            // state stays 0: the screen stays black and the right soft key leaves.
            return;
        }
        // Sounds are optional: a failure here leaves the rest unloaded and the game goes on.
        try {
            DataInputStream in = open("sounds.bin");
            for (int i = 0; i < 8; i++) {
                int type = in.readUnsignedByte();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                // A length of 0 leaves that sound slot empty.
                if (data.length > 0) {
                    SoundPlayer.loadSound(data, i, type, false);
                }
            }
            in.close();
        } catch (Exception e) {
        }
        // The pack's first question: SOUND ON leaves soundOn true.
        soundEnabled = GloftGLMH.soundOn;
        SoundPlayer.sfxEnabled = soundEnabled;
        SoundPlayer.musicEnabled = soundEnabled;

        // mapImage holds the frame, the background and the ungrouped units; they are redrawn there
        // only when one changes.
        mapImage = Image.createImage(240, 320);
        mapGraphics = mapImage.getGraphics();
        // 230 by 257 px is the field inside the frame, from (5, 39).
        tileImage = Image.createImage(230, 257);
        players = new Player2[3];
        // No ball in play yet and 3 spare balls.
        ballCounts = new int[] { 0, 3 };
        score = 0;
        levelIndex = 0;
        paused = false;
        try {
            // A level file that cannot be read also leaves state 0.
            startLevel();
        } catch (Exception e) {
            return;
        }
        // Resets the frame clock so the load time is not counted as game time.
        frameTime = System.currentTimeMillis();
        state = 1;
    }

    /**
     * A missing resource wraps null, so the first read throws and the caller's catch takes it.
     */
    private static DataInputStream open(String name) {
        return new DataInputStream(GameScreen.class.getResourceAsStream(GameHost.resourcePath(name)));
    }

    private static BitmapFont[] readFonts(DataInputStream in) throws IOException {
        BitmapFont[] list = new BitmapFont[in.readUnsignedShort()];
        for (int i = 0; i < list.length; i++) {
            byte[] data = new byte[in.readInt()];
            // A length of 0 leaves this entry null.
            if (data.length > 0) {
                in.readFully(data);
                list[i] = new BitmapFont();
                list[i].load(data, 0);
                // Compressed fonts are decoded once per page here instead of on every draw.
                for (int p = 0; p < list[i].pageCount; p++) {
                    list[i].loadPage(p);
                }
            }
        }
        return list;
    }

    private static int[][] readTable(DataInputStream in) throws IOException {
        // Java evaluates the dimensions left to right: rows are read before columns.
        int[][] table = new int[in.readUnsignedShort()][in.readUnsignedShort()];
        for (int r = 0; r < table.length; r++) {
            for (int c = 0; c < table[r].length; c++) {
                table[r][c] = in.readInt();
            }
        }
        return table;
    }

    private static void startLevel() throws IOException {
        // levelIndex must be below levelInfo.length; updateGame checks this before moving on.
        int[] info = levelInfo[levelIndex];
        mode = info[0];
        maxSpeed = info[2];
        stage = info[4];
        enemyCapacity = info[8];

        DataInputStream in = open("level" + levelIndex + ".bin");
        // The first byte sizes the outer index, so the grid is indexed [column][row].
        grid = new int[in.readUnsignedByte()][in.readUnsignedByte()];
        for (int x = 0; x < grid.length; x++) {
            for (int y = 0; y < grid[x].length; y++) {
                // -1 marks a free cell; other values are indexes into bricks.
                grid[x][y] = -1;
            }
        }
        units = new Movement[in.readUnsignedByte()];
        for (int i = 0; i < units.length; i++) {
            int[] params = new int[11];
            for (int k = 0; k < params.length; k++) {
                params[k] = in.readShort();
            }
            units[i] = new Movement(params);
        }
        brickCount = in.readUnsignedShort();
        bricks = new MapUnit[brickCount];
        breakables = 0;
        for (int i = 0; i < brickCount; i++) {
            int col = in.readUnsignedByte();
            int row = in.readUnsignedByte();
            int w = in.readUnsignedByte();
            int h = in.readUnsignedByte();
            MapUnit u = new MapUnit(col, row, w, h, in.readShort());
            int group = in.readByte();
            u.itemDrops[0] = in.readUnsignedByte();
            u.upgradeLevel = in.readUnsignedByte();
            u.phase = in.readShort();
            u.brickIndex = i;
            u.points = u.attributes[1];
            u.dropsBySize = u.attributes[2] != 0;
            if (group >= 0) {
                // Grouped units keep their place in map units, 2560 a cell.
                u.groupIndex = group;
                // 2560 is 10 px in 8.8 fixed point: column 3 starts at 7680, which is 30 px.
                u.gridX = col * 2560;
                u.gridY = row * 2560;
            } else {
                // Only ungrouped units fill the cells they cover; grouped units move and are found
                // through bricks.
                for (int x = col; x < col + w; x++) {
                    for (int y = row; y < row + h; y++) {
                        grid[x][y] = i;
                    }
                }
            }
            // Fixed units are not counted: the level ends once destroyedCount reaches breakables.
            if (!u.isFixedType()) {
                breakables++;
            }
            bricks[i] = u;
        }
        in.close();

        destroyedCount = 0;
        scoreBonus = 0;
        endDelay = 0L;
        resetTimer = 0L;
        powerTimer = 0L;
        powerActive = false;
        pendingSpeedFlag = false;
        magnetBalls = 0;
        heldBalls = 0;
        // Items, effects and shots of the previous level are dropped.
        for (int i = 0; i < objects.length; i++) {
            objects[i] = null;
        }
        for (int i = 0; i < shotKind.length; i++) {
            shotKind[i] = 0;
        }
        // levelInfo column 8 caps the enemies of the level; 0 means none.
        enemies = new Enemy[enemyCapacity];
        enemyCount = 0;
        // The first enemy comes 8 s into the level's game time.
        nextEnemy = currentTime + 8000L;

        players[0] = new Player2(false);
        players[1] = null;
        players[2] = null;
        if (mode == 0) {
            // Mode 0 has a second paddle at the top and no top wall.
            players[2] = new Player2(false);
            // 10496 is 41 << 8, y 41 px, just under the field's top at 39.
            players[2].posY = 10496;
        }
        // Setting ballCount to 0 drops the previous level's balls.
        ballCount = 0;
        ballCounts[0] = 0;
        serve(players[0]);
        if (players[2] != null) {
            serve(players[2]);
        }

        Graphics tg = tileImage.getGraphics();
        tg.setColor(0);
        tg.fillRect(0, 0, 230, 257);
        // 23 by 26 tiles of 10 px; the 257 px image cuts the last row to 7 px.
        for (int x = 0; x < 23; x++) {
            for (int y = 0; y < 26; y++) {
                sprites[90].drawChar(tg, info[7], x * 10, y * 10, 0);
            }
        }
        mapGraphics.setClip(0, 0, 240, 320);
        mapGraphics.setColor(0);
        mapGraphics.fillRect(0, 0, 240, 320);
        mapGraphics.setColor(0x808080);
        // The grey frame runs from (4, 38) to (235, 296), one pixel round the field.
        mapGraphics.drawRect(4, 38, 231, 258);
        mapGraphics.drawImage(tileImage, 5, 39, 0);
        // Units drawn below cannot spill outside the field.
        mapGraphics.setClip(5, 39, 230, 257);
        for (int i = 0; i < brickCount; i++) {
            MapUnit u = bricks[i];
            // Grouped units move, so drawScene draws them each frame instead.
            if (u.groupIndex < 0) {
                u.drawAt(mapGraphics, 5 + u.gridX * 10, 39 + u.gridY * 10);
            }
        }

        SoundPlayer.play(0, -1);
        // Shows for 8 quarter seconds, 2 s, on the level's message page.
        showMessage(text(2) + (levelIndex + 1), info[3], 8, false, fonts[0]);
    }

    // A new ball sits on the paddle until the fire key sends it.
    private static void serve(Player2 p) {
        Actor b = new Actor(p.posX, p.posY, 0, 0, (byte) 0);
        b.attached = true;
        b.parent = p;
        heldBalls++;
        balls[ballCount++] = b;
        ballCounts[0]++;
    }

    public synchronized void showNotify() {
        if (state == 4) {
            // Released by GameHost.destroy: the game is loaded again from the start.
            state = 0;
            // The old thread left run when state became 4; this one paints black until load sets
            // state 1.
            new Thread(this).start();
            load();
        }
        if (state == 3) {
            state = 1;
            // GameHost.pause released the players: they are made again and the level's music
            // plays on.
            SoundPlayer.reloadAll();
            if (!SoundPlayer.isPlaying(0)) {
                SoundPlayer.play(0, -1);
            }
        }
        hidden = false;
        // Restarting the clock keeps the hidden time out of the next frame.
        frameTime = System.currentTimeMillis();
    }

    // Another screen shown over the game pauses it through GameHost.pause, which stops the players
    // (showNotify makes them again and plays the music on); a key goes on. MicroEmulator also
    // hides the game it shows again on the phone's resume, which is still shown: that is no cover,
    // nor is the hide of a game left to the pack (state 4, which pause would overwrite).
    protected void hideNotify() {
        if (state == 1 && !isShown()) {
            hidden = true;
            GameHost.instance.pause();
        }
    }

    final void pause() {
        paused = true;
    }

    static void release() {
        // state 4 comes first: the run loop ends, and a frame that fails on the nulled data leaves
        // state 4 as it is.
        state = 4;
        SoundPlayer.stopAll();
        SoundPlayer.releaseAll();
        sprites = null;
        fonts = null;
        texts = null;
        mapImage = null;
        mapGraphics = null;
        tileImage = null;
    }

    public void run() {
        while (state != 4) {
            long now = System.currentTimeMillis();
            frameDelta = now - frameTime;
            // Frame time is held to 0..100 ms: after a 300 ms stall the game moves 100 ms, and a
            // clock that goes back also counts 100.
            if (frameDelta > 100L || frameDelta < 0L) {
                frameDelta = 100L;
            }
            frameTime = now;
            if (state == 1 && !paused) {
                currentTime += frameDelta;
                try {
                    updateGame();
                } catch (Exception e) {
                    // A release while this frame ran leaves state 4 for showNotify to reload.
                    if (state == 1) {
                        e.printStackTrace();
                        state = 0;
                    }
                }
            }
            repaint();
            serviceRepaints();
            SoundPlayer.startQueued();
            // Aims at 40 ms a frame but always sleeps at least 5 ms: a 32 ms frame sleeps 8.
            long wait = 40L - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(wait > 5L ? wait : 5L);
            } catch (InterruptedException e) {
            }
        }
    }

    private static void updateGame() throws IOException {
        Player2 p0 = players[0];
        // State 5 is the end of the game: everything stops until a key leaves to the pack.
        if (p0.state == 5) {
            return;
        }
        // pressedFlags holds the presses since the last frame and is cleared here; inputFlags
        // holds the keys still down.
        int pressed = pressedFlags;
        pressedFlags = 0;
        if (msgTimer > 0L) {
            msgTimer -= frameDelta;
        }
        if (endDelay > 0L) {
            // endDelay may go below 0; addDelay starts again from 0.
            endDelay -= frameDelta;
        }
        if (powerTimer > 0L) {
            powerTimer -= frameDelta;
        } else {
            // The missiles (flag 0x80) have no sprite that ends them: they end with the power timer.
            p0.stateFlags &= ~0x80;
        }
        // When the timer runs out, every ball returns to its normal size.
        if (resetTimer > 0L) {
            resetTimer -= frameDelta;
            if (resetTimer <= 0L) {
                for (int i = 0; i < ballCount; i++) {
                    balls[i].resetSize();
                }
            }
        }

        if (controlMode == 0) {
            // controlMode 0 steers with left and right, 1 with 4, star, 6 and pound.
            steer(p0, (inputFlags & 0x20000) != 0, (inputFlags & 0x40000) != 0);
        } else {
            steer(p0, (inputFlags & 0x404) != 0, (inputFlags & 0x1008) != 0);
        }
        if (players[2] != null) {
            // Only mode 0 has players[2]: 7 and 1 steer it left, 9 and 3 right, and 2 sends its
            // ball.
            steer(players[2], (inputFlags & 0x200080) != 0, (inputFlags & 0x400200) != 0);
            if ((pressed & 0x100000) != 0) {
                launchBalls(players[2]);
            }
        }
        // Fire sends the held balls of players[0] before its state moves on.
        if ((pressed & 0x10) != 0) {
            launchBalls(p0);
            p0.updateState();
        }
        if ((inputFlags & 0x10) != 0) {
            p0.updateTimers();
        }

        for (int i = 0; i < ballCount; i++) {
            // pulled lasts one frame unless pullBalls sets it again.
            balls[i].pulled = false;
        }
        for (int i = 0; i < 3; i++) {
            Player2 p = players[i];
            if (p != null) {
                p.updatePhysics();
                // The paddle dips two pixels after a hit and comes back.
                if (p.bobOffset <= -2) {
                    p.bobStep = 1;
                }
            }
        }

        // One degree every 20 ms, a full turn in 7.2 s: at 9000 ms dir is 90.
        int dir = (int) (currentTime / 20L % 360L);
        for (int i = 0; i < brickCount; i++) {
            MapUnit u = bricks[i];
            if (!u.active) {
                continue;
            }
            if (u.sprite != null) {
                u.sprite.update();
            }
            if (u.groupIndex >= 0) {
                Movement m = units[u.groupIndex];
                u.advance(dir);
                if (m.params[0] >= 2) {
                    m.setOffsetX(m.params[6], u.brickIndex);
                }
            }
        }

        for (int i = 0; i < ballCount; i++) {
            Actor b = balls[i];
            // The last position lets hitBricks step the ball back out of a unit.
            b.prevX = b.posX;
            b.prevY = b.posY;
            if (b.timer >= 0) {
                b.timer -= (int) frameDelta;
            }
            b.move(i);
            b.update(i);
            // A held ball follows its paddle and skips every collision.
            if (b.attached) {
                continue;
            }
            bounceWalls(b);
            bouncePaddles(b);
            hitBricks(b);
            if (hitEnemy(b.posX, b.posY, b.radius)) {
                b.velY = -b.velY;
            }
            // A ball is lost below the screen or, in mode 0 with no top wall, above the field.
            if (b.topEdge() > 320 << 8 || mode == 0 && b.bottomEdge() < 39 << 8) {
                ballCount--;
                // The last ball fills the gap and i-- checks it in this same frame; the order of
                // the balls changes.
                balls[i] = balls[ballCount];
                balls[ballCount] = null;
                ballCounts[0]--;
                i--;
            }
        }
        // The p0.state 4 check makes this run once per lost last ball.
        if (ballCounts[0] == 0 && p0.state != 4) {
            // The last ball is gone: the fire key serves a spare one (Player2.updateState).
            p0.state = 4;
            SoundPlayer.play(1, 1);
            if (ballCounts[1] == 0) {
                p0.advanceState();
                // With no spare ball the game ends, with a message of 1000 quarter seconds, 250 s.
                showMessage(text(4), 0, 1000, false, fonts[0]);
                return;
            }
            showMessage(text(6), 0, 8, false, fonts[0]);
        }

        for (int i = 0; i < objects.length; i++) {
            Sprite s = objects[i];
            if (s == null) {
                continue;
            }
            s.update();
            // Effects stand still and end with their animation.
            if (objKind[i] < 0) {
                if (s.isAnimationDone()) {
                    objects[i] = null;
                }
                continue;
            }
            s.setPosition(s.posX + scale(objVX[i]), s.posY + scale(objVY[i]));
            // Items leave above y 30 or below y 330.
            if (s.posY < 30 << 8 || s.posY > 330 << 8) {
                objects[i] = null;
                continue;
            }
            for (int k = 0; k < 3; k++) {
                Player2 p = players[k];
                // A follower paddle never catches items; 1280 is 5 px of height either side.
                if (p != null && !p.isFollower && s.posX > p.getLeft() && s.posX < p.getRight()
                        && s.posY + 1280 > p.getTopY() && s.posY - 1280 < p.getBottomY()) {
                    objects[i] = null;
                    SoundPlayer.play(7, 1);
                    applyItem(objKind[i], p);
                    break;
                }
            }
        }

        for (int i = 0; i < shotKind.length; i++) {
            if (shotKind[i] == 0) {
                continue;
            }
            // Shots rise 6 px per 50 ms.
            shotY[i] -= scale(1536);
            MapUnit u = findBrick(shotX[i], shotY[i], 512);
            if (u != null) {
                // The shot kind is the damage: laser 1, missile 2.
                hitBrick(u, shotKind[i]);
                shotKind[i] = 0;
            } else if (shotY[i] < 39 << 8 || hitEnemy(shotX[i], shotY[i], 512)) {
                shotKind[i] = 0;
            }
        }

        // Slots are never reused, so a level has at most enemyCapacity enemies, one every 8 s.
        if (enemyCount < enemyCapacity && currentTime >= nextEnemy) {
            // A new enemy enters at x 20 to 219 px.
            enemies[enemyCount++] = new Enemy((20 + randomIndex(200)) << 8);
            nextEnemy = currentTime + 8000L;
        }
        for (int i = 0; i < enemyCount; i++) {
            Enemy e = enemies[i];
            if (e.aiState == 3) {
                continue;
            }
            e.update();
            // 1536 is the enemy's 6 px half size.
            if (e.canHit && e.posX > p0.getLeft() && e.posX < p0.getRight()
                    && e.posY + 1536 > p0.getTopY() && e.posY - 1536 < p0.getBottomY()) {
                // An enemy that reaches the paddle shrinks it and makes it blink.
                e.onHit();
                p0.decreaseLevel();
                p0.setFlag(0x40);
                p0.blinkTimer = 2000L;
            }
        }

        // The level ends once every breakable unit is destroyed and the last effect's delay has
        // run out.
        if (destroyedCount >= breakables && endDelay <= 0L) {
            SoundPlayer.play(2, 1);
            if (levelIndex + 1 < levelInfo.length) {
                levelIndex++;
                startLevel();
            } else {
                // State 5 freezes the game; the next key leaves.
                p0.state = 5;
                showMessage(text(5), 0, 1000, false, fonts[0]);
            }
        }
    }

    private static void steer(Player2 p, boolean left, boolean right) {
        // Right wins when both keys are held.
        if (right) {
            p.applyTilt(true);
        } else if (left) {
            p.applyTilt(false);
        }
    }

    private static void launchBalls(Player2 p) {
        for (int i = 0; i < ballCount; i++) {
            if (balls[i].attached && balls[i].parent == p) {
                balls[i].detach();
            }
        }
    }

    private static void bounceWalls(Actor b) {
        // Walls are at x 5 and 235 px; the sign checks keep a ball that has already turned from
        // turning back.
        if (b.leftEdge() < 5 << 8) {
            b.posX = (5 << 8) + b.radius;
            if (b.velX < 0) {
                b.velX = -b.velX;
            }
        }
        if (b.rightEdge() > 235 << 8) {
            b.posX = (235 << 8) - b.radius;
            if (b.velX > 0) {
                b.velX = -b.velX;
            }
        }
        // In mode 0 the top is open and the ball can leave there.
        if (mode != 0 && b.topEdge() < 39 << 8) {
            b.posY = (39 << 8) + b.radius;
            if (b.velY < 0) {
                b.velY = -b.velY;
            }
        }
    }

    private static void bouncePaddles(Actor b) {
        for (int k = 0; k < 3; k++) {
            Player2 p = players[k];
            if (p == null || b.rightEdge() < p.getLeft() || b.leftEdge() > p.getRight()
                    || b.bottomEdge() < p.getTopY() || b.topEdge() > p.getBottomY()) {
                continue;
            }
            // players[1] and players[2] sit at the top and send the ball down.
            boolean top = k != 0;
            if ((p.stateFlags & 2) != 0 && !p.isFollower && (top ? b.velY < 0 : b.velY > 0)) {
                // With glue the ball sticks; its velX then holds the offset from the centre.
                b.attached = true;
                b.parent = p;
                b.velX = b.posX - p.posX;
                heldBalls++;
                return;
            }
            // The shift binds after the subtraction: the sideways speed is 2 * offset * speed /
            // bodyWidth, so the paddle's end (offset bodyWidth / 2) gives speed and its centre 0.
            // If launch turns the ball down, the next paddle is tried.
            if (!b.launch(p, (b.posX - p.posX << 1) * b.speed / p.bodyWidth, !top)) {
                continue;
            }
            // The ball is put clear of the paddle so it is not caught again next frame.
            if (top) {
                b.posY = p.getBottomY() + b.radius;
            } else {
                b.posY = p.getTopY() - b.radius;
                p.bobPending = true;
                p.bobStep = -1;
            }
            // Each unit destroyed before the next paddle touch scores one more: the third scores
            // points + 2.
            scoreBonus = 0;
            SoundPlayer.play(6, 1);
            return;
        }
    }

    // The first standing unit that a box of half size r around (x, y) touches.
    private static MapUnit findBrick(int x, int y, int r) {
        // 1280 and 9984 are 5 and 39 px in 8.8, so screen positions become field positions.
        x -= 1280;
        y -= 9984;
        for (int i = 0; i < brickCount; i++) {
            MapUnit u = bricks[i];
            if (u.active && x + r >= u.getLeftX() + u.offsetX && x - r <= u.getRightX() + u.offsetX
                    && y + r >= u.getTopY() + u.offsetY && y - r <= u.getBottomY() + u.offsetY) {
                return u;
            }
        }
        return null;
    }

    private static void hitBricks(Actor b) {
        MapUnit u = findBrick(b.posX, b.posY, b.radius);
        if (u == null) {
            return;
        }
        boolean fixed = u.isFixedType();
        // Ball flag 1 goes through breakable units, flag 2 breaks one with a single hit.
        if (fixed || (b.flags & 1) == 0) {
            int px = b.prevX - 1280;
            // A ball that overlapped the unit horizontally before its move came from above or
            // below, so velY turns; otherwise velX.
            if (px + b.radius >= u.getLeftX() + u.offsetX && px - b.radius <= u.getRightX() + u.offsetX) {
                b.velY = -b.velY;
            } else {
                b.velX = -b.velX;
            }
            // Back to the last position so the ball leaves the unit.
            b.posX = b.prevX;
            b.posY = b.prevY;
        }
        b.onHit(!fixed);
        // Flag 2 deals maxHits at once.
        hitBrick(u, (b.flags & 2) != 0 ? u.maxHits : 1);
    }

    private static void hitBrick(MapUnit u, int damage) {
        SoundPlayer.play(4, 1);
        if (u.groupIndex >= 0) {
            units[u.groupIndex].params[10] = 1;
        }
        if (u.isFixedType()) {
            return;
        }
        // unitTypes column 3 is the number of hits a unit takes.
        u.hitsTaken += damage;
        // The damage frame is hitsTaken - 1, held at maxHits - 1: with maxHits 3 the fifth hit
        // shows frame 2.
        if (u.hitsTaken < u.attributes[3]) {
            u.frameIndex = (u.hitsTaken < u.maxHits ? u.hitsTaken : u.maxHits) - 1;
            if (u.groupIndex < 0) {
                // Ungrouped units live in mapImage, so the new frame is drawn there.
                u.drawAt(mapGraphics, 5 + u.gridX * 10, 39 + u.gridY * 10);
            }
            return;
        }
        score += u.points + scoreBonus;
        scoreBonus++;
        u.destroy();
        u.active = false;
        // The unit is also erased from mapImage, which is not redrawn otherwise.
        u.eraseCells(mapGraphics);
    }

    private static boolean hitEnemy(int x, int y, int r) {
        for (int i = 0; i < enemyCount; i++) {
            Enemy e = enemies[i];
            // Box test: the enemy's 6 px half size plus r on both axes.
            if (e.canHit && Math.abs(e.posX - x) < r + 1536 && Math.abs(e.posY - y) < r + 1536) {
                e.onHit();
                // Only the first enemy touched takes the hit.
                return true;
            }
        }
        return false;
    }

    private static void applyItem(int kind, Player2 p) {
        switch (kind) {
            case 1:
                // Counting down from the last ball leaves the new copies unvisited; each free ball
                // gets one copy with velX mirrored, up to 16 balls.
                for (int i = ballCount - 1; i >= 0 && ballCount < balls.length; i--) {
                    if (!balls[i].attached) {
                        Actor c = new Actor(balls[i]);
                        c.velX = -c.velX;
                        balls[ballCount++] = c;
                        ballCounts[0]++;
                    }
                }
                break;
            case 2:
                p.decreaseLevel();
                break;
            case 3:
                p.increaseLevel();
                break;
            case 4:
                power(p, 4);
                p.laserSprite.queueSequence((byte) 0);
                p.laserSprite.renderFlags |= 0x10000;
                break;
            case 5:
                power(p, 2);
                p.shieldSprite.queueSequence((byte) 6);
                break;
            case 6:
                power(p, 8);
                break;
            case 7:
                power(p, 0x80);
                break;
            case 8:
                // One more spare ball.
                ballCounts[1]++;
                break;
            case 9:
                power(p, 0x200);
                p.state = 6;
                break;
            case 10:
                power(p, 0x2000);
                break;
            case 19:
                p.spinTimer = 10000L;
                break;
            case 20:
                p.tiltTimer = 10000L;
                break;
            case 21:
                p.reverseTimer = 10000L;
                break;
            case 22:
                p.freezeTimer = 3000L;
                break;
            case 23:
                if (players[1] == null) {
                    players[1] = new Player2(true);
                }
                break;
            case 24:
                pendingSpeed = maxSpeed;
                pendingSpeedFlag = true;
                break;
            default:
                // 11 to 18 charge every ball with one of the ball flags.
                if (kind >= 11 && kind <= 18) {
                    for (int i = 0; i < ballCount; i++) {
                        balls[i].addFlag(CHARGES[kind - 11]);
                    }
                }
                break;
        }
    }

    // The paddle powers share powerTimer and replace each other.
    private static void power(Player2 p, int flag) {
        // 0xFFFFD471 clears flags 2, 4, 8, 0x80, 0x100, 0x200, 0x800 and 0x2000, so only the new
        // power stays.
        p.stateFlags &= 0xFFFFD471;
        p.setFlag(flag);
        // 10 s; the bar in paint starts 200 px wide.
        powerTimer = 10000L;
        powerActive = true;
    }

    private static void addObject(Sprite s, int kind, int vx, int vy) {
        // With all 32 slots taken the sprite is not added.
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] == null) {
                objects[i] = s;
                objKind[i] = kind;
                objVX[i] = vx;
                objVY[i] = vy;
                return;
            }
        }
    }

    private static void addShot(int x, int y, int kind) {
        // With all 16 slots taken the shot is not added.
        for (int i = 0; i < shotKind.length; i++) {
            if (shotKind[i] == 0) {
                shotX[i] = x;
                shotY[i] = y;
                shotKind[i] = kind;
                return;
            }
        }
    }

    // ── Helpers for Actor, Player2, MapUnit and Enemy ─────────────────────────

    static int baseSpeed() {
        return levelInfo[levelIndex][1];
    }

    static int randomIndex(int n) {
        return random.nextInt(n);
    }

    static int isqrt(int v) {
        return (int) Math.sqrt(v);
    }

    // Velocities are per 50 ms; this is the share of one for this frame.
    static int scale(int v) {
        // With frameDelta 40 a velocity of 256 moves 204; the long product cannot overflow.
        return (int) (v * frameDelta / 50L);
    }

    static int scrollDelta(int tilt) {
        return scale(tilt);
    }

    // Angles are in degrees; sine and cosine carry 12 fraction bits.
    static int sinAt(int a) {
        // sinAt(90) is 4096; the cast cuts toward zero.
        return (int) (Math.sin(a * Math.PI / 180.0) * 4096.0);
    }

    static int cosAt(int a) {
        return (int) (Math.cos(a * Math.PI / 180.0) * 4096.0);
    }

    static int angle(int a, int b) {
        // A sum of 370 gives 10; negative sums stay negative.
        return (a + b) % 360;
    }

    // Holds the level's end back while a unit's last effect plays.
    static void addDelay(long ms) {
        // An overrun below 0 is dropped so the added time counts in full.
        if (endDelay < 0L) {
            endDelay = 0L;
        }
        endDelay += ms;
    }

    static void clearGrid(int value, int[][] cells) {
        for (int x = 0; x < cells.length; x++) {
            for (int y = 0; y < cells[x].length; y++) {
                // Frees every cell that holds this unit's index.
                if (cells[x][y] == value) {
                    cells[x][y] = -1;
                }
            }
        }
    }

    // A one-shot animation of sprite id at (x, y) in 8.8 fixed point.
    static void drawEffect(short id, int anim, int page, int x, int y) {
        Sprite s = new Sprite((byte) 1, x, y, new int[] { anim, 0, 0 }, id);
        s.setSequence(page);
        addObject(s, -1, 0, 0);
    }

    // Drops an item of the given kind (animation kind of sprite 70); down false sends it up.
    static void dropItem(int kind, int x, int y, int vx, int vy, boolean down) {
        // Items move 2 px per 50 ms down (or up) on top of vy.
        addObject(new Sprite((byte) 1, x, y, new int[] { kind, 0, 1 }, (short) 70), kind, vx,
                vy + (down ? 512 : -512));
    }

    // Shows a message in the middle of the field for time quarter seconds; keep leaves a
    // message that is still showing in place.
    static void showMessage(String text, int page, int time, boolean keep, BitmapFont font) {
        if (keep && msgTimer > 0L) {
            return;
        }
        msgText = text;
        msgPage = page;
        // time 8 gives 2000 ms.
        msgTimer = time * 250L;
        msgFont = font;
    }

    static byte[] textBytes(int id) {
        return texts[id];
    }

    private static String text(int id) {
        try {
            return new String(texts[id], "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    // Tiles frame over the w by h cells, then the damage frame for that stage, then the overlay.
    static void drawUnit(Graphics g, int frame, int damageFrame, int x, int y, int w, int h, int damage, int overlay) {
        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h; j++) {
                activeSprite.drawChar(g, frame, x + i * 10, y + j * 10, 0);
                if (damage >= 0) {
                    // Damage stages count from damageFrame; a damage below 0 draws none.
                    activeSprite.drawChar(g, damageFrame + damage, x + i * 10, y + j * 10, 0);
                }
            }
        }
        if (overlay >= 0) {
            // The overlay is drawn once, at the unit's first cell.
            activeSprite.drawChar(g, overlay, x, y, 0);
        }
    }

    static void playPowerSound(int action) {
        // Action 0 plays sound 3 (laser) and action 2 plays sound 5 (aura).
        SoundPlayer.play(3 + action, 1);
    }

    // Laser pairs (kind 0) leave both paddle ends, a missile (kind 1) its centre, rise above it.
    static void fireShots(int kind, int rise) {
        Player2 p = players[0];
        lastActionTime = System.currentTimeMillis();
        if (kind == 0) {
            addShot(p.getLeft(), p.posY - rise, 1);
            addShot(p.getRight(), p.posY - rise, 1);
        } else {
            addShot(p.posX, p.posY - rise, 2);
        }
    }

    // Serves a spare ball once the last one is lost.
    static void serveSpare() {
        // Takes one spare ball.
        ballCounts[1]--;
        players[0].resetState();
        serve(players[0]);
        SoundPlayer.play(0, -1);
    }

    // The magnet (players[0] flag 8) pulls every ball.
    static void pullBalls() {
        magnetBalls = ballCount;
        for (int i = 0; i < ballCount; i++) {
            balls[i].pulled = true;
        }
    }

    // Draws everything under the paddles once a frame: the map, moving units, enemies, items.
    static void drawScene(Graphics g) {
        // paint clears sceneDrawn, so further calls in the same paint draw nothing.
        if (sceneDrawn) {
            return;
        }
        sceneDrawn = true;
        g.setClip(0, 0, 240, 320);
        g.drawImage(mapImage, 0, 0, 0);
        g.setClip(5, 39, 230, 257);
        for (int i = 0; i < brickCount; i++) {
            MapUnit u = bricks[i];
            if (!u.active) {
                continue;
            }
            if (u.groupIndex >= 0) {
                // Grouped units carry 8.8 positions; >> 8 gives pixels.
                u.drawBody(g, 5 + (u.gridX + u.offsetX >> 8), 39 + (u.gridY + u.offsetY >> 8));
            }
            if (u.sprite != null) {
                u.sprite.draw(g);
            }
        }
        for (int i = 0; i < enemyCount; i++) {
            if (enemies[i].aiState < 3) {
                enemies[i].sprite.draw(g);
            }
        }
        g.setClip(0, 0, 240, 320);
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] != null) {
                objects[i].draw(g);
            }
        }
    }

    protected void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        // While loading, after a failure or once released, only black is drawn.
        if (state != 1 && state != 3) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            return;
        }
        sceneDrawn = false;
        BitmapFont.graphics = g;
        players[0].render(g, false);
        if (players[1] != null) {
            players[1].render(g, true);
        }
        if (players[2] != null) {
            players[2].render(g, true);
        }
        for (int i = 0; i < ballCount; i++) {
            balls[i].render(g, i);
        }
        g.setClip(0, 0, 240, 320);
        for (int i = 0; i < shotKind.length; i++) {
            if (shotKind[i] != 0) {
                sprites[77].drawChar(g, shotKind[i] - 1, shotX[i] >> 8, shotY[i] >> 8, 0);
            }
        }

        BitmapFont font = fonts[0];
        font.setCurrentPage(0);
        font.drawString(g, text(0) + score, 0, 6, 1);
        font.drawString(g, text(2) + (levelIndex + 1) + "  " + text(1) + ballCounts[1], 0, 20, 1);
        if (powerActive && powerTimer > 0L) {
            g.setColor(0xFFFF00);
            // The bar's width is powerTimer / 50: 200 px at 10 s, shrinking to 0.
            g.fillRect(20, 34, (int) (powerTimer / 50L), 2);
        }
        if (msgTimer > 0L) {
            msgFont.setCurrentPage(msgPage);
            msgFont.drawString(g, msgText, 0, 170, 3);
        }
        if (paused) {
            font.setCurrentPage(0);
            font.drawString(g, text(3), 0, 150, 3);
        }
    }

    // Key bits: left/right 0x20000/0x40000 (controlMode 0), or 4 and star 0x4/0x400 and 6 and
    // pound 0x8/0x1000 (controlMode 1), move players[0]; 7 and 1 (0x80/0x200000) and 9 and 3
    // (0x200/0x400000) move players[2] and 2 (0x100000) sends its ball; fire and 5 are 0x10.
    private int keyBit(int keyCode) {
        // Number keys are matched before game actions, so 4 and 6 keep their own bits even where
        // they are also LEFT and RIGHT.
        switch (keyCode) {
            case KEY_NUM1: return 0x200000;
            case KEY_NUM2: return 0x100000;
            case KEY_NUM3: return 0x400000;
            case KEY_NUM4: return 0x4;
            case KEY_NUM5: return 0x10;
            case KEY_NUM6: return 0x8;
            case KEY_NUM7: return 0x80;
            case KEY_NUM9: return 0x200;
            case KEY_STAR: return 0x400;
            case KEY_POUND: return 0x1000;
        }
        switch (getGameAction(keyCode)) {
            case LEFT: return 0x20000;
            case RIGHT: return 0x40000;
            case FIRE: return 0x10;
        }
        return 0;
    }

    protected void keyPressed(int keyCode) {
        // The right soft key leaves to the pack at any time.
        if (keyCode == -7) {
            GameHost.instance.destroy();
            return;
        }
        // Keys other than the right soft key do nothing unless the game runs.
        if (state != 1) {
            return;
        }
        // While paused, any key only resumes.
        if (paused) {
            paused = false;
            return;
        }
        if (keyCode == -6) {
            paused = true;
            return;
        }
        // At the end of the game any key leaves.
        if (players[0].state == 5) {
            GameHost.instance.destroy();
            return;
        }
        int bit = keyBit(keyCode);
        // The keys last used for moving choose the control set Player2 checks.
        if ((bit & 0x140C) != 0) {
            controlMode = 1;
        } else if ((bit & 0x60000) != 0) {
            controlMode = 0;
        }
        // inputFlags holds keys that are down; pressedFlags holds the presses for the next frame
        // of updateGame.
        inputFlags |= bit;
        pressedFlags |= bit;
    }

    protected void keyReleased(int keyCode) {
        // The soft keys set no bits.
        if (keyCode != -6 && keyCode != -7) {
            inputFlags &= ~keyBit(keyCode);
        }
    }
}
