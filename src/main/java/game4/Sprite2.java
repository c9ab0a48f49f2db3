package game4;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite sheet, animation set and bitmap font in one. The data is read little-endian: modules
 * (rectangles of pixels), frames built from module placements, and sequences of 5-byte frame
 * records (frame, duration, x offset, y offset, flags); then the palettes, the compression and
 * the pixel data of each module. A font is a sheet whose frames are its characters.
 */
final class Sprite2 {
	private static final short COMPRESSION_RUNLENGTH = 10225;
	private static final short COMPRESSION_5321 = 5632;
	private static final short COMPRESSION_5221 = 25840;
	private static final short COMPRESSION_3121 = (short) 22018;
	private static final short COMPRESSION_2111 = 1024;
	private static final short COMPRESSION_1111 = 512;

	/**
	 * Width and height of the text last measured by load(byte[], boolean).
	 */
	static int lastWidth;
	static int lastHeight;
	/**
	 * When textStart is 0 or more, text drawing covers only the bytes from textStart up to
	 * textEnd.
	 */
	static int textStart = -1;
	static int textEnd = -1;

	/**
	 * Set by the sprite cache of GameCanvas: a sheet drawn without prepared images keeps the
	 * images it builds when pinned or buffered, and release keeps the pixel data when retained or
	 * persistent.
	 */
	boolean pinned;
	boolean retained;
	boolean persistent;
	boolean buffered;

	private short[] moduleWidth;
	private short[] moduleHeight;
	private byte[] placeModule;
	private byte[] placeX;
	private byte[] placeY;
	private byte[] placeFlags;
	private short[] frameFirst;
	private byte[] frameParts;
	/**
	 * Sequence records, 5 bytes each: frame, duration, x offset, y offset, flags.
	 */
	byte[] frameData;
	short[] seqStart;
	private byte[] seqLength;

	private int[][] palettes;
	private int paletteSize;
	private short compression;
	private int indexMask;
	private int indexShift;
	/**
	 * The modules' pixel data, dropped once the images are built.
	 */
	byte[] rawData;
	private int[] rawOffset;
	private Image[][] images;
	private int palette;

	/**
	 * Character code to frame; metrics are the line gap, the letter gap and the width of a
	 * space.
	 */
	byte[] charMap;
	byte[] metrics = new byte[3];
	private int fontHeight;

