/*
 * Holds the settings of one agent record: identity strings, server URL, agent class name, and
 * nested vehicle and parameter objects, mapped to JSON by Jackson with null fields omitted. clone
 * builds an independent copy and hands the two nested objects to their own clone methods.
 */
package com.ibm.coderally.autonomous;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class AutonomousInfoJson implements Cloneable {
	private String raceServerUrl;
	private String username;
	/**
	 * As a primitive, this field is always serialized, false included, because NON_NULL drops only
	 * nulls.
	 */
	private boolean authEnabled;
	private String uniqueUserID;
	private String filename;
	private String autonomousUUID;
	private String agentClassName;
	private VehicleInfoJson vehicle;
	private AutonomousParamsJson params;
	
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public boolean isAuthEnabled() {
		return authEnabled;
	}
	public void setAuthEnabled(boolean authEnabled) {
		this.authEnabled = authEnabled;
	}
	public String getUniqueUserID() {
		return uniqueUserID;
	}
	public void setUniqueUserID(String uniqueUserID) {
		this.uniqueUserID = uniqueUserID;
	}
	public String getFilename() {
		return filename;
	}
	public void setFilename(String filename) {
		this.filename = filename;
	}
	public VehicleInfoJson getVehicle() {
		return vehicle;
	}
	public void setVehicle(VehicleInfoJson vehicle) {
		this.vehicle = vehicle;
	}
	public String getAutonomousUUID() {
		return autonomousUUID;
	}
	public void setAutonomousUUID(String autonomousUUID) {
		this.autonomousUUID = autonomousUUID;
	}
	public String getRaceServerUrl() {
		return raceServerUrl;
	}
	public void setRaceServerUrl(String raceServerUrl) {
		this.raceServerUrl = raceServerUrl;
	}
	public void setAgentClassName(String agentClassName) {
		this.agentClassName = agentClassName;
	}
	public String getAgentClassName() {
		return agentClassName;
	}
	public AutonomousParamsJson getParams() {
		return params;
	}
	public void setParams(AutonomousParamsJson params) {
		this.params = params;
	}

	/**
	 * Builds a new object through setters instead of super.clone. The strings are copied by
	 * reference, which is harmless because strings are immutable. Vehicle and params are replaced
	 * with their own clones, so changing the copy's vehicle stats leaves this object unchanged. A
	 * null vehicle or params stays null in the copy. The params clone still shares its list
	 * entries.
	 */
	@Override
	@JsonIgnore
	protected Object clone() throws CloneNotSupportedException {
		AutonomousInfoJson json = new AutonomousInfoJson();
		json.setUsername(getUsername());
		json.setAuthEnabled(isAuthEnabled());
		json.setUniqueUserID(getUniqueUserID());
		json.setFilename(getFilename());
		json.setAutonomousUUID(getAutonomousUUID());
		json.setAgentClassName(getAgentClassName());
		json.setRaceServerUrl(this.raceServerUrl);
		if (getVehicle() != null) {
			json.setVehicle((VehicleInfoJson) getVehicle().clone());
		}
		if (getParams() != null) {
			json.setParams((AutonomousParamsJson) getParams().clone());
		}
		return json;
	}
}
