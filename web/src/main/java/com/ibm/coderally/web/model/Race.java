package com.ibm.coderally.web.model;

import java.util.List;

/**
 * A race as clients receive it, filled by RaceDb.toJsonRace: the track, the status, when it was
 * created (milliseconds since 1970) and its players in entry order.
 */
public class Race {

	private final int raceId;
	private final int trackId;
	private final String trackName;
	private final RaceStatus status;
	private final long raceCreated;
	private final List<Player> players;

	public Race(int raceId, int trackId, String trackName, RaceStatus status, long raceCreated, List<Player> players) {
		this.raceId = raceId;
		this.trackId = trackId;
		this.trackName = trackName;
		this.status = status;
		this.raceCreated = raceCreated;
		this.players = players;
	}

	public int getRaceId() {
		return raceId;
	}

	public int getTrackId() {
		return trackId;
	}

	public String getTrackName() {
		return trackName;
	}

	public RaceStatus getStatus() {
		return status;
	}

	public long getRaceCreated() {
		return raceCreated;
	}

	public List<Player> getPlayers() {
		return players;
	}
}
