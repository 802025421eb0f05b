/*
 * Holds a player's car as the stores keep it: its type, its point values and how it is driven.
 * RaceDb.convertVehicleToCarAttributes reads the name, the five points and the scale.
 * RaceDb.buildRaceCar also uses vehicleType to pick the engine car. copyCarAttributesToVehicleDb
 * writes back only the name, the points and the scale.
 */
package com.ibm.coderally.web.db.shared;

/**
 * A player's car, whatever store holds it: its type and points, and how it is driven: by the
 * behaviour ids of DefaultCarAI (-1 keeps a default), by uploaded source, or by a remote agent.
 */
public class VehicleDb {

	/**
	 * Stays -1 until createVehicle sets it; race entries that hold vehicle id -1 are AI cars, not
	 * stored vehicles.
	 */
	private int id = -1;
	/**
	 * Becomes the name of the engine attributes, while vehicleType is what CarFactory uses to
	 * choose the car.
	 */
	private String name;
	private String vehicleType;
	private int accel;
	private int weight;
	private int armor;
	private int traction;
	private int turning;
	private int topSpeed;
	/**
	 * Copied both ways with the engine attributes, like the point values.
	 */
	private float scale;
	/**
	 * Each of the four behaviour ids starts at -1, which keeps that behaviour's default.
	 */
	private int checkpointAi = -1;
	private int offtrackAi = -1;
	private int opponentAi = -1;
	private int racestartAi = -1;
	private String aiFileName;
	private String aiSource;
	private String agentUuid;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVehicleType() {
		return vehicleType;
	}

	public void setVehicleType(String vehicleType) {
		this.vehicleType = vehicleType;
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

	public int getTopSpeed() {
		return topSpeed;
	}

	public void setTopSpeed(int topSpeed) {
		this.topSpeed = topSpeed;
	}

	public float getScale() {
		return scale;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public int getCheckpointAi() {
		return checkpointAi;
	}

	public void setCheckpointAi(int checkpointAi) {
		this.checkpointAi = checkpointAi;
	}

	public int getOfftrackAi() {
		return offtrackAi;
	}

	public void setOfftrackAi(int offtrackAi) {
		this.offtrackAi = offtrackAi;
	}

	public int getOpponentAi() {
		return opponentAi;
	}

	public void setOpponentAi(int opponentAi) {
		this.opponentAi = opponentAi;
	}

	public int getRacestartAi() {
		return racestartAi;
	}

	public void setRacestartAi(int racestartAi) {
		this.racestartAi = racestartAi;
	}

	public String getAiFileName() {
		return aiFileName;
	}

	public void setAiFileName(String aiFileName) {
		this.aiFileName = aiFileName;
	}

	public String getAiSource() {
		return aiSource;
	}

	public void setAiSource(String aiSource) {
		this.aiSource = aiSource;
	}

	public String getAgentUuid() {
		return agentUuid;
	}

	public void setAgentUuid(String agentUuid) {
		this.agentUuid = agentUuid;
	}
}
