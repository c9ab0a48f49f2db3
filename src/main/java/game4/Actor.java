package game4;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A bubble. It is either held by a cluster (a Lane), at grid column and row from the cluster's
 * core on a hexagonal grid, or free: a shot in flight, or falling after it was cut off. Positions
 * and velocities are 16.16 fixed point.
 */
final class Actor {
	/**
	 * Flag bits: the low six block the links in those directions; the others mark the core of a
	 * cluster, an actor visited by a count, a barrier, a falling actor, a scatter in progress and
	 * a touch between two clusters.
	 */
	static final int CORE = 0x8000;
	static final int VISITED = 0x10000;
	static final int BARRIER = 0x20000;
	static final int MATCHED = 0x40000;
	static final int FALLING = 0x100000;
	static final int DEAD = 0x200000;
	static final int TOUCHING = 0x400000;

	/**
	 * Grid steps of the six directions, counter-clockwise from the right; a column step is 19
	 * pixels and a row step half a column to the right and about 16.5 pixels up.
	 */
	private static final int[] DX = { 1, 0, -1, -1, 0, 1 };
	private static final int[] DY = { 0, 1, 1, 0, -1, -1 };
	static final int[] opposite = { 3, 4, 5, 0, 1, 2 };

	/**
	 * The pool: the first count entries are in use.
	 */
	static Actor[] actors = new Actor[180];
	static int count;

	/**
	 * Left and right walls for the centre of a bubble.
	 */
	static int minX = 9 << 16;
	static int maxX = 231 << 16;

	/**
	 * Set by updateAll for the frame: a shot was caught, how many in a row popped, and how many
	 * fell. caughtCount and streak run on until the game clears them.
	 */
	static boolean justCaught;
	static int caughtCount;
	static int comboLength;
	static int streak;
	static int dropped;
	static boolean landed;
	static boolean lost;
	static boolean released;
	static boolean frozen;
	static boolean chainActive;
	static boolean hitRegistered;
	static boolean launchPending;
	static boolean layoutDirty;
	static int pendingCount;
	static int preferredSlot = -1;
	static int progress;
	static int scroll;
	static int state;
	static int direction;
	static Actor selected;
	static Sprite2 effectSprite;
	/**
	 * Screen bounds, in pixels, of the last group that popped.
	 */
	static int boundsLeft;
	static int boundsTop;
	static int boundsRight;
	static int boundsBottom;

	int posX;
	int posY;
	int velX;
	int velY;
	int speed;
	int boost;
	/**
	 * Below 0 while the actor rests in a cluster, above 0 while it moves.
	 */
	int motion;
	int flags;
	byte gridCol;
	byte gridRow;
	/**
	 * The cluster that holds the actor; -1 before it joins one and -2 once it is free.
	 */
	byte clusterIndex;
	int type;
	int previousType;
	final Actor[] neighbours = new Actor[6];
	int visitOrder;
	int layer;
	private int timer;
	private int drawnX;
	private int drawnY;

	static int directionDx(int direction) {
		return DX[direction];
	}

	static int directionDy(int direction) {
		return DY[direction];
	}

	static int slotColumn(int slot) {
		return DX[slot];
	}

	static int slotRow(int slot) {
		return DY[slot];
	}

	static int attachOffsetX(int slot) {
		return DX[slot];
	}

	static int attachOffsetY(int slot) {
		return DY[slot];
	}

	/**
	 * The direction of a grid step, or -1 when it does not lead to a neighbour.
	 */
	static int directionOf(int dx, int dy) {
		for (int d = 0; d < 6; d++) {
			if (DX[d] == dx && DY[d] == dy) {
				return d;
			}
		}
		return -1;
	}

	static Actor obtain() {
		Actor a = actors[count];
		if (a == null) {
			a = actors[count] = new Actor();
		}
		count++;
		a.posX = 0;
		a.posY = 0;
		a.velX = 0;
		a.velY = 0;
		a.speed = 0;
		a.boost = 0;
		a.motion = 0;
		a.flags = 0;
		a.gridCol = 0;
		a.gridRow = 0;
		a.clusterIndex = -1;
		a.type = 0;
		a.previousType = 0;
		a.layer = 0;
		a.timer = 0;
		for (int d = 0; d < 6; d++) {
			a.neighbours[d] = null;
		}
		pendingCount++;
		return a;
	}

