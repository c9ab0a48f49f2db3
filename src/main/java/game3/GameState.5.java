package game3;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import SellaNia.TextPainter;

public class GameState extends Canvas implements TextPainter, Runnable
{
    private static final int ID_SHOP = 998;
    private static final int ID_HOME = 999;
    private static final int GLYPH_PAD_Y = 3;
    private static final int GLYPH_LINE_HEIGHT = 9;
    private static final int SCROLL_INTERVAL_MS = 25;
    public static byte[] stringTable;
    public static byte[] levelData;
    public static byte[] backdrop;
    public static byte[] mapData;
    public static byte[] scriptData;
    public static byte[] soundData;
    public static byte[] animData;
    public static byte[] spriteSheetM;
    public static byte[] paletteData;
    public static byte[] fontData;
    public static byte[] menuData;
    public static byte[] itemData;
    public static byte[] levelData2;
    public static byte[] dialogData;
    public static byte[] effectData;
    public static byte[] musicData;
    public static Image[] images;
    public static boolean[] flags;
    public static byte[] counters;
    public static int[] gameState;
    public static int colorCount;
    public static byte[][] resourceBytes;
    public static boolean gameOver;
    public static boolean finished;
    static Actor currentRoom;
    public static Random random = new Random();
    public static int bonus = 0;
    public static int entityCount = 0;
    public static int[] pattern = new int[] { 5, 2, -1, 3, 2, 2 };
    public static int cameraX = 0;
    public static int cameraY = 0;
    public static int screenWidth = 240;
    public static int viewHeight = 320 - (margin << 1);
    public static Sprite atlas;
    public static int tileSize = 12;
    public static int keyDown = 0;
    public static int keyUp = 0;
    public static int activeIndex = -1;
    public static int offsetX = 0;
    public static int offsetY = 0;
    public static int targetX = 0;
    public static int targetY = 0;
    public static Sprite currentTextFont = null;
    public static byte[] saveData2;
    public static byte[] levelTable;
    private static byte[][] layers;
    private static byte[] bufferU = null;
    private static byte[] bufferV;
    public static Sprite cursorTile = null;
    static byte[] cacheB;
    static byte[] cacheC;
    static byte[] cacheD;
    static byte[] cacheE;
    static byte[] cacheF;
    static byte[] cacheG;
    private static int lastDrawX = -10000;
    private static int lastDrawY = -10000;
    static int entityTotal;
    static boolean[] activeFlags;
    static byte[] entityFlags;
    static int currentGroupSize;
    static int currentGroupStart;
    static boolean lockActive;
    static Actor focusEntity;
    static int focusOffsetX;
    static int focusOffsetY;
    public static Actor[] objects;
    public static Actor hero;
    public static Actor partner;
    public static Actor npc;
    public static Actor boss;
    public static int[] entityOrder;
    public static int[] drawOrder;
    public static int[] mapC;
    public static int[] sortKeys;
    public static int[] hintIndices;
    public static byte[] mapRegion;
    public static int[][] pathGrid;
    public static int[][] pathCosts;
    public static String[] dialogStrings;
    public static int timer;
    public static int currentMusic;
    public static int nextMusic;
    public static int queuedMusic;
    public static byte[][] animFrames;
    public static int[] keyTable;
    public static int turnState;
    public static int retryCount;
    public static int turnPhase;
    static int[] queueTable;
    public static boolean isDemo;
    private static int partitionIndex;
    public static byte[] gameData;
    public static int[] layerIds;
    public static long[] noteLengths;
    public static Graphics canvasGraphics;
    private static int[] levelOrder;
    public static byte[] codeBytes;
    public static Sprite focusActor;
    public static Sprite fifthActor;
    public static int[][] tileRows;
    public static int[][] tileCols;
    public static int inputMask;
    public static boolean audioReady;
    private static long lastFrameTime = 600L;
    private static long cooldown = 12L;
    private static long lastBlinkTime;
    private static int blinkOffset;
    private static Player player;
    private static int currentTrack;
    private static long[] delayTable;
    private static long lastFrameTime2;
    private static InputStream dataStream;
    private static int dataOffset;
    private static boolean tryLoadAll()
    {
        // Uses a non-short-circuit &=, so every script in the current group runs each call even
        // after one reports false.
        GameHud.tickSprites();
        boolean allLoaded = true;
        for(int i = 0; i < currentGroupSize; ++i)
        {
            allLoaded &= runScript(currentGroupStart + i);
        }
        // Sets both the offset and the target, so the camera jumps to the focus entity without
        // panning.
        if(focusEntity != null)
        {
            offsetX = -focusEntity.posX - focusOffsetX;
            offsetY = -focusEntity.posY - focusOffsetY;
            targetX = offsetX;
            targetY = offsetY;
        }
        return allLoaded;
    }

