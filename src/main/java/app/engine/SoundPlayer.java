/*
 * Manages MIDP audio over two playback channels: wav and amr clips share channel 0, and every
 * other type uses channel 1. loadSound keeps each clip as a ByteArrayInputStream and can build its
 * Player up front. play only records a request (id, loop count, queued flag) on the clip's
 * channel, after checking the music and effect switches and the priority of whatever holds that
 * channel. startQueued later stops the channel and starts the Player. initialize must run before
 * loading or playing, since it allocates the arrays these methods index.
 */
package app.engine;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * MIDP 音频管理器.
 *
 * 设计要点:
 *  - streams[index] 预存 ByteArrayInputStream, 需要播放时再 createPlayer
 *  - players[index] 缓存已创建的 Player (preload 时或播放过后)
 *  - activePlayers[0|1] 是并发控制槽, 按媒体类型分配 (wav/amr 用 0, 其余用 1)
 *    (结合 queued[]/playingIds[] 按 priority 互斥播放)
 *  - play 只把声音排进槽位, startQueued 再真正调用 Player.start
 */
final class SoundPlayer {
    // 播放优先级表 (索引 = sound id). 数字越大越先被抢占.
    static byte[] priorities = { 4, 5, 5, 0, 2, 1, 1, 1, 1, 0, 1, 100, 0, 0, 0, 3, 3, 3, 3, 3, 3, 0, 3, 3, 0, 100 };
    // sound id -> 媒体类型 (0=tone,1=wav,2=midi,3=mmf,4=amr)
    private static byte[] soundTypes;
    // 媒体类型对应的 MIME
    private static String[] mimeTypes = { "audio/x-tone-seq", "audio/x-wav", "audio/midi", "audio/mmf", "audio/amr" };
    // 并发槽, 按媒体类型分配 (见 channelFor)
    private static Player[] activePlayers;
    /**
     * Ids below 3 depend on musicEnabled. Other ids depend on sfxEnabled, except ids 5 and 6,
     * which also play when only musicEnabled is set.
     */
    static boolean sfxEnabled, musicEnabled;
    static boolean playbackReady = true;
    static Player[] players;
    // loadSound 时缓存流, startQueued/reloadAll 中 reset 后重建 Player
    static ByteArrayInputStream[] streams;
    // 当前槽上正在播放的 sound id (< 0 = 空)
    static int[] playingIds;
    /**
     * Per channel: set by play, cleared when startQueued starts the request or stopAll runs.
     */
    private static boolean[] queued;
    private static int[] loopCounts;

    /**
     * size is the number of sound ids. Both channels start empty, with id -1, not queued and a
     * loop count of 0.
     */
    static void initialize(int size) {
        soundTypes = new byte[size];
        players = new Player[size];
        activePlayers = new Player[2];
        queued = new boolean[2];
        playingIds = new int[2];
        loopCounts = new int[2];
        for (int i = 0; i < activePlayers.length; i++) {
            queued[i] = false;
            playingIds[i] = -1;
            loopCounts[i] = 0;
        }
        streams = new ByteArrayInputStream[size];
    }

    static void loadSound(byte[] bytes, int index, int type, boolean preload) {
        try {
            streams[index] = new ByteArrayInputStream(bytes);
            soundTypes[index] = (byte)type;
            if (preload) {
                // type & 127 keeps the MIME index in range 0..127 even if the stored byte is
                // negative. Any exception is swallowed, and a clip whose Player was not stored is
                // built on demand in startQueued.
                players[index] = Manager.createPlayer(streams[index], mimeTypes[type & 127]);
                players[index].realize();
                players[index].prefetch();
            }
        } catch (Exception e) {}
    }

    static int channelFor(int type) {
        // wav/amr 走槽 0, 其他走槽 1
        return ((type & 127) == 1 || (type & 127) == 4) ? 0 : 1;
    }

    static boolean isPlaying(int index) {
        try {
            int channel = channelFor(soundTypes[index]);
            // A queued request counts as playing even before startQueued has started it, whatever
            // its id.
            if (queued[channel]) return true;
            if (activePlayers[channel] == null) return false;
            try {
                if (activePlayers[channel].getState() == Player.STARTED && playingIds[channel] == index) return true;
                return false;
            } catch (Exception ex) {}
        } catch (Exception e) {}
        return false;
    }

