/*
 * Exposes a spare tire through ISpareTire by forwarding heading and speed to the held object,
 * which must implement ISpareTire.
 */
package com.ibm.coderally.objects;

import com.ibm.rally.ISpareTire;

public class ProxySpareTire extends ProxyObject implements ISpareTire {
	private static final long serialVersionUID = 310L;

	/**
	 * @see com.ibm.rally.ISpareTire#getHeading()
	 */
	public int getHeading() {
		return ((ISpareTire)obj).getHeading();
	}

	/**
	 * @see com.ibm.rally.ISpareTire#getSpeed()
	 */
	public double getSpeed() {
		return ((ISpareTire)obj).getSpeed();
	}

	
}
