package game3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import SellaNia.Phone;

/** The world of a new game: its clock, the day-2 limit that ends the play, and the save it goes on from. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {

	@BeforeClass
	public static void enterTheWorld() throws Exception {
		// One world is shared by the three tests, in name order.
		Pani.start();
		Pani.enterWorld();
	}

	@Test
	public void a_theClockTurnsDaysOverAndPastNoonOnDayTwoThePlayEnds() throws Exception {
		assertEquals("day one", 1, Pani.getInt("day"));
		final int start = Pani.getInt("timeOfDay");
		Phone.waitFor("the clock running while the world plays", () -> Pani.getInt("timeOfDay") > start);
		// 0x5265c00 is 86,400,000 ms, one day. Adding one more than what is left of the day lands
		// 1 ms past midnight.
		Pani.call("game3.GameHud", "advanceTime", Integer.valueOf(0x5265c00 - Pani.getInt("timeOfDay") + 1));
		assertEquals("past midnight it is day two", 2, Pani.getInt("day"));
		// The 60000 ms bound leaves room for clock ticks between the call and this read.
		assertTrue("just past midnight", Pani.getInt("timeOfDay") < 60000);
		assertTrue("still playing on day two's morning", (Pani.getInt("drawFlags") & 1) != 0);
		// Twelve hours on from just past midnight crosses noon of day two.
		Pani.call("game3.GameHud", "advanceTime", Integer.valueOf(12 * 3600000));
		// The end of play is seen by the current displayable being the pack's GameState.
		Phone.waitFor("the pack menu", () -> Display.getDisplay(Phone.midlet).getCurrent().getClass().getName().equals("SellaNia.GameState"));
	}

	@Test
	public void b_openedAgainTheMenuHasTheSavesRowWhichGoesOnFromTheSave() throws Exception {
		Pani.openSlot();
		assertEquals("seven rows", 7, Pani.at("counters", 3));
		// Index 6 is the seventh row, the saves row.
		Pani.choose(6);
		Pani.loadTheArea();
		assertEquals("the save's area", 0, Pani.getInt("currentLevel"));
		assertEquals("the save's day", 1, Pani.getInt("day"));
		assertEquals(250, Pani.getInt("cash"));
	}

	@Test
	public void c_aZoneTheCameraFollowsIsKeptInsideTheMap() throws Exception {
		Phone.waitFor("the world", () -> Pani.worldScreen() == 0);
		// A zone record (kind 9) with the player on its left edge, which lies past the map's last
		// left edge of the view: the view follows the zone only as far as the map goes.
		final int x = Pani.player("posX") >> 4;
		// minX is the left-most offsetX the view may take, in units shifted by 4. For example,
		// origin 400 and width 240 give -(160 << 4) = -2560.
		final int minX = -(Pani.getInt("isoOriginX") - Pani.getInt("screenWidth") << 4);
		assertTrue("the player stands right of the view's last left edge", -(x << 4) < minX);
		final java.lang.reflect.Constructor<?> zone = Phone.type("game3.Actor").getDeclaredConstructor(int[].class, int.class);
		zone.setAccessible(true);
		// The record's left edge is the player's x, and its top is 100 above the player.
		zone.newInstance(new int[] {9, 99, x, (Pani.player("posY") >> 4) - 100, 3, 200, 200, 0}, 0);
		Phone.waitFor("the view on the zone", () -> Pani.getInt("currentMusic") != -1);
		// Gives the view time to settle before offsetX is read.
		Thread.sleep(200);
		assertEquals("the view stops at the map's right end", minX, Pani.getInt("offsetX"));
	}
}
