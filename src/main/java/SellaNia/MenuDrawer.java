/*
 * Draws a dialog panel with localized lines and a lock icon. The TextPainter given to setRenderer
 * draws the text, reports the language and paints the background, so it must be set before any
 * drawing. getString loads the lines of "/chep_" plus a language code into a 22-slot cache and
 * reloads them when the renderer's language changes. drawLock loads lock.png on first use and
 * draws it outside the caller's clip.
 */
package SellaNia;

import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuDrawer { 
	
	private static TextPainter renderer; // Privatna promenljiva koja uzima TextPainter
	private static int lineHeight; // Definise visinu linije
	private static String[] strings; // Stringovi
	private static byte loadedLanguage; // Privatna promenljiva za jeziuk
	/**
	 * Loaded on the first drawLock; if loading fails it stays null and the next call tries again.
	 */
	private static Image lockImage;
	
	public static void setRenderer(final TextPainter renderer) {
		MenuDrawer.renderer = renderer;
	}
	
	public static void setLineHeight(final int lineHeight) {
		MenuDrawer.lineHeight = 12;
	}
	
	public static void drawMenu(final Graphics graphics, final int x, final int y, final int width, final int height, final int textTop, final int questionTop, final int fillColor, final int borderColor, final boolean yesOnLeft) {

		// Draws the fixed panel at x 0 and y 80, 240 wide and 160 high, filled with 16512,
		// bordered with 0, text offsets 30 and 90, yes on the left.
		drawMenuPanel(graphics, 0, 80, 240, 160, 30, 90, 16512, 0, true, true);
	}
	
	/**
	 * When filled is false, renderer is used before the null check below. Strings 1-4 and 5-6 form
	 * two centred blocks; yesOnLeft swaps strings 9 and 10 between the left and right corners.
	 */
	public static void drawMenuPanel(final Graphics graphics, final int x, final int y, final int width, final int height, final int textTop, final int questionTop, final int fillColor, final int borderColor, final boolean yesOnLeft, final boolean filled) {
		if (filled) {
			graphics.setColor(fillColor);
			graphics.fillRect(x, y, width, height);
			graphics.setColor(borderColor);
			// Subtracting 1 keeps the outline within the filled area, because drawRect covers one
			// pixel more than fillRect in each direction.
			graphics.drawRect(x, y, width - 1, height - 1);
		} else {
			renderer.drawBackground();
		}
		if (MenuDrawer.renderer != null) {
			for (int i = 0; i < 4; ++i) {
				// With drawMenu's values and lineHeight 12, strings 1 to 4 are centred at x 120
				// with tops at y 110, 122, 134 and 146.
				MenuDrawer.renderer.drawText(graphics, x + width / 2, y + textTop + i * MenuDrawer.lineHeight, (byte) 1, MenuDrawer.getString(i + 1), Graphics.TOP | Graphics.HCENTER);
			}
			for (int j = 0; j < 2; ++j) {
				// Strings 5 and 6 use style 2; with drawMenu's values their tops fall at y 170 and
				// 182.
				MenuDrawer.renderer.drawText(graphics, x + width / 2, y + questionTop + j * MenuDrawer.lineHeight, (byte) 2, MenuDrawer.getString(j + 5), Graphics.TOP | Graphics.HCENTER);
			}
			// String 9 always uses style 3 and string 10 always uses style 4, whichever corner
			// each lands in.
			renderer.drawText(graphics, x + 2, y + height - 2, yesOnLeft ? (byte) 3 : (byte) 4, yesOnLeft ? MenuDrawer.getString(9) : MenuDrawer.getString(10), Graphics.BOTTOM | Graphics.LEFT);
			renderer.drawText(graphics, x + width - 2, y + height - 2, yesOnLeft ? (byte) 4 : (byte) 3, yesOnLeft ? MenuDrawer.getString(10) : MenuDrawer.getString(9), Graphics.BOTTOM | Graphics.RIGHT);
		}
	}
	
	/**
	 * An index of 22 or more returns "", an index past the last line the file held returns null,
	 * and a negative index throws.
	 */
	private static String getString(final int index) {
		if (index >= 22) {
			return "";
		}
		final byte language;
		// The null test is needed because loadedLanguage starts at 0, the same code as SP.
		if ((language = renderer.getLanguage()) != MenuDrawer.loadedLanguage || MenuDrawer.strings == null) {
			// The fresh array is assigned before reading, so a failed read leaves the remaining
			// entries null and loadedLanguage unchanged.
			MenuDrawer.strings = new String[22];
			InputStream resourceAsStream = null;
			try {
				String code = "";
				switch (language) {
				case 0: {
					code = "SP";
					break;
				}
				case 1: {
					code = "BR";
					break;
				}
				case 2: {
					code = "EN";
					break;
				}
				case 3: {
					code = "FR";
					break;
				}
				case 4: {
					code = "DE";
					break;
				}
				case 5: {
					code = "IT";
					break;
				}
				case 6: {
					code = "RU";
					break;
				}
				}
				resourceAsStream = "".getClass().getResourceAsStream("/chep_" + code);
				// Russian (6) is decoded as UTF-8 and the rest as ISO-8859-1. A missing resource
				// gives a null stream, and the reader's NullPointerException is caught below.
				final InputStreamReader inputStreamReader = new InputStreamReader(resourceAsStream, (language == 6) ? "UTF-8" : "ISO-8859-1");
				int crlf = 0;
				int read = 0;
				int i = 0;
				final char[] buffer = new char[50];
				final StringBuffer sb = new StringBuffer();
				while ((read = inputStreamReader.read(buffer)) > 0) {
					sb.append(new String(buffer, 0, read));
				}
				// Split into lines, dropping a trailing '\r' before each '\n'
				for (int j = 0; j < sb.length(); ++j) {
					if (sb.charAt(j) == '\n') {
						crlf = ((j != 0 && sb.charAt(j - 1) == '\r') ? 1 : 0);
						// For "a\r\nb\n", the first '\n' at j 2 stores "a" and deletes three
						// chars, then "b\n" stores "b". Text after the last '\n' is dropped, and a
						// 23rd line throws before loadedLanguage is set.
						MenuDrawer.strings[i++] = sb.toString().substring(0, (crlf != 0) ? (j - 1) : j);
						sb.delete(0, j + 1);
						// Set to -1 so the loop increment resumes scanning at index 0 of the
						// shortened buffer.
						j = -1;
					}
				}
				MenuDrawer.loadedLanguage = language;
				resourceAsStream.close();
				resourceAsStream = null;
			} catch (Exception ex2) {
			} finally {
				try {
					if (resourceAsStream != null) {
						resourceAsStream.close();
					}
				} catch (Exception ex) {}
			}
			System.gc();
		}
		return MenuDrawer.strings[index];
	}
	
	public static void drawLock(final Graphics graphics, final int x, final int y, final int screenWidth, final int screenHeight) {
		try {
			if (MenuDrawer.lockImage == null) {
				MenuDrawer.lockImage = Image.createImage("/lock.png");
			}
			final int clipX = graphics.getClipX();
			final int clipY = graphics.getClipY();
			final int clipWidth = graphics.getClipWidth();
			final int clipHeight = graphics.getClipHeight();
			// The clip is widened to the full 240x320 screen for the draw and then restored; an
			// exception thrown after this line leaves the wider clip in place.
			graphics.setClip(0, 0, 240, 320);
			graphics.drawImage(MenuDrawer.lockImage, x, y, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		} catch (Exception ex) {}
	}
}
