/*
 * Holds the position shared by the game objects and answers distance and bearing queries through
 * FastMath, measured from this object to the other point. Subclass copy constructors call the copy
 * constructor here, so the copies made by moveObject keep the position.
 */
package com.ibm.coderally.objects;

import com.ibm.coderally.RallyState;
import com.ibm.jgfw.util.FastMath;
import com.ibm.rally.IObject;

/**
 * General abstract rally object implementing common methods.
 */
public abstract class RallyObject implements IRallyObject {
	protected double x;
	protected double y;
	
	public RallyObject() {
		super();
	}
	
	public RallyObject(RallyObject obj) {
		super();
		this.x = obj.x;		
		this.y = obj.y;
	}

	public double getX() {
		return x;
	}
	
	public double getY() {
		return y;
	}
	
	public void setPosition(double x, double y) {
		this.x = x;
		this.y = y;
	}
	
	public double getDistanceTo(IObject obj) {
		return FastMath.getDistance(obj.getX() - x, obj.getY() - y);
	}
	
	/**
	 * Squared distance lets range checks, such as those in CheckPoint and FuelDepot, compare
	 * against SQR_RANGE without a square root.
	 */
	public double getSqrDistanceTo(IObject obj) {
		return FastMath.getSqrDistance(obj.getX() - x, obj.getY() - y);
	}
	
	public double getDistanceTo(double xx, double yy) {
		return FastMath.getDistance(xx - x, yy - y);
	}

	public int getHeadingTo(IObject obj) {
		return FastMath.getBearing(obj.getX() - x, obj.getY() - y);
	}
	
	public int getHeadingTo(double xx, double yy) {
		return FastMath.getBearing(xx - x, yy - y);
	}

	/* (non-Javadoc)
	 * @see com.ibm.coderally.objects.IRallyObject#move(RallyState)
	 */
	public void move(RallyState state) {
	}
}
