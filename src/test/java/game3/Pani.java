package game3;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;

import SellaNia.Phone;

/**
 * Slot 0 as the pack opens it, seen through the class loader that runs the suite: game3's
 * classes are reached by name and their static members by reflection.
 */
final class Pani {

	static final String STATE = "game3.GameState";
	static final String SCENES = "game3.CameraController";
	/**
	 * Key codes the emulator sends for the left and right soft keys.
	 */
	static final int SOFT_LEFT = -6;
	static final int SOFT_RIGHT = -7;

	/** Starts the pack, answers the sound prompt and opens slot 0. */
	static void start() throws Exception {
		Phone.start();
		// FIRE answers the sound prompt with its first row.
		Phone.press(Canvas.FIRE);
		openSlot();
	}

	/** From the pack menu on slot 0: opens it and waits for the main menu after the loading. */
	static void openSlot() throws Exception {
		Phone.press(Canvas.FIRE);
		waitForScreen(3);
		Thread.sleep(500);
	}

	/** A static field of the scene controller or of the canvas classes it extends. */
	static Object get(final String name) throws Exception {
		return get(SCENES, name);
	}

	/** A static field of className or of a class it extends. */
	static Object get(final String className, final String name) throws Exception {
		// Walks up to Object; the miss is thrown only when Object lacks the field too.
		for (Class<?> c = Phone.type(className); ; c = c.getSuperclass()) {
			try {
				final java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(null);
			} catch (NoSuchFieldException e) {
				if (c.getSuperclass() == null) {
					throw e;
				}
			}
		}
	}

	static int getInt(final String name) throws Exception {
		// Read through Number, so byte, short and long fields work too; a long is cut to int.
		return ((Number) get(name)).intValue();
	}

	static int at(final String array, final int index) throws Exception {
		// Array.getInt widens byte, short and char elements.
		return java.lang.reflect.Array.getInt(get(array), index);
	}

