package game3;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameState extends Canvas implements SellaNia.TextPainter, Runnable {

	public static Random random = new Random();
	public static int screenTop = 24;
	public static int viewWidth = 240;
	public static int viewHeight = 320 - (GameState.screenTop << 1);
	public static int smallMargin = 12;
	public static int centerX = 120;
	private static long delayMillis = 600L;
	public static long lastTime = 0L;
	public static byte[] stringTable;
	public static byte[] auxData;
	public static byte[] extraData;
	public static byte[] cacheData;
	public static Sprite[] sprites;
	public static boolean[] flags;
	public static int[] stateInfo;
	static Actor currentActor;
	public static int screenMode = 0;
	public static Sprite mainSprite;
	public static int scrollX = 0;
	public static int scrollY = 0;
	public static int viewX = 0;
	public static int viewY = 0;
	public static Actor followActor = null;

	// The visible area needs clipping when it does not cover the whole 240x320 screen
	public static boolean needsClip = GameState.screenTop > 0 || GameState.viewWidth != 240
			|| GameState.viewHeight != 320;

	public static Image worldBuffer = null;
	public static boolean worldDirty;
	public static byte[] tileInfo;
	public static byte[] levelTable;
	private static int levelMap;
	private static int levelTheme;
	private static byte[][] maps;
	static int themeOffset;
	private static byte[] currentMap = null;
	static int mapWidth = -1;
	static int mapHeight = -1;
	static int mapExtentX;
	static int mapExtentY;
	private static int[] isoAxisX = {128, 128};
	private static int[] isoAxisY = {-128, 128};
	private static byte[] usedTiles;
	public static Sprite tileSprite = null;
	static byte[] groundFrames;
	static byte[] objectFrames;
	static byte[] objectSheets;
	static byte[] objectOffsets;
	static byte[] tileShift;
	private static int worldX = 0;
	private static int worldY = 0;
	private static int lastWorldX = -10000;
	private static int lastWorldY = -10000;
	private static int[] cornerTopLeft;
	private static int[] cornerTopRight;
	private static int[] cornerBottomRight;
	private static int[] cornerBottomLeft;
	private static int[] rowLeft;
	private static int[] rowRight;
	private static int clipX;
	private static int clipY;
	private static int clipW;
	private static int clipH;
	static int actorOffsetX;
	static int actorOffsetY;
	private static int[] levelOrigins;
	static int groupCount;
	static short[] groupIds;
	static byte[] groupSizes;
	static boolean[] entityActive;
	static byte[] entityFlags;
	static Actor[] entityActors;
	static Actor[] entitySlots;
	static int groupSize;
	static int groupStart;
	static boolean groupVisited;
	static boolean forceVisited;
	static Actor lockedActor;
	static short[] visitedGroups;
	public static Actor[] actors;
	public static int[] actorSlots;
	public static int[] drawOrder;
	public static int inputDir;
	public static int autoScroll;
	public static int checkEdges;
	public static int cameraMoving;
	public static int scrollStepX;
	public static int scrollStepY;
	private static int edgeMode;
	public static int selection;
	static boolean forceCamera;
	public static Graphics screenGraphics;
	public static Sprite font;
	public static int levelIndex;
	public static int colorPanel;
	public static int colorPanelDark;
	public static int colorLight;
	public static int colorMid;
	public static int colorBase;
	public static int colorDark;
	public static int colorHighlight;
	public static int colorShade;
	public static int colorBorder;
	public static int colorButton;
	public static int colorButtonDark;
	public static int colorFrame;
	public static int colorFrameLight;
	public static int colorFrameMid;
	public static int colorFrameDark;
	public static int colorWhite;
	public static int colorGold;
	public static int colorOrange;
	public static int colorRed;
	public static int colorHud;
	private static byte[] resourceIndex;
	private static InputStream dataStream;

	private static void drawCard(int cx, int cy, int cw, int ch,
			int r, int topColor, int botColor, int accent) {
		screenGraphics.setColor(topColor);
		screenGraphics.fillRoundRect(94, cy, 63, 86, 8, 8);
		screenGraphics.setColor(botColor);
		screenGraphics.fillRoundRect(94, cy + 43, 63, 43, 8, 8);

		// Horizontal bands of increasing brightness
		for (int i = 1; i < 7; i++) {
			// Band i gets red 80 + 6i, green 148 + 8i and blue 232 + 2i. For i = 1 that gives
			// 86/156/234.
			screenGraphics.setColor(80 + i * 6 << 16 | 148 + i * 8 << 8 | 232 + i * 2);
			screenGraphics.fillRect(94, cy + i * 10, 63, 10);
		}
	}

	public static void drawGradient(int x, int y,
			int w, int h, int topColor, int botColor,
			int r, boolean dither, boolean rounded) {
		for (int i = 0; i < h; i++) {
			screenGraphics.setColor(MenuRenderer.blendColor(topColor, botColor, i, h));
			// drawLine includes both end points, so each line is w + 1 pixels wide.
			screenGraphics.drawLine(x, y + i, x + w, y + i);
		}
	}

	public static void drawHelpBar(Graphics g) {
		byte lineHeight = font.fontMetrics[0];
		drawPanel(g, 0, 272, 240, 48, 8);
		font.setStyle(1);
		font.drawString(g, getText(stringTable, 174), 120, 296 - (lineHeight + 5), 3);
		font.drawString(g, getText(stringTable, 175), 120, 296, 3);
		font.drawString(g, getText(stringTable, 176), 120, 296 + (lineHeight + 5), 3);
	}

	public static void applyPalette(int paletteId) {
		switch (paletteId) {
			case 0:
				// Palette 0 returns here. Any id other than 0 or 1 leaves all colours unchanged.
				colorPanel = 10408182;
				colorPanelDark = 16512;
				colorLight = 4718584;
				colorMid = 3661025;
				colorBase = 3121383;
				colorDark = 1390454;
				colorHighlight = 14084602;
				colorShade = 2628744;
				colorBorder = 4739272;
				colorButton = 5281000;
				colorButtonDark = 2182534;
				colorFrame = 3327730;
				colorFrameLight = 3637217;
				colorFrameMid = 3171017;
				colorFrameDark = 2248381;
				colorWhite = 16777215;
				colorGold = 16175395;
				colorOrange = 15771417;
				colorRed = 15893554;
				colorHud = 5255504;
				return;
			case 1:
				colorLight = 16756209;
				colorMid = 15238360;
				colorBase = 15282938;
				colorDark = 6428000;
				colorHighlight = 16439510;
				colorShade = 15708079;
				colorBorder = 14384555;
				colorPanel = 14384555;
				colorButton = 13387174;
				colorButtonDark = 5657991;
				colorPanelDark = 5657991;
				colorFrame = 15238360;
				colorFrameLight = 14564523;
				colorFrameMid = 10889402;
				colorFrameDark = 9770921;
				colorWhite = 16777215;
				colorGold = 16175395;
				colorOrange = 15771417;
				colorRed = 15893554;
				colorHud = 5255504;
				break;
			default:
				break;
		}
	}

	public static void drawTopText(Graphics g) {
		MenuRenderer.drawItemList(g, stringTable, 2, 116, 8, true);
	}

	public static void drawBottomText(Graphics g) {
		MenuRenderer.drawItemList(g, stringTable, 2, 118, 8, true);
	}

	private static int readByte() {
		int b = 0;
		try {
			// On an I/O error this returns 0. At the end of the stream, InputStream.read returns
			// -1.
			b = dataStream.read();
		} catch (Exception e) {
		}
		return b;
	}

	/**
	 * Each level has a 3-byte record in levelTable: byte 0 picks the map, byte 2 the theme, and
	 * byte 1 is not read here.
	 */
	static void loadLevel(int index) {
		int base = index * 3;
		levelMap = levelTable[base];
		levelTheme = levelTable[base + 2];
		byte resourceId = resourceIndex[690];
		// Big-endian 32-bit offset of the map block inside the resource. A negative value skips no
		// bytes.
		int mapOffset = (resourceIndex[696] & 0xff) << 24 | (resourceIndex[697] & 0xff) << 16
				| (resourceIndex[698] & 0xff) << 8 | resourceIndex[699] & 0xff;
		// A stream left open by an earlier read is closed first, so the map block is always read
		// from a freshly opened resource.
		if (dataStream != null) {
			closeStream();
		}
		if (dataStream == null) {
			dataStream = openResource(resourceId);
		}
		if (mapOffset >= 0) {
			try {
				skipBytes(dataStream, mapOffset);
			} catch (Exception e) {
			}
		}
		// Maps are stored one after another, so every map before levelMap has to be read past to
		// reach it. Only the wanted map is kept and the other entries stay null.
		maps = new byte[readByte()][];
		for (int fileIndex = 0; fileIndex <= levelMap; fileIndex++) {
			int width = readByte();
			int height = readByte();
			// Two tiles are packed into each byte
			int dataSize = width * height >> 1;
			if (fileIndex == levelMap) {
				int pos = 0;
				maps[fileIndex] = new byte[width * height + 2];
				maps[fileIndex][pos++] = (byte) width;
				maps[fileIndex][pos++] = (byte) height;
				for (int j = 0; j < dataSize; j++) {
					int b = readByte();
					maps[fileIndex][pos++] = (byte) (b >> 4 & 0xf);
					maps[fileIndex][pos++] = (byte) (b & 0xf);
				}
			} else {
				try {
					skipBytes(dataStream, dataSize);
				} catch (Exception e) {
				}
			}
		}
		closeStream();
		currentMap = maps[levelMap];
		mapWidth = currentMap[0];
		mapHeight = currentMap[1];
		// tileInfo holds 3 bytes per tile type and 90 bytes per theme.
		themeOffset = levelTheme * 90;
		int tilesW = maps[levelMap][0] & 0xff;
		int tilesH = maps[levelMap][1] & 0xff;
		// With isoAxisX at 128 and isoAxisY at -128/128, this works out to (tilesW + tilesH) * 22
		// pixels. A 10x8 map gives 396.
		mapExtentX = (tilesH * isoAxisX[0] - tilesW * isoAxisY[0]) * 44 >> 8;
		// This equals (tilesW + tilesH) * 11 + 65. A 10x8 map gives 263.
		mapExtentY = ((tilesH * isoAxisX[1] + tilesW * isoAxisY[1]) * 22 >> 8) + 65;
	}

	/**
	 * Builds the tile sheet holding the frames of every tile type used by the current map.
	 */
	public static Sprite buildTileSheet(int index, boolean perspective) {
		Sprite sprite = new Sprite(readRecord(71, true), 0);
		usedTiles = new byte[16];
		// A cell value of 0 means empty, and values 1 to 15 select tile type value - 1.
		int cells = mapWidth * mapHeight;
		for (int j = 0; j < cells; j++) {
			int tile;
			if ((tile = currentMap[j + 2] & 0xf) > 0) {
				tile--;
				usedTiles[tile] = 1;
			}
		}
		for (int j = 0; j < 15; j++) {
			int frame;
			// A frame of 255 in the theme's tileInfo means the tile type has no image and adds no
			// region.
			if (usedTiles[j] != 0 && (frame = tileInfo[themeOffset + j * 3] & 0xff) != 255) {
				sprite.addRegion(0, frame, frame, -1, 0);
			}
		}
		usedTiles = null;
		sprite.build();
		return sprite;
	}

	/**
	 * Scrolls the view near the screen edges, redraws the world buffer when needed
	 * and copies it to the screen.
	 */
	public static void drawWorld(Graphics g) {
		// checkEdges is a one-shot request and is cleared at once. A new scroll starts only while
		// autoScroll is 0.
		if (checkEdges == 1) {
			checkEdges = 0;
			// scrollX and scrollY are in 1/16 pixel, so the shift gives the player's screen
			// position in pixels.
			int px = Actor.player.gridPosX + scrollX >> 4;
			int py = Actor.player.gridPosY + scrollY >> 4;
			// In edge mode 0 scrolling starts inside a margin: 60 px from the left and right and
			// 104/240 vertically. Otherwise it waits until the player reaches the screen bounds,
			// then switches back to mode 0.
			if (edgeMode == 0) {
				if (px <= 60 && autoScroll == 0) {
					scrollStepX = 1120;
					autoScroll = 1;
				} else if (px >= 180 && autoScroll == 0) {
					scrollStepX = -1120;
					autoScroll = 1;
				} else if (py <= 104 && autoScroll == 0) {
					scrollStepY = 1440;
					autoScroll = 1;
				} else if (py >= 240 && autoScroll == 0) {
					scrollStepY = -1440;
					autoScroll = 1;
				} else if (inputDir == -1) {
					autoScroll = 0;
				}
			} else if (px <= 0 && autoScroll == 0) {
				scrollStepX = 1120;
				autoScroll = 1;
				edgeMode = 0;
			} else if (px >= 240 && autoScroll == 0) {
				scrollStepX = -1120;
				autoScroll = 1;
				edgeMode = 0;
			} else if (py <= 24 && autoScroll == 0) {
				scrollStepY = 1440;
				autoScroll = 1;
				edgeMode = 0;
			} else if (py >= 320 && autoScroll == 0) {
				scrollStepY = -1440;
				autoScroll = 1;
				edgeMode = 0;
			} else if (inputDir == -1) {
				autoScroll = 0;
			}
		}
		if (autoScroll == 1 || cameraMoving == 1 || forceCamera) {
			CameraController.updateCamera();
		}
		viewX = -(scrollX >> 4);
		viewY = -(scrollY >> 4);
		worldX = viewX + levelOrigins[levelIndex << 1];
		worldY = viewY + screenTop + levelOrigins[(levelIndex << 1) + 1] - 24;
		// The buffer is redrawn only when the world position moved or stateInfo[0] is 3.
		if (worldX != lastWorldX || worldY != lastWorldY || stateInfo[0] == 3) {
			worldDirty = true;
		}
		int width = worldBuffer.getWidth();
		int height = worldBuffer.getHeight();
		int offX;
		// Java's % keeps the sign of viewX, so negative results are wrapped into the buffer. With
		// viewX -10 and a width of 256, offX becomes 246.
		if ((offX = viewX % width) < 0) {
			offX += width;
		}
		int offY;
		if ((offY = viewY % height) < 0) {
			offY += height;
		}
		int restX = width - offX;
		int restY = height - offY;
		if (worldDirty) {
			try {
				// The buffer wraps around, so it is redrawn in four quadrants
				for (int layer = 0; layer < 2; layer++) {
					drawIsoView(worldBuffer.getGraphics(), layer, worldX, worldY, restX, restY, offX, offY);
					drawIsoView(worldBuffer.getGraphics(), layer, worldX + restX, worldY + restY, offX, offY, 0, 0);
					drawIsoView(worldBuffer.getGraphics(), layer, worldX, worldY + restY, restX, offY, offX, 0);
					drawIsoView(worldBuffer.getGraphics(), layer, worldX + restX, worldY, offX, restY, 0, offY);
				}
				lastWorldX = worldX;
				lastWorldY = worldY;
				worldDirty = false;
			} catch (Exception e) {
			}
		}
		if (needsClip) {
			clipTo(g, 0, screenTop, viewWidth, viewHeight);
		}
		// The four parts undo the wraparound, placing the buffer's offX/offY corner at the screen
		// origin.
		drawBufferPart(g, 0, 0, offX, offY, restX, restY);
		drawBufferPart(g, 0, offY, offX, restY, restX, 0);
		drawBufferPart(g, offX, 0, restX, offY, 0, restY);
		drawBufferPart(g, offX, offY, restX, restY, 0, 0);
	}

	private static void drawBufferPart(Graphics g, int srcX, int srcY, int width, int height, int destX, int destY) {
		// The width and height are trimmed so the destination stays inside the buffer's size.
		// Anchor 20 is Graphics.TOP | Graphics.LEFT.
		if (destX + width >= worldBuffer.getWidth()) {
			width -= destX + width - worldBuffer.getWidth();
		}
		if (destY + height >= worldBuffer.getHeight()) {
			height -= destY + height - worldBuffer.getHeight();
		}
		if (width > 0 && height > 0 && srcX >= 0 && srcY >= 0) {
			g.drawRegion(worldBuffer, srcX, srcY, width, height, 0, destX, destY, 20);
		}
	}

	/**
	 * Draws one layer of the isometric world into a region of the buffer.
	 * Layer 0 draws the ground tiles, layer 1 the visible actors.
	 */
	private static void drawIsoView(Graphics g, int layer, int camX, int camY,
									int w, int h, int imgX, int imgY) {
		// The clip rectangle is kept in fields for drawClippedImage, which skips images outside it
		// before calling drawImage.
		clipTo(g, imgX, imgY, w, h);
		GameState.clipX = imgX;
		GameState.clipY = imgY;
		GameState.clipW = w;
		GameState.clipH = h;
		// The region is enlarged by one tile width and 182 px of height, so tiles and objects that
		// start outside the region but reach into it are still drawn.
		if (layer < 3) {
			h += 182;
			w += 44;
		}
		int spanX = w;
		int spanY = h;
		// The span is never smaller than one 44x22 tile.
		if (spanX < 44) {
			spanX = 44;
		}
		if (spanY < 22) {
			spanY = 22;
		}
		if (layer == 0) {
			g.setColor(786504);
			g.fillRect(imgX, imgY, w, h);
		}
		if (layer == 1) {
			actorOffsetX = imgX - camX + levelOrigins[levelIndex << 1];
			actorOffsetY = imgY - camY + screenTop + levelOrigins[(levelIndex << 1) + 1] - 24;
			// Actors are drawn in sortDrawOrder's order. Only kind 1 actors whose bounds, in 1/16
			// pixel, overlap the buffer are drawn.
			sortDrawOrder();
			for (int n = 0; n < stateInfo[2]; n++) {
				Actor actor;
				int[] bounds;
				if ((actor = actors[actorSlots[drawOrder[n]]]).kind == 1 && actor.status != 1
						&& (stateInfo[0] != 2 || actor.category == 0) && actor.category != 6
						&& Actor.intersects(((bounds = actor.getBounds())[0] >> 4) + actorOffsetX,
						(bounds[1] >> 4) + actorOffsetY, (bounds[2] >> 4) + actorOffsetX,
						(bounds[3] >> 4) + actorOffsetY, 0, 0, worldBuffer.getWidth(), worldBuffer.getHeight())) {
					actor.draw(g);
				}
			}
			return;
		}
		// Map the corners of the region to tile coordinates
		toIsoCoords(camX, camY, cornerTopLeft);
		toIsoCoords(camX + spanX, camY, cornerTopRight);
		toIsoCoords(camX + spanX, camY + spanY, cornerBottomRight);
		toIsoCoords(camX, camY + spanY, cornerBottomLeft);
		cornerTopLeft[0] = cornerTopLeft[0] >> 8;
		cornerTopLeft[1] = cornerTopLeft[1] >> 8;
		cornerTopRight[0] = cornerTopRight[0] >> 8;
		cornerTopRight[1] = cornerTopRight[1] >> 8;
		cornerBottomRight[0] = cornerBottomRight[0] >> 8;
		cornerBottomRight[1] = cornerBottomRight[1] >> 8;
		cornerBottomLeft[0] = cornerBottomLeft[0] >> 8;
		cornerBottomLeft[1] = cornerBottomLeft[1] >> 8;
		// Rows run from the top-right corner, the smallest tile row, to the bottom-left corner,
		// the largest.
		int rows = cornerBottomLeft[1] - cornerTopRight[1] + 1;
		// The slopes are column change per row in 8.8 fixed point. Each row's span follows one
		// edge until it passes that edge's lower corner, then follows the next edge.
		int slopeTop = (cornerTopLeft[0] - cornerTopRight[0] << 8) / (cornerTopLeft[1] - cornerTopRight[1]);
		int slopeRight = (cornerBottomRight[0] - cornerTopRight[0] << 8) / (cornerBottomRight[1] - cornerTopRight[1]);
		int slopeLeft = (cornerBottomLeft[0] - cornerTopLeft[0] << 8) / (cornerBottomLeft[1] - cornerTopLeft[1]);
		int slopeBottom = (cornerBottomLeft[0] - cornerBottomRight[0] << 8) / (cornerBottomLeft[1] - cornerBottomRight[1]);
		// Column span of every tile row inside the region, in 8.8 fixed point
		for (int r = 0; r < rows; r++) {
			int row;
			if ((row = r + cornerTopRight[1]) < cornerBottomRight[1]) {
				rowRight[r] = (cornerTopRight[0] << 8) + (row - cornerTopRight[1]) * slopeRight;
			} else {
				rowRight[r] = (cornerBottomRight[0] << 8) + (row - cornerBottomRight[1]) * slopeBottom;
			}
			if (row < cornerTopLeft[1]) {
				rowLeft[r] = (cornerTopRight[0] << 8) + (row - cornerTopRight[1]) * slopeTop;
			} else {
				rowLeft[r] = (cornerTopLeft[0] << 8) + (row - cornerTopLeft[1]) * slopeLeft;
			}
		}
		byte[] map = currentMap;
		int halfMapWidth = mapHeight * 44 / 2;
		int baseX = halfMapWidth + (imgX - camX - 22);
		// 54 is the same vertical origin that toIsoCoords subtracts as 13824, which is 54 << 8.
		int baseY = 54 + (imgY - camY + 22);
		Image[][] images = null;
		if (layer == 0) {
			images = tileSprite.frameImages;
		}
		// Layer 0 takes two passes. Tile type 3 is drawn in the first pass and all other types in
		// the second, so type 3 always ends up underneath. Layer 1 takes one pass.
		for (int pass = 0; pass < 2 && (pass == 0 || layer == 0); pass++) {
			for (int r = 0; r < rows; r++) {
				int row;
				if ((row = cornerTopRight[1] + r) >= 0 && row < mapHeight) {
					// One extra column on each side covers tiles that the integer edges cut off.
					int colFrom = (rowLeft[r] >> 8) - 1;
					int colTo = (rowRight[r] >> 8) + 1;
					int rowBase = 2 + row * mapWidth;
					for (int col = colFrom; col <= colTo; col++) {
						int tile;
						if (col >= 0 && col < mapWidth && layer <= 2 && (tile = map[rowBase + col] & 0xf) > 0) {
							int x = baseX + ((col - row) * 44 >> 1);
							int y = baseY + ((col + row) * 22 >> 1);
							int shiftTile;
							if (layer == 0) {
								shiftTile = tile;
							} else {
								shiftTile = currentMap[rowBase + col] & 0xf;
							}
							// tileShift marks tile types drawn half a tile (22 px) to the right.
							if (shiftTile > 0 && tileShift[shiftTile - 1] == 1) {
								x += 22;
							}
							tile--;
							if (layer == 0) {
								int frame;
								if ((tile == 3 && pass == 0 || tile != 3 && pass > 0) && (frame = groundFrames[tile] & 0xff) != 255) {
									Image image = images[0][frame];
									drawClippedImage(g, image, x, y - image.getHeight(), 20);
									// Type 3 gets a second copy 22 px right, unless it is in row 1
									// or beyond and both its right neighbour and the cell one row
									// up are type 4.
									if (tile == 3 && (row < 1 || tile + 1 != (map[rowBase + col + 1] & 0xf)
											|| tile + 1 != (map[rowBase + col - mapWidth] & 0xf))) {
										drawClippedImage(g, image, x + 22, y - image.getHeight(), 20);
									}
									int nextTile;
									// A type whose tileInfo byte 2 is 2 is also repeated half a
									// tile lower-right when its right neighbour's byte is 1.
									if (pass > 0 && (tileInfo[themeOffset + tile * 3 + 2] & 0xff) == 2 && col < mapWidth - 1
											&& (nextTile = map[rowBase + col + 1] & 0xf) > 0
											&& (tileInfo[themeOffset + (nextTile - 1) * 3 + 2] & 0xff) == 1) {
										drawClippedImage(g, image, x + 22, y - image.getHeight() + 11, 20);
									}
								}
							} else {
								int frame;
								if (layer == 1 && (frame = objectFrames[tile] & 0xff) != 255) {
									Image image = images[objectSheets[tile] & 0xff][frame];
									drawClippedImage(g, image, x, y - image.getHeight() - objectOffsets[tile], 20);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Draws the image only if it overlaps the current clip region.
	 */
	private static void drawClippedImage(Graphics g, Image img, int dx, int dy, int anchor) {
		// The anchor argument is ignored, and images are always drawn with TOP | LEFT.
		int imgW = img.getWidth();
		int imgH = img.getHeight();
		int left = GameState.clipX;
		int top = GameState.clipY;
		int right = GameState.clipX + clipW;
		int bottom = GameState.clipY + clipH;
		if (dx < right && dx + imgW >= left && dy < bottom && dy + imgH >= top) {
			g.drawImage(img, dx, dy, 20);
		}
	}

	/**
	 * Transforms screen coordinates into tile coordinates (8.8 fixed point).
	 *
	 * @param x  - the screen x coord.
	 * @param y  - the screen y coord.
	 * @param xy - array that receives the tile column and row.
	 */
	private static void toIsoCoords(int x, int y, int[] xy) {
		// This is the inverse of the tile projection: 44x22 diamonds, with column 0 and row 0
		// centred at x = mapHeight * 22 and y = 54. That point maps to (0, 0), and moving 22 px
		// right and 11 px down advances the column by 1.
		int originX = mapHeight * 44 / 2 << 8;
		int fx = x << 8;
		int fy = y << 8;
		xy[0] = (fx - originX) / 44 + (fy - 13824) / 22;
		xy[1] = (fy - 13824) / 22 - (fx - originX) / 44;
	}

	/**
	 * Removes one entity of the current level.
	 *
	 * @param group - position in the entity list
	 */
	static void releaseGroup(int group) {
		// Before the slot is cleared, the actor receives message 23, and actors of kind 3 are also
		// put back into state 0.
		entityActive[group] = false;
		Actor actor;
		if ((actor = entityActors[group]) != null) {
			actor.onMessage(23, -1, -1);
			if (actor.kind == 3) {
				actor.setState(0);
			}
		}
		entityActors[group] = null;
		entitySlots[group] = null;
	}

	/**
	 * Removes, hides or shows the entities of a group.
	 *
	 * @param index  group id
	 * @param action 0 removes, 1 hides, 2 shows
	 * @return whether the group was found
	 */
	static boolean ApplyGroup(int index, int action) {
		for (int p = 0; p < groupCount; p++) {
			if (groupIds[p] == index) {
				int group = p;
				// The key is never 0, because 0 marks the first free slot of visitedGroups. Level
				// 2, group 5 gives 518. Once all 128 slots are used, new keys are not recorded.
				int groupKey = (levelIndex << 8) + group + 1;
				for (int i = 0; i < 128 && visitedGroups[i] != 0 && !groupVisited; i++) {
					if (groupKey == visitedGroups[i]) {
						groupVisited = true;
					}
				}
				if (!groupVisited) {
					int m;
					for (m = 0; m < 128 && visitedGroups[m] != 0; m++) {
					}
					if (m < 128) {
						visitedGroups[m] = (short) groupKey;
					}
				}
				// Groups are stored back to back in the entity arrays, so a group starts at the
				// sum of the sizes before it. Sizes 3, 2, 4 put group 2 at index 5.
				int start = 0;
				for (int i = 0; i < group; i++) {
					start += groupSizes[i];
				}
				// groupStart and groupSize remain set for stopLevel, which releases this same
				// range.
				groupStart = start;
				groupSize = groupSizes[group];
				for (int j = 0; j < groupSize; j++) {
					switch (action) {
						case 0:
							releaseGroup(groupStart + j);
							break;
						case 1:
							entityActive[groupStart + j] = false;
							break;
						case 2:
							entityActive[groupStart + j] = true;
							break;
						default:
							break;
					}
				}
				return true;
			}
		}
		return false;
	}

	static boolean unlockGroup(int index) {
		for (int p = 0; p < groupCount; p++) {
			if (groupIds[p] == index) {
				int group = p;
				int start = 0;
				for (int i = 0; i < group; i++) {
					start += groupSizes[i];
				}
				for (int j = 0; j < groupSizes[group]; j++) {
					// Only bit value 2 is cleared, and the other entity flags are kept.
					entityFlags[start + j] &= ~2;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Enters a group: remembers it as visited and loads its entities.
	 *
	 * @param groupId - group id
	 */
	static boolean enterGroup(int groupId) {
		for (int p = 0; p < groupCount; p++) {
			if (groupIds[p] == groupId) {
				int index = p;
				GameEvents.setPhase(2);
				// forceVisited applies to a single entry and is reset here.
				if (forceVisited) {
					groupVisited = true;
					forceVisited = false;
				} else {
					groupVisited = false;
				}
				int groupKey = (levelIndex << 8) + index + 1;
				for (int i = 0; i < 128 && visitedGroups[i] != 0 && !groupVisited; i++) {
					if (groupKey == visitedGroups[i]) {
						groupVisited = true;
					}
				}
				if (!groupVisited) {
					int i;
					for (i = 0; i < 128 && visitedGroups[i] != 0; i++) {
					}
					if (i < 128) {
						visitedGroups[i] = (short) groupKey;
					}
				}
				if (followActor == null) {
					followActor = Actor.player;
				}
				followActor = null;
				lockedActor = null;
				Actor.tilePosX = 0;
				Actor.tilePosY = 0;
				int start = 0;
				for (int i = 0; i < index; i++) {
					start += groupSizes[i];
				}
				groupStart = start;
				groupSize = groupSizes[index];
				for (int k = 0; k < groupSize; k++) {
					CameraController.loadEntity(groupStart + k, false);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Loads the entities of a group with the given flag.
	 */
	static void setGroupFlag(int groupId, boolean append) {
		for (int p = 0; p < groupCount; p++) {
			if (groupIds[p] == groupId) {
				boolean flag = append;
				int index = p;
				int start = 0;
				for (int i = 0; i < index; i++) {
					start += groupSizes[i];
				}
				for (int j = 0; j < groupSizes[index]; j++) {
					CameraController.loadEntity(start + j, flag);
				}
				return;
			}
		}
	}

	/**
	 * Leaves the current group, removing its entities.
	 */
	static void stopLevel() {
		Actor.player.onMessage(23, -1, -1);
		// The range released is the one set by the last enterGroup or ApplyGroup call.
		for (int i = 0; i < groupSize; i++) {
			releaseGroup(groupStart + i);
		}
		GameEvents.setPhase(3);
	}
}
