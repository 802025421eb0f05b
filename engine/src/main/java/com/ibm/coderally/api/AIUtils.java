package com.ibm.coderally.api;

import com.ibm.coderally.entity.cars.Car;
import com.ibm.coderally.geo.CheckPoint;
import com.ibm.coderally.geo.Point;
import com.ibm.coderally.track.Track;

import java.util.Arrays;

/**
 * Helpers for car AIs. A checkpoint has three lanes, at a quarter, a half and three quarters of
 * the way from its start to its end.
 */
public final class AIUtils {

    private static final double[] LANES = { 0.25, 0.5, 0.75 };

    private AIUtils() {
    }

    /** The lane of the checkpoint nearest to the position. */
    public static Point getClosestLane(CheckPoint checkpoint, Point position) {
        return getLanesByDistance(checkpoint, position)[0];
    }

    /** The second nearest lane of the checkpoint. */
    public static Point getAlternativeLane(CheckPoint checkpoint, Point position) {
        return getLanesByDistance(checkpoint, position)[1];
    }

    private static Point[] getLanesByDistance(CheckPoint checkpoint, Point position) {
        Point[] lanes = new Point[LANES.length];
        for (int i = 0; i < lanes.length; i++) {
            lanes[i] = checkpoint.getPointAt(LANES[i]);
        }
        Arrays.sort(lanes, (a, b) -> Double.compare(a.getDistanceSquared(position),
                b.getDistanceSquared(position)));
        return lanes;
    }

    /** Same as {@code recalculateHeading(car, 1)}. */
    public static void recalculateHeading(Car car) {
        recalculateHeading(car, 1);
    }

    /**
     * Sets the throttle for the turn the car must make to face its target: straight ahead is full
     * throttle, and the sharper the turn the slower the car goes, so that it turns tighter (down to
     * 20 %). A factor below 1 slows down more for the same turn, one above 1 less. The brake is
     * released.
     */
    public static void recalculateHeading(Car car, double factor) {
        double turn = car.calculateHeading(car.getTarget()) / Math.PI;
        double throttle = Math.max(0.2, Math.min(1, 1 - turn / factor));
        car.setBrakePercent(0);
        car.setAccelerationPercent((int) Math.round(100 * throttle));
    }

    /** Whether {@code other} is ahead of {@code car}: more laps, or a later checkpoint, or nearer to the same one. */
    public static boolean isCarAhead(Track track, Car car, Car other) {
        if (car.getLap() != other.getLap()) {
            return other.getLap() > car.getLap();
        }
        int count = track.getCheckpoints().size();
        int ahead = (track.getCheckpointIndex(other.getCheckpoint()) - track.getCheckpointIndex(car.getCheckpoint())
                + count) % count;
        if (ahead != 0) {
            return ahead < count / 2;
        }
        Point line = getClosestLane(car.getCheckpoint(), car.getPosition());
        return other.getPosition().getDistanceSquared(line) < car.getPosition().getDistanceSquared(line);
    }
}