    static void loadPending()
    {
        // Scripts of active entities outside the current group run here. Entities with flag bit 2
        // are reloaded, and the rest release their group.
        for(int i = 0; i < entityTotal; ++i)
        {
            if(activeFlags[i] && (i < currentGroupStart || i >= currentGroupStart + currentGroupSize))
            {
                boolean loaded = runScript(i);
                if(loaded)
                {
                    if((entityFlags[i] & 2) != 0)
                    {
                        CameraController.loadEntity(i, true);
                    } else
                    {
                        releaseGroup(i);
                    }
                }
            }
        }
    }

    static void processLoad()
    {
        // With the lock held and input bit 1 set, loading is forced to completion in one call by
        // spinning until every script reports done.
        if(lockActive && (inputMask & 1) > 0)
        {
            while(!tryLoadAll())
            {}
            stopLevel();
            GameHud.tickSprites();
            GameHud.setScreen(0);
        } else
        {
            // Otherwise only one step runs per call, and the level stops once all scripts finish.
            boolean done = tryLoadAll();
            if(done)
            {
                stopLevel();
            }
        }
    }

    static Actor findRoomById(int id)
    {
        // The two reserved ids are looked up through the hint table before searching.
        switch(id)
        {
            case ID_SHOP:
                id = hintIndices[7];
                break;
            case ID_HOME:
                id = hintIndices[1];
                break;
        }
        // Only the first gameState[32] entries of drawOrder are searched. The first match on
        // params[14] wins, and null means no room has that id.
        for(int i = 0; i < gameState[32]; ++i)
        {
            if(objects[drawOrder[i]].params[14] == id)
            {
                return objects[drawOrder[i]];
            }
        }
        return null;
    }

    static void renderTile(int targetIdx, int tileIdx)
    {
        // The sprite is reloaded only on first use and then marked loaded. Tiles are addressed as
        // a 16-wide grid, so tileIdx 37 uses row 2, column 5.
        if(Actor.loaded[targetIdx])
        {
            Actor.sprites[targetIdx].setTiles(tileIdx, tileRows[tileIdx / 16], tileCols[tileIdx % 16]);
        } else
        {
            Actor.loaded[targetIdx] = true;
            Actor.reloadSprite(targetIdx);
            Actor.sprites[targetIdx].setTiles(tileIdx, tileRows[tileIdx / 16], tileCols[tileIdx % 16]);
        }
    }

    public static boolean showDialog(Actor host)
    {
        int npcId;
        // The gameData[36] check takes precedence over gameData[37]. Only the first branch also
        // dispatches and changes the player state.
        if(gameData[36] >= 70)
        {
            npcId = 8;
            CameraController.dispatch(182, 83, -1, -1, -1);
            Actor.player.setState(5);
        } else
        {
            npcId = gameData[37] >= 70 ? 9 : -1;
        }
        if(npcId != -1)
        {
            int portrait;
            // stored as a signed byte, read as unsigned
            if((portrait = codeBytes[201 * host.params[12]]) < 0)
            {
                portrait += 256;
            }
            gameState[6] = host.params[22];
            timer = 30;
            GameHud.splitByBracket(readUtf8String(dialogData, npcId));
            dialogStrings[0] = readUtf8String(backdrop, portrait);
            return true;
        }
        return false;
    }

