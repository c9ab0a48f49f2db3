package game4;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Main game canvas: drawing, sprite pool, lanes, random numbers and key buffering.
 */
public final class GameCanvas extends Canvas implements Runnable
{

	public static AppMain engine;

	public static GameCanvas instance;

	public static Thread gameThread;

	public static Graphics graphics;

	public static boolean running = true;

	private static long frameStamp;

	private static int animTick2;

	private static int[] pixelBuffer;

	private static int[] indexBuffer;

	private static byte[][][] chunkData;

	public static byte[] saveData;

	private static int[] chunkOffsets;

	private static Image backBuffer;

	private static Graphics backGraphics;

	private static int encounterTicks;

	public static boolean dirty2;

	private static int currentStage;

	public static int mode;

	public static int score;

	private static int bonus;

	public static int lives;

	private static boolean fastMode2;

	private static boolean running2;

	private static int releaseCount;

	private static boolean firstRun = true;

	private static boolean ready = false;

	private static boolean loaded = false;

	private static int[] keyBuffer;

	private static boolean dirty3;

	private static int animFrame;

	private static byte[] readBuffer = new byte[2048];

	private static Image logoImage = null;

	private static int[] keyBuffer2 = new int[20];

	private static int keyCount;

	private static int menuSelection;

	private static Sprite[] enemies = new Sprite[60];

	private static int[] dirKeys = new int[4];

	public static int cameraX;

	private static Sprite2 focusTarget;

	private static int activeCount;

	public static int gold;

	public static int levelCount;

	public static int health;

	static Lane[] lanes = new Lane[5];

	private static Sprite2 bgMap;

	private static Sprite bgSprite;

	private static Sprite2 cacheC;

	private static Sprite centerItem;

	private static Sprite2 cachedSpriteC;

	private static Sprite ballSprite;

	private static Sprite2 iconMap;

	private static Sprite dogSprite;

	private static int[] pairBuffer = new int[2];

	private static Image[] images2 = new Image[18];

	private static Sprite[] creditsUnits = new Sprite[3];

	private static byte[] bitWidths;

	private static byte[] dataG;

	private static byte[] dataH;

	private static byte[] dataI;

	private static byte[] dataJ;

	private static byte[] dataK;

	private static int[] bitTableIndex;

	private static byte[] dataL;

	private static byte[] dataM;

	private static byte[] dataN;

	private static byte[] dataO;

	private static byte[] dataP;

	private static byte[] dataQ;

	private static byte[][] blobs;

	private static byte[][] blobA;

	private static byte[][] blobB;

	private static int[] loadOffsets;

	private static Sprite[] effectSprites;

	private static byte[] menuState;

	private static int hasTarget;

	private static Sprite2 gridMap;

	private static Sprite2 bannerSprite;

	private static Sprite ropeSprite;

	private static int gestureEnd;

	public static int lastKey;

	private static int bonusCount;

	private static void invalidateRegion(int x, int y, int width, int height, boolean markActors)
	{
		// When dirty3 is set, the region is painted with the animFrame colour under a full-screen
		// clip. Otherwise only the clip is narrowed to the region.
		if (GameCanvas.dirty3)
		{
			clipFullScreen();
			graphics.setColor(animFrame);
			graphics.fillRect(x, y, width, height);
		}
		else
		{
			clipToRect(x, y, width, height);
		}
		if (markActors) Actor.markDirty(x, y, width, height);
	}

