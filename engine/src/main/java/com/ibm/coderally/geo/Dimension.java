/*
 * Holds a fixed width and height in whole pixels, such as the size of an image, and copies them
 * into a DimensionJson.
 */
package com.ibm.coderally.geo;

import com.ibm.coderally.api.ai.json.DimensionJson;

/**
 * A width and height in pixels.
 */
public class Dimension {

    private final int width;
    private final int height;

    public Dimension(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public DimensionJson toJson() {
        return new DimensionJson(width, height);
    }
}
