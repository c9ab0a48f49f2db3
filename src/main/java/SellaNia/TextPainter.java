/*
 * Supplies MenuDrawer's text drawing, language code and background painting.
 */
package SellaNia;

import javax.microedition.lcdui.Graphics;

public interface TextPainter {
	
	void drawText(Graphics g, int x, int y, byte style, String text, int anchor);
	
	byte getLanguage();
	
	void drawBackground();
	
}
