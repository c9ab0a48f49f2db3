package game3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import SellaNia.Phone;

/** Play in the first area of a new game: walking, the pause menu's sound option, the side menu. */
public class PlayTest {

	@BeforeClass
	public static void enterTheWorld() throws Exception {
		Pani.start();
		Pani.enterWorld();
	}

	private static void soft(final int key, final int screen) throws Exception {
		Phone.key(key);
		Phone.waitFor("world screen " + screen, () -> Pani.worldScreen() == screen);
	}

	@Test
	public void thePlayerWalksWhileAnArrowKeyIsHeld() throws Exception {
		final int x = Pani.player("posX");
		final int y = Pani.player("posY");
		Pani.hold(Canvas.LEFT, 600);
		assertTrue("left", Pani.player("posX") < x);
		Pani.hold(Canvas.DOWN, 600);
		assertTrue("down", Pani.player("posY") > y);
	}

	@Test
	public void thePauseMenuOptionsTurnTheSoundOffAndOn() throws Exception {
		soft(Pani.SOFT_LEFT, 10);
		for (int i = 0; i < 3; i++) {
			Phone.press(Canvas.DOWN);
		}
		Phone.press(Canvas.FIRE);
		Phone.waitFor("the options", () -> Pani.worldScreen() == 12);
		Phone.press(Canvas.UP);
		final boolean on = (Boolean) Pani.get("audioReady");
		Phone.press(Canvas.FIRE);
		assertEquals("toggled", !on, Pani.get("audioReady"));
		Phone.press(Canvas.FIRE);
		assertEquals("toggled back", on, Pani.get("audioReady"));
		soft(Pani.SOFT_RIGHT, 10);
		soft(Pani.SOFT_RIGHT, 0);
	}

	@Test
	public void theSideMenuTurnsThroughItsInfoStatusAndRelationTabs() throws Exception {
		soft(Pani.SOFT_RIGHT, 7);
		assertEquals(0, Pani.getInt("menuTab"));
		Phone.press(Canvas.RIGHT);
		assertEquals("status", 1, Pani.getInt("menuTab"));
		Phone.press(Canvas.RIGHT);
		assertEquals("relations", 2, Pani.getInt("menuTab"));
		soft(Pani.SOFT_RIGHT, 0);
	}
}
