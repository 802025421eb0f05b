package com.ibm.coderally.track;

/**
 * The tracks of the game and their ids.
 */
public class Tracks {

    public static final Track CIRCUIT = new Track("/tracks/circuit/track.json");
    public static final Track FIGURE_EIGHT = new Track("/tracks/figure_eight/track.json");

    private static final Track[] TRACKS = { CIRCUIT, FIGURE_EIGHT };

    /** Ids start at 1: 1 is CIRCUIT, 2 is FIGURE_EIGHT. Null for an unknown id. */
    public static Track getTrack(int id) {
        return id >= 1 && id <= TRACKS.length ? TRACKS[id - 1] : null;
    }
}
