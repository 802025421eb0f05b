package com.ibm.coderally.web.model;

/**
 * A car entered in a race, as clients see it: who drives it, the vehicle and, once the race is
 * over, its place and time (-1 until then).
 */
public class Player {

	private final int userId;
	private final Vehicle vehicle;
	private final String userName;
	private int place = -1;
	private int raceTime = -1;

	public Player(int userId, Vehicle vehicle, String userName) {
		this.userId = userId;
		this.vehicle = vehicle;
		this.userName = userName;
	}

	public int getUserId() {
		return userId;
	}

	public Vehicle getVehicle() {
		return vehicle;
	}

	public String getUserName() {
		return userName;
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
