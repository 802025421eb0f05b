package com.ibm.coderally.sample;

import com.ibm.rally.ICar;
import com.ibm.rally.IObject;

import java.awt.Point;

/**
 * a driver that only visits the fuel depots, waiting at each one.
 */
public class FuelHogDriver08 extends SampleCar
{
	private static final long serialVersionUID = 310;
	
	/**
	 * A depot counts as reached inside this distance. The stop lasts for WAIT moves.
	 */
	protected static final double DIST = 30;
	protected static final int WAIT = 30;
	
	private Point[] wayPoints;
	private int nextWayPoint;
	private int waitLeft;

	public void initialize()
	{
		// get the fuel depots, load as points in array.
		IObject[] fuel = getFuelDepots();
		// move assumes at least one depot, because with none, reading wayPoints[0] throws.
		int size = fuel.length;
		wayPoints = new Point[size];
		for(int i = 0; i < size; i++)
			wayPoints[i] = new Point((int) fuel[i].getX(), (int) fuel[i].getY());

		// start at the first depot and floor it.
		nextWayPoint = 0;
		waitLeft = 0;
		setThrottle(100);                	
	}

	public void move(int lastMoveTime, boolean hitWall, ICar hitCar, ICar hitBySpareTire)
	{
		Point p = wayPoints[nextWayPoint];
		double d = getDistanceTo(p.x, p.y);
		// Testing waitLeft keeps the stop from restarting while the car still sits near the depot.
		if(d < DIST && waitLeft == 0)
		{ // wait at the pit.
			setThrottle(0);
			waitLeft = WAIT;
		}
		
		// waitLeft is set to 30 and drops to 29 in the same move, so the car leaves 29 moves after
		// stopping. With one depot it stops again right away.
		if(waitLeft == 1)
		{
			// after waiting, move to next pit
			nextWayPoint++;
			if(nextWayPoint >= wayPoints.length)
				nextWayPoint = 0;
			p = wayPoints[nextWayPoint];
			d = getDistanceTo(p.x, p.y);

			setThrottle(100);                                	            
			throwSpareTire();
		}
		
		if(waitLeft > 0)
			waitLeft--;
				
		// reset the heading
		int h = getHeadingTo(p.x,p.y);        
		setSteeringSetting(getWheelRotation(getHeading(), h));
	}
}
