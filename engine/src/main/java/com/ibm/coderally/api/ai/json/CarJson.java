/*
 * Describes one car by its id, pose, velocity, lap and destroyed flag, all fixed by the
 * constructor since there are no setters.
 */
package com.ibm.coderally.api.ai.json;

/**
 * Another car as an agent sees it; id is its index in the race's car list.
 */
public class CarJson {

    private int id;
    private PointJson position;
    private RotationJson rotation;
    private Vec2Json velocity;
    private int lap;
    private boolean destroyed;

    /**
     * The arguments run with id first and destroyed last; position, rotation and velocity are kept
     * as the objects given, not copied.
     */
    public CarJson(int id, PointJson position, RotationJson rotation, Vec2Json velocity, int lap, boolean destroyed) {
        this.id = id;
        this.position = position;
        this.rotation = rotation;
        this.velocity = velocity;
        this.lap = lap;
        this.destroyed = destroyed;
    }

    public int getId() {
        return id;
    }

    public PointJson getPosition() {
        return position;
    }

    public RotationJson getRotation() {
        return rotation;
    }

    public Vec2Json getVelocity() {
        return velocity;
    }

    public int getLap() {
        return lap;
    }

    public boolean isDestroyed() {
        return destroyed;
    }
}
