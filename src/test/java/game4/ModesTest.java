package game4;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Levels 1 to 3 of the first world are of the play kinds 1 to 3; each is lost by idling and won by
 * shooting, from the level select, after the game's own unlock event (60) opened every level. Kind
 * 1 is won by shooting its target (each hit takes half its meter), kind 2 by landing a shot on its
 * wall row, which rests above the top line where shots that touch nothing end.
 * The trial's 90 seconds of play hold for each run, so the kinds are split over two classes.
 */
public class ModesTest {

	@BeforeClass
	public static void openEveryLevel() throws Exception {
		Game.openEveryLevel();
	}

	@Test
	public void mode1() throws Exception {
		Game.playOut(1, false);
		Game.playOut(1, true);
		assertEquals("two shots at the target took its meter", 0, Game.num("meterValue"));
	}

	@Test
	public void mode2() throws Exception {
		Game.playOut(2, false);
		Game.playOut(2, true);
	}

	@Test
	public void mode3() throws Exception {
		Game.playOut(3, false);
		Game.playOut(3, true);
	}
}
