/*
 * Drives the first area's spots and a talk by key presses on the emulated phone, checking the
 * game's fields after each step. The tests run in name order on one session entered once, so each
 * starts where the last stopped: cash carries over, c_thePlaces runs before c_theWardrobe, and d_
 * first waits for the player to be free. Most steps press a key and then poll until the world
 * screen number changes.
 */
package game3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import SellaNia.Phone;

/**
 * The first area's spots, whose scripts (global heads 4 to 8) open the shop, the gift question,
 * the choice of places and the wardrobe (the district map's is in PlayTest, as it changes the
 * area); and the relations a talk opens.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptsTest {

	@BeforeClass
	public static void enterTheWorld() throws Exception {
		Pani.start();
		Pani.enterWorld();
	}

	/** Walks onto the spot (two tiles by two, 88 pixels wide) and fires at it. */
	private static void useSpot(final int id, final int screen) throws Exception {
		// 44 is half the spot's 88-pixel width.
		Pani.walkTo(id, 44);
		Phone.press(Canvas.FIRE);
		// Polls until the spot's screen is up, so callers can read its fields at once.
		Phone.waitFor("world screen " + screen, () -> Pani.worldScreen() == screen);
	}

	@Test
	public void a_theShopSpotListsItsItemsWithTheirPrices() throws Exception {
		useSpot(10, 20);
		assertEquals(33, Pani.at("counters", 3));
		Phone.press(Canvas.DOWN);
		assertEquals(1, Pani.at("counters", 1));
		Pani.soft(Pani.SOFT_RIGHT, 0);
	}

	@Test
	public void b_theGiftSpotsQuestionPassesTheChosenAnswerOn() throws Exception {
		// Cash is read first because earlier tests change it; only the difference is checked.
		final int cash = Pani.getInt("cash");
		useSpot(11, 6);
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.FIRE);
		Phone.waitFor("the world", () -> Pani.worldScreen() == 0);
		assertEquals("the second answer runs entry 3 of the global table: 25 cash", cash + 25, Pani.getInt("cash"));
	}

	@Test
	public void c_thePlacesSpotTakesTheChosenPlacesPriceAndItsActivityEnds() throws Exception {
		final int cash = Pani.getInt("cash");
		useSpot(13, 4);
		// One step right picks the second place, whose price is 20.
		Phone.press(Canvas.RIGHT);
		Phone.press(Canvas.FIRE);
		Phone.waitFor("the world", () -> Pani.worldScreen() == 0);
		assertEquals("the second place's price", cash - 20, Pani.getInt("cash"));
		Phone.waitFor("the activity's end, before any talk", () -> Pani.getInt2("game3.Actor", "mode") == 0);
		final int x = Pani.player("posX");
		// Holding left for 300 ms and seeing posX drop shows the player can move again once
		// Actor's mode is back to 0.
		Pani.hold(Canvas.LEFT, 300);
		assertTrue("the player walks again", Pani.player("posX") < x);
	}

	@Test
	public void c_theWardrobeSpotOpensOnTheLookAndTurnsItsRows() throws Exception {
		useSpot(12, 24);
		assertEquals("the hair colour row", ((byte[]) Pani.get("gameData"))[5], Pani.at("outfit", 1));
		Phone.press(Canvas.DOWN);
		assertEquals(1, Pani.getInt("wardrobeRow"));
		final byte[] character = (byte[]) Pani.get("characterData");
		for (int i = 0; i < 3; i++) {
			final Object look = ((Object[]) Pani.get("game3.Actor", "sprites"))[Pani.player("spriteIndex")];
			int hair = Pani.at("outfit", 1);
			// The expected colour steps by one modulo 16 and skips the two colours in
			// characterData bytes 6 and 207; from 14, with 15 among them, it goes to 0.
			do {
				hair = (hair + 1) % 16;
			} while (hair == character[6] || hair == character[207]);
			Phone.press(Canvas.RIGHT);
			assertEquals("the row steps once", hair, Pani.at("outfit", 1));
			assertEquals("the look is saved", hair, ((byte[]) Pani.get("gameData"))[5]);
			assertNotSame("the look is rebuilt", look, ((Object[]) Pani.get("game3.Actor", "sprites"))[Pani.player("spriteIndex")]);
		}
		Phone.press(Canvas.FIRE);
		Phone.waitFor("the first outfit, always there, asks to be taken", () -> Pani.worldScreen() == 27);
		// Waits for the question to finish drawing before answering it with UP and FIRE.
		Phone.waitFor("its question drawn to the end", () -> Boolean.FALSE.equals(Pani.get("fullRedraw")));
		Phone.press(Canvas.UP);
		Phone.press(Canvas.FIRE);
		Phone.waitFor("the world", () -> Pani.worldScreen() == 0);
	}

	@Test
	public void d_topic10WithAFondPersonListsThemInTheRelationsWhichLeadToTheQuestionOfScreen17() throws Exception {
		// The wardrobe test can end with the player still busy, so both the screen and Actor's
		// mode must be back to 0.
		Phone.waitFor("the player free in the world", () -> Pani.worldScreen() == 0 && Pani.getInt2("game3.Actor", "mode") == 0);
		// The second person (regard 50); the ring's third group, its fourth topic (10).
		Pani.walkTo(2, 0);
		Pani.talkToThePerson();
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.FIRE);
		Phone.waitFor("the third group", () -> Pani.at("gameState", 15) == 3);
		Phone.press(Canvas.LEFT);
		Phone.press(Canvas.FIRE);
		Phone.waitFor("the person's answer", () -> Pani.worldScreen() == 1);
		Phone.press(Canvas.FIRE);
		Phone.waitFor("the reaction's head 9: unlock bit 3", () -> (Pani.getInt2("game3.GameHud", "unlockBits") & 8) != 0);
		// Up to five FIRE presses close the remaining text until the world returns; the bound
		// stops a stuck screen from looping forever.
		for (int i = 0; i < 5 && Pani.worldScreen() != 0; i++) {
			Phone.press(Canvas.FIRE);
		}
		Pani.soft(Pani.SOFT_RIGHT, 7);
		Phone.press(Canvas.RIGHT);
		Phone.press(Canvas.RIGHT);
		Phone.waitFor("the relations list the second person", () -> Pani.at("gameState", 46) == 1);
		Phone.press(Canvas.FIRE);
		Phone.waitFor("screen 21", () -> Pani.worldScreen() == 21);
		Phone.press(Canvas.FIRE);
		Phone.waitFor("its second row: screen 15", () -> Pani.worldScreen() == 15);
		Phone.press(Canvas.UP);
		Phone.press(Canvas.FIRE);
		Phone.waitFor("its first row: screen 17", () -> Pani.worldScreen() == 17);
		// The waits only check the screen number, so half a second is left for the box to be drawn
		// before its pixel is read.
		Thread.sleep(500);
		assertEquals("its question's box, drawn over the world", 0xEAE8EA, Phone.pixel(30, 160));
		Phone.press(Canvas.FIRE);
		Phone.waitFor("the world", () -> Pani.worldScreen() != 17);
		assertEquals("its choice taken", 3, ((byte[]) Pani.get("gameData"))[67]);
	}

}
