/*
 * Holds an immutable x and y in track pixels, with distance math, JSON conversion and value
 * equality; Jackson builds a Point from its x and y properties.
 */
package com.ibm.coderally.geo;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ibm.coderally.api.ai.json.PointJson;

/**
 * An immutable point in track pixels (x to the right, y down).
 */
public class Point {

    private final double x;
    private final double y;

    @JsonCreator
    public Point(@JsonProperty("x") double x, @JsonProperty("y") double y) {
        this.x = x;
        this.y = y;
    }

    public Point(PointJson json) {
        this(json.getX(), json.getY());
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    /**
     * The cast truncates toward zero, so 2.9 gives 2 and -1.7 gives -1; it is left out of JSON
     * because x already carries the value.
     */
    @JsonIgnore
    public int getIntX() {
        return (int) x;
    }

    @JsonIgnore
    public int getIntY() {
        return (int) y;
    }

    /** Returns a new point moved by dx, dy; this one is unchanged. */
    public Point move(double dx, double dy) {
        return new Point(x + dx, y + dy);
    }

    /**
     * No square root is taken, which keeps comparisons against a squared range cheap: (0, 0) to
     * (3, 4) gives 25, while getDistance gives 5.
     */
    public double getDistanceSquared(Point other) {
        double dx = other.x - x;
        double dy = other.y - y;
        return dx * dx + dy * dy;
    }

    public double getDistance(Point other) {
        return Math.sqrt(getDistanceSquared(other));
    }

    public PointJson toJson() {
        return new PointJson(x, y);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Point)) {
            return false;
        }
        Point p = (Point) o;
        // The doubles are compared exactly, so points that differ only by rounding are not equal.
        return p.x == x && p.y == y;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(x) * 31 + Double.hashCode(y);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