	/**
	 * A new shot, or null while the last one is still flying.
	 */
	static Actor spawn() {
		if (isMoving()) {
			return null;
		}
		Actor a = obtain();
		a.clusterIndex = -2;
		a.motion = 1;
		selected = a;
		return a;
	}

	static void reset() {
		count = 0;
		start();
	}

	static void start() {
		justCaught = false;
		caughtCount = 0;
		comboLength = 0;
		streak = 0;
		dropped = 0;
		landed = false;
		lost = false;
		released = false;
		frozen = false;
		chainActive = false;
		launchPending = false;
		selected = null;
	}

	static void prepare(boolean sheet, boolean effects) {
		if (effects) {
			effectSprite = GameCanvas.getSprite(75);
		}
		layoutDirty |= sheet;
	}

	/**
	 * Reads the actors of a level: their number, then for each the cluster, column, row, type and
	 * flags, and for a core its position in pixels.
	 */
	static void loadData(DataInputStream in) throws IOException {
		int n = in.readInt();
		for (int i = 0; i < n; i++) {
			int lane = in.readByte();
			int col = in.readByte();
			int row = in.readByte();
			Actor a = obtain();
			a.type = in.readByte();
			a.flags = in.readShort();
			if (col == 0 && row == 0) {
				a.setPosition(in.readShort(), in.readShort());
			}
			GameCanvas.insertSprite(a, lane, col, row);
			a.refresh();
		}
		layoutDirty = true;
	}

	static void loadAll(DataInputStream in) throws IOException {
		loadData(in);
	}

	final void setPosition(int x, int y) {
		posX = x << 16;
		posY = y << 16;
	}

	final void prepare() {
		motion = -1;
		velX = 0;
		velY = 0;
	}

	/**
	 * Puts a held actor where its grid place says, relative to the core of its cluster.
	 */
	final void refresh() {
		if (clusterIndex < 0 || (flags & CORE) != 0) {
			return;
		}
		Actor core = GameCanvas.lanes[clusterIndex].core;
		posX = core.posX + (gridCol * 2 + gridRow) * 38 * 32768 / 2;
		posY = core.posY - gridRow * 19 * 56755;
	}

	/**
	 * Starts the actor's idle animation the given frames in.
	 */
	final void advance(int frames) {
		timer += frames;
	}

	/**
	 * Shows the change of type after a delay of the given frames.
	 */
	final void scatter(int delay) {
		timer = -delay;
		flags |= MATCHED;
	}

	final boolean isMatched() {
		return (flags & MATCHED) != 0;
	}

	final boolean isBlocked(int direction) {
		return (flags & 1 << direction) != 0;
	}

	final boolean canAttach(int slot, boolean unused) {
		return clusterIndex >= 0 && neighbours[slot] == null && !isBlocked(slot);
	}

	final boolean hitTest(int x, int y, int width, int height) {
		int px = posX >> 16;
		int py = posY >> 16;
		return px >= x && px < x + width && py >= y && py < y + height;
	}

	final boolean intersects(int x, int y, int width, int height) {
		return hitTest(x, y, width, height);
	}

	final void onAttach() {
		motion = -1;
		flags &= ~FALLING;
		refresh();
	}

	/**
	 * Cuts the actor's links; its neighbours forget it too.
	 */
	final void onDetach() {
		for (int d = 0; d < 6; d++) {
			Actor n = neighbours[d];
			if (n != null && n.neighbours[opposite[d]] == this) {
				n.neighbours[opposite[d]] = null;
			}
			neighbours[d] = null;
		}
		flags &= ~CORE;
	}

	/**
	 * Sets a free actor moving, thrown up at the given speed in pixels a frame.
	 */
	static void launch(Actor a, int speed, boolean shot) {
		a.speed = speed;
		a.motion = 1;
		a.velY -= speed << 16;
		if (!shot) {
			a.flags |= FALLING;
		}
	}