    public static void sortSprites()
    {
        // sort key: layer, then row, then column, then sprite id
        for(int i = 0; i < gameState[2]; ++i)
        {
            // Sort key layout from high bits to low: layer in bits 28 and up, tile row (posY / 16)
            // in bits 18–27, tile column (posX / 16) in bits 8–17, and the low byte of spriteId.
            // For example, attr 1, posY 160, posX 32 and id 5 give (1 << 28) + (10 << 18) + (2 <<
            // 8) + 5. A column of 1024 or more would spill into the row field.
            sortKeys[i] = (objects[entityOrder[i]].attr << 28) + ((objects[entityOrder[i]].posY >> 4) << 18) + ((objects[entityOrder[i]].posX >> 4) << 8) + ((objects[entityOrder[i]].spriteId & 0xFF));
        }
        GameHud.quickSortIndices(partitionIndex, gameState[2] - 1);
        // Clear every mark first so marks from the previous frame do not linger.
        for(int i = 0; i < gameState[2]; ++i)
        {
            objects[entityOrder[i]].wasMoved = false;
        }
        // Any kind-1 actor that sorts after a kind-3 or kind-4 actor is flagged. The loop is O(n²)
        // in the sprite count.
        for(int i = 0; i < gameState[2]; ++i)
        {
            if(objects[entityOrder[mapC[i]]].kind == 3 || objects[entityOrder[mapC[i]]].kind == 4)
            {
                for(int j = i + 1; j < gameState[2]; ++j)
                {
                    if(objects[entityOrder[mapC[j]]].kind == 1)
                    {
                        objects[entityOrder[mapC[j]]].wasMoved = true;
                    }
                }
            }
        }
    }

    public static void renderSprites(Graphics g, int max)
    {
        sortSprites();
        for(int i = 0; i < gameState[2]; ++i)
        {
            Actor actor;
            // Actors with attr 0 are never painted. Among kinds 1 and 2, only spriteIndex 7 is
            // drawn here.
            if((actor = objects[entityOrder[mapC[i]]]).isInView() && actor.attr != 0)
            {
                if((actor.kind == 1 || actor.kind == 2) && actor.spriteIndex == 7)
                {
                    actor.paint(g);
                }
                if(actor.kind == 3 || actor.kind == 4)
                {
                    actor.paint(g);
                }
            }
        }
    }

    static int indexOfEntity(Actor entity)
    {
        for(int i = 0; i < gameState[3]; ++i)
        {
            if(objects[i] == entity)
            {
                return i;
            }
        }
        return -1;
    }

    static int findEntityById(int id)
    {
        int idx = -1;
        if(objects != null)
        {
            for(int i = 0; i < gameState[3]; ++i)
            {
                if(objects[i] != null && objects[i].spriteId == id)
                {
                    idx = i;
                    break;
                }
            }
        }
        return idx;
    }

    public static boolean isSpecialType(int type)
    {
        if(type != 10 && type != 10 && type != 12 && type != 13 && type != 14 && type != 22 && type != 50 && type != 51 && type != 26 && type != 31 && type != 16)
        {
            return false;
        }
        return true;
    }

