package game3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;

import SellaNia.Phone;

/** The world of a new game: its clock, and the day-2 limit that ends the play. */
public class WorldTest {

	@BeforeClass
	public static void enterTheWorld() throws Exception {
		Pani.start();
		Pani.enterWorld();
	}

	@Test
	public void theClockTurnsDaysOverAndPastNoonOnDayTwoThePlayEnds() throws Exception {
		assertEquals("day one", 1, Pani.getInt("level"));
		Pani.call("game3.GameHud", "advanceTime", Integer.valueOf(0x5265c00 - Pani.getInt("health") + 1));
		assertEquals("past midnight it is day two", 2, Pani.getInt("level"));
		assertEquals(1, Pani.getInt("health"));
		assertTrue("still playing on day two's morning", (Pani.getInt("drawFlags") & 1) != 0);
		Pani.call("game3.GameHud", "advanceTime", Integer.valueOf(12 * 3600000));
		Phone.waitFor("the pack menu", () -> Display.getDisplay(Phone.midlet).getCurrent().getClass().getName().equals("SellaNia.GameState"));
	}
}
