package com.ibm.coderally.api;

import com.ibm.coderally.entity.cars.Car;
import com.ibm.coderally.entity.obstacle.Obstacle;
import com.ibm.coderally.geo.CheckPoint;
import com.ibm.coderally.track.Track;

/**
 * The driver of a car: the race calls these as things happen to the car, and the listener steers
 * it through the car's setters.
 */
public interface CarListener {

    /** Called once before the race starts, with the car this listener drives and the track. */
    void init(Car car, Track track);

    void onRaceStart();

    /** The car passed its checkpoint; {@code previous} is the one it passed. */
    void onCheckpointUpdated(CheckPoint previous);

    void onObstacleCollision(Obstacle obstacle);

    void onCarCollision(Car other);

    /** Less than half of the car is on the road. */
    void onOffTrack();

    /** The car has barely moved for a while. */
    void onStalled();

    void onOpponentInProximity(Car opponent);

    void onObstacleInProximity(Obstacle obstacle);

    /** Called before every move of the car. */
    void onTimeStep();

    /** The car is back on the road after being off it. */
    default void onOnTrack() {
    }

    /** The car took too much damage and is out of the race. */
    default void onVehicleDestruction() {
    }
}
