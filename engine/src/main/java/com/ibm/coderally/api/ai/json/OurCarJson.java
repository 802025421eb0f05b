/*
 * Created empty and filled through setters, so until each is set the object fields are null, lap
 * and place are 0 and destroyed is false. Every reference is stored as given, not copied.
 */
package com.ibm.coderally.api.ai.json;

/**
 * The agent's own car.
 */
public class OurCarJson {

    private Vec2Json acceleration;
    private CheckPointJson checkpoint;
    private PointJson position;
    private RotationJson rotation;
    /**
     * Carries its own position and angle apart from the position and rotation fields above; they
     * are set separately and nothing here keeps them in step.
     */
    private CarBodyJson carBody;
    private int lap;
    /**
     * Stays 0 until setPlace runs, so 0 cannot be told apart from a place that was never set.
     */
    private int place;
    /**
     * Null until setTarget runs; nothing here ties it to the checkpoint field.
     */
    private PointJson target;
    private boolean destroyed;

    public OurCarJson() {
    }

    public Vec2Json getAcceleration() {
        return acceleration;
    }

    public void setAcceleration(Vec2Json acceleration) {
        this.acceleration = acceleration;
    }

    public CheckPointJson getCheckpoint() {
        return checkpoint;
    }

    public void setCheckpoint(CheckPointJson checkpoint) {
        this.checkpoint = checkpoint;
    }

    public PointJson getPosition() {
        return position;
    }

    public void setPosition(PointJson position) {
        this.position = position;
    }

    public RotationJson getRotation() {
        return rotation;
    }

    public void setRotation(RotationJson rotation) {
        this.rotation = rotation;
    }

    public CarBodyJson getCarBody() {
        return carBody;
    }

    public void setCarBody(CarBodyJson carBody) {
        this.carBody = carBody;
    }

    public int getLap() {
        return lap;
    }

    public void setLap(int lap) {
        this.lap = lap;
    }

    public int getPlace() {
        return place;
    }

    public void setPlace(int place) {
        this.place = place;
    }

    public PointJson getTarget() {
        return target;
    }

    public void setTarget(PointJson target) {
        this.target = target;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public void setDestroyed(boolean destroyed) {
        this.destroyed = destroyed;
    }
}
