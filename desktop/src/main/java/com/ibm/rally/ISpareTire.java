package com.ibm.rally;

/**
 * A thrown spare tire, as a player sees it.
 */
public interface ISpareTire extends IObject {
	public int getHeading();

	public double getSpeed();
}
