package com.ibm.coderally.web.db.shared;

import java.sql.Timestamp;

/**
 * An activity log line, whatever store holds it. Its time is when it was made.
 */
public class LogEntryDb {

	private int id = -1;
	private int type = -1;
	private String text;
	private Timestamp timestamp = new Timestamp(System.currentTimeMillis());

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Timestamp getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
	}
}
