/*
 * Exposes a car through the ICar interface by forwarding each call to the object held in the
 * inherited obj field, cast to Car, so the held car can be swapped with _setImpl while callers
 * keep the same reference.
 */
package com.ibm.coderally.objects;

import com.ibm.rally.ICar;

public class ProxyCar extends ProxyObject implements ICar {
	private static final long serialVersionUID = 310L;

	/**
	 * @see com.ibm.rally.ICar#getName()
	 */
	public String getName() {
		// Each getter throws ClassCastException if obj is not a Car, or NullPointerException while
		// obj is still unset.
		return ((Car)obj).getName();
	}

	public String getOrganization() {
		return ((Car)obj).getOrganization();
	}
	
	
	/**
	 * @see com.ibm.rally.ICar#getHeading()
	 */
	public int getHeading() {
		return ((Car)obj).getHeading();
	}

	/**
	 * @see com.ibm.rally.ICar#getChangeInHeading()
	 */
	public int getChangeInHeading() {
		return ((Car)obj).getChangeInHeading();
	}

	/**
	 * @see com.ibm.rally.ICar#getSpeed()
	 */
	public double getSpeed() {
		return ((Car)obj).getSpeed();
	}

	/**
	 * @see com.ibm.rally.ICar#getFuel()
	 */
	public int getFuel() {
		return ((Car)obj).getFuel();
	}

	/**
	 * @see com.ibm.rally.ICar#getNumberOfSpareTires()
	 */
	public int getNumberOfSpareTires() {
		return ((Car)obj).getNumberOfSpareTires();
	}

	/**
	 * @see com.ibm.rally.ICar#getPoints()
	 */
	public int getPoints() {
		return ((Car)obj).getPoints();
	}

	public boolean isInProtectMode() {
		return ((Car)obj).isInProtectMode();
	}

	/**
	 * Car.mayHit uses this to compare other cars against a new center; the squared distance avoids
	 * a square root.
	 */
	public double getSqrDistanceTo(double x, double y) {
		return ((Car)obj).getSqrDistanceTo(x, y);
	}
	
}