    public static void initRandomState()
    {
        turnState = turnPhase = 1;
        // Masking clears the sign bit so the modulo is never negative.
        int id = (random.nextInt() & 2147483647) % 5;
        keyTable[0] = id;
        for(int i = 1; i < 5; ++i)
        {
            int cand = (random.nextInt() & 2147483647) % 16;
            keyTable[i] = cand;
        }
        gameData[1] = (byte)keyTable[0];
        gameData[3] = (byte)keyTable[1];
        gameData[5] = (byte)keyTable[2];
        gameData[7] = (byte)keyTable[3];
        gameData[9] = (byte)keyTable[4];
        int options;
        // Value 3 is always skipped, becoming 4. When gameData[0] is 0, 4 is skipped as well, so
        // with range 0–5 a roll of 3 becomes 4 and then 5.
        if((options = (random.nextInt() & 2147483647) % (gameData[0] == 0 ? 6 : 5)) == 3)
        {
            ++options;
        }
        if(gameData[0] == 0 && options == 4)
        {
            ++options;
        }
        gameData[2] = (byte)options;
        // The range is one larger when gameData[0] is 0 so the skipped value leaves the same count
        // of outcomes.
        options = (random.nextInt() & 2147483647) % (gameData[0] == 0 ? 15 : 14);
        if(gameData[0] == 0 && options == 4)
        {
            ++options;
        }
        gameData[4] = (byte)options;
        options = (random.nextInt() & 2147483647) % (gameData[0] == 0 ? 6 : 5);
        if(gameData[0] == 0 && options == 4)
        {
            ++options;
        }
        gameData[6] = (byte)options;
        counters[0] = 11;
    }

    public static void drawLoadingScreen()
    {
        Graphics g = canvasGraphics;
        MenuRenderer.drawTitleBar(g, false);
        focusActor.setStyle(1);
        focusActor.drawString(g, readStringAt(stringTable, 17), 120, 7, 1);

        // Button heights and gaps are fixed pixel values for the 240-wide layout. Only the third
        // button's result is kept.
        int btnTop = 54;
        int btnGap = 49;
        drawButton(canvasGraphics, 4, btnTop, 232, 48, 9);
        btnTop += btnGap;
        drawButton(canvasGraphics, 4, btnTop, 232, 44, 9);
        btnTop += 45;
        queueTable[0] = drawButton(canvasGraphics, 4, btnTop, 232, 121, 9);
        GameHud.drawMusicToggle();
        GameHud.drawSelectionBar(false);
        GameHud.drawCounter();
        GameHud.drawMenuOptions();
        GameHud.readByte();
        MenuRenderer.drawHud(canvasGraphics);
    }

    public static void drawMenu()
    {
        if(isDemo)
        {
            drawCard(94, 145, 63, 86, 8, 5281000, 8443128, 8);
        } else
        {
            drawCard(94, 163, 63, 86, 8, 5281000, 8443128, 8);
        }
    }

    public static int levelToIndex(int level)
    {
        // Levels map in pairs after level 4, so 5–6 give 1 and 9–10 give 3. Any other level gives
        // -1.
        switch(level)
        {
            case 4:
                return 0;

            case 5:
            case 6:
                return 1;

            case 7:
            case 8:
                return 2;

            case 9:
            case 10:
                return 3;
        }
        return -1;
    }

    public static void releaseResources()
    {
        int i = 0;
        Actor.clearSprites();
        currentTextFont = null;
        objects = null;
        entityOrder = null;
        drawOrder = null;
        Actor.regions = null;
        mapC = null;
        sortKeys = (int[])null;
        pathGrid = (int[][])null;
        pathCosts = (int[][])null;
        dialogStrings = (String[])null;
        mapRegion = (byte[])null;
        boss = null;
        hero = null;
        partner = null;
        npc = null;
        bonus = 0;
        entityCount = 0;
        layerIds = (int[])null;
        noteLengths = (long[])null;
        animFrames = (byte[][])null;
        saveData2 = null;
        levelTable = null;
        layers = (byte[][])null;
        bufferU = (byte[])null;
        bufferV = (byte[])null;
        if(cursorTile != null)
        {
            cursorTile.release();
        }
        cursorTile = null;
        cacheC = (byte[])null;
        cacheB = (byte[])null;
        cacheD = (byte[])null;
        cacheE = (byte[])null;
        cacheF = (byte[])null;
        cacheG = (byte[])null;
        // These reset to the same far-off sentinel used at startup.
        lastDrawX = -10000;
        lastDrawY = -10000;
        Actor.gateCount = 0;
        i = 0;
        // Only the first zoneCount entries are cleared to -1 before the count is reset to 0.
        while(i < Actor.zoneCount)
        {
            Actor.zoneIds[i] = -1;
            Actor.zoneLeft[i] = -1;
            Actor.zoneTop[i] = -1;
            Actor.zoneRight[i] = -1;
            Actor.zoneBottom[i] = -1;
            Actor.zoneCenterX[i] = -1;
            Actor.zoneCenterY[i] = -1;
            i++;
        }
        Actor.zoneCount = 0;
        currentMusic = -1;
        nextMusic = 1;
        queuedMusic = 1;
        fifthActor = null;
        // Collection runs before the shared resource arrays are dropped, so those arrays are freed
        // only at a later collection.
        System.gc();
        mapData = (byte[])null;
        scriptData = (byte[])null;
        fontData = (byte[])null;
        soundData = (byte[])null;
        animData = (byte[])null;
        spriteSheetM = (byte[])null;
        paletteData = (byte[])null;
        menuData = (byte[])null;
        levelData2 = (byte[])null;
        effectData = (byte[])null;
        musicData = (byte[])null;
    }

