/*
 * A racer's id and name as the stores keep them; the id stays -1 until createUser sets it.
 */
package com.ibm.coderally.web.db.shared;

/**
 * A racer, whatever store holds it.
 */
public class UserDb {

	private int id = -1;
	private String name;

	public UserDb() {
	}

	public UserDb(String name) {
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
