/*
 * Plays the first area of a new game through held and pressed keys and through direct calls to the
 * scene controller's dispatch, checking positions, screens and counters that Pani reads by
 * reflection. All tests share the world entered once before them, so each test that opens a screen
 * returns, or tries to return, to world screen 0, the state the others start from. World screens
 * used: 0 the world, 1 a greeting, 4 a choice, 5 the talk ring, 7 the side menu, 10 the pause
 * menu, 12 its options, 51 the meters.
 */
package game3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import SellaNia.Phone;

/** Play in the first area of a new game: walking, the pause menu's sound option, the side menu. */
public class PlayTest {

	@BeforeClass
	public static void enterTheWorld() throws Exception {
		Pani.start();
		Pani.enterWorld();
	}

	/**
	 * A script's choice of two places (opcodes 106 to 108): activities 0 and 1 (targets 1000 and
	 * 1001), each with its third argument and price; waits for the choice.
	 */
	private static void offerTwoPlaces(final int first, final int firstPrice, final int second, final int secondPrice) throws Exception {
		Pani.call(Pani.SCENES, "dispatch", 106, 2, 0, 0, 0);
		Pani.call(Pani.SCENES, "dispatch", 107, 3, 1000, first, firstPrice);
		Pani.call(Pani.SCENES, "dispatch", 107, 4, 1001, second, secondPrice);
		Pani.call(Pani.SCENES, "dispatch", 108, 0, 0, 0, 0);
		Phone.waitFor("the choice", () -> Pani.worldScreen() == 4);
	}

	@Test
	public void thePlayerWalksWhileAnArrowKeyIsHeld() throws Exception {
		final int x = Pani.player("posX");
		final int y = Pani.player("posY");
		// Each hold keeps the key down 600 ms and waits 200 ms after release; a LEFT hold leaves y
		// alone, so y is checked only after the DOWN hold.
		Pani.hold(Canvas.LEFT, 600);
		assertTrue("left", Pani.player("posX") < x);
		Pani.hold(Canvas.DOWN, 600);
		assertTrue("down", Pani.player("posY") > y);
	}

	@Test
	public void afterThePhonePausesAndResumesTheMidletThePauseMenuLeadsBackToPlay() throws Exception {
		Phone.pauseAndResume();
		// The right soft key returns to world screen 0, and a RIGHT hold then proves the player
		// moves again.
		assertEquals("the world comes back under its pause menu", 10, Pani.worldScreen());
		Pani.soft(Pani.SOFT_RIGHT, 0);
		final int x = Pani.player("posX");
		Pani.hold(Canvas.RIGHT, 600);
		assertTrue(Pani.player("posX") > x);
	}

	@Test
	public void aPhonePauseDuringAGreetingComesBackToItAndItStillLeadsToTheTalkRing() throws Exception {
		Pani.walkToAPerson();
		Phone.press(Canvas.FIRE);
		Phone.waitFor("the person's greeting", () -> Pani.worldScreen() == 1);
		Phone.pauseAndResume();
		// The greeting must survive the pause: screen 1 right after the resume, and FIRE still
		// leads on to the talk ring.
		assertEquals("the greeting again", 1, Pani.worldScreen());
		Phone.press(Canvas.FIRE);
		Phone.waitFor("the talk ring the greeting came from", () -> Pani.worldScreen() == 5);
		// At most five right soft presses back out toward world screen 0, stopping once it is
		// reached.
		for (int i = 0; i < 5 && Pani.worldScreen() != 0; i++) {
			Phone.key(Pani.SOFT_RIGHT);
		}
	}

