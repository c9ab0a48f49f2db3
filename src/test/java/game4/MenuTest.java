/*
 * Walks the menus of one game session opened once, in name order, each test leaving the cursor or
 * screen where the next one expects it; d_ and e_ start from the main menu's top row.
 */
package game4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import SellaNia.Phone;

/** The splash, the main menu and its switches, the help pages, the level select and the way out. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

	@BeforeClass
	public static void openTheSlot() throws Exception {
		Game.open();
	}

	private static int cursor() throws Exception {
		// Element 0 of menuSelected is the main menu's cursor row.
		return ((int[]) Game.get("menuSelected"))[0];
	}

	@Test
	public void a_theSplashLeadsToTheMainMenu() throws Exception {
		assertNotNull(Game.get("logoImage"));
		Game.keyTo(-5, 10);
		assertEquals(5, ((int[]) Game.get("menuItemCount"))[0]);
	}

	@Test
	public void b_soundAndVibrationSwitchOnAndOff() throws Exception {
		Game.key(-2);
		assertEquals(1, cursor());
		Game.key(-5);
		assertEquals(Boolean.TRUE, Game.field(null, "SoundPlayer", "enabled"));
		Game.key(-5);
		assertEquals(Boolean.FALSE, Game.field(null, "SoundPlayer", "enabled"));
		Game.key(-2);
		Game.key(-5);
		assertEquals(Boolean.TRUE, Game.get("vibrationOn"));
	}

	@Test
	public void c_helpPagesTurnAndLeadBack() throws Exception {
		Game.key(-2);
		Game.keyTo(-5, 12);
		assertEquals(3, Game.num("pageCount"));
		Game.key(-4);
		assertEquals(1, Game.num("pageIndex"));
		Game.key(-3);
		// Two left presses from page 1 wrap round: 1 to 0, then 0 to page 2, the last of three.
		Game.key(-3);
		assertEquals(2, Game.num("pageIndex"));
		Game.keyTo(-7, 10);
		Thread.sleep(200);
		assertEquals("back in the menu, the vibration row shows the ON b_ set", 1, ((short[][]) Game.get("cellFrames"))[0][2]);
	}

	@Test
	public void d_theLevelSelectLocksUnwonLevelsAndShowsRanks() throws Exception {
		Game.keyTo(-5, 11);
		assertEquals(11, Game.num("itemCount"));
		assertEquals(1, Game.num("openCells"));
		// With one cell open, a right press leaves the selection on cell 0.
		Game.key(-4);
		assertEquals(0, Game.num("selectedCell"));
		// Gives level 0 a rank; the select is then left and opened again before openCells shows 2
		// and cell 1 can be reached.
		Game.call("GameCanvas", "setStageRank", 0, 0, 8);
		Game.keyTo(-6, 10);
		Game.keyTo(-5, 11);
		assertEquals(2, Game.num("openCells"));
		Game.key(-4);
		assertEquals(1, Game.num("selectedCell"));
		Game.keyTo(-6, 10);
	}

	@Test
	public void e_exitReturnsToThePack() throws Exception {
		Game.key(-1);
		// From row 0, one up press wraps to row 4, the last of the five rows.
		assertEquals(4, cursor());
		Game.key(-5);
		Phone.waitFor("the pack menu", new Phone.Condition() {
			public boolean holds() throws Exception {
				// The pack menu counts as shown once the MIDlet's loader field is set.
				return Phone.get(Phone.midlet, "SellaNia.GloftGLMH", "loader") != null;
			}
		});
		assertNull(Game.get("gameThread"));
		assertTrue(Game.state() == 1);
		assertEquals(Integer.valueOf(3), Phone.get(Phone.get(Phone.midlet, "SellaNia.GloftGLMH", "loader"), "SellaNia.GameState", "slot"));
		// FIRE and keyTo reopen the game to its main menu.
		Phone.press(Canvas.FIRE);
		Game.keyTo(-5, 10);
	}
}
