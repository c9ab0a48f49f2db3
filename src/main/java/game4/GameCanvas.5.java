package game4;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Cluster handling: moving, attaching, releasing and resolving groups of actors,
// plus the helpers that count and test them.
public final class GameCanvas extends Canvas implements Runnable {
	public static AppMain engine;
	public static GameCanvas instance;
	public static Thread gameThread;
	public static Graphics graphics;
	public static boolean running = true;

	private static int frameTime;
	private static long frameStamp;

	private static int limitY;
	public static int frameCounter;
	private static int[] pixelBuffer;
	private static int[] indexBuffer;
	private static byte[][][] mapTiles;
	private static byte[][][] chunkData;
	private static Sprite2 currentSprite;

	public static int mode;
	public static int currentLevel;
	public static int score;
	public static boolean paused;

	public static int lives;
	private static boolean quitting;
	private static boolean levelDone;
	private static int droppedCount;
	private static int clustersLeft;
	private static boolean startLevel = true;
	private static boolean quitRequested = false;
	private static boolean levelEnded = false;

	private static int[] keyBuffer;

	private static boolean menuVisible;

	public static int mapViewX;
	public static int midLimit;
	public static int focusTarget2;

	private static int minTargetY;
	private static Sprite2 focusTarget;
	private static int activeCount;
	public static int hudOffset;
	private static int visitCounter;
	public static int health;

	static Cluster[] clusters = new Cluster[5];
	private static byte[][] overlapFlags = new byte[5][5];
	private static int[] offsetPair = new int[2];
	static int[] tuning = new int[10];

	private static boolean movingLeft;
	private static boolean movingRight;