    public static void drawClippedText(Graphics G, String text, Sprite sprite, int x, int y, int clipValue, boolean scroll, int align)
    {
        int cx = x;
        int cy = y;
        // Align bit 1 centres the box horizontally and bit 8 right-aligns it. Bit 2 centres it
        // vertically and bit 32 bottom-aligns it.
        if((align & 1) != 0)
        {
            cx -= clipValue >> 1;
        }
        if((align & 8) != 0)
        {
            cx -= clipValue;
        }
        if((align & 2) != 0)
        {
            cy -= sprite.lineHeights[0] + 2 >> 1;
        }
        if((align & 32) != 0)
        {
            cy -= sprite.lineHeights[0] + 2;
        }
        // The clip starts 3 pixels above the line and spans the line height plus 9, leaving room
        // for glyphs that extend past the line.
        G.setClip(cx, cy - GLYPH_PAD_Y, clipValue, sprite.lineHeights[0] + GLYPH_LINE_HEIGHT);
        sprite.layout(text);
        if(Sprite.maxWidth > clipValue && scroll)
        {
            // too wide: scroll the text one pixel per interval
            if(lastBlinkTime != 0L)
            {
                if(System.currentTimeMillis() > lastBlinkTime + (long)SCROLL_INTERVAL_MS)
                {
                    lastBlinkTime = 0L;
                    ++blinkOffset;
                    if(blinkOffset >= Sprite.maxWidth)
                    {
                        // After the text has fully scrolled out on the left, it restarts one box
                        // width to the right so it enters from the right edge.
                        blinkOffset = -clipValue;
                    }
                }
            } else
            {
                lastBlinkTime = System.currentTimeMillis();
            }
            sprite.drawString(G, text, x - blinkOffset, y, align);
        } else
        {
            if(Sprite.maxWidth > clipValue)
            {
                // too wide: cut the text and end it with an ellipsis
                sprite.wrap(text, clipValue - 15);
                Sprite.clipStart = 0;
                Sprite.clipEnd = Sprite.glyphWidths[0];
                sprite.drawString(G, text, x, y, align);
                // The clip range is reset to -1 so later string draws are not cut.
                Sprite.clipStart = -1;
                Sprite.clipEnd = -1;
                sprite.drawString(G, "...", x + clipValue - 15, y, align);
            } else
            {
                sprite.drawString(G, text, x, y, align);
            }
        }
        // Restores the full 240x320 screen clip for later drawing.
        G.setClip(0, 0, 240, 320);
    }

    public static void resetScroll()
    {
        lastBlinkTime = 0L;
        blinkOffset = 0;
    }

