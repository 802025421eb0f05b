/*
 * Holds a vehicle's type and six integer ratings; clone copies them into a fresh instance.
 */
package com.ibm.coderally.autonomous;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * It carries no NON_NULL annotation, so whether a null vehicleType is written depends on the
 * mapper's own settings.
 */
public class VehicleInfoJson implements Cloneable {
	/**
	 * These fields are package-private; Jackson reads and writes them through the getters and
	 * setters below.
	 */
	String vehicleType;
	// Upper bound of vehicle velocity
	int topSpeed;
	// Acceleration speed of the vehicle
	int accel;
	// Total vehicle weight 
	int weight;
	// Vehicle resistance to crash
	int armor;
	// Ability to grip the road
	int traction;
	// Vehicle's turning ability
	int turning; 
	
	public int getTopSpeed() {
		return topSpeed;
	}
	public void setTopSpeed(int topSpeed) {
		this.topSpeed = topSpeed;
	}
	public int getAccel() {
		return accel;
	}
	public void setAccel(int accel) {
		this.accel = accel;
	}
	public int getWeight() {
		return weight;
	}
	public void setWeight(int weight) {
		this.weight = weight;
	}
	public int getArmor() {
		return armor;
	}
	public void setArmor(int armor) {
		this.armor = armor;
	}
	public int getTraction() {
		return traction;
	}
	public void setTraction(int traction) {
		this.traction = traction;
	}
	public int getTurning() {
		return turning;
	}
	public void setTurning(int turning) {
		this.turning = turning;
	}
	
	public String getVehicleType() {
		return vehicleType;
	}
	public void setVehicleType(String vehicleType) {
		this.vehicleType = vehicleType;
	}

	/**
	 * Copies all seven fields through the setters. Since they are ints and an immutable String,
	 * the copy shares nothing mutable with this object. AutonomousInfoJson.clone calls this for
	 * its vehicle.
	 */
	@Override
	@JsonIgnore
	protected Object clone() throws CloneNotSupportedException {
		VehicleInfoJson json = new VehicleInfoJson();
		json.setAccel(getAccel());
		json.setArmor(getArmor());
		json.setTopSpeed(getTopSpeed());
		json.setTraction(getTraction());
		json.setTurning(getTurning());
		json.setVehicleType(getVehicleType());
		json.setWeight(getWeight());
		return json;
	}
}
