/*
 * Wraps a Graphics2D to set fonts, measure text and draw outlined or horizontally centred strings;
 * measurements use whatever font the Graphics2D currently holds.
 */
package com.garvarex.tools;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

public class zGraphics {
	public Graphics2D g;
	public Font font;
	public zGraphics(Graphics2D g) {
		this.g = g;
	}
	public void SetFont(String fontname, int size) {
		font = new Font(fontname, Font.PLAIN, size);
		g.setFont(font);
	}
	public void SetFontBold(String fontname, int size) {
		font = new Font(fontname, Font.BOLD, size);
		g.setFont(font);
	}
	public void SetFontItalic(String fontname, int size) {
		font = new Font(fontname, Font.ITALIC, size);
		g.setFont(font);
	}
	public int GetTextWidth(String text) {
		int retval = 0;
		
		FontMetrics metrics = g.getFontMetrics();
		retval = metrics.stringWidth(text);
		
		return (retval);
	}
	public void OutlineText(String text, int x, int y) {
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(new Color(32,32,32));
		// The dark copy drawn at every offset from -2 to 2 on both axes, 25 passes, forms a
		// two-pixel halo, and the color stays light gray afterwards.
		int size = 2;
		for (int v = -size; v <= size; v++) {
			for (int u = -size; u <= size; u++) {
				g.drawString(text, x + u, y + v);
			}
		}
		g.setColor(new Color(200,200,200));
		g.drawString(text, x, y);
	}
	public void CenterText(String text, int x, int y, int width) {
		int tw = GetTextWidth(text);
		// For x 10, width 100 and text width 40, tx is 10 + 30 = 40; text wider than width starts
		// left of x.
		int tx = x + (width - tw) / 2;
		g.drawString(text, tx, y);
	}
}
