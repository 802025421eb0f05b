/*
 * Holds the success flag and the track array of the track-list answer, with a getter and setter
 * per field for bean-based JSON mapping.
 */
package com.ibm.coderally.web.service.jaxrs;

import com.ibm.coderally.web.model.Track;

/**
 * The answer of /jaxrs/v1/GetTracks.
 */
public class RsTracksResponse {

	boolean success;
	/**
	 * Stored by reference by the setter and null until set.
	 */
	Track[] tracks;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public Track[] getTracks() {
		return tracks;
	}

	public void setTracks(Track[] tracks) {
		this.tracks = tracks;
	}
}
