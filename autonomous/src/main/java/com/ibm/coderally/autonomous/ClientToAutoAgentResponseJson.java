/*
 * Reply body carrying a list of new races, each one a race id with a server URL, plus a list of
 * strings for active agents. Either list is omitted from the JSON when it is null.
 */
package com.ibm.coderally.autonomous;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ClientToAutoAgentResponseJson {
	private List<NewRaceJson> newRaces;
	private List<String> activeAutoAgents;
	
	public List<NewRaceJson> getNewRaces() {
		return newRaces;
	}

	public void setNewRaces(List<NewRaceJson> newRaces) {
		this.newRaces = newRaces;
	}

	public List<String> getActiveAutoAgents() {
		return activeAutoAgents;
	}

	public void setActiveAutoAgents(List<String> activeAutoAgents) {
		this.activeAutoAgents = activeAutoAgents;
	}

	@JsonInclude(JsonInclude.Include.NON_NULL)
	public static class NewRaceJson {
		/**
		 * A primitive int, so it is always written, and it reads as 0 when the incoming JSON lacks
		 * it.
		 */
		private int raceId;
		private String serverUrl;
		
		public int getRaceId() {
			return raceId;
		}
		
		public void setRaceId(int race) {
			this.raceId = race;
		}
				
		public String getServerUrl() {
			return serverUrl;
		}

		public void setServerUrl(String serverUrl) {
			this.serverUrl = serverUrl;
		}
	}
}
