package com.ibm.coderally.sample;

import com.ibm.rally.Car;
import com.ibm.rally.ICar;

/**
 * The base of the sample drivers: a driver that does nothing, in the color its number picks.
 */
public class SampleCar extends Car
{
	private static final long serialVersionUID = 310;

	/**
	 * The number at the end of the class name, as SampleLogic takes it, picks one of the six colors.
	 */
	public byte getColor()
	{
		String name = getClass().getName();
		return (byte) (Integer.parseInt(name.substring(name.length() - 2)) % 6);
	}

	public void initialize()
	{
	}

	public void move(int lastMoveTime, boolean hitWall, ICar hitCar, ICar hitBySpareTire)
	{
	}

	/**
	 * The steering setting that turns a car from the current heading toward the target heading, the
	 * shorter way round: the difference in degrees, within -10 to 10.
	 */
	public int getWheelRotation(int currentHeading, int targetHeading)
	{
		int diff = ((targetHeading - currentHeading) % 360 + 540) % 360 - 180;
		return Math.max(-10, Math.min(10, diff));
	}
}
