package app.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import SellaNia.Phone;

/** Slot 1 pauses and resumes, and leaves to the pack menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseAndLeaveTest {

	@BeforeClass
	public static void openSlot1() throws Exception {
		Game.open();
	}

	private static boolean moves(final Object ball) throws Exception {
		final Object y = Game.get(ball, "posY");
		// 300 ms is several frames; an unchanged posY means the game is still.
		Thread.sleep(300);
		return !y.equals(Game.get(ball, "posY"));
	}

	@Test
	public void a_theGamePausesAndResumesOnAKeyAndWhenThePhoneTakesItAway() throws Exception {
		final Object ball = Game.ballInPlay();
		// The left soft key pauses, any key goes on.
		Game.hold(-6, 0);
		assertEquals(Boolean.TRUE, Game.get("paused"));
		assertTrue(!moves(ball));
		Phone.press(Canvas.FIRE);
		assertTrue(moves(ball));
		// The phone pauses the MIDlet, then starts it again: the game waits for a key, the level's
		// music plays on.
		assertTrue(Game.music());
		MIDletBridge.getMIDletAccess(Phone.midlet).pauseApp();
		// pauseApp puts the game in state 3 and stops the music.
		assertEquals(3, Game.getInt("state"));
		assertTrue(!moves(ball));
		assertTrue(!Game.music());
		MIDletBridge.getMIDletAccess(Phone.midlet).startApp();
		// startApp returns to state 1, but the ball only moves again after a key.
		assertEquals(1, Game.getInt("state"));
		Phone.waitFor("the level's music", () -> Game.music());
		assertTrue(!moves(ball));
		Phone.press(Canvas.FIRE);
		assertTrue(moves(ball));
		// Another screen over the game for 0.8 s pauses it as well.
		final Displayable game = Display.getDisplay(Phone.midlet).getCurrent();
		final Alert alert = new Alert("CALL");
		// After 800 ms the display goes back to the game.
		alert.setTimeout(800);
		Display.getDisplay(Phone.midlet).setCurrent(alert);
		Phone.waitFor("the game to pause", () -> Boolean.TRUE.equals(Game.get("paused")));
		assertTrue(!moves(ball));
		Phone.waitFor("the game to show again", () -> Display.getDisplay(Phone.midlet).getCurrent() == game);
		// Shown again, yet it stays paused until a key.
		assertEquals(Boolean.FALSE, Game.get("hidden"));
		assertTrue(!moves(ball));
		Phone.press(Canvas.FIRE);
		assertTrue(moves(ball));
	}

	@Test
	public void b_theRightSoftKeyLeavesToThePackWhichOpensTheGameAgain() throws Exception {
		// The right soft key leaves; the left one pauses.
		Game.hold(-7, 0);
		assertEquals(4, Game.getInt("state"));
		final Object loader = Phone.get(Phone.midlet, "SellaNia.GloftGLMH", "loader");
		assertEquals(Integer.valueOf(4), Phone.get(loader, "SellaNia.GameState", "state"));
		// The pack keeps slot 1 selected, so FIRE opens it again.
		assertEquals(Integer.valueOf(1), Phone.get(loader, "SellaNia.GameState", "slot"));
		Phone.press(Canvas.FIRE);
		Phone.waitFor("slot 1 to play again", () -> Game.getInt("state") == 1);
		// A fresh game: score 0 and the ball held on the paddle.
		assertEquals(0, Game.getInt("score"));
		assertEquals(Boolean.TRUE, Game.get(Game.at("balls", 0), "attached"));
	}

	@Test
	public void c_afterThePhonesResumeABrokenBrickIsErased() throws Exception {
		// On the resume MicroEmulator shows the game again and then hides it, still shown.
		Phone.pauseAndResume();
		Phone.press(Canvas.FIRE);
		assertEquals(Boolean.FALSE, Game.get("hidden"));
		Object brick = null;
		for (Object u : (Object[]) Game.get("bricks")) {
			if (brick == null && Boolean.TRUE.equals(Game.get(u, "active")) && Game.getInt(u, "groupIndex") < 0
					&& !Boolean.TRUE.equals(Game.call(u, "isFixedType"))) {
				brick = u;
			}
		}
		Game.call(null, "hitBrick", brick, 99);
		// Its first cell shows the background again.
		final int x = Game.getInt(brick, "gridX") * 10, y = Game.getInt(brick, "gridY") * 10;
		final int[] shown = new int[100], background = new int[100];
		((Image) Game.get("mapImage")).getRGB(shown, 0, 10, 5 + x, 39 + y, 10, 10);
		((Image) Game.get("tileImage")).getRGB(background, 0, 10, x, y, 10, 10);
		assertArrayEquals(background, shown);
	}

	@Test
	public void d_theMusicStopsUnderAnotherScreenAndPlaysOnceTheGameIsShown() throws Exception {
		final Displayable game = Display.getDisplay(Phone.midlet).getCurrent();
		Phone.waitFor("the level's music", () -> Game.music());
		// The alert stays (MicroEmulator's default timeout is FOREVER) until the game is shown.
		Display.getDisplay(Phone.midlet).setCurrent(new Alert("CALL"));
		Phone.waitFor("the music to stop", () -> !Game.music());
		// Showing the game again, not a key, restarts the music.
		Display.getDisplay(Phone.midlet).setCurrent(game);
		Phone.waitFor("the level's music", () -> Game.music());
	}
}
