package com.ibm.coderally.web.model;

/**
 * One finished race of a racer on a track: place, formatted time and the race.
 */
public class UserTrackStatsRow {

	private final int place;
	private final String time;
	private final int raceId;

	public UserTrackStatsRow(int place, String time, int raceId) {
		this.place = place;
		this.time = time;
		this.raceId = raceId;
	}

	public int getPlace() {
		return place;
	}

	public String getTime() {
		return time;
	}

	public int getRaceId() {
		return raceId;
	}
}