	public static final void moveClusters() {
		int i0 = 0;
		Cluster cluster;

		for (; i0 < 5; i0++) {
			if ((cluster = clusters[i0]).size <= 0) continue;

			Actor core;
			if ((core = cluster.core) != null) {
				// screen rectangle of the cluster; positions are 16.16 fixed point
				cluster.screenX = (core.posX + cluster.minX >> 16) - 9;
				cluster.screenY = (core.posY + cluster.minY >> 16) - 9;
				cluster.screenW = (cluster.maxX - cluster.minX >> 16) + 19 + 1;
				cluster.screenH = (cluster.maxY - cluster.minY >> 16) + 19 + 1;

				// rates and push steps depend on how far down the cluster hangs
				int growRate, pushDownStep, shrinkRate, pushUpStep, d;
				if ((d = cluster.maxY + cluster.core.posY + 9 * 65536) < GameCanvas.mapViewX) {
					growRate = 5 * 65536;
					pushDownStep = 30 * 65536;
				} else if (d < GameCanvas.midLimit) {
					growRate = 4 * 65536;
					pushDownStep = 20 * 65536;
				} else if (d < GameCanvas.focusTarget2) {
					growRate = 3 * 65536;
					pushDownStep = 15 * 65536;
				} else {
					growRate = 2 * 65536;
					pushDownStep = 5 * 65536;
				}
				if ((d = cluster.core.posY - 9 * 65536) < GameCanvas.mapViewX) {
					shrinkRate = 2 * 65536;
					pushUpStep = 5 * 65536;
				} else if (d < GameCanvas.midLimit) {
					shrinkRate = 2 * 65536;
					pushUpStep = 15 * 65536;
				} else if (d < GameCanvas.focusTarget2) {
					shrinkRate = 3 * 65536;
					pushUpStep = 20 * 65536;
				} else {
					shrinkRate = 4 * 65536;
					pushUpStep = 30 * 65536;
				}

				// Size change since the last frame moves the resting height: growth lowers the
				// target by growRate per actor and shrinkage raises it, with two additive terms
				// per frame.
				int i3 = cluster.size - cluster.prevSize;
				if (i3 > 0) {
					cluster.targetY += i3 * growRate;
				} else {
					cluster.targetY += i3 * growRate >> 1;
				}
				// This term is added on top of the one above, so the size change is applied twice,
				// with shrinkRate used when the cluster shrinks.
				cluster.targetY += i3 * (i3 > 0 ? growRate : shrinkRate);
				if (cluster.targetY < GameCanvas.minTargetY) {
					cluster.targetY = GameCanvas.minTargetY;
				}
				int i2;
				// Spring toward the target: 5% of the distance is added to the velocity and then
				// damped to 80% (90% on y), clamped to plus or minus half a pixel (32768) per
				// frame.
				if ((i2 = (cluster.velX + (cluster.targetX - core.posX) * 5 / 100) * 80 / 100) > 32768) {
					i2 = 32768;
				} else if (i2 < -32768) {
					i2 = -32768;
				}
				cluster.velX = i2;
				int i1;
				if ((i1 = (cluster.velY + (cluster.targetY - core.posY) * 5 / 100) * 90 / 100) > 32768) {
					i1 = 32768;
				} else if (i1 < -32768) {
					i1 = -32768;
				}
				cluster.velY = i1;
				// In modes 2 and 3 the velocity is still updated but the core does not move.
				if (GameCanvas.mode != 2 && GameCanvas.mode != 3) {
					core.posX = core.posX + i2;

					// A nonzero forcedVelY replaces the spring velocity on y.
					if (cluster.forcedVelY == 0) {
						core.posY = core.posY + i1;
					} else {
						core.posY = core.posY + cluster.forcedVelY;
					}
				}

				// Keep the whole extent inside Actor.minX..maxX by pulling the target back only
				// while it still points outward.
				if (core.posX + cluster.maxX > Actor.maxX && cluster.targetX > core.posX) {
					cluster.targetX = Actor.maxX - cluster.maxX;
				}
				if (core.posX + cluster.minX < Actor.minX && cluster.targetX < core.posX) {
					cluster.targetX = Actor.minX - cluster.minX;
				}
				moveSprite(cluster.sprite, core.posX >> 16, core.posY >> 16);

				short b0 = cluster.insertCount;
				if (cluster.forcedVelY == 0 && cluster.insertCount != cluster.prevInsertCount) {
					int rotateSpeed = GameCanvas.tuning[1];
					// Every rotateSpeed-th insertion pushes the cluster down; the three insertions
					// before it step the sprite frame 1, 2, 3 as a countdown. tuning[1] must not
					// be zero.
					if (b0 % rotateSpeed == 0) {
						cluster.pushDown = true;
					} else if (cluster.sprite != null) {
						int b1 = 0;
						if (((b0 + 1) % rotateSpeed) == 0) {
							b1 = 3;
						} else if (((b0 + 2) % rotateSpeed) == 0) {
							b1 = 2;
						} else if (((b0 + 3) % rotateSpeed) == 0) {
							b1 = 1;
						}
						cluster.spriteFrame = b1;
						if (cluster.sprite.frame != b1) {
							cluster.sprite.frameStep = 1;
						}
						setSpriteFrame(cluster.sprite, b1, 2);
					}
				}
				if (cluster.pushDown) {
					if (cluster.forcedVelY == 0) {
						nudgeCluster(i0, 0, pushDownStep);
						setSpriteAction(cluster.sprite, 4, 1);
						cluster.spriteFrame = 0;
						setSpriteFrame(cluster.sprite, cluster.spriteFrame, 2);
					}
					cluster.pushDown = false;
				}
				if (cluster.pushUp) {
					if (cluster.forcedVelY == 0) {
						nudgeCluster(i0, 0, -pushUpStep);
						setSpriteAction(cluster.sprite, 8, 1);
						cluster.spriteFrame = 0;
						setSpriteFrame(cluster.sprite, cluster.spriteFrame, 2);
					}
					cluster.pushUp = false;
				}
				// When every member is matched the whole cluster is released.
				if (cluster.size == cluster.matchedCount) {
					releaseCluster(i0);
				}
			}
			// Stored after processing, so next frame's size difference counts only changes made in
			// between.
			cluster.prevSize = cluster.size;
			cluster.prevInsertCount = cluster.insertCount;
		}
	}

