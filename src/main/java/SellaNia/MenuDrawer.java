package SellaNia;

import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static helper that draws a menu panel from strings loaded per language from /chep_ resources.
 */
public final class MenuDrawer { 
	
	private static TextPainter renderer; // Privatna promenljiva koja uzima TextPainter
	private static int lineHeight; // Definise visinu linije
	private static String[] strings; // Stringovi
	private static byte loadedLanguage; // Privatna promenljiva za jeziuk
	private static Image lockImage;
	
	public static void setRenderer(final TextPainter renderer) {
		MenuDrawer.renderer = renderer;
	}
	
	/**
	 * The argument is ignored; the height is always 12.
	 */
	public static void setLineHeight(final int lineHeight) {
		MenuDrawer.lineHeight = 12;
	}
	
	/**
	 * All arguments except graphics are ignored; the panel is always 240x160 at y 80.
	 */
	public static void drawMenu(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8, final boolean b) {

		drawMenuPanel(graphics, 0, 80, 240, 160, 30, 90, 16512, 0, true, true);
	}
	
	/**
	 * When b2 is false, renderer is used before the null check below. Strings 1-4 and 5-6 form two
	 * centred blocks; b swaps strings 9 and 10 between the left and right corners.
	 */
	public static void drawMenuPanel(final Graphics graphics, final int x, final int y, final int width, final int height, final int n, final int n2, final int n3, final int n4, final boolean b, final boolean b2) {
		if (b2) {
			graphics.setColor(n3);
			graphics.fillRect(x, y, width, height);
			graphics.setColor(n4);
			graphics.drawRect(x, y, width - 1, height - 1);
		} else {
			renderer.drawBackground();
		}
		if (MenuDrawer.renderer != null) {
			for (int i = 0; i < 4; ++i) {
				MenuDrawer.renderer.drawText(graphics, x + width / 2, y + n + i * MenuDrawer.lineHeight, (byte) 1, MenuDrawer.getString(i + 1), 17);
			}
			for (int j = 0; j < 2; ++j) {
				MenuDrawer.renderer.drawText(graphics, x + width / 2, y + n2 + j * MenuDrawer.lineHeight, (byte) 2, MenuDrawer.getString(j + 5), 17);
			}
			renderer.drawText(graphics, x + 2, y + height - 2, b ? (byte) 3 : (byte) 4, b ? MenuDrawer.getString(9) : MenuDrawer.getString(10), 36);
			renderer.drawText(graphics, x + width - 2, y + height - 2, b ? (byte) 4 : (byte) 3, b ? MenuDrawer.getString(10) : MenuDrawer.getString(9), 40);
		}
	}
	
	/**
	 * Reloads the whole table when the language changes; indexes of 22 or more return an empty
	 * string, and any load error leaves null entries.
	 */
	private static String getString(final int index) {
		if (index >= 22) {
			return "";
		}
		final byte language;
		if ((language = renderer.getLanguage()) != MenuDrawer.loadedLanguage || MenuDrawer.strings == null) {
			MenuDrawer.strings = new String[22];
			InputStream resourceAsStream = null;
			final Object o = null;
			try {
				// The class is used only to reach getResourceAsStream with an absolute path.
				final Class<?> class1 = "".getClass();
				final StringBuffer append = new StringBuffer().append("/chep_");
				final byte b = language;
				String s = "";
				switch (b) {
				case 0: {
					s = "SP";
					break;
				}
				case 1: {
					s = "BR";
					break;
				}
				case 2: {
					s = "EN";
					break;
				}
				case 3: {
					s = "FR";
					break;
				}
				case 4: {
					s = "DE";
					break;
				}
				case 5: {
					s = "IT";
					break;
				}
				case 6: {
					s = "RU";
					break;
				}
				}
				resourceAsStream = class1.getResourceAsStream(append.append(s).toString());
				// Only language 6 is read as UTF-8; all others as ISO-8859-1.
				final InputStreamReader inputStreamReader = new InputStreamReader(resourceAsStream, (language == 6) ? "UTF-8" : "ISO-8859-1");
				int n = 0;
				int n2 = 0;
				int i = 0;
				final char[] array = new char[50];
				final StringBuffer sb = new StringBuffer();
				while ((n2 = inputStreamReader.read(array)) > 0) {
					sb.append(new String(array, 0, n2));
				}
				// Split into lines, dropping a trailing '\r' before each '\n'
				for (int j = 0; j < sb.length(); ++j) {
					if (sb.charAt(j) == '\n') {
						n = ((j != 0 && sb.charAt(j - 1) == '\r') ? 1 : 0);
						MenuDrawer.strings[i++] = sb.toString().substring(0, (n != 0) ? (j - 1) : j);
						sb.delete(0, j + 1);
						j = -1;
					}
				}
				// Recorded only after a full read, so a failed load is retried on the next call.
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
	
	public static void drawLock(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
		try {
			if (MenuDrawer.lockImage == null) {
				MenuDrawer.lockImage = Image.createImage("/lock.png");
			}
			// Saves the caller's clip, widens it to the full 240x320 screen so the lock is never
			// cut off, and restores it afterwards.
			final int clipX = graphics.getClipX();
			final int clipY = graphics.getClipY();
			final int clipWidth = graphics.getClipWidth();
			final int clipHeight = graphics.getClipHeight();
			graphics.setClip(0, 0, 240, 320);
			graphics.drawImage(MenuDrawer.lockImage, n, n2, 20);
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		} catch (Exception ex) {}
	}
}
