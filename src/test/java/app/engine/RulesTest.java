package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.BeforeClass;
import org.junit.Test;

import SellaNia.Phone;

/** The rules a level rests on, applied to the first level of slot 1 with its game loop stopped. */
public class RulesTest {

	/**
	 * Player 0's paddle, shared by every test; tests that set its stateFlags put 0 back.
	 */
	private static Object paddle;

	@BeforeClass
	public static void openSlot1AndStopItsLoop() throws Exception {
		Game.open();
		// The loop is stopped so no frame moves a ball or changes a field between a call and the
		// asserts on it.
		Game.still(true);
		paddle = Game.at("players", 0);
	}

	/**
	 * Positions are given shifted left by 8: 5 << 8 = 1280.
	 */
	private static Object ball(final int x, final int y, final int vx, final int vy) throws Exception {
		return Game.make("app.engine.Actor", x, y, vx, vy, (byte) 0);
	}

	private static int get(final Object o, final String field) throws Exception {
		return Game.getInt(o, field);
	}

	@Test
	public void ballsBounceOffTheWallsAndThePaddle() throws Exception {
		// Moving left and up at the left wall, only velX turns.
		Object b = ball(5 << 8, 200 << 8, -512, -512);
		Game.call(null, "bounceWalls", b);
		assertTrue(get(b, "velX") > 0 && get(b, "velY") < 0);
		// The ball is put back so its left edge sits at 5 << 8.
		assertEquals(5 << 8, get(b, "posX") - get(b, "radius"));
		// At x 235 and y 40, moving right and up, it meets the right and top walls at once, so
		// both velocities turn.
		b = ball(235 << 8, 40 << 8, 512, -512);
		Game.call(null, "bounceWalls", b);
		assertTrue(get(b, "velX") < 0 && get(b, "velY") > 0);
		// Mode 0 has no top wall.
		b = ball(120 << 8, 40 << 8, 512, -512);
		Game.set(null, "mode", 0);
		Game.call(null, "bounceWalls", b);
		// Mode goes back to 1 before the assert, so later tests keep the top wall even if the
		// assert fails.
		Game.set(null, "mode", 1);
		assertTrue(get(b, "velY") < 0);

		// A falling ball leaves a paddle without powers upwards, to the side of the paddle it hit.
		Game.set(paddle, "stateFlags", 0);
		final int x = get(paddle, "posX"), top = get(paddle, "posY");
		// The ball is a quarter of the body width right of posX. It comes in moving left and
		// leaves moving right.
		b = ball(x + get(paddle, "bodyWidth") / 4, top, -512, 512);
		Game.call(null, "bouncePaddles", b);
		assertTrue(get(b, "velY") < 0 && get(b, "velX") > 0);
		// The ball is put back to rest on the paddle's top.
		assertEquals(top, get(b, "posY") + get(b, "radius"));
		// A second call with the ball now rising must leave it as it is.
		Game.call(null, "bouncePaddles", b);
		assertTrue("a rising ball passes", get(b, "velY") < 0);
		// With glue the paddle holds it.
		Game.set(paddle, "stateFlags", 2);
		b = ball(x, get(paddle, "posY"), 1, 512);
		Game.call(null, "bouncePaddles", b);
		// Cleared before the asserts, so a failure leaves no glue for later tests.
		Game.set(paddle, "stateFlags", 0);
		assertEquals(Boolean.TRUE, Game.get(b, "attached"));
		assertSame(paddle, Game.get(b, "parent"));
	}

	/** The first standing unit of that unitData row. */
	private static Object brick(final int type) throws Exception {
		// Units broken by earlier hits are skipped, so each call finds the next standing one.
		for (Object u : (Object[]) Game.get("bricks")) {
			if (get(u, "typeId") == type && Boolean.TRUE.equals(Game.get(u, "active"))) {
				return u;
			}
		}
		throw new AssertionError("no unit of type " + type);
	}

	/** A ball of those flags rising into the middle of a unit's bottom edge, hitting it. */
	private static Object hit(final Object u, final int flags) throws Exception {
		// x is the unit's left plus (width + 1) * 1280; a width of 2 gives left + 3840.
		final int x = 1280 + (int) Game.call(u, "getLeftX") + get(u, "width") * 1280;
		final Object b = ball(x, 9984 + (int) Game.call(u, "getBottomY") + 512, 256, -1024);
		// prevY lies 1536 below the position, so this step crosses the bottom edge going up.
		Game.set(b, "prevY", 9984 + (int) Game.call(u, "getBottomY") + 2048);
		Game.set(b, "flags", flags);
		Game.call(null, "hitBricks", b);
		return b;
	}

	/** Breaks a one-hit unit and returns the kind of the item that falls from it, 0 if none. */
	private static int drop(final Object u) throws Exception {
		// All 32 object slots are emptied first, so an item found after the hit came from this
		// break.
		for (int i = 0; i < 32; ++i) {
			Array.set(Game.get("objects"), i, null);
		}
		Game.call(null, "hitBrick", u, 1);
		for (int i = 0; i < 32; ++i) {
			if (Game.at("objects", i) != null && Array.getInt(Game.get("objKind"), i) > 0) {
				return Array.getInt(Game.get("objKind"), i);
			}
		}
		return 0;
	}

