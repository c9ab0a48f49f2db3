package SellaNia;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class SlotsTest {

	@BeforeClass
	public static void startThePackWithSound() throws Exception {
		Phone.start();
		Phone.press(Canvas.FIRE);
	}

	private static void openSlot(final int slot) throws Exception {
		for (int i = ((Integer) Phone.get(loader(), "SellaNia.GameState", "altScreen")).intValue(); i != slot; i = (i + 1) % 4) {
			Phone.press(Canvas.RIGHT);
		}
		Phone.press(Canvas.FIRE);
	}

	private static Object loader() throws Exception {
		return Phone.get(Phone.midlet, "SellaNia.GloftGLMH", "loader");
	}

	private static void waitForScreen(final String className) throws Exception {
		Phone.waitFor(className, new Phone.Condition() {
			public boolean holds() {
				return Display.getDisplay(Phone.midlet).getCurrent().getClass().getName().equals(className);
			}
		});
	}

	private static void assertMenuOnSlot(final int slot) throws Exception {
		waitForScreen("SellaNia.GameState");
		assertEquals(Integer.valueOf(4), Phone.get(loader(), "SellaNia.GameState", "state"));
		assertEquals(Integer.valueOf(slot), Phone.get(loader(), "SellaNia.GameState", "altScreen"));
	}

	@Test
	public void slotOneOpensItsGameAndLeavingBringsBackTheMenuOnThatSlot() throws Exception {
		openSlot(1);
		waitForScreen("app.engine.GameScreen");
		Phone.key(-7);
		assertMenuOnSlot(1);
	}

	@Test
	public void pausingAndResumingTheMidletReachTheRunningGame() throws Exception {
		openSlot(1);
		waitForScreen("app.engine.GameScreen");
		MIDletBridge.getMIDletAccess(Phone.midlet).pauseApp();
		assertEquals(Integer.valueOf(3), Phone.get(null, "app.engine.GameScreen", "state"));
		MIDletBridge.getMIDletAccess(Phone.midlet).startApp();
		assertEquals(Integer.valueOf(1), Phone.get(null, "app.engine.GameScreen", "state"));
		Phone.key(-7);
		assertMenuOnSlot(1);
	}
}
