package com.ibm.coderally.sample;

/**
 * drive in small circles to the right.
 */
public class Right03 extends SampleCar
{
	/**
	 * This class has no move override, so steering 10 at full throttle is all it sets.
	 */
	private static final long serialVersionUID = 310;
	
	public void initialize()
	{
		setSteeringSetting(10);
		setThrottle(100);
	}
}
