package game4;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	public static Scene engine;
	public static Graphics graphics;
	private static int[] pixelBuffer;
	private static int[] indexBuffer;
	private static byte[][][] spriteFrames;
	private static byte[][][] spriteParts;
	private static int[] spriteOffsets;
	private static Animation[] animations = new Animation[3];
	private static Animation currentAnimation;
	private static Graphics bufferGraphics;
	private static int tickTime;
	public static boolean worldShifted;
	private static int screenState;
	private static int delay;
	private static int frameCount;
	public static int levelId;
	private static int levelVariant;
	private static int keyState;
	public static int currentLane;
	public static int distance;
	private static boolean paused;
	private static boolean soundOn;
	public static int lives;
	private static boolean initialized = false;
	public static int baseSpeed;
	static Lane[] lanes = new Lane[5];
	private static byte[][] laneConfig = new byte[5][5];
	private static short[] trapTypes;
	private static int stageTick;
	private static FrameRenderer hudRenderer;
	private static int tintRed;
	private static int tintGreen;
	private static int tintBlue;
	private static byte[] settings = new byte[21];
	private static byte[] defaultSettings = new byte[21];
	private static int[] markerX = new int[2];
	private static int[] markerY = new int[2];
	private static boolean hitFlash;
	private static boolean looping;
	private static byte[] stageDigits = new byte[2];
	private static byte[] hudText = new byte[8];
	private static int bonusStreak;
	private static int difficulty;
	static int[] tuning = new int[10];
	private static int firstAmount;
	private static int firstTime;
	private static int secondAmount;
	private static int secondTime;
	private static int finishX;
	private static int finishY;
	private static int finishWidth;
	private static byte finishHeight;
	private static byte finishType;
	private static int originA;
	private static int originAWidth;
	private static int originAHeight;
	private static int originB;
	private static int originBWidth;
	private static int originBHeight;
	private static Image spriteBuffer;
	private static int[] spritePixels;
	private static FrameRenderer carRenderer;
	private static FrameRenderer passengerRenderer;
	private static int encounterState;
	private static int carStep;
	private static int carStepInitial;
	private static int carX;
	private static int carY;
	private static int carStartX;
	private static int carStartY;
	private static int carTargetX;
	private static int carTargetY;
	private static Actor encounterTarget;
	private static int attachSlot;
	private static int carAnim;
	private static boolean fromRight;
	private static int skippedEncounters;
	private static Animation targetAnimation;
	private static FrameRenderer targetRenderer;
	private static int targetMode;
	private static int targetX;
	private static int targetY;
	private static int targetSize;
	private static int moveX;
	private static int turn;
	private static int moveY;
	private static int targetHealth;
	private static int tier;
	private static int sequenceIndex;
	private static int sequenceDuration;
	private static int sequenceTimer;
	private static int sequencePause;
	private static int previousGap;
	private static int sequenceGap;
	private static boolean sequenceDone;
	private static int activeLoad;
	private static int rewardPoints;
	private static int previousMode;
	private static int savedMode;
	private static int[] sequenceLengths = new int[3];
	private static byte[][] sequenceGaps = new byte[3][12];
	private static short[][] sequenceDurations = new short[3][12];
	private static short[][] sequencePauses = new short[3][12];
	private static byte[][] sequenceMoveX = new byte[3][12];
	private static byte[][] sequenceMoveY = new byte[3][12];
	private static byte[][] sequenceTurn = new byte[3][12];
	private static int[] tierPoints = new int[3];
	private static int[] tierThresholds = new int[3];
	private static int damage;
	private static int loadPerSlot;
	private static int groupCount;
	private static int[] groupSizes = new int[7];
	private static byte[][] groupCellX = new byte[7][20];
	private static byte[][] groupCellY = new byte[7][20];
	private static byte[][] groupAnims = new byte[7][20];
	private static short[][] groupFlags = new short[7][20];
	private static int groupAnimMask;
	private static int groupAnimCount;
	private static boolean targetFriendly;
	private static boolean wasFriendly;
	private static boolean targetDefeated;
	private static int viewOffsetY;
	private static int stageCount;
	private static byte[] obstacleKinds;
	private static byte[] maxTraps;
	private static int[] trapMasks;
	private static byte[] initialTrapChance;
	private static byte[] trapChanceReset;
	private static byte[] trapChanceStep;
	private static byte[] stageTintRed;
	private static byte[] stageTintGreen;
	private static byte[] stageTintBlue;
	private static byte[][] towerOdds;
	private static byte[][] obstacleOdds;
	private static int shiftCount;
	public static int stageProgress;
	private static int patternMode;
	private static int stage;
	private static int trapChance;
	private static int[] rowPattern;
	private static int clipBottom;
	private static int clipTop;
	private static int clipLimit;
	private static int loadedLane;
	private static boolean clipDirty;
	private static int goalDistance;
	private static int pickupCount;
	private static int[] pickupX = new int[4];
	private static int[] pickupY = new int[4];
	private static int[] pickupType = new int[4];
	private static byte[] pickupWidth = new byte[4];
	private static byte[] pickupHeight = new byte[4];
	private static byte[] pickupValue = new byte[4];
	private static int bonusCount;
	private static short[] bonusX = new short[4];
	private static short[] bonusY = new short[4];
	private static byte[] bonusWidth = new byte[4];
	private static byte[] bonusHeight = new byte[4];
	private static byte[] bonusType = new byte[4];
	private static int hazardCount;
	private static short[] hazardX = new short[4];
	private static short[] hazardY = new short[4];
	private static byte[] hazardWidth = new byte[4];
	private static byte[] hazardHeight = new byte[4];
	private static byte[] hazardType = new byte[4];
	public static int musicTrack;

	/** Reads the level header; a read error leaves the values read so far. */
	private static void loadHeader(DataInputStream stream) {
		try {
			levelId = stream.readByte();
			levelVariant = stream.readByte();
			originA = stream.readShort();
			originAWidth = stream.readByte();
			originAHeight = stream.readByte();
			originB = stream.readShort();
			originBWidth = stream.readByte();
			originBHeight = stream.readByte();
			goalDistance = stream.readShort();
			difficulty = stream.readByte();
			looping = stream.readByte() != 0;
			stream.readByte();
			musicTrack = stream.readByte();
			firstAmount = stream.readInt();
			// Times from the stream pass through scaleTime before use; secondTime is stored as an
			// offset from firstTime.
			firstTime = scaleTime(stream.readInt());
			secondAmount = stream.readInt();
			secondTime = firstTime + scaleTime(stream.readInt());
			tintRed = stream.readByte();
			tintGreen = stream.readByte();
			tintBlue = stream.readByte();

			for (int i = 0; i < 21; i++) {
				byte b = stream.readByte();

				defaultSettings[i] = b;
				settings[i] = b;
			}

			int len = stream.readInt();

			// Only the first len values come from the stream; the rest of the 10 slots are zero.
			for (int i = 0; i < 10; i++) {
				tuning[i] = i < len ? stream.readInt() : 0;
			}

			tuning[2] = scaleTime(tuning[2]);
			tuning[3] = scaleTime(tuning[3]);
			// Scales these two values by 240/1000, e.g. 500 becomes 120.
			tuning[4] = tuning[4] * 240 / 1000;
			tuning[5] = tuning[5] * 240 / 1000;
			tuning[6] = scaleTime(tuning[6]);
			tuning[7] = scaleTime(tuning[7]);
			baseSpeed = tuning[9];
			pickupCount = stream.readInt();
			// The arrays hold 4 entries, so a count above 4 throws and ends the read at that
			// point.
			for (int i = 0; i < pickupCount; i++) {
				pickupX[i] = stream.readShort();
				pickupY[i] = stream.readShort();
				pickupType[i] = stream.readByte();
				pickupWidth[i] = stream.readByte();
				pickupHeight[i] = stream.readByte();
				pickupValue[i] = stream.readByte();
				// Each record carries an extra byte that is read and dropped to keep the stream in
				// step.
				stream.readByte();
			}

			finishX = stream.readShort();
			finishY = stream.readShort();
			finishWidth = stream.readByte();
			finishHeight = stream.readByte();
			stream.readByte();
			stream.readByte();
			finishType = stream.readByte();
			bonusCount = stream.readInt();
			for (int i = 0; i < bonusCount; i++) {
				bonusX[i] = stream.readShort();
				bonusY[i] = stream.readShort();
				bonusWidth[i] = stream.readByte();
				bonusHeight[i] = stream.readByte();
				stream.readByte();
				stream.readByte();
				bonusType[i] = stream.readByte();
			}

			hazardCount = stream.readInt();
			for (int i = 0; i < hazardCount; i++) {
				hazardX[i] = stream.readShort();
				hazardY[i] = stream.readShort();
				hazardWidth[i] = stream.readByte();
				hazardHeight[i] = stream.readByte();
				stream.readByte();
				stream.readByte();
				hazardType[i] = stream.readByte();
			}

		} catch (Exception ex) {
		}
	}

	/** Draws one frame of an animation into an image with a transparent background. */
	private static Image renderSprite(int id, int slot, int unused) {
		if (spriteBuffer == null || spritePixels == null) {
			return null;
		}

		byte[] data = bytesFor(id);

		Animation animation;

		(animation = animations[slot]).load(data, false);

		int width = Animation.lastWidth;
		int height = Animation.lastHeight;
		int area;
		// 4320 is the capacity of spritePixels assumed here; larger sprites are not rendered and
		// null is returned.
		if ((area = width * height) > 4320) {
			return null;
		}

		Graphics canvas;

		// magenta is the key color that becomes transparent
		(canvas = spriteBuffer.getGraphics()).setColor(0xFFFF00FF);

		canvas.fillRect(0, 0, width, height);

		animation.setFrame(0);
		animation.draw(canvas, data, 0, 0, 0);

		spriteBuffer.getRGB(spritePixels, 0, width, 0, 0, width, height);

		// The key is read back through getDisplayColor because the device may store magenta at a
		// lower colour depth, so the raw constant might not match the pixels.
		int key = spriteBuffer.getGraphics().getDisplayColor(0xFFFF00FF) | 0xff000000;

		for (int i = 0; i < area; i++) {
			int pixel = spritePixels[i];
			// Every other pixel is forced fully opaque.
			spritePixels[i] = pixel == key ? 0 : pixel | 0xff000000;
		}

		if (width != 0 && height != 0) {
			return Image.createRGBImage(spritePixels, width, height, true);
		}
		// createRGBImage cannot take a zero size, so an empty sprite yields a 1x1 image.
		return Image.createImage(1, 1);
	}

	private static boolean isSpawnable(Actor actor, int slot) {
		if (actor.clusterId == -1 || actor.attachments[slot] != null) {
			return false;
		}

		return actor.canAttach(slot, false);
	}

	private static void startEncounter() {
		// Only one encounter runs at a time; requests made meanwhile are only counted.
		if (encounterState != 0) {
			skippedEncounters++;

			return;
		}
		encounterTarget = null;

		Actor[] candidates = new Actor[Actor.count];
		int count = 0;

		for (int i = 0; i < Actor.count; i++) {
			Actor actor = Actor.actors[i];

			if (!isSpawnable(actor, 1) && !isSpawnable(actor, 2)) {
				continue;
			}
			candidates[count++] = actor;
		}

		if (count > 0) {
			// Slot 1 is preferred when the chosen actor accepts both.
			attachSlot = isSpawnable(encounterTarget = candidates[nextRandom(count)], 1) ? 1 : 2;

			carAnim = Actor.preferredSlot < 0 ? pickRandomSlot() : Actor.preferredSlot;
			// The car enters from the side opposite to the direction; -25 and 265 lie just outside
			// a 240-wide screen.
			carTargetX = (fromRight = Actor.direction == 3) ? -25 : 265;
			carTargetY = 160;

			// Fixed-point offsets of 19 and 10 pixels per attach step, shifted back to whole
			// pixels.
			int startX = encounterTarget.x + Actor.attachOffsetX(attachSlot) * (19 << 16)
					+ Actor.attachOffsetY(attachSlot) * (10 << 16) >> 16;
			// The distance is covered in about six steps; a step of at least 1 keeps movement
			// going when the distance is under 6.
			carStep = carStepInitial = (carTargetX - startX < 0 ? -(carTargetX - startX) : carTargetX - startX) / 6;
			if (carStepInitial == 0) {
				carStepInitial = 1;
				carStep = 1;
			}
			encounterState = 1;
			assignFrame(carRenderer, fromRight ? 1 : 0, 2);
			moveTo(carRenderer, carTargetX, carTargetY);
			setVisible(carRenderer, true);
			assignFrame(passengerRenderer, carAnim, 2);
			setVisible(passengerRenderer, true);
		}
	}

	/** Ends an encounter. */
	private static void endEncounter() {
		if (encounterState == 1) {
			encounterState = 3;

			carStartX = carX;
			carStartY = carY;
			carTargetX = !fromRight ? -25 : 265;
			carTargetY = 160;
			// Unlike startEncounter, no floor of 1 is applied, so a car within 6 pixels of the
			// exit gets a step of 0.
			carStep = carStepInitial = (carX - carTargetX < 0 ? -(carX - carTargetX) : carX - carTargetX) / 6;

			Actor actor;

			(actor = Actor.obtain()).anim = carAnim;
			// Cluster id -2 marks the actor as detached from any cluster.
			actor.clusterId = -2;
			actor.setPosition(carX, carY);

			actor.flags |= 0x100000;
			setVisible(passengerRenderer, false);
		}

	}

	/**
	 * Handles a click event on the car.
	 * @param actor the actor that was touched
	 */
	public static final void handleClick(Actor actor) {
		// The car's hit box is 40 by 20 pixels centred on it.
		if (encounterState != 0 && actor.hitTest(carX - 20, carY - 10, 40, 20)) {
			assignFrame(carRenderer, fromRight ? 3 : 2, 1);
			setFrameSlot(carRenderer, fromRight ? 1 : 0, 2);
			endEncounter();
			Actor.hitRegistered = true;
			Actor.onHit(actor, 0, false);
			addScroll(0);
		}
	}

	/** Reads the actor groups; a read error leaves the groups read so far. */
	private static void loadAnimations(DataInputStream stream) {
		try {
			groupCount = stream.readByte();
			groupAnimMask = 0;

			for (int i = 0; i < groupCount; i++) {
				int cnt = stream.readInt();
				groupSizes[i] = cnt;

				for (int j = 0; j < cnt; j++) {
					groupCellX[i][j] = stream.readByte();
					groupCellY[i][j] = stream.readByte();
					groupAnims[i][j] = stream.readByte();
					groupFlags[i][j] = stream.readShort();

					// Collects which animation ids the groups use; ids must be below 32 to fit the
					// mask.
					groupAnimMask |= 1 << groupAnims[i][j];
				}
			}

			groupAnimCount = bitCount(groupAnimMask);
		} catch (Exception ex) {
		}
	}

	private static void spawnGroup(int group, int lane, int x, int y) {
		int n = groupSizes[group];
		for (int j = 0; j < n; j++) {
			Actor actor = Actor.obtain();

			// Only the first actor of a group is the anchor at the given position; the others are
			// placed by cell.
			if (j == 0) {
				actor.flags |= 0x8000;
				actor.x = x;
				actor.y = y;
			}

			byte cellX = groupCellX[group][j];
			byte cellY = groupCellY[group][j];

			actor.anim = groupAnims[group][j];
			actor.flags |= groupFlags[group][j];
			insertSprite(actor, lane, cellX, cellY);

			actor.flags |= 0x800000;
			actor.prepare();
			actor.refresh();
			actor.layer = 42;
			// Staggers the members by two steps each so they do not animate in unison.
			actor.advance(j << 1);
		}

		Lane entry;
		(entry = lanes[lane]).progress = entry.startProgress;
		entry.elapsed = 0;
		entry.ticks = 0;
	}

	private static void clearTargets() {
		targetAnimation = null;
		targetRenderer = null;
	}

	/**
	 * Handles an actor reaching the current target.
	 * @param actor the actor to test
	 */
	public static final void handleHit(Actor actor) {
		// Mode 9 ignores hits.
		if (targetMode == 9) {
			return;
		}
		int size = targetSize;
		int r = size >> 1;
		// Hits near the top 25 pixels of the view are ignored.
		if (actor.hitTest(targetX - r, targetY - r, size, size) && targetY + viewOffsetY > 25) {
			if (!targetFriendly && targetMode != 8 || targetMode == 2) {
				byte frame;
				// Frame 7 is the target's last stage; hitting it there defeats the target.
				if ((frame = targetRenderer.frame) == 7) {
					frame = 0;
					targetDefeated = true;
					rewardPoints = tierPoints[tier];
				}
				assignFrame(targetRenderer, 6, 1);
				setFrameSlot(targetRenderer, frame, 2);
				actor.clusterId = -2;
				actor.speed >>= 1;
				actor.boost = 0;
				actor.flags |= 0x100000;
				return;
			}
			if (damage > 0) {
				targetHealth -= damage;
				for (int i = 0; i < 3; i++) {
					// Thresholds are checked in order and the last one reached wins, so they must
					// be descending.
					if (targetHealth <= tierThresholds[i]) {
						tier = i;
					}
				}
				rewardPoints = tierPoints[tier];
				// While in mode 8, the mode saved before it is remembered instead of 8 itself.
				if (targetMode != 8 || savedMode != 2) {
					previousMode = targetMode == 8 ? savedMode : targetMode;
				}
				targetMode = 2;
				wasFriendly = targetFriendly;
				targetFriendly = false;
				hitFlash = true;
			} else {
				rewardPoints = tierPoints[tier];
				savedMode = targetMode;
				targetMode = 8;
			}
			Actor.hitRegistered = true;
			Actor.onHit(actor, 0, false);
		}
	}

	/**
	 * Releases the cluster slot held by an actor.
	 * @param actor the actor
	 */
	public static final void releaseSlot(Actor actor) {
		releaseCluster(actor.clusterId);
		activeLoad -= loadPerSlot;
	}

	/** Initialise the next sequence */
	private static void nextSequence() {
		int group = tier;
		previousGap = sequenceIndex == -1 ? 0 : sequenceGap;

		// Wraps around the group's sequence list; sequenceLengths for the tier must be above 0.
		sequenceIndex = ++sequenceIndex % sequenceLengths[group];
		sequenceGap = sequenceGaps[group][sequenceIndex];

		targetMode = 0;

		moveX = sequenceMoveX[group][sequenceIndex];
		moveY = sequenceMoveY[group][sequenceIndex];
		turn = sequenceTurn[group][sequenceIndex];

		sequenceDuration = scaleTime(sequenceDurations[group][sequenceIndex]);
		sequenceTimer = 0;

		sequencePause = scaleTime(sequencePauses[group][sequenceIndex]);

		sequenceDone = false;

		// A step without vertical movement makes the target friendly.
		targetFriendly = moveY == 0;
	}

	/** Searches the stage's odds table for the bucket holding value; 0 if none. */
	private static int findFrameIndex(int table, int value) {
		byte[] data;

		if (table == 0) {
			data = towerOdds[stage];
		} else {
			data = obstacleOdds[stage];
		}
		int n = data.length;
		// Starts at the middle and walks one step at a time toward the bucket whose upper bound
		// first exceeds value, so the table must be ascending; reaching either end returns 0.
		int idx = n >> 1;
		while ((idx != 0) && (idx != n)) {
			if (value < data[idx]) {
				// Value lies strictly between two neighbouring bounds, so idx is its bucket.
				if (value > data[idx - 1]) {
					return idx;
				}
				idx--;
				continue;
			}
			if (value == data[idx]) {
				return idx;
			}
			idx++;
		}

		return 0;
	}

	/** Builds the pattern for the next row of 11 cells */
	private static void buildRowPattern() {
		// Towers
		int towerCount = findFrameIndex(0, nextRandom(100));

		// Obstacles
		int obstCount = findFrameIndex(1, nextRandom(100));

		int towerCells = towerCount * 3;
		// At most (11 - towerCells) / 2 obstacles fit in the cells left by towers; e.g. one tower
		// (3 cells) leaves 8, so obstCount is capped at 4.
		if ((obstCount << 1) > 11 - towerCells) {
			obstCount = (11 - towerCells) >> 1;
		}
		// Each tower start is drawn from the cells still free after the towers before it; n grows
		// by 3 per tower because offset has already advanced past the placed tower's cells.
		int n = 12 - towerCells;

		int offset = 0;

		int mask = 0;

		// each tower takes three adjacent cells of the same kind
		for (int tower = 0; tower < towerCount; tower++) {
			int et = nextRandom(obstacleKinds[stage]);

			// Offset moves forward only, so towers never overlap and are placed left to right.
			offset += nextRandom(n - offset);

			mask |= 7 << offset;

			rowPattern[offset++] = et;
			rowPattern[offset++] = et;
			rowPattern[offset++] = et;
			n += 3;
		}

		// each obstacle takes two cells, wrapping at the row end
		for (int t = 0; t < obstCount; t++) {
			int o = nextRandom(obstacleKinds[stage]);
			int slot;

			// Linear probe with wraparound to the next free cell; this terminates only while at
			// least one cell is free, which the obstCount cap is meant to keep.
			for (slot = nextRandom(11); (mask & (1 << slot)) != 0; slot = (slot + 1) % 11) {
			}

			mask |= 1 << slot;

			rowPattern[slot] = o;

			// The second cell of an obstacle is taken without checking the mask, so it may
			// overwrite a cell already set.
			slot = (slot + 1);

			if (slot == 11) {
				slot = 0;
			}

			mask |= 1 << slot;

			rowPattern[slot] = o;
		}

		// Fill remaining slots
		if ((mask ^ 0x7ff) != 0) {

			for (int i = 0; i < 11; i++) {
				if ((mask & (1 << i)) == 0) {
					rowPattern[i] = nextRandom(obstacleKinds[stage]);
				}
			}
		}

	}

	/** Spawns a standalone scenery actor */
	private static Actor spawnSprite(int anim, int speed, int cx, int cy, int flags, int x, int y) {
		Actor actor = Actor.obtain();

		if (cx == 0 && cy == 0) {
			actor.flags |= 0x8000;
			actor.x = x << 16;
			actor.y = y << 16;
		}

		actor.anim = 42;

		insertSprite(actor, 0, cx, cy);

		actor.flags |= flags;

		actor.prepare();
		actor.refresh();

		return actor;
	}

	/** Shifts the world by one row and fills the new row. */
	private static void updateWorld() {
		screenState = 3;
		worldShifted = true;
		Actor.layoutDirty = true;

		// Rows alternate their horizontal offset: odd shift counts move the new anchor 9 pixels
		// left, even ones 9 pixels right.
		int shiftDir = ((shiftCount & 1) != 0) ? 1 : 0;

		Actor oldSC = lanes[0].leader;
		// On odd shifts the new row's columns start one lower, and every existing actor's column
		// moves up by one below to stay aligned.
		int shift = shiftDir != 0 ? -1 : 0;

		Actor newSC = spawnSprite(42, 0, shift, 1, 0x800100, 120, 20);

		// scenery on both sides of the new anchor
		for (int at = 1; at <= 5; at++) {
			spawnSprite(42, 0, shift + at, 1, 0x800100, 120, 20);
			spawnSprite(42, 0, shift - at, 1, 0x800100, 120, 20);
		}

		lanes[0].leader = newSC;
		// Only one lane-0 actor carries the anchor flag 0x8000; it is moved from the old leader to
		// the new one.
		oldSC.flags &= ~0x8000;
		newSC.flags |= 0x8000;
		newSC.x = oldSC.x;
		newSC.y = oldSC.y;
		// Positions are 16.16 fixed point, so 9 << 16 is 9 pixels.
		newSC.x += ((shiftDir != 0) ? (-9 * (1 << 16)) : (9 * (1 << 16)));

		// The trap chance grows every row until a trap set is placed, then drops to the stage's
		// reset value.
		trapChance += trapChanceStep[stage];

		// Place a set of tank traps
		int trapMask = 0; // No traps
		if (trapChance > nextRandom(100)) {
			trapChance = trapChanceReset[stage];

			int amount;
			// Every trap after the first is added with probability 1/4, up to maxTraps for the
			// stage.
			for (amount = 1; amount < maxTraps[stage] && nextRandom(4) == 0; amount++) {
			}

			int placed = 0;
			int mask = 0x7ff;

			while (amount-- > 0) {
				// Clears a random bit among those still set, so each trap lands in a different
				// cell; 11 - placed is the number of set bits left.
				mask ^= 1 << findBitIndex(mask, nextRandom(11 - placed) + 1);
				placed++;
			}

			// Inverting leaves a set bit in the low 11 bits for each cell chosen for a trap.
			trapMask = ~mask;
		}

		// Move all other stuff down the screen
		for (int iEnt = 0; iEnt < Actor.count; iEnt++) {
			Actor actor = Actor.actors[iEnt];

			// On even shifts the actor at column -5 of the top row falls off the row's left edge
			// and is detached.
			if (shiftDir == 0 && actor.row == 0 && actor.column == -5) {
				detachSprite(actor);
				actor.flags |= 0x20000;
			} else {
				if (actor.row == 0) {
					actor.flags &= ~0x100;

					// Columns run from -5 to 5, so column + 5 maps them to bits and rowPattern
					// indexes 0 to 10.
					if ((trapMask & (1 << (actor.column + 5))) != 0) {
						int mask = trapMasks[stage];
						// Picks one of the trap kinds allowed by the stage mask uniformly;
						// findBitIndex takes a 1-based rank.
						int toFind = 1 + (nextRandom(bitCount(mask)));

						int cell = findBitIndex(mask, toFind);

						actor.anim = trapTypes[cell];
					} else if (patternMode == 0) {
						actor.anim = nextRandom(obstacleKinds[stage]);
					} else {
						actor.anim = rowPattern[(actor.column + 5)];
					}
				}

				actor.column -= shift;
				actor.row--;
			}
		}

		shiftCount++;

	}

	/** Prepares the given stage, clamped to the last one */
	private static void loadStage(int x) {
		writeNumber(x + 1, stageDigits, 0);
		hudText[3] = stageDigits[0];
		hudText[4] = stageDigits[1];

		// The HUD shows the requested stage number even when the data clamps to the last stage.
		int d = (x >= stageCount) ? stageCount - 1 : x;

		stage = d;

		stageTick = 0;
		Actor.scroll = 0;
		stageProgress = 0;
		trapChance = initialTrapChance[stage];
		tintRed = stageTintRed[stage];
		tintGreen = stageTintGreen[stage];
		tintBlue = stageTintBlue[stage];
	}

	/** Loads the actors of a level from the stream */
	private static void loadLevel(DataInputStream stream) {
		try {
			loadedLane = currentLane;

			Actor.loadAll(stream);
			Actor.layoutDirty = true;

			Actor leader;
			if ((leader = lanes[loadedLane].leader) != null) {
				leader.setPosition(120, 17);
			}

			clipTop = 13;
			clipBottom = 320;
			clipLimit = 320;

			clipDirty = false;

			// 1026 in the first pickup's x coordinate makes loading go straight to screen state 3.
			if (pickupX[0] == 1026) {
				screenState = 3;
			}
		} catch (Exception ex) {
		}
	}

}
