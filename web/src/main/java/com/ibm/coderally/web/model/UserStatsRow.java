package com.ibm.coderally.web.model;

/**
 * A racer's results on one track: best place, best time and the number of finished races.
 */
public class UserStatsRow {

	private final int trackId;
	private final int bestPlace;
	private final String bestTime;
	private final int raceCount;

	public UserStatsRow(int trackId, int bestPlace, String bestTime, int raceCount) {
		this.trackId = trackId;
		this.bestPlace = bestPlace;
		this.bestTime = bestTime;
		this.raceCount = raceCount;
	}

	public int getTrackId() {
		return trackId;
	}

	public int getBestPlace() {
		return bestPlace;
	}

	public String getBestTime() {
		return bestTime;
	}

	public int getRaceCount() {
		return raceCount;
	}
}
