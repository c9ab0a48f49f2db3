package game3;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's sprite and font engine. A sprite holds modules (palette-indexed pictures), frames
 * (lists of placed modules) and animations (lists of placed frames, five bytes each in frameData:
 * frame, time, x, y, flags). Text is drawn with frames as glyphs; Sprite.data maps a character
 * to its frame. The data layout is the one app.engine.BitmapFont reads; that class is
 * package-private to app.engine, so game3 keeps its own copy of what its callers need.
 */
final class Sprite {

    /**
     * These are compared with the 16-bit value read after the palettes. Any other value reads one
     * palette index per byte.
     */
    private static final short COMPRESSION_RUNLENGTH = 10225;
    private static final short COMPRESSION_5221 = 25840;
    private static final short COMPRESSION_5321 = 5632;
    private static final short COMPRESSION_3121 = (short) 22018;
    private static final short COMPRESSION_2111 = 1024;
    private static final short COMPRESSION_1111 = 512;

    /**
     * The low three flag bits index this table to get a Sprite.TRANS_ value: 1 mirrors, 2 maps to
     * mirror with 180 degree rotation and so flips vertically, and 3 rotates by 180 degrees.
     */
    private static final int[] TRANSFORMS = {0, 2, 1, 3, 5, 7, 4, 6};

    /** Character to frame map shared by every font; a character it does not cover draws frame 0. */
    static byte[] data;
    /** Set before a reload of actor sprite 0, cleared for the others. */
    static boolean flagFirst;
    /** Width of the text last given to layout. */
    static int maxWidth;
    /** When both are set, drawString draws only the characters from clipStart to clipEnd. */
    static int clipStart = -1;
    static int clipEnd = -1;
    /** After wrap, entry i holds the index where line i of the text ends. */
    static int[] lineEnds = new int[64];
    /** The colour slot the sprites are drawn in, and the tint entry of each slot. */
    static int slot;
    /**
     * setEntry needs allocEntries to have run first; clearSlot does nothing until then.
     */
    private static int[][] entries;

    private int moduleCount;
    private short[] moduleW;
    private short[] moduleH;

    private byte[] partModule;
    private byte[] partX;
    private byte[] partY;
    private byte[] partFlags;
    private byte[] frameParts;
    private short[] frameStart;

    byte[] frameData;
    short[] animStart;
    private byte[] animFrames;

    int partCount;
    private int[][] palettes;
    private short compression;
    private int indexMask;
    private int indexShift;
    private byte[] pixelData;
    private int[] dataOffsets;
    private boolean hasAlpha;

    /** Decoded module images, one array per part (palette). */
    Image[][] parts;
    /** Line height and space width of a font. */
    byte[] fontMetrics;
    int[] lineHeights;

    int anchor;
    int layer;
    int alpha;
    boolean enabled = true;
    boolean loading;

    private int palette;
    private int state;
    private int ownSlot;