	public static final void attachNear(Actor actor, Actor target, int direction) {
		int cx = target.gridCol + Actor.directionDx(direction);
		int cy = target.gridRow + Actor.directionDy(direction);
		int lane = target.clusterIndex;
		insertSprite(actor, lane, cx, cy);
	}

	public static final void insertSprite(Actor actor, int lane, int cx, int cy) {
		if (actor == null || lane < 0) {
			return;
		}
		activeCount++;
		Cluster cluster = clusters[lane];
		cluster.addedCount++;
		cluster.insertCount++;
		if (!cluster.hasSprite) {
			cluster.hasSprite = true;
			if (mode != 3) {
				// The sprite is created once per cluster, when its first actor is inserted, and
				// never in mode 3.
				cluster.sprite = createSprite(focusTarget, GameCanvas.health, 0, 0, cluster.spriteFrame, 2, 2, true, false, -1, -1, 0);
			}
		}
		cluster.members[cluster.size++] = actor;
		if (actor.isMatched()) {
			cluster.matchedCount++;
		}
		if ((actor.flags & 32768) == 0 && (cx != 0 || cy != 0)) {
			// Grid offsets become 16.16 extents on a sheared grid: x = (2*col + row) * 19 pixels,
			// y = -row * 19 * 56755/65536 (about 0.866, the row spacing of a hex grid). Example:
			// col 1, row 0 gives dx = 2*38*32768/2 = 1245184, which is 19 pixels.
			int dx = (cx * 2 + cy) * 38 * 32768 / 2;
			int lx = -cy * 19 * 56755;
			// The else-if works only because min and max start at 0 when the core is set, so a
			// single offset cannot be both below min and above max.
			if (dx < cluster.minX) {
				cluster.minX = dx;
			} else if (dx > cluster.maxX) {
				cluster.maxX = dx;
			}
			if (lx < cluster.minY) {
				cluster.minY = lx;
			} else if (lx > cluster.maxY) {
				cluster.maxY = lx;
			}
		} else {
			// first actor of the cluster, or one at the origin, becomes its core
			cluster.core = actor;
			actor.flags |= 32768;
			cluster.targetX = actor.posX;
			cluster.targetY = actor.posY;
			cluster.minX = 0;
			cluster.maxX = 0;
			cluster.minY = 0;
			cluster.maxY = 0;
		}
		actor.clusterIndex = (byte) lane;
		actor.gridCol = (byte) cx;
		actor.gridRow = (byte) cy;
		short count = cluster.size;
		for (int ix = 0; ix < count; ix++) {
			Actor other = cluster.members[ix];
			int tx = other.gridCol - cx;
			int ty = other.gridRow - cy;
			int k;
			// Only the six direct grid neighbours are linked, in both directions, so the neighbour
			// graph stays symmetric.
			if (tx < -1 || tx > 1 || ty < -1 || ty > 1 || (k = Actor.directionOf(tx, ty)) == -1) {
				continue;
			}
			actor.neighbours[k] = other;
			other.neighbours[Actor.opposite[k]] = actor;
		}
		actor.velX = 0;
		actor.velY = 0;
		actor.onAttach();
	}

	public static final void releaseCluster(int lane) {
		Cluster c;

		Actor c0;
		if ((c0 = (c = clusters[lane]).core) == null) {
			return;
		}
		if (mode != 3) {
			GameCanvas.addScroll(200);
		}
		int x = c0.posX;
		int y = c0.posY;

		short l = c.size;
		for (int i = 0; i < l; i++) {
			Actor member;
			if ((member = c.members[i]) == null) {
				continue;
			}
			member.clusterIndex = -2;
			member.onDetach();
			// Members fly outward from the core at 1/16 of their offset per frame before launch.
			member.velX = (member.posX - x) >> 4;
			member.velY = (member.posY - y) >> 4;
			member.flags |= 1048576;
			int speed = randomBetween(2, 8);
			Actor.launchPending = true;
			Actor.launch(member, speed, false);
		}
		clearCluster(lane, false);
		if (mode == 5 || mode == 6) {
			if (!paused) {
				// Only in modes 5 and 6 and while not paused; key 52 is pushed once, when the last
				// cluster goes.
				if (--clustersLeft == 0) {
					GameCanvas.pushKey(52);
				}
			}
			updateScore(clustersLeft);
		}
	}