	/** Calls a static method of className by name and argument count. */
	static Object call(final String className, final String name, final Object... args) throws Exception {
		// Overloads with the same argument count can't be told apart. getDeclaredMethods lists
		// them in no set order, so the first one found wins.
		for (Method m : Phone.type(className).getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				// A method handle, as reflection that is called often makes classes the suite's
				// class loader cannot load.
				final MethodHandle h = MethodHandles.lookup().unreflect(m);
				try {
					return h.invokeWithArguments(args);
				} catch (Exception | Error e) {
					throw e;
				} catch (Throwable t) {
					throw new Exception(t);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** From the main menu: a new game with the first look and no name, into the first area. */
	static void enterWorld() throws Exception {
		choose(1);
		// State 0 is the question a save brings; UP then FIRE answers yes.
		if (menuState() == 0) {
			Phone.press(Canvas.UP);
			Phone.press(Canvas.FIRE);
		}
		waitForScreen(6);
		Thread.sleep(500);
		// No name is typed: the left soft key goes straight to the start question.
		Phone.key(SOFT_LEFT);
		Phone.waitFor("the start question", () -> at("counters", 8) == 31);
		Phone.press(Canvas.UP);
		Phone.press(Canvas.FIRE);
		loadTheArea();
	}

	/** Waits through the loading of an area and the key press that ends it. */
	static void loadTheArea() throws Exception {
		Phone.waitFor("the area to load", () -> getInt("currentScreen") == 98 && getInt("nextScreen") == -1);
		Thread.sleep(6000);
		Phone.press(Canvas.FIRE);
		waitForScreen(4);
	}

	/** The world's screen (gameState[0]): 0 the world, 7 the side menu, 10 the pause menu. */
	static int worldScreen() throws Exception {
		return at("gameState", 0);
	}

	/** An int field of the player actor. */
	static int player(final String field) throws Exception {
		return field(get("game3.Actor", "player"), field);
	}

	/** An int field of an actor. */
	static int field(final Object actor, final String field) throws Exception {
		final java.lang.reflect.Field f = actor.getClass().getDeclaredField(field);
		f.setAccessible(true);
		return f.getInt(actor);
	}

	/**
	 * Once the player stands free in the world (an act or its meters may still be running), walks
	 * the player up to the first person of the area until the player targets that person.
	 */
	static void walkToAPerson() throws Exception {
		// getInt2 is used because mode lives on the actor class, not the scene controller.
		Phone.waitFor("the player free in the world", () -> worldScreen() == 0 && getInt2("game3.Actor", "mode") == 0);
		Object person = null;
		for (Object o : (Object[]) get("objects")) {
			// Kind 4 is a person; the person == null test keeps the first one.
			if (o != null && person == null && field(o, "kind") == 4) {
				person = o;
			}
		}
		// With no person in the area, field gets null and throws NullPointerException.
		walkTo(field(person, "spriteId"), 0);
	}

	/**
	 * Walks the player to the object of that id (aimed at aimX pixels right of its place) until
	 * the player targets it; the message the first spot targeted shows is closed on the way.
	 */
	static void walkTo(final int id, final int aimX) throws Exception {
		Object target = null;
		// With no break, the last object with that id becomes the target.
		for (Object o : (Object[]) get("objects")) {
			if (o != null && field(o, "spriteId") == id) {
				target = o;
			}
		}
		// At most 60 steps of about 300 ms each. It returns without failing if the target is never
		// reached.
		for (int i = 0; i < 60 && (getInt2("game3.Actor", "targetId") != id || worldScreen() == 1); i++) {
			// aimX << 4 turns pixels into position units; aimX 44 adds 704.
			final int dx = field(target, "posX") + (aimX << 4) - player("posX");
			final int dy = field(target, "posY") - player("posY");
			if (worldScreen() == 1) {
				Phone.press(Canvas.FIRE);
			} else if (Math.abs(dx) > Math.abs(dy)) {
				hold(dx > 0 ? Canvas.RIGHT : Canvas.LEFT, 100);
			} else {
				hold(dy > 0 ? Canvas.DOWN : Canvas.UP, 100);
			}
		}
	}

	/** Fire at the targeted person: the person's greeting shows first, then the talk ring. */
	static void talkToThePerson() throws Exception {
		Phone.press(Canvas.FIRE);
		Phone.waitFor("the greeting", () -> worldScreen() == 1);
		for (int i = 0; i < 10 && worldScreen() == 1; i++) {
			Phone.press(Canvas.FIRE);
		}
		Phone.waitFor("the talk ring", () -> worldScreen() == 5);
	}

	static int getInt2(final String className, final String name) throws Exception {
		// Like getInt, but it reads from any class instead of the scene controller.
		return ((Number) get(className, name)).intValue();
	}

	/** Presses a soft key and waits for the world screen it leads to. */
	static void soft(final int key, final int screen) throws Exception {
		Phone.key(key);
		Phone.waitFor("world screen " + screen, () -> worldScreen() == screen);
	}

	/** Holds the key of a game action down for ms. */
	static void hold(final int gameAction, final long ms) throws Exception {
		// The current screen must be a Canvas, or the cast fails.
		final int code = ((Canvas) Display.getDisplay(Phone.midlet).getCurrent()).getKeyCode(gameAction);
		// Pressed through the emulator's display, so the key stays down for the whole hold.
		MIDletBridge.getMIDletAccess(Phone.midlet).getDisplayAccess().keyPressed(code);
		Thread.sleep(ms);
		MIDletBridge.getMIDletAccess(Phone.midlet).getDisplayAccess().keyReleased(code);
		Thread.sleep(200);
	}

	static void waitForScreen(final int screen) throws Exception {
		// The class check also waits until game3's own canvas, not the pack's screen, is current.
		Phone.waitFor("game3 screen " + screen, () -> getInt("currentScreen") == screen && getInt("nextScreen") == -1
				&& Display.getDisplay(Phone.midlet).getCurrent().getClass().getName().startsWith("game3."));
	}

	/** The main menu's list state (counters[0]) and its row (counters[1] + counters[2]). */
	static int menuState() throws Exception {
		return at("counters", 0);
	}

	static int row() throws Exception {
		return at("counters", 1) + at("counters", 2);
	}

	/** Moves the main menu's cursor to row and chooses it. */
	static void choose(final int row) throws Exception {
		while (row() < row) {
			Phone.press(Canvas.DOWN);
		}
		while (row() > row) {
			Phone.press(Canvas.UP);
		}
		Phone.press(Canvas.FIRE);
	}
}
