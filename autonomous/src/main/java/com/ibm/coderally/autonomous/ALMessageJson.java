/*
 * Jackson-mapped message whose type field carries one of the constant names declared here; the
 * other fields are optional payload. Because of NON_NULL, any field left null is dropped from the
 * serialized JSON, including the wrapper-typed result and deltaTimeInSecs.
 */
package com.ibm.coderally.autonomous;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ALMessageJson {
    public static final String CONNECT_AUTONOMOUS_AGENT = "CONNECT_AUTONOMOUS_AGENT";
	public static final String CONNECT_AUTONOMOUS_AGENT_RESPONSE = "CONNECT_AUTONOMOUS_AGENT_RESPONSE";
	public static final String INFORM_NEXT_SCHEDULED_RACE = "INFORM_NEXT_SCHEDULED_RACE";
	public static final String INFORM_INTERESTED_RACES = "INFORM_INTERESTED_RACES";
	public static final String PING = "PING";
	public static final String PING_RESPONSE = "PING_RESPONSE";
    /**
     * These fields are package-private, so Jackson reaches them through the public getters and
     * setters.
     */
    String uuid;
    String type;
    /**
     * Boolean, Long and List are used instead of primitives so that an unset value stays null and
     * is omitted. A primitive would always be written.
     */
    Boolean result;
    Long deltaTimeInSecs;
    String trackName;
    String schedUuid;
    List<String> interestedTracks = null;
    
    public ALMessageJson() {
        
    }
    
    /**
     * Sets only type; every other field stays null and is left out of the JSON until it is set.
     */
    public ALMessageJson(String type) {
        this.type = type;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

	public void setResult(Boolean result) {
		this.result = result;
	}

	public Long getDeltaTimeInSecs() {
		return deltaTimeInSecs;
	}

	public void setDeltaTimeInSecs(Long deltaTimeInSecs) {
		this.deltaTimeInSecs = deltaTimeInSecs;
	}

	public String getSchedUuid() {
		return schedUuid;
	}

	public void setSchedUuid(String schedUuid) {
		this.schedUuid = schedUuid;
	}

	public void setInterestedTracks(List<String> interestedTracks) {
		this.interestedTracks = interestedTracks;
	}

	public List<String> getInterestedTracks() {
		return this.interestedTracks;
	}

	public void setTrackName(String trackName) {
		this.trackName = trackName;
	}

	public String getTrackName() {
		return trackName;
	}

	public Boolean getResult() {
		return result;
	}
    
    
}
