package com.ibm.coderally.api.ai.json;

/**
 * An obstacle's place in the race: its id (index in the obstacle list), position and rotation.
 */
public class EntityJson {

    private int id;
    private PointJson position;
    private RotationJson rotation;

    public EntityJson(PointJson position, RotationJson rotation, int id) {
        this.position = position;
        this.rotation = rotation;
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public PointJson getPosition() {
        return position;
    }

    public RotationJson getRotation() {
        return rotation;
    }
}