	/**
	 * Counts are read as unsigned 16-bit values, so each can reach 65535.
	 */
	final void load(InputStream stream, int offset, int length) throws IOException {
		StreamReader in = new StreamReader(stream, length);
		in.skipBytes(offset);
		int positions = in.readByte();
		int count = in.readShort() & 0xFFFF;
		if (positions == 1) {
			in.skipBytes(count << 1);
		}
		moduleWidth = new short[count];
		moduleHeight = new short[count];
		for (int i = 0; i < count; i++) {
			moduleWidth[i] = in.readShort();
		}
		for (int i = 0; i < count; i++) {
			moduleHeight[i] = in.readShort();
			if (moduleHeight[i] > fontHeight) {
				fontHeight = moduleHeight[i];
			}
		}
		int places = in.readShort() & 0xFFFF;
		placeModule = readBytes(in, places);
		placeX = readBytes(in, places);
		placeY = readBytes(in, places);
		placeFlags = readBytes(in, places);
		int frames = in.readShort() & 0xFFFF;
		frameParts = readBytes(in, frames);
		frameFirst = new short[frames];
		// Prefix sums of the part counts: parts 2, 3, 1 give first places 0, 2, 5.
		for (int i = 0, first = 0; i < frames; i++) {
			frameFirst[i] = (short) first;
			first += frameParts[i] & 0xFF;
		}
		int records = in.readShort() & 0xFFFF;
		frameData = new byte[records * 5];
		// The file holds each field for all records in turn; memory interleaves them, so field f
		// of record i sits at i * 5 + f.
		for (int field = 0; field < 5; field++) {
			for (int i = 0; i < records; i++) {
				frameData[i * 5 + field] = in.readByte();
			}
		}
		int seqs = in.readShort() & 0xFFFF;
		seqLength = readBytes(in, seqs);
		seqStart = new short[seqs];
		for (int i = 0, first = 0; i < seqs; i++) {
			seqStart[i] = (short) first;
			first += seqLength[i] & 0xFF;
		}
		// Letter gap 1 and a space a quarter of the font height (12 gives 3); the line gap stays
		// 0.
		metrics[1] = 1;
		metrics[2] = (byte) (fontHeight >> 2);
		// Without modules there is no pixel section; images stays null, so createImages and
		// drawModule do nothing.
		if (count == 0) {
			return;
		}
		in.skipBytes(2);
		// Two shorts make a 32-bit flag word, low half first; bit 24 says pixel data follows.
		int format = in.readShort() & 0xFFFF;
		format |= (in.readShort() & 0xFFFF) << 16;
		if ((format & 0x01000000) == 0) {
			return;
		}
		short pixelFormat = in.readShort();
		int paletteCount = in.readByte() & 0xFF;
		paletteSize = in.readByte() & 0xFF;
		// A byte cannot hold 256, so 0 stands for it.
		if (paletteSize == 0) {
			paletteSize = 256;
		}
		palettes = new int[paletteCount][paletteSize];
		images = new Image[paletteCount][];
		for (int p = 0; p < paletteCount; p++) {
			for (int j = 0; j < paletteSize; j++) {
				int c = in.readShort() & 0xFFFF;
				if (pixelFormat == 17476) {
					// 4 bits a channel, each widened to 8: 0xF123 gives 0xFF112233
					palettes[p][j] = (c & 0xF000) * 0x11000 | (c & 0xF00) * 0x1100 | (c & 0xF0) * 0x110 | (c & 0xF) * 0x11;
				} else {
					// 5-6-5 bits, and magenta 0xF81F is transparent
					palettes[p][j] = c == 0xF81F ? 0 : 0xFF000000 | (c & 0xF800) << 8 | (c & 0x7E0) << 5 | (c & 0x1F) << 3;
				}
			}
		}
		compression = in.readShort();
		if (compression == COMPRESSION_5221) {
			// Bits needed for an index: paletteSize 16 runs the loop four times, giving mask 15
			// and shift 4; the bits above the shift hold the run length less one.
			indexMask = 1;
			indexShift = 0;
			for (int i = paletteSize - 1; i != 0; i >>= 1) {
				indexMask <<= 1;
				indexShift++;
			}
			indexMask--;
		}
		// One extra entry, so module m spans rawOffset[m] up to rawOffset[m + 1].
		rawOffset = new int[count + 1];
		byte[][] blocks = new byte[count][];
		for (int i = 0; i < count; i++) {
			blocks[i] = readBytes(in, in.readShort() & 0xFFFF);
			rawOffset[i + 1] = rawOffset[i] + blocks[i].length;
		}
		rawData = new byte[rawOffset[count]];
		for (int i = 0; i < count; i++) {
			System.arraycopy(blocks[i], 0, rawData, rawOffset[i], blocks[i].length);
		}
	}

	final void load(byte[] data, int offset) {
		try {
			load(new ByteArrayInputStream(data), offset, data.length);
		} catch (IOException e) {
		}
	}

	private static byte[] readBytes(StreamReader in, int count) throws IOException {
		byte[] b = new byte[count];
		in.readInto(b, 0, count);
		return b;
	}

	/**
	 * Builds the images of the modules first to last (-1 for the last module) in the given
	 * palette, taking the colours of colourPalette when that is 0 or more.
	 */
	final void createImages(int pal, int first, int last, int colourPalette) {
		if (rawData == null || images == null) {
			return;
		}
		if (last < 0) {
			last = moduleWidth.length - 1;
		}
		if (images[pal] == null) {
			images[pal] = new Image[moduleWidth.length];
		}
		// colourPalette lets slot pal hold images in another palette's colours.
		int[] colours = palettes[colourPalette >= 0 ? colourPalette : pal];
		for (int m = first; m <= last; m++) {
			images[pal][m] = decode(m, colours);
		}
	}

