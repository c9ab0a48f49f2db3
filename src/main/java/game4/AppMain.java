package game4;

import SellaNia.Effect;
import SellaNia.GloftGLMH;

import java.io.InputStream;

import javax.microedition.lcdui.Display;

public final class AppMain implements Effect {
	public static GloftGLMH host;
	private boolean paused = false;
	public static String stateLog = "";

	public AppMain(GloftGLMH midlet) {
		host = midlet;
	}

	/**
	 * The sound player is created before the canvas because requestPlay synchronizes on instance.
	 * The game thread is started only once.
	 */
	public final void start() {
		stateLog = stateLog + "S";
		GameCanvas.engine = this;
		if (this.paused) {
			GameCanvas.instance.showNotify();
			GameCanvas.suspended = false;
			this.paused = false;
		}
		if (GameCanvas.instance == null) {
			SoundPlayer.instance = new SoundPlayer();
			new GameCanvas();
			Display.getDisplay(host).setCurrent(GameCanvas.instance);
		} else {
			// The canvas made for an earlier visit to this slot is shown again.
			Display.getDisplay(host).setCurrent(GameCanvas.instance);
			GameCanvas.instance.showNotify();
		}
		if (GameCanvas.gameThread == null) {
			GameCanvas.gameThread = new Thread(GameCanvas.instance);
			GameCanvas.gameThread.start();
			GameCanvas.suspended = false;
			GameCanvas.handleEvent(GameCanvas.stackTop, 7);
			return;
		}
	}

	/**
	 * Marks the pause so the next start resumes the canvas.
	 */
	public final void pause() {
		this.paused = true;
		GameCanvas.instance.hideNotify();
		GameCanvas.suspended = true;
		stateLog = stateLog + "P";
	}

	public final void destroy() {
		host.restartLoader();
		host = null;
		System.gc();
	}

	/**
	 * A leading slash is kept: "/a.png" and "a.png" both give "/BUBA/a.png".
	 */
	public static String resourcePath(String resName) {
		return resName.indexOf("/") == 0 ? "/BUBA" + resName : "/BUBA/" + resName;
	}

	/**
	 * Called when the game loop ends: hands the display back to the pack.
	 */
	public final void exitApp() {
		host.restartLoader();
	}

	public static InputStream openResource(String name) {
		return AppMain.class.getResourceAsStream(resourcePath(name));
	}
}
