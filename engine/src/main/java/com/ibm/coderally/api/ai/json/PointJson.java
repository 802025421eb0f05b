/*
 * Two doubles; the no-argument constructor leaves both at 0, and since there are no setters, only
 * the other constructor sets them from code.
 */
package com.ibm.coderally.api.ai.json;

/**
 * A point in track pixels.
 */
public class PointJson {

    private double x;
    private double y;

    public PointJson() {
    }

    public PointJson(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
