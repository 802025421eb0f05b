package com.ibm.coderally.web.db.shared;

/**
 * One car in one race, whatever store holds it. A vehicle id of -1 is an AI car; place and race
 * time stay -1 until the race is over.
 */
public class RaceEntryDb {

	private final int trackId;
	private final int vehicleId;
	private final int raceId;
	private final int userId;
	private int raceEntryId = -1;
	private int place = -1;
	private int raceTime = -1;

	public RaceEntryDb(int trackId, int vehicleId, int raceId, int userId) {
		this.trackId = trackId;
		this.vehicleId = vehicleId;
		this.raceId = raceId;
		this.userId = userId;
	}

	public int getTrackId() {
		return trackId;
	}

	public int getVehicleId() {
		return vehicleId;
	}

	public int getRaceId() {
		return raceId;
	}

	public int getUserId() {
		return userId;
	}

	public int getRaceEntryId() {
		return raceEntryId;
	}

	public void setRaceEntryId(int raceEntryId) {
		this.raceEntryId = raceEntryId;
	}

	public int getPlace() {
		return place;
	}

	public void setPlace(int place) {
		this.place = place;
	}

	public int getRaceTime() {
		return raceTime;
	}

	public void setRaceTime(int raceTime) {
		this.raceTime = raceTime;
	}
}
