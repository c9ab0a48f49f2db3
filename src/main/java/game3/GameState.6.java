package game3;

import SellaNia.GloftGLMH;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class GameState extends Canvas implements SellaNia.TextPainter, Runnable
{
    public static Random  random      = new Random ();
    public static int     tileSize    = 12;
    public static Sprite[]  sprites;
    public static Image[]   images;
    public static boolean[] flags;
    public static byte[]    counters;
    public static int[]     gameState;
    private static boolean  repaintPending;
    public static  boolean highlight  = false;
    static  Actor           currentRoom;
    public static int     bonus       = 0;
    public static int     cameraY     = 0;
    public static int     rowCounter  = 0;
    public static Sprite     atlas;
    public static int        lastKey  = 0;
    public static boolean    repaintNeeded;
    public static boolean    inMenu;
    public static int        retryCount;
    static boolean         menuOpen;
    static boolean         debug;
    public static Graphics canvasGraphics;
    public static  int     drawFlags;
    private static long    lastFrameTime;
    private static long    frameStartTime;
    public static  long    frameDelta;
    public static  int     animFrame;
    public static  int     paintCount;
    public static  boolean detailMode;
    public static  boolean hudDirty;
    public static  int     selectX;
    public static  int     selectY;
    public static  Sprite  focusActor;
    public static  int     currentScreen;
    public static  int     nextScreen;
    public static  boolean blink;
    public static  boolean dimmed;
    public static  int     tickCounter;
    public static  long    clockTime;
    public static  int     inputMask;
    public static  int     heldKeys;
    private static int     releasedKeys;
    public static int savedScreen;
    public static int savedParam;
    public static int savedX;
    public static int savedY;
    public static int pendingSound2;
    private static Player player;
    private static int currentTrack;
    private static byte[] recordTable;
    private  static InputStream dataStream;
    private  static int         dataIndex;
    private  static int         dataOffset;
    private static int pauseFrames;
    public static  byte[] readRecord(int recordIndex, boolean closeAfter)
    {
        // Each entry is 10 bytes: file id at 0, length at 2, offset at 6 (big-endian).
        byte fileId = (byte) (recordTable[recordIndex * 10] & 0xFF);
        // Offset comes from bytes 6 to 9 of the entry; for index 3 that is bytes 36 to 39 of the
        // table.
        int offset = ((recordTable[recordIndex * 10 + 1 + 1 + 4] & 0xFF) << 24)
                   | ((recordTable[recordIndex * 10 + 1 + 1 + 4 + 1] & 0xFF) << 16)
                   | ((recordTable[recordIndex * 10 + 1 + 1 + 4 + 2] & 0xFF) << 8)
                   | (recordTable[recordIndex * 10 + 1 + 1 + 4 + 3] & 0xFF);
        // Length comes from bytes 2 to 5 of the entry, assembled high byte first, so 00 00 01 2C
        // gives 300.
        int length = ((recordTable[recordIndex * 10 + 1 + 1] & 0xFF) << 24)
                   | ((recordTable[recordIndex * 10 + 1 + 1 + 1] & 0xFF) << 16)
                   | ((recordTable[recordIndex * 10 + 1 + 1 + 2] & 0xFF) << 8)
                   | (recordTable[recordIndex * 10 + 1 + 1 + 3] & 0xFF);

        // Records 68 and 70 are read one byte later and one byte shorter than their table entry
        // says, so their first stored byte is dropped.
        if (recordIndex == 68 || recordIndex == 70)
        {
            offset++;
            length--;
        }

        // A record in another file invalidates the open stream, because its read position belongs
        // to the previous file.
        if (dataIndex != fileId)
        {
            if (dataStream != null)
            {
                closeStream();
            }
            dataIndex = fileId;
        }

        if (dataStream == null)
        {
            dataStream = openResource(fileId);
            dataOffset = 0;
        }

        // The stream can only move forward; earlier records need a fresh stream.
        int skip;
        // A record that lies before the current position returns null instead of reopening;
        // callers must request records of one file in ascending offset order, or pass closeAfter
        // so the next read starts from zero.
        if ((skip = offset - dataOffset) < 0)
            return null;

        try
        {
            skipBytes(dataStream, skip);
            byte[] data = new byte[length];
            // A single read call may return fewer bytes than asked; the count is not checked, so a
            // short read leaves the tail of the array zero.
            dataStream.read(data, 0, length);
            if (closeAfter)
            {
                closeStream();
            }
            else
            {
                // The position advances only when the stream stays open; after closeAfter the next
                // call reopens the file and starts at offset zero again.
                dataOffset += skip + length;
            }
            return data;
        }
        catch (Exception e)
        {
            // Any read failure yields null, and the stream and position are left as they were.
            return null;
        }
    }

    public GameState()
    {
        setFullScreenMode(true);

        frameStartTime = System.currentTimeMillis();
        paintCount = 0;
        currentScreen = 2;
        nextScreen = -1;
        blink = false;
        dimmed = true;
        tickCounter = 0;
        clockTime = 0;

        System.gc();

        SellaNia.MenuDrawer.setRenderer(this);
        SellaNia.MenuDrawer.setLineHeight(12);
    }

    public final void drawText(Graphics g, int x, int y, byte style, String text, int maxWidth)
    {
        switch (style)
        {
            case 2:
                focusActor.setStyle(2);
                break;
            case 3:
            case 4:
                focusActor.setStyle(0);
                y -= 12;
                break;
            default:
                focusActor.setStyle(0);
                break;
        }

        focusActor.drawString(g, text, x, y, maxWidth);
    }

    public final byte getLanguage()
    {
        if (GloftGLMH.urlBase.equals("SP"))
            return 0;
        else if (GloftGLMH.urlBase.equals("BR"))
            return 0;
        else
            return 0;
    }

    public final void drawBackground()
    {
    }

    public static void startLoader()
    {
        new Thread(GameApp.worker).start();
    }

    public void run()
    {
        try
        {
            Display.getDisplay(GameApp.midlet).getCurrent();
        }
        catch (Exception e)
        {
        }

        drawFlags |= 1;

        // Load the record index table.
        try
        {
            InputStream stream = GameApp.app.getClass().getResourceAsStream(GameApp.resolvePath("0"));
            // 2014 bytes hold 201 full 10-byte entries, so valid record indexes run from 0 to 200.
            recordTable = new byte[2014];
            stream.read(recordTable, 0, 2014);
            stream.close();
        }
        catch (Exception e)
        {
        }

        // Clearing bit 1 of drawFlags ends the loop, after which the display is released and the
        // app shuts down.
        while ((drawFlags & 1) != 0)
        {
            lastFrameTime = frameStartTime;
            frameStartTime = System.currentTimeMillis();
            frameDelta = frameStartTime - lastFrameTime;

            // A backwards clock would give a negative delta; it is replaced by 100 ms so timers
            // keep moving forward.
            if (frameDelta < 0)
            {
                lastFrameTime = frameStartTime;
                frameDelta = 100;
            }

            // Animation freezes while screen 4 is in sub-state 31, the state showNotify sets when
            // restoring a saved screen.
            if (!(gameState != null && gameState.length != 0 && gameState[0] == 31 && currentScreen == 4))
            {
                animFrame++;
            }

            // Bit 2 of drawFlags is set while the canvas is hidden, so no frames are requested
            // then.
            if ((drawFlags & 2) == 0)
            {
                repaint();
                serviceRepaints();
            }

            // Cap the loop at one frame per 80 ms.
            try
            {
                // Example: a frame that took 30 ms sleeps 50 ms, keeping the cycle near 80 ms;
                // slower frames do not sleep.
                if (frameDelta < 80 && frameDelta >= 0)
                {
                    Thread.sleep((long) (80 - frameDelta));
                }
            }
            catch (Exception e)
            {
            }

            if (animFrame % 7 == 0)
            {
                System.gc();
            }
        }

        player = null;
        Display.getDisplay(GameApp.midlet).setCurrent(null);
        GameApp.app.shutdown();
    }

    public void paint(Graphics g)
    {
        if (pauseFrames > 0)
        {
            pauseFrames--;
            return;
        }

        // Nothing is drawn until the loader thread has filled the record table.
        if (recordTable == null)
            return;

        if ((drawFlags & 2) != 0)
            return;

        canvasGraphics = g;

        try
        {
            // dimmed marks a freshly entered screen: message 0 initialises it once before the
            // per-frame messages 1 and 2.
            if (dimmed)
            {
                dimmed = false;
                tickCounter = 0;
                clockTime = 0;

                ScreenDispatcher.dispatch(currentScreen, 0);
            }

            ScreenDispatcher.dispatch(currentScreen, 1);

            // Input gathered since the last frame is consumed by message 1, so pressed and
            // released bits are cleared right after it; held keys persist.
            inputMask = 0;
            releasedKeys = 0;
        }
        catch (Exception e)
        {
        }

        ScreenDispatcher.dispatch(currentScreen, 2);

        // blink requests a screen change: message 3 lets the old screen finish, then nextScreen
        // takes effect and the next paint sends message 0.
        if (blink)
        {
            ScreenDispatcher.dispatch(currentScreen, 3);
            blink = false;
            dimmed = true;

            // Leaving any screen except 98 drops the per-screen arrays; code on the next screen
            // must recreate them before use.
            if (currentScreen != 98)
            {
                sprites = null;
                counters = null;
                flags = null;
                gameState = null;
                images = null;
            }

            currentScreen = nextScreen;
            nextScreen = -1;
        }

        paintCount++;
        tickCounter++;
        // clockTime counts milliseconds spent on the current screen, reset together with
        // tickCounter on entry.
        clockTime += frameDelta;
    }

    public void showNotify()
    {
        // Screen 98 ignores visibility changes entirely, in both directions.
        if (currentScreen == 98)
            return;

        // gameState must be non-null here; unlike hideNotify, this method does not check it.
        if (!inMenu && gameState[0] != 1)
        {
            Actor.player.setState(6);
        }

        if (Actor.mode == 3 && Actor.pendingMode == 8)
        {
            Actor.player.setState(3);
        }

        repaintPending = true;

        // A screen saved on hide is restored by forcing sub-state 31, handled in the branch below
        // for screen 4.
        if (savedScreen != -1)
        {
            Hud.resetCursor2();
            selectX = -1;
            selectY = -1;
            counters[3] = 1;
            gameState[0] = 31;
        }
        else if (pendingSound2 > -1 && currentScreen != 4 && currentScreen != 98)
        {
            playTrack(pendingSound2);
            pendingSound2 = -1;
        }

        if (savedScreen != 9 && flags != null)
        {
            flags[4] = true;
        }

        if ((drawFlags & 2) != 0)
        {
            drawFlags &= ~2;
            ScreenDispatcher.dispatch(currentScreen, 6);
        }

        setFullScreenMode(true);

        if (counters != null)
        {
            if (currentScreen == 3 && counters[0] == 0)
            {
                counters[1] = 1;
            }
            else if (currentScreen == 6 && (counters[0] == 12 || counters[0] == 1))
            {
                counters[1] = 1;
            }
            else if (currentScreen == 4)
            {
                if (gameState[0] == 12)
                {
                    counters[1] = 1;
                }
                else if (gameState[0] == 13)
                {
                    counters[1] = 1;
                }
                else if (gameState[0] == 14)
                {
                    counters[1] = 0;
                }
                else if (gameState[0] == 16)
                {
                    counters[1] = 1;
                }
                else if (gameState[0] == 18)
                {
                    counters[1] = 1;
                }
                else if (gameState[0] == 21)
                {
                    counters[1] = 0;
                }
                else if (gameState[0] == 27)
                {
                    counters[1] = 1;
                }
                else if (gameState[0] == 31)
                {
                    // With debug set and no menu open, saved screens other than 1, 2, 4, 5 and 9
                    // open screen 10 instead of being restored.
                    if (!menuOpen && savedScreen != 1 && savedScreen != 9
                            && savedScreen != 2 && savedScreen != 4
                            && savedScreen != 5 && debug)
                    {
                        counters[1] = 0;
                        Gameplay.setScreen(10);
                    }
                    else
                    {
                        Gameplay.setScreen(savedScreen);
                        gameState[1] = savedParam;
                    }
                }

            }
        }

        Actor.inCombat = false;
        detailMode = true;
        hudDirty = true;
        repaintNeeded = true;

        for (int i = 0; i < 10; i++)
        {
            heldKeys = 0;
            releasedKeys = 0;
            inputMask = 0;
        }
    }

    public void hideNotify()
    {
        if (currentScreen == 98)
            return;

        // Remember a playing track (only 0 or 8) so it can resume later.
        if (pendingSound2 == -1)
        {
            pendingSound2 = -1;
            if (player != null)
            {
                if (currentTrack >= 0 && currentTrack < 16)
                {
                    if (player.getState() == 400)
                        pendingSound2 = currentTrack;
                }
            }

            if (pendingSound2 != 0 && pendingSound2 != 8)
                pendingSound2 = -1;
        }

        stopAudio();
        inputMask = 0;
        releasedKeys = 0;
        heldKeys = 0;

        if (gameState != null && gameState.length > 0)
        {
            if (gameState[0] == 0)
            {
                if (Actor.player != null)
                {
                    if (Actor.mode != 3)
                        Actor.player.setState(0);
                }
            }

            // Screen 4 sub-state is saved only for states 0 to 29 outside this exclusion list and
            // when bonus is not 1; sub-state 31 keeps the earlier saved values.
            if (currentScreen == 4 && gameState[0] >= 0 && gameState[0] <= 29
                    && gameState[0] != 6 && gameState[0] != 7
                    && gameState[0] != 10 && gameState[0] != 12
                    && gameState[0] != 13 && gameState[0] != 14
                    && gameState[0] != 15 && gameState[0] != 16
                    && gameState[0] != 17 && gameState[0] != 18
                    && gameState[0] != 19 && gameState[0] != 21
                    && gameState[0] != 22 && gameState[0] != 50
                    && gameState[0] != 51 && gameState[0] != 24
                    && gameState[0] != 26 && gameState[0] != 27
                    && gameState[0] != 11 && gameState[0] != 29
                    && bonus != 1)
            {
                savedScreen = gameState[0];
                savedParam = gameState[1];
                savedX = selectX;
                savedY = selectY;
            }
            else if (gameState[0] != 31)
            {
                savedScreen = -1;
                savedParam = -1;
            }
        }
        else
        {
            savedScreen = -1;
            savedParam = -1;
        }

        // Bit 2 ensures message 7 is sent once per hide, and showNotify pairs it with message 6.
        if ((drawFlags & 2) == 0)
        {
            drawFlags |= 2;
            ScreenDispatcher.dispatch(currentScreen, 7);
        }
    }

    protected void keyPressed(int keyCode)
    {
        // Negative key codes are folded to positive, so a device game key such as -6 maps to the
        // same flag as 6.
        if (keyCode < 0)
        {
            keyCode = -keyCode;
        }
        int flag = keyToFlag(keyCode);
        inputMask |= flag;
        heldKeys |= flag;
    }

    protected void keyReleased(int keyCode)
    {
        if (keyCode < 0)
        {
            keyCode = -keyCode;
        }
        int flag = keyToFlag(keyCode);
        releasedKeys |= flag;
        heldKeys &= ~flag;
    }

    /**
     * Each key maps to one bit of the masks; unknown keys give 0 and leave the masks unchanged.
     */
    private static int keyToFlag(int keyCode)
    {
        switch (keyCode)
        {
            case Canvas.KEY_NUM0: return 0x01;
            case Canvas.KEY_NUM1: return 0x02;
            case Canvas.KEY_NUM2: return 0x04;
            case Canvas.KEY_NUM3: return 0x08;
            case Canvas.KEY_NUM4: return 0x10;
            case Canvas.KEY_NUM5: return 0x20;
            case Canvas.KEY_NUM6: return 0x40;
            case Canvas.KEY_NUM7: return 0x80;
            case Canvas.KEY_NUM8: return 0x100;
            case Canvas.KEY_NUM9: return 0x200;
            case Canvas.KEY_STAR: return 0x800;
            case Canvas.KEY_POUND: return 0x400;
            case 6: return 0x1000;
            case 7: return 0x2000;
            case 1: return 0x4000;
            case 3: return 0x8000;
            case 4: return 0x10000;
            case 2: return 0x20000;
            case 5: return 0x40000;
            case 23: return 0x80000;
            case 24: return 0x100000;
            default: return 0;
        }
    }

    public static void setClipRect(Graphics g, int x, int y, int w, int h)
    {
        g.setClip(x, y, w, h);
    }
}