	private static DataInputStream openChunk(int n)
	{
		// Each chunk index maps to a data file id and to its position inside that file.
		byte stageFile = GameCanvas.saveData[n];
		int localIndex = GameCanvas.chunkOffsets[n];
		DataInputStream stream = null;
		byte[] data = GameCanvas.readBuffer;
		int count = 0;
		// Chunks of a file already held in memory are served from there without reading the file.
		if (GameCanvas.chunkData[stageFile] == null)
		{
			stream = openDataFile(stageFile);
			try
			{
				// Skips the file header int. Each chunk after it is an int length followed by that
				// many bytes.
				stream.readInt();
				// skip the chunks stored before the wanted one
				while (--localIndex >= 0)
				{
					stream.skip(stream.readInt());
				}
				count = stream.readInt();
				// The shared 2048-byte buffer is reused for small chunks, so a returned stream may
				// share storage with the next openChunk call.
				if (count > 2048) data = new byte[count];
				stream.readFully(data, 0, count);
				stream.close();
			}
			catch (Exception e)
			{}
		}
		else
		{
			data = GameCanvas.chunkData[stageFile][localIndex];
			count = data.length;
		}
		// Records the real chunk length; when the shared buffer is used, bytes past this count are
		// stale.
		GameCanvas.bonusCount = count;
		return new DataInputStream(new ByteArrayInputStream(data));
	}

	/* 线性同余伪随机数。 */
	public static int nextRandom(int max)
	{
		// A zero max returns 0 without advancing the seed, which also avoids a division by zero in
		// the modulo below.
		if (max == 0) return 0;
		// Linear congruential step; int overflow wraps mod 2^32 by design. The unsigned shift
		// keeps only the upper 16 bits, which vary more than the low bits, and always gives a
		// non-negative value, so the result lies in 0..max-1 for a positive max.
		GameCanvas.animTick2 = (GameCanvas.animTick2 * 1664525 + 1013904223);
		return (GameCanvas.animTick2 >>> 16) % max;
	}

	public static int randomBetween(int min, int max)
	{
		// Result lies in min..max-1; max itself is never returned. When min equals max the result
		// is min.
		return nextRandom(max - min) + min;
	}

	private static void drawScreen(int screen)
	{
		if (GameCanvas.backBuffer == null)
		{
			final int l = 240;
			final int w = 320;
			GameCanvas.backGraphics = (GameCanvas.backBuffer = Image.createImage(l, w)).getGraphics();
			GameCanvas.encounterTicks = -1;
		}
		// The back buffer is redrawn only when the requested screen differs from the last one
		// drawn. It is created once at 240x320, and the initial -1 forces the first draw.
		if (GameCanvas.encounterTicks != screen)
		{
			GameCanvas.backGraphics.setClip(0, 0, 240, 320);
			switch (screen)
			{
				case 0:
					GameCanvas.backGraphics.setColor(0xff000000);
					GameCanvas.backGraphics.fillRect(0, 0, 240, 320);
					break;
				case 1:
					GameCanvas.backGraphics.setColor(0);
					GameCanvas.backGraphics.fillRect(0, 0, 240, 320);
					break;
				case 4:
					drawSprite(55, GameCanvas.backGraphics, 0, 0, 120, 160);
					break;
				case 3:
					// The splash image is loaded once and kept. If loading fails, the screen is
					// left undrawn and the load is retried on the next change to screen 3.
					if (logoImage == null) try
					{
						final String s = "/bg_splash.png";
						logoImage = Image.createImage(AppMain.openResource("/bg_splash.png"));
					}
					catch (Exception ex)
					{}
					if (logoImage != null) GameCanvas.backGraphics.drawImage(logoImage, 0, 0, 20);
					break;
			}
			// Unknown screen numbers are still recorded, so asking again for the same screen does
			// nothing.
			GameCanvas.encounterTicks = screen;
		}
	}

	private static void flushBuffer()
	{
		if (GameCanvas.backBuffer != null) GameCanvas.graphics.drawImage(GameCanvas.backBuffer, 0, 0, 0);
	}

	private static int bitCount(int n)
	{
		int i = 0;
		int n2 = 1;
		// The mask shifts left until it overflows to zero after bit 31, so all 32 bits are tested,
		// including the sign bit.
		while (n2 != 0)
		{
			if ((n & n2) != 0) ++i;
			n2 <<= 1;
		}
		return i;
	}

	/* Index of the n2-th set bit of n, wrapping around after bit 31. */
	private static int findBitIndex(int n, int n2)
	{
		// A zero n would loop forever, and an n2 below 1 has no meaning, so both return -1.
		if (n != 0 && n2 >= 1)
		{
			int i = 0;
			// The counter wraps back to bit 0 after bit 31, so an n2 larger than the number of set
			// bits keeps cycling. Example: n = 0b1010, n2 = 3 finds bit 1, then bit 3, then wraps
			// to bit 1 again and returns 1.
			while ((n & 1 << i) == 0 || --n2 != 0)
				i = ++i % 32;
			return i;
		}
		return -1;
	}