    /**
     * Reads the tables in the order BitmapFont.load does: module sizes, frame parts, frames,
     * animation frames, animations, then the palettes and the compressed module pixels.
     */
    Sprite(byte[] src, int offset) {
        int pos = offset + 1;
        // Counts are 16-bit little-endian; the byte at offset is the version.
        int count = (src[pos] & 0xFF) + ((src[pos + 1] & 0xFF) << 8);
        pos += 2;
        moduleCount = count;
        if (count > 0) {
            if (src[offset] == 1) {
                // In version 1, two bytes per module come before the widths and are skipped.
                pos += count * 2;
            }
            moduleW = new short[count];
            moduleH = new short[count];
            for (int i = 0; i < count; i++, pos += 2) {
                moduleW[i] = (short) ((src[pos] & 0xFF) + ((src[pos + 1] & 0xFF) << 8));
            }
            for (int i = 0; i < count; i++, pos += 2) {
                moduleH[i] = (short) ((src[pos] & 0xFF) + ((src[pos + 1] & 0xFF) << 8));
            }
        }
        count = (src[pos] & 0xFF) + ((src[pos + 1] & 0xFF) << 8);
        pos += 2;
        partModule = new byte[count];
        partX = new byte[count];
        partY = new byte[count];
        partFlags = new byte[count];
        System.arraycopy(src, pos, partModule, 0, count);
        System.arraycopy(src, pos + count, partX, 0, count);
        System.arraycopy(src, pos + count * 2, partY, 0, count);
        System.arraycopy(src, pos + count * 3, partFlags, 0, count);
        pos += count * 4;
        count = (src[pos] & 0xFF) + ((src[pos + 1] & 0xFF) << 8);
        pos += 2;
        frameParts = new byte[count];
        frameStart = new short[count];
        System.arraycopy(src, pos, frameParts, 0, count);
        pos += count;
        // These are prefix sums of the part counts: counts 2, 3, 1 give starts 0, 2, 5.
        for (int i = 0, start = 0; i < count; start += frameParts[i] & 0xFF, i++) {
            frameStart[i] = (short) start;
        }
        count = (src[pos] & 0xFF) + ((src[pos + 1] & 0xFF) << 8);
        pos += 2;
        frameData = new byte[count * 5];
        for (int i = 0; i < count; i++) {
            for (int k = 0; k < 5; k++) {
                // The source stores this table field by field, with byte k of every entry
                // together, and this loop regroups it into five bytes per entry. With count 3,
                // field 2 of entry 1 is read from src[pos + 7] into frameData[7].
                frameData[i * 5 + k] = src[pos + k * count + i];
            }
        }
        pos += count * 5;
        count = (src[pos] & 0xFF) + ((src[pos + 1] & 0xFF) << 8);
        pos += 2;
        animFrames = new byte[count];
        animStart = new short[count];
        System.arraycopy(src, pos, animFrames, 0, count);
        pos += count;
        for (int i = 0, start = 0; i < count; start += animFrames[i] & 0xFF, i++) {
            animStart[i] = (short) start;
        }
        if (moduleCount > 0) {
            // Module 0's height and width serve as line height and space width. The byte cast
            // keeps only their low 8 bits.
            fontMetrics = new byte[] {(byte) moduleH[0], (byte) moduleW[0]};
            lineHeights = new int[] {moduleH[0]};
            // Two bytes after the animation table are skipped before the pixel header.
            readPixels(src, pos + 2);
        }
    }

