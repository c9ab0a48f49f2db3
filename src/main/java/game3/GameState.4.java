package game3;
import java.util.Random;

import javax.microedition.lcdui.Canvas;

/**
 * Canvas that holds the game's shared static state and runs the per-slot timeline scripts. Each
 * script slot has its own read position, tick counter and end offset in playerBytes.
 */
public class GameState extends Canvas implements SellaNia.TextPainter, Runnable {
    public static Random random = new Random();
    public static int screenWidth = 240;
    /**
     * Usable view height is the 320-pixel screen minus the margin taken at both top and bottom.
     */
    public static int viewHeight = 320 - (margin << 1);
    public static byte[] backdrop;
    public static boolean[] flags;
    public static int[] gameState;
    public static int cameraY;
    public static int offsetX;
    public static int offsetY;
    public static int targetX;
    public static int targetY;
    static byte[] playerBytes;
    static int[] waitTicks;
    static byte[] enemyBytes;
    static byte[] entityFlags;
    static int[] prevScriptPos;
    static int[] scriptPos;
    static int[] jumpTable;
    static int[] kickTable;
    static int[] lookTable;
    static Actor[] actorPool;
    static Actor[] actorQueue;
    static Actor focusEntity;
    static int focusOffsetX;
    static int focusOffsetY;
    private static int[] pickList;
    private static int pendingCount;
    public static int[] tileOffsetsA;
    public static int[] tileOffsetsB;
    private static int musicId;
    public static int playerState;
    public static int playerStateAlt;
    public static byte[] gameData;
    public static int[][] tileRows;
    public static int[][] tileCols;