	final void configure(int pal, int first, int last, int colourPalette) {
		createImages(pal, first, last, colourPalette);
	}

	final void setAnimation(int pal, int colourPalette) {
		createImages(pal, 0, -1, colourPalette);
	}

	private Image decode(int m, int[] colours) {
		int w = moduleWidth[m];
		int h = moduleHeight[m];
		if (w <= 0 || h <= 0) {
			return null;
		}
		int total = w * h;
		// packed formats fill whole bytes, so there is room for up to 7 extra pixels
		int[] pixels = new int[total + 8];
		int src = rawOffset[m];
		int dst = 0;
		while (dst < total) {
			int b = rawData[src++] & 0xFF;
			if (compression == COMPRESSION_5221) {
				int c = colours[b & indexMask];
				// A run of (b >> indexShift) + 1 pixels: with shift 4, 0x35 gives colour 5 four
				// times.
				for (int n = b >> indexShift; n >= 0; n--) {
					pixels[dst++] = c;
				}
			} else if (compression == COMPRESSION_RUNLENGTH && b > 127) {
				int c = colours[rawData[src++] & 0xFF];
				for (int n = b - 128; n > 0; n--) {
					pixels[dst++] = c;
				}
			} else if (compression == COMPRESSION_5321) {
				pixels[dst++] = colours[b >> 4];
				pixels[dst++] = colours[b & 0xF];
			} else if (compression == COMPRESSION_2111) {
				for (int s = 6; s >= 0; s -= 2) {
					pixels[dst++] = colours[b >> s & 3];
				}
			} else if (compression == COMPRESSION_1111) {
				for (int s = 7; s >= 0; s--) {
					pixels[dst++] = colours[b >> s & 1];
				}
			} else {
				// COMPRESSION_3121 and plain run-length bytes below 128: one index a pixel
				pixels[dst++] = colours[b];
			}
		}
		// With alpha processed, palette entries of 0 are transparent; createRGBImage uses only the
		// first w * h entries.
		return Image.createRGBImage(pixels, w, h, true);
	}

	/**
	 * Drops the images and, unless the sheet is retained or persistent, its pixel data.
	 */
	final void release() {
		if (images != null) {
			for (int p = 0; p < images.length; p++) {
				images[p] = null;
			}
		}
		// Once rawData is gone and the images are dropped, drawModule draws nothing for this sheet
		// until it is loaded again.
		if (!retained && !persistent) {
			rawData = null;
		}
	}

	final void setPalette(int pal) {
		palette = pal;
	}

	final void selectPalette(int pal) {
		palette = pal;
	}

	final void applyPalette(int pal) {
		palette = pal;
	}

	final void usePalette(int pal) {
		palette = pal;
	}

	final void selectFont(int pal) {
		palette = pal;
	}

	final void setFontStyle(int pal) {
		palette = pal;
	}

	/**
	 * The palette drawing uses now.
	 */
	final int getPalette() {
		return palette;
	}

	final int getFrameCount(int seq) {
		return seqLength[seq] & 0xFF;
	}

	/**
	 * Duration in ticks of the given frame of a sequence.
	 */
	final int getFrameTime(int seq, int frame) {
		return frameData[(seqStart[seq] + frame) * 5 + 1] & 0xFF;
	}

