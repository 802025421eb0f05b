package com.ibm.coderally.geo;

import com.ibm.coderally.api.ai.json.RotationJson;

/**
 * A mutable angle. Doubles are radians; the int overloads take whole degrees, so
 * {@code new Rotation(90)} is a quarter turn and {@code rotate(1)} turns by one degree. An angle of
 * 0 points along +x and positive angles turn clockwise on screen (y grows downward).
 */
public class Rotation {

    private double radians;

    public Rotation(double radians) {
        this.radians = radians;
    }

    public Rotation(int degrees) {
        this(Math.toRadians(degrees));
    }

    public double getRadians() {
        return radians;
    }

    public void rotate(double radians) {
        this.radians += radians;
    }

    public void rotate(int degrees) {
        rotate(Math.toRadians(degrees));
    }

    public RotationJson toJson() {
        return new RotationJson(radians);
    }
}