	public static final void detachSprite(Actor sprite) {
		int lane;
		if ((lane = sprite.clusterIndex) < 0) {
			return;
		}
		Cluster c;
		c = clusters[lane];

		if (sprite.isMatched()) {
			c.matchedCount--;
		}
		// Removing the core (flag 32768) releases the whole cluster rather than one actor.
		if ((sprite.flags & 32768) != 0) {
			releaseCluster(lane);
		} else {
			activeCount--;

			Actor core = c.core;

			int scrollDx = sprite.posX - core.posX;
			int scrollDy = sprite.posY - core.posY;
			sprite.velX += (scrollDx >> 4);
			sprite.velY += (scrollDy >> 4);
			sprite.flags |= 1048576;

			short l = c.size;
			for (int i1 = 0; i1 < l; i1++) {
				if (c.members[i1] == sprite) {
					// Swap-remove: the last member fills the hole, so member order is not kept.
					c.members[i1] = c.members[l - 1];
					c.members[l - 1] = null;
					c.size--;
					break;
				}
			}

			// recompute the cluster extents from the remaining actors
			int minCol = 0;
			int maxCol = 0;
			int minRow = 0;
			int maxRow = 0;
			short remaining = c.size;
			for (int i3 = 0; i3 < remaining; i3++) {
				Actor member = c.members[i3];
				int ex = (member.gridCol << 1) + member.gridRow;
				int ey = -member.gridRow;
				if (ex < minCol) {
					minCol = ex;
				} else if (ex > maxCol) {
					maxCol = ex;
				}
				if (ey < minRow) {
					minRow = ey;
				} else if (ey > maxRow) {
					maxRow = ey;
				}
			}
			c.minX = minCol * 38 * 32768 / 2;
			c.maxX = maxCol * 38 * 32768 / 2;
			c.minY = minRow * 19 * 56755;
			c.maxY = maxRow * 19 * 56755;
		}
		sprite.clusterIndex = -2;
		sprite.onDetach();
		int speed = randomBetween(2, 8);
		Actor.launchPending = true;
		Actor.launch(sprite, speed, false);
	}

	public static final void removeClusterSprites(int lane) {
		Cluster c = clusters[lane];
		Actor.resetMarks();

		Actor core = c.core;
		if (core != null) {
			GameCanvas.countLinked(core, 0);

			// detaching moves the last member into the freed slot, so the index only advances on kept members
			for (int i = 0; i < c.size;) {
				Actor member;
				// Members of another cluster or ones reached from the core stay; each detached
				// member is swapped out by detachSprite, so i is not advanced after a detach.
				if ((member = c.members[i]).clusterIndex != lane || (member.flags & 65536) != 0) {
					i++;
					continue;
				}
				// Each cut-off member with a negative kind adds 200 to the scroll and counts as
				// dropped before it is launched.
				if (member.kind < 0) {
					addScroll(200);
					droppedCount++;
				}
				GameCanvas.detachSprite(member);
			}
		}
	}

	public static final int countActiveClusters() {
		int count = 0;

		for (int index = 0; index < 5; index++) {
			Cluster cluster = clusters[index];
			if (cluster.size > 0) {
				count++;
			}
		}
		return count;
	}

	public static final void moveCluster(int lane, int dx, int dy, int dvx, int dvy) {
		if (GameCanvas.mode == 2 || GameCanvas.mode == 3) {
			return;
		}
		movingLeft = (dx < 0);
		movingRight = (dx > 0);
		Cluster cluster = clusters[lane];
		cluster.targetY += dy;
		cluster.velY = cluster.velY;

		if (GameCanvas.mode != 1 && GameCanvas.mode != 5) {
			cluster.targetX += dx;
			cluster.velX += dvx;
			if (dx > 0) {
				setSpriteAction(cluster.sprite, 6, 1);
				setSpriteFrame(cluster.sprite, cluster.spriteFrame, 2);
			} else if (dx < 0) {
				setSpriteAction(cluster.sprite, 7, 1);
				setSpriteFrame(cluster.sprite, cluster.spriteFrame, 2);
			}
		}
	}

