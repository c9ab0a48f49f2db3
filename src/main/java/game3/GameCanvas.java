package game3;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvas extends Canvas implements SellaNia.TextPainter, Runnable {
   public static Random random = new Random();
   public static int screenWidth = 240;
   public static int viewHeight = 320 - (GameCanvas.margin << 1);
   public static int tileSize = 12;
   public static long elapsedTime = 0L;
   public static byte[] stringTable;
   public static byte[] labelData;
   public static int[] gameState;
   public static int pauseCounter;
   public static int pauseLimit;
   public static boolean gameOver;
   private static boolean redrawPending;
   private static boolean boxed;
   public static boolean finished;
   private static boolean repaintPending;
   public static boolean highlight = false;
   public static Sprite atlas;
   public static Actor[] objects;
   public static int[] entityOrder;
   public static int[] mapC;
   public static int[] sortKeys;
   public static int cursorX;
   public static int cursorY;
   public static int retryCount;
   private static byte[] recordBuffer;
   private static int topColor;
   private static int bottomColor;
   static boolean menuOpen;
   private static int partitionIndex;
   public static String message;
   public static boolean ready;
   public static byte[] gameData;
   public static Graphics canvasGraphics;
   public static int drawFlags;
   public static int animFrame;
   public static Sprite focusActor;
   public static int[][] tileRows;
   public static int[][] tileCols;
   public static int currentLevel;
   public static int health;
   public static int level;
   public static int cash;
   public static int cashCopy;
   public static int soul;
   public static int strength;
   public static int wisdom;
   public static int charm;
   public static int luck;
   public static int kills;
   public static int steps;
   public static int stepsTotal;

  /**
   * Reads consecutive records of little-endian 16-bit words until the array is used up. The word
   * at byte offset 8 of a record gives the number of words after the first five. For example,
   * bytes 3 and 0 at offsets 8 and 9 give 3 + 5 = 8 words, which is 16 bytes.
   */
  public static void loadLevelData(byte[] array) {
      Actor.initTables();
      int next = 0;
      int i = 0;

      int[] data;
      while(true) {
         if (next >= array.length) {
            // This is the count of records read, including any that were not stored.
            gameState[3] = i;
            mapC = new int[gameState[2]];
            sortKeys = new int[gameState[2]];
            partitionIndex = 0;

            for(i = 0; i < mapC.length; ++i) {
               mapC[i] = i;
               // objects[entityOrder[i]] must be non-null for every i below gameState[2], or this
               // throws.
               sortKeys[i] = objects[entityOrder[i]].attr;
            }

            // partition mapC so that the entries whose key is below the threshold come first
            int threshold = 3;
            int last = gameState[2] - 1;
            int left = 0;
            int right = last;
            while(true) {
               if (left < last && sortKeys[mapC[left]] < threshold) {
                  ++left;
                  continue;
               }

               int boundary = left;
               while(right > 0 && sortKeys[mapC[right]] >= threshold) {
                  --right;
               }

               if (left <= right) {
                  int swap = mapC[left];
                  mapC[left] = mapC[right];
                  mapC[right] = swap;
                  ++left;
                  --right;
               }

               if (left > right) {
                  if (boundary > 0) {
                     --boundary;
                  }

                  partitionIndex = boundary;
                  return;
               }
            }
         }

         // The length is taken from the record's own header, so a truncated last record would
         // index past the array end.
         data = new int[((array[next + 8 + 1] & 255) << 8 | array[next + 8] & 255) + 5];

         int j;
         for(j = 0; j < data.length; ++j) {
            // Only the low byte is masked, so each word is sign-extended to the range
            // -32768..32767.
            data[j] = array[next + 1] << 8 | array[next] & 255;
            next += 2;
         }

         Actor tmp = new Actor(data, i);
         // An actor of kind 5 whose params[0] and params[10] are both zero is not stored, but its
         // index is still used up. Its slot in objects keeps whatever it held before.
         if (tmp.kind != 5 || tmp.params[0] != 0 || tmp.params[10] != 0) {
            objects[i] = tmp;
         }

         ++i;
      }
  }


  /**
   * Id 32 clears Actor.updating for the whole build, so no parts are placed or laid out.
   * Afterwards the flag is set to true no matter what it was before.
   */
  public static Sprite buildSprite(int id, int colorSet, boolean isTransparent) {
      Sprite atlas = new Sprite(readRecord(id, isTransparent), 0);
      if (id == 32) {
         Actor.updating = false;
         atlas.setState(3);
      }

      atlas.layer = 0;
      atlas.alpha = 255;

      for(int i = 0; i < atlas.partCount; ++i) {
         // Bit i of colorSet chooses whether part i is placed. Only the first 32 parts can be
         // chosen.
         if ((colorSet >> i & 1) != 0 && id != 28 && id != 32 && Actor.updating) {
            atlas.placePart(i, 0, -1, -1);
         }
      }

      if (id != 28 && id != 32 && Actor.updating) {
         atlas.finishLayout();
      }

      if (id == 32) {
         Actor.updating = true;
      }

      return atlas;
  }


/**
 * A sprite with a single part is placed and laid out here. A sprite with several parts loads its
 * parts instead.
 */
public static Sprite buildSimpleSprite(int id, int part, int variant, boolean isTransparent) {
      Sprite atlas = new Sprite(readRecord(id, false), 0);
      if (atlas.partCount == 1) {
         atlas.anchor = -1;
         atlas.placePart(part, 0, -1, -1);
         atlas.setMode(part);
         atlas.finishLayout();
      } else {
         atlas.loadParts(part, 0);
      }

      return atlas;
  }

  /**
   * Reads 18 bytes as six RGB triples, each made fully opaque. array must hold at least 18 bytes.
   */
  public static int[] decodeColors6(byte[] array) {
      int[] colors = new int[6];
      int pos = 0;

      for(int i = 0; i < 6; ++i) {
         colors[i] = -16777216 + ((array[pos++] & 255) << 16) + ((array[pos++] & 255) << 8) + (array[pos++] & 255);
      }

      return colors;
  }

  /**
   * Reads 9 bytes as three opaque RGB triples.
   */
  public static int[] decodeColors3(byte[] array) {
      int[] colors = new int[3];
      int pos = 0;

      for(int i = 0; i < 3; ++i) {
         colors[i] = -16777216 + ((array[pos++] & 255) << 16) + ((array[pos++] & 255) << 8) + (array[pos++] & 255);
      }

      return colors;
  }

  public static Sprite buildLayeredSprite(int id, int mask0, int mask1, int mask2, int mask3, boolean isTransparent) {
      Sprite atlas = new Sprite(readRecord(id, false), 0);
      // When mask3 is 33 or 35, the atlas is returned with no tiles added.
      if (mask3 != 33 && mask3 != 35) {
         for(int i = 0; i < 32; ++i) {
            if ((mask0 >> i & 1) != 0) {
               // The masks pick tiles 0..31, 32..63 and 64..95. Tile n uses row n/16 and column
               // n%16, so tileRows needs at least 6 entries.
               atlas.addTile(i, tileRows[i / 16], tileCols[i % 16]);
               if (highlight) {
                  atlas.placePartScaled(i, 0, -1, -1, 512);
               }
            }

            if ((mask1 >> i & 1) != 0) {
               atlas.addTile(i + 32, tileRows[(i + 32) / 16], tileCols[(i + 32) % 16]);
               if (highlight) {
                  atlas.placePartScaled(i + 32, 0, -1, -1, 512);
               }
            }

            if ((mask2 >> i & 1) != 0) {
               atlas.addTile(i + 64, tileRows[(i + 64) / 16], tileCols[(i + 64) % 16]);
               if (highlight) {
                  atlas.placePartScaled(i + 64, 0, -1, -1, 512);
               }
            }
         }

         return atlas;
      } else {
         return atlas;
      }
  }

public static void paintScreen(Graphics g) {
      if ((drawFlags & 2) == 0) {
         if (redrawPending) {
            setClipRect(g, 0, 0, 240, 320);
            // A full clear happens only when repaintPending is set. Otherwise only the bottom
            // 40-pixel strip is cleared.
            if (boxed && repaintPending) {
               g.setColor(0);
               g.fillRect(0, 0, 240, 320);
            } else if (boxed) {
               g.setColor(0);
               g.fillRect(0, 280, 240, 40);
            }

            g.setColor(16777215);
            focusActor.setMode(0);
            if (finished && repaintPending) {
               focusActor.drawText(g, readUtf8String(labelData, 23), 120, 40, 1);
               focusActor.drawWrappedText(g, message, 120, 122, 224, 3);
               // The header and message are drawn once per request, and then the flag is cleared.
               repaintPending = false;
            }

            if (gameOver && finished) {
               // The label shows on frames 5..9 of every 10 and is blacked out on the rest, which
               // makes it blink.
               if (animFrame % 10 > 4) {
                  focusActor.drawText(g, readUtf8String(labelData, 73), 120, 300, 1);
               } else {
                  g.setColor(0);
                  g.fillRect(80, 280, 80, 40);
               }
            } else if (redrawPending) {
               // The clip width grows with pauseCounter/pauseLimit, so the bar fills as the pause
               // runs. pauseLimit must not be zero.
               setClipRect(g, 0, 0, 20 + (240 * pauseCounter / pauseLimit - 1), 320);
               g.setColor(8421568);
               g.fillRect(0, 300, 240, 5);
               setClipRect(g, 0, 0, 240, 320);
               focusActor.drawText(g, readStringAt(labelData, 72), 120, 288, 1);
            }

         }
      }
  }

// Run-length encoding: a run is written as (0xC0 | count) followed by the byte;
// single bytes that already have both top bits set are escaped with 0xC1.
private static int encodeRle(byte[] source, int length, byte[] target) {
      int src = 0;
      int dst = 0;
      // This rounds length up to an even number of bytes. For example, 2214 stays 2214 and 2213
      // becomes 2214, so source must hold that many bytes.
      int remaining = 2 * (((length << 3) + 15) / 16);

      while(remaining > 0) {
         byte count = 1;
         byte v = source[src++];
         --remaining;

         while(count < 63 && remaining != 0 && source[src] == v) {
            ++count;
            ++src;
            --remaining;
         }

         if (count == 1) {
            if ((v & 192) == 192) {
               // 0xC1 means a run of one. It lets a literal byte that looks like a run header
               // decode back unchanged.
               target[dst++] = -63;
               target[dst++] = v;
            } else {
               target[dst++] = v;
            }
         } else {
            target[dst++] = (byte)(192 | count);
            target[dst++] = v;
         }
      }

      return dst;
  }

/**
 * Expands output from encodeRle until length bytes have been written, and returns that count.
 * target must hold at least length bytes.
 */
private static int decodeRle(byte[] source, int length, byte[] target) {
      int k = 0;
      int skip = 0;
      int i = length;

      while(true) {
         byte v;
         if (i <= 0) {
            return k;
         }

         if (((v = source[skip++]) & 192) == 192) {
            byte j = (byte)(v & 63);

            for(int r = 0; r < j; ++r) {
               target[k++] = source[skip];
            }

            ++skip;
            i -= j;
         } else {
            target[k++] = v;
            --i;
         }
      }
  }

public static void saveGame() {
      gameData[2164] = 1;
      syncRecords(true);
  }

/**
 * Uses only the first record in the "NYNights2" store. Saving overwrites that record, or adds it
 * if the store is empty. Loading fails with false when the store has no record.
 */
public static boolean syncRecords(boolean save) {
      RecordStore oRs = null;

      try {
         oRs = RecordStore.openRecordStore("NYNights2", true);
         RecordEnumeration e = oRs.enumerateRecords(null, null, false);
         if (save) {
            byte[] buffer = new byte[2214];
            // Four-byte fields are written big-endian, high byte first.
            gameData[81] = (byte)(cash >> 24);
            gameData[81 + 1] = (byte)(cash >>> 16);
            gameData[81 + 2] = (byte)(cash >>> 8);
            gameData[81 + 3] = (byte)cash;
         
            System.out.println("save cash = " + cash);
            gameData[46] = (byte)(soul >> 24);
            gameData[46 + 1] = (byte)(soul >>> 16);
            gameData[46 + 2] = (byte)(soul >>> 8);
            gameData[46 + 3] = (byte)soul;
           
            System.out.println("save soul = " + soul);
            gameData[50] = (byte)(health >> 24);
            gameData[50 + 1] = (byte)(health >>> 16);
            gameData[50 + 2] = (byte)(health >>> 8);
            gameData[50 + 3] = (byte)health;
           
            gameData[54] = (byte)(level >> 24);
            gameData[54 + 1] = (byte)(level >>> 16);
            gameData[54 + 2] = (byte)(level >>> 8);
            gameData[54 + 3] = (byte)level;
           
            gameData[58] = (byte)(strength >> 24);
            gameData[58 + 1] = (byte)(strength >>> 16);
            gameData[58 + 2] = (byte)(strength >>> 8);
            gameData[58 + 3] = (byte)strength;
          
            gameData[62] = (byte)(wisdom >> 24);
            gameData[62 + 1] = (byte)(wisdom >>> 16);
            gameData[62 + 2] = (byte)(wisdom >>> 8);
            gameData[62 + 3] = (byte)wisdom;
        
            gameData[117] = (byte)(charm >> 24);
            gameData[117 + 1] = (byte)(charm >>> 16);
            gameData[117 + 2] = (byte)(charm >>> 8);
            gameData[117 + 3] = (byte)charm;
         
            gameData[118] = (byte)(luck >> 24);
            gameData[118 + 1] = (byte)(luck >>> 16);
            gameData[118 + 2] = (byte)(luck >>> 8);
            gameData[118 + 3] = (byte)luck;
 
            // Two-byte fields keep only the low 16 bits. They are read back as unsigned values
            // from 0 to 65535.
            gameData[99] = (byte)(kills >>> 8);
            gameData[99 + 1] = (byte)kills;
        
            gameData[2162] = (byte)(steps >>> 8);
            gameData[2162 + 1] = (byte)steps;
         
            gameData[111] = (byte)(stepsTotal >>> 8);
            gameData[111 + 1] = (byte)stepsTotal;
          
            // Only the low byte is kept. On load it is sign-extended, so values from 128 to 255
            // come back negative.
            gameData[2150] = (byte)currentLevel;

            // Only bytes 0..2212 are copied. The 2214th byte of the buffer stays zero, which gives
            // encodeRle an even length.
            for(int k = 0; k < 2213; ++k) {
               buffer[k] = gameData[k];
            }

            encodeRle(buffer, buffer.length, recordBuffer);
            if (e.hasNextElement()) {
               int id = e.nextRecordId();
               oRs.setRecord(id, recordBuffer, 0, recordBuffer.length);
            } else {
               oRs.addRecord(recordBuffer, 0, recordBuffer.length);
            }
         } else {
            try {
               recordBuffer = oRs.getRecord(e.nextRecordId());
               byte[] buffer = new byte[2214];
               decodeRle(recordBuffer, buffer.length, buffer);
               if (buffer.length < 2213) {
                  return false;
               }

               for(int k = 0; k < 2213; ++k) {
                  gameData[k] = buffer[k];
               }

               // cashCopy starts equal to the loaded cash.
               cash = cashCopy = (gameData[81] & 255) << 24 | (gameData[81 + 1] & 255) << 16 | (gameData[81 + 2] & 255) << 8 | gameData[81 + 3] & 255;
               soul = (gameData[46] & 255) << 24 | (gameData[46 + 1] & 255) << 16 | (gameData[46 + 2] & 255) << 8 | gameData[46 + 3] & 255;
               level = (gameData[54] & 255) << 24 | (gameData[54 + 1] & 255) << 16 | (gameData[54 + 2] & 255) << 8 | gameData[54 + 3] & 255;
               // A stored level below 1, including a fresh all-zero record, is raised to 1.
               if (level < 1) {
                  level = 1;
               }

               health = (gameData[50] & 255) << 24 | (gameData[50 + 1] & 255) << 16 | (gameData[50 + 2] & 255) << 8 | gameData[50 + 3] & 255;
               strength = (gameData[58] & 255) << 24 | (gameData[58 + 1] & 255) << 16 | (gameData[58 + 2] & 255) << 8 | gameData[58 + 3] & 255;
               wisdom = (gameData[62] & 255) << 24 | (gameData[62 + 1] & 255) << 16 | (gameData[62 + 2] & 255) << 8 | gameData[62 + 3] & 255;
               charm = (gameData[117] & 255) << 24 | (gameData[117 + 1] & 255) << 16 | (gameData[117 + 2] & 255) << 8 | gameData[117 + 3] & 255;
               luck = (gameData[118] & 255) << 24 | (gameData[118 + 1] & 255) << 16 | (gameData[118 + 2] & 255) << 8 | gameData[118 + 3] & 255;
               kills = (gameData[99] & 255) << 8 | gameData[99 + 1] & 255;
               steps = (gameData[2162] & 255) << 8 | gameData[2162 + 1] & 255;
               currentLevel = gameData[2150];
               stepsTotal = (gameData[111] & 255) << 8 | gameData[111 + 1] & 255;
            } catch (InvalidRecordIDException ex) {
               e.reset();
               return false;
            }
         }
      } catch (RecordStoreException ex) {
         return false;
      }

      try {
         if (oRs != null) {
            oRs.closeRecordStore();
         }
      } catch (Exception ex) {
      }

      // This point is reached only when opening and reading or writing all succeeded.
      System.gc();
      return true;
  }


/**
 * Rewrites selected bytes of the stored record in place. values is indexed by the byte offset, not
 * by the position in fields. Each offset must be below 2214.
 */
public static boolean saveFields(int[] fields, byte[] values) {
      RecordStore oRs = null;

      try {
         oRs = RecordStore.openRecordStore("NYNights2", true);
         RecordEnumeration e = oRs.enumerateRecords(null, null, false);
         // This throws InvalidRecordIDException when the store is empty, and that exception is not
         // a RecordStoreException.
         int id = e.nextRecordId();
         recordBuffer = oRs.getRecord(id);
         byte[] buffer = new byte[2214];
         decodeRle(recordBuffer, buffer.length, buffer);
         if (buffer.length < 2213) {
            return false;
         }

         for(int i = 0; i < fields.length; ++i) {
            buffer[fields[i]] = (byte)values[fields[i]];
         }

         encodeRle(buffer, buffer.length, recordBuffer);
         oRs.setRecord(id, recordBuffer, 0, recordBuffer.length);
      } catch (RecordStoreException ex) {
         return false;
      }

      try {
         if (oRs != null) {
            oRs.closeRecordStore();
         }
      } catch (Exception ex) {
      }

      return true;
  }

/**
 * Clears every byte from offset 32 on, except offsets 78, 80, 114 and 1511, then writes the
 * result. Bytes 0..31 are always kept.
 */
public static void resetSave() {
      for(int k = 32; k < 2213; ++k) {
         if (k != 114 && k != 78 && k != 80 && k != 1511) {
            gameData[k] = (byte)0;
         }
      }

      syncRecords(true);
  }

/**
 * Ids 1 and 23 use mode 2, id 26 uses mode 3, and any other id uses mode 1.
 */
public static void setMessageStyle(int r) {
      switch(r) {
      case 1:
      case 23:
         focusActor.setMode(2);
         return;
      case 26:
         focusActor.setMode(3);
         return;
      default:
         focusActor.setMode(1);
      }
  }

  public static void setTopColor(int c) {
      topColor = c;
  }

  public static void clearTopColor() {
      topColor = -1;
  }

  public static void setBottomColor(int c) {
      bottomColor = c;
  }

  public static void clearBottomColor() {
      bottomColor = -1;
  }

  public static int drawButton(Graphics g, int x, int y, int w, int h, int cornerR) {
      return drawPanel(g, x, y, w, h, null, null, -1, -1, cornerR);
  }

  // Returns the inner area packed as x, y, width and height bytes.
  public static int drawPanel(Graphics g, int x, int y, int w, int h, Sprite sa, String title, int mode, int innerH, int rounding) {
      if (innerH < 0) {
         innerH = 0;
      }

      g.setColor(0);
      g.fillRoundRect(x, y, w, h, rounding, rounding);
      g.setColor(16310384);
      g.fillRoundRect(x + 1, y + 1, w - 2, h - 2, rounding, rounding);
      g.setColor(0);
      g.fillRoundRect(x + 2, y + 2, w - 4, h - 4, rounding, rounding);
      // A negative topColor or bottomColor means the default colour is used, which is why the
      // clear methods set -1.
      if (topColor < 0) {
         g.setColor(2891404);
      } else {
         g.setColor(topColor);
      }

      g.fillRoundRect(x + 3, y + 3, w - 6, h - 6, rounding, rounding);
      if (bottomColor < 0) {
         g.setColor(15395050);
      } else {
         g.setColor(bottomColor);
      }

      // The lower colour is drawn over the top fill starting at innerH, which leaves a header band
      // of height innerH.
      g.fillRoundRect(x + 3, y + 3 + innerH, w - 6, h - innerH - 6, rounding, rounding);
      if (innerH > 0) {
         // This squares off the rounded top corners of the lower fill so it meets the header band
         // flat.
         g.fillRect(x + 3, y + innerH + 3, w - 6, rounding / 2 + 1);
         if (sa != null) {
            // The sprite's mode is put back afterwards, so callers keep their text style.
            int oldMode = sa.getMode();
            sa.setMode(mode);
            // Only the title that equals string 124 is wrapped to the panel width. All other
            // titles are drawn on one line.
            if (title.equals(readUtf8String(stringTable, 124))) {
               sa.drawWrappedText(g, title, x + w / 2, y + innerH / 2, w, 3);
            } else {
               sa.drawText(g, title, x + w / 2, y + innerH / 2, 3);
            }

            sa.setMode(oldMode);
         }

         g.setColor(6861032);
         g.drawLine(x + 3, y + innerH + 3 - 1, x + w - 4, y + innerH + 3 - 1);
         g.setColor(5266624);
         g.drawLine(x + 3, y + innerH + 3 - 2, x + w - 4, y + innerH + 3 - 2);
      }

      int ix = x + 3;
      int iy = y + innerH + 3;
      int iw = w - 6;
      int ih = h - (innerH + 3 + 3 + rounding / 2 + 1);
      if (innerH == 0) {
         iy = y + rounding / 2 + 2;
      }

      return (ix & 255) << 24 | (iy & 255) << 16 | (iw & 255) << 8 | ih & 255;
  }

  public static void drawCenteredText(String s, int y) {
      focusActor.setMode(0);
      focusActor.drawText(canvasGraphics, s, 120, y, 1);
  }

  /**
   * This blacks out a 24-pixel band at the top and at the bottom of the 240x320 screen.
   */
  public static void drawFrame(Graphics g) {
      setClipRect(g, 0, 0, 240, 320);
      g.setColor(0);
      g.fillRect(0, 0, 240, 24);
      g.fillRect(0, 296, 240, 24);
  }

  /**
   * Only the last values take effect, so the cursor ends at (5, 5).
   */
  public static void resetCursor() {
      cursorX = 10;
      cursorY = 10;
      cursorX = 4;
      cursorY = 4;
      ready = false;
      cursorX = 5;
      cursorY = 5;
      menuOpen = false;
  }
}
