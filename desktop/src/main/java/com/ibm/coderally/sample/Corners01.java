/*
 * Drives at full throttle around four fixed points forming a rectangle inset WALL_DIST (150) from
 * the left and top edges, moving on to the next point once the car is within DIST (50) and
 * steering toward the current point on every move.
 */
package com.ibm.coderally.sample;

import com.ibm.rally.ICar;

import java.awt.Point;

/**
 * driver that visits corners of the screen, never throwing spare tires
 */
public class Corners01 extends SampleCar
{
	private static final long serialVersionUID = 310;
	
    protected static final double DIST = 50;
    protected static final int WALL_DIST = 150;

    private Point[] wayPoints;
    private int nextWayPoint;
    
    public void initialize()
    {
        wayPoints = new Point[4];
        wayPoints[0] = new Point(WALL_DIST, WALL_DIST);
        wayPoints[1] = new Point(860, WALL_DIST);
        wayPoints[2] = new Point(860, 410);
        wayPoints[3] = new Point(WALL_DIST, 410);
        nextWayPoint = 0;
    }

    public void move(int lastMoveTime, boolean hitWall, ICar hitCar, ICar hitBySpareTire)
    {
        // Reapplied each move so the throttle stays at 100.
        setThrottle(100);
        
        Point p = wayPoints[nextWayPoint];
        double d = getDistanceTo(p.x, p.y);
        // Index 3 wraps to 0, giving the order 0, 1, 2, 3, 0.
        if(d < DIST)
        {
            nextWayPoint++;
            if(nextWayPoint > 3)
                nextWayPoint = 0;
            p = wayPoints[nextWayPoint];
            d = getDistanceTo(p.x, p.y);
        }
        
        // Turns the wheels by the rotation needed to bring the current heading onto the heading to
        // the target.
        int h = getHeadingTo(p.x,p.y);        
        setSteeringSetting(getWheelRotation(getHeading(), h));
    }

}
