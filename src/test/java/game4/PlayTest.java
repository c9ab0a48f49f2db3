package game4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import SellaNia.Phone;

/** The first level (play kind 0) as a user plays it: loading, aiming, a winning shot, the results, a pause and a loss; then the next levels won in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

	@BeforeClass
	public static void openTheMenu() throws Exception {
		Game.open();
		// The tests run in name order from this menu, each continuing the last one's play.
		Game.keyTo(-5, 10);
	}

	@Test
	public void a_loadingShowsATipAndItsBar() throws Exception {
		Game.keyTo(-5, 11);
		Game.keyTo(-5, 6);
		// The tip read from pathCost is one of 769 to 771.
		final int tip = Game.num("pathCost");
		assertTrue(tip >= 769 && tip <= 771);
		Game.waitState(7);
		assertTrue(Game.num("drawnRows") > 100);
		assertEquals(0, Game.num("mode"));
	}

	@Test
	public void b_leftTurnsTheLauncherAndTheAimLineFollows() throws Exception {
		Phone.waitFor("the launcher", new Phone.Condition() {
			public boolean holds() throws Exception {
				return Game.num("launcherState") == 0 && Game.num("reloadSteps") == 0;
			}
		});
		// Held for six frames so the launcher turns far enough to change its frame.
		Game.key(-3, 6);
		final int aim = Game.num("aimAngle");
		final int frame = ((Byte) Game.field(Game.get("launcherSprite"), "Sprite", "frame")).byteValue() & 0xFF;
		int dots = 0;
		for (final Object dot : (Object[]) Game.get("aimDots")) {
			// Bit 6 of each dot's flags is shifted down to 0 or 1 and summed.
			dots += (((Byte) Game.field(dot, "Sprite", "flags")).byteValue() & 64) >> 6;
		}
		Game.key(-4, 6);
		assertTrue(aim > 0 && frame > 26 && dots > 0);
		assertTrue("right turns it back", Game.num("aimAngle") < aim);
	}

	@Test
	public void c_shotsPopTheRedsWinAndScore() throws Exception {
		// The level must end in the results within 12 shots.
		assertTrue(Game.shootToResults(12));
		assertTrue(Game.num("totalScore") >= 30);
		assertEquals(Game.num("totalScore"), Game.num("displayedScore"));
		assertEquals(4, ((Integer) Game.call("GameCanvas", "getStageRank", 0, 0)).intValue());
		assertEquals(2049, ((short[]) Game.get("entryIds"))[0]);
	}

	@Test
	public void d_theResultsLeadBackToTheMenu() throws Exception {
		Game.leaveResults();
	}

	@Test
	public void e_hidingPausesAndAKeyResumes() throws Exception {
		Game.play(0);
		// Hiding the MIDlet pushes the pause state, 9.
		MIDletBridge.getMIDletAccess(Phone.midlet).pauseApp();
		Game.waitState(9);
		final int frames = Game.num("elapsedFrames");
		MIDletBridge.getMIDletAccess(Phone.midlet).startApp();
		// Even after startApp the frame count stays put; only a key resumes play.
		Thread.sleep(500);
		assertEquals(9, Game.state());
		assertEquals(frames, Game.num("elapsedFrames"));
		Game.key(-5);
		assertTrue(Game.num("elapsedFrames") > frames);
	}

	@Test
	public void ea_theClockShowsTheTimePlayed() throws Exception {
		Phone.waitFor("a second played", new Phone.Condition() {
			public boolean holds() throws Exception {
				return Game.num("displayedTime") > 0;
			}
		});
		int time;
		String text;
		// Reads the time and its text until the time is unchanged across both reads, so both
		// belong to the same second.
		do {
			time = Game.num("displayedTime");
			text = new String((byte[]) Game.get("timeText"));
		} while (time != Game.num("displayedTime"));
		// For example, 75 seconds must read 01:15.
		assertEquals(String.format("%02d:%02d", time / 60, time % 60), text);
	}

	@Test
	public void f_idlingLosesAndKeepsTheRank() throws Exception {
		// The level resumed in e_ is lost by idling, and the rank won in c_ stays 4.
		Game.waitState(13);
		assertEquals(4, ((Integer) Game.call("GameCanvas", "getStageRank", 0, 0)).intValue());
	}

	@Test
	public void g_levelSevenWonOpensLevelEight() throws Exception {
		// Levels 1 to 6 are won in order by the game's win event (52), level 7 by shooting its target.
		Game.leaveResults();
		for (int level = 1; level < 7; ++level) {
			Game.play(level);
			// Event 52 wins the level without play.
			Game.call("GameCanvas", "pushEvent", 52);
			Game.waitState(13);
			Game.leaveResults();
		}
		Game.play(7);
		assertEquals("levels 0 to 7 open", 8, Game.num("openCells"));
		// The launcher keeps its aim from level to level, and b's turns left and right cancel only
		// when both keys were held for the same frames: level 7's target is shot straight up.
		Game.set("aimAngle", 0);
		Game.end(7, true);
		Game.keyTo(-5, 11);
		assertEquals("level 8 opens", 9, Game.num("openCells"));
		Game.play(8);
		assertEquals(0, Game.num("mode"));
	}
}
