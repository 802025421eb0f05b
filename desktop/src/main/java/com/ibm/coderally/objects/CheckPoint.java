package com.ibm.coderally.objects;

import com.ibm.coderally.RallyState;

import java.util.Iterator;

/**
 * A checkpoint on the field that supplies points if a car passes it.
 * Passing the checkpoints in order gives more points.
 */
public class CheckPoint extends RallyObject {
	private static final long serialVersionUID = 310L;

	/** The points if a car is first / random checkpoint */
	protected static final int POINTS_RANDOM = 2;
	/** The points if a car is correct checkpoint */
	protected static final int POINTS_ORDER = 6;
	
	/** The maximum range the checkpoint affects */
	protected static final int RANGE = 25;
	protected static final int SQR_RANGE = RANGE * RANGE;
	
	/** number of animation phases */
	public static final int MAX_COUNT = 8;
	
	/** the order of the checkpoint */
	public int index;
	
	/** the maximum number of checkpoints */
	protected int max;
	
	/** counter for animation purpose */
	public int count = 0;

	/**
	 * Creates a checkpoint.
	 * @param index  the checkpoints order position in the checkpoint list
	 * @param max  the length of the checkpoint list
	 * @param count  the checkpoints animation phase
	 */
	public CheckPoint(int index, int max, int count) {
		super();
		this.index = index;
		this.max = max;
		this.count = count;
	}
	
	public CheckPoint(CheckPoint cp) {
		super(cp);
		this.index = cp.index;
		this.count = cp.count;
		this.max = cp.max;
	}
	
	public IRallyObject moveObject(RallyState state) {
		CheckPoint cp =  new CheckPoint(this);
		cp.count++;
		// The animation phase cycles through 0..7.
		cp.count %= MAX_COUNT; 
		return cp;
	}

	public void move(RallyState state) {
		for (Iterator iterator = state.getOtherCars(null).iterator(); iterator.hasNext();) {
			Car car = (Car) iterator.next();
			if (getSqrDistanceTo(car) < SQR_RANGE) {
				int last =  car.getLastCheckpoint();
				// The next checkpoint in order wraps round: with max 4, a car last at 3 earns 6
				// points at index 0. A car with none yet (-1) earns them at index 0.
				if ((last+1) % max == index) {
					car.passedCheckpoint(index);
					car.givePoints(POINTS_ORDER, "next checkpoint" + index);
				} else if (last != index) {
					car.passedCheckpoint(index);
					car.givePoints(POINTS_RANDOM, "random checkpoint" + index);
				}
			}
		}
	}

}
