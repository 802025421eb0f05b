package com.ibm.coderally.api.ai;

/**
 * How a car starts the race. The ids are stored with vehicles, so they must not change.
 */
public enum RaceStartAI {
    AGGRESSIVE_START(0, "Aggressive start"),
    FAST_START(1, "Fast start"),
    SLOW_START(2, "Slow start");

    private final int id;
    private final String displayName;

    private RaceStartAI(int id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public int getId() {
        return id;
    }

    /** @throws IllegalArgumentException for an unknown id */
    public static RaceStartAI getById(int id) {
        for (RaceStartAI value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        throw new IllegalArgumentException("No RaceStartAI with id " + id);
    }

    @Override
    public String toString() {
        return displayName;
    }
}
