package SellaNia;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Runs the pack in MicroEmulator in-process and headless, as a phone does: the suite's classes
 * come through the host's own class loader and keys go through the display. Each test class runs
 * in a JVM of its own (pom.xml), so each starts the pack afresh.
 */
public final class Phone {

	/** The URLs handed to the phone's platformRequest. */
	public static final List<String> requests = new ArrayList<String>();
	/**
	 * volatile, as notifyDestroyed may be called on another thread than the test's.
	 */
	public static volatile boolean destroyed;
	public static MIDlet midlet;

	public static void start() throws Exception {
		Headless.main(new String[] {"--appclasspath", "target/classes", "SellaNia.GloftGLMH", "--propertiesjad", "target/GloftGLMH.jad"});
		final MicroEmulator host = MIDletBridge.getMicroEmulator();
		// Every call reaches the real emulator except platformRequest, which is only recorded.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Phone.class.getClassLoader(), new Class[] {MicroEmulator.class}, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				if (method.getName().equals("platformRequest")) {
					requests.add((String) args[0]);
					// In MIDP, false means the MIDlet need not exit for the request to be served.
					return Boolean.FALSE;
				}
				if (method.getName().equals("notifyDestroyed")) {
					// The flag is set and the call still goes on to the host, so the MIDlet is
					// destroyed as usual.
					destroyed = true;
				}
				return method.invoke(host, args);
			}
		}));
		// Read once Headless.main has started the suite, and kept for every later call.
		midlet = MIDletBridge.getCurrentMIDlet();
		waitFor("the pack to show", new Condition() {
			public boolean holds() {
				return Display.getDisplay(midlet).getCurrent() != null;
			}
		});
	}

	/** Presses and releases the key the current canvas maps to a game action. */
	public static void press(final int gameAction) throws Exception {
		// Throws ClassCastException if the current screen is not a Canvas, such as an Alert.
		key(((Canvas) Display.getDisplay(midlet).getCurrent()).getKeyCode(gameAction));
	}

	/** Presses and releases a key by its code, such as a soft key's. */
	public static void key(final int keyCode) throws Exception {
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode);
		// About five frames of a game loop capped at one frame per 80 ms.
		Thread.sleep(400);
	}

	/** The phone pauses the MIDlet and starts it again, as around an incoming call. */
	public static void pauseAndResume() throws Exception {
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		MIDletBridge.getMIDletAccess(midlet).startApp();
	}

	/** A class of the suite, as the class loader that runs it has it. */
	public static Class<?> type(final String className) throws Exception {
		// Classes of the same name on the test classpath are other classes, whose static fields
		// the running suite never touches.
		return midlet.getClass().getClassLoader().loadClass(className);
	}

	/** A field of the suite's own classes, read through the class loader that runs them. */
	public static Object get(final Object owner, final String className, final String name) throws Exception {
		final Field field = type(className).getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** The colour (0xRRGGBB) of a pixel of the phone's 176x220 screen as last painted. */
	public static int pixel(final int x, final int y) {
		final int[] rgb = new int[1];
		DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
		// The mask drops the alpha byte.
		return rgb[0] & 0xFFFFFF;
	}

	public static void waitFor(final String what, final Condition condition) throws Exception {
		// 100 tries 100 ms apart: about ten seconds before the wait fails.
		for (int i = 0; i < 100; ++i) {
			if (condition.holds()) {
				return;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	public interface Condition {
		boolean holds() throws Exception;
	}
}
