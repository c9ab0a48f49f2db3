/*
 * Plays slot 1's levels in one emulator session opened once for the class, with the tests run in
 * name order so each continues the level the last one left. Engine state is read and written
 * through Game's reflection helpers. Positions are fixed point with 8 fraction bits, as the >> 8
 * and << 8 shifts show, so 120 << 8 is pixel 120. To place objects, a test stops the loop with
 * Game.still(true), edits fields, then lets it run again. The last test clears the first level,
 * then the last one, and returns to the pack.
 */
package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import SellaNia.Phone;

/** Slot 1 opened from the pack menu plays its levels. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelPlaysTest {

	/**
	 * Re-read in the last test once level 2 has started.
	 */
	private static Object paddle;

	@BeforeClass
	public static void openSlot1() throws Exception {
		Game.open();
		paddle = Game.at("players", 0);
		// Lives to spare, so the balls the tests lose never end the game.
		Array.setInt(Game.get("ballCounts"), 1, 9);
	}

	private static int x(final Object o) throws Exception {
		return Game.getInt(o, "posX");
	}

	@Test
	public void a_thePaddleMovesAndLaunchesTheBall() throws Exception {
		final int start = x(paddle);
		Game.hold(Game.code(Canvas.RIGHT), 300);
		final int right = x(paddle);
		Game.hold(Game.code(Canvas.LEFT), 300);
		assertTrue(start < right && x(paddle) < right);
		final Object ball = Game.at("balls", 0);
		assertEquals(Boolean.TRUE, Game.get(ball, "attached"));
		Phone.press(Canvas.FIRE);
		assertEquals(Boolean.FALSE, Game.get(ball, "attached"));
		assertTrue(Game.getInt(ball, "velY") < 0);
	}

	@Test
	public void b_theBallBouncesOffWallsPaddleAndBricksThatBreakAndDropItems() throws Exception {
		boolean wall = false, paddleHit = false, brick = false, item = false;
		Object ball = null;
		int vx = 0, vy = 0;
		// Samples the ball every 10 ms for up to 60 s until all four events have been seen. On
		// timeout, the assertion message tells which events were still missing.
		for (final long end = System.currentTimeMillis() + 60000; !(wall && paddleHit && brick && item); Thread.sleep(10)) {
			assertTrue("a wall " + wall + ", the paddle " + paddleHit + ", a brick " + brick + ", an item " + item, System.currentTimeMillis() < end);
			final Object b = Game.ballInPlay();
			final int nx = Game.getInt(b, "velX"), ny = Game.getInt(b, "velY"), y = Game.getInt(b, "posY") >> 8;
			// A velocity flip counts only when the same ball object was sampled the time before,
			// since ballInPlay may serve a new ball between samples. A wall is a horizontal
			// reversal at x < 20 or x > 220 px, or a fall starting above y 45. A fall starting
			// below y 60 counts as a brick, and a rise starting below y 260 counts as the paddle.
			if (b == ball) {
				wall |= vx * nx < 0 && (x(b) >> 8 < 20 || x(b) >> 8 > 220) || vy < 0 && ny > 0 && y < 45;
				brick |= vy < 0 && ny > 0 && y > 60;
				paddleHit |= vy > 0 && ny < 0 && y > 260;
			}
			ball = b;
			vx = nx;
			vy = ny;
			// Item kinds 1 to 24 are checked, so a dropped item of any of these kinds counts.
			for (int kind = 1; kind < 25; ++kind) {
				item |= falling(kind);
			}
			// The player keeps the paddle under a falling ball, a little to its left.
			if (ny > 0) {
				// Sets posX to the ball's x minus a quarter of bodyWidth: with bodyWidth 40, the
				// paddle goes 10 left of the ball.
				Game.set(paddle, "posX", Integer.valueOf(x(b) - Game.getInt(paddle, "bodyWidth") / 4));
			}
		}
		assertTrue(Game.getInt("destroyedCount") > 0 && Game.getInt("score") > 0);
	}

	/** Drops an item of that kind onto the paddle and waits until the paddle has caught it. */
	private static void catchItem(final int kind) throws Exception {
		// Items that the ball broke loose are out of the way.
		for (int i = 0; i < 32; ++i) {
			// Empties all 32 item slots, so falling() sees only the item dropped here.
			Array.set(Game.get("objects"), i, null);
		}
		// The item starts at the paddle's x and 1024 = 4 << 8, four pixels, above the paddle's y.
		Game.call(null, "dropItem", kind, x(paddle), Game.getInt(paddle, "posY") - 1024, 0, 0, Boolean.TRUE);
		Phone.waitFor("item " + kind + " to be caught", () -> !falling(kind));
		// The rest of that frame applies it.
		Thread.sleep(50);
	}

	/**
	 * True while any of the 32 item slots holds an object whose objKind entry equals kind.
	 */
	private static boolean falling(final int kind) throws Exception {
		for (int i = 0; i < 32; ++i) {
			if (Game.at("objects", i) != null && Array.getInt(Game.get("objKind"), i) == kind) {
				return true;
			}
		}
		return false;
	}

	private static int flags() throws Exception {
		return Game.getInt(paddle, "stateFlags");
	}

	/**
	 * True when any of the 16 shotKind entries equals kind.
	 */
	private static boolean shot(final int kind) throws Exception {
		for (int i = 0; i < 16; ++i) {
			if (Array.getInt(Game.get("shotKind"), i) == kind) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void c_caughtPowerUpsAndPenaltiesTakeEffectAndEnd() throws Exception {
		final int level = 3;
		// Level 3 leaves room both ways: item 2 must take it to 2, and item 3 back to 3.
		Game.set(paddle, "level", Integer.valueOf(level));
		catchItem(2);
		assertEquals(level - 1, Game.getInt(paddle, "level"));
		catchItem(3);
		assertEquals(level, Game.getInt(paddle, "level"));

		// The paddle powers: item kind, then the flag it sets; each ends with the power timer.
		final int[][] powers = {{4, 4}, {5, 2}, {6, 8}, {7, 0x80}, {9, 0x200}, {10, 0x2000}};
		for (final int[] power : powers) {
			// Before item 9, a ball in play is moved 2048 = 8 px above the paddle and given an
			// upward velY.
			if (power[0] == 9) {
				// A ball that has just left the paddle, so none is lost while the dash runs.
				final Object b = Game.ballInPlay();
				Game.still(true);
				Game.set(b, "posY", Integer.valueOf(Game.getInt(paddle, "posY") - 2048));
				Game.set(b, "velY", Integer.valueOf(-Math.abs(Game.getInt(b, "velY"))));
				Game.still(false);
			}
			catchItem(power[0]);
			assertTrue("power " + power[0], (flags() & power[1]) != 0);
			if (power[0] == 4 || power[0] == 7) {
				Phone.press(Canvas.FIRE);
				// After FIRE, item 4 must leave a shot of kind 1 and item 7 a shot of kind 2.
				assertTrue("shots of " + power[0], shot(power[0] == 4 ? 1 : 2));
			} else if (power[0] == 5) {
				// Glue: a ball that falls onto the paddle is caught and held.
				final Object b = Game.ballInPlay();
				Game.still(true);
				Game.set(b, "posX", Integer.valueOf(x(paddle)));
				Game.set(b, "posY", Integer.valueOf(Game.getInt(paddle, "posY") - 1536));
				Game.set(b, "velY", Integer.valueOf(Math.abs(Game.getInt(b, "velY"))));
				Game.still(false);
				Phone.waitFor("the ball to be caught", () -> Boolean.TRUE.equals(Game.get(b, "attached")));
			} else if (power[0] == 6) {
				assertTrue(Game.getInt("magnetBalls") > 0);
			} else if (power[0] == 9) {
				assertEquals(6, Game.getInt(paddle, "state"));
				Phone.press(Canvas.FIRE);
				// After FIRE, the wait needs minPos at -3840 and the paddle's state back at 6.
				Phone.waitFor("the dash and back", () -> Game.getInt(paddle, "minPos") == -3840 && Game.getInt(paddle, "state") == 6);
			}
			// Cuts the shared power timer to 1, so the power ends without waiting out its full
			// time. The flag bit clearing shows that it ended.
			Game.set(null, "powerTimer", Long.valueOf(1));
			Phone.waitFor("power " + power[0] + " to end", () -> (flags() & power[1]) == 0);
		}

		// The penalties run on timers of their own: item kind, then its timer.
		Game.set(paddle, "posX", Integer.valueOf(120 << 8));
		final Object[][] penalties = {{19, "spinTimer"}, {20, "tiltTimer"}, {21, "reverseTimer"}, {22, "freezeTimer"}};
		for (final Object[] penalty : penalties) {
			catchItem(((Integer) penalty[0]).intValue());
			assertTrue(String.valueOf(penalty[1]), ((Long) Game.get(paddle, (String) penalty[1])).longValue() > 0);
			final int before = x(paddle);
			// Under reverse, holding RIGHT for 200 ms must move the paddle left. Under freeze, it
			// must not move at all.
			if (penalty[0].equals(21)) {
				Game.hold(Game.code(Canvas.RIGHT), 200);
				assertTrue("reversed", x(paddle) < before);
			} else if (penalty[0].equals(22)) {
				Game.hold(Game.code(Canvas.RIGHT), 200);
				assertEquals("frozen", before, x(paddle));
			}
			// Each penalty timer is cut to 1 and must reach 0 or less before the next penalty is
			// caught, so no two penalty effects overlap.
			Game.set(paddle, (String) penalty[1], Long.valueOf(1));
			Phone.waitFor(penalty[1] + " to run out", () -> ((Long) Game.get(paddle, (String) penalty[1])).longValue() <= 0);
		}
		// With every penalty over, RIGHT must move the paddle right again.
		final int before = x(paddle);
		Game.hold(Game.code(Canvas.RIGHT), 200);
		assertTrue("steers again", x(paddle) > before);

		// The follower joins the paddle at the top for the rest of the level.
		catchItem(23);
		assertNotNull(Game.at("players", 1));
	}

	@Test
	public void d_enemiesAreHitByTheBallAndHitThePaddle() throws Exception {
		final Object[] enemy = new Object[2];
		for (int n = 0; n < 2; ++n) {
			final int k = n, count = Game.getInt("enemyCount");
			// Setting nextEnemy to 0 and waiting for enemyCount to grow brings one enemy on each
			// pass. The new enemy is read at index count, the enemyCount read before it came.
			Game.set(null, "nextEnemy", Long.valueOf(0));
			Phone.waitFor("an enemy", () -> Game.getInt("enemyCount") > count);
			enemy[k] = Game.at("enemies", count);
			Phone.waitFor("the enemy to come in", () -> Boolean.TRUE.equals(Game.get(enemy[k], "canHit")));
		}
		final int score = Game.getInt("score");
		final Object ball = Game.ballInPlay();
		Game.still(true);
		// The first enemy meets the ball under the bricks, the second comes down on the paddle.
		for (Object o : new Object[] {enemy[0], ball}) {
			// Both go to pixel (120, 240), and the ball's velY is then made negative.
			Game.set(o, "posX", Integer.valueOf(120 << 8));
			Game.set(o, "posY", Integer.valueOf(240 << 8));
		}
		Game.set(ball, "velY", Integer.valueOf(-Math.abs(Game.getInt(ball, "velY"))));
		final int level = Game.getInt(paddle, "level");
		Game.set(enemy[1], "posX", Integer.valueOf(x(paddle)));
		Game.set(enemy[1], "posY", Game.get(paddle, "posY"));
		Game.still(false);
		// The test waits for aiState 3 on the first enemy. After that, the ball must be moving
		// down and the score must be up by at least 100.
		Phone.waitFor("the enemy to blow up", () -> Game.getInt(enemy[0], "aiState") == 3);
		assertTrue(Game.getInt(ball, "velY") > 0);
		assertTrue(Game.getInt("score") >= score + 100);
		// The enemy that reached the paddle shrank it and left it blinking.
		assertEquals(level - 1, Game.getInt(paddle, "level"));
		assertTrue((flags() & 0x40) != 0);
	}

	@Test
	public void e_aBrickWorthMorePointsShowsThemInAPopup() throws Exception {
		final int[][] grid = (int[][]) Game.get("grid");
		final Object[] bricks = (Object[]) Game.get("bricks");
		Object brick = null;
		// Stops at the first brick that qualifies: active, worth more than 2 points, in no group,
		// with attributes[3] equal to 1, and with a negative grid value in the cell under its
		// middle column. If none qualifies, i runs past the array and the test fails with an
		// exception.
		for (int i = 0; brick == null; ++i) {
			final Object u = bricks[i];
			final int col = Game.getInt(u, "gridX") + Game.getInt(u, "width") / 2, below = Game.getInt(u, "gridY") + Game.getInt(u, "height");
			if (Boolean.TRUE.equals(Game.get(u, "active")) && Game.getInt(u, "points") > 2 && Game.getInt(u, "groupIndex") < 0
					&& ((int[]) Game.get(u, "attributes"))[3] == 1 && grid[col][below] < 0) {
				brick = u;
			}
		}
		final Object ball = Game.ballInPlay();
		Game.still(true);
		// Puts the ball just under the brick's middle. Since 1280 = 5 << 8, 2560 = 10 << 8 and
		// 9984 = 39 << 8, x = 5 + gridX * 10 + width * 5 px and y = 39 + (gridY + height) * 10 + 5
		// px. For gridX 2 and width 2 that gives x 35, the middle of cells 2 and 3, which span 25
		// to 45.
		Game.set(ball, "posX", Integer.valueOf(1280 + Game.getInt(brick, "gridX") * 2560 + Game.getInt(brick, "width") * 1280));
		Game.set(ball, "posY", Integer.valueOf(9984 + (Game.getInt(brick, "gridY") + Game.getInt(brick, "height")) * 2560 + 1280));
		Game.set(ball, "velY", Integer.valueOf(-Math.abs(Game.getInt(ball, "velY"))));
		Game.still(false);
		final Object broken = brick;
		Phone.waitFor("the brick to break", () -> Boolean.FALSE.equals(Game.get(broken, "active")));
		// The popup text is "+" followed by the brick's points, for example "+5" for 5 points.
		assertEquals("+" + Game.getInt(brick, "points"), Game.get("msgText"));
		assertTrue(((Long) Game.get("msgTimer")).longValue() > 0);
	}

	@Test
	public void f_aLostBallIsServedAgainForALife() throws Exception {
		final int lives = Array.getInt(Game.get("ballCounts"), 1);
		Game.ballInPlay();
		Game.still(true);
		for (int i = 0; i < Game.getInt("ballCount"); ++i) {
			// Moves every ball to y 330 px, after which the wait below expects paddle state 4 and
			// the PRESS 5 message.
			Game.set(Game.at("balls", i), "posY", Integer.valueOf(330 << 8));
		}
		Game.still(false);
		Phone.waitFor("the ball to be lost", () -> Game.getInt(paddle, "state") == 4 && "PRESS 5".equals(Game.get("msgText")));
		Phone.press(Canvas.FIRE);
		// Serving again costs one from ballCounts[1] and leaves a single ball, attached to the
		// paddle.
		assertEquals(lives - 1, Array.getInt(Game.get("ballCounts"), 1));
		assertEquals(1, Game.getInt("ballCount"));
		assertEquals(Boolean.TRUE, Game.get(Game.at("balls", 0), "attached"));
		assertEquals(0, Game.getInt(paddle, "state"));
	}

	/** Breaks every unit of the level that can break, as the balls would. */
	private static void clearLevel() throws Exception {
		Game.still(true);
		for (Object u : (Object[]) Game.get("bricks")) {
			// Each active unit whose isFixedType call does not return true gets hitBrick with 99,
			// all while the loop is stopped.
			if (Boolean.TRUE.equals(Game.get(u, "active")) && !Boolean.TRUE.equals(Game.call(u, "isFixedType"))) {
				Game.call(null, "hitBrick", u, 99);
			}
		}
		Game.still(false);
	}

	@Test
	public void g_aClearedLevelLeadsToTheNextAndTheLastEndsTheGame() throws Exception {
		clearLevel();
		Phone.waitFor("level 2", () -> Game.getInt("levelIndex") == 1 && "LEVEL 2".equals(Game.get("msgText")));
		assertEquals(0, Game.getInt("mode"));
		// On level 2, players[2] holds an object, players[1] (where the follower was) is empty,
		// and destroyedCount starts again from 0.
		assertNotNull(Game.at("players", 2));
		assertNull(Game.at("players", 1));
		assertEquals(0, Game.getInt("destroyedCount"));
		paddle = Game.at("players", 0);
		clearLevel();
		// Clearing the last level leaves the paddle in state 5 with ALL CLEAR shown.
		Phone.waitFor("the end of the game", () -> Game.getInt(paddle, "state") == 5 && "ALL CLEAR".equals(Game.get("msgText")));
		// The HUD stays on the last level.
		assertEquals(1, Game.getInt("levelIndex"));
		// Any key then leaves to the pack.
		Phone.press(Canvas.FIRE);
		// GameScreen state 4 after the key, together with a loader on the MIDlet, shows that the
		// pack took over.
		assertEquals(4, Game.getInt("state"));
		assertNotNull(Phone.get(Phone.midlet, "SellaNia.GloftGLMH", "loader"));
	}
}
