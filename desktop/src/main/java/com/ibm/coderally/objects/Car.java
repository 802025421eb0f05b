package com.ibm.coderally.objects;

import com.ibm.coderally.RallyPlayer;
import com.ibm.coderally.RallySkin;
import com.ibm.coderally.RallyState;
import com.ibm.jgfw.util.FastMath;
import com.ibm.jgfw.util.Trace;
import com.ibm.rally.ICar;
import com.ibm.rally.IObject;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;

/**
 * Represents a car in the coderally game.
 */
public class Car extends RallyObject implements ICar {
	private static final long serialVersionUID = 2003L;

	public static final int MAX_THROTTLE = 100;
	public static final int MIN_THROTTLE = -50;
	
	public static final int MAX_STEER_RIGHT = 10;
	public static final int MAX_STEER_LEFT = -10;
	
	protected static final int MAX_TIRES = 5;
	protected static final int MAX_FUEL = 100;
	
	protected static final int DELAY_TIRE = 25;
	protected static final int DELAY_COP_CAR = 50;
	
	protected static final int CAR_H_WIDTH = 20;
	protected static final int CAR_H_LENGTH = 30;
	
	private static final double ROLLING_FRICTION = .75;
	private static final double ROTATION_FRICTION = .5;
	
	private static final double THROTTLE_EFFECT = .05;
	private static final double TIRE_EFFECT = 15;
	private static final double COLLISION_FUEL_LOSS = 10.0;
	private static final int TIRE_HIT_DELAY = 10;
	
	private static final int OIL_RAND = 10;
	
	private static final double BUMP_MOTION = .9;
	private static final double BUMP_ROTATION = 10;
	
	protected static final int NORTH = 0;
	protected static final int EAST = 1;
	protected static final int SOUTH = 2;
	protected static final int WEST = 3;
	
	/**
	 * Square of the half-diagonal: 30*30 + 20*20 = 1300.
	 */
	protected static final double CAR_H_DIAG_SQR  = (CAR_H_LENGTH * CAR_H_LENGTH) + (CAR_H_WIDTH * CAR_H_WIDTH);

	private double fuel = MAX_FUEL;
	private int spareTires = 3;

	/** state of police car */
	public int protectMode;
	
	/** players direction */
	private int steering;
	
	/** The rally state of the current step */
	private transient RallyState state;
	public boolean headlights = true;
	
	public RallyPlayer player;
	
	private int throttle;
	private double rotation;
	
	/** the cars heading in degrees */
	private double heading;
	private int points;
	
	/** state of car smoking */
	public int smoke = 0;
	
	/** The reload delay for spare tires */
	private int tireDelay = 0;
	
	/** The delay until the car can move again after being hit by a spare tire */ 
	public int hitByTireDelay = 0;
	
	/** Mental model of previous steps motion */
	private double mx;
	private double my;
	
	/** set when last step hit a wall */
	private boolean hitWall;
	
	/** set when last step hit a car */
	private ICar hitCar;
	
	/**
	 * set when last step car was hited by a spare tire
	 */
	private ICar hitBySpareTire;
	
	/** last checkpoint passed */
	private int lastCheckpoint = -1;
	
	/**
	 * Private inner class representing a single car corner 
	 */
	protected class Corner {
		
		/** The x-coordinate of the corner relative to the center */
		double xx;
		
		/** The y-coordinate of the corner relative to the center */
		double yy;
		
		public Corner(double xx, double yy) {
			this.xx = xx;
			this.yy = yy;
		}
		
		public String toString(){
			
			return new StringBuffer("Corner [")
				.append(xx).append(", ").append(yy).append("]")
				.toString();
		}
	}
	
	
	/**
	 * Creates a car driven by the given player.
	 * @param player the logic code for the car
	 */
	public Car(RallyPlayer player) {
		this.player = player;
	}
	