	private static int scaleTime(int n)
	{
		// Example: 1000 gives 13 and 500 gives 6; integer division truncates toward zero.
		return n * 13 / 1000;
	}

	public static final void setPaused(boolean b)
	{
		// dirty2 is set only when fastMode2 turns from true to false, and it stays set once set.
		GameCanvas.dirty2 |= (GameCanvas.fastMode2 && !b);
		GameCanvas.fastMode2 = b;
	}

	private static void releaseResources()
	{
		Actor.reset();
		evictSprite(75);
		GameCanvas.focusTarget = null;
		clearTargets();
		if (GameCanvas.mode == 3)
		{
			evictSprite(84);
			GameCanvas.gridMap = null;
			GameCanvas.ropeSprite = null;
			evictSprite(65);
			GameCanvas.bannerSprite = null;
			GameCanvas.hasTarget = 0;
			GameCanvas.backGraphics.setClip(0, 0, 240, 320);
		}
		GameCanvas.bitWidths = null;
		GameCanvas.dataG = null;
		GameCanvas.dataH = null;
		GameCanvas.dataI = null;
		GameCanvas.dataJ = null;
		GameCanvas.dataK = null;
		GameCanvas.bitTableIndex = null;
		GameCanvas.dataL = null;
		GameCanvas.dataM = null;
		GameCanvas.dataN = null;
		GameCanvas.dataO = null;
		GameCanvas.dataP = null;
		GameCanvas.dataQ = null;
		GameCanvas.blobs = null;
		GameCanvas.blobB = null;
		GameCanvas.blobA = null;
		GameCanvas.loadOffsets = null;
		GameCanvas.effectSprites = null;
		GameCanvas.menuState = null;
		clearPending();
		GameCanvas.bgMap = null;
		GameCanvas.cacheC = null;
		GameCanvas.bgSprite = null;
		GameCanvas.centerItem = null;
		// When gestureEnd is 9, the cachedSpriteC and ballSprite entries survive the release.
		if (GameCanvas.gestureEnd != 9)
		{
			GameCanvas.cachedSpriteC = null;
			GameCanvas.ballSprite = null;
		}
		GameCanvas.iconMap = null;
		GameCanvas.dogSprite = null;
		if (GameCanvas.lives == 3) GameCanvas.images2[5] = null;
		GameCanvas.lastKey = 0;
	}

	/* 0x100: allow duplicates in the buffer; 0x200: stays buffered after removeKey. */
	public static final void pushKey(int n)
	{
		// Once 20 keys are buffered, further keys are dropped silently.
		if (GameCanvas.keyCount < 20)
		{
			// A zero low byte is never buffered. This is what lets animation frames call
			// pushKey(0) and sprites with event 0 finish without queuing anything.
			if ((n & 0xFF) == 0x0) return;
			// Without the 0x100 bit, a key whose low byte is already buffered is dropped. Only the
			// low byte is compared, so keys that differ just in flag bits count as duplicates.
			if ((n & 0x100) == 0x0 && findKey(n) >= 0) return;
			GameCanvas.keyBuffer2[GameCanvas.keyCount] = n;
			++GameCanvas.keyCount;
		}
	}

	public static final boolean removeKey(int n)
	{
		final int find;
		if ((find = findKey(n)) == -1) return false;
		// An entry carrying 0x200 is reported as found but stays in the buffer, so every later
		// removeKey for it also returns true.
		if ((GameCanvas.keyBuffer2[find] & 0x200) == 0x0)
		{
			int i = find;
			--GameCanvas.keyCount;
			// Shifts the later entries down one slot, keeping the order in which keys were pushed.
			while (i < GameCanvas.keyCount)
			{
				GameCanvas.keyBuffer2[i] = GameCanvas.keyBuffer2[i + 1];
				++i;
			}
		}
		return true;
	}