	private void drawModule(Graphics g, int m, int x, int y, int flags) {
		Image img = images == null || images.length == 0 || images[palette] == null ? null : images[palette][m];
		// A missing image is decoded on the spot and kept only when the sheet is pinned or
		// buffered; otherwise it is decoded again on every draw.
		if (img == null) {
			if (rawData == null || palettes == null) {
				return;
			}
			img = decode(m, palettes[palette]);
			if (img == null) {
				return;
			}
			if (pinned || buffered) {
				if (images[palette] == null) {
					images[palette] = new Image[moduleWidth.length];
				}
				images[palette][m] = img;
			}
		}
		int transform = 0;
		// Mirror and flip together are a half turn; a flip alone is a mirror plus a half turn.
		if ((flags & 1) != 0) {
			transform = (flags & 2) != 0 ? javax.microedition.lcdui.game.Sprite.TRANS_ROT180 : javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
		} else if ((flags & 2) != 0) {
			transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
		}
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws a frame with its origin at (x, y); flags bit 1 mirrors it and bit 2 flips it.
	 */
	final void drawFrameTransformed(Graphics g, int frame, int flags, int x, int y) {
		int first = frameFirst[frame];
		// Parts are drawn last to first, so the first part ends on top.
		for (int i = first + (frameParts[frame] & 0xFF) - 1; i >= first; i--) {
			int m = placeModule[i] & 0xFF;
			int px = placeX[i];
			int py = placeY[i];
			if ((flags & 1) != 0) {
				// Mirrored about the origin: a part at 2 that is 10 wide moves to -12.
				px = -px - moduleWidth[m];
			}
			if ((flags & 2) != 0) {
				py = -py - moduleHeight[m];
			}
			// XOR lets a mirrored frame undo a part's own mirror.
			drawModule(g, m, x + px, y + py, (placeFlags[i] ^ flags) & 3);
		}
	}

	final void drawFrame(Graphics g, int frame, int x, int y) {
		drawFrameTransformed(g, frame, 0, x, y);
	}

	final void paintFrame(Graphics g, int frame, int x, int y) {
		drawFrameTransformed(g, frame, 0, x, y);
	}

	final void drawFrame(Graphics g, int frame, int flags, int x, int y, int unused1, int unused2, int unused3) {
		drawFrameTransformed(g, frame, flags, x, y);
	}

	/**
	 * Draws frame number frame of sequence seq.
	 */
	final void draw(Graphics g, int seq, int frame, int x, int y, int flags, int unused1, int unused2) {
		int r = (seqStart[seq] + frame) * 5;
		drawFrameTransformed(g, frameData[r] & 0xFF, flags, x + frameData[r + 2], y + frameData[r + 3]);
	}

	/**
	 * Puts the bounds of a frame, relative to its origin, in out as left, top, right and bottom
	 * in 8.8 fixed point.
	 */
	final void getFrameBounds(int[] out, int frame, int x, int y, int flags, int unused1, int unused2) {
		// flags are not applied; a frame with no parts gives zero bounds.
		int left = 0;
		int top = 0;
		int right = 0;
		int bottom = 0;
		int first = frameFirst[frame];
		for (int i = first; i < first + (frameParts[frame] & 0xFF); i++) {
			int m = placeModule[i] & 0xFF;
			int l = placeX[i];
			int t = placeY[i];
			if (i == first || l < left) {
				left = l;
			}
			if (i == first || t < top) {
				top = t;
			}
			if (i == first || l + moduleWidth[m] > right) {
				right = l + moduleWidth[m];
			}
			if (i == first || t + moduleHeight[m] > bottom) {
				bottom = t + moduleHeight[m];
			}
		}
		// + binds before <<: x 10 and left -3 give 7 << 8, which is 1792.
		out[0] = x + left << 8;
		out[1] = y + top << 8;
		out[2] = x + right << 8;
		out[3] = y + bottom << 8;
	}

	final void computeBounds(int[] out, int seq, int frame, int x, int y, int flags, int unused1, int unused2) {
		int r = (seqStart[seq] + frame) * 5;
		getFrameBounds(out, frameData[r] & 0xFF, x + frameData[r + 2], y + frameData[r + 3], flags, unused1, unused2);
	}

	final int getFontHeight() {
		return fontHeight;
	}

	private int charFrame(int c) {
		// Without a map, code 32 is frame 0; bytes are taken unsigned, so a map needs 256 entries.
		return charMap != null ? charMap[c & 0xFF] & 0xFF : (c & 0xFF) - 32;
	}

	private int charWidth(int c) {
		if (c == 32) {
			return metrics[2];
		}
		int f = charFrame(c);
		int first = frameFirst[f];
		return frameParts[f] == 0 ? 0 : placeX[first] + moduleWidth[placeModule[first] & 0xFF];
	}

	/**
	 * Width of the bytes from first to last, both included, up to a line break.
	 */
	final int textWidth(byte[] text, int first, int last) {
		int w = 0;
		for (int i = first; i <= last && text[i] != 10; i++) {
			// The letter gap follows every character, the last too: two 5-wide letters with gap 1
			// measure 12.
			w += charWidth(text[i]) + metrics[1];
		}
		return w;
	}

	final int stringWidth(byte[] text, int first, int last) {
		return textWidth(text, first, last);
	}

	/**
	 * Draws one line of text; the anchor bits are those of Graphics (LEFT, HCENTER, RIGHT, TOP,
	 * VCENTER, BOTTOM).
	 */
	final void drawText(Graphics g, byte[] text, int x, int y, int anchor) {
		// textStart and textEnd are static, so a set range applies to every sheet until textStart
		// is below 0 again; textEnd is exclusive.
		int first = textStart >= 0 ? textStart : 0;
		int end = textStart >= 0 ? textEnd : text.length;
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= textWidth(text, first, end - 1) >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= textWidth(text, first, end - 1);
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= fontHeight >> 1;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= fontHeight;
		}
		for (int i = first; i < end && text[i] != 10; i++) {
			if (text[i] != 32) {
				drawFrameTransformed(g, charFrame(text[i]), 0, x, y);
			}
			x += charWidth(text[i]) + metrics[1];
		}
	}

