/*
 * Drives the pack's opening menu through one emulator session started once for the class. The
 * tests run in name order, and each one picks up the screen the previous one left, so none can run
 * alone or out of order. Loader objects and fields are read by reflection through Phone.
 */
package SellaNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PackMenuTest {

	@BeforeClass
	public static void startThePack() throws Exception {
		Phone.start();
	}

	private static Object loader() throws Exception {
		return Phone.get(Phone.midlet, "SellaNia.GloftGLMH", "loader");
	}

	/**
	 * Gives -1 while no loader object exists, so a wait can poll it without a null check.
	 */
	private static int menuState() throws Exception {
		final Object loader = loader();
		return loader == null ? -1 : ((Integer) Phone.get(loader, "SellaNia.GameState", "state")).intValue();
	}

	@Test
	public void a_soundAnswerIsKeptAndTheMenuFollows() throws Exception {
		assertEquals(0, menuState());
		// DOWN then FIRE answers the sound prompt with its second row, which the soundOn assertion
		// below expects to be off.
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.FIRE);
		assertEquals(4, menuState());
		assertEquals(Boolean.FALSE, Phone.get(null, "SellaNia.GloftGLMH", "soundOn"));
		assertEquals("SP", Phone.get(null, "SellaNia.GloftGLMH", "language"));
	}

	@Test
	public void b_aSlotOpensAndLeavingItBringsBackTheMenuOnThatSlot() throws Exception {
		final Object before = loader();
		Phone.press(Canvas.RIGHT);
		Phone.press(Canvas.RIGHT);
		Phone.press(Canvas.FIRE);
		Phone.waitFor("the menu to come back", new Phone.Condition() {
			public boolean holds() throws Exception {
				// A loader object other than the one read before shows that the slot ran and a new
				// menu was built. waitFor polls up to 100 times, 100 ms apart.
				return loader() != null && loader() != before && menuState() == 4;
			}
		});
		assertEquals(Integer.valueOf(2), Phone.get(null, "SellaNia.GloftGLMH", "selectedSlot"));
		assertEquals(Integer.valueOf(2), Phone.get(loader(), "SellaNia.GameState", "slot"));
		assertEquals(Integer.valueOf(0), Phone.get(null, "SellaNia.GameState", "cursorRow"));
	}

	@Test
	public void c_linksReachThePhoneWithTheSuitesUrls() throws Exception {
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.FIRE);
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.FIRE);
		// Phone's proxy records each platformRequest URL and answers false, so each link only adds
		// an entry here.
		assertEquals(2, Phone.requests.size());
		assertEquals(Phone.midlet.getAppProperty("Full-Version-URL-MBRC"), Phone.requests.get(0));
		assertEquals(Phone.midlet.getAppProperty("URL-OPERATOR"), Phone.requests.get(1));
		assertEquals(4, menuState());
	}

	@Test
	public void d_exitEndsTheMidlet() throws Exception {
		assertFalse(Phone.destroyed);
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.FIRE);
		assertTrue(Phone.destroyed);
	}
}
