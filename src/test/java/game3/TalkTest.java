package game3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import SellaNia.Phone;

/** The talk ring's last step: a picked topic runs its reaction from the reaction table (record 51). */
public class TalkTest {

	@Test
	public void aPickedTopicsReactionRaisesThePersonsRegardAndTheWorldGoesOn() throws Exception {
		// This class has no shared setup and starts its own game.
		Pani.start();
		Pani.enterWorld();
		Pani.walkToAPerson();
		Pani.talkToThePerson();
		assertNotNull("the player's picture the ring draws", Pani.get("portraitSprite"));
		Phone.press(Canvas.UP);
		Phone.press(Canvas.FIRE);
		Phone.waitFor("the first group of topics", () -> Pani.at("gameState", 15) == 1);
		Phone.press(Canvas.FIRE);
		Phone.waitFor("its topic list", () -> Pani.at("gameState", 16) == 2);
		// The person's index is param 12 of the talked-to actor. Its regard byte is at 150 + index
		// * 19 in gameData, so person 2 is at 188.
		final int person = ((int[]) Phone.get(Pani.get("game3.Actor", "npc"), "game3.Actor", "params"))[12];
		final int regard = ((byte[]) Pani.get("gameData"))[150 + person * 19];
		final int cash = Pani.getInt("cash");
		Phone.press(Canvas.FIRE);
		// The player's act: the push plays the topic's animation (30), the pull (state 6, which
		// lasts a frame or less, too short to be seen from here) the one its reaction record
		// gives (2).
		final Object player = Pani.get("game3.Actor", "player");
		int push = -1;
		// Polls every millisecond for up to 10 s. It keeps the last animId seen while mode is 5
		// and stops at the first poll after mode leaves 5.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(1)) {
			if (Pani.getInt2("game3.Actor", "mode") == 5) {
				push = Pani.field(player, "animId");
			} else if (push >= 0) {
				break;
			}
		}
		// push stays -1 if mode 5 was never seen within the 10 s.
		assertEquals("the push", 30, push);
		assertEquals("the pull", 2, Pani.getInt2("game3.Actor", "pullAnim"));
		Phone.waitFor("the person's answer", () -> Pani.worldScreen() == 1);
		Phone.press(Canvas.FIRE);
		Phone.waitFor("the world", () -> Pani.worldScreen() == 0);
		assertEquals("the reaction's record adds 5", regard + 5, ((byte[]) Pani.get("gameData"))[150 + person * 19]);
		// The player's act and the answer play out on screen (the people are drawn in view, so
		// their animations run to their ends), and the player stands free again.
		Phone.waitFor("the player's idle state", () -> Pani.getInt2("game3.Actor", "mode") == 0);
		// The cash arrives after the exchange ends, so it is waited for rather than asserted at
		// once.
		Phone.waitFor("the record's reward, script head 3, once the exchange ends", () -> Pani.getInt("cash") == cash + 25);
	}
}
