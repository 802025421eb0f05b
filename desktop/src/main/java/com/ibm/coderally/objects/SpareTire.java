package com.ibm.coderally.objects;

import com.ibm.coderally.RallySkin;
import com.ibm.coderally.RallyState;
import com.ibm.jgfw.util.FastMath;
import com.ibm.rally.ISpareTire;

import java.util.Iterator;

/**
 * A spare tire thrown by a car.
 */
public class SpareTire extends RallyObject implements ISpareTire {
	private static final long serialVersionUID = 310L;
	
	private static final double RANGE = 40;
	/**
	 * 40 squared, so 1600.
	 */
	private static final double SQR_RANGE = RANGE * RANGE;
	private static final double FUEL_DAMAGE = 10;
	
	private static final int TIRE_POINTS = 10;
	
	/** travel direction based out of players heading */
	protected int heading;
	
	/** number of steps of movement */
	public int count;
	
	/** reference to the car that has thrown the spare tire */
	protected Car owner;

	/** speed the spare tires has in the direction of the cars heading */
	protected static final double SPEED = 12.0;
	
	/**
	 * Creates a new spare tire thrown by the given car in the given direction.
	 * @param car the car that throws the spare tire
	 * @param impulse not used
	 * @param heading the direction the spare tire should take. 0 is north
	 */
	public SpareTire(Car car, double impulse, int heading) {
		owner = car;
		this.heading = heading;
	}
	
	public SpareTire(SpareTire st) {
		super(st);
		owner = st.owner; // is never touched
		heading = st.heading;
		count = st.count;
	}
	
	/**
	 * Moves five steps' worth at once: 60 units along the heading.
	 */
	public void advance() {
		x += (FastMath.sin(heading) * SPEED) * 5;
		y -= (FastMath.cos(heading) * SPEED) * 5;
	}

	public int getHeading() {
		return heading;
	}

	/**
	 * @see com.ibm.rally.ISpareTire#getSpeed()
	 */
	public double getSpeed() {
		return SPEED;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.coderally.objects.IRallyObject#moveObject(RallyState)
	 */
	public IRallyObject moveObject(RallyState state) {
		SpareTire st = new SpareTire(this);
		// 12 units per step along the heading; at heading 90 that is +12 in x.
		st.x += FastMath.sin(heading) * SPEED;
		st.y -= FastMath.cos(heading) * SPEED;

		// The tire is dropped once it leaves the 1010 by 560 field.
		if (st.x < 0) {
			return null;
		}
		if (st.x > RallySkin.MAX_X) {
			return null;
		}
		if (st.y < 0) {
			return null;
		}
		if (st.y > RallySkin.MAX_Y) {
			return null;
		}
		st.count++;
		
		// The owner is left out, so a tire never hits its thrower. The range is measured from the
		// old position.
		for (Iterator iterator = state.getOtherCars(this.owner).iterator(); iterator.hasNext();) {
			Car car = (Car) iterator.next();
			if (getSqrDistanceTo(car) < SQR_RANGE) {
				// Any car in range uses up the tire. Damage and points apply only when hitByTire
				// accepts the hit, which a car in protect mode refuses.
				if (car.hitByTire(state, heading)) {
					car.removeFuel(FUEL_DAMAGE);
					// owner refers to the car from the throwing step, so the points go to that
					// car's copy in the current state.
					state.getSameCar(owner).givePoints(TIRE_POINTS, "tire impact");
				}
				return null;
			}
		}
		return st;
	}


}
