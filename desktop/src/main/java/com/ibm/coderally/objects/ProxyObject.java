package com.ibm.coderally.objects;

import com.ibm.rally.IObject;

/**
 * Forwards every query to obj. obj stays null until _setImpl is called, and any call before that
 * throws NullPointerException.
 */
public class ProxyObject implements IObject {
	private static final long serialVersionUID = 310L;

	protected IObject obj;
	
	/**
	 * Do not call this method in any player or unpredictable behavior will occur.
	 * @param newObj the new object reference
	 */
	public void _setImpl(IObject newObj) {
		obj = newObj;
	}
	
	public double getX() {
		return obj.getX();
	}

	public double getY() {
		return obj.getY();
	}

	public double getDistanceTo(IObject other) {
		return obj.getDistanceTo(other);
	}

	public double getDistanceTo(double x, double y) {
		return obj.getDistanceTo(x, y);
	}

	public int getHeadingTo(IObject other) {
		return obj.getHeadingTo(other);
	}

	public int getHeadingTo(double x, double y) {
		return obj.getHeadingTo(x, y);
	}
	
}