	private static int findKey(int n)
	{
		n &= 0xFF;
		for (int i = 0; i < GameCanvas.keyCount; ++i)
		{
			if ((GameCanvas.keyBuffer2[i] & 0xFF) == n) return i;
		}
		return -1;
	}

	private static void initSpritePool()
	{
		for (int i = 0; i < 60; ++i)
		{
			GameCanvas.enemies[i] = new Sprite();
		}
		GameCanvas.menuSelection = 0;
	}

	private static void clearSpritePool()
	{
		for (int i = 0; i < 60; ++i)
		{
			GameCanvas.enemies[i].anim = null;
		}
		GameCanvas.menuSelection = 0;
	}

	public static final Sprite createSprite(Sprite2 animation, int palette, int x, int y, int seq, int setFlag, int playMode, boolean visibleOps, boolean flip, int nextSeq, int nextPlayMode, int eventId)
	{
		// The pool holds 60 sprites; when all are in use this returns null.
		if (GameCanvas.menuSelection >= 60) return null;
		final Sprite sprite = GameCanvas.enemies[GameCanvas.menuSelection];
		++GameCanvas.menuSelection;
		sprite.prevX = 0;
		sprite.prevY = 0;
		sprite.boundsX = 0;
		sprite.boundsY = 0;
		sprite.boundsW = 0;
		sprite.boundsH = 0;
		sprite.altEvent = 0;
		sprite.state = 0;
		sprite.flags = 0;
		final Sprite2 animation2 = animation;
		final Sprite sprite3;
		// sprite is never null here, so this branch always runs.
		final Sprite sprite2 = (sprite3 = sprite) != null ? sprite3 : null;
		if (sprite2 != null)
		{
			sprite2.anim = animation2;
			sprite2.palette = (byte)palette;
			sprite2.x = (short)x;
			sprite2.y = (short)y;
			final int n = seq;
			setSpriteSeq(sprite2, n, 0);
			sprite2.offsetX = (byte)setFlag;
			sprite2.playMode = (byte)playMode;
			sprite2.flags |= (visibleOps ? 1 : 0);
			sprite2.flags |= (flip ? 2 : 0);
			// New sprites start visible (flag 64). Every other flag is cleared above.
			sprite2.flags |= 64;
			sprite2.nextSeq = (byte)nextSeq;
			sprite2.nextMode = (byte)nextPlayMode;
			sprite2.event = (short)eventId;
		}
		return sprite;
	}

	public static final Sprite createSprite(Sprite2 animation, int n, int n2, int n3, int n4, int n5, int n6, boolean b)
	{
		return createSprite(animation, n, n2, n3, n4, n5, n6, b, false, -1, -1, 0);
	}

	private static void resetSprite(Sprite sprite, int seq, int playMode)
	{
		Sprite sprite2;
		final Sprite sprite3 = sprite;
		if ((sprite2 = sprite) == null) return;
		final int n = seq;
		final int n2 = 0;
		setSpriteSeq(sprite2, n, n2);
		sprite2.playMode = (byte)playMode;
		sprite2.nextSeq = -1;
		sprite2.nextMode = 0;
		sprite2.event = 0;
	}

	private static boolean trySetSeq(Sprite sprite, int seq)
	{
		if (sprite == null) return false;
		final Sprite sprite2 = sprite;
		if (sprite2.seq != seq && sprite2.playMode == 2)
		{
			setSpriteSeq(sprite2, seq, 0);
			sprite2.nextSeq = -1;
			sprite2.nextMode = 0;
			sprite2.event = 0;
			return true;
		}
		return false;
	}

	private static void setSpriteVisible(Sprite sprite, boolean b)
	{
		if (sprite == null) return;
		if (b)
		{
			final Sprite sprite2;
			(sprite2 = sprite).flags |= 64;
		}
		else
		{
			final Sprite sprite3;
			(sprite3 = sprite).flags &= -65;
		}
		final Sprite sprite4;
		(sprite4 = sprite).flags |= 32;
	}

