/*
 * Drives at full throttle around a diamond of four fixed points, the top one at y = 30 and the
 * left one at x = 30, switching to the next point once within DIST (40) and steering toward the
 * current point each move.
 */
package com.ibm.coderally.sample;

import com.ibm.rally.ICar;

import java.awt.Point;

/**
 * a driver that loves to run into walls.
 */
public class HitWallDriver07 extends SampleCar
{
	private static final long serialVersionUID = 310;
	
	protected static final double DIST = 40;
	protected static final int WALL_DIST = 30;

	private Point[] wayPoints;
	private int nextWayPoint;

	public void initialize()
	{
		wayPoints = new Point[4];
		wayPoints[0] = new Point(505, WALL_DIST);
		wayPoints[1] = new Point(980, 280);
		wayPoints[2] = new Point(505, 530);
		wayPoints[3] = new Point(WALL_DIST, 280);
		nextWayPoint = 0;
	}

	public void move(int lastMoveTime, boolean hitWall, ICar hitCar, ICar hitBySpareTire)
	{
		setThrottle(100);                
		Point p = wayPoints[nextWayPoint];
		double d = getDistanceTo(p.x, p.y);
		// Past index 3 the index wraps to 0, so the points repeat in order 0 to 3.
		if(d < DIST)
		{
			nextWayPoint++;
			if(nextWayPoint > 3)
				nextWayPoint = 0;
			p = wayPoints[nextWayPoint];
			d = getDistanceTo(p.x, p.y);
		}

		int h = getHeadingTo(p.x,p.y);        
		setSteeringSetting(getWheelRotation(getHeading(), h));
	}

}