	@Test
	public void thePauseMenuOptionsTurnTheSoundOffAndOn() throws Exception {
		Pani.soft(Pani.SOFT_LEFT, 10);
		// Three DOWN presses from the opening row select the pause menu's options row.
		for (int i = 0; i < 3; i++) {
			Phone.press(Canvas.DOWN);
		}
		Phone.press(Canvas.FIRE);
		Phone.waitFor("the options", () -> Pani.worldScreen() == 12);
		Phone.press(Canvas.UP);
		final boolean on = (Boolean) Pani.get("audioReady");
		// Each FIRE flips audioReady, so two presses end where the test began; the two soft
		// presses then step back from 12 to 10 and from 10 to 0.
		Phone.press(Canvas.FIRE);
		assertEquals("toggled", !on, Pani.get("audioReady"));
		Phone.press(Canvas.FIRE);
		assertEquals("toggled back", on, Pani.get("audioReady"));
		Pani.soft(Pani.SOFT_RIGHT, 10);
		Pani.soft(Pani.SOFT_RIGHT, 0);
		assertEquals("the world is drawn again", Boolean.FALSE, Pani.get("worldPaused"));
	}

	@Test
	public void aPersonNearbyIsTargetedReactsAndFireOpensTheTalkRing() throws Exception {
		Pani.walkToAPerson();
		// An id of 0 or more is a target; the person is found again by that id among the scene's
		// objects to read its reaction.
		final int id = Pani.getInt2("game3.Actor", "targetId");
		assertTrue("a person targeted", id >= 0);
		Object person = null;
		for (Object o : (Object[]) Pani.get("objects")) {
			if (o != null && Pani.field(o, "spriteId") == id) {
				person = o;
			}
		}
		final int[] params = (int[]) Phone.get(person, "game3.Actor", "params");
		assertEquals("the person aimed at reacts (reaction 1, not the idle 2)", 1, params[24]);
		Phone.press(Canvas.FIRE);
		Phone.waitFor("the person's greeting", () -> Pani.worldScreen() == 1);
		assertEquals("a greeting of the talk texts (record 53)", "Text 12", ((String[]) Pani.get("dialogStrings"))[1]);
		Phone.press(Canvas.FIRE);
		Phone.waitFor("the talk ring", () -> Pani.worldScreen() == 5);
		Phone.press(Canvas.RIGHT);
		assertEquals("the ring turns", 1, Pani.at("gameState", 14));
		Phone.press(Canvas.LEFT);
		assertEquals(3, Pani.at("gameState", 14));
		Phone.press(Canvas.UP);
		Phone.press(Canvas.FIRE);
		Phone.waitFor("the first group of topics", () -> Pani.at("gameState", 15) == 1);
		Phone.press(Canvas.FIRE);
		Phone.waitFor("its topic list", () -> Pani.at("gameState", 16) == 2);
		// A sorted set makes the check ignore the order of the four classes, and a repeated class
		// would shrink the set and fail it.
		final java.util.Set<Integer> picks = new java.util.TreeSet<Integer>();
		for (int i = 0; i < 4; i++) {
			picks.add(Pani.at("pickClasses", i));
		}
		assertEquals("four topics, of the classes 1, 2, 0 and 4", "[0, 1, 2, 4]", picks.toString());
		for (int i = 0; i < 5 && Pani.worldScreen() != 0; i++) {
			Phone.key(Pani.SOFT_RIGHT);
		}
		assertEquals(0, Pani.worldScreen());
	}

	@Test
	public void aStatAScriptRaisesIsCountedUpOnItsMeterOnceThePlayersActivityEnds() throws Exception {
		// The choice opens on the person the player targets.
		Pani.walkToAPerson();
		// Opcode 135 with 34 and 10 is expected to raise gameData[34] by 10, so with a new game's
		// first stat of 50 the meter in gameState[18] must count up to 60 after FIRE picks the
		// first of the two free places.
		final int stat = ((byte[]) Pani.get("gameData"))[34];
		assertEquals("the area's entry shows the stats as they stand", stat, Pani.at("gameState", 18));
		Pani.call(Pani.SCENES, "dispatch", 135, 0, 34, 10, 0);
		offerTwoPlaces(0, 0, 0, 0);
		Phone.press(Canvas.FIRE);
		Phone.waitFor("the meters", () -> Pani.worldScreen() == 51);
		Phone.waitFor("the meter counted up", () -> Pani.at("gameState", 18) == stat + 10);
		Phone.waitFor("the world after the meter slid out", () -> Pani.worldScreen() == 0);
	}