    // Advances the script of the given slot by one tick; returns true once that script has ended.
    private static boolean runScript(int index) {
        // -1 marks a finished script.
        if (scriptPos[index] == -1) {
            return true;
        }
        waitTicks[index]++;
        // Each keyframe begins with a little-endian signed 16-bit tick, then a one-byte op count,
        // then the ops. For example, bytes 0x2C 0x01 give tick 300.
        short target = (short) ((playerBytes[scriptPos[index] + 1] & 0xff) << 8 | playerBytes[scriptPos[index]] & 0xff);
        // waitTicks is only incremented here and never reset, so the keyframe tick is an absolute
        // count from the script's start. The ops run once, on the exact tick that matches. Every
        // other tick falls through to the interpolation branch below.
        if (waitTicks[index] == target) {
            int pos = scriptPos[index] + 2;
            int count = playerBytes[pos++] & 0xff;
            for (int op = 0; op < count; op++) {
                int opcode;
                switch (opcode = playerBytes[pos++] & 0xff) {
                    case 11: {
                        short arg1 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        // Operands are read whatever gameState[0] holds, so pos stays aligned with
                        // the stream even when the camera op is ignored.
                        if (GameState.gameState[0] == 2) {
                            // Coordinates are fixed point with 4 fractional bits, so 10 pixels
                            // become 160. The offset is stored negated.
                            GameState.targetX = -(arg1 << 4);
                            GameState.targetY = -(arg2 << 4);
                            // Setting an explicit camera target drops any followed entity. That
                            // also re-enables the camera interpolation lookahead.
                            GameState.focusEntity = null;
                        }
                        break;
                    }
                    case 12: {
                        short arg1 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        if (GameState.gameState[0] == 2) {
                            int v1 = arg1 - GameState.screenWidth / 2;
                            int v2 = arg2 - GameState.viewHeight / 2;
                            GameState.targetX = -(v1 << 4);
                            GameState.targetY = -(v2 << 4);
                            GameState.focusEntity = null;
                        }
                        break;
                    }
                    case 13: {
                        // Opcode 13 skips one operand byte before the two 16-bit focus offsets.
                        pos++;
                        int v1 = 0;
                        GameState.focusOffsetX = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        GameState.focusOffsetY = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        break;
                    }
                    case 21: {
                        short arg1 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        GameState.actorPool[index].posX = arg1 << 4;
                        GameState.actorPool[index].posY = arg2 << 4;
                        break;
                    }
                    case 22: {
                        int v1 = playerBytes[pos++] & 0xff;
                        // For kind 4, params[28] is forced to 3 before the animation is changed.
                        if (GameState.actorPool[index].kind == 4) {
                            GameState.actorPool[index].params[28] = 3;
                        }
                        GameState.actorPool[index].setAnimation(v1);
                        break;
                    }
                    case 23: {
                        int v1 = (playerBytes[pos + 3] & 0xff) << 24 | (playerBytes[pos + 2] & 0xff) << 16 | (playerBytes[pos + 1] & 0xff) << 8
                                | playerBytes[pos] & 0xff;
                        pos += 4;
                        // Bit 0x800000 in the 32-bit mask is a marker rather than a flag to merge.
                        // When it is present, the op changes only the frozen state and leaves the
                        // flags untouched.
                        if ((v1 & 0x800000) != 0) {
                            GameState.actorPool[index].frozen = true;
                            break;
                        }
                        GameState.actorPool[index].flags |= v1;
                        break;
                    }
                    case 24: {
                        int v1 = (playerBytes[pos + 3] & 0xff) << 24 | (playerBytes[pos + 2] & 0xff) << 16 | (playerBytes[pos + 1] & 0xff) << 8
                                | playerBytes[pos] & 0xff;
                        pos += 4;
                        if ((v1 & 0x800000) != 0) {
                            GameState.actorPool[index].frozen = true;
                            break;
                        }
                        GameState.actorPool[index].flags &= ~v1;
                        break;
                    }
                    case 31: {
                        int v1 = 0;
                        pos += 2;
                        int v2 = 0;
                        pos += 2;
                        break;
                    }
                    case 32: {
                        int v1 = 0;
                        pos += 2;
                        break;
                    }
                    case 34: {
                        short arg1 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.notifyEntity(arg1, arg2, -1, -1);
                        break;
                    }
                    case 35: {
                        short arg1 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.notifyEntity(arg1, arg2, arg3, -1);
                        break;
                    }
                    case 36: {
                        short arg1 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg4 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.notifyEntity(arg1, arg2, arg3, arg4);
                        break;
                    }
                    case 37: {
                        short arg1 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(arg1, -1, -1, -1, -1);
                        break;
                    }
                    case 38: {
                        short arg1 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(arg1, arg2, -1, -1, -1);
                        break;
                    }
                    case 39: {
                        short arg1 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(arg1, arg2, arg3, -1, -1);
                        break;
                    }
                    case 41: {
                        short arg1 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        GameState.actorQueue[index].posX = arg1 << 4;
                        GameState.actorQueue[index].posY = arg2 << 4;
                        break;
                    }
                    case 42: {
                        int v1 = playerBytes[pos++] & 0xff;
                        GameState.actorQueue[index].setAnimation(v1);
                        break;
                    }
                    case 43: {
                        int v1 = (playerBytes[pos + 3] & 0xff) << 24 | (playerBytes[pos + 2] & 0xff) << 16 | (playerBytes[pos + 1] & 0xff) << 8
                                | playerBytes[pos] & 0xff;
                        pos += 4;
                        if ((v1 & 0x800000) != 0) {
                            GameState.actorQueue[index].frozen = true;
                            break;
                        }
                        GameState.actorQueue[index].flags |= v1;
                        break;
                    }
                    case 44: {
                        int v1 = (playerBytes[pos + 3] & 0xff) << 24 | (playerBytes[pos + 2] & 0xff) << 16 | (playerBytes[pos + 1] & 0xff) << 8
                                | playerBytes[pos] & 0xff;
                        pos += 4;
                        if ((v1 & 0x800000) != 0) {
                            GameState.actorQueue[index].frozen = false;
                            break;
                        }
                        GameState.actorQueue[index].flags &= ~v1;
                        break;
                    }
                    case 50: {
                        short arg1 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg4 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(arg1, arg2, arg3, arg4, -1);
                        break;
                    }
                    case 51: {
                        short arg1 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(139, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 52: {
                        short arg1 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(130, arg1, -1, -1, -1);
                        break;
                    }
                    case 53: {
                        short arg1 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg4 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(180, arg4, -1, -1, -1);
                        CameraController.dispatch(133, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 54: {
                        int v1 = 0;
                        short arg1 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(180, arg3, -1, -1, -1);
                        CameraController.dispatch(133, -1, arg1, arg2, -1);
                        break;
                    }
                    case 55: {
                        short arg1 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(132, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 56:
                        CameraController.dispatch(134, -1, -1, -1, -1);
                        break;
                    case 57: {
                        short arg1 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(152, arg1, -1, -1, -1);
                        break;
                    }
                    case 60:
                        CameraController.dispatch(108, -1, -1, -1, -1);
                        break;
                    case 65: {
                        short arg1 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(199, arg1, -1, -1, -1);
                        break;
                    }
                    case 66: {
                        short arg1 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(181, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 67: {
                        short arg1 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(186, arg1, arg2, -1, -1);
                        break;
                    }
                    case 68: {
                        short arg1 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        GameState.playerState = arg1;
                        break;
                    }
                    case 69: {
                        short arg1 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(189, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 70: {
                        short arg1 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(190, arg1, arg2, -1, -1);
                        break;
                    }
                    case 71: {
                        short arg1 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(191, arg1, -1, -1, -1);
                        break;
                    }
                    case 72:
                        CameraController.dispatch(192, -1, -1, -1, -1);
                        break;
                    case 73: {
                        short arg1 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(138, arg1, -1, -1, -1);
                        break;
                    }
                    case 74: {
                        short arg1 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(194, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 75: {
                        short arg1 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(195, arg1, -1, -1, -1);
                        break;
                    }
                    case 76: {
                        short arg1 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(196, arg1, -1, -1, -1);
                        break;
                    }
                    case 77:
                        CameraController.dispatch(197, -1, -1, -1, -1);
                        break;
                    case 78: {
                        short arg1 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(143, arg1, arg2, -1, -1);
                        break;
                    }
                    case 79: {
                        short arg1 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(151, arg1, arg2, -1, -1);
                        break;
                    }
                    case 80: {
                        short arg1 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(168, arg1, arg2, -1, -1);
                        break;
                    }
                    case 81: {
                        short arg1 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        // params[28] is set to 3 when the second operand is 0, and to 0 for any
                        // other value.
                        Actor actor = findRoomById(arg1);
                        if (arg2 == 0) {
                            actor.params[28] = 3;
                        } else {
                            actor.params[28] = 0;
                        }
                        break;
                    }
                    case 83: {
                        short arg1 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        // The old list reference is dropped before System.gc() so the previous
                        // array can be reclaimed before the new one is allocated. The count
                        // restarts at zero.
                        GameState.pickList = null;
                        System.gc();
                        GameState.pickList = new int[arg1];
                        GameState.pendingCount = 0;
                        break;
                    }
                    case 84: {
                        short arg1 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        // Entries beyond the capacity set by opcode 83 are silently ignored.
                        if (GameState.pendingCount < GameState.pickList.length) {
                            GameState.pickList[GameState.pendingCount] = arg1;
                            GameState.pendingCount++;
                        }
                        break;
                    }
                    case 85: {
                        short arg1 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        // Masking off the sign bit makes the random value non-negative before the
                        // modulo, so the index falls in 0..pendingCount-1. This relies on opcode
                        // 84 having added at least one entry.
                        int v1 = (GameState.random.nextInt() & 0x7fffffff) % GameState.pendingCount;
                        int v2 = GameState.pickList[v1];
                        CameraController.dispatch(180, arg3, -1, -1, -1);
                        CameraController.dispatch(133, arg1, v2, arg2, -1);
                        break;
                    }
                    case 86: {
                        short arg1 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        // The value is clamped to at least 1 so that the zero-based value passed
                        // on is never negative.
                        if (arg1 < 1) {
                            arg1 = 1;
                        }
                        playTrack(2);
                        CameraController.dispatch(133, -3, arg1 - 1, -1, -1);
                        break;
                    }
                    case 87: {
                        short arg1 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(216, arg1, -1, -1, -1);
                        break;
                    }
                    case 88: {
                        short arg1 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        GameState.musicId = arg1;
                        break;
                    }
                    case 99: {
                        short arg1 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg4 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg5 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg6 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg7 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg8 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        // A negative id selects the player. Fields 1 to 3 are only written when
                        // the id is positive, so the player and id 0 keep their current
                        // params[1..3].
                        Actor actor = arg1 < 0 ? Actor.player : findRoomById(arg1);
                        if (arg2 > -1 && arg1 > 0) {
                            actor.params[1] = arg2;
                        }
                        if (arg4 > -1 && arg1 > 0) {
                            actor.params[3] = arg4;
                        }
                        if (arg3 > -1 && arg1 > 0) {
                            // The sprite slot base depends on params[0]: 36 when it is 0,
                            // otherwise 60.
                            int v1 = actor.params[0] == 0 ? arg3 + 36 : arg3 + 60;
                            actor.params[2] = arg3;
                            int v2;
                            // Sprite bits are indexed by params[3] + params[1]*16 across three
                            // 32-bit masks, covering 0..95. For example, params[1]=2 and
                            // params[3]=5 give 37, which is bit 5 of maskMid.
                            if ((v2 = actor.params[3] + (actor.params[1] << 4)) < 32) {
                                Actor.maskLow[v1] |= 1 << v2;
                            } else if (v2 < 64) {
                                Actor.maskMid[v1] |= 1 << (v2 - 32);
                            } else {
                                Actor.maskHigh[v1] |= 1 << (v2 - 64);
                            }
                            // A sprite is only reloaded the first time its slot is marked loaded.
                            // Later changes rely on the mask bits and applyTiles.
                            if (!Actor.loaded[v1]) {
                                Actor.loaded[v1] = true;
                                Actor.reloadSprite(v1);
                            }
                        }
                        // params[5] is written before the arg5 block because that block reads
                        // params[5] to pick its bit. arg8 is handled before arg7 for the same
                        // reason.
                        if (arg6 > -1) {
                            actor.params[5] = arg6;
                            if (arg1 < 0) {
                                // For the player, the chosen values are also mirrored into
                                // gameData bytes 4 to 7.
                                GameState.gameData[5] = (byte) arg6;
                            }
                        }
                        if (arg5 > -1) {
                            // tileOffsetsA and tileOffsetsB hold pairs, so entry arg5 uses index
                            // arg5*2 for the first slot and arg5*2+1 for the second.
                            int v1 = actor.params[0] == 0 ? 42 + GameState.tileOffsetsA[arg5 << 1] : 65 + GameState.tileOffsetsB[arg5 << 1];
                            int v2 = actor.params[0] == 0 ? 48 + GameState.tileOffsetsA[(arg5 << 1) + 1]
                                    : 70 + GameState.tileOffsetsB[(arg5 << 1) + 1];
                            actor.params[4] = arg5;
                            if (arg1 < 0) {
                                GameState.gameData[4] = (byte) arg5;
                            }
                            int v3;
                            if ((v3 = actor.params[5] + (actor.params[1] << 4)) < 32) {
                                Actor.maskLow[v1] |= 1 << v3;
                            } else if (v3 < 64) {
                                Actor.maskMid[v1] |= 1 << (v3 - 32);
                            } else {
                                Actor.maskHigh[v1] |= 1 << (v3 - 64);
                            }
                            int v4;
                            // v4 is computed the same way as v3, so both slots get the same bit.
                            if ((v4 = actor.params[5] + (actor.params[1] << 4)) < 32) {
                                Actor.maskLow[v2] |= 1 << v4;
                            } else if (v4 < 64) {
                                Actor.maskMid[v2] |= 1 << (v4 - 32);
                            } else {
                                Actor.maskHigh[v2] |= 1 << (v4 - 64);
                            }
                            if (!Actor.loaded[v1]) {
                                Actor.loaded[v1] = true;
                                Actor.reloadSprite(v1);
                            }
                            if (!Actor.loaded[v2]) {
                                Actor.loaded[v2] = true;
                                Actor.reloadSprite(v2);
                            }
                            // The bit index is split into a row and a column of 16, so 37 becomes
                            // row 2, column 5.
                            Actor.sprites[v1].applyTiles(v3, GameState.tileRows[v3 / 16], GameState.tileCols[v3 % 16]);
                            Actor.sprites[v2].applyTiles(v4, GameState.tileRows[v4 / 16], GameState.tileCols[v4 % 16]);
                        }
                        if (arg8 > -1) {
                            actor.params[7] = arg8;
                            if (arg1 < 0) {
                                GameState.gameData[7] = (byte) arg8;
                            }
                        }
                        if (arg7 > -1) {
                            // The slot base is 54 when params[0] is 0, otherwise 75.
                            int v1 = actor.params[0] == 0 ? arg7 + 54 : arg7 + 75;
                            actor.params[6] = arg7;
                            if (arg1 < 0) {
                                GameState.gameData[6] = (byte) arg7;
                            }
                            int v2;
                            if ((v2 = actor.params[7] + (actor.params[1] << 4)) < 32) {
                                Actor.maskLow[v1] |= 1 << v2;
                            } else if (v2 < 64) {
                                Actor.maskMid[v1] |= 1 << (v2 - 32);
                            } else {
                                Actor.maskHigh[v1] |= 1 << (v2 - 64);
                            }
                            if (!Actor.loaded[v1]) {
                                Actor.loaded[v1] = true;
                                Actor.reloadSprite(v1);
                            }
                            Actor.sprites[v1].applyTiles(v2, GameState.tileRows[v2 / 16], GameState.tileCols[v2 % 16]);
                        }
                        // closeStream runs after every appearance change, including when no fields
                        // were changed.
                        closeStream();
                        break;
                    }
                    case 100: {
                        short arg1 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(133, -2, arg1, arg2, -1);
                        break;
                    }
                    case 101: {
                        short arg1 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(133, -2, arg1, arg2, -1);
                        break;
                    }
                    case 102: {
                        short arg1 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(103, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 103: {
                        short arg1 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(106, arg1, -1, -1, -1);
                        break;
                    }
                    case 104: {
                        short arg1 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg4 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg5 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        // The fifth operand goes into playerStateAlt rather than being passed to
                        // dispatch.
                        GameState.playerStateAlt = arg5;
                        CameraController.dispatch(107, arg1, arg2, arg3, arg4);
                        break;
                    }
                    case 105: {
                        short arg1 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(110, arg1, arg2, -1, -1);
                        break;
                    }
                    case 106: {
                        short arg1 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(111, arg1, arg2, -1, -1);
                        break;
                    }
                    case 107: {
                        short arg1 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(112, arg1, -1, -1, -1);
                        break;
                    }
                    case 108: {
                        short arg1 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(113, arg1, -1, -1, -1);
                        break;
                    }
                    case 109: {
                        short arg1 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg4 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg5 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(110, arg1, arg2, -1, -1);
                        CameraController.dispatch(111, arg4, arg5, -1, -1);
                        CameraController.dispatch(113, arg3, -1, -1, -1);
                        break;
                    }
                    case 110: {
                        short arg1 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(114, arg1, arg2, -1, -1);
                        break;
                    }
                    case 111: {
                        short arg1 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg4 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        // flags[0] chooses between opcodes 111 and 113. Only one of the two
                        // dispatches takes effect for a given flag state.
                        if (GameState.flags[0]) {
                            CameraController.dispatch(arg1, arg2, arg3, arg4, -1);
                        }
                        break;
                    }
                    case 112: {
                        short arg1 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(127, arg1, arg2, -1, -1);
                        break;
                    }
                    case 113: {
                        short arg1 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg4 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        if (!GameState.flags[0]) {
                            CameraController.dispatch(128, arg1, arg2, arg3, arg4);
                        }
                        break;
                    }
                    case 114: {
                        short arg1 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(109, arg1, -1, -1, -1);
                        break;
                    }
                    case 115: {
                        short arg1 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(117, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 116: {
                        short arg1 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(123, arg1, -1, -1, -1);
                        break;
                    }
                    case 117: {
                        short arg1 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(135, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 118: {
                        short arg1 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(125, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 119: {
                        short arg1 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(162, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 120:
                        CameraController.dispatch(163, -1, -1, -1, -1);
                        break;
                    case 121: {
                        short arg1 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(100, arg1, arg2, -1, -1);
                        break;
                    }
                    case 122: {
                        short arg1 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(118, arg1, arg2, -1, -1);
                        break;
                    }
                    case 123: {
                        short arg1 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(119, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 124: {
                        // A playerState of 1 is promoted to 2 before the dispatch. Other states
                        // are left unchanged.
                        if (GameState.playerState == 1) {
                            GameState.playerState = 2;
                        }
                        short arg1 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(120, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 125: {
                        short arg1 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(122, arg1, arg2, -1, -1);
                        break;
                    }
                    case 126: {
                        short arg1 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(165, arg1, arg2, -1, -1);
                        break;
                    }
                    case 127: {
                        short arg1 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                        pos += 2;
                        CameraController.dispatch(131, arg1, arg2, -1, -1);
                        break;
                    }
                    // Unknown opcodes read no operands. Any operand bytes would then be read as
                    // the next opcode.
                    default:
                        break;
                }
            }
            // Steps are cleared at every keyframe. Motion therefore continues only when the
            // following keyframe starts with a move op that refills them.
            GameState.kickTable[index] = 0;
            GameState.lookTable[index] = 0;
            // prevScriptPos keeps the start of the keyframe that just ran.
            GameState.prevScriptPos[index] = GameState.scriptPos[index];
            // jumpTable holds the end offset of this slot's script. Reaching or passing it marks
            // the script as finished with -1, and the next call then returns true at once.
            if (pos >= GameState.jumpTable[index]) {
                GameState.scriptPos[index] = -1;
            } else {
                GameState.scriptPos[index] = pos;
                int waited = GameState.waitTicks[index];
                // pos now points at the next keyframe. Its tick is at pos, its op count at pos+2,
                // and its first opcode at pos+3. The code looks ahead at that first op so the
                // movement toward its target can be spread over the ticks that remain.
                short operand = (short) ((playerBytes[pos + 1] & 0xff) << 8 | playerBytes[pos] & 0xff);
                switch (enemyBytes[index]) {
                    case 1:
                        if (GameState.focusEntity == null) {
                            // Camera glides are only precomputed while no focusEntity is being
                            // followed. Camera offsets store the negated world position, which is
                            // why the target is negated before the difference is taken.
                            if (playerBytes[pos + 3] == 11) {
                                int tx = (short) ((playerBytes[pos + 4 + 1] & 0xff) << 8 | playerBytes[pos + 4] & 0xff) << 4;
                                int ty = (short) ((playerBytes[pos + 6 + 1] & 0xff) << 8 | playerBytes[pos + 6] & 0xff) << 4;
                                // The per-tick step is the remaining distance divided by the
                                // remaining ticks, using integer division that truncates toward
                                // zero. When the keyframe arrives, its own op snaps to the exact
                                // target. For example, a target of 100<<4 = 1600 from offset 0,
                                // with the next keyframe at 40 and 20 ticks elapsed, gives 80 per
                                // tick.
                                GameState.kickTable[index] = (-tx - GameState.offsetX) / (operand - waited);
                                GameState.lookTable[index] = (-ty - GameState.offsetY) / (operand - waited);
                            } else if (playerBytes[pos + 3] == 12) {
                                // Opcode 12 aims at a point that is then centred in the view. Half
                                // the width and height are subtracted before the shift. With a
                                // width of 240, x=200 becomes 80, which is then shifted left by 4.
                                int tx = (short) ((playerBytes[pos + 4 + 1] & 0xff) << 8 | playerBytes[pos + 4] & 0xff) - GameState.screenWidth / 2 << 4;
                                int ty = (short) ((playerBytes[pos + 6 + 1] & 0xff) << 8 | playerBytes[pos + 6] & 0xff) - GameState.viewHeight / 2 << 4;
                                GameState.kickTable[index] = (-tx - GameState.offsetX) / (operand - waited);
                                GameState.lookTable[index] = (-ty - GameState.offsetY) / (operand - waited);
                            }
                        }
                        break;
                    case 2:
                        if (playerBytes[pos + 3] == 21) {
                            int tx = (short) ((playerBytes[pos + 4 + 1] & 0xff) << 8 | playerBytes[pos + 4] & 0xff) << 4;
                            int ty = (short) ((playerBytes[pos + 6 + 1] & 0xff) << 8 | playerBytes[pos + 6] & 0xff) << 4;
                            GameState.kickTable[index] = (tx - GameState.actorPool[index].posX) / (operand - waited);
                            GameState.lookTable[index] = (ty - GameState.actorPool[index].posY) / (operand - waited);
                        }
                        break;
                    case 3:
                        if (playerBytes[pos + 3] == 41) {
                            int tx = (short) ((playerBytes[pos + 4 + 1] & 0xff) << 8 | playerBytes[pos + 4] & 0xff) << 4;
                            int ty = (short) ((playerBytes[pos + 6 + 1] & 0xff) << 8 | playerBytes[pos + 6] & 0xff) << 4;
                            GameState.kickTable[index] = (tx - GameState.actorQueue[index].posX) / (operand - waited);
                            GameState.lookTable[index] = (ty - GameState.actorQueue[index].posY) / (operand - waited);
                        }
                        break;
                }
            }
        } else if ((entityFlags[index] & 1) != 0) {
            switch (enemyBytes[index]) {
                // Camera movement writes both the current offset and the target, so no separate
                // easing pulls it back toward the old target.
                case 1:
                    GameState.offsetX += kickTable[index];
                    GameState.offsetY += lookTable[index];
                    GameState.targetX = GameState.offsetX;
                    GameState.targetY = GameState.offsetY;
                    break;
                case 2:
                    GameState.actorPool[index].posX += kickTable[index];
                    GameState.actorPool[index].posY += lookTable[index];
                    break;
                case 3:
                    GameState.actorQueue[index].posX += kickTable[index];
                    GameState.actorQueue[index].posY += lookTable[index];
                    break;
            }
        }
        return false;
    }
}
