package game4;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.Assert;
import org.microemu.MIDletBridge;

import SellaNia.Phone;

/**
 * Slot 3 as a user reaches it: the pack starts, the sound prompt is answered and slot 3 opened.
 * Reads and calls GameCanvas through the class loader that runs the suite.
 */
final class Game {

	static void open() throws Exception {
		Phone.start();
		// FIRE answers the sound prompt, three RIGHTs reach slot 3, and FIRE opens it.
		Phone.press(Canvas.FIRE);
		for (int i = 0; i < 3; ++i) {
			Phone.press(Canvas.RIGHT);
		}
		Phone.press(Canvas.FIRE);
		waitState(0);
	}

	static Class<?> type(final String name) throws Exception {
		return Phone.type("game4." + name);
	}

	static Object get(final String name) throws Exception {
		// The owner is null because the fields read here are static.
		return Phone.get(null, "game4.GameCanvas", name);
	}

	static int num(final String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	static Object field(final Object owner, final String className, final String name) throws Exception {
		return Phone.get(owner, "game4." + className, name);
	}

	static void set(final String name, final Object value) throws Exception {
		final Field f = type("GameCanvas").getDeclaredField(name);
		f.setAccessible(true);
		// Only static fields of GameCanvas can be set this way.
		f.set(null, value);
	}

	static Object call(final String className, final String name, final Object... args) throws Exception {
		// The method is matched by name and argument count only, so the first declared overload
		// with that count is called.
		for (final Method m : type(className).getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** The state on top of the stack. */
	static int state() throws Exception {
		// The top bit of a stack entry is cleared. Only the low 31 bits are compared as the state.
		return ((int[]) get("stateStack"))[num("stackTop")] & 0x7FFFFFFF;
	}

	static void waitState(final int state) throws Exception {
		Phone.waitFor("state " + state, new Phone.Condition() {
			public boolean holds() throws Exception {
				// stackTop below 0 is an empty stack, and state() would then index out of the
				// array.
				return num("stackTop") >= 0 && state() == state;
			}
		});
	}

	/** Sends a raw key code, as the game reads them (-1 up, -2 down, -3 left, -4 right, -5 fire, -6 and -7 the soft keys). */
	static void key(final int code, final int frames) throws Exception {
		MIDletBridge.getMIDletAccess(Phone.midlet).getDisplayAccess().keyPressed(code);
		// The key is held for 80 ms per frame, then given 200 ms after the release.
		Thread.sleep(80L * frames);
		MIDletBridge.getMIDletAccess(Phone.midlet).getDisplayAccess().keyReleased(code);
		Thread.sleep(200);
	}

	static void key(final int code) throws Exception {
		key(code, 1);
	}

	/** Presses a key until the game reaches the state it leads to: a screen drops a press it takes before it is ready. */
	static void keyTo(final int code, final int state) throws Exception {
		// Up to 10 presses, each followed by up to a second of checks. waitState then fails if the
		// state still is not reached.
		for (int i = 0; i < 10 && state() != state; ++i) {
			key(code);
			for (int j = 0; j < 10 && state() != state; ++j) {
				Thread.sleep(100);
			}
		}
		waitState(state);
	}

	/** Fires once the launcher is ready (no colour swap running) and, for up to two seconds, a held bubble is up the line. */
	static void shoot() throws Exception {
		final long end = System.currentTimeMillis() + 2000;
		Phone.waitFor("the launcher", new Phone.Condition() {
			public boolean holds() throws Exception {
				// Outside state 7 the press goes at once. In play it waits for launcherState and
				// reloadSteps to be 0, then for an aimed bubble or the two-second deadline.
				return state() != 7 || num("launcherState") == 0 && num("reloadSteps") == 0 && (System.currentTimeMillis() > end || aimed());
			}
		});
		key(-5);
	}

	private static boolean aimed() throws Exception {
		final Object[] actors = (Object[]) field(null, "Actor", "actors");
		for (int i = ((Integer) field(null, "Actor", "count")).intValue(); --i >= 0;) {
			// The shift keeps the upper 16 bits of posX.
			final int x = ((Integer) field(actors[i], "Actor", "posX")).intValue() >> 16;
			// A clusterIndex of 0 or more counts as held. A held bubble with x between 70 and 110
			// counts as up the line.
			if (((Byte) field(actors[i], "Actor", "clusterIndex")).byteValue() >= 0 && x > 70 && x < 110) {
				return true;
			}
		}
		return false;
	}

	/** Shoots until the level ends in the results; false when it did not within the given shots. */
	static boolean shootToResults(final int shots) throws Exception {
		for (int i = 0; i < shots && state() == 7; ++i) {
			shoot();
			// 1.2 s lets each shot resolve before state 7 is checked again.
			Thread.sleep(1200);
		}
		return state() == 13;
	}

	/** From the main menu: opens the level select and plays the cell at the given place. */
	static void play(final int level) throws Exception {
		keyTo(-5, 11);
		// The select is five cells wide: level % 5 is the column and level / 5 the row, so level 7
		// is column 2, row 1.
		while (num("selectedCell") % 5 != level % 5) {
			key(num("selectedCell") % 5 < level % 5 ? -4 : -3);
		}
		while (num("selectedCell") / 5 != level / 5) {
			key(num("selectedCell") / 5 < level / 5 ? -2 : -1);
		}
		keyTo(-5, 7);
	}

	/** Plays the level from the main menu to its end (see end). */
	static void playOut(final int level, final boolean win) throws Exception {
		play(level);
		Assert.assertEquals(level, Game.num("mode"));
		end(level, win);
	}

	/** Ends the level being played, by idling (a loss: the rank stays) or by shooting (a win: rank 4). */
	static void end(final int level, final boolean win) throws Exception {
		if (win) {
			Assert.assertTrue("won level " + level, Game.shootToResults(12));
		} else {
			waitState(13);
		}
		// getStageRank takes the world first (0), then the level.
		Assert.assertEquals(win ? 4 : 2, ((Integer) call("GameCanvas", "getStageRank", 0, level)).intValue());
		leaveResults();
	}

	/** From the results (shown a moment) back to the main menu. */
	static void leaveResults() throws Exception {
		Thread.sleep(300);
		keyTo(-5, 10);
	}

	/** Opens the slot, answers the splash and opens every level with the game's own event 60. */
	static void openEveryLevel() throws Exception {
		open();
		keyTo(-5, 10);
		// Event 60 is pushed from the test thread while the main menu is up.
		call("GameCanvas", "pushEvent", 60);
		Thread.sleep(300);
	}
}
