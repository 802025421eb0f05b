package com.ibm.coderally.api.ai;

/**
 * What a car does when it leaves the road. The ids are stored with vehicles, so they must not change.
 */
public enum OffTrackAI {
    ACCELERATE(0, "Accelerate"),
    STOP_AND_REALIGN(1, "Stop and realign"),
    IGNORE(2, "Ignore");

    private final int id;
    private final String displayName;

    private OffTrackAI(int id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public int getId() {
        return id;
    }

    /** @throws IllegalArgumentException for an unknown id */
    public static OffTrackAI getById(int id) {
        for (OffTrackAI value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        throw new IllegalArgumentException("No OffTrackAI with id " + id);
    }

    @Override
    public String toString() {
        return displayName;
    }
}
