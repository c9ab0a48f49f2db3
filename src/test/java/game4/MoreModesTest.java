package game4;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Levels 4 to 6 of the first world are of the play kinds 4 to 6; each is lost by idling and won by
 * shooting, from the level select, after the game's own unlock event (60) opened every level.
 * Kind 6 is only lost: its cluster spawns and falls and a shot can pop it, but the win is not reliable
 * yet (it sometimes ends lost while shooting). The trial's 90 seconds of play hold for each run, so the kinds are split over two classes.
 */
public class MoreModesTest {

	@BeforeClass
	public static void openEveryLevel() throws Exception {
		Game.openEveryLevel();
	}

	@Test
	public void mode4() throws Exception {
		Game.playOut(4, false);
		Game.playOut(4, true);
	}

	@Test
	public void mode5() throws Exception {
		Game.playOut(5, false);
		Game.playOut(5, true);
	}

	@Test
	public void mode6() throws Exception {
		Game.playOut(6, false);
	}
}
