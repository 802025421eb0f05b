package com.ibm.rally;

import com.ibm.coderally.IRallyState;

import java.io.Serializable;

/**
 * The class a player's car extends. Before each call of initialize() and move() the engine binds
 * it to the car of the current step and to the current state, and every method below acts on
 * those.
 */
public abstract class Car implements Serializable {
	private static final long serialVersionUID = 310L;

	private transient IRallyState state;
	private transient com.ibm.coderally.objects.Car car;

	/**
	 * Returns the car's color, one of the color constants of ICarLogic (0 red to 5 yellow).
	 */
	public abstract byte getColor();

	/** Called just before the race begins. */
	public abstract void initialize();

	/**
	 * Called once a step. The arguments tell of the step before: the time the last move took, in
	 * milliseconds, and whether the car hit a wall, a car or was hit by a spare tire.
	 */
	public abstract void move(int lastMoveTime, boolean hitWall, ICar hitCar, ICar hitBySpareTire);

	/**
	 * Do not call this method in any player: the engine calls it before each call.
	 */
	public void _implInit(IRallyState state, com.ibm.coderally.objects.Car car) {
		this.state = state;
		this.car = car;
	}

	public String getName() {
		return car.getName();
	}

	public String getOrganization() {
		return car.getOrganization();
	}

	public double getX() {
		return car.getX();
	}

	public double getY() {
		return car.getY();
	}

	public int getHeading() {
		return car.getHeading();
	}

	public double getDistanceTo(double x, double y) {
		return car.getDistanceTo(x, y);
	}

	public int getHeadingTo(double x, double y) {
		return car.getHeadingTo(x, y);
	}

	/** From -50 (reverse) to 100. */
	public void setThrottle(int throttle) {
		car.setThrottle(throttle);
	}

	/** From -10 (left) to 10 (right). */
	public void setSteeringSetting(int steering) {
		car.setSteering(steering);
	}

	public boolean isHeadlightsOn() {
		return car.isHeadlightsOn();
	}

	public void setHeadlightsOn(boolean on) {
		car.setHeadlightsOn(on);
	}

	public boolean isReadyToThrowSpareTire() {
		return car.isReadyToThrowSpareTire();
	}

	/** Returns false if the car has no spare tire or is still reloading. */
	public boolean throwSpareTire() {
		return car.throwSpareTire();
	}

	/** Returns false if the car is in protect mode already. */
	public boolean enterProtectMode() {
		return car.enterProtectMode();
	}

	public IObject[] getCheckpoints() {
		return state.getCheckpoints();
	}

	public IObject[] getFuelDepots() {
		return state.getFuelDepots();
	}

	public IObject[] getSpareTireDepot() {
		return state.getSpareTireDepots();
	}
}
