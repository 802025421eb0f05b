package com.ibm.coderally.web.model;

/**
 * The state of a race; its id is what the RACE table's STATUS column holds.
 */
public enum RaceStatus {
	PENDING(0), IN_PROGRESS(1), FINISHED(2);

	private final int id;

	private RaceStatus(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	/** Null for an unknown id. */
	public static RaceStatus getStatusFromId(int id) {
		for (RaceStatus status : values()) {
			if (status.id == id) {
				return status;
			}
		}
		return null;
	}
}