    static void playTrack(int track)
    {
        // Negative tracks, tracks at or past colorCount, and empty slots are ignored silently.
        if(track < 0 || !audioReady)
        {
            return;
        }
        if(track >= colorCount)
        {
            return;
        }
        try
        {
            if(resourceBytes[track] == null)
            {
                return;
            }
            try
            {
                // While a track is still playing, a new one starts only if it is not a repeat of a
                // non-loop track, its levelOrder is not lower, and it is outside 9–15.
                if(currentTrack >= 0 && isAudioPlaying())
                {
                    if(currentTrack == track && !isLoopTrack(track))
                    {
                        return;
                    }
                    if(levelOrder[track] < levelOrder[currentTrack])
                    {
                        return;
                    }
                    if(track >= 9 && track <= 15)
                    {
                        return;
                    }
                }
                // The previous player is fully torn down before a new one is created, so only one
                // player exists at a time.
                stopAudio();
                currentTrack = track;
                // "RIFF" header: WAV, "#!AMR" header: AMR, otherwise MIDI
                if(resourceBytes[track][0] == 82 && resourceBytes[track][1] == 73 && resourceBytes[track][2] == 70 && resourceBytes[track][3] == 70)
                {
                    player = Manager.createPlayer(new ByteArrayInputStream(resourceBytes[track]), "audio/x-wav");
                } else if(resourceBytes[track][0] == 35 && resourceBytes[track][1] == 33 && resourceBytes[track][2] == 65 && resourceBytes[track][3] == 77 && resourceBytes[track][4] == 82)
                {
                    player = Manager.createPlayer(new ByteArrayInputStream(resourceBytes[track]), "audio/amr");
                } else
                {
                    player = Manager.createPlayer(new ByteArrayInputStream(resourceBytes[track]), "audio/midi");
                }
                if(player.getState() == Player.UNREALIZED)
                {
                    player.realize();
                }
                player.prefetch();
                if(track == 8)
                {
                    // Track 8 repeats indefinitely. Other tracks play once.
                    player.setLoopCount(-1);
                }
                player.start();
                // isAudioPlaying measures elapsed time from this timestamp.
                lastFrameTime2 = System.currentTimeMillis();
                return;
            }
            catch(Exception e)
            {
                return;
            }
        }
        catch(Exception e)
        {
            return;
        }
    }

    static void playFallbackTrack(int volume, int priority)
    {
        if(!audioReady)
        {
            return;
        }
        // This always plays track 8, looped, and the parameters do not change that.
        int track = 8;
        if(track >= colorCount)
        {
            return;
        }
        if(currentTrack >= 0 && player.getState() == Player.STARTED)
        {
            if(track == currentTrack)
            {
                return;
            }
            if(isLoopTrack(currentTrack) && isLoopTrack(track))
            {
                return;
            }
            if(levelOrder[track] < levelOrder[currentTrack])
            {
                return;
            }
            stopAudio();
        }
        try
        {
            // An existing player is reused if one is still held after the checks above.
            if(player == null)
            {
                try
                {
                    if(resourceBytes[track][0] == 82 && resourceBytes[track][1] == 73 && resourceBytes[track][2] == 70 && resourceBytes[track][3] == 70)
                    {
                        player = Manager.createPlayer(new ByteArrayInputStream(resourceBytes[track]), "audio/x-wav");
                    } else
                    {
                        player = Manager.createPlayer(new ByteArrayInputStream(resourceBytes[track]), "audio/midi");
                    }
                    player.realize();
                }
                catch(Exception e) {}
            }
            try
            {
                player.setLoopCount(-1);
                player.prefetch();
                player.start();
            }
            catch(Exception e) {}
            currentTrack = track;
        }
        catch(Exception e)
        {
            return;
        }
    }

    public static void stopAudio()
    {
        if(player == null)
        {
            return;
        }
        try
        {
            // currentTrack is cleared first so the track counts as stopped even if teardown
            // throws.
            currentTrack = -1;
            // Teardown steps down through the states STARTED, then PREFETCHED, then closed,
            // yielding so the player can change state between steps.
            if(player.getState() == Player.STARTED)
            {
                player.stop();
                if(player.getState() != Player.PREFETCHED)
                {
                    Thread.yield();
                }
            }
            if(player.getState() == Player.PREFETCHED)
            {
                player.deallocate();
                if(player.getState() != Player.REALIZED)
                {
                    Thread.yield();
                }
            }
            player.close();
            Thread.yield();
            player = null;
        }
        catch(Exception e) {}
    }

