/*
 * One double set by the constructor; the value is not brought into any range.
 */
package com.ibm.coderally.api.ai.json;

/**
 * An angle in radians.
 */
public class RotationJson {

    private double radians;

    public RotationJson(double radians) {
        this.radians = radians;
    }

    public double getRadians() {
        return radians;
    }
}
