package com.ibm.coderally.objects;

import com.ibm.coderally.RallyState;
import com.ibm.rally.IObject;

public interface IRallyObject extends IObject {

	
	/**
	 * Production of the new object based on an older state of the object.
	 * The current object is considered an old state that should not be changed,
	 * thus returning a modified copy.
	 * 
	 * @param state former state of the object
	 * @return a new copy of the current object that reflects the movement
	 */
	public IRallyObject moveObject(RallyState state);
	
	/**
	 * Should perform additional movement changes of the given object.
	 * Every object gets manipulated by this method in a pair with moveObject().
	 * They can perform changes to the final state object of the current step.
	 * 
	 * @param state current state of the object
	 */
	public void move(RallyState state);

}