    private void readPixels(byte[] src, int pos) {
        int format = (src[pos] & 0xFF) + ((src[pos + 1] & 0xFF) << 8)
                + ((src[pos + 2] & 0xFF) << 16) + ((src[pos + 3] & 0xFF) << 24);
        pos += 4;
        // Without bit 24 there are no pixels. palettes, pixelData and parts stay null, so
        // placePart builds nothing and every module draws as nothing.
        if ((format & 0x01000000) == 0) {
            return;
        }
        int pixelFormat = (src[pos] & 0xFF) + ((src[pos + 1] & 0xFF) << 8);
        partCount = src[pos + 2] & 0xFF;
        int size = src[pos + 3] & 0xFF;
        pos += 4;
        // A zero size byte stands for 256 entries, which a byte cannot hold.
        if (size == 0) {
            size = 256;
        }
        // There are at least 21 slots so that addTile can put palettes in parts the resource does
        // not store.
        palettes = new int[Math.max(partCount, 21)][];
        for (int i = 0; i < partCount; i++) {
            palettes[i] = new int[size];
            for (int j = 0; j < size; j++, pos += 2) {
                int c = (src[pos] & 0xFF) + ((src[pos + 1] & 0xFF) << 8);
                if (pixelFormat == 17476) {
                    if ((c & 0xF000) != 0xF000) {
                        hasAlpha = true;
                    }
                    // In this format each entry holds four 4-bit fields, alpha first, and each
                    // field is doubled to 8 bits: 0xF80C becomes 0xFF8800CC. Any alpha other than
                    // full sets hasAlpha.
                    palettes[i][j] = ((c & 0xF000) << 16 | (c & 0xF000) << 12 | (c & 0xF00) << 12
                            | (c & 0xF00) << 8 | (c & 0xF0) << 8 | (c & 0xF0) << 4 | (c & 0xF) << 4 | c & 0xF);
                } else if (c == 0xF81F) {
                    hasAlpha = true;
                } else {
                    // Other entries are 5-6-5 colours widened by shifting, so their low bits stay
                    // zero: 0xFFFF gives 0xFFF8FCF8.
                    palettes[i][j] = 0xFF000000 | (c & 0xF800) << 8 | (c & 0x07E0) << 5 | (c & 0x001F) << 3;
                }
            }
        }
        compression = (short) ((src[pos] & 0xFF) + ((src[pos + 1] & 0xFF) << 8));
        pos += 2;
        if (compression == COMPRESSION_5221) {
            indexMask = 1;
            // indexShift becomes the number of index bits for the palette size and indexMask
            // selects them. With 16 entries the shift is 4 and the mask 15, leaving the byte's
            // high bits for a run length.
            for (int i = size - 1; i != 0; i >>= 1) {
                indexMask <<= 1;
                indexShift++;
            }
            indexMask--;
        }
        dataOffsets = new int[moduleCount];
        int total = 0;
        // A first pass sums the block lengths so pixelData is allocated only once. Each block is a
        // 2-byte length followed by its bytes.
        for (int i = 0, p = pos; i < moduleCount; i++) {
            int n = (src[p] & 0xFF) + ((src[p + 1] & 0xFF) << 8);
            dataOffsets[i] = total;
            total += n;
            p += 2 + n;
        }
        pixelData = new byte[total];
        for (int i = 0; i < moduleCount; i++) {
            int n = (src[pos] & 0xFF) + ((src[pos + 1] & 0xFF) << 8);
            System.arraycopy(src, pos + 2, pixelData, dataOffsets[i], n);
            pos += 2 + n;
        }
        parts = new Image[palettes.length][];
    }

    /** Turns module m into opaque or alpha pixels with the given palette. */
    private int[] decode(int m, int[] pal) {
        int n = moduleW[m] * moduleH[m];
        // The eight spare entries are needed because the packed formats write two, four or eight
        // pixels per byte without checking n. The last byte may therefore write up to seven pixels
        // past n.
        int[] out = new int[n + 8];
        int p = dataOffsets[m];
        int i = 0;
        while (i < n) {
            int b = pixelData[p++] & 0xFF;
            if (compression == COMPRESSION_5221) {
                // The run is the high bits plus one: with 16 entries, byte 0x35 writes four pixels
                // of index 5.
                for (int r = b >> indexShift; r >= 0 && i < n; r--) {
                    out[i++] = pal[b & indexMask];
                }
            } else if (compression == COMPRESSION_RUNLENGTH) {
                // A byte above 127 is a run of b - 128 pixels in the colour the next byte indexes,
                // so 0x83, 0x07 gives three pixels of index 7. Lower bytes are single pixels.
                if (b > 127) {
                    int c = pal[pixelData[p++] & 0xFF];
                    for (int r = b - 128; r > 0; r--) {
                        out[i++] = c;
                    }
                } else {
                    out[i++] = pal[b];
                }
            } else if (compression == COMPRESSION_5321) {
                // Each byte holds two indexes, high nibble first.
                out[i++] = pal[b >> 4 & 0xF];
                out[i++] = pal[b & 0xF];
            } else if (compression == COMPRESSION_2111) {
                for (int s = 6; s >= 0; s -= 2) {
                    out[i++] = pal[b >> s & 3];
                }
            } else if (compression == COMPRESSION_1111) {
                for (int s = 7; s >= 0; s--) {
                    out[i++] = pal[b >> s & 1];
                }
            } else {
                out[i++] = pal[b];
            }
        }
        return out;
    }

