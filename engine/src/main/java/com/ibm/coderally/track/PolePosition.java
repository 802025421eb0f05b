/*
 * Holds a car's starting point and heading; Jackson builds it from JSON x, y and rotation values,
 * keeping the point as a Point and the heading as raw radians.
 */
package com.ibm.coderally.track;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ibm.coderally.geo.Point;
import com.ibm.coderally.geo.Rotation;

/**
 * Where a car starts and the direction it faces, in radians.
 */
public class PolePosition {

    private final Point position;
    private final double radians;

    @JsonCreator
    public PolePosition(@JsonProperty("x") double x, @JsonProperty("y") double y,
            @JsonProperty("rotation") double radians) {
        this.position = new Point(x, y);
        this.radians = radians;
    }

    public Point getPosition() {
        return position;
    }

    public Rotation getRotation() {
        // Each call builds a new Rotation from the stored final double, so changes to the returned
        // object never alter this pole's heading.
        return new Rotation(radians);
    }
}