	private static void nudgeCluster(int lane, int dx, int dy) {
		moveCluster(lane, dx, dy, 0, 0);
	}

	/**
	 * Depth-first count over neighbour links. Mode 0 follows any link that is not blocked by flag
	 * 131072; mode 1 follows same-colour links that are open on both sides. Visited actors get
	 * flag 65536, so countLinked's caller must clear the marks beforehand (see Actor.resetMarks).
	 */
	private static int countConnected(Actor actor, int code, int depth) {
		actor.flags |= 65536;
		actor.visitOrder = visitCounter;
		visitCounter++;

		int count = 1;
		Actor neighbour;
		int e = 0;

		for (; e < 6; e++) {
			if ((neighbour = actor.neighbours[e]) == null) {
				continue;
			}
			// 196608 is 65536 | 131072: skips visited actors and barrier actors alike.
			if ((neighbour.flags & 196608) != 0) {
				continue;
			}
			switch (code) {
				case 0:
					if ((neighbour.flags & 131072) == 0) {
						count += countConnected(neighbour, 0, depth + 1);
					}
				break;
				case 1:
					if (neighbour.color == actor.color) {
						if (neighbour.isBlocked(Actor.opposite[e]) || actor.isBlocked(e)) {
							continue;
						}
						count += countConnected(neighbour, 1, depth + 1);
					}
				break;
			}
		}
		return count;
	}

	public static final int countLinked(Actor actor, int code) {
		visitCounter = 0;
		return countConnected(actor, code, 0);
	}

	public static final void renderClusters() {
		int i = 0;
		for (Cluster cluster; i < 5; i++) {
			cluster = clusters[i];
			if (cluster.size > 0) {
				addDirtyRect(cluster.screenX, cluster.screenY, cluster.screenW, cluster.screenH);
			}
		}
	}

