package com.ibm.coderally.api.ai;

/**
 * What a car does when another car comes near. The ids are stored with vehicles, so they must not change.
 */
public enum OpponentInProximityAI {
    AVOID(0, "Avoid"),
    IGNORE(1, "Ignore"),
    ATTACK(2, "Attack"),
    MOVE_ALONGSIDE(3, "Move alongside");

    private final int id;
    private final String displayName;

    private OpponentInProximityAI(int id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public int getId() {
        return id;
    }

    /** @throws IllegalArgumentException for an unknown id */
    public static OpponentInProximityAI getById(int id) {
        for (OpponentInProximityAI value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        throw new IllegalArgumentException("No OpponentInProximityAI with id " + id);
    }

    @Override
    public String toString() {
        return displayName;
    }
}
