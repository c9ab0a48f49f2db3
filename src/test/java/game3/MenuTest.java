/*
 * Drives slot 0's main menu with simulated key presses from the pack menu, reading its state
 * through Pani's reflection helpers. All tests share one game opened once and run in name order,
 * so the title check runs first while the title still covers the menu, and the quit test reopens
 * the slot so the tests after it still start at the list.
 */
package game3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import SellaNia.Phone;

/** The boot loading and the main menu's rows, from the pack menu as a user goes. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

	@BeforeClass
	public static void openSlotZero() throws Exception {
		Pani.start();
	}

	/**
	 * The right soft key leaves a sub-screen; the wait then needs screen 3 with no switch pending
	 * and list state 1, the state each later test starts from.
	 */
	private static void backToTheList() throws Exception {
		Phone.key(Pani.SOFT_RIGHT);
		Pani.waitForScreen(3);
		Phone.waitFor("the menu list", () -> Pani.menuState() == 1);
	}

	@Test
	public void aTitleShowsOverTheMenuTheBootOpensForThreeSeconds() throws Exception {
		// Black at this point means the title still shows.
		assertEquals("the title's black around its picture", 0, Phone.pixel(120, 20));
		Phone.waitFor("the menu after three seconds", () -> Phone.pixel(120, 20) != 0);
		assertEquals(1, Pani.menuState());
	}

	@Test
	public void theBootLoadingReadsTheDataAndOpensTheMenu() throws Exception {
		assertNotNull(Pani.get("stringTable"));
		assertNotNull(Pani.get("textFont"));
		assertEquals(16, ((Object[]) Pani.get("resourceBytes")).length);
		assertNotNull("the title picture", ((Object[]) Pani.get("images"))[0]);
		assertEquals(1, Pani.menuState());
	}

	@Test
	public void helpAndInfoPagesTurnWithLeftAndRightAndBackLeaves() throws Exception {
		// The second RIGHT wraps infoPage from 1 back to 0.
		Pani.choose(4);
		assertEquals(4, Pani.menuState());
		Phone.press(Canvas.RIGHT);
		assertEquals(1, Pani.getInt("infoPage"));
		Phone.press(Canvas.RIGHT);
		assertEquals(0, Pani.getInt("infoPage"));
		backToTheList();
		Pani.choose(3);
		assertEquals(5, Pani.menuState());
		Phone.press(Canvas.LEFT);
		assertEquals(2, Pani.getInt("pageIndex"));
		backToTheList();
	}

	@Test
	public void theNewGameScreenAsksForItsTrack8ThoughTheMenusTrackHasNoPlayer() throws Exception {
		// This host makes no players: the menu's track is current without one.
		assertEquals(null, Pani.get("player"));
		Pani.choose(1);
		// Menu state 0 here is the question shown when a save exists; UP then FIRE answers yes.
		if (Pani.menuState() == 0) {
			Phone.press(Canvas.UP);
			Phone.press(Canvas.FIRE);
		}
		Pani.waitForScreen(6);
		Thread.sleep(500);
		final int track = Pani.getInt("currentTrack");
		// Leaving before the assertion puts the menu back on the list even when the track is
		// wrong.
		backToTheList();
		assertEquals(8, track);
	}

	@Test
	public void theMoreGamesPanelShowsAndBackReturns() throws Exception {
		Pani.choose(2);
		assertEquals(70, Pani.menuState());
		backToTheList();
	}

	@Test
	public void theLoopRunsAtMostOneFrameEvery80Ms() throws Exception {
		// At one frame per 80 ms, 2000 ms allows 25 frames; the limit of 27 leaves two frames of
		// slack for timing.
		final int first = Pani.getInt("animFrame");
		Thread.sleep(2000);
		final int frames = Pani.getInt("animFrame") - first;
		assertTrue(frames + " frames in 2 s", frames <= 27);
	}

	@Test
	public void thePhonePausingAndResumingTheMidletLeavesTheMenuGoingOn() throws Exception {
		Phone.pauseAndResume();
		Thread.sleep(500);
		Pani.choose(4);
		assertEquals(4, Pani.menuState());
		backToTheList();
	}

	@Test
	public void quitAsksFirstAndYesReturnsToThePackOnSlotZero() throws Exception {
		Pani.choose(5);
		assertEquals(0, Pani.menuState());
		// FIRE on the question's opening row answers no and returns to state 1; the second time,
		// UP moves to yes.
		Phone.press(Canvas.FIRE);
		assertEquals("no leaves the question", 1, Pani.menuState());
		Pani.choose(5);
		Phone.press(Canvas.UP);
		Phone.press(Canvas.FIRE);
		Phone.waitFor("the pack menu", () -> Display.getDisplay(Phone.midlet).getCurrent().getClass().getName().equals("SellaNia.GameState"));
		assertEquals(Integer.valueOf(0), Phone.get(Phone.get(Phone.midlet, "SellaNia.GloftGLMH", "loader"), "SellaNia.GameState", "slot"));
		// Reopening slot 0 brings back the list that later tests need.
		Pani.openSlot();
		assertTrue(Pani.menuState() == 1);
	}
}
