package com.ibm.coderally.web.model;

/**
 * A player's vehicle as clients see it: its id (-1 for an AI car) and its name.
 */
public class Vehicle {

	private final int vehicleId;
	private final String name;

	public Vehicle(int vehicleId, String name) {
		this.vehicleId = vehicleId;
		this.name = name;
	}

	public int getVehicleId() {
		return vehicleId;
	}

	public String getName() {
		return name;
	}
}
