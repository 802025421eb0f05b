package com.ibm.coderally.sample;

import com.ibm.rally.ICar;
import com.ibm.rally.IObject;

import java.awt.Point;

/**
 * a driver that circles the spare tire depots, throwing spare tires whenever ready.
 */
public class SpareTireDriver10 extends SampleCar
{
	private static final long serialVersionUID = 310;
	
	/**
	 * A depot counts as reached inside this distance.
	 */
	protected static final double DIST = 30;

	private Point[] wayPoints;
	private int nextWayPoint;
	
	public void initialize()
	{
		// get the spare tire depots, storing as points in an array.
		IObject[] depots = getSpareTireDepot();
		// move assumes at least one depot, because with none, reading wayPoints[0] throws.
		int size = depots.length;
		wayPoints = new Point[size];
		for(int i = 0; i < size; i++)
			wayPoints[i] = new Point((int) depots[i].getX(), (int) depots[i].getY());
		
		// start at the first depot and floor it.
		nextWayPoint = 0;
		setThrottle(100);                	
	}

	public void move(int lastMoveTime, boolean hitWall, ICar hitCar, ICar hitBySpareTire)
	{        
		// check the distance to the current supply point.
		Point p = wayPoints[nextWayPoint];
		double d = getDistanceTo(p.x, p.y);
		if(d < DIST)
		{
			// go to the next supply point.
			nextWayPoint++;
			if(nextWayPoint >= wayPoints.length)
				nextWayPoint = 0;
			p = wayPoints[nextWayPoint];
			d = getDistanceTo(p.x, p.y);
			setThrottle(100);                    
		}
		
		// The tire is thrown on every move once ready, not only at depots.
		if(isReadyToThrowSpareTire())
			throwSpareTire();
		
		// reset the heading to the next supply.
		int h = getHeadingTo(p.x,p.y);        
		setSteeringSetting(getWheelRotation(getHeading(), h));
	}

}
