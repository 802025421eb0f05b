package com.ibm.coderally.entity.cars;

import com.ibm.coderally.api.ai.CarAI;
import com.ibm.coderally.entity.Entity;
import com.ibm.coderally.geo.CheckPoint;
import com.ibm.coderally.geo.Point;
import com.ibm.coderally.geo.Vector;

import org.jbox2d.common.Vec2;

/**
 * A car as its AI sees it. The car steers toward its target by itself; the AI chooses the target,
 * the throttle and the brake.
 */
public interface Car extends Entity {

    /** The behaviour choices that DefaultCarAI follows. */
    CarAI getAI();

    /** The next checkpoint the car must pass. */
    CheckPoint getCheckpoint();

    Point getTarget();

    void setTarget(Point target);

    /** From 0 to 100. */
    void setAccelerationPercent(int percent);

    /** From 0 to 100. */
    void setBrakePercent(int percent);

    /** The velocity in pixels per second. */
    Vector getVelocity();

    /** The acceleration the engine and brake gave the car in its last move, in metres per second squared. */
    Vec2 getAcceleration();

    CarBody getCarBody();

    /** The laps started: 0 before the start line, 1 on the first lap. */
    int getLap();

    CarAttributes getAttributes();
}
