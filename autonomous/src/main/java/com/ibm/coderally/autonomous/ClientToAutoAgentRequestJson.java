/*
 * Request body whose command field holds one of the three command constants, with autonomousInfo
 * and lastRaceSeen as optional payload. Null fields are omitted from the JSON.
 */
package com.ibm.coderally.autonomous;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ClientToAutoAgentRequestJson {
	public static final String COMMAND_GET_ACTIVE_AUTO_AGENTS="getActiveAutoAgents";
	public static final String COMMAND_GET_NEW_RACES = "getNewRaces";
	public static final String COMMAND_NEW_AUTO_AGENT_INFO = "newAutoAgentInfo";
	
	String command;
	AutonomousInfoJson autonomousInfo;
	/**
	 * An Integer rather than an int, so an unset value is left out of the JSON instead of being
	 * sent as 0.
	 */
	Integer lastRaceSeen;
	
	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public AutonomousInfoJson getAutonomousInfo() {
		return autonomousInfo;
	}

	public void setAutonomousInfo(AutonomousInfoJson autonomousInfo) {
		this.autonomousInfo = autonomousInfo;
	}
	
	public Integer getLastRaceSeen() {
		return lastRaceSeen;
	}
	
	public void setLastRaceSeen(Integer lastRaceSeen) {
		this.lastRaceSeen = lastRaceSeen;
	}
}
