package com.ibm.coderally.api.ai.json;

/**
 * A traction surface: its name and where its mask lies on the track.
 */
public class SurfaceJson {

    private String name;
    private int xOffset;
    private int yOffset;

    public SurfaceJson(String name, int xOffset, int yOffset) {
        this.name = name;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
    }

    public String getName() {
        return name;
    }

    public int getXOffset() {
        return xOffset;
    }

    public int getYOffset() {
        return yOffset;
    }
}
