/* Stand-in for the game framework, which is not available: only what the rally skin calls. */
package com.ibm.jgfw.util;

/**
 * Writes messages to standard error. Levels as the game uses them: 2 tells of each step, 3 of a
 * player that did not load, 4 of an error. Only levels from 3 up are written.
 */
public class Trace {
	private static final int LEVEL = 3;

	public static void trace(byte level, String s) {
		trace(level, s, null);
	}

	public static void trace(byte level, String s, Throwable t) {
		if (level < LEVEL) return;
		System.err.println(s);
		if (t != null) t.printStackTrace();
	}
}
