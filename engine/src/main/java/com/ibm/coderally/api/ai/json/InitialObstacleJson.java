/*
 * Filled through setters after the empty constructor, so until each setter runs, id is 0, scale is
 * 0.0 and the four object fields are null.
 */
package com.ibm.coderally.api.ai.json;

/**
 * An obstacle as the race starts; id is its index in the obstacle list.
 */
public class InitialObstacleJson {

    private int id;
    /**
     * A float kept apart from size; nothing here derives one from the other.
     */
    private float scale;
    private DimensionJson size;
    private PointJson position;
    private RotationJson rotation;
    /**
     * Null until setSurface runs; the SurfaceJson is kept by reference.
     */
    private SurfaceJson surface;

    public InitialObstacleJson() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public DimensionJson getSize() {
        return size;
    }

    public void setSize(DimensionJson size) {
        this.size = size;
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

    public SurfaceJson getSurface() {
        return surface;
    }

    public void setSurface(SurfaceJson surface) {
        this.surface = surface;
    }
}
