package com.ibm.coderally;

import com.ibm.coderally.objects.Car;

import java.io.Serializable;

/**
 * This interface defines the interface that must be implemented by the
 * entity that directs the car around the track. 
 */
public interface ICarLogic extends Serializable {
	// COLOR CONSTANTS (refer also to ui.RallyVisualizer.java)
	/** Identifies the red car. */
	public static final byte CAR_RED = 0;
	/** Identifies the teal car. */
	public static final byte CAR_TEAL = 1;
	/** Identifies the purple car. */
	public static final byte CAR_PURPLE = 2;
	/** Identifies the blue car. */
	public static final byte CAR_BLUE = 3;
	/** Identifies the orange car. */
	public static final byte CAR_ORANGE = 4;
	/** Identifies the yellow car. */
	public static final byte CAR_YELLOW = 5;
	
	
	/**
	 * Returns the car's color. Valid colors are represented by CAR_RED,
	 * CAR_TEAL, CAR_PURPLE, CAR_BLUE, CAR_ORANGE and CAR_YELLOW.
	 */
	public byte getColor();
	
	/**
	 * Returns the car's number.
	 */
	public String getNumber();
	
	/**
	 * Returns true if the car is eligable to participate in the tournament,
	 * and false if it has had an infraction that casts its eligability into
	 * question.
	 */
	public boolean isEligable();
	
	/**
	 * Called just before the race begins.
	 */
	public void init(Car car, IRallyState state);
		
	/**
	 * Called whenever this logic's Car should move.
	 */
	public void move(Car car, IRallyState state);
}
