package game3;

import SellaNia.GloftGLMH;

import java.io.InputStream;

import javax.microedition.lcdui.Display;

/**
 * Slot 0 of the pack ('PANI'): creates the game canvas once, starts its thread through
 * GameState.startLoader and hands the MIDlet's lifecycle calls on to it.
 */
public final class ResourceLoader implements SellaNia.Effect {

	public static ResourceLoader loader;
	public static ResourceLoader app;
	public static GloftGLMH midlet;
	public static Animation worker;

	public ResourceLoader(GloftGLMH midlet) {
		ResourceLoader.midlet = midlet;
		loader = this;
		app = this;
	}

	public final void start() {
		if (worker == null) {
			worker = new Animation();
			Display.getDisplay(midlet).setCurrent(worker);
			GameState.startLoader();
		} else {
			// A resume after pause(): the canvas is still the current screen. Setting it again
			// would have the host hide it after showing it, so it is shown as pause() hid it.
			worker.showNotify();
		}
	}

	public final void pause() {
		worker.hideNotify();
	}

	/**
	 * Ends the canvas loop; its run() then calls shutdown, which returns to the pack.
	 */
	public final void destroy() {
		GameState.drawFlags &= ~1;
	}

	public final void shutdown() {
		// The canvas is dropped before restartLoader so that a later start() builds a new one.
		// midlet is cleared only afterwards, because that call goes through it.
		worker = null;
		midlet.restartLoader();
		midlet = null;
		System.gc();
	}

	/**
	 * A leading slash is kept: "/a.png" and "a.png" both give "/PANI/a.png".
	 */
	public static String resourcePath(String name) {
		return name.indexOf("/") == 0 ? "/PANI" + name : "/PANI/" + name;
	}

	public static InputStream openStream(String name) {
		// Class.getResourceAsStream gives null for a missing path, so callers get null rather than
		// an exception.
		return loader.getClass().getResourceAsStream(resourcePath(name));
	}
}
