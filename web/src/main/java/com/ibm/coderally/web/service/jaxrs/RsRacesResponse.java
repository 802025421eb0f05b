package com.ibm.coderally.web.service.jaxrs;

import com.ibm.coderally.web.model.Race;

/**
 * The answer of /jaxrs/v1/GetRace: one race or a list of them.
 */
public class RsRacesResponse {

	boolean success;
	Race race;
	Race[] races;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public Race getRace() {
		return race;
	}

	public void setRace(Race race) {
		this.race = race;
	}

	public Race[] getRaces() {
		return races;
	}

	public void setRaces(Race[] races) {
		this.races = races;
	}
}
