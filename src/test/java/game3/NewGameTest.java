package game3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import SellaNia.Phone;

/**
 * A new game from the main menu: the appearance preview, the name entry, the world it opens with
 * the area's player and people, and the save it writes and reads back.
 */
public class NewGameTest {

	@Test
	public void aNewGameBuildsThePreviewTakesANameAndOpensTheWorldSaved() throws Exception {
		Pani.start();
		Pani.choose(1);
		if (Pani.menuState() == 0) {
			// A save exists: the question comes first, and yes is its first row.
			assertEquals(61, Pani.at("counters", 8));
			Phone.press(Canvas.UP);
			Phone.press(Canvas.FIRE);
		}
		Pani.waitForScreen(6);
		Thread.sleep(500);
		assertNotNull("the preview", Pani.get("currentRoom"));
		final Object[] sprites = (Object[]) Pani.get("game3.Actor", "sprites");
		// The preview loads part sprites 30 to 79.
		for (int i = 30; i < 80; i++) {
			assertNotNull("part sprite " + i, sprites[i]);
		}
		Phone.press(Canvas.DOWN);
		assertEquals("the name row", 1, Pani.at("gameState", 3));
		Phone.press(Canvas.FIRE);
		assertEquals(1, Pani.getInt("inMenu"));
		assertEquals("?-------", Pani.get("typedName"));
		Phone.key(Canvas.KEY_NUM2);
		// Only that the key gives a letter is checked, not which letter.
		assertTrue(Pani.get("typedName") + " starts with a letter", Character.isLetter(((String) Pani.get("typedName")).charAt(0)));

		Phone.press(Canvas.FIRE);
		assertEquals("the name is taken", 0, Pani.getInt("inMenu"));

		Phone.key(Pani.SOFT_LEFT);
		Phone.waitFor("the start question", () -> Pani.at("counters", 8) == 31);
		Phone.press(Canvas.UP);
		Phone.press(Canvas.FIRE);
		Phone.waitFor("the area to load", () -> Pani.getInt("currentScreen") == 98 && Pani.getInt("nextScreen") == -1);
		// A fixed wait, as in loadTheArea, before the key that ends the loading.
		Thread.sleep(6000);
		Phone.press(Canvas.FIRE);
		Pani.waitForScreen(4);
		assertNotNull("the player", Pani.get("game3.Actor", "player"));
		assertEquals("the area's people", 2, Pani.at("gameState", 32));

		// The game was saved on the way in; a start of the pack reads it back.
		assertEquals(1, ((byte[]) Pani.get("gameData"))[2164]);
		((byte[]) Pani.get("gameData"))[2164] = 0;
		Pani.call(Pani.STATE, "syncRecords", Boolean.FALSE);
		assertEquals(1, ((byte[]) Pani.get("gameData"))[2164]);
		// A new game's save holds 250 cash.
		assertEquals(250, Pani.getInt("cash"));
	}
}
