package app.engine;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.microemu.MIDletBridge;

import SellaNia.Phone;

/**
 * Slot 1 as the pack opens it, seen through the class loader that runs the suite: the engine's
 * classes are reached by name and their members by reflection.
 */
final class Game {

	static final String SCREEN = "app.engine.GameScreen";

	/**
	 * Starts the pack, answers the sound prompt (SOUND ON, or the row the keys given move to),
	 * opens slot 1 and waits for its first level.
	 */
	static void open(final int... promptKeys) throws Exception {
		Phone.start();
		// Keys before FIRE move off the default row of the sound prompt. With none, FIRE takes
		// SOUND ON.
		for (int key : promptKeys) {
			Phone.press(key);
		}
		Phone.press(Canvas.FIRE);
		// One RIGHT reaches slot 1, as two reach slot 2 in PackMenuTest.
		Phone.press(Canvas.RIGHT);
		Phone.press(Canvas.FIRE);
		// The condition reads GameScreen through the suite's loader, so it only holds once slot
		// 1's classes run.
		Phone.waitFor("slot 1 to play", () -> getInt("state") == 1);
	}

	/** A static field of GameScreen. */
	static Object get(final String name) throws Exception {
		return Phone.get(null, SCREEN, name);
	}

	static int getInt(final String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	static Object get(final Object owner, final String name) throws Exception {
		return field(owner, name).get(owner);
	}

	static int getInt(final Object owner, final String name) throws Exception {
		return ((Number) get(owner, name)).intValue();
	}

	/** Sets a field of owner, or a static field of GameScreen when owner is null. */
	static void set(final Object owner, final String name, final Object value) throws Exception {
		field(owner, name).set(owner, value);
	}

	private static Field field(final Object owner, final String name) throws Exception {
		// getDeclaredField sees only the class's own fields, so a field declared in a superclass
		// is not found.
		final Field f = (owner == null ? Phone.type(SCREEN) : owner.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Calls the method of that name on owner, or a static one of GameScreen when owner is null. */
	static Object call(final Object owner, final String name, final Object... args) throws Exception {
		// The first method with that name and argument count is called. Parameter types are not
		// compared, so overloads of equal length are ambiguous.
		for (Method m : (owner == null ? Phone.type(SCREEN) : owner.getClass()).getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				// A method handle, as reflection that is called often makes classes the suite's
				// class loader cannot load.
				final MethodHandle h = MethodHandles.lookup().unreflect(m);
				// A static method's handle stays unbound. An instance method's gets owner as its
				// first argument.
				return invoke(owner == null ? h : h.bindTo(owner), args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** A new engine object: the constructor of className that takes args.length arguments. */
	static Object make(final String className, final Object... args) throws Exception {
		for (Constructor<?> c : Phone.type(className).getDeclaredConstructors()) {
			if (c.getParameterTypes().length == args.length) {
				c.setAccessible(true);
				return invoke(MethodHandles.lookup().unreflectConstructor(c), args);
			}
		}
		throw new NoSuchMethodException(className);
	}

	private static Object invoke(final MethodHandle h, final Object... args) throws Exception {
		try {
			return h.invokeWithArguments(args);
		} catch (Exception | Error e) {
			throw e;
		} catch (Throwable e) {
			throw new AssertionError(e);
		}
	}

	/** An element of a static array of GameScreen. */
	static Object at(final String array, final int i) throws Exception {
		return java.lang.reflect.Array.get(get(array), i);
	}

	/** Presses a key code, holds it for ms and releases it. */
	static void hold(final int keyCode, final long ms) throws Exception {
		MIDletBridge.getMIDletAccess(Phone.midlet).getDisplayAccess().keyPressed(keyCode);
		Thread.sleep(ms);
		MIDletBridge.getMIDletAccess(Phone.midlet).getDisplayAccess().keyReleased(keyCode);
		// The pause after release gives the game loop a frame to see the key go up.
		Thread.sleep(100);
	}

	/** The key code of a game action on the current canvas. */
	static int code(final int gameAction) throws Exception {
		return ((Canvas) javax.microedition.lcdui.Display.getDisplay(Phone.midlet).getCurrent()).getKeyCode(gameAction);
	}

	/** The level's music plays: SoundPlayer's channel 1 holds a started player. */
	static boolean music() throws Exception {
		final Object p = java.lang.reflect.Array.get(Phone.get(null, "app.engine.SoundPlayer", "activePlayers"), 1);
		// Only channel 1 is checked, the one the level's music uses.
		return p != null && ((Player) p).getState() == Player.STARTED;
	}

	/** Stops the game loop between frames (true) or lets it run again (false). */
	static void still(final boolean still) throws Exception {
		set(null, "paused", Boolean.valueOf(still));
		// 100 ms lets a frame already running finish before the test reads or moves anything.
		Thread.sleep(100);
	}

	/** The first ball, launched into play: a lost ball is served and a held one sent. */
	static Object ballInPlay() throws Exception {
		// Up to 20 presses, each waiting 400 ms: about eight seconds.
		for (int i = 0; i < 20; ++i) {
			final Object ball = at("balls", 0);
			if (ball != null && !((Boolean) get(ball, "attached")).booleanValue()) {
				return ball;
			}
			Phone.press(Canvas.FIRE);
		}
		throw new AssertionError("no ball in play");
	}
}
