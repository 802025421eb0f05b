/* Stand-in for the game framework, which is not available: only what the rally skin calls. */
package com.ibm.jgfw.util;

/**
 * Math in whole degrees as the game counts them: 0 is north (negative y), 90 is east (positive x),
 * clockwise. Sine and cosine come from a table.
 */
public class FastMath {
	private static final double[] SIN = new double[360];

	static {
		for (int i = 0; i < 360; i++) SIN[i] = Math.sin(Math.toRadians(i));
	}

	public static double sin(int degrees) {
		return SIN[(degrees % 360 + 360) % 360];
	}

	public static double cos(int degrees) {
		return sin(degrees + 90);
	}

	public static double getDistance(double dx, double dy) {
		return Math.sqrt(getSqrDistance(dx, dy));
	}

	public static double getSqrDistance(double dx, double dy) {
		return dx * dx + dy * dy;
	}

	/** The heading, 0 to 359, of a point dx, dy away. */
	public static int getBearing(double dx, double dy) {
		return ((int) Math.round(Math.toDegrees(Math.atan2(dx, -dy))) + 360) % 360;
	}
}
