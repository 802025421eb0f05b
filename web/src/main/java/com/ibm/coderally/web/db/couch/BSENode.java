/*
 * Holds one mutable string value with a plain getter and setter.
 */
package com.ibm.coderally.web.db.couch;

class BSENode {
	String value;
	
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}	
}