	final void drawString(Graphics g, byte[] text, int x, int y, int anchor) {
		drawText(g, text, x, y, anchor);
	}

	final void drawString(Graphics g, String text, int x, int y, int anchor) {
		drawText(g, text.getBytes(), x, y, anchor);
	}

	final void draw(Graphics g, byte[] text, int x, int y, int anchor) {
		drawText(g, text, x, y, anchor);
	}

	/**
	 * Measures the text into lastWidth and lastHeight: the widest line and the height of all its
	 * lines.
	 */
	final void load(byte[] text, boolean unused) {
		lastWidth = 0;
		int lines = 1;
		for (int start = 0, i = 0; i <= text.length; i++) {
			if (i == text.length || text[i] == 10) {
				int w = textWidth(text, start, i - 1);
				if (w > lastWidth) {
					lastWidth = w;
				}
				if (i < text.length) {
					// A trailing line break counts as an empty last line.
					lines++;
				}
				start = i + 1;
			}
		}
		// Gaps fall only between lines: three lines of height 10 with gap 2 give 34.
		lastHeight = lines * (fontHeight + metrics[0]) - metrics[0];
	}

	/**
	 * Breaks the text into lines no wider than width by turning spaces into line breaks.
	 */
	final void fitText(byte[] text, int width) {
		int lineStart = 0;
		int lastSpace = -1;
		for (int i = 0; i < text.length; i++) {
			if (text[i] == 10) {
				lineStart = i + 1;
				lastSpace = -1;
				continue;
			}
			if (text[i] == 32) {
				lastSpace = i;
			}
			// lastSpace > lineStart keeps a space at the start of a line from being used; a word
			// wider than width stays whole on its line.
			if (lastSpace > lineStart && textWidth(text, lineStart, i) > width) {
				text[lastSpace] = 10;
				lineStart = lastSpace + 1;
				lastSpace = -1;
			}
		}
	}

	final void layoutText(byte[] text, int width, boolean unused) {
		fitText(text, width);
	}
}
