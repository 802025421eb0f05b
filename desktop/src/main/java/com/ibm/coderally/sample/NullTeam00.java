package com.ibm.coderally.sample;

/**
 * a driver that does nothing.
 */
public class NullTeam00 extends SampleCar
{
	/**
	 * Nothing is added to SampleCar beyond the serialVersionUID.
	 */
	private static final long serialVersionUID = 310;
	
}
