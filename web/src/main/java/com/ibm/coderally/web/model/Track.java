package com.ibm.coderally.web.model;

/**
 * A track as clients see it: the engine track's id, name, scale and vehicle types.
 */
public class Track {

	private final int id;
	private final String name;
	private final float scale;
	private final String[] vehicleTypes;

	public Track(int id, String name, float scale, String[] vehicleTypes) {
		this.id = id;
		this.name = name;
		this.scale = scale;
		this.vehicleTypes = vehicleTypes;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public float getScale() {
		return scale;
	}

	public String[] getVehicleTypes() {
		return vehicleTypes.clone();
	}
}
