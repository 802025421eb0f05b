/* Stand-in for the game framework, which is not available: only what the rally skin calls. */
package com.ibm.jgfw.ui.util;

import java.awt.Color;
import java.awt.Graphics;

/** Drawing helpers. */
public class UIUtil {
	/**
	 * Draws the string in the first color with a one-pixel outline in the second. Style 0, the only
	 * one the game uses, is the plain outline.
	 */
	public static void drawOutlineString(Graphics g, int x, int y, String s, Color color, Color outline, byte style) {
		g.setColor(outline);
		for (int dx = -1; dx <= 1; dx++) {
			for (int dy = -1; dy <= 1; dy++) {
				if (dx != 0 || dy != 0) g.drawString(s, x + dx, y + dy);
			}
		}
		g.setColor(color);
		g.drawString(s, x, y);
	}
}
