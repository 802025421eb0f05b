/*
 * Runs at throttle -50 around four fixed points, (910,460), (910,100), (100,100) and (100,460),
 * switching to the next one once within DIST (50) and throwing a spare tire on each arrival.
 */
package com.ibm.coderally.sample;

import com.ibm.rally.ICar;

import java.awt.Point;

/**
 * drives backwards, throwing spare tires after each visited way point.
 */
public class Reverse02 extends SampleCar
{
	private static final long serialVersionUID = 310;
	
	protected static final double DIST = 50;
	protected static final int WALL_DIST = 100;

	private Point[] wayPoints;
	private int nextWayPoint;

	public void initialize()
	{
		wayPoints = new Point[4];

		wayPoints[0] = new Point(910, 460);
		wayPoints[1] = new Point(910, WALL_DIST);
		wayPoints[2] = new Point(WALL_DIST, WALL_DIST);
		wayPoints[3] = new Point(WALL_DIST, 460);
		nextWayPoint = 0;
	}

	public void move(int lastMoveTime, boolean hitWall, ICar hitCar, ICar hitBySpareTire)
	{
		// Reapplied on every move so throttle stays at -50.
		setThrottle(-50);

		Point p = wayPoints[nextWayPoint];
		double d = getDistanceTo(p.x, p.y);
		if(d < DIST)
		{
			nextWayPoint++;
			// Index 3 wraps to 0, so the loop repeats.
			if(nextWayPoint > 3)
				nextWayPoint = 0;
			p = wayPoints[nextWayPoint];
			d = getDistanceTo(p.x, p.y);

			throwSpareTire();
		}

		// Steering aims the car's heading at the current point.
		int h = getHeadingTo(p.x,p.y);        
		setSteeringSetting(getWheelRotation(getHeading(), h));
	}
}