    /**
     * Builds the images of the modules from first to last (-1: to the end) with palette
     * colourSet into part part; a source part of 0 or more shares that part's images instead.
     */
    void placePart(int part, int first, int last, int source) {
        if (palettes == null || pixelData == null) {
            return;
        }
        if (last < 0) {
            last = moduleCount - 1;
        }
        if (parts[part] == null) {
            parts[part] = new Image[moduleCount];
        }
        for (int m = first; m <= last; m++) {
            // A source part is shared only once it has been built; otherwise the module is decoded
            // from this part's palette. Modules of zero size stay null and draw as nothing.
            if (source >= 0 && parts[source] != null) {
                parts[part][m] = parts[source][m];
            } else if (moduleW[m] > 0 && moduleH[m] > 0 && palettes[part] != null) {
                // With hasAlpha set, palette entries of 0 come out transparent; without it every
                // pixel is opaque.
                parts[part][m] = Image.createRGBImage(decode(m, palettes[part]), moduleW[m], moduleH[m], hasAlpha);
            }
        }
    }

    /** The scaled build of the character parts; the images are built at their own size. */
    void placePartScaled(int part, int first, int last, int source, int scale) {
        placePart(part, first, last, source);
    }

    /** Builds the parts from first on that have a palette. */
    void loadParts(int first, int source) {
        for (int i = first; i < partCount; i++) {
            placePart(i, 0, -1, -1);
        }
    }

    /** Drops the packed pixels once every part is built; the images stay. */
    void finishLayout() {
        // Once this has run, placePart returns at once. Parts not built by then, including
        // palettes added by addTile, never get images.
        pixelData = null;
        dataOffsets = null;
    }

    void release() {
        parts = null;
        pixelData = null;
        palettes = null;
    }

    /**
     * Makes palette part from palette 0, its first entries taken from the row colours and the
     * ones after from the column colours.
     */
    void addTile(int part, int[] rowColors, int[] colColors) {
        if (palettes == null || palettes[0] == null) {
            return;
        }
        int[] pal = new int[palettes[0].length];
        System.arraycopy(palettes[0], 0, pal, 0, pal.length);
        // Entry 0 of palette 0 is kept. With 16 entries, 3 row and 4 column colours fill entries 1
        // to 3 and 4 to 7, and the rest stay as in palette 0.
        System.arraycopy(rowColors, 0, pal, 1, Math.min(rowColors.length, pal.length - 1));
        if (1 + rowColors.length < pal.length) {
            System.arraycopy(colColors, 0, pal, 1 + rowColors.length, Math.min(colColors.length, pal.length - 1 - rowColors.length));
        }
        palettes[part] = pal;
        if (parts != null) {
            // Dropping the old images means no image from the old palette stays in this part.
            parts[part] = null;
        }
    }

    void applyTiles(int part, int[] rowColors, int[] colColors) {
        addTile(part, rowColors, colColors);
    }

    void setTiles(int part, int[] rowColors, int[] colColors) {
        addTile(part, rowColors, colColors);
    }

    /** Adds a frame range to the build; every module is built by build. */
    void addRegion(int part, int first, int last, int source, int unused) {
        placePart(part, 0, -1, source);
    }

    void build() {
        finishLayout();
    }

    void setPalette(int p) {
        palette = p;
    }

    void setStyle(int p) {
        setPalette(p);
    }

    void setFont(int p) {
        setPalette(p);
    }

    void setPage(int p) {
        setPalette(p);
    }

    void setMode(int p) {
        setPalette(p);
    }

    void setVariant(int p) {
        setPalette(p);
    }

    int getMode() {
        return palette;
    }

    void setState(int s) {
        state = s;
    }

    void setSlot(int s) {
        ownSlot = s;
    }

    static void allocEntries(int n) {
        entries = new int[n][];
    }

    static void setEntry(int i, int[] entry) {
        entries[i] = entry;
    }

