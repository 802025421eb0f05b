/*
 * Times each of the twelve overridden callbacks by reading System.nanoTime before delegating to
 * the superclass, then adding the elapsed nanoseconds to one running total. If a delegated call
 * throws, addTimeSince is skipped and that call adds nothing. The total can be read at any time
 * through the getter.
 */
package com.ibm.coderally.api.internal;

import com.ibm.coderally.api.CarListener;
import com.ibm.coderally.entity.cars.Car;
import com.ibm.coderally.entity.obstacle.Obstacle;
import com.ibm.coderally.geo.CheckPoint;
import com.ibm.coderally.track.Track;

/**
 * A WrappedCarListener that also sums the time spent in the wrapped listener.
 */
public class WrappedProfiledCarListener extends WrappedCarListener {

    /**
     * Never reset; it sums every timed call over the object's life, so three calls of 2 ms each
     * give 6,000,000.
     */
    private long totalTimeInNanos = 0;

    public WrappedProfiledCarListener(CarListener listener) {
        super(listener);
    }

    public long getTotalTimeInNanosSpentInListenerTime() {
        return totalTimeInNanos;
    }

    /**
     * Uses a difference of System.nanoTime readings, which measures elapsed time and does not move
     * with wall-clock changes.
     */
    private void addTimeSince(long start) {
        totalTimeInNanos += System.nanoTime() - start;
    }

    @Override
    public void init(Car car, Track track) {
        long start = System.nanoTime();
        super.init(car, track);
        addTimeSince(start);
    }

    @Override
    public void onRaceStart() {
        long start = System.nanoTime();
        super.onRaceStart();
        addTimeSince(start);
    }

    @Override
    public void onCheckpointUpdated(CheckPoint previous) {
        long start = System.nanoTime();
        super.onCheckpointUpdated(previous);
        addTimeSince(start);
    }

    @Override
    public void onObstacleCollision(Obstacle obstacle) {
        long start = System.nanoTime();
        super.onObstacleCollision(obstacle);
        addTimeSince(start);
    }

    @Override
    public void onOffTrack() {
        long start = System.nanoTime();
        super.onOffTrack();
        addTimeSince(start);
    }

    @Override
    public void onStalled() {
        long start = System.nanoTime();
        super.onStalled();
        addTimeSince(start);
    }

    @Override
    public void onOpponentInProximity(Car opponent) {
        long start = System.nanoTime();
        super.onOpponentInProximity(opponent);
        addTimeSince(start);
    }

    @Override
    public void onObstacleInProximity(Obstacle obstacle) {
        long start = System.nanoTime();
        super.onObstacleInProximity(obstacle);
        addTimeSince(start);
    }

    @Override
    public void onTimeStep() {
        long start = System.nanoTime();
        super.onTimeStep();
        addTimeSince(start);
    }

    @Override
    public void onCarCollision(Car other) {
        long start = System.nanoTime();
        super.onCarCollision(other);
        addTimeSince(start);
    }

    @Override
    public void onOnTrack() {
        long start = System.nanoTime();
        super.onOnTrack();
        addTimeSince(start);
    }

    @Override
    public void onVehicleDestruction() {
        long start = System.nanoTime();
        super.onVehicleDestruction();
        addTimeSince(start);
    }
}
