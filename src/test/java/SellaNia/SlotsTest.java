package SellaNia;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SlotsTest {

	private static int hiddenFlag() throws Exception {
		return ((Integer) Phone.get(null, "game3.GameState", "drawFlags")).intValue() & 2;
	}

	@Test
	public void pausingAndResumingTheMidletReachTheGameOfTheSlot() throws Exception {
		Phone.start();
		Phone.press(Canvas.FIRE);
		Phone.press(Canvas.FIRE);
		Phone.waitFor("slot 0's game", new Phone.Condition() {
			public boolean holds() throws Exception {
				return Display.getDisplay(Phone.midlet).getCurrent().getClass().getName().equals("game3.Animation")
						&& ((Integer) Phone.get(null, "game3.GameState", "currentScreen")).intValue() == 3;
			}
		});
		MIDletBridge.getMIDletAccess(Phone.midlet).pauseApp();
		assertEquals(2, hiddenFlag());
		MIDletBridge.getMIDletAccess(Phone.midlet).startApp();
		Phone.waitFor("the game to show again", new Phone.Condition() {
			public boolean holds() throws Exception {
				return hiddenFlag() == 0;
			}
		});
	}
}
