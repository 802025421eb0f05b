package com.ibm.coderally.geo;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ibm.coderally.api.ai.json.CheckPointJson;

/**
 * A line across the track from start to end. Cars pass the checkpoints of a track in order.
 */
public class CheckPoint {

    private final Point start;
    private final Point end;

    @JsonCreator
    public CheckPoint(@JsonProperty("start") Point start, @JsonProperty("end") Point end) {
        this.start = start;
        this.end = end;
    }

    public Point getStart() {
        return start;
    }

    public Point getEnd() {
        return end;
    }

    /**
     * Where a ray from {@code from} along {@code heading} meets this checkpoint, kept within the
     * line. A ray that never meets the line gives the point of the line nearest to {@code from}.
     */
    public Point getIntersectionPoint(Rotation heading, Point from) {
        double dx = Math.cos(heading.getRadians());
        double dy = Math.sin(heading.getRadians());
        double ex = end.getX() - start.getX();
        double ey = end.getY() - start.getY();
        double denominator = dx * ey - dy * ex;
        double t;
        if (Math.abs(denominator) > 1e-9) {
            double ray = ((start.getX() - from.getX()) * ey - (start.getY() - from.getY()) * ex) / denominator;
            t = ((start.getX() - from.getX()) * dy - (start.getY() - from.getY()) * dx) / denominator;
            if (ray < 0) {
                t = getProjection(from);
            }
        } else {
            t = getProjection(from);
        }
        return getPointAt(Math.max(0, Math.min(1, t)));
    }

    /** The point at the given fraction of the way from start to end. */
    public Point getPointAt(double fraction) {
        return new Point(start.getX() + (end.getX() - start.getX()) * fraction,
                start.getY() + (end.getY() - start.getY()) * fraction);
    }

    /** How far along the line, as a fraction from start to end, the point lies. */
    public double getProjection(Point p) {
        double ex = end.getX() - start.getX();
        double ey = end.getY() - start.getY();
        return ((p.getX() - start.getX()) * ex + (p.getY() - start.getY()) * ey) / (ex * ex + ey * ey);
    }

    /**
     * Whether the move from a to b crosses this checkpoint's line, within the line or less than a
     * quarter of its length beyond either end.
     */
    public boolean isCrossedBy(Point a, Point b) {
        if (side(a) == side(b) || side(a) * side(b) > 0) {
            return false;
        }
        double ea = side(a) == 0 ? 0 : Math.abs(cross(a)), eb = Math.abs(cross(b));
        double fraction = ea + eb == 0 ? 0 : ea / (ea + eb);
        double at = getProjection(new Point(a.getX() + (b.getX() - a.getX()) * fraction,
                a.getY() + (b.getY() - a.getY()) * fraction));
        return at >= -0.25 && at <= 1.25;
    }

    private double cross(Point p) {
        return (end.getX() - start.getX()) * (p.getY() - start.getY())
                - (end.getY() - start.getY()) * (p.getX() - start.getX());
    }

    private double side(Point p) {
        return Math.signum(cross(p));
    }

    public CheckPointJson toJson() {
        return new CheckPointJson(start.toJson(), end.toJson());
    }
}
