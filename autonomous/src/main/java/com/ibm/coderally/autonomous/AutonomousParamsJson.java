/*
 * Agent parameters: an optional race limit, an active flag, and a list of track/vehicle pairs,
 * with a clone that copies the list.
 */
package com.ibm.coderally.autonomous;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class AutonomousParamsJson implements Cloneable {
	/**
	 * Stays null until set and is then omitted from the JSON. The active flag instead defaults to
	 * true and is always written.
	 */
	private Integer maxRaces = null;
	private List<ClientToAgentJsonInner> supportedRaces;
	private boolean active = true;
	
	
	public void setActive(boolean active) {
		this.active  = active;
	}

	public boolean isActive() {
		return active;
	}

	public void setMaxRaces(Integer maxRaces) {
		this.maxRaces = maxRaces;
	}
	
	public void setSupportedRaces(List<ClientToAgentJsonInner> supportedRaces) {
		this.supportedRaces = supportedRaces;
	}
	
	public Integer getMaxRaces() {
		return this.maxRaces;
	}
	
	public List<ClientToAgentJsonInner> getSupportedRaces() {
		return supportedRaces;
	}
	
	/**
	 * Declared static so that Jackson can create it without an enclosing instance.
	 */
	public static class ClientToAgentJsonInner {
		String track;
		String vehicle;
		
		public String getTrack() {
			return track;
		}
		
		public void setTrack(String track) {
			this.track = track;
		}
		
		public String getVehicle() {
			return vehicle;
		}
		
		public void setVehicle(String vehicle) {
			this.vehicle = vehicle;
		}
	}
	
	/**
	 * The list is copied into a fresh ArrayList, so adding or removing entries in the copy leaves
	 * the original alone. The ClientToAgentJsonInner entries themselves are shared, so editing one
	 * through the copy also edits the original.
	 */
	@Override
	@JsonIgnore
	protected Object clone() throws CloneNotSupportedException {
		AutonomousParamsJson json = new AutonomousParamsJson();
		json.setActive(isActive());
		json.setMaxRaces(getMaxRaces());
		if (getSupportedRaces() != null) {
			List<ClientToAgentJsonInner> list = new ArrayList<ClientToAgentJsonInner>();
			list.addAll(getSupportedRaces());
			json.setSupportedRaces(list);
		}
		return json;
	}
}
