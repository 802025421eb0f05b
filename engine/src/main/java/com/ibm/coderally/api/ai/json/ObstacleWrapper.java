package com.ibm.coderally.api.ai.json;

/**
 * Gathers what is sent of an obstacle in an event.
 */
public class ObstacleWrapper {

    private final PointJson position;
    private final RotationJson rotation;
    private final int id;

    public ObstacleWrapper(PointJson position, RotationJson rotation, int id) {
        this.position = position;
        this.rotation = rotation;
        this.id = id;
    }

    public EntityJson toJson() {
        return new EntityJson(position, rotation, id);
    }
}