	private static void setSpriteEvent(Sprite sprite, int event)
	{
		if (sprite == null) return;
		sprite.event = (short)event;
	}

	private static void setSpriteNext(Sprite sprite, int nextSeq, int nextPlayMode)
	{
		if (sprite == null) return;
		sprite.nextSeq = (byte)nextSeq;
		sprite.nextMode = (byte)nextPlayMode;
	}

	private static void setSpriteAltEvent(Sprite sprite, int altEvent)
	{
		if (sprite == null) return;
		sprite.altEvent = (short)altEvent;
	}

	private static void configureSprite(Sprite sprite, int seq, int playMode, boolean b, int nextSeq, int nextPlayMode, int n)
	{
		if (sprite == null) return;
		final Sprite sprite2 = sprite;
		final int n2 = seq;
		final int n3 = 0;
		setSpriteSeq(sprite2, n2, n3);
		sprite2.playMode = (byte)playMode;
		sprite2.flags |= 1;
		sprite2.nextSeq = (byte)nextSeq;
		sprite2.nextMode = (byte)nextPlayMode;
		sprite2.event = 0;
		sprite2.flags &= -5;
	}

	private static void setSpriteSeq(Sprite sprite, int seq, int frame)
	{
		if (sprite == null) return;
		sprite.seq = (byte)seq;
		sprite.frame = (byte)frame;
		sprite.frameTimer = 0;
		if (sprite.anim != null)
		{
			sprite.frameTimer = (byte)sprite.anim.getPalette(seq, frame);
		}
		final Sprite sprite2;
		(sprite2 = sprite).flags |= 32;
	}

	private static void markSpriteDead(Sprite sprite)
	{
		if (sprite == null) return;
		final Sprite sprite2;
		(sprite2 = sprite).flags |= 8;
	}

	private static void markSpriteDone(Sprite sprite)
	{
		if (sprite == null) return;
		final Sprite sprite2;
		(sprite2 = sprite).flags |= 4;
	}

	private static void setSpritePos(Sprite sprite, int x, int y)
	{
		if (sprite == null) return;
		sprite.x = (short)x;
		sprite.y = (short)y;
	}

	/*
	 * Advances one animation tick. Flag bits: 4 = finished, 8 = dead,
	 * 0x10 = ready for removal, 0x20 = needs redraw.
	 */
	private static void updateSprite(Sprite sprite)
	{
		if (sprite == null) return;
		final Sprite sprite2;
		// A finished sprite (flag 4) is frozen; nothing advances it.
		if (((sprite2 = sprite).flags & 4) != 0)
		{
		}
		else
		{
			boolean b = false;
			final Sprite sprite3;
			// A dead sprite is flagged 0x10 on this tick so that removeDeadSprites drops it on the
			// next pass.
			if (((sprite3 = sprite2).flags & 8) != 0)
			{
				b = true;
			}
			if (b)
			{
				final Sprite sprite4;
				(sprite4 = sprite2).flags |= 16;
			}
			final Sprite sprite5;
			final Sprite2 anim = (sprite5 = sprite2).anim;
			if (anim == null || b)
			{
			}
			else
			{
				for (int n = 1; n > 0; --n)
				{
					final Sprite sprite6;
					(sprite6 = sprite2).frameTimer = (byte)(sprite6.frameTimer - 1);
					final Sprite sprite7;
					if (!((sprite7 = sprite2).frameTimer <= 0))
					{
						continue;
					}
					int frame = sprite2.frame + 1;
					final byte seq = sprite2.seq;
					final int frameCount = anim.getFrameCount(seq);
					final Sprite sprite8;
					(sprite8 = sprite2).flags |= 32;
					// End of sequence. Mode 1 chains to nextSeq once, or dies and fires its event.
					// Mode 2 loops and fires its event on every wrap. Mode 3 holds the last frame
					// and marks itself finished.
					if (frame >= frameCount)
					{
						switch (sprite2.playMode)
						{
							case 1:
								if (sprite2.nextSeq != -1)
								{
									frame = 0;
									final byte seq2;
									sprite7.seq = (seq2 = sprite7.nextSeq);
									sprite7.playMode = sprite7.nextMode;
									sprite7.nextSeq = -1;
									sprite7.frameTimer = (byte) anim.getPalette(seq2, 0);
									break;
								}
								sprite7.flags |= 8;
								pushKey(sprite7.event);
								break;
							case 2:
								frame = 0;
								sprite7.frameTimer = (byte) anim.getPalette(seq, 0);
								pushKey(sprite7.event);
								break;
							case 3:
								frame = frameCount - 1;
								sprite7.frameTimer = (byte) anim.getPalette(seq, frame);
								sprite7.flags |= 4;
								pushKey(sprite7.event);
								break;
						}
						sprite7.frame = (byte)frame;
					}
					else
					{
						int frameFlags;
						// Frame entries are 5 bytes each, and byte 4 holds flags: 0x10 fires
						// altEvent and 0x20 calls pushKey(0), which is always dropped.
						if (((frameFlags = anim.frameData[(anim.seqStart[seq] + frame) * 5 + 4]) & 0x10) != 0x0) pushKey(sprite2.altEvent);
						if ((frameFlags & 0x20) != 0x0) pushKey(0);
						sprite2.frame = (byte)frame;
						sprite2.frameTimer = (byte) anim.getPalette(seq, frame);
					}
				}
			}
		}
	}

