package game4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import SellaNia.Phone;

/**
 * Levels 1 to 3 of the first world are of the play kinds 1 to 3; each is lost by idling and won by
 * shooting, from the level select, after the game's own unlock event (60) opened every level. Kind
 * 1 is won by shooting its target (each hit takes half its meter) while it waits at its first
 * waypoint, and lost while it moves along its path; kind 2 is won by landing a shot on its
 * wall row, which rests above the top line where shots that touch nothing end.
 * The trial's 90 seconds of play hold for each run, so the kinds are split over two classes.
 */
public class ModesTest {

	@BeforeClass
	public static void openEveryLevel() throws Exception {
		// Every test here plays from this one unlocked slot.
		Game.openEveryLevel();
	}

	@Test
	public void mode1() throws Exception {
		// Lost by idling; its first wait over, the target goes from (120, 64) along its path.
		Game.play(1);
		boolean moved = false;
		while (Game.state() == 7) {
			final int x = Game.num("bossX");
			// An x between 60 and 120 means the target has left its first waypoint at 120.
			moved |= x > 60 && x < 120;
			Thread.sleep(30);
		}
		assertTrue("the target moved between its waypoints", moved);
		Game.end(1, false);
		Game.playOut(1, true);
		// Each hit takes half the meter, so two hits leave 0.
		assertEquals("two shots at the target took its meter", 0, Game.num("meterValue"));
		// Level 7 has no idle rule: its cluster sinks past the bottom line twice, some seconds
		// apart, taking the loss meter.
		Game.play(7);
		// The loss meter starts at 100, and each pass takes part of it.
		assertEquals(100, Game.num("targetsLeft"));
		Phone.waitFor("the first pass", new Phone.Condition() {
			public boolean holds() throws Exception {
				return Game.num("targetsLeft") < 100;
			}
		});
		Game.end(7, false);
		assertTrue(Game.num("targetsLeft") <= 0);
	}

	@Test
	public void mode2() throws Exception {
		// The wall row's 11 bubbles start a wave clear at once; it ends, raising the stage meter,
		// and the launcher stays shown.
		Game.play(2);
		Phone.waitFor("the wave clear's end", new Phone.Condition() {
			public boolean holds() throws Exception {
				return Game.num("stageScore") > 0;
			}
		});
		// Bit 64 of the launcher sprite's flags is the bit this suite reads as shown.
		assertEquals(64, ((Byte) Game.field(Game.get("launcherSprite"), "Sprite", "flags")).byteValue() & 64);
		Game.end(2, false);
		Game.playOut(2, true);
	}

	@Test
	public void mode3() throws Exception {
		Game.playOut(3, false);
		Game.playOut(3, true);
	}
}
