/*
 * Two whole-number sizes fixed at construction with no setters, so a fractional size cannot be
 * carried.
 */
package com.ibm.coderally.api.ai.json;

/**
 * A width and height in pixels.
 */
public class DimensionJson {

    private int width;
    private int height;

    public DimensionJson(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
