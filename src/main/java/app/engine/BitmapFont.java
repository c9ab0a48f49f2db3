/*
 * Loads a packed font or sprite sheet from a byte array and draws its glyphs with MIDP Graphics.
 * Glyphs come either from one prebuilt image per page or from per-glyph palette-indexed pixel
 * streams, which are decoded ahead of time by decodeRange or at draw time. Drawing is
 * hierarchical: a composite (a "ch" here) lists entries, and each entry is either a leaf glyph
 * painted by paintGlyph or another composite drawn recursively, with flip bits XOR-combined on the
 * way down. Text calls map UTF-8 bytes through the static charIndex to entries of composite 0 and
 * advance by glyph widths and bearings. wrapText fills the static lineBreaks table, which
 * drawWrapped then walks line by line. Measuring reuses the draw path with the static measuring
 * flag set; load must run first, and the Graphics, bounds, text range and line table are static
 * and so shared by every instance.
 */
package app.engine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class BitmapFont {

    /**
     * Set by load when any palette color is not fully opaque; paintGlyph passes it to drawRGB for
     * glyphs decoded at draw time.
     */
    private boolean hasAlpha;

    private int[][] pageColors;

    /**
     * One of the COMPRESSION_ constants, read from the header; decodePixels picks its unpacking
     * loop by it, and any other value decodes no pixels.
     */
    private short compression;
    /**
     * Indexed by page; each row holds paletteSize ARGB colors, and decodePixels uses the row of
     * currentPage.
     */
    private int[][] palettes;
    /**
     * Per-page byte blocks of the page-image format, kept only while load builds the page images.
     */
    private byte[][] pageData;

    /**
     * Per composite of the second-level table, the number of its entries; load turns these into
     * the running starts in charDataStart.
     */
    byte[] charWidths;

    /**
     * With glyphY, the source corner of each glyph inside its page image, used only by the
     * page-image format; bytes, so read as 0..255.
     */
    private byte[] glyphX; /* pos in page */
    private byte[] glyphY;
    /**
     * Glyph sizes are stored as 16-bit values but read everywhere through & 0xFF, so only the low
     * byte counts.
     */
    private short[] glyphWidths;
    private short[] glyphHeights;

    /**
     * Start of each composite's entries in glyphIndex and its parallel tables, the running sum of
     * charGlyphCount: counts 2, 3, 1 give starts 0, 2, 5.
     */
    private short[] charGlyphStart;
    private byte[] charGlyphCount;

    /**
     * Entry tables, all of one length: glyphIndex is the low 8 bits of the entry's target, and
     * glyphAux gives bits 8 and 9 in its top two bits, 0x10 for a nested composite versus a leaf
     * glyph, and flip bits in its low four.
     */
    private byte[] glyphIndex;
    private byte[] glyphIndexLow;
    private byte[] glyphAux;
    /**
     * Read only through getCharFlag, indexed like the second-level entries.
     */
    private byte[] charFlags;
    private byte[] glyphBearingX;
    private byte[] glyphBearingY;

    /**
     * Second-level entry offsets used by drawCharTransformed; glyphFlagsHigh gives that entry bits
     * 8 and 9 of its target and its flip bits, as glyphAux does.
     */
    private byte[] offsetX;
    private byte[] offsetY;
    private byte[] glyphFlagsHigh;

    /**
     * Static and set outside this class: maps a character value from readChar to an entry number
     * of composite 0, so one table serves every font.
     */
    static byte[] charIndex;
    /**
     * Start of each composite's entries in the second-level table; counts 3, 1 give starts 0, 3.
     */
    private short[] charDataStart;

    /**
     * 32-bit header word: 0x01000000 selects decoded per-glyph pixels, and FORMAT_PAGES_RODATA
     * selects one prebuilt image per page.
     */
    private int formatFlags;
    /**
     * Extra pixels between text lines, added to glyph 0's height for each newline and each wrapped
     * line.
     */
    private byte lineSpacing = 0;
    /**
     * Added to the advance of each non-space character in drawing, measuring and wrapping; static,
     * so shared by all fonts.
     */
    static byte letterSpacing = 0;

    /* number of pages */
    int pageCount;
    /* number of colors in a palette */
    private int paletteSize;

    /**
     * In the compressed format, all glyph streams packed back to back; in the page-image format, a
     * scratch buffer that load refills per page.
     */
    private byte[] pixelData;
    /**
     * Start of each glyph's stream inside pixelData.
     */
    private int[] dataOffsets;
    /**
     * For COMPRESSION_5221 only: indexMask picks the palette index from a byte, and indexShift
     * moves the repeat count down.
     */
    private int indexMask;
    private int indexShift;

    /**
     * pages[page] holds either one Image per glyph (compressed format, filled lazily) or a single
     * page image (page-image format).
     */
    Image[][] pages;

    /**
     * When 1, paintGlyph only widens minX..maxY and draws nothing; measureChar and measureString
     * set it around a draw pass.
     */
    private static int measuring = 0;
    private static int minX;
    private static int minY;
    private static int maxX;
    private static int maxY;

    /**
     * Byte range that drawTextRange and measureLines walk, where -1 means the whole array;
     * drawWrapped sets them per line and resets them to -1.
     */
    private static int rangeStart = -1;
    private static int rangeEnd = -1;

    /**
     * Widest line in pixels from the last measureLines call; also the value measureTextWidth
     * returns.
     */
    static int maxWidth;

    /**
     * Total text height from the last measureLines call: glyph 0's height plus one line step per
     * newline.
     */
    private static int cursorY;

    /**
     * Page to return to on a 0x01 byte with value 255; it is restored after drawWrapped and after
     * standalone drawTextRange calls.
     */
    private int savedPage;

    /**
     * Shared result of wrapText: slot 0 is the line count, then one (end index, width) pair per
     * line, so at most 49 lines fit.
     */
    static short[] lineBreaks = new short[100];

    /**
     * Scratch bounds for measureWidth and measureHeight, in the order minX, minY, maxX, maxY.
     */
    static int[] boundsScratch = new int[4];

    /**
     * Set true by drawTextRange and cleared only by drawWrapped before each line; it decides
     * whether a call saves and restores currentPage.
     */
    private boolean drawing;

    static Graphics graphics;

    /* FORMAT FLAGS */
    private static final int FORMAT_PAGES_RODATA = 0x20000000;

    /**
     * Number of leaf glyphs; in the text code, an entry whose target is at or past it falls back
     * to entry 0.
     */
    private int glyphCount;
    /**
     * Page whose palette and images paintGlyph and decodePixels use; changed by setCurrentPage and
     * by 0x01 control bytes in text.
     */
    private int currentPage;
    /**
     * Shared decode target returned by decodePixels. Each decode overwrites the last, and a glyph
     * may hold at most 16384 pixels, for example 128 by 128.
     */
    private static int[] pixelBuffer = new int[16384];

    /* COMPRESSION SCHEMES */
    private static final short COMPRESSION_RUNLENGTH = 10225;
    private static final short COMPRESSION_5321 = 5632;
    private static final short COMPRESSION_5221 = 25840;
    private static final short COMPRESSION_3121 = (short) 22018;
    private static final short COMPRESSION_2111 = 1024;
    private static final short COMPRESSION_1111 = 512;

    /**
     * Indexed by flip & 7: 1 mirrors horizontally, 2 vertically (mirror plus 180 degrees), 3 does
     * both, and 4 to 7 are the same combinations with the axis swap.
     */
    private static final int[] transforms = {
        Sprite.TRANS_NONE,
        Sprite.TRANS_MIRROR,
        Sprite.TRANS_MIRROR_ROT180,
        Sprite.TRANS_ROT180,
        Sprite.TRANS_ROT90,
        Sprite.TRANS_MIRROR_ROT90,
        Sprite.TRANS_MIRROR_ROT270,
        Sprite.TRANS_ROT270
    };

    /**
     * Parses the whole font from data: glyph sizes, then entry, composite and second-level tables,
     * then pixel data. With a glyph count of zero it stops after the tables and loads no pixels.
     */
    final void load(byte[] data, int offset) {
        // the header is always read from the start of the buffer
        offset++;
        byte positionsFlag = data[0];
        offset++;
        int countLow = data[1] & 0xFF;
        offset++;
        // 16-bit little-endian count: bytes 0x34, 0x01 give 0x134 = 308.
        glyphCount = countLow + ((data[2] & 0xFF) << 8);

        if (glyphCount > 0) {
            // Positions exist only for flag 1; in that case the read position becomes absolute (3
            // plus glyphCount, then plus glyphCount again), whatever offset was passed.
            if (positionsFlag == 1) {
                glyphX = new byte[glyphCount];
                glyphY = new byte[glyphCount];

                System.arraycopy(data, 3, glyphX, 0, glyphCount);
                offset = 3 + glyphCount;
                System.arraycopy(data, offset, glyphY, 0, glyphCount);
                offset += glyphCount;
            }

            glyphWidths = new short[glyphCount];
            glyphHeights = new short[glyphCount];

            for (int i = 0; i < glyphCount; i++) {
                // Each size is two little-endian bytes; Java evaluates the two offset++ left to
                // right, so the low byte is read first.
                glyphWidths[i] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
            }

            for (int i = 0; i < glyphCount; i++) {
                glyphHeights[i] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
            }
        }

        int count;

        // Entry table: a count, then count bytes each of glyphIndex, bearing X, bearing Y and aux,
        // stored table after table.
        count = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);

        if (count > 0) {
            glyphIndex = new byte[count];
            glyphBearingX = new byte[count];
            glyphBearingY = new byte[count];
            glyphAux = new byte[count];

            System.arraycopy(data, offset, glyphIndex, 0, count);
            offset += count;
            System.arraycopy(data, offset, glyphBearingX, 0, count);
            offset += count;
            System.arraycopy(data, offset, glyphBearingY, 0, count);
            offset += count;
            System.arraycopy(data, offset, glyphAux, 0, count);
            offset += count;
        }

        // Composite table: per composite its entry count, whose running sum becomes
        // charGlyphStart.
        count = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);

        if (count > 0) {
            charGlyphCount = new byte[count];
            charGlyphStart = new short[count];

            System.arraycopy(data, offset, charGlyphCount, 0, count);
            offset += count;

            short idx = 0;

            for (int i = 0; i < count; i++) {
                charGlyphStart[i] = idx;
                idx += charGlyphCount[i] & 0xFF;
            }
        }

        // Second-level entry table: five parallel byte tables of count bytes each.
        count = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);

        if (count > 0) {
            glyphIndexLow = new byte[count];
            charFlags = new byte[count];
            offsetX = new byte[count];
            offsetY = new byte[count];
            glyphFlagsHigh = new byte[count];

            System.arraycopy(data, offset, glyphIndexLow, 0, count);
            offset += count;
            System.arraycopy(data, offset, charFlags, 0, count);
            offset += count;
            System.arraycopy(data, offset, offsetX, 0, count);
            offset += count;
            System.arraycopy(data, offset, offsetY, 0, count);
            offset += count;
            System.arraycopy(data, offset, glyphFlagsHigh, 0, count);
            offset += count;
        }

        // Second-level composite table: counts, then running starts built like charGlyphStart.
        count = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);

        if (count > 0) {
            charWidths = new byte[count];
            charDataStart = new short[count];

            System.arraycopy(data, offset, charWidths, 0, count);
            offset += count;

            short idx = 0;

            for (int i = 0; i < count; i++) {
                charDataStart[i] = idx;
                idx += charWidths[i] & 0xFF;
            }
        }

        // Without glyphs, formatFlags stays 0 and decodeRange returns at once.
        if (glyphCount <= 0) {
            return;
        }

        // Two bytes are skipped unread before the little-endian 32-bit format word.
        offset++;
        offset++;
        formatFlags = (data[offset++] & 0xFF)
                + ((data[offset++] & 0xFF) << 8)
                + ((data[offset++] & 0xFF) << 16)
                + ((data[offset++] & 0xFF) << 24);

        // Bit 0x01000000 marks per-glyph palette-indexed pixel streams.
        boolean isCompressed = (formatFlags & 0x01000000) != 0;

        if (isCompressed) {
            short pixelFormat = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
            pageCount = data[offset++] & 0xFF;
            paletteSize = data[offset++] & 0xFF;

            // A stored 0 stands for 256, so one byte can express 1..256 colors.
            if (paletteSize == 0) {
                paletteSize = 256;
            }

            // Arrays sized for up to 21 pages; only the first pageCount rows are filled.
            palettes = new int[21][];
            pageColors = new int[21][];

            for (int i = 0; i < pageCount; i++) {
                // Rows start zero-filled, so a pixelFormat matching neither branch below gives an
                // all-zero, transparent black palette.
                palettes[i] = new int[paletteSize];
                pageColors[i] = new int[paletteSize];

                // 4 bits per channel with alpha in the top nibble; each nibble is copied into both
                // halves of its byte, so 0xF80C becomes 0xFF8800CC.
                if (pixelFormat == 17476) {
                    for (int j = 0; j < paletteSize; j++) {
                        int color = data[offset++] & 0xFF;
                        color += (data[offset++] & 0xFF) << 8;
                        // Any alpha nibble below 0xF makes glyphs drawn with alpha processing.
                        if ((color & 0xF000) != 0xF000) {
                            hasAlpha = true;
                        }
                        int c = (color & 0xF000) << 16;
                        c |= (color & 0xF000) << 12;
                        c |= (color & 0xF00) << 12;
                        c |= (color & 0xF00) << 8;
                        c |= (color & 0xF0) << 8;
                        c |= (color & 0xF0) << 4;
                        c |= (color & 0x0F) << 4;
                        c |= (color & 0x0F);
                        palettes[i][j] = c;
                        pageColors[i][j] = palettes[i][j];
                    }
                } else if (pixelFormat == 25861) {
                    for (int j = 0; j < paletteSize; j++) {
                        int color16 = data[offset++] & 0xFF;
                        color16 += (data[offset++] & 0xFF) << 8;
                        int color = 0xFF000000;
                        if (color16 == 0xF81F) {
                            hasAlpha = true;
                            color = 0;
                        }
                        color |= (color16 & 0xF800) << 8;
                        color |= (color16 & 0x07E0) << 5;
                        color |= (color16 & 0x001F) << 3;
                        palettes[i][j] = color;
                        pageColors[i][j] = palettes[i][j];
                    }
                }
            }

            compression = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));

            // 5221 packs a palette index in the low bits of each byte and a repeat count in the
            // high bits. The loop counts the bits needed for paletteSize - 1: 16 colors give
            // indexShift 4 and indexMask 15, 5 colors give 3 and 7.
            if (compression == COMPRESSION_5221) {
                indexShift = 0;
                indexMask = 1;
                int i = paletteSize - 1;
                while (i != 0) {
                    i >>= 1;
                    indexMask <<= 1;
                    indexShift++;
                }
                indexMask--;
            }

            if (glyphCount > 0) {
                dataOffsets = new int[glyphCount];
                int totalSize = 0;
                int idx = offset;

                // First pass only sums the 2-byte size prefixes to lay out the packed buffer, and
                // offset itself does not move: sizes 10 and 4 give offsets 0 and 10 and a 14-byte
                // buffer.
                for (int i = 0; i < glyphCount; i++) {
                    int size = (data[idx++] & 0xFF) + ((data[idx++] & 0xFF) << 8);
                    dataOffsets[i] = totalSize;
                    idx += size;
                    totalSize += size;
                }

                pixelData = new byte[totalSize];

                // Second pass copies each stream without its size prefix, so dataOffsets point
                // straight at pixel bytes.
                for (int i = 0; i < glyphCount; i++) {
                    int size = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
                    System.arraycopy(data, offset, pixelData, dataOffsets[i], size);
                    offset += size;
                }
            }
        }

        // Page-image format: one encoded image per page, assembled from a shared template plus
        // that page's bytes and decoded by Image.createImage.
        boolean isRodata = (formatFlags & FORMAT_PAGES_RODATA) != 0;

        if (isRodata) {
            pageCount = data[offset++] & 0xFF;
            paletteSize = data[offset++] & 0xFF;
            if (paletteSize == 0) {
                paletteSize = 256;
            }
            count = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);

            // Template layout for paletteSize p: a fixed 41-byte head, p*3 + 4 page bytes, 8 fixed
            // bytes, p page bytes, 4 page bytes, then count shared bytes. With p = 16 these start
            // at 41, 93, 101, 117 and 121.
            int paletteOffset = 33 + paletteSize * 3 + 12;
            int imageDataOffset = paletteOffset + paletteSize + 12;

            pixelData = new byte[imageDataOffset + count];

            // Only the shared parts are copied here; the page slots are filled per page in the
            // loop below.
            System.arraycopy(data, offset, pixelData, 0, 41);
            offset += 41;
            System.arraycopy(data, offset, pixelData, paletteOffset, 8);
            offset += 8;
            System.arraycopy(data, offset, pixelData, imageDataOffset, count);
            offset += count;

            pageData = new byte[pageCount][];

            int pageOffset = (paletteSize * 3 + 4);

            for (int i = 0; i < pageCount; i++) {
                // Each page block is a length byte n, then p*3 + 4 bytes, n bytes and 4 more
                // bytes; totalSize covers everything after the length byte.
                count = (data[offset++] & 0xFF);
                int totalSize = pageOffset + count + 4;
                pageData[i] = new byte[totalSize];
                System.arraycopy(data, offset, pageData[i], 0, totalSize);
                offset += totalSize;
            }

            pages = new Image[pageCount][];

            // rebuild one encoded image per page from the shared buffer and the page's own chunk data
            for (int i = 0; i < pageCount; i++) {
                count = 0;
                System.arraycopy(pageData[i], 0, pixelData, 41, pageOffset);

                int idx = 41 + pageOffset;

                idx += 8;

                count = pageData[i].length - pageOffset - 4;
                System.arraycopy(pageData[i], pageOffset, pixelData, idx, count);
                idx += count;

                // If a page has fewer than paletteSize bytes in that slot, the rest is padded with
                // 0xFF so the template keeps its offsets.
                for (int b = count; b < paletteSize; b++) {
                    pixelData[idx++] = (byte) 0xFF;
                }

                System.arraycopy(pageData[i], pageOffset + count, pixelData, idx, 4);

                pages[i] = new Image[1];
                // createImage runs before the next page overwrites the shared buffer, so one
                // buffer serves all pages.
                pages[i][0] = Image.createImage(pixelData, 0, pixelData.length);
            }
            // Both buffers are dropped once every page image exists; later drawing in this format
            // uses only pages.
            pixelData = null;
            pageData = null;
        }
    }

    /**
     * Decodes every glyph of the page with that page's palette.
     */
    final void loadPage(int pageNum) {
        loadPageRange(pageNum, 0, -1, -1);
    }

    /**
     * An end of -1 means up to the last glyph; a srcPage of 0 or more copies Image references from
     * that page instead of decoding.
     */
    final void loadPageRange(int pageNum, int start, int end, int srcPage) {
        decodeRange(pageNum, start, end, srcPage, null);
    }

    /**
     * Fills pages[pageNum] with cached Images for glyphs start..end inclusive. The compressed
     * format needs pixelData and dataOffsets, so this must run before releaseData. Glyphs that are
     * empty or fail to decode keep a null slot, and paintGlyph then decodes them at draw time.
     */
    final void decodeRange(int pageNum, int start, int end, int srcPage, byte[] alphaPlane) {
        if (glyphCount == 0) {
            return;
        }

        if (end == -1) {
            end = glyphCount - 1;
        }

        if (pages == null) {
            pages = new Image[pageCount][];
        }

        boolean isCompressed = (formatFlags & 0x01000000) != 0;

        if (isCompressed) {
            if (pages[pageNum] == null) {
                pages[pageNum] = new Image[glyphCount];
            }

            // Both pages then draw the same Image objects, so pages[srcPage] must already hold
            // them.
            if (srcPage >= 0) {
                for (int i = start; i <= end; i++) {
                    pages[pageNum][i] = pages[srcPage][i];
                }
            } else {
                // decodePixels reads palettes[currentPage], so the target page is swapped in for
                // the loop and the caller's page is restored afterwards.
                int savedPage = currentPage;
                currentPage = pageNum;

                int i = 0;
                Runtime.getRuntime().freeMemory();

                for (i = start; i <= end; i++) {
                    int w = glyphWidths[i] & 0xFF;
                    int h = glyphHeights[i] & 0xFF;

                    if (w > 0 && h > 0) {
                        int[] pixels = null;

                        pixels = decodePixels(i);

                        if (pixels != null) {
                            if (alphaPlane != null) {
                                // alphaPlane holds one byte per pixel for all glyphs back to back,
                                // so a glyph starts at the sum of w * h over earlier glyphs: sizes
                                // 4x4 and 2x3 put glyph 2 at 22.
                                int off = 0;
                                for (int idx = 0; idx < i; idx++) {
                                    off += (glyphWidths[idx] & 0xFF)
                                            * (glyphHeights[idx] & 0xFF);
                                }
                                for (int px = 0; px < w * h; px++) {
                                    // The byte is sign-extended, but the shift by 24 drops those
                                    // extra bits, so its 8 bits land exactly in the alpha byte.
                                    int tintAlpha = alphaPlane[off + px];
                                    pixels[px] = (pixels[px] & 0x00FFFFFF) | (tintAlpha << 24);
                                }
                            }
                            // Alpha processing is requested only if some pixel is not fully
                            // opaque.
                            boolean hasAlpha = false;
                            for (int h2 = 0; h2 < w * h; h2++) {
                                if ((pixels[h2] & 0xFF000000) != 0xFF000000) {
                                    hasAlpha = true;
                                    break;
                                }
                            }
                            Image img = Image.createRGBImage(pixels, w, h, hasAlpha);
                            pages[pageNum][i] = img;
                        }
                    }
                }
                currentPage = savedPage;
            }
        }

        if ((formatFlags & FORMAT_PAGES_RODATA) != 0) {
            try {
                if (pages[pageNum] == null) {
                    pages[pageNum] = new Image[1];
                }

                int pageOffset = (paletteSize * 3 + 4);
                int imageOffset = paletteSize + 4;

                System.arraycopy(
                        pageData,
                        pageNum * (pageOffset + imageOffset),
                        pixelData,
                        41,
                        pageOffset
                );

                System.arraycopy(
                        pageData,
                        pageNum * (pageOffset + imageOffset) + pageOffset,
                        pixelData,
                        41 + pageOffset + 8,
                        imageOffset
                );

                pages[pageNum][0] = Image.createImage(pixelData, 0, pixelData.length);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Frees the decode sources; cached Images in pages stay. In the compressed format, glyphs
     * without a cached image can no longer be drawn, because decodePixels then returns null.
     */
    final void releaseData() {
        boolean isRodata = (formatFlags & FORMAT_PAGES_RODATA) != 0;

        if (isRodata) {
            pageData = null;
        }

        pixelData = null;
        dataOffsets = null;
    }

    /**
     * idx selects among composite ch's entries in the second-level table.
     */
    final int getCharFlag(int ch, int idx) {
        return charFlags[charDataStart[ch] + idx] & 0xFF;
    }

    /**
     * Returns the number of second-level entries of composite ch.
     */
    final int getCharWidth(int ch) {
        return charWidths[ch] & 0xFF;
    }

    /**
     * Entry count of composite 0, which bounds the entry numbers text may use; the argument is not
     * read.
     */
    private int getFirstCharGlyphCount(int unused) {
        return charGlyphCount[0] & 0xFF;
    }

    /**
     * Bounds come from drawing composite ch at the origin; if nothing is painted, the sentinels
     * remain and the result is -52428800.
     */
    final int measureWidth(int ch) {
        measureString(boundsScratch, ch, 0, 0, 0);
        return boundsScratch[2] - boundsScratch[0];
    }

    /**
     * Height of the same drawn box, maxY - minY.
     */
    final int measureHeight(int ch) {
        measureString(boundsScratch, ch, 0, 0, 0);
        return boundsScratch[3] - boundsScratch[1];
    }

    /**
     * Measures second-level entry idx of composite ch at the origin with no flip; the x, y and
     * flags arguments are not read, and results are relative to that origin.
     */
    final void measureChar(int[] bounds, int ch, int idx, int x, int y, int flags) {
        // The sentinels of plus and minus 102400 are replaced by the first painted glyph.
        minX = 100 * 1024;
        minY = 100 * 1024;
        maxX = -(100 * 1024);
        maxY = -(100 * 1024);

        measuring = 1;

        drawCharTransformed(ch, idx, 0, 0, 0);

        measuring = 0;

        bounds[0] = minX;
        bounds[1] = minY;
        bounds[2] = maxX;
        bounds[3] = maxY;
    }

    /**
     * Works like measureChar but for a whole composite through drawCharGlyphs, with sentinels of
     * plus and minus 26214400; x, y and flags are not read.
     */
    final void measureString(int[] bounds, int ch, int x, int y, int flags) {
        minX = 400 * 64 * 1024;
        minY = 400 * 64 * 1024;
        maxX = -(400 * 64 * 1024);
        maxY = -(400 * 64 * 1024);

        measuring = 1;

        drawCharGlyphs(ch, 0, 0, 0);

        measuring = 0;

        bounds[0] = minX;
        bounds[1] = minY;
        bounds[2] = maxX;
        bounds[3] = maxY;
    }

    /**
     * Sets the static target used by later calls that take no Graphics; all instances share it.
     */
    static void setGraphics(Graphics g) {
        graphics = g;
    }

    /**
     * The third argument is not read: text is anchored at x 120, then aligned by align as in
     * drawTextRange.
     */
    final void drawString(Graphics g, String str, int unused, int y, int align) {
        graphics = g;
        drawText(str, 120, y, align);
    }

    /**
     * Draws raw bytes, decoding two-byte UTF-8 sequences, with the same alignment bits.
     */
    final void drawBytes(Graphics g, byte[] bytes, int x, int y, int align) {
        graphics = g;
        drawBytesAt(bytes, x, y, align);
    }

    final void drawLines(Graphics g, byte[] bytes, short[] lens, int x, int y, int unused1, int unused2, int align) {
        graphics = g;
        drawWrapped(bytes, lens, x, y, 0, -1, align);
    }

    /**
     * Draws second-level entry idx of composite ch with flip bits flags.
     */
    final void drawCharFlipped(Graphics g, int ch, int idx, int x, int y, int flags) {
        graphics = g;
        drawCharTransformed(ch, idx, x, y, flags);
    }

    /**
     * Draws all entries of composite ch with flip bits flags.
     */
    final void drawChar(Graphics g, int ch, int x, int y, int flags) {
        graphics = g;
        drawCharGlyphs(ch, x, y, flags);
    }

    // The sprite callers' names: a frame is an entry, and a frame set or overlay is a page.
    final void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        drawChar(g, frame, x, y, flags);
    }

    /**
     * Both setters only change currentPage, and only to a page below pageCount.
     */
    final void setFrame(int page) {
        setCurrentPage(page);
    }

    final void setOverlayFlag(int page) {
        setCurrentPage(page);
    }

    /**
     * Paints leaf glyph ch directly, skipping the composite tables.
     */
    final void drawCharAt(Graphics g, int ch, int x, int y, int flags) {
        graphics = g;
        paintGlyph(ch, x, y, flags);
    }

    /**
     * Draws one second-level entry: it looks up the entry's target composite and offset, applies
     * the caller's mirror bits to the offset, and draws the composite with the entry's own flip
     * bits XORed in. With flip 1, offsetX 5 at x 100 gives 95.
     */
    private void drawCharTransformed(int ch, int idx, int x, int y, int flip) {
        int pos = charDataStart[ch] + idx;

        // The target is 10 bits: the low byte plus glyphFlagsHigh's top two bits moved to bits 8
        // and 9, so 0x40 with 5 gives 261.
        int rawIdx = glyphIndexLow[pos] & 0xFF;
        rawIdx |= (glyphFlagsHigh[pos] & 0xC0) << 2;
        int newX;
        int newY;

        if ((flip & 4) != 0) {
            if ((flip & 1) != 0) {
                newX = x - offsetX[pos];
            } else {
                newX = x + offsetX[pos];
            }

            if ((flip & 2) != 0) {
                newY = y - offsetY[pos];
            } else {
                newY = y + offsetY[pos];
            }

            // With the axes swapped the offsets apply to the swapped axes, as drawGlyph's nested
            // entries do: offsetX moves the entry down and offsetY across.
            int swapped = newX - x;
            // From the origin, offsets 5 and 2 with no mirror bits place the entry at x 2, y 5.
            newX = x + newY - y;
            newY = y + swapped;
        } else {
            if ((flip & 1) != 0) {
                newX = x - offsetX[pos];
            } else {
                newX = x + offsetX[pos];
            }

            if ((flip & 2) != 0) {
                newY = y - offsetY[pos];
            } else {
                newY = y + offsetY[pos];
            }
        }

        // Only the low four bits of glyphFlagsHigh are flip bits; its top two belong to the target
        // number.
        drawCharGlyphs(rawIdx, newX, newY, flip ^ (glyphFlagsHigh[pos] & 0x0F));
    }

    /**
     * Entries are drawn in table order, so later entries paint over earlier ones.
     */
    final void drawCharGlyphs(int ch, int x, int y, int flags) {
        int count = charGlyphCount[ch] & 0xFF;

        for (int i = 0; i < count; i++) {
            drawGlyph(ch, i, x, y, flags);
        }
    }

    /**
     * Draws entry idx of composite ch: aux bit 0x10 makes the target a nested composite drawn
     * recursively; otherwise it is a leaf glyph painted at its bearing.
     */
    private void drawGlyph(int ch, int idx, int x, int y, int flip) {
        int pos = charGlyphStart[ch] + idx;
        int aux = glyphAux[pos] & 0xFF;

        int msb = aux & 0xC0;

        int rawIdx = glyphIndex[pos] & 0xFF;
        // msb << 2 moves aux bits 0xC0 to 0x300, allowing targets up to 1023: aux 0x80 with
        // glyphIndex 7 gives 519.
        rawIdx |= msb << 2;

        int newX;
        int newY;

        // with the rotation bit set the bearings apply to the swapped axes
        if ((flip & 4) != 0) {
            if ((aux & 0x10) != 0) {
                if ((flip & 1) != 0) {
                    newY = y - glyphBearingX[pos];
                } else {
                    newY = y + glyphBearingX[pos];
                }
                if ((flip & 2) != 0) {
                    newX = x - glyphBearingY[pos];
                } else {
                    newX = x + glyphBearingY[pos];
                }
            } else {
                // Under the axis swap a leaf is drawn height wide and width high, so mirroring on
                // the swapped axes subtracts the width from y and the height from x.
                if ((flip & 1) != 0) {
                    newY = y - (glyphBearingX[pos] + (glyphWidths[rawIdx] & 0xFF));
                } else {
                    newY = y + glyphBearingX[pos];
                }
                if ((flip & 2) != 0) {
                    newX = x - (glyphBearingY[pos] + (glyphHeights[rawIdx] & 0xFF));
                } else {
                    newX = x + glyphBearingY[pos];
                }
            }
        } else if ((aux & 0x10) != 0) {
            // A nested composite mirrors its own contents, so only its offset is negated.
            if ((flip & 1) != 0) {
                newX = x - glyphBearingX[pos];
            } else {
                newX = x + glyphBearingX[pos];
            }

            if ((flip & 2) != 0) {
                newY = y - glyphBearingY[pos];
            } else {
                newY = y + glyphBearingY[pos];
            }
        } else {
            // Mirroring a leaf moves it to the far side of the anchor by bearing plus size:
            // bearing 3 and width 10 cover x+3..x+13 unflipped and x-13..x-3 mirrored.
            if ((flip & 1) != 0) {
                newX = x - (glyphBearingX[pos] + (glyphWidths[rawIdx] & 0xFF));
            } else {
                newX = x + glyphBearingX[pos];
            }

            if ((flip & 2) != 0) {
                newY = y - (glyphBearingY[pos] + (glyphHeights[rawIdx] & 0xFF));
            } else {
                newY = y + glyphBearingY[pos];
            }
        }

        if ((aux & 0x10) != 0) {
            // The combined flip is the caller's bits XOR the entry's low four bits, so two mirrors
            // cancel.
            drawCharGlyphs(rawIdx, newX, newY, flip ^ (aux & 0x0F));
        } else {
            paintGlyph(rawIdx, newX, newY, flip ^ (aux & 0x0F));
        }
    }

    /**
     * Flip bits: 1 mirrors horizontally, 2 vertically, 4 swaps the axes; transforms turns each
     * of the 8 combinations into a Sprite transform.
     */
    private void paintGlyph(int idx, int x, int y, int flip) {
        // These are the stored, unswapped sizes; the swap is applied only where the drawn box is
        // needed.
        int w = glyphWidths[idx] & 0xFF;
        int h = glyphHeights[idx] & 0xFF;

        if (w <= 0 || h <= 0) {
            return;
        }

        // Measuring mode grows the box to cover this glyph, swapping width and height under bit 4,
        // and draws nothing.
        if (measuring == 1) {
            if (x < minX) {
                minX = x;
            }
            if (y < minY) {
                minY = y;
            }

            if ((flip & 4) != 0) {
                if (x + h > maxX) {
                    maxX = x + h;
                }
                if (y + w > maxY) {
                    maxY = y + w;
                }
            } else {
                if (x + w > maxX) {
                    maxX = x + w;
                }
                if (y + h > maxY) {
                    maxY = y + h;
                }
            }
            return;
        }

        int cx = graphics.getClipX();
        int cy = graphics.getClipY();
        int cw = graphics.getClipWidth();
        int ch = graphics.getClipHeight();

        // Glyphs wholly outside the clip are skipped before any image lookup or decode; the tests
        // use the unswapped size.
        if (x + w < cx) {
            return;
        }
        if (y + h < cy) {
            return;
        }
        if (x >= cx + cw) {
            return;
        }
        if (y >= cy + ch) {
            return;
        }

        boolean isRodata = (formatFlags & FORMAT_PAGES_RODATA) != 0;

        if (isRodata) {
            // A page without an image is requested from loadPageRange before drawing.
            if (pages == null || pages[currentPage] == null) {
                loadPageRange(currentPage, 0, 0, 0);
            }

            Image image = pages[currentPage][0];

            switch (measuring) {
                case 0:
                    // The glyph is cut from the page image at its stored position and flipped by
                    // the Sprite transform for flip & 7.
                    graphics.drawRegion(image, glyphX[idx] & 0xFF, glyphY[idx] & 0xFF,
                            w, h, transforms[flip & 7], x, y, 0);
                    break;
            }

            return;
        }

        boolean isCompressed = (formatFlags & 0x01000000) != 0;

        if (isCompressed) {
            Image img = null;

            // A cached Image from decodeRange is preferred; otherwise the glyph is decoded into an
            // RGB array for this one draw.
            if (pages != null && pages[currentPage] != null) {
                img = pages[currentPage][idx];
            }

            if (img == null) {

                int[] pixels;

                if ((pixels = decodePixels(idx)) == null) {
                    return;
                }

                int[] rgb = new int[w * h];
                int p = 0;

                // With the axes swapped the glyph is drawn h wide and w high: the cases 4 to 7
                // below and drawRGB take w and h as the drawn size.
                if ((flip & 4) != 0) {
                    w = glyphHeights[idx] & 0xFF;
                    h = glyphWidths[idx] & 0xFF;
                }

                // Rebuilds pixels into rgb in drawn order: 1 reverses each row, 2 reverses the row
                // order, 3 reverses the whole array, and 4 to 7 read the source transposed, whose
                // width is now h.
                switch (flip & 7) {
                    case 0:
                        // With no flip, the shared decode buffer itself is drawn; drawRGB reads
                        // only its first w * h values.
                        rgb = pixels;
                        break;
                    case 1:
                        for (int i = 0; i < h; i++) {
                            int end = w * (i + 1);
                            for (int j = 0; j < w; j++) {
                                rgb[p++] = pixels[--end];
                            }
                        }
                        break;
                    case 2:
                        for (int i = 0; i < h; i++) {
                            System.arraycopy(pixels, (h - i - 1) * w, rgb, p, w);
                            p += w;
                        }
                        break;
                    case 3:
                        for (int i = 0; i < h; i++) {
                            int end = w * (h - i);
                            for (int j = 0; j < w; j++) {
                                rgb[p++] = pixels[--end];
                            }
                        }
                        break;
                    case 4:
                        for (int i = 0; i < h; i++) {
                            for (int j = 0; j < w; j++) {
                                // Output row i, column j comes from source row w - 1 - j, column
                                // i: a source 2 wide and 3 high is drawn 3 wide and 2 high.
                                rgb[p++] = pixels[(w - 1 - j) * h + i];
                            }
                        }
                        break;
                    case 5:
                        for (int i = 0; i < h; i++) {
                            for (int j = 0; j < w; j++) {
                                rgb[p++] = pixels[(w - 1 - j) * h + (h - 1 - i)];
                            }
                        }
                        break;
                    case 6:
                        for (int i = 0; i < h; i++) {
                            for (int j = 0; j < w; j++) {
                                rgb[p++] = pixels[j * h + i];
                            }
                        }
                        break;
                    case 7:
                        for (int i = 0; i < h; i++) {
                            for (int j = 0; j < w; j++) {
                                rgb[p++] = pixels[j * h + (h - 1 - i)];
                            }
                        }
                        break;
                }

                // Alpha is processed when the font's palettes had any non-opaque color.
                graphics.drawRGB(rgb, 0, w, x, y, w, h, hasAlpha);
            } else {
                switch (measuring) {
                    case 0:
                        // Cached images use drawImage when unflipped, and otherwise drawRegion
                        // over the unswapped w by h area with the Sprite transform.
                        if ((flip & 7) == 0) {
                            graphics.drawImage(img, x, y, 0);
                        } else {
                            graphics.drawRegion(img, 0, 0, w, h, transforms[flip & 7], x, y, 0);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Unpacks the glyph's stream into the shared pixelBuffer using the current page's palette. It
     * returns null once releaseData has run or if that page has no palette, and the result is
     * valid only until the next decode.
     */
    private int[] decodePixels(int glyphIndex) {
        if (pixelData == null || dataOffsets == null) {
            return null;
        }

        int srcW = glyphWidths[glyphIndex] & 0xFF;
        int srcH = glyphHeights[glyphIndex] & 0xFF;

        byte[] src = pixelData;
        int srcOff = dataOffsets[glyphIndex];
        int dstIdx = 0;
        int totalPixels = srcW * srcH;

        int[] pixels = pixelBuffer;

        int[] palette = palettes[currentPage];
        if (palette == null) {
            return null;
        }

        int color;

        // Each byte is an index plus a repeat count and writes repeat + 1 pixels; with indexShift
        // 4, byte 0x23 writes color 3 three times.
        if (compression == COMPRESSION_5221) {
            while (dstIdx < totalPixels) {
                color = src[srcOff++] & 0xFF;
                int paletteIdx = color & indexMask;
                int repeat = color >> indexShift;
                color = palette[paletteIdx];
                while (repeat-- >= 0) {
                    pixels[dstIdx++] = color;
                }
            }
        } else if (compression == COMPRESSION_RUNLENGTH) {
            // A byte above 127 is a run of (byte - 128) copies of the next byte's color, so 0x83
            // then 5 writes color 5 three times; other bytes are single palette indexes.
            while (dstIdx < totalPixels) {
                color = src[srcOff++] & 0xFF;
                if (color > 127) {
                    int cnt = color - 128;
                    color = palette[src[srcOff++] & 0xFF];
                    while (cnt-- > 0) {
                        pixels[dstIdx++] = color;
                    }
                } else {
                    pixels[dstIdx++] = palette[color];
                }
            }
        } else if (compression == COMPRESSION_5321) {
            // Two 4-bit indexes per byte, high nibble first; whole bytes are always written, so an
            // odd pixel count fills one slot past the glyph.
            while (dstIdx < totalPixels) {
                pixels[dstIdx++] = palette[(src[srcOff] >> 4) & 0xF];
                pixels[dstIdx++] = palette[src[srcOff] & 0xF];
                srcOff++;
            }
        } else if (compression == COMPRESSION_2111) {
            // Four 2-bit indexes per byte, most significant first.
            while (dstIdx < totalPixels) {
                pixels[dstIdx++] = palette[(src[srcOff] >> 6) & 0x3];
                pixels[dstIdx++] = palette[(src[srcOff] >> 4) & 0x3];
                pixels[dstIdx++] = palette[(src[srcOff] >> 2) & 0x3];
                pixels[dstIdx++] = palette[src[srcOff] & 0x3];
                srcOff++;
            }
        } else if (compression == COMPRESSION_1111) {
            // Eight 1-bit indexes per byte, most significant first.
            while (dstIdx < totalPixels) {
                pixels[dstIdx++] = palette[(src[srcOff] >> 7) & 0x1];
                pixels[dstIdx++] = palette[(src[srcOff] >> 6) & 0x1];
                pixels[dstIdx++] = palette[(src[srcOff] >> 5) & 0x1];
                pixels[dstIdx++] = palette[(src[srcOff] >> 4) & 0x1];
                pixels[dstIdx++] = palette[(src[srcOff] >> 3) & 0x1];
                pixels[dstIdx++] = palette[(src[srcOff] >> 2) & 0x1];
                pixels[dstIdx++] = palette[(src[srcOff] >> 1) & 0x1];
                pixels[dstIdx++] = palette[src[srcOff] & 0x1];
                srcOff++;
            }
        } else if (compression == COMPRESSION_3121) {
            // One palette index per byte.
            while (dstIdx < totalPixels) {
                color = src[srcOff++] & 0xFF;
                color = palette[color];
                pixels[dstIdx++] = color;
            }
        }

        return pixels;
    }

    final int getLineSpacing() {
        return lineSpacing;
    }

    final void setLineSpacing(int spacing) {
        lineSpacing = (byte) spacing;
    }

    /**
     * Half of glyph 0's height: 12 gives 6.
     */
    final void computeLineSpacing() {
        lineSpacing = (byte) ((glyphHeights[0] & 0xFF) >> 1);
    }

    /**
     * Glyph 0 also sets the space width and the base advance throughout the text code.
     */
    final int getLineHeight() {
        return glyphHeights[0] & 0xFF;
    }

    /**
     * Breaks text into lines no wider than maxWidth, only at spaces and newline bytes; a word with
     * no earlier space on its line is never split. Example with maxWidth 20, 4-pixel spaces and
     * 6-pixel letters: "ab cd" overflows at c (22), so the first line ends at index 3 with width
     * 12 and c starts the next line.
     */
    final short[] wrapText(byte[] text, int maxWidth) {
        int len = text.length;
        short lineWidth;
        short wordWidth;
        short totalLines = 1;

        lineWidth = 0;
        short breakPos = 0;
        wordWidth = 0;

        boolean hasSpace = false;

        int ch;

        for (int i = 0; i < len; i++) {
            ch = readChar(text, i);

            // A space adds glyph 0's width plus its bearing and becomes the latest break point.
            if (ch == 32) {
                lineWidth += (glyphWidths[0] & 0xFF) + glyphBearingX[0];
                breakPos = (short) i;
                wordWidth = 0;
                hasSpace = true;

                // When a space alone overflows, trailing spaces are taken back out of the width,
                // the break moves past every following space, and i is set one before it so the
                // loop resumes at the next word.
                if (lineWidth > maxWidth) {
                    hasSpace = false;
                    int pos = breakPos;

                    while (pos >= 0 && (text[pos] & 0xFF) == 32) {
                        pos--;
                        lineWidth -= (glyphWidths[0] & 0xFF) + glyphBearingX[0];
                    }

                    while (breakPos < len && (text[breakPos] & 0xFF) == 32) {
                        breakPos++;
                    }

                    i = --breakPos;

                    lineBreaks[totalLines++] = (short) (breakPos + 1);
                    lineBreaks[totalLines++] = lineWidth;
                    lineWidth = 0;
                }
            } else if (ch == 0x0A) {
                // A newline ends the line at its own index; drawWrapped skips that byte at the
                // start of the next line.
                lineBreaks[totalLines++] = (short) i;
                lineBreaks[totalLines++] = lineWidth;
                lineWidth = 0;
                wordWidth = 0;
            } else {
                int charOrSpecial;

                if (ch < 0x20) {
                    // 0x01 carries a page byte that is skipped here, 0x02 carries a raw entry
                    // number that bypasses charIndex, and other control bytes take no width.
                    if (ch == 0x01) {
                        ++i;
                        continue;
                    } else if (ch == 0x02) {
                        charOrSpecial = text[++i] & 0xFF;
                    } else {
                        continue;
                    }
                } else {
                    charOrSpecial = charIndex[ch] & 0xFF;
                }

                int nextCh = charOrSpecial;
                int cw;

                // Entry numbers past composite 0's list, and entries pointing past the last glyph,
                // fall back to entry 0.
                if (nextCh >= getFirstCharGlyphCount(0)) {
                    nextCh = 0;
                }

                if ((cw = glyphIndex[nextCh] & 0xFF) >= glyphCount) {
                    cw = 0;
                    nextCh = 0;
                }

                // Glyph 0 advances by its own width and bearing; other glyphs add the target's
                // width, the entry's bearing and glyph 0's bearing, plus letterSpacing. A 7-wide
                // glyph with bearing 1, glyph 0 bearing 1 and no spacing advances 9.
                if (cw == 0) {
                    cw = (glyphWidths[0] & 0xFF) + glyphBearingX[0] + letterSpacing;
                } else {
                    cw = (glyphWidths[cw] & 0xFF) + glyphBearingX[nextCh] + glyphBearingX[0] + letterSpacing;
                }

                wordWidth += cw;
                lineWidth += cw;

                // A word overflowed after a space: the line ends just past that space, its width
                // excludes the word, and i returns to the space so the word is measured again on
                // the new line.
                if (lineWidth > maxWidth && hasSpace) {
                    hasSpace = false;

                    int pos = breakPos;

                    while (pos >= 0 && (text[pos] & 0xFF) == 32) {
                        pos--;
                        lineWidth -= (glyphWidths[0] & 0xFF) + glyphBearingX[0];
                    }

                    lineBreaks[totalLines++] = (short) (breakPos + 1);
                    lineBreaks[totalLines++] = (short) (lineWidth - wordWidth);
                    lineWidth = 0;
                    i = breakPos;
                }

                // Skips the continuation byte of a two-byte UTF-8 character.
                i += isMultiByte(text, i);
            }
        }

        // A final partial line ends at len; text ending in a newline adds no empty line.
        if (lineWidth != 0) {
            lineBreaks[totalLines++] = (short) len;
            lineBreaks[totalLines++] = lineWidth;
        }

        // totalLines counts used slots from 1, two per line, so 5 slots give 2 lines.
        lineBreaks[0] = (short) (totalLines / 2);

        return lineBreaks;
    }

    /**
     * Draws lines from firstLine onward of a wrapText table, each as its own byte range; a
     * negative or too large lineCount draws all remaining lines.
     */
    final void drawWrapped(byte[] text, short[] lines, int x, int y, int firstLine, int lineCount, int align) {
        int numLines = lines[0];

        if (lineCount < 0 || lineCount > numLines - firstLine) {
            lineCount = numLines - firstLine;
        }

        int lineH = (glyphHeights[0] & 0xFF) + lineSpacing;

        // Bit 32 moves y up to the top of the block so the last line sits at y, and bit 2 centres
        // the block on y; with bit 2, 3 lines of step 14 move y up 14.
        if ((align & 32) != 0) {
            y -= lineH * (lineCount - 1);
        } else if ((align & 2) != 0) {
            y -= (lineH * (lineCount - 1)) >> 1;
        }

        savedPage = currentPage;

        for (int lineIndex = 0; lineIndex < lineCount; lineIndex++) {
            int line = firstLine + lineIndex;

            rangeStart = line > 0 ? lines[((line - 1) << 1) + 1] : 0;
            rangeEnd = lines[(line << 1) + 1];

            if (text[rangeStart] == 0x0A) {
                rangeStart++;
            }

            int cx = x;
            int cy = y + (lineIndex * lineH);

            if ((align & 0x2B) != 0) {
                if ((align & 8) != 0) {
                    // Bit 8 right-aligns by the stored line width, and bit 1 centres the line on
                    // x.
                    cx -= lines[(line + 1) << 1];
                } else if ((align & 1) != 0) {
                    cx -= lines[(line + 1) << 1] >> 1;
                }

                if ((align & 32) != 0) {
                    // The per-line vertical shift uses glyph 1's height.
                    cy -= glyphHeights[1] & 0xFF;
                } else if ((align & 2) != 0) {
                    cy -= (glyphHeights[1] & 0xFF) >> 1;
                }
            }

            // Clearing drawing makes drawTextRange skip its own save and restore, so a 0x01 page
            // switch carries into the next line; the page is restored once all lines are drawn.
            drawing = false;
            drawTextRange(text, cx, cy, 0, -1);
        }

        // Resetting the range makes later text calls cover whole arrays again.
        rangeStart = -1;
        rangeEnd = -1;
        currentPage = savedPage;
    }

    /**
     * Computes maxWidth and cursorY for the current byte range with the same advance rules as
     * drawTextRange, without drawing.
     */
    final void measureLines(byte[] text) {
        int ch;
        int lineWidth = 0;
        int nextCh;

        maxWidth = 0;
        cursorY = (glyphHeights[0] & 0xFF);

        int idx = rangeStart >= 0 ? rangeStart : 0;
        int end = rangeEnd >= 0 ? rangeEnd : text.length;

        for (int i = idx; i < end; i++) {
            ch = readChar(text, i);

            if (ch > 32) {
                nextCh = charIndex[ch] & 0xFF;
            } else if (ch == 32) {
                lineWidth += (glyphWidths[0] & 0xFF) + glyphBearingX[0];
                continue;
            } else if (ch == 0x0A) {
                if (lineWidth > maxWidth) {
                    maxWidth = lineWidth;
                }
                lineWidth = 0;
                cursorY += lineSpacing + (glyphHeights[0] & 0xFF);
                continue;
            } else if (ch == 0x01) {
                i++;
                continue;
            } else if (ch != 0x02) {
                continue;
            } else {
                i++;
                nextCh = text[i] & 0xFF;
            }

            if (nextCh >= getFirstCharGlyphCount(0)) {
                nextCh = 0;
            }

            int idx2;

            if ((idx2 = glyphIndex[nextCh] & 0xFF) >= glyphCount) {
                idx2 = 0;
                nextCh = 0;
            }

            if (idx2 == 0) {
                lineWidth += (glyphWidths[0] & 0xFF) + glyphBearingX[0] + letterSpacing;
            } else {
                lineWidth += (glyphWidths[idx2] & 0xFF) + glyphBearingX[nextCh] + glyphBearingX[0] + letterSpacing;
            }

            i += isMultiByte(text, i);
        }

        if (lineWidth > maxWidth) {
            maxWidth = lineWidth;
        }
        // Every advance includes glyph 0's bearing, so the trailing one is taken off a non-empty
        // result.
        if (maxWidth > 0) {
            maxWidth -= glyphBearingX[0];
        }
    }

    /**
     * If encoding fails, nothing is drawn and a message is printed.
     */
    final void drawText(String str, int x, int y, int align) {
        try {
            byte[] bytes = str.getBytes("UTF-8");
            drawBytesAt(bytes, x, y, align);
        } catch (Exception ex) {
            System.out.println("String conversion exception!");
        }
    }

    final void drawBytesAt(byte[] text, int x, int y, int align) {
        drawTextRange(text, x, y, align, -1);
    }

    /**
     * Returns 1 for a byte of the form 110xxxxx, the lead byte of a two-byte UTF-8 sequence, so
     * callers skip its continuation byte.
     */
    private static int isMultiByte(byte[] str, int idx) {
        if ((str[idx] & 0xE0) == 0xC0) {
            return 1;
        }
        return 0;
    }

    /**
     * Decodes one- or two-byte UTF-8 at idx, so bytes 0xD0 0x90 give 1040; longer sequences are
     * read a byte at a time. Values from 1040 up then drop by 816, so 1040 becomes 224, and 1025
     * becomes 223.
     */
    private static int readChar(byte[] str, int idx) {
        int ch;

        if ((str[idx] & 0xE0) == 0xC0) {
            ch = ((str[idx] & 0x1F) << 6);
            ch |= (str[idx + 1] & 0x3F);
        } else {
            ch = str[idx] & 0xFF;
        }

        if (ch >= 1040) {
            ch -= 816;
        }

        if (ch == 1025) {
            ch = 223;
        }

        return ch;
    }

    /**
     * Draws the current byte range, stopping after lineEnd when it is not negative; each character
     * is an entry of composite 0 drawn through drawGlyph. Align bits trigger measureLines first: 8
     * right, 1 centre, 32 bottom, 2 middle.
     */
    private void drawTextRange(byte[] str, int x, int y, int align, int lineEnd) {
        int curCharY;
        boolean wasDrawing = drawing;
        int nextCh;
        int newX;
        int newY;

        drawing = true;
        // Subtracting entry 0's vertical bearing puts entry 0's top at y; other entries sit by
        // their own bearing relative to it.
        curCharY = y - glyphBearingY[0];

        if ((align & 0x2B) != 0) {
            measureLines(str);

            if ((align & 8) != 0) {
                x -= maxWidth;
            } else if ((align & 1) != 0) {
                x -= maxWidth >> 1;
            }

            if ((align & 32) != 0) {
                curCharY -= cursorY;
            } else if ((align & 2) != 0) {
                curCharY -= cursorY >> 1;
            }
        }

        newX = x;
        newY = curCharY;

        // drawing stays true on exit, so every call after the first that does not come from
        // drawWrapped saves the page here and restores it at the end, undoing 0x01 switches in the
        // text.
        if (wasDrawing) {
            savedPage = currentPage;
        }

        int idx = rangeStart >= 0 ? rangeStart : 0;
        int end = rangeEnd >= 0 ? rangeEnd : str.length;

        for (int i = idx; i < end && (lineEnd < 0 || i <= lineEnd); i++) {
            int ch = readChar(str, i);

            if (ch > 32) {
                nextCh = charIndex[ch] & 0xFF;
            } else if (ch == 32) {
                newX += (glyphWidths[0] & 0xFF) + glyphBearingX[0];
                continue;
            } else if (ch == 0x0A) {
                newX = x;
                newY += lineSpacing + (glyphHeights[0] & 0xFF);
                continue;
            } else if (ch == 0x01) {
                i++;
                int page;

                // Page byte 255 returns to savedPage; numbers at or past pageCount are ignored.
                if ((page = str[i] & 0xFF) == 255) {
                    currentPage = savedPage;
                } else if (page < pageCount) {
                    currentPage = page;
                }

                continue;
            } else if (ch != 0x02) {
                continue;
            } else {
                i++;
                nextCh = str[i] & 0xFF;
            }

            if (nextCh >= getFirstCharGlyphCount(0)) {
                nextCh = 0;
            }

            int idx2;

            if ((idx2 = glyphIndex[nextCh] & 0xFF) >= glyphCount) {
                idx2 = 0;
                nextCh = 0;
            }

            // Characters are entries of composite 0, drawn unflipped.
            drawGlyph(0, nextCh, newX, newY, 0);

            if (idx2 == 0) {
                newX += (glyphWidths[0] & 0xFF) + glyphBearingX[0] + letterSpacing;
            } else {
                newX += (glyphWidths[idx2] & 0xFF) + glyphBearingX[nextCh] + glyphBearingX[0] + letterSpacing;
            }

            i += isMultiByte(str, i);
        }

        if (wasDrawing) {
            currentPage = savedPage;
        }
    }

    /**
     * Returns the shared maxWidth; if encoding throws, the value from the previous measurement is
     * returned unchanged.
     */
    public final int measureTextWidth(String str) {
        try {
            byte[] bytes = str.getBytes("UTF-8");
            measureLines(bytes);
        } catch (Exception e) {
        }
        return maxWidth;
    }

    /**
     * Page numbers at or past pageCount leave the page unchanged.
     */
    final void setCurrentPage(int pageNum) {
        if (pageNum < pageCount) {
            currentPage = pageNum;
        }
    }

    final int getCurrentPage() {
        return currentPage;
    }
}
