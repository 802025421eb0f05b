/*
 * Describes an axis-aligned area in whole pixels and picks random points inside it.
 */
package com.ibm.coderally.geo;

import java.util.Random;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An axis-aligned area of the track, in pixels from its top-left corner.
 */
public class Rectangle {

    private final int x;
    private final int y;
    private final int width;
    private final int height;

    @JsonCreator
    public Rectangle(@JsonProperty("x") int x, @JsonProperty("y") int y, @JsonProperty("width") int width,
            @JsonProperty("height") int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public Point getRandomPoint(Random random) {
        // Both edges are included: x 10 with width 5 gives an x from 10 to 15. A negative width or
        // height makes nextInt throw IllegalArgumentException.
        return new Point(x + random.nextInt(width + 1), y + random.nextInt(height + 1));
    }
}
