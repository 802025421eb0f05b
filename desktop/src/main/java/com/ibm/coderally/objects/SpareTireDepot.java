package com.ibm.coderally.objects;

import com.ibm.coderally.RallyState;

import java.util.Iterator;

/**
 * An object representing a spare tire depot.
 */
public class SpareTireDepot extends RallyObject{
	private static final long serialVersionUID = 310L;
	
	public static final double RANGE = 25;
	public static final double SQR_RANGE = RANGE * RANGE;
	public static final int TIRES = 1;
	public static final int MAX_COUNT = 50;
	
	public int count = 0;
	
	/**
	 * Creates a Spare Tire depot.
	 * @param count the depots animation phase
	 */
	public SpareTireDepot(int count) {
		this.count = count;
	}
	
	public SpareTireDepot(SpareTireDepot std) {
		super(std);
		count = std.count;
	}
	
	public IRallyObject moveObject(RallyState state) {
		SpareTireDepot std =  new SpareTireDepot(this);
		std.count++;
		// count cycles 0..49, so tires are handed out at counts 0, 5, ... 45: ten times every 50
		// steps.
		std.count %= MAX_COUNT;
		return std;
	}	

	public void move(RallyState state) {
		// hand out tires only every fifth step
		if (count % 5 != 0) {
			return;
		}
		for (Iterator iterator = state.getOtherCars(null).iterator(); iterator.hasNext();) {
			Car car = (Car) iterator.next();
			if (getSqrDistanceTo(car) < SQR_RANGE) {
				// giveSpareTire refuses once the car holds MAX_TIRES (5).
				car.giveSpareTire();
			}
		}
	}
	
}
