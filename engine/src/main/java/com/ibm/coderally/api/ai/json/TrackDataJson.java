package com.ibm.coderally.api.ai.json;

/**
 * What an agent needs of the track: its size, scale and checkpoints in lap order.
 */
public class TrackDataJson {

    private int width;
    private int height;
    private float scale;
    private CheckPointJson[] checkpoints;

    public TrackDataJson(int width, int height, float scale, CheckPointJson[] checkpoints) {
        this.width = width;
        this.height = height;
        this.scale = scale;
        this.checkpoints = checkpoints;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public float getScale() {
        return scale;
    }

    public CheckPointJson[] getCheckpoints() {
        return checkpoints;
    }
}
