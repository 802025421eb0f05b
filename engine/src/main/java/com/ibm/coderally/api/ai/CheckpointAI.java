package com.ibm.coderally.api.ai;

/**
 * What a car does as it passes a checkpoint. The ids are stored with vehicles, so they must not change.
 */
public enum CheckpointAI {
    ACCELERATE(0, "Accelerate"),
    OVERCOMPENSATE(1, "Overcompensate"),
    UNDERCOMPENSATE(2, "Undercompensate");

    private final int id;
    private final String displayName;

    private CheckpointAI(int id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public int getId() {
        return id;
    }

    /** @throws IllegalArgumentException for an unknown id */
    public static CheckpointAI getById(int id) {
        for (CheckpointAI value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        throw new IllegalArgumentException("No CheckpointAI with id " + id);
    }

    @Override
    public String toString() {
        return displayName;
    }
}