	private static void removeDeadSprites()
	{
		int n = -1;
		int i = 0;
		// i is not advanced after a removal, so the sprite swapped into slot i is checked next.
		// Swapped-out sprites keep their Sprite objects but lose their anim, ready for reuse by
		// createSprite.
		while (i < GameCanvas.menuSelection)
		{
			if ((GameCanvas.enemies[i].flags & 0x10) != 0x0)
			{
				n = i;
				if (GameCanvas.menuSelection > 0)
				{
					// swap the removed sprite to the end of the active range
					--GameCanvas.menuSelection;
					final Sprite sprite = GameCanvas.enemies[n];
					GameCanvas.enemies[n] = GameCanvas.enemies[GameCanvas.menuSelection];
					GameCanvas.enemies[GameCanvas.menuSelection] = sprite;
					GameCanvas.enemies[GameCanvas.menuSelection].anim = null;
				}
				continue;
			}
			++i;
		}
		// Updates only the sprites still active after the compaction above.
		for (int j = 0; j < GameCanvas.menuSelection; ++j)
		{
			updateSprite(GameCanvas.enemies[j]);
		}
	}

	private static void flushSprites(int n)
	{
		for (int i = 0; i < GameCanvas.menuSelection; ++i)
		{
			final Sprite sprite = GameCanvas.enemies[i];
			if (n == -1 || n == sprite.offsetX)
			{
				short boundsW = 0;
				if ((sprite.flags & 1) != 0x0 && (boundsW = sprite.boundsW) > 0)
				{
					final short boundsX = sprite.boundsX;
					final short boundsY = sprite.boundsY;
					byte b = 0;
					// A visible sprite that has been drawn invalidates its old bounds when it has
					// moved, changed frame (0x20), or died.
					if (((sprite.flags & 0x20) != 0x0 || sprite.y != sprite.prevY || sprite.x != sprite.prevX || (sprite.flags & 0x8) != 0x0) && boundsW > 0) b = 1;
					if (b != 0) invalidateRegion(boundsX, boundsY, boundsW, sprite.boundsH, (sprite.flags & 0x2) != 0x0);
				}
				final Sprite sprite2 = sprite;
				// The redraw flag is cleared even for sprites that were not invalidated.
				sprite2.flags &= -33;
			}
		}
	}

