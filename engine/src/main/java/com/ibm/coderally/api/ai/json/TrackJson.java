/*
 * Pairs a name with a TrackDataJson, both set once by the constructor and returned as the same
 * references.
 */
package com.ibm.coderally.api.ai.json;

/**
 * The track's name and data.
 */
public class TrackJson {

    private String name;
    private TrackDataJson trackData;

    public TrackJson(String name, TrackDataJson trackData) {
        this.name = name;
        this.trackData = trackData;
    }

    public String getName() {
        return name;
    }

    public TrackDataJson getTrackData() {
        return trackData;
    }
}
