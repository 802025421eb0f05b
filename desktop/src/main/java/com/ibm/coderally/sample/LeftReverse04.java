/*
 * Sets steering to -10 and throttle to -50 once, at start.
 */
package com.ibm.coderally.sample;

/**
 * reverse to the left.
 */
public class LeftReverse04 extends SampleCar
{
	private static final long serialVersionUID = 310;
	
	public void initialize()
	{
		setSteeringSetting(-10);
		setThrottle(-50);
	}
}
