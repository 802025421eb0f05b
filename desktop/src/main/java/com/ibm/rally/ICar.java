package com.ibm.rally;

/**
 * A car, as a player sees it.
 */
public interface ICar extends IObject {
	public String getName();

	public int getHeading();

	public int getChangeInHeading();

	public double getSpeed();

	public int getFuel();

	public int getNumberOfSpareTires();

	public int getPoints();
}