	/**
	 * An actor hit by the player drops out of play.
	 */
	static void onHit(Actor a, int speed, boolean shot) {
		a.clusterIndex = -2;
		launch(a, speed, shot);
	}

	static void applyHit(Actor a, int speed, boolean shot) {
		onHit(a, speed, shot);
	}

	static boolean anyMoving() {
		for (int i = 0; i < count; i++) {
			if (actors[i].motion > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True while a shot is flying.
	 */
	static boolean isMoving() {
		for (int i = 0; i < count; i++) {
			if (actors[i].motion > 0 && (actors[i].flags & FALLING) == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True while cut-off actors are still falling.
	 */
	static boolean isLocked() {
		for (int i = 0; i < count; i++) {
			if ((actors[i].flags & FALLING) != 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The types held by clusters, one bit each.
	 */
	static int colorMask() {
		int mask = 0;
		for (int i = 0; i < count; i++) {
			if (actors[i].clusterIndex >= 0) {
				mask |= 1 << actors[i].type;
			}
		}
		return mask;
	}

	static int distance(Actor a, Actor b) {
		return distance(a.posX, a.posY, b.posX, b.posY);
	}

	/**
	 * Distance between two points, to a 1/64 pixel, so that the squares of any two points of the
	 * screen fit an int.
	 */
	static int distance(int x1, int y1, int x2, int y2) {
		int dx = x2 - x1 >> 10;
		int dy = y2 - y1 >> 10;
		int sq = dx * dx + dy * dy;
		int root = 0;
		for (int bit = 1 << 30; bit != 0; bit >>>= 2) {
			if (sq >= root + bit) {
				sq -= root + bit;
				root = (root >> 1) + bit;
			} else {
				root >>= 1;
			}
		}
		return root << 10;
	}

	/**
	 * True when a point touches a held actor or the top of the field.
	 */
	static boolean collides(int x, int y) {
		if (y < 25 << 16) {
			return true;
		}
		for (int i = 0; i < count; i++) {
			Actor a = actors[i];
			if (a.clusterIndex >= 0 && distance(x, y, a.posX, a.posY) < 19 << 16) {
				return true;
			}
		}
		return false;
	}

	static void resetMarks() {
		for (int i = 0; i < count; i++) {
			actors[i].flags &= ~VISITED;
		}
	}

	/**
	 * Moves the free actors and the held ones after their cores, lands the shot on the cluster
	 * it touches and pops the group of three or more of its type that it completes. A shot that
	 * hits a walker (kind 4), the target of kind 1 or the carrier drops instead.
	 */
	static void updateAll() {
		justCaught = false;
		landed = false;
		dropped = 0;
		for (int i = 0; i < count; i++) {
			Actor a = actors[i];
			if (a.timer < 0 && ++a.timer == 0) {
				a.flags &= ~MATCHED;
			}
			if (a.clusterIndex >= 0) {
				a.refresh();
				if (a.posY > 300 << 16) {
					lost = true;
					// kinds 1 and 6: the bottom line ends the actor's hit and lets its cluster go, which
					// frees its slot; each takes the level's per-slot amount off the loss meter
					if (GameCanvas.mode == 1 || GameCanvas.mode == 6) {
						GameCanvas.finishHit(a);
						GameCanvas.releaseSlot(a);
					}
				}
				continue;
			}
			if (a.motion <= 0) {
				continue;
			}
			a.posX += a.velX;
			a.posY += a.velY;
			if ((a.flags & FALLING) != 0) {
				a.velY += 1 << 16;
				if (a.posY > 340 << 16) {
					a.flags |= DEAD;
					dropped++;
				}
				continue;
			}
			if (a.posX < minX || a.posX > maxX) {
				a.posX = a.posX < minX ? minX : maxX;
				a.velX = -a.velX;
			}
			if (GameCanvas.mode == 4) {
				GameCanvas.hitEnemies(a);
			}
			if (GameCanvas.mode == 1) {
				GameCanvas.handleHit(a);
			}
			GameCanvas.handleClick(a);
			if ((a.flags & FALLING) == 0) {
				catchShot(a);
			}
			// a shot that reached the top without touching a cluster (kind 2's rests at y 17) ends
			if (a.clusterIndex < 0 && a.posY < 25 << 16) {
				a.flags |= DEAD;
			}
		}
	}

	private static void catchShot(Actor shot) {
		Actor target = null;
		for (int i = 0; i < count; i++) {
			Actor a = actors[i];
			if (a.clusterIndex >= 0 && distance(shot, a) < 19 << 16 && (target == null || distance(shot, a) < distance(shot, target))) {
				target = a;
			}
		}
		if (target == null) {
			return;
		}
		int d = directionOf(0, 0);
		int best = 0x7FFFFFFF;
		int angle = GameCanvas.atan2(target.posY - shot.posY, shot.posX - target.posX);
		// the free place around the target nearest to the shot's direction
		for (int k = 0; k < 6; k++) {
			int diff = (angle - k * 1024 / 6) & 1023;
			if (diff > 512) {
				diff = 1024 - diff;
			}
			if (target.neighbours[k] == null && !target.isBlocked(k) && diff < best) {
				best = diff;
				d = k;
			}
		}
		if (d < 0) {
			return;
		}
		int lane = target.clusterIndex;
		GameCanvas.attachNear(shot, target, d);
		justCaught = true;
		landed = true;
		caughtCount++;
		resetMarks();
		int group = GameCanvas.countLinked(shot, 1);
		if (group < 3) {
			comboLength = 0;
			streak = 0;
			return;
		}
		comboLength = group;
		streak++;
		GameCanvas.addScore(group * 10);
		boundsLeft = 240;
		boundsTop = 320;
		boundsRight = 0;
		boundsBottom = 0;
		Lane cluster = GameCanvas.lanes[lane];
		for (int i = cluster.size - 1; i >= 0; i--) {
			Actor a = cluster.members[i];
			if (a != null && (a.flags & VISITED) != 0 && (a.flags & CORE) == 0) {
				int px = a.posX >> 16;
				int py = a.posY >> 16;
				boundsLeft = px < boundsLeft ? px : boundsLeft;
				boundsRight = px > boundsRight ? px : boundsRight;
				boundsTop = py < boundsTop ? py : boundsTop;
				boundsBottom = py > boundsBottom ? py : boundsBottom;
				GameCanvas.detachSprite(a);
			}
		}
		GameCanvas.removeClusterSprites(lane);
	}

	/**
	 * Drops the actors that fell off the screen or flew out of the top.
	 */
	static void cleanup() {
		for (int i = 0; i < count;) {
			if ((actors[i].flags & DEAD) != 0) {
				Actor a = actors[i];
				actors[i] = actors[--count];
				actors[count] = a;
				pendingCount++;
				continue;
			}
			i++;
		}
	}

	/**
	 * Restores the background under the actors that moved since they were last drawn.
	 */
	static void prepareFrame() {
		for (int i = 0; i < count; i++) {
			Actor a = actors[i];
			if (a.drawnX != a.posX >> 16 || a.drawnY != a.posY >> 16 || layoutDirty) {
				GameCanvas.clipToRect(a.drawnX - 10, a.drawnY - 10, 20, 20);
			}
		}
	}

	/**
	 * Marks the actors inside a rectangle to be drawn again.
	 */
	static void markDirty(int x, int y, int width, int height) {
		for (int i = 0; i < count; i++) {
			Actor a = actors[i];
			if (a.drawnX + 10 > x && a.drawnX - 10 < x + width && a.drawnY + 10 > y && a.drawnY - 10 < y + height) {
				pendingCount++;
			}
		}
	}

	/**
	 * Draws every actor with the frame of its type.
	 */
	static void renderFrame() {
		Sprite2 sheet = GameCanvas.getSprite(75);
		Graphics g = GameCanvas.graphics;
		GameCanvas.clipToPlayfield();
		for (int i = 0; i < count; i++) {
			Actor a = actors[i];
			a.drawnX = a.posX >> 16;
			a.drawnY = a.posY >> 16;
			if (sheet != null) {
				sheet.drawFrame(g, (a.flags & MATCHED) != 0 ? a.previousType : a.type, a.drawnX, a.drawnY);
			}
		}
		pendingCount = 0;
		layoutDirty = false;
	}
}
