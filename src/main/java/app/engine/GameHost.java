package app.engine;

import SellaNia.GloftGLMH;

import javax.microedition.lcdui.Display;

/**
 * SellaNia 关卡阶段宿主 (无渲染, 只持有 MIDlet 和 GameScreen).
 *
 * start(): 懒初始化显示/Canvas/线程, 同一 Canvas 跨次复用
 * pause(): 委托 GameScreen.pause + SoundPlayer.releaseAll, 设全局 state=3
 * destroy(): 通知 MIDlet 后置空并 gc, 再调用 GameScreen.release
 * resourcePath(String): 开头为 "/" 时前缀 /BLB2, 否则前缀 /BLB2/
 */
public final class GameHost implements SellaNia.Effect {

    public static GloftGLMH midlet;
    private static GameScreen gameScreen;
    private static Display display;
    public static GameHost instance;

    public GameHost(GloftGLMH midlet) {
        this.midlet = midlet;
        instance = this;
    }

    public final void start() {
        // The display and canvas are created once and reused on every later start. Only the first
        // start spawns the thread and loads.
        if (display == null) {
            display = Display.getDisplay(midlet);
        }
        if (gameScreen == null) {
            gameScreen = new GameScreen();
            display.setCurrent(gameScreen);
            new Thread(gameScreen).start();
            gameScreen.load();
        } else {
            display.setCurrent(gameScreen);
            gameScreen.showNotify();
        }
    }

    public final void pause() {
        gameScreen.pause();
        SoundPlayer.releaseAll();
        // The pause order is: stop the screen first, then release all players, then set state 3.
        GameScreen.state = 3;
    }

    public final void destroy() {
        // The MIDlet is notified before the reference is dropped, because restartLoader needs it.
        // midlet is null afterwards, so start cannot run again without a new GameHost.
        midlet.restartLoader();
        midlet = null;
        System.gc();
        GameScreen.release();
    }

    public static String resourcePath(String name) {
        // This avoids a double slash: "/a" becomes "/BLB2/a" and "a" also becomes "/BLB2/a".
        if (name.indexOf("/") == 0) {
            return new StringBuffer().append("/BLB2").append(name).toString();
        }
        return new StringBuffer().append("/BLB2/").append(name).toString();
    }
}
