/*
 * Holds two points set once by the constructor and never changed, since there are no setters;
 * start and end keep the references given.
 */
package com.ibm.coderally.api.ai.json;

/**
 * A checkpoint line from start to end.
 */
public class CheckPointJson {

    private PointJson start;
    private PointJson end;

    public CheckPointJson(PointJson start, PointJson end) {
        this.start = start;
        this.end = end;
    }

    public PointJson getStart() {
        return start;
    }

    public PointJson getEnd() {
        return end;
    }
}