	private static void updateSpriteBounds(int n, boolean b)
	{
		if (b)
		{
			clipToPlayfield();
		}
		for (int i = 0; i < GameCanvas.menuSelection; ++i)
		{
			final Sprite sprite;
			if ((sprite = GameCanvas.enemies[i]).offsetX == n)
			{
				final Sprite2 anim;
				if ((anim = sprite.anim) != null && (sprite.flags & 8) == 0x0 && (sprite.flags & 64) != 0x0)
				{
					final byte palette = sprite.palette;
					final int previousPalette = anim.getOffsetY();
					anim.setFlags(palette);
					anim.draw(GameCanvas.graphics, sprite.seq, sprite.frame, sprite.x, sprite.y, 0, 0, 0);
					// The animation's palette is shared between sprites, so it is restored after
					// drawing with this sprite's palette.
					if (palette != previousPalette) anim.setFlags(previousPalette);
					sprite.prevX = sprite.x;
					sprite.prevY = sprite.y;
					anim.computeBounds(dirKeys, sprite.seq, sprite.frame, 0, 0, 0, 0, 0);
					// Bounds from computeBounds come back in 8.8 fixed point. The >> 8 converts
					// them to pixels; for example, 0x0A00 gives 10.
					sprite.boundsX = (short)(sprite.x + (GameCanvas.dirKeys[0] >> 8));
					sprite.boundsY = (short)(sprite.y + (GameCanvas.dirKeys[1] >> 8));
					sprite.boundsW = (short)(GameCanvas.dirKeys[2] - GameCanvas.dirKeys[0] >> 8);
					sprite.boundsH = (short)(GameCanvas.dirKeys[3] - GameCanvas.dirKeys[1] >> 8);
				}
				else
				{
					sprite.boundsX = 0;
					sprite.boundsY = 0;
					sprite.boundsW = 0;
					sprite.boundsH = 0;
				}
			}
		}
	}

	private static void updateAllLayers()
	{
		int n = 4;
		// Layers are drawn from 3 down to 0, so layer 0 is painted last and ends up on top.
		while (n > 0)
		{
			updateSpriteBounds(--n, true);
		}
	}

	public static final void initScenes()
	{
		for (int i = 0; i < 5; ++i)
		{
			if (GameCanvas.lanes[i] == null)
			{
				GameCanvas.lanes[i] = new Lane();
				GameCanvas.lanes[i].actors = new Actor[180];
			}
		}
		resetScenes();
		if (GameCanvas.mode != 3 && GameCanvas.lives != 3) GameCanvas.focusTarget = loadSprite(75, GameCanvas.health, true);
	}

	public static final void resetScenes()
	{
		for (int i = 0; i < 5; ++i)
		{
			clearScene(i, true);
		}
		for (int j = 0; j < 3; ++j)
		{
			GameCanvas.creditsUnits[j] = null;
		}
		GameCanvas.activeCount = 0;
	}

	private static int findFreeScene()
	{
		for (int i = 0; i < 5; ++i)
		{
			if (GameCanvas.lanes[i].count == 0) return i;
		}
		return -1;
	}

	private static void clearScene(int n, boolean b)
	{
		final Lane lane = GameCanvas.lanes[n];
		// activeCount must be reduced before count is zeroed below, or the total goes out of step.
		GameCanvas.activeCount -= lane.count;
		if (lane.active)
		{
			++GameCanvas.releaseCount;
			if (b)
			{
				markSpriteDead(lane.lead);
			}
			else
			{
				resetSprite(lane.lead, 5, 1);
				// In mode 1 the lead of a lane cleared without killing it is kept, indexed by lane
				// number. Only indices 0 to 2 fit in creditsUnits.
				if (GameCanvas.mode == 1) GameCanvas.creditsUnits[n] = lane.lead;
			}
		}
		lane.active = false;
		for (int i = 0; i < 180; ++i)
		{
			lane.actors[i] = null;
		}
		lane.count = 0;
		lane.cursor = 0;
		lane.anchor = null;
		lane.slotX = 0;
		lane.slotY = 0;
		lane.slotW = 0;
		lane.slotH = 0;
		lane.tag = 0;
		lane.anchorX = 0;
		lane.anchorY = 0;
		lane.startIndex = 0;
		lane.lead = null;
		lane.endIndex = 0;
		lane.locked = false;
		lane.hidden = false;
		lane.rowHeight = 0;
		lane.velocity = 0;
		lane.phase = 0;
		lane.step = 0;
		lane.timer = 0;
		lane.delay = 0;
		lane.speed = 0;
		lane.target = 0;
		lane.gap = 0;
	}

}
