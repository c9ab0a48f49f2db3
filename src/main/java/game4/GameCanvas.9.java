package game4;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	public static AppMain engine;

	public static Thread gameThread;

	private static int[] pixelBuffer;

	private static int[] indexBuffer;

	private static byte[][][] chunkData;

	private static int cameraY;

	private static int menuY;

	private static int phase;

	private static int column;

	public static int mode;

	private static int levelFlags;

	private static int lastChunkId;

	public static int currentLevel;

	public static int score;

	private static boolean running2;

	public static int healthValue;

	private static int countdown;

	private static int moveSpeed;

	public static int cameraX;

	public static int midLimit;

	public static int highLimit;

	public static int downKey;

	private static int lowLimit;

	static Lane[] lanes = new Lane[5];

	public static int cursor;

	private static int[] waveX = new int[50];

	private static int[] waveY = new int[50];

	private static int[] waveSpeedX = new int[50];

	private static int[] waveSpeedY = new int[50];

	private static int[] waveLife = new int[50];

	private static int[] damageList = new int[50];

	private static int activeCount2;

	private static int[] sidePositions = new int[2];

	private static int[] sideTimers = new int[2];

	private static int[] sideValues = new int[2];

	private static short[] curveStartX = new short[11];

	private static short[] curveStartY = new short[11];

	private static short[][] curvePointX = new short[11][15];

	private static short[][] curvePointY = new short[11][15];

	private static short[][] curvePointZ = new short[11][15];

	private static int activeCurve;

	private static int channelPlaying;

	private static byte[] dataBytes = new byte[20];

	private static int dataCount;

	private static int dataLimit;

	static int[] stats = new int[10];

	private static Image scratchImage;

	private static int[] scratchPixels;

	private static Image[] images = new Image[18];

	private static Sprite2 panelF;

	private static Sprite2 pendingImage;

	private static Sprite activeWidget;

	private static int menuPage;

	private static int startMode;

	private static int roundTime;

	private static int gaugeLevel;

	private static int hitCount;

	private static int selectedIndex;

	private static int nextEventTime;

	private static int meterValue;

	private static int[] pathXs = new int[16];

	private static int[] pathYs = new int[16];

	private static int[] groupSizes = new int[3];

	private static byte[][] groupKinds = new byte[3][12];

	private static short[][] groupX = new short[3][12];

	private static short[][] groupY = new short[3][12];

	private static byte[][] groupSpeed = new byte[3][12];

	private static byte[][] groupDelay = new byte[3][12];

	private static byte[][] groupFlags = new byte[3][12];

	private static int[] phaseTimes = new int[3];

	private static int[] bonusRates = new int[3];

	private static int spawnMin;

	private static int spawnLimit;

	private static int spawnInterval;

	private static int altCount;

	private static int[] altXs = new int[3];

	private static int[] altYs = new int[3];

	private static int[] altDelays = new int[3];

	private static int activeAlt;

	private static int columnCount;

	private static int scoreStep;

	private static int scoreMin;

	private static int scoreMax;

	private static int helpTimer;

	private static int helpSpeed;

	private static boolean creditsSkip;

	private static int bgImageId;

	private static int fgImageId;

	private static int animCount;

	private static byte[] bitWidths;

	private static byte[] frames;

	private static byte[] widths;

	private static byte[] heights;

	private static byte[] yMaxs;

	private static byte[] xMaxs;

	private static int[] bitTableIndex;

	private static byte[] flips;

	private static byte[] disablePosLeds;

	private static byte[] disableNegLeds;

	private static byte[] disableForelegs;

	private static byte[] disableMiddlelegs;

	private static byte[] disableLeglefts;

	private static byte[][] takeOffsets;

	private static byte[][] leftOffsetsY;

	private static byte[][] leftOffsetsX;

	private static int stageIndex;

	public static int frameWrap;

	private static int animTick;

	private static int currentAnim;

	private static int animFrame;

	private static int[] loadOffsets;

	private static Sprite[] effectSprites;

	private static int visibleRows;

	private static int scrollStep;

	private static int scrollOffset;

	private static byte[] menuState;

	private static byte[] slotStates = new byte[4];

	private static byte[] stepCounts = new byte[16];

	private static byte[][] stepKinds = new byte[16][12];

	private static byte[][] stepTimes = new byte[16][12];

	private static byte[] sequence = new byte[48];

	private static int slotCount;

	private static int stepGroupCount;

	private static int sequenceLength;

	private static int sequencePos;

	private static int fallSpeed;

	private static int columnWidth;

	private static int halfSpan;

	private static int spawnDelay;

	private static int spawnDelayMin;

	private static int activeColumn;

	private static int[] columnXs = new int[7];

	private static int[] rowYs = new int[7];

	private static int eventCount;

	private static int eventIndex;

	private static int lastEventTime;

	private static byte[] eventKinds = new byte[20];

	private static short[] eventX = new short[20];

	private static short[] eventY = new short[20];

	private static byte[] eventFlags = new byte[20];

	/**
	 * This reads the curve tables from chunk 92. The stored count must not exceed 11, since the
	 * arrays hold 11 tables. A read error is swallowed, and the playback state below is reset
	 * regardless.
	 */
	private static void loadTables() {
		try {
			DataInputStream in = openChunk(92);
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				in.readInt();
				GameCanvas.curveStartX[i] = in.readShort();
				GameCanvas.curveStartY[i] = in.readShort();
				// the last table holds 15 points, all others 11
				int entries = (i == count - 1) ? 15 : 11;
				for (int j = 0; j < entries; j++) {
					GameCanvas.curvePointX[i][j] = in.readShort();
					GameCanvas.curvePointY[i][j] = in.readShort();
					GameCanvas.curvePointZ[i][j] = in.readShort();
				}
			}
		} catch (Exception exception) {
		}
		channelPlaying = -1;
		GameCanvas.activeCurve = -1;
		GameCanvas.dataCount = 0;
	}
	private static void loadLevel(int chunkId) {
		try {
			DataInputStream in = openChunk(chunkId);
			// The level and score counters are reset before the header is read, so the header may
			// override them.
			GameCanvas.currentLevel = 0;
			GameCanvas.score = 1;
			loadHeader(in);
			Actor.reset();
			GameCanvas.phase = 0;
			switch (mode) {
			case 0:
				Actor.loadData(in);
				break;
			case 1:
				DataInputStream in_60_ = in;
				try {
					helpTimer = in_60_.readInt();
					helpSpeed = in_60_.readByte();
					bonusRates[0] = 100;
					bonusRates[1] = in_60_.readByte();
					bonusRates[2] = in_60_.readByte();
					startMode = in_60_.readByte();
					for (int i = 0; i < 3; i++)
						phaseTimes[i] = scaleTime(in_60_.readInt());
					in_60_.readByte();
					spawnMin = in_60_.readByte();
					spawnLimit = in_60_.readByte();
					spawnInterval = scaleTime(in_60_.readInt());
					scoreStep = in_60_.readByte();
					scoreMin = in_60_.readByte();
					scoreMax = in_60_.readByte();
					menuPage = in_60_.readInt();
					// coordinates are stored per mille of the 240x320 screen
					for (int i = 0; i < menuPage; i++) {
						pathXs[i] = (in_60_.readShort() * 240 / 1000);
						pathYs[i] = (in_60_.readShort() * 320 / 1000);
					}
					for (int i = 0; i < 3; i++) {
						// Each group holds at most 12 entries and there are at most 3 alternates.
						// Larger counts overflow, and the catch leaves the mode only partly set
						// up.
						groupSizes[i] = in_60_.readInt();
						for (int j = 0; j < groupSizes[i]; j++) {
							groupKinds[i][j] = in_60_.readByte();
							groupX[i][j] = in_60_.readShort();
							groupY[i][j] = in_60_.readShort();
							groupSpeed[i][j] = in_60_.readByte();
							groupDelay[i][j] = in_60_.readByte();
							groupFlags[i][j] = in_60_.readByte();
						}
					}
					altCount = in_60_.readInt();
					for (int i = 0; i < altCount; i++) {
						altXs[i] = (in_60_.readShort() * 240 / 1000);
						altYs[i] = (in_60_.readShort() * 320 / 1000);
					}
					loadAnimations(in_60_);
					roundTime = 0;
					gaugeLevel = 100;
					meterValue = 100;
					hitCount = 0;
					selectedIndex = -1;
					nextSequence();
					nextEventTime += scaleTime(3500);
					activeAlt = -1;
					for (int i = 0; i < altCount; i++)
						altDelays[i] = 8;
					creditsSkip = false;
					// The background and foreground images are chosen from the help sprite id. Any
					// id other than 85 or 86 uses the default pair.
					if (helpTimer == 85) {
						bgImageId = 20;
						fgImageId = 18;
					} else if (helpTimer == 86) {
						bgImageId = 27;
						fgImageId = 19;
					} else {
						bgImageId = 15;
						fgImageId = 21;
					}
				} catch (Exception exception) {
				}
				break;
			case 2:
				DataInputStream in_61_ = in;
				try {
					byte warmupSteps = in_61_.readByte();
					animCount = in_61_.readInt();
					// The per-animation tables hold 20 entries, so animCount must be at most 20.
					// takeOffsets rows take their length from the data.
					bitWidths = new byte[20];
					frames = new byte[20];
					widths = new byte[20];
					heights = new byte[20];
					yMaxs = new byte[20];
					xMaxs = new byte[20];
					bitTableIndex = new int[20];
					flips = new byte[20];
					disablePosLeds = new byte[20];
					disableNegLeds = new byte[20];
					disableForelegs = new byte[20];
					disableMiddlelegs = new byte[20];
					disableLeglefts = new byte[20];
					takeOffsets = new byte[20][];
					leftOffsetsX = new byte[20][6];
					leftOffsetsY = new byte[20][4];
					for (int i = 0; i < animCount; i++) {
						bitWidths[i] = in_61_.readByte();
						frames[i] = in_61_.readByte();
						widths[i] = in_61_.readByte();
						heights[i] = in_61_.readByte();
						yMaxs[i] = (byte) scaleTime(in_61_.readInt());
						xMaxs[i] = (byte) scaleTime(in_61_.readInt());
						bitTableIndex[i] = in_61_.readInt();
						flips[i] = in_61_.readByte();
						disablePosLeds[i] = in_61_.readByte();
						disableNegLeds[i] = in_61_.readByte();
						disableForelegs[i] = in_61_.readByte();
						disableMiddlelegs[i] = in_61_.readByte();
						disableLeglefts[i] = in_61_.readByte();
						int length = in_61_.readInt();
						takeOffsets[i] = new byte[length];
						for (int j = 0; j < length; j++)
							takeOffsets[i][j] = in_61_.readByte();
						leftOffsetsY[i][0] = in_61_.readByte();
						leftOffsetsY[i][1] = in_61_.readByte();
						leftOffsetsY[i][2] = in_61_.readByte();
						leftOffsetsY[i][3] = in_61_.readByte();
						leftOffsetsX[i][0] = in_61_.readByte();
						leftOffsetsX[i][1] = in_61_.readByte();
						leftOffsetsX[i][2] = in_61_.readByte();
						leftOffsetsX[i][3] = in_61_.readByte();
						leftOffsetsX[i][4] = in_61_.readByte();
						leftOffsetsX[i][5] = in_61_.readByte();
					}
					currentAnim = 0;
					animFrame = 0;
					animTick = 0;
					frameWrap = 0;
					spawnSprite(42, 0, 0, 0, 8388864, 111, 17);
					// A centre sprite is placed at 0, then pairs are placed at +i and -i for i
					// from 1 to 5, giving 11 in total.
					for (int i = 1; i <= 5; i++) {
						spawnSprite(42, 0, i, 0, 8388864, 0, 0);
						spawnSprite(42, 0, -i, 0, 8388864, 0, 0);
					}
					stageIndex = 0;
					loadStage(0);
					// The world is advanced warmupSteps times before play starts. A zero or
					// negative count gives no warm-up.
					for (int i = 0; i < warmupSteps; i++)
						updateWorld();
					int spriteId = 70;
					Sprite2 menuSprite = loadSpriteCached(spriteId, true, 0);
					loadOffsets = new int[11];
					buildRowPattern();
					effectSprites = new Sprite[11];
					menuState = new byte[11];
					// effectSprites is filled from index 10 down to 0 using the offsets that
					// buildRowPattern wrote into loadOffsets.
					for (int i = 10; i >= 0; i--) {
						effectSprites[i] = createSprite(menuSprite, 0, 150, 296, loadOffsets[i], 2, 2, true);
						setSpriteVisible(effectSprites[i], false);
						menuState[i] = 0;
					}
					visibleRows = 13;
					// This divides by frames[0] because currentAnim was set to 0 above, so a zero
					// frame count there throws and the rest of the case is skipped. With frames =
					// 3 the step is 11 / 3 + 1 = 4.
					scrollStep = 11 / frames[currentAnim] + 1;
					scrollOffset = -scrollStep;
					phase = 3;
					int width = 240;
					int height = 18;
					// The scratch image and pixel buffer exist only while renderSprite runs. They
					// are released right after to free memory.
					scratchImage = Image.createImage(width, height);
					scratchPixels = new int[width * height];
					images[5] = renderSprite(4108, 1, 0);
					scratchImage = null;
					scratchPixels = null;
				} catch (Exception exception) {
				}
				break;
			case 3:
				loadLevelData(in);
				break;
			case 4:
				DataInputStream in_62_ = in;
				try {
					menuPage = in_62_.readInt();
					for (int i = 0; i < menuPage; i++) {
						pathXs[i] = (in_62_.readShort() * 240 / 1000);
						pathYs[i] = (in_62_.readShort() * 320 / 1000);
					}
					stepGroupCount = in_62_.readInt();
					for (int i = 0; i < stepGroupCount; i++) {
						// The step count is narrowed to a byte. Each group holds at most 12 steps,
						// and there are at most 16 groups.
						stepCounts[i] = (byte) in_62_.readInt();
						for (int j = 0; j < stepCounts[i]; j++) {
							stepKinds[i][j] = in_62_.readByte();
							stepTimes[i][j] = (byte) scaleTime(in_62_
									.readShort());
						}
					}
					slotCount = in_62_.readByte();
					// countdown and healthValue start with the same value.
					countdown = healthValue = in_62_.readByte();
					sequenceLength = in_62_.readInt();
					for (int i = 0; i < sequenceLength; i++)
						sequence[i] = in_62_.readByte();
				} catch (Exception exception) {
				}
				// This sprite load and the slot reset run even when the read above failed, so the
				// panel is always set up in mode 4.
				int spriteId = 73;
				panelF = loadSpriteCached(spriteId, true, 0);
				for (int i = 0; i < slotCount; i++)
					slotStates[i] = -1;
				sequencePos = 0;
				formatScore(countdown);
				break;
			case 5:
				DataInputStream in_63_ = in;
				try {
					loadAnimations(in_63_);
					int count = in_63_.readInt();
					for (int i = 0; i < count; i++)
						rowYs[i] = in_63_.readShort() * 320 / 1000 << 16;
					countdown = healthValue = in_63_.readInt();
					// The speed is converted to 16.16 and divided by 13.
					fallSpeed = (in_63_.readInt() << 16) / 13;
					columnWidth = in_63_.readInt() << 16;
					spawnDelay = scaleTime(in_63_.readInt());
					spawnDelayMin = scaleTime(in_63_.readInt());
					// columnCount is not read here, so it must already be set. The columns are
					// centred on 7864320, which is 120 << 16, the middle of the 240-pixel width.
					// With 3 columns of width 40 the centres fall at 80, 120 and 160.
					halfSpan = columnCount * columnWidth >> 1;
					for (int i = 0; i < columnCount; i++)
						columnXs[i] = 7864320 + i * columnWidth - halfSpan + (columnWidth >> 1);
					formatScore(countdown);
					activeColumn = -1;
				} catch (Exception exception) {
				}
				break;
			case 6:
				DataInputStream in_64_ = in;
				try {
					loadAnimations(in_64_);
					lastEventTime = 0;
					eventCount = in_64_.readInt();
					for (int i = 0; i < eventCount; i++) {
						eventKinds[i] = in_64_.readByte();
						// One is added to each event time after scaling, so no event falls at time
						// zero. lastEventTime ends as the largest time.
						eventX[i] = (short) (scaleTime(in_64_.readInt()) + 1);
						if (eventX[i] > lastEventTime)
							lastEventTime = eventX[i];
						// The event x position is per mille of the 240-pixel width.
						eventY[i] = (short) (in_64_.readShort() * 240 / 1000);
						eventFlags[i] = in_64_.readByte();
					}
					spawnLimit = in_64_.readByte();
					countdown = healthValue = in_64_.readByte();
					eventIndex = 0;
					meterValue = 100;
					formatScore(countdown);
				} catch (Exception exception) {
				}
				break;
			default:
				break;
			}
			if ((levelFlags & 1) != 0)
				Actor.prepare(true, true);
			// This trailing block is read after every mode's section, so each mode case must
			// consume exactly its own fields, or these bytes will be read from the wrong offset.
			dataCount = in.readInt();
			dataLimit = dataCount;
			// The bytes are stored in reverse, so the first byte read lands in dataBytes[dataLimit
			// - 1]. A count above 20 overflows the array, and the outer catch then skips the rest
			// of the setup.
			for (int i = dataLimit; i-- > 0;)
				dataBytes[i] = in.readByte();
			Actor.start();
			DataInputStream in_65_ = in;
			activeCount2 = 0;
			try {
				int count;
				// The group count is capped at 50, and entries are added only while activeCount2
				// is under 50. Repeats beyond that are still looped through but dropped, and
				// unused fields are never read past.
				if ((count = in_65_.readInt()) >= 50)
					count = 50;
				while (count-- > 0) {
					int y = in_65_.readInt();
					int repeats = in_65_.readInt();
					int speedX = in_65_.readInt();
					int speedY = in_65_.readInt();
					int life = in_65_.readInt();
					int damage = in_65_.readInt();
					int x = in_65_.readInt();
					// Each group expands into `repeats` identical entries. A zero or negative
					// repeat count adds none.
					while (repeats-- > 0) {
						if (activeCount2 < 50) {
							waveX[activeCount2] = x;
							waveY[activeCount2] = y;
							waveSpeedX[activeCount2] = speedX;
							waveSpeedY[activeCount2] = speedY;
							waveLife[activeCount2] = life;
							damageList[activeCount2] = damage;
							activeCount2++;
						}
					}
				}
			} catch (Exception exception) {
			}
			updateKeyStates();
			if (mode == 1) {
				// The help sprite image is loaded only once and then reused. A new widget is still
				// created on every load.
				if (pendingImage == null) {
					int spriteId = helpTimer;
					int x = helpSpeed;
					pendingImage = loadSprite(spriteId, x, true);
				}
				activeWidget = createSprite(pendingImage, helpSpeed, 120, 160, 0, 3, 2,
						false);
			}
			// stats[0] is a value in whole units; the thresholds below are 16.16 fixed point
			// between it and 268. For example, stats[0] = 68 gives a span of 200, so cameraX = 68
			// + 50 = 118, midLimit = 168, highLimit = 218 and downKey = 248, each shifted left by
			// 16.
			GameCanvas.moveSpeed = 268 - stats[0] << 16;
			GameCanvas.cameraX = (stats[0] << 16) + GameCanvas.moveSpeed * 25 / 100;
			GameCanvas.midLimit = (stats[0] << 16) + GameCanvas.moveSpeed * 50 / 100;
			GameCanvas.highLimit = (stats[0] << 16) + GameCanvas.moveSpeed * 75 / 100;
			GameCanvas.downKey = (stats[0] << 16) + GameCanvas.moveSpeed * 90 / 100;
			GameCanvas.lowLimit = stats[0] << 16;
		} catch (Exception exception) {
		}
	}
	public final static void reloadLevel() {
		loadChunk(23);
		// Only modes 0 and 3 have their data reread here. Chunk 23 is loaded for this reload and
		// then released.
		try {
			DataInputStream in = openChunk(lastChunkId);
			loadHeader(in);
			if (mode == 0)
				Actor.loadData(in);
			else if (mode == 3)
				loadLevelData(in);
		} catch (Exception exception) {
		}
		chunkData[23] = null;
	}

}
