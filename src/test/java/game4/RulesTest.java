/*
 * Pauses the first level once, then calls the game's static rule methods by reflection on its
 * first lane, the cluster the class comment describes. Tests run in name order and share lane and
 * shot: a_ adds a shot, b_ pops the reds it joins, and c_ resumes play to check the ranks a loss
 * and a win leave.
 */
package game4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import SellaNia.Phone;

/**
 * The rules under play, on the first level's cluster (a grey core, reds at (0,-1) and (1,-1), a
 * blue at (2,-2) held by a red only), called while the phone has the game paused.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {

	/**
	 * The first lane, taken once the game is paused and shared by every test.
	 */
	private static Object lane;
	/**
	 * The actor a_ attaches, which b_ then counts and removes.
	 */
	private static Object shot;

	@BeforeClass
	public static void pauseTheFirstLevel() throws Exception {
		Game.open();
		Game.keyTo(-5, 10);
		Game.play(0);
		MIDletBridge.getMIDletAccess(Phone.midlet).pauseApp();
		Game.waitState(9);
		lane = ((Object[]) Game.get("lanes"))[0];
	}

	private static Object member(final int col, final int row) throws Exception {
		final Object[] members = (Object[]) Game.field(lane, "Lane", "members");
		// Scans only the first size entries of members and returns null when no member sits at
		// that grid place.
		for (int i = 0; i < ((Short) Game.field(lane, "Lane", "size")).intValue(); ++i) {
			if (((Byte) Game.field(members[i], "Actor", "gridCol")).intValue() == col && ((Byte) Game.field(members[i], "Actor", "gridRow")).intValue() == row) {
				return members[i];
			}
		}
		return null;
	}

	private static int flags(final Object actor) throws Exception {
		return ((Integer) Game.field(actor, "Actor", "flags")).intValue();
	}

	@Test
	public void a_aShotAttachesBelowTheRedsAndLinksToBoth() throws Exception {
		shot = Game.call("Actor", "obtain");
		Game.call("GameCanvas", "attachNear", shot, member(1, -1), 4);
		assertEquals(7, ((Short) Game.field(lane, "Lane", "size")).intValue());
		final Object[] links = (Object[]) Game.field(shot, "Actor", "neighbours");
		assertSame(member(1, -1), links[1]);
		assertSame(member(0, -1), links[2]);
	}

	@Test
	public void b_theRedGroupCountsThreeAndPopsCuttingTheBlueLoose() throws Exception {
		// Clears earlier marks before countLinked, whose count of 3 is the shot and the two reds.
		Game.call("Actor", "resetMarks");
		assertEquals(3, ((Integer) Game.call("GameCanvas", "countLinked", shot, 1)).intValue());
		final Object blue = member(2, -2);
		for (final Object red : new Object[] {shot, member(0, -1), member(1, -1)}) {
			Game.call("GameCanvas", "detachSprite", red);
		}
		Game.call("GameCanvas", "removeClusterSprites", 0);
		// Seven members less the three reds and the blue, which no longer has a holder, leaves 3.
		assertEquals(3, ((Short) Game.field(lane, "Lane", "size")).intValue());
		assertEquals(-2, ((Byte) Game.field(blue, "Actor", "clusterIndex")).intValue());
		assertTrue((flags(blue) & 0x100000) != 0);
	}

	@Test
	public void c_aWinRaisesTheRankAndALossDoesNot() throws Exception {
		Game.call("GameCanvas", "pushEvent", 53);
		MIDletBridge.getMIDletAccess(Phone.midlet).startApp();
		// Event 53 was pushed while paused; once resumed, down is pressed until the results come,
		// and the first level's rank stays 0.
		Game.keyTo(-2, 13);
		assertEquals(0, ((Integer) Game.call("GameCanvas", "getStageRank", 0, 0)).intValue());
		Game.leaveResults();
		Game.play(0);
		Game.call("GameCanvas", "addScore", 20);
		// The win event 52 then raises the first level's rank from 0 to 4.
		Game.call("GameCanvas", "pushEvent", 52);
		Game.waitState(13);
		assertEquals(4, ((Integer) Game.call("GameCanvas", "getStageRank", 0, 0)).intValue());
	}
}