	/**
	 * Copy constructor
	 * @param car
	 */
	public Car(Car car) {
		super(car);
		fuel = car.fuel;
		player = car.player;	
		steering = car.steering;
		spareTires = car.spareTires;
		
		tireDelay = car.tireDelay;
		hitByTireDelay = car.hitByTireDelay;
		points = car.points;
		
		protectMode = car.protectMode;
		heading = car.heading;
		throttle = car.throttle;
		
		mx = car.mx;
		my = car.my;
		headlights = car.headlights;
		rotation = car.rotation;
		
		hitWall = car.hitWall;
		hitCar = car.hitCar;
		hitBySpareTire = car.hitBySpareTire;
		lastCheckpoint = car.lastCheckpoint;
		smoke = car.smoke;
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof Car)) return false;
		
		Car car = (Car)obj;
		if (this.player == car.player)
			return true;
		return false;
	}
	
	/**
	 * Returns the name of this code
	 * @return the cars name
	 */
	public String getName() {
		return player.getName();
	}
	
	public String getOrganization() {
		return player.getOrganization();
	}

	public int getSteering() {
		return steering;
	}
	
	public void setHeading(int angle) {
		heading = angle;
	}

	/**
	 * Returns this cars fuel state.
	 * @return an int of the cars current fuel. Positiv integer.
	 */
	public int getFuel() {
		return (int) fuel;
	}

	public double getFuelDouble(){
		return fuel;
	}
	
	/**
	 * Returns number of spare tires the car has available.
	 * @return the number of spare tires
	 */
	public int getNumberOfSpareTires() {
		return spareTires;
	}
	
	/**
	 * Returns the points the car has
	 * @return an int representing the points the car has at the moment
	 */
	public int getPoints() {
		return points;
	}
	
	public int getLastCheckpoint() {
		return lastCheckpoint;
	}
	
	public boolean isHeadlightsOn() {
		return headlights;
	}
	
	public boolean isSmoking(){
		if(smoke > 0){
			return true;
		}
		return false;
	}
	
	// for police cars
	public boolean isInProtectMode() {
		if (protectMode > 0) {
			return true;
		}
		return false;
	}
	
	public int getHeading() {
		return (int) heading;
	}

	public int getThrottle() {
		return throttle;
	}

	/**
	 * The current speed in the direction the car is facing.
	 */
	public double getSpeed() {
		// Forward component of the motion. Heading 0 points to negative y, so with heading 0 and
		// my = -4 the speed is 4.
		int h = (int)heading;
		return FastMath.sin(h)*mx - FastMath.cos(h)*my;
	}

	public int getChangeInHeading() {
		// Turn scales with speed: steering 10 at speed 5 gives 10 degrees per step; a car standing
		// still cannot turn.
		return (int) (steering * getSpeed() / 5);
	}
	
	public void setSteering(int value) {
		if (value < MAX_STEER_LEFT) {
			value = MAX_STEER_LEFT; 
		} else if (value > MAX_STEER_RIGHT) {
			value = MAX_STEER_RIGHT;
		}
		this.steering = value;
	}

	public void setThrottle(int throttle) {
		if (throttle > MAX_THROTTLE) {
			throttle = MAX_THROTTLE;
		} else if (throttle < MIN_THROTTLE) {
			throttle = MIN_THROTTLE;
		}
		this.throttle = throttle;
	}
	
	public void setHeadlightsOn(boolean b) {
		headlights = b;
	}
	
	public boolean throwSpareTire() {
		// Requires state to have been stored by move() first. Fails with no tires left or while
		// the reload delay is still counting down.
		if (spareTires == 0 || tireDelay != 0) {
			return false;
		}
		spareTires--;
		tireDelay = DELAY_TIRE;
		state.throwTire(this, x, y, (int) heading, 2.0);
		return true;
	}

	public boolean enterProtectMode() {
		if(protectMode != 0){
			return false;
		}
		protectMode = DELAY_COP_CAR;
		return true;
	}

	public boolean giveSpareTire() {
		if (spareTires == MAX_TIRES) {
			return false;
		} 
		spareTires++;
		return true;
	}

	public void giveFuel(int amount) {
		Trace.trace((byte) 2, "Give fuel: " + amount + " to " + this);
		// Fuel is capped at MAX_FUEL: at 99.5, giving 1 adds only 0.5.
		fuel += Math.min(amount, MAX_FUEL - fuel);
	}
	
	/**
	 * Callback method from the spare tire when the spare tire collides.
	 * Pushes the car in the direction of the tire and keeps the player
	 * from moving the car for a few steps.
	 * 
	 * @param state current rally state, may be null
	 * @param dir in degrees specifying where the car got hit by the tire
	 * 
	 * @return true if the tire impact occurred
	 */
	public boolean hitByTire(RallyState state, int dir) {
		// A car in protect mode is immune. It returns false so the thrower gets no points and the
		// car loses no fuel.
		if (protectMode > 0) {
			return false;
		}
		mx += FastMath.sin(dir) * TIRE_EFFECT;
		my -= FastMath.cos(dir) * TIRE_EFFECT;
		hitByTireDelay = TIRE_HIT_DELAY;
		throttle = 0;
		
		// One chance in OIL_RAND (10) of an oil spill; a null state skips it.
		if (RallyState.rand.nextInt(OIL_RAND) == 0 && state != null) {
			state.oilSpill(x, y);
		}
		return true;
	}

	public void removeFuel(double amount) {
  		Trace.trace((byte) 2, "Removing fuel: " + amount + " from " + this);
		// Fuel never drops below zero: at 4, removing 10 takes only 4.
		fuel -= Math.min(fuel, amount);
	}

	public void givePoints(int amount, String reason) {
		Trace.trace((byte) 2, "Giving " + amount + " points to " + this + " for " + reason);
		points += amount;
	}
	
	public void passedCheckpoint(int index) {
		lastCheckpoint = index;
	}
	
	public boolean isReadyToThrowSpareTire() {
		if (tireDelay == 0 && spareTires > 0) {
			return true;
		}
		return false;
	}
	
	public boolean getHasHitWall() {
		return hitWall;
	}
	
	public ICar getHitCar() {
		return hitCar;
	}
	
	public ICar getHitSpareTire() {
		return hitBySpareTire;
	}

	/**
	 * The player drives only when not stunned by a tire. The hit flags are cleared after the
	 * player has read them, so it sees each collision for one step only.
	 */
	public void move(RallyState state) {
		this.state = state;
		
		if (hitByTireDelay == 0) {
			player.move(this, state);
		}
		hitWall = false;
		hitCar = null;
		hitBySpareTire = null;
	}
	
	/**
	 * Creates a copy of this car advanced by one step.
	 */
	public IRallyObject moveObject(RallyState state) {		
		// The old car is never changed; all updates go to the copy.
		Car car = new Car(this);
		
		// update mental model of physics
		car.mx *= ROLLING_FRICTION;
		// Motion keeps 75% per step and rotation halves, so a wall bounce's spin dies out in a few
		// steps.
		car.my *= ROLLING_FRICTION;
		car.rotation *= ROTATION_FRICTION;
		
		if (car.fuel > 0) {
			// accelerate
			int h = (int)car.heading;
			// Friction is applied before thrust, so full throttle adds 5 per step and the speed
			// settles where v = 0.75v + 5, that is 20.
			car.mx += FastMath.sin(h) * car.throttle * THROTTLE_EFFECT;
			car.my -= FastMath.cos(h) * car.throttle * THROTTLE_EFFECT;
			// Fuel use is |throttle|/400 per step: 0.25 at full throttle, doubled to 0.5 in
			// protect mode. Reversing costs fuel too.
			double fuelUse =Math.abs(car.throttle / 400.0);
			if(protectMode > 0){
				fuelUse *= 2;
			}
			car.fuel -= fuelUse;
			if (car.fuel < 0) {
				car.fuel = 0;
			}
		}
		
		// The counters tick down only after fuel use has read protectMode.
		if(car.tireDelay > 0) {
			car.tireDelay--;
		}
		
		if(car.protectMode > 0) {
			car.protectMode--;
		}
		
		if (car.smoke > 0) {
			car.smoke--;
		}
		
		if(car.hitByTireDelay > 0) {
			car.hitByTireDelay--;
		}
		
		return car;
	}

	public void physics() {
		double nx = x + mx; 
		double ny = y + my;
		
		// The new heading is wrapped into 0..359, so -5 becomes 355.
		double nh = heading + rotation + steering * getSpeed() / 5;
		while(nh < 0)   nh += 360;
		while(nh > 359) nh -= 360;
		
		// A move is all or nothing. On a wall hit, hitWall has already set the position; on a car
		// hit the car keeps its old place and heading.
		if (checkForWallHit(nx, ny, nh)) {
			return;
		}
		
		// The cheap distance test runs first, so the shape tests run only when another car is
		// near.
		if (mayHit(state, nx, ny) && checkForCarHit(state, nx, ny, nh)) {
			// Smoke restarts only after the last burst has ended.
			if (smoke == 0){
				smoke = 18;
			}
			return;
		}
		
		x = nx;
		y = ny;
		heading = nh;
	}
	
	/**
	 * Corners relative to the center for heading nh. At heading 0 they are (20,-30) front right,
	 * (20,30) rear right, (-20,30) rear left and (-20,-30) front left.
	 */
	protected Corner[] getCorners(int nh) {
		
		/** Car corners used in collision detection */
		Corner[] corners = new Corner[4];
		
		double dxl = FastMath.sin(nh) * CAR_H_LENGTH; 
		double dyl = -FastMath.cos(nh) * CAR_H_LENGTH; 
		double dxw = FastMath.cos(nh) * CAR_H_WIDTH; 
		double dyw = FastMath.sin(nh) * CAR_H_WIDTH; 
		
		corners[0] = new Corner(dxl + dxw,   dyl + dyw);
		corners[1] = new Corner(-dxl + dxw,  -dyl + dyw);
		corners[2] = new Corner(-dxl -dxw,   -dyl -dyw);
		corners[3] = new Corner(dxl - dxw,   dyl - dyw);
		
		return corners;
	}
	
	protected boolean checkForWallHit(double nx, double ny, double nh) {

		final double GAP = Math.sqrt(CAR_H_DIAG_SQR);
		// The field is 1010 by 560. While the new center is more than a half-diagonal (about 36)
		// from every edge, no corner can leave it and the corner tests are skipped.
		if ((nx > GAP && nx < RallySkin.MAX_X-GAP) && (ny > GAP && ny < RallySkin.MAX_Y-GAP)) {
			return false; // cannot hit wall
		}
		
		Corner[] corners = getCorners((int)nh);
		
		boolean hit = false;
		// Every corner is tested, so one step can apply several wall reactions.
		for (int i = 0; i < 4; i++) {
			//x-clipping
			if (nx + corners[i].xx < 0) {
				hitWall(corners[i], WEST);
				hit = true;
			} else if (nx + corners[i].xx > RallySkin.MAX_X) {
				hitWall(corners[i], EAST);
				hit = true;
			}
			//y-clipping
			if (ny + corners[i].yy < 0) {
				hitWall(corners[i], NORTH);
				hit = true;
			} else if (ny + corners[i].yy > RallySkin.MAX_Y) {
				hitWall(corners[i], SOUTH);
				hit = true;
			}
		}
		return hit;
	}
	
	/**
	 * Reacting to a single hit wall.
	 * 
	 * @param corner the corner that hit the wall
	 * @param side NORTH, EAST, SOUTH, WEST
	 */
	protected void hitWall(Corner corner, int side) {
		// Pushes the car back so the corner sits on the wall, sends the motion away from the wall
		// at 90%, and adds spin from the corner's offset. A corner at xx 20 hitting north adds 200
		// to rotation.
		switch (side) {
		case NORTH:
			rotation += (int)corner.xx * BUMP_ROTATION;
			y = -corner.yy;
			my = Math.abs(my * BUMP_MOTION);
			break;
		case EAST:
			rotation -= (int)corner.yy * BUMP_ROTATION;
			x = RallySkin.MAX_X - corner.xx;
			mx = -Math.abs(mx * BUMP_MOTION);
			break;
		case SOUTH:
			rotation -= (int)corner.xx * BUMP_ROTATION;
			y = RallySkin.MAX_Y - corner.yy;
			my = -Math.abs(my * BUMP_MOTION);
			break;
		case WEST:
			rotation += (int)corner.yy * BUMP_ROTATION;
			x = -corner.xx;
			mx = Math.abs(mx * BUMP_MOTION);
			break;
		}
		hitWall = true;
	}
	
	protected boolean mayHit(RallyState state, double nx, double ny) {
		
		// Two rectangles can touch only while the centers are less than two half-diagonals apart
		// (about 72); cars farther from the new center are not tested for contact.
		final double dist = 4 * CAR_H_DIAG_SQR;
		
		for (Iterator iterator = state.getOtherCarsProxy(this).iterator(); iterator.hasNext();) {
			ProxyCar car = (ProxyCar) iterator.next();
			if (car.getSqrDistanceTo(nx, ny) < dist) {
				return true;
			}
		}
		return false;
	}
	
	protected boolean checkForCarHit(RallyState state, double nx, double ny, double nh) {
		
		// This car's rectangle sits at the origin in its own frame. Each other car is moved into
		// that frame by its offset, turned by this car's heading, and the heading difference.
		Rectangle2D carShape = new Rectangle2D.Double(-CAR_H_WIDTH, -CAR_H_LENGTH,
			CAR_H_WIDTH * 2, CAR_H_LENGTH * 2);
		
		for (Iterator iterator = state.getOtherCars(this).iterator(); iterator.hasNext();) {
			Car car = (Car) iterator.next();
			
			Rectangle2D otherShape = new Rectangle2D.Double(-CAR_H_WIDTH, -CAR_H_LENGTH,
					CAR_H_WIDTH * 2, CAR_H_LENGTH * 2);
			
			double dx = car.getX() - nx;
			double dy = car.getY() - ny;
			// Dividing by 57.295779513 turns degrees into radians, as getRotateInstance expects.
			double hh = (car.heading - nh) / 57.295779513;
			double rad = nh / 57.295779513;
			double xx = dx * Math.cos(rad) + dy * Math.sin(rad);
			double yy = dy * Math.cos(rad) - dx * Math.sin(rad);
			
			AffineTransform transform = AffineTransform.getTranslateInstance(xx, yy);
			transform.concatenate(AffineTransform.getRotateInstance(hh));
			
			Shape otherTransformed = transform.createTransformedShape(otherShape);
			// Stops at the first car hit, so a step reacts to at most one car.
			if (otherTransformed.intersects(carShape)) {
				hitCar(this.state, car);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The current car hit the other car in this step. 
	 * Each car not in protect mode loses some fuel.
	 * @param hit the car that got hit
	 */
	private void hitCar(RallyState state, Car hit) {
		// A proxy is stored so the player cannot change the other Car directly.
		hitCar = state.getCarProxy(hit);
		
		if (!hit.isInProtectMode()) {
			// The hit car takes half of this car's motion; this car then stops dead.
			hit.mx += mx / 2.0;
			hit.my += my / 2.0;
			
			hit.removeFuel(COLLISION_FUEL_LOSS);
			if (RallyState.rand.nextInt(OIL_RAND) == 0) {
				state.oilSpill(hit.getX(), hit.getY());
			}
		}
		
		// bounce back
		mx = 0;
		my = 0;
		
		// Each car not in protect mode loses 10 fuel, with a one in 10 chance of spilling oil.
		if (this.protectMode == 0) {
			removeFuel(COLLISION_FUEL_LOSS);
			if (RallyState.rand.nextInt(OIL_RAND) == 0) {
				state.oilSpill(x, y);
			}
		}
	}
	
	public double getSqrDistanceTo(IObject obj) {
		return FastMath.getSqrDistance(obj.getX() - x, obj.getY() - y);
	}
	
	public double getSqrDistanceTo(double xx, double yy) {
		return FastMath.getSqrDistance(xx - x, yy - y);
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString(){
		
		return new StringBuffer("CarUI [")
			.append(player).append(", ")
			.append(x).append(", ").append(y).append(", ")
			.append(fuel).append("]")
			.toString();
	}
}
