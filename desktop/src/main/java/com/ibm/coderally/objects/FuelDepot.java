package com.ibm.coderally.objects;

import com.ibm.coderally.RallyState;

import java.util.Iterator;

/**
 * An object representing a fuel depot. It gives fuel to cars in range.
 */
public class FuelDepot extends RallyObject {
	private static final long serialVersionUID = 310L;

	public static final double RANGE = 25;
	public static final double SQR_RANGE = RANGE * RANGE;
	public static final int FUEL = 1;
	public static final int MAX_COUNT = 12;

	public int count = 0;
	
	/**
	 * Creates a fuel depot.
	 * @param count the depots animation phase
	 */
	public FuelDepot(int count) {
		this.count = count;
	}

	public FuelDepot(FuelDepot fd) {
		super(fd);
		count = fd.count;
	}
	
	public IRallyObject moveObject(RallyState state) {
		FuelDepot fd =  new FuelDepot(this);
		fd.count++;
		// The animation phase cycles through 0..11.
		fd.count %= MAX_COUNT;
		return fd;
	}	

	public void move(RallyState state) {
		for (Iterator iterator = state.getOtherCars(null).iterator(); iterator.hasNext();) {
			Car car = (Car) iterator.next();
			// Each car within 25 gains 1 fuel for every step it stays in range, up to MAX_FUEL.
			if (getSqrDistanceTo(car) < SQR_RANGE) {
				car.giveFuel(FUEL);
			}
		}
	}
	
}