	/** Sets the map's last cell (tile type value - 1) and has the ground drawn again. */
	private static void setLastCell(final byte[] map, final byte value) throws Exception {
		map[map.length - 1] = value;
		Phone.type(Pani.STATE).getDeclaredField("worldDirty").setBoolean(null, true);
	}

	@Test
	public void aType3GroundTileInTheMapsLastCellIsDrawnAndTheGroundRedrawEnds() throws Exception {
		final byte[] map = (byte[]) Pani.get("currentMap");
		final byte value = map[map.length - 1];
		// Type 3 drawn with the tile sheet's one frame, as the area's types are.
		final byte[] frames = (byte[]) Pani.get("groundFrames");
		final byte frame = frames[3];
		// Index value - 1 is the cell's own type, so type 3 borrows the frame already drawing that
		// cell; writing 4 makes the cell type 3.
		frames[3] = frames[value - 1];
		setLastCell(map, (byte) 4);
		// Frames and the cell are put back before the assertion, and setLastCell marks the ground
		// dirty again, so the first ground is redrawn even when the check fails.
		Thread.sleep(1000);
		final Object drawn = Pani.get("worldDirty");
		frames[3] = frame;
		setLastCell(map, value);
		assertEquals("the redraw done", Boolean.FALSE, drawn);
	}

	@Test
	public void theSideMenuTurnsThroughItsInfoStatusAndRelationTabs() throws Exception {
		Pani.soft(Pani.SOFT_RIGHT, 7);
		assertEquals(0, Pani.getInt("menuTab"));
		Phone.waitFor("the info page's entry drawn to its end", () -> Pani.getInt("helpLine") == 1);
		// Its list pages over five entry slots; a key moves the cursor, and the next key is read afresh.
		for (int i = 0; i < 6; i++) {
			Phone.press(Canvas.DOWN);
		}
		Phone.press(Canvas.RIGHT);
		assertEquals("status", 1, Pani.getInt("menuTab"));
		Phone.waitFor("the status page's second row, after the first stat's name", () -> Phone.pixel(150, 125) == 0xEAFCFF);
		// The page scrolls over the stats: its first row shows the stat under the cursor, its bar
		// a full block from 20 points on (a new game's first stat has 50, its fifth 5).
		final byte[] data = (byte[]) Pani.get("gameData");
		assertTrue(data[34] >= 20 && data[38] < 20);
		Phone.waitFor("the first stat's block", () -> Phone.pixel(111, 106) == 0xFFB400);
		// Four DOWN presses bring the fifth stat under the cursor and so into the first row.
		for (int i = 0; i < 4; i++) {
			Phone.press(Canvas.DOWN);
		}
		Phone.waitFor("the fifth stat in the first row, with no full block", () -> Phone.pixel(111, 106) == 0xD6E9FA);
		Phone.press(Canvas.RIGHT);
		assertEquals("relations", 2, Pani.getInt("menuTab"));
		Phone.waitFor("its list drawn, with no one under the cursor yet", () -> Pani.at("gameState", 46) == -1);
		assertEquals("a row for each of the four people's records", 4, ((int[][]) Pani.get("idList")).length);
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.RIGHT);
		assertEquals("back to the info tab", 0, Pani.getInt("menuTab"));
		Pani.soft(Pani.SOFT_RIGHT, 0);
	}

	@Test
	public void theFirstAreasDistrictSpotOpensTheMapWhoseChoiceLoadsThatAreaAndRunsItsEntryScript() throws Exception {
		final int cash = Pani.getInt("cash");
		// walkTo shifts aimX left by 4 bits into position units, so 44 pixels becomes 704 to the
		// right of object 14; FIRE there opens the map, screen 8, and the second FIRE chooses its
		// area.
		Pani.walkTo(14, 44);
		Phone.press(Canvas.FIRE);
		Pani.waitForScreen(8);
		Thread.sleep(500);
		Phone.press(Canvas.FIRE);
		Pani.loadTheArea();
		assertEquals("the second area", 1, Pani.getInt("currentLevel"));
		Phone.waitFor("play in it", () -> Pani.worldScreen() == 0);
		assertEquals("the second area's entry script gives 50", cash + 50, Pani.getInt("cash"));
	}
}
