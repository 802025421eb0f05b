/*
 * Holds a body's position, angle, linear velocity and angular velocity, all set once by the
 * constructor and read only through getters. The angle and angular velocity are plain floats; the
 * two vectors are Vec2Json values kept by reference.
 */
package com.ibm.coderally.api.ai.json;

/**
 * The physics state of a car body, in metres (15 pixels) and radians.
 */
public class CarBodyJson {

    private Vec2Json position;
    private float angle;
    private Vec2Json linearVelocity;
    private float angularVelocity;

    public CarBodyJson(Vec2Json position, float angle, Vec2Json linearVelocity, float angularVelocity) {
        this.position = position;
        this.angle = angle;
        this.linearVelocity = linearVelocity;
        this.angularVelocity = angularVelocity;
    }

    public Vec2Json getPosition() {
        return position;
    }

    public float getAngle() {
        return angle;
    }

    public Vec2Json getLinearVelocity() {
        return linearVelocity;
    }

    public float getAngularVelocity() {
        return angularVelocity;
    }
}