    private static boolean isAudioPlaying()
    {
        // Playback is judged by elapsed time against the track's length in delayTable, not by the
        // player state. Tracks outside 0–15 never count as playing.
        if(player == null || currentTrack < 0 || currentTrack >= 16 || !audioReady)
        {
            return false;
        }
        if(player == null)
        {
            return false;
        }
        try
        {
            long elapsed = System.currentTimeMillis() - lastFrameTime2;
            if(elapsed < delayTable[currentTrack])
            {
                return true;
            }
        }
        catch(Exception e)
        {
            return false;
        }
        return false;
    }

    /**
     * Only tracks 5 and 6 are treated as loop tracks.
     */
    private static boolean isLoopTrack(int track)
    {
        if(track != 5 && track != 6)
        {
            return false;
        }
        return true;
    }

    static void releaseAudio()
    {
        if(player == null)
        {
            return;
        }
        currentTrack = -1;
        try
        {
            player.deallocate();
            player.close();
        }
        catch(Exception e) {}
        player = null;
        System.gc();
    }

    public static void closeStream()
    {
        try
        {
            dataStream.close();
        }
        catch(Exception e) {}
        dataStream = null;
        System.gc();
        // The read position restarts at 0 for the next stream opened.
        dataOffset = 0;
    }

    // Rebuilds a packed record into a table of 2-byte big-endian offsets followed by the entries.
    public static byte[] decompressResource(int resId, boolean compressed)
    {
        int widthByte = 0;
        int dataOffset = 3;
        int dataOffset2 = 1;
        byte[] data = readRecord(resId, compressed);
        widthByte = (int)data[0];
        int count = 0;
        for(int i = 0; i < widthByte; ++i)
        {
            count = (count << 8) + (data[i + dataOffset2] & 255);
        }
        // The output drops the width byte and the packed offsets, then adds (count + 1) 2-byte
        // offsets.
        byte[] res = new byte[data.length - 1 - count];
        // The first entry starts after (count + 1) two-byte offsets. For count 2 that is (2 + 1)
        // << 1 = 6.
        int destOffset = count + 1 << 1;
        int i;
        for(i = 0; i < count; ++i)
        {
            int startOffset = 0;
            for(int j = 0; j < widthByte; ++j)
            {
                startOffset = (startOffset << 8) + (data[j + dataOffset + i * widthByte] & 255);
            }
            startOffset += count * widthByte + dataOffset;
            int endOffset;
            if(i < count - 1)
            {
                endOffset = 0;
                for(int j = 0; j < widthByte; ++j)
                {
                    endOffset = (endOffset << 8) + (data[j + dataOffset + (i + 1) * widthByte] & 255);
                }
                // An entry ends one byte before the next entry's start. The -1 is folded into the
                // base here.
                endOffset += count * widthByte + dataOffset - 1;
            } else
            {
                // The last entry runs to one byte before the end of the record.
                endOffset = data.length - 1;
            }
            res[i << 1] = (byte)(destOffset >> 8);
            res[(i << 1) + 1] = (byte)destOffset;
            System.arraycopy(data, startOffset, res, destOffset, endOffset - startOffset);
            destOffset += endOffset - startOffset;
        }
        // The trailing offset marks the end of the last entry, so readers can take entry i's end
        // from entry i + 1.
        res[i << 1] = (byte)(destOffset >> 8);
        res[(i << 1) + 1] = (byte)destOffset;
        return res;
    }

