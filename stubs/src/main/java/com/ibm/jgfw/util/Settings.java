/* Stand-in for the game framework, which is not available: only what the rally skin calls. */
package com.ibm.jgfw.util;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The fonts and colors of the game, read from a properties file: a font as Font.decode reads it
 * (e.g. "SansSerif-bold-14"), a color as Color.decode reads it (e.g. "#ffcc00").
 */
public class Settings {
	private static final Properties settings = new Properties();

	/** Adds the settings of the given file, and closes it. */
	public static void load(InputStream in) throws IOException {
		try (in) {
			settings.load(in);
		}
	}

	/** Returns null for a key that is not set. */
	public static Font getFont(String key) {
		String s = settings.getProperty(key);
		return s == null ? null : Font.decode(s);
	}

	/** Returns null for a key that is not set. */
	public static Color getColor(String key) {
		String s = settings.getProperty(key);
		return s == null ? null : Color.decode(s);
	}
}
