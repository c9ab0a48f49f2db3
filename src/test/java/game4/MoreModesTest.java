package game4;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Levels 4 to 6 of the first world are of the play kinds 4 to 6; each is lost by idling and won by
 * shooting, from the level select, after the game's own unlock event (60) opened every level. Kind
 * 6's group spawns above the screen and falls; a shot pops its reds while they are still near the top.
 * The trial's 90 seconds of play hold for each run, so the kinds are split over two classes.
 */
public class MoreModesTest {

	@BeforeClass
	public static void openEveryLevel() throws Exception {
		// Every test here plays from this one unlocked slot.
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
	public void kind1AfterTheCarrier() throws Exception {
		// Level 5's carrier comes 3 to 5 s in and the level is lost by idling after 4 s: it is
		// played until a carrier flew (carrierDuration 39; the loading banner has 20 frames).
		do {
			Game.play(5);
			Game.waitState(13);
			Game.leaveResults();
		} while (Game.num("carrierDuration") == 0);
		// Level 1 must then still be lost by idling after the carrier.
		Game.playOut(1, false);
	}

	@Test
	public void mode6() throws Exception {
		Game.playOut(6, false);
		Game.playOut(6, true);
	}
}