    static void clearSlot(int i) {
        if (entries != null) {
            entries[i] = null;
        }
    }

    static void loadSlot(int s) {
        slot = s;
    }

    /** Advances nothing: the animations are timed by their actors. */
    void update() {
    }

    int frameCount(int anim) {
        return animFrames[anim] & 0xFF;
    }

    private void drawModule(Graphics g, int m, int x, int y, int flags) {
        // The palette field picks the part, and a part not built yet draws nothing.
        Image[] images = parts != null ? parts[palette] : null;
        if (images == null || images[m] == null) {
            return;
        }
        if ((flags & 7) == 0) {
            g.drawImage(images[m], x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawRegion(images[m], 0, 0, moduleW[m], moduleH[m], TRANSFORMS[flags & 7], x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws frame f with x, y as its origin; flags 1 and 2 mirror it. Nested parts (flag 0x10)
     * are frames themselves. With bounds given, only the box is measured, in 1/256 px.
     */
    private void frame(Graphics g, int f, int x, int y, int flags, int[] bounds) {
        for (int i = 0; i < (frameParts[f] & 0xFF); i++) {
            int p = frameStart[f] + i;
            int aux = partFlags[p] & 0xFF;
            // Module indexes take ten bits: the low eight come from partModule and the top two
            // from flag bits 6 and 7. So partModule 5 with flags 0x40 gives module 261.
            int m = partModule[p] & 0xFF | (aux & 0xC0) << 2;
            boolean nested = (aux & 0x10) != 0;
            int w = nested ? 0 : moduleW[m];
            int h = nested ? 0 : moduleH[m];
            // Mirroring puts the part's far edge at the offset: offset 3 and width 10 give x - 13.
            // Nested frames have width 0 here and mirror on their own.
            int px = (flags & 1) != 0 ? x - partX[p] - w : x + partX[p];
            int py = (flags & 2) != 0 ? y - partY[p] - h : y + partY[p];
            if (nested) {
                // Flags combine by XOR, so a nested part mirrored inside a mirrored frame comes
                // out unmirrored.
                frame(g, m, px, py, flags ^ aux & 0xF, bounds);
            } else if (bounds != null) {
                bounds[0] = Math.min(bounds[0], px << 8);
                bounds[1] = Math.min(bounds[1], py << 8);
                // Shift binds more loosely than +, so this is (px + w) << 8.
                bounds[2] = Math.max(bounds[2], px + w << 8);
                bounds[3] = Math.max(bounds[3], py + h << 8);
            } else {
                drawModule(g, m, px, py, flags ^ aux & 0xF);
            }
        }
    }

    void drawSprite(Graphics g, int f, int x, int y, int flags, int dx, int dy) {
        // A frame index out of range draws nothing.
        if (f >= 0 && f < frameParts.length) {
            frame(g, f, x, y, flags, null);
        }
    }

    void draw(Graphics g, int f, int x, int y, int flags, int dx, int dy) {
        drawSprite(g, f, x, y, flags, dx, dy);
    }

    void paintFrame(Graphics g, int f, int x, int y, int flags, int dx, int dy) {
        drawSprite(g, f, x, y, flags, dx, dy);
    }

    void drawTiledBackground(Graphics g, int f, int x, int y, int flags, int dx, int dy) {
        drawSprite(g, f, x, y, flags, dx, dy);
    }

    /** Draws frame f at x, y, which also builds the images it needs. */
    void paintFrame(Graphics g, int f, int x, int y) {
        drawSprite(g, f, x, y, 0, 0, 0);
    }

    void cacheFrames(Graphics g, int f, int x, int y) {
        paintFrame(g, f, x, y);
    }

    /** Box of frame f at x, y (1/16 px), as minX, minY, maxX, maxY in the frame's units. */
    void frameBounds(int[] r, int f, int x, int y, int flags, int dx, int dy) {
        r[0] = r[1] = Integer.MAX_VALUE;
        r[2] = r[3] = Integer.MIN_VALUE;
        frame(null, f, 0, 0, flags, r);
        // A frame with no modules leaves min above max, so the box collapses to zero size at x, y.
        if (r[0] > r[2]) {
            r[0] = r[1] = r[2] = r[3] = 0;
        }
        r[0] += x;
        r[1] += y;
        r[2] += x;
        r[3] += y;
    }

    /** Box of the first frame of animation anim. */
    void frameBoundsAt(int[] r, int anim, int x, int y) {
        int i = animStart[anim] * 5;
        // The fifth byte holds the frame's top two index bits and, in its low four bits, the draw
        // flags, just as parts do.
        frameBounds(r, frameData[i] & 0xFF | (frameData[i + 4] & 0xC0) << 2, x, y, frameData[i + 4] & 0xF, 0, 0);
    }

    /** The box of an actor without frames: the point itself. */
    static void boundsAt(int[] r, int x, int y) {
        r[0] = r[2] = x;
        r[1] = r[3] = y;
    }

    private int charFrame(char c) {
        int f = data != null && c < data.length ? data[c] & 0xFF : 0;
        // Characters past the map, or mapped past the frame count, use frame 0.
        return f < frameParts.length ? f : 0;
    }

    private int charWidth(char c) {
        if (c == ' ' || frameParts.length == 0) {
            // A space, or any character of a font without frames, is as wide as module 0.
            return moduleCount > 0 ? moduleW[0] : 0;
        }
        int f = charFrame(c);
        int w = 0;
        for (int i = 0; i < (frameParts[f] & 0xFF); i++) {
            int p = frameStart[f] + i;
            int m = partModule[p] & 0xFF | (partFlags[p] & 0xC0) << 2;
            w = Math.max(w, partX[p] + moduleW[m]);
        }
        // Each glyph is followed by one pixel of spacing.
        return w + 1;
    }

    private static boolean isBreak(char c) {
        return c == '\n' || c == '|';
    }

    private int lineWidth(String s, int from, int to) {
        int w = 0;
        for (int i = from; i < to; i++) {
            w += charWidth(s.charAt(i));
        }
        return w;
    }

    /** Measures the widest line of s into maxWidth. */
    void layout(String s) {
        maxWidth = 0;
        // i runs up to s.length() so the last line is measured too: "a|bc" measures "a" and "bc".
        for (int start = 0, i = 0; i <= s.length(); i++) {
            if (i == s.length() || isBreak(s.charAt(i))) {
                maxWidth = Math.max(maxWidth, lineWidth(s, start, i));
                start = i + 1;
            }
        }
    }

    private int lineHeight() {
        // Lines are spaced two pixels apart.
        return (lineHeights != null ? lineHeights[0] : 0) + 2;
    }

    /**
     * Draws s, each '|' or newline starting a line; anchor bits 1 and 8 centre or right-align
     * the lines on x, 2 and 32 centre or bottom-align the block on y.
     */
    void drawString(Graphics g, String s, int x, int y, int anchor) {
        int lines = 1;
        for (int i = 0; i < s.length(); i++) {
            if (isBreak(s.charAt(i))) {
                lines++;
            }
        }
        if ((anchor & 2) != 0) {
            // The multiplication binds first: 3 lines of height 10 (12 with spacing) move y up by
            // 18.
            y -= lines * lineHeight() >> 1;
        } else if ((anchor & 32) != 0) {
            y -= lines * lineHeight();
        }
        for (int start = 0, i = 0; i <= s.length(); i++) {
            if (i == s.length() || isBreak(s.charAt(i))) {
                int w = lineWidth(s, start, i);
                int cx = (anchor & 1) != 0 ? x - (w >> 1) : (anchor & 8) != 0 ? x - w : x;
                for (int k = start; k < i; k++) {
                    char c = s.charAt(k);
                    // Clip indexes count the whole string, breaks included, so with 0 and 3,
                    // "ab|cd" draws only a and b. Spaces take width but are never drawn.
                    if (c != ' ' && (clipStart < 0 || k >= clipStart && k < clipEnd)) {
                        frame(g, charFrame(c), cx, y, 0, null);
                    }
                    cx += charWidth(c);
                }
                y += lineHeight();
                start = i + 1;
            }
        }
    }

    void drawText(Graphics g, String s, int x, int y, int anchor) {
        drawString(g, s, x, y, anchor);
    }

    void drawLabel(Graphics g, String s, int x, int y, int anchor) {
        drawString(g, s, x, y, anchor);
    }

    void drawMultiline(Graphics g, String s, int x, int y, int anchor) {
        drawString(g, s, x, y, anchor);
    }

    /** Draws s wrapped to width w. */
    void drawWrapped(Graphics g, String s, int x, int y, int w, int anchor) {
        drawString(g, wrap(s, w), x, y, anchor);
    }

    void drawText(Graphics g, String s, int x, int y, int w, int anchor) {
        drawWrapped(g, s, x, y, w, anchor);
    }

    void drawTextBox(Graphics g, String s, int x, int y, int w, int anchor) {
        drawWrapped(g, s, x, y, w, anchor);
    }

    void drawWrappedText(Graphics g, String s, int x, int y, int w, int anchor) {
        drawWrapped(g, s, x, y, w, anchor);
    }

    /** Draws s shifted left by offset inside a box of the given width at x. */
    void drawScrollingText(Graphics g, String s, int x, int y, int w, int anchor, int offset, int width) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // The clip spans one line above and one below y and is intersected with the caller's clip,
        // which is restored afterwards.
        g.clipRect(x, y - lineHeight(), w, lineHeight() * 2);
        // Centring is dropped so the text starts at x - offset.
        drawString(g, s, x - offset, y, anchor & ~1);
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Breaks s at spaces so no line is wider than w and returns it with '|' between the lines;
     * lineEnds[i] gets the index where line i ends.
     */
    String wrap(String s, int w) {
        StringBuffer out = new StringBuffer();
        int line = 0;
        int width = 0;
        int lastSpace = -1;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (isBreak(c)) {
                width = 0;
                lastSpace = -1;
                // lineEnds wraps at its length, so past 64 lines the first entries are
                // overwritten.
                lineEnds[line++ % lineEnds.length] = i;
                out.append('|');
                continue;
            }
            width += charWidth(c);
            out.append(c);
            if (c == ' ') {
                lastSpace = out.length() - 1;
            }
            if (width > w) {
                if (lastSpace >= 0) {
                    out.setCharAt(lastSpace, '|');
                    width = lineWidth(out.toString(), lastSpace + 1, out.length());
                    // out keeps one character for each character of s, so the space's index in out
                    // is also its index in s, and that index is what gets stored.
                    lineEnds[line++ % lineEnds.length] = i - (out.length() - 1 - lastSpace);
                    lastSpace = -1;
                } else {
                    // With no space on the line nothing is broken, and the line stays wider than
                    // w.
                    lineEnds[line++ % lineEnds.length] = i;
                }
            }
        }
        // The last entry is the end of the text.
        lineEnds[line % lineEnds.length] = s.length();
        return out.toString();
    }

    String wrapText(String s, int w) {
        return wrap(s, w);
    }

    /** Number of lines s takes when wrapped to width w. */
    int measureText(String s, int w) {
        String t = wrap(s, w);
        int lines = 1;
        for (int i = 0; i < t.length(); i++) {
            // Breaks already in s count as lines too.
            if (t.charAt(i) == '|') {
                lines++;
            }
        }
        return lines;
    }

    /** Text from the string tables uses '\n' escapes for line breaks; they become '|'. */
    static String normalize(String s) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Both \n and \N are converted, and a backslash at the end is kept as it is.
            if (c == '\\' && i + 1 < s.length() && (s.charAt(i + 1) == 'n' || s.charAt(i + 1) == 'N')) {
                out.append('|');
                i++;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
