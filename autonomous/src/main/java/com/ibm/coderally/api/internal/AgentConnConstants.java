/*
 * Holds the command names of a plain-text agent protocol, where a message starts with one of these
 * names, as MessageBuilder.build writes it and AgentUtils.isCommand tests it. A request name such
 * as SET-CONNECTION-AGENT is paired with a reply name that adds "-RESPONSE".
 */
package com.ibm.coderally.api.internal;

public class AgentConnConstants {

	public static final String COMMAND_SET_CONNECTION_AGENT                 = "SET-CONNECTION-AGENT";
	public static final String COMMAND_SET_CONNECTION_AGENT_RESPONSE        = "SET-CONNECTION-AGENT-RESPONSE";
	public static final String COMMAND_RACE_EVENT_START                     = "RACE-EVENT-START";
	public static final String COMMAND_GET_RACE_FULL_DATA                   = "GET-RACE-FULL-DATA";
	public static final String COMMAND_GET_RACE_FULL_DATA_RESPONSE          = "GET-RACE-FULL-DATA-RESPONSE";
	public static final String COMMAND_RACE_EVENT_END                       = "RACE-EVENT-END";

	// Basic commands
	public static final String COMMAND_AGENT_LISTENER_API = "AGENT-LISTENER-API";
	public static final String COMMAND_AGENT_LISTENER_API_RESPONSE = "AGENT-LISTENER-API-RESPONSE";
	public static final String COMMAND_IDLE = "IDLE";

	public enum ConnectCircumstance {
		FIRST_CONNECT,
		RECONNECT,
		REJOIN
	}
}