	@Test
	public void bricksTakeTheirHitsThenBreakScoreAndDropItems() throws Exception {
		final int destroyed = Game.getInt("destroyedCount"), score = Game.getInt("score") + Game.getInt("scoreBonus");
		// Two hits: the first shows damage, the second breaks it and scores its points.
		final Object tough = brick(1);
		// velY turned positive: the ball is sent back down.
		assertTrue(get(hit(tough, 0), "velY") > 0);
		assertEquals(Boolean.TRUE, Game.get(tough, "active"));
		assertEquals(0, get(tough, "frameIndex"));
		hit(tough, 0);
		assertEquals(Boolean.FALSE, Game.get(tough, "active"));
		assertEquals(destroyed + 1, Game.getInt("destroyedCount"));
		// A unit's points, plus one more for each unit broken since the ball left the paddle.
		assertEquals(score + 2, Game.getInt("score"));
		// Indestructible units, by type and by shape, only send the ball back.
		for (int type : new int[] {3, 10}) {
			final Object fixed = brick(type);
			assertTrue(get(hit(fixed, 0), "velY") > 0);
			assertEquals(Boolean.TRUE, Game.get(fixed, "active"));
		}
		// Ball flag 1 goes through a unit it breaks, flag 2 breaks a three-hit unit at once.
		final Object plain = brick(0);
		// velY stays negative: the ball keeps rising through it.
		assertTrue(get(hit(plain, 1), "velY") < 0);
		assertEquals(Boolean.FALSE, Game.get(plain, "active"));
		final Object hard = brick(2);
		hit(hard, 2);
		assertEquals(Boolean.FALSE, Game.get(hard, "active"));
		// A hit wakes a moving group that waits for one.
		final int[] group = (int[]) Game.get(Array.get(Game.get("units"), 1), "params");
		assertEquals(0, group[10]);
		for (Object u : (Object[]) Game.get("bricks")) {
			if (get(u, "groupIndex") == 1) {
				// Only one unit of the group is hit.
				Game.call(null, "hitBrick", u, 1);
				break;
			}
		}
		assertEquals(1, group[10]);
	}

	@Test
	public void brokenUnitsDropTheirItemOrOneBySize() throws Exception {
		// A unit's own item falls from it.
		for (Object u : (Object[]) Game.get("bricks")) {
			final int item = ((int[]) Game.get(u, "itemDrops"))[0];
			// Type 0 units break at the one hit that drop gives.
			if (item > 0 && Boolean.TRUE.equals(Game.get(u, "active")) && get(u, "typeId") == 0) {
				assertEquals(item, drop(u));
				break;
			}
		}
		// Units that drop by size: 8 cells give an extra life, a hollow 4 by 4 counts 12 border
		// cells and gives the laser.
		assertEquals(8, drop(brick(4)));
		final Object hollow = brick(5);
		// A 4 by 4 outline: 16 cells less the 4 inside gives 12.
		assertEquals(12, Game.call(hollow, "countCells"));
		assertEquals(4, drop(hollow));
	}

	@Test
	public void itemsAddBallsLivesChargesAndSpeed() throws Exception {
		final Object b = Game.at("balls", 0);
		Game.set(b, "attached", Boolean.FALSE);
		Game.call(null, "applyItem", 1, paddle);
		assertEquals(2, Game.getInt("ballCount"));
		// The added ball mirrors the first one's horizontal speed.
		assertEquals(-get(b, "velX"), get(Game.at("balls", 1), "velX"));

		final int lives = Array.getInt(Game.get("ballCounts"), 1);
		Game.call(null, "applyItem", 8, paddle);
		assertEquals(lives + 1, Array.getInt(Game.get("ballCounts"), 1));

		// Kinds 11 to 16 set one ball flag each, 17 makes the balls big, 18 small; each for 15 s.
		final int[] flags = {1, 2, 4, 16, 32, 64};
		for (int i = 0; i < flags.length; ++i) {
			Game.call(null, "applyItem", 11 + i, paddle);
			// 0x77 masks the six flags. Equality shows each kind leaves only its own flag of them
			// set.
			assertEquals(flags[i], get(b, "flags") & 0x77);
		}
		Game.call(null, "applyItem", 17, paddle);
		// 44 << 6 = 2816 is big and 20 << 6 = 1280 is small; the charge's end brings back 28 << 6
		// = 1792.
		assertEquals(44 << 6, get(b, "size"));
		Game.call(null, "applyItem", 18, paddle);
		assertEquals(20 << 6, get(b, "size"));
		assertEquals(15000L, Game.get("resetTimer"));
		// A 1 ms timer ends the charge soon after the loop runs again; the loop is stopped once
		// the size is back.
		Game.set(null, "resetTimer", 1L);
		Game.still(false);
		Phone.waitFor("the charge to run out", () -> get(b, "size") == 28 << 6);
		Game.still(true);

		// The fast ball: the next ball starts at the level's top speed.
		Game.call(null, "applyItem", 24, paddle);
		// The ball made after the item starts at maxSpeed and uses up the pending flag.
		assertEquals(Game.getInt("maxSpeed"), get(ball(0, 0, 1, 1), "speed"));
		assertFalse(((Boolean) Game.get("pendingSpeedFlag")).booleanValue());

		// Paddle powers replace each other and restart the power timer.
		Game.call(null, "applyItem", 4, paddle);
		// A nearly spent timer shows that the next power restarts it at 10000.
		Game.set(null, "powerTimer", 5L);
		Game.call(null, "applyItem", 5, paddle);
		// The low 16 bits hold the power. 2 is glue, item 5's power, which replaced item 4's.
		assertEquals(2, get(paddle, "stateFlags") & 0xFFFF);
		assertEquals(10000L, Game.get("powerTimer"));
	}
}