    /**
     * Unlike isPlaying, this ignores which id holds the channel: the channel is busy if it is
     * queued or its Player is in the STARTED state.
     */
    static boolean isChannelBusy(int channel) {
        if (queued == null) return false;
        if (queued[channel]) return true;
        if (activePlayers[channel] != null) {
            try {
                if (activePlayers[channel].getState() != Player.STARTED) return false;
                return true;
            } catch (Exception ex) {}
        }
        return false;
    }

    static void play(int index, int loops) {
        if (index < 0 || streams == null && players == null) return;
        if (index < 3) {
            if (!musicEnabled) return;
        } else if (!sfxEnabled) {
            if (!musicEnabled || index != 5 && index != 6) return;
        }
        if (!GameScreen.soundEnabled && priorities[index] == 3) return;

        int channel = channelFor(soundTypes[index]);
        if (isChannelBusy(channel)) {
            // 同 id 不重播; 不同 id 按 priority 抢占
            if (index == playingIds[channel]) return;
            // A lower priority number wins. If id 4 (priority 2) is playing, id 0 (priority 4) is
            // refused, but id 3 (priority 0) takes the channel.
            if (playingIds[channel] >= 0 && priorities[index] >= priorities[playingIds[channel]]) return;
        }
        // An earlier queued request on the same channel that has not started yet is simply
        // overwritten.
        loopCounts[channel] = loops;
        playingIds[channel] = index;
        queued[channel] = true;
    }

    static void startQueued() {
        if (activePlayers == null) return;
        for (int i = 0; i < activePlayers.length; i++) {
            if (queued[i]) {
                // When a switch check fails the method returns and leaves the request queued.
                if (playingIds[i] < 0) return;
                if (playingIds[i] < 3) {
                    if (!musicEnabled) return;
                } else if (!sfxEnabled) {
                    if (!musicEnabled || playingIds[i] != 5 && playingIds[i] != 6) return;
                }

                // 先停掉当前, 再 createPlayer(或复用) -> realize -> prefetch -> start
                stopChannel(i);
                queued[i] = false;
                try {
                    int type = soundTypes[playingIds[i]];
                    Player p = null;
                    if (players[playingIds[i]] != null) {
                        p = players[playingIds[i]];
                    } else {
                        // The stream was consumed by an earlier createPlayer, so it is rewound
                        // before a new Player is built from it.
                        streams[playingIds[i]].reset();
                        p = Manager.createPlayer(streams[playingIds[i]], mimeTypes[type & 127]);
                        p.realize();
                        p.prefetch();
                    }
                    activePlayers[i] = p;
                    // sound id 3 不设循环次数
                    if (playingIds[i] != 3) activePlayers[i].setLoopCount(loopCounts[i]);
                    activePlayers[i].start();
                    players[playingIds[i]] = p;
                    // Returning here means at most one channel starts per call.
                    return;
                } catch (Exception e) {}
            }
        }
    }

    public static void stopChannel(int channel) {
        if (activePlayers[channel] != null) {
            try {
                activePlayers[channel].stop();
                // Rewinding to 0 lets a cached Player replay from the start the next time it is
                // reused.
                activePlayers[channel].setMediaTime(0L);
                activePlayers[channel] = null;
            } catch (Exception e) {}
        }
    }

    public static void stopAll() {
        if (activePlayers == null) return;
        for (int i = 0; i < activePlayers.length; i++) stopChannel(i);
        for (int i = 0; i < activePlayers.length; i++) {
            queued[i] = false;
            playingIds[i] = -1;
            loopCounts[i] = 0;
        }
    }

    /**
     * Every clip gets a fresh Player from its rewound stream. A failure for one id leaves that
     * slot as it was and moves on.
     */
    public static void reloadAll() {
        for (int i = 0; i < players.length; i++) {
            try {
                int type = soundTypes[i];
                Player p = null;
                streams[i].reset();
                p = Manager.createPlayer(streams[i], mimeTypes[type & 127]);
                p.realize();
                p.prefetch();
                players[i] = p;
            } catch (Exception e) {}
        }
    }

    /**
     * Each cached Player is stopped, deallocated, closed and dropped, so a later startQueued
     * rebuilds it from its stored stream.
     */
    public static void releaseAll() {
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                try {
                    players[i].stop();
                    players[i].deallocate();
                    players[i].close();
                    players[i] = null;
                    if (i < activePlayers.length) activePlayers[i] = null;
                } catch (Exception e) {}
            }
        }
    }
}