	public static final boolean resolveCollisions() {
		// With fewer than two active clusters, no pair exists.
		if (countActiveClusters() < 2) return false;

		for (int i = 0; i < 5; i++) {
			for (int j = 0; j < 5; j++) {
				overlapFlags[i][j] = 0;
			}
		}

		// first pass: mark pairs of clusters whose boxes or landing zones overlap
		int i = 5;
		int d = 9 * 65536;
		int hits = 0;
		// Loop starts at index 4 and stops at 1, so cluster 0 is only reached as j.
		while (--i > 0) {
			Cluster ci;
			if ((ci = clusters[i]).size <= 0) {
				continue;
			}
			Actor coreI = ci.core;
			int j = i;
			int i6 = ci.minX + coreI.posX - d;
			int i7 = ci.maxX + coreI.posX + d;
			int i8 = ci.minY + coreI.posY - d;
			int i9 = ci.maxY + coreI.posY + d;
			while (--j >= 0) {
				Cluster cj;
				if ((cj = clusters[j]).size <= 0 || overlapFlags[i][j] != 0) {
					continue;
				}
				Actor coreJ = cj.core;
				int i11 = cj.minX + coreJ.posX - d;
				int i12 = cj.maxX + coreJ.posX + d;
				int i13 = cj.minY + coreJ.posY - d;
				int i14 = cj.maxY + coreJ.posY + d;

				if (GameCanvas.overlaps(i6, i7, i8, i9, i11, i12, i13, i14)) {
					overlapFlags[i][j] |= 1;
					overlapFlags[i][i] |= 1;
					overlapFlags[j][i] |= 1;
					overlapFlags[j][j] |= 1;
					hits++;
				}
				if (GameCanvas.overlaps(coreI.posX - 12 * 65536, coreI.posX + 12 * 65536, coreI.posY - 40 * 65536, coreI.posY, i11, i12, i13, i14)) {
					overlapFlags[i][j] |= 4;
					overlapFlags[i][i] |= 4;
					overlapFlags[j][i] |= 2;
					overlapFlags[j][j] |= 2;
					hits++;
				}
				if (GameCanvas.overlaps(coreJ.posX - 12 * 65536, coreJ.posX + 12 * 65536, coreJ.posY - 40 * 65536, coreJ.posY, i6, i7, i8, i9)) {
					overlapFlags[i][j] |= 2;
					overlapFlags[i][i] |= 2;
					overlapFlags[j][i] |= 4;
					overlapFlags[j][j] |= 4;
					hits++;
				}
			}
		}
		if (hits <= 0) {
			return false;
		}

		// second pass: find the actors that actually touch and push the clusters apart
		int i3 = 5;
		int found = 0;
		while (--i3 > 0) {
			Cluster ci;
			if ((ci = clusters[i3]).size <= 0 || overlapFlags[i3][i3] == 0) {
				continue;
			}
			Actor coreI = ci.core;
			int i5 = coreI.posX - 12 * 65536 - d;
			int i6 = coreI.posY - 40 * 65536 - d;
			int i7 = coreI.posX + 12 * 65536 + d;
			int bottomI = coreI.posY;
			int i8 = i3;
			while (--i8 >= 0) {
				Cluster cj = clusters[i8];
				byte by1 = overlapFlags[i3][i8];
				byte by0 = overlapFlags[i8][i3];
				if (cj.size <= 0 || by1 == 0) {
					continue;
				}
				boolean b4 = (by1 & 4) > 0;
				boolean b5 = (by0 & 4) > 0;
				boolean b6 = (by1 & 1) > 0;
				boolean b3 = false;
				Actor[] ay0 = ci.members;
				Actor[] ay1 = cj.members;
				Actor coreJ = cj.core;
				int i13 = coreJ.posX - 12 * 65536 - d;
				int i14 = coreJ.posY - 40 * 65536 - d;
				int i15 = coreJ.posX + 12 * 65536 + d;
				int bottomJ = coreJ.posY;
				// b3 stops the search after the first contact per pair, so bounceClusters runs at
				// most once for each pair.
				for (int k = ci.size - 1; k >= 0 && !b3; k--) {
					Actor ai = ay0[k];
					if (b5 && ai.posX >= i13 && ai.posX <= i15 && ai.posY >= i14 && ai.posY <= bottomJ) {
						ai.flags |= 4194304;
						found++;
						b3 = true;
						GameCanvas.bounceClusters(i3, i8, coreJ.posX - ai.posX, coreJ.posY - ai.posY);
					}
					for (int m = cj.size - 1; m >= 0 && !b3; m--) {
						Actor aj = ay1[m];
						if (b4 && aj.posX >= i5 && aj.posX <= i7 && aj.posY >= i6 && aj.posY <= bottomI) {
							aj.flags |= 4194304;
							found++;
							b3 = true;
							GameCanvas.bounceClusters(i3, i8, aj.posX - coreI.posX, aj.posY - coreI.posY);
						}
						// Actors count as touching when closer than 1638400 (25 pixels in 16.16)
						// and within a 20-pixel box of each other.
						if (b6 && Actor.distance(ai, aj) < 1638400 && aj.posX >= ai.posX - 20 * 65536
								&& aj.posX <= ai.posX + 20 * 65536 && aj.posY >= ai.posY - 20 * 65536
								&& aj.posY <= ai.posY + 20 * 65536) {
							ai.flags |= 4194304;
							aj.flags |= 4194304;
							found++;
							b3 = true;
							GameCanvas.bounceClusters(i3, i8, aj.posX - ai.posX, aj.posY - ai.posY);
						}
					}
				}
			}
		}
		if (found > 0) {
			return true;
		}
		return false;
	}

	private static boolean overlaps(int left1, int right1, int top1, int bottom1, int left2, int right2, int top2, int bottom2) {
		// Edges are inclusive, so touching boxes count as overlapping.
		if (right1 >= left2 && left1 <= right2 && bottom1 >= top2 && top1 <= bottom2) {
			return true;
		}
		return false;
	}

}