    public static String readUtf8String(byte[] src, int index)
    {
        // Entry i's start sits at bytes 2i and 2i+1, and its end is entry i + 1's start. For
        // example, index 3 reads bytes 6–7 as the start and bytes 8–9 as the end.
        int start = (src[index << 1] & 255) << 8 | src[(index << 1) + 1] & 255;
        int end = (src[index + 1 << 1] & 255) << 8 | src[(index + 1 << 1) + 1] & 255;
        // An offset past the table gives a visible placeholder instead of an exception.
        if(start >= src.length || end > src.length)
        {
            return "...";
        }
        try
        {
            return Sprite.normalize(new String(src, start, end - start, "UTF-8"));
        }
        catch(Exception e)
        {
            return "";
        }
    }

    public static String readStringAt(byte[] src, int index)
    {
        // Same offset-table layout as readUtf8String, but the text is returned without
        // normalizing.
        int start = (src[index << 1] & 255) << 8 | src[(index << 1) + 1] & 255;
        int end = (src[index + 1 << 1] & 255) << 8 | src[(index + 1 << 1) + 1] & 255;
        if(start >= src.length || end > src.length)
        {
            return "...";
        }
        try
        {
            return new String(src, start, end - start, "UTF-8");
        }
        catch(Exception e)
        {
            return "";
        }
    }

    private static void skipBytes(InputStream input, int n) throws IOException
    {
        byte[] buf = new byte[1024];
        // Skips in 1024-byte chunks through a single scratch buffer.
        while(n > 1024)
        {
            input.read(buf);
            n -= 1024;
        }
        input.read(buf, 0, n);
    }

    private static InputStream openResource(int id)
    {
        String name = "";
        // An id outside 0–35 leaves the name empty.
        switch(id)
        {
            case 0:
                name = "RES_GAMELOFT";
                break;
            case 1:
                name = "RES_SYSTEM";
                break;
            case 2:
                name = "RES_DLG";
                break;
            case 3:
                name = "RES_FONT";
                break;
            case 4:
                name = "RES_SOUNDS";
                break;
            case 5:
                name = "RES_STRINGS";
                break;
            case 6:
                name = "RES_STRINGS_2";
                break;
            case 7:
                name = "RES_STRINGS_3";
                break;
            case 8:
                name = "RES_STRINGS_4";
                break;
            case 9:
                name = "RES_STRINGS_5";
                break;
            case 10:
                name = "RES_WORLDMAP";
                break;
            case 11:
                name = "RES_ROOM_2";
                break;
            case 12:
                name = "RES_TEXBLOCK";
                break;
            case 13:
                name = "RES_ROOM";
                break;
            case 14:
                name = "RES_ROOM_A";
                break;
            case 15:
                name = "RES_ROOM_B";
                break;
            case 16:
                name = "RES_GLOBAL_SPRITES";
                break;
            case 17:
                name = "RES_HILTON";
                break;
            case 18:
                name = "RES_HOME";
                break;
            case 19:
                name = "RES_TOILET";
                break;
            case 20:
                name = "RES_BAR";
                break;
            case 21:
                name = "RES_LOUVRE";
                break;
            case 22:
                name = "RES_CHAMPS_ELYSEES";
                break;
            case 23:
                name = "RES_EIFFEL";
                break;
            case 24:
                name = "RES_TOMB_JAIL";
                break;
            case 25:
                name = "RES_CHARACTER";
                break;
            case 26:
                name = "RES_MANPARTS";
                break;
            case 27:
                name = "RES_MANPARTS_2";
                break;
            case 28:
                name = "RES_MANPARTS_3";
                break;
            case 29:
                name = "RES_MANPARTS_5";
                break;
            case 30:
                name = "RES_MANPARTS_6";
                break;
            case 31:
                name = "RES_WOMANPARTS";
                break;
            case 32:
                name = "RES_WOMANPARTS_1";
                break;
            case 33:
                name = "RES_WOMANPARTS_2";
                break;
            case 34:
                name = "RES_WOMANPARTS_4";
                break;
            case 35:
                name = "RES_WOMANPARTS_5";
                break;
        }
        return ResourceLoader.loader.getClass().getResourceAsStream(ResourceLoader.resourcePath(name));
    }
}
