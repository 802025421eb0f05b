package com.ibm.coderally.web.db.shared;

import com.ibm.coderally.track.Tracks;
import com.ibm.coderally.web.model.Track;

import java.util.ArrayList;
import java.util.List;

/**
 * The tracks races may be run on: the engine's tracks, by the same ids.
 */
public class SafeTrackList {

	private static final Track[] TRACKS = load();

	private static Track[] load() {
		List<Track> tracks = new ArrayList<Track>();
		for (int id = 1; Tracks.getTrack(id) != null; id++) {
			com.ibm.coderally.track.Track track = Tracks.getTrack(id);
			tracks.add(new Track(id, track.getName(), track.getScale(), track.getVehicleNames()));
		}
		return tracks.toArray(new Track[tracks.size()]);
	}

	/** Null for an unknown id. */
	public static Track getTrack(int id) {
		return id >= 1 && id <= TRACKS.length ? TRACKS[id - 1] : null;
	}

	public static Track[] getTracks() {
		return TRACKS.clone();
	}
}
