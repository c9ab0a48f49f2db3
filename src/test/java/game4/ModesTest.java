package game4;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Levels 1 to 3 of the first world are of the play kinds 1 to 3; each is lost by idling and won by
 * shooting, from the level select, after the game's own unlock event (60) opened every level.
 * Kind 2 is only lost here: its cluster rests above the line where shots end, so no shot reaches
 * it yet; kind 3's win is not reliable yet. The trial's 90 seconds of play hold for each run, so the kinds are split over two classes.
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
	}

	@Test
	public void mode2() throws Exception {
		Game.playOut(2, false);
	}

	@Test
	public void mode3() throws Exception {
		Game.playOut(3, false);
	}
}
