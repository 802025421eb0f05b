package com.ibm.coderally.sample;

import com.ibm.rally.ICar;
import com.ibm.rally.IObject;

import java.awt.Point;

/**
 * driver that runs the checkpoints.
 */
public class CheckpointDriver09 extends SampleCar
{
	private static final long serialVersionUID = 310;
	
    /**
     * A checkpoint counts as reached once the car is closer than this many units to it.
     */
    protected static final double DIST = 30;

    private Point[] wayPoints;
    private int nextWayPoint;
    
    /**
     * move assumes at least one checkpoint, because with none, reading wayPoints[0] throws.
     */
    public void initialize()
    {
    	// get all checkpoints, storing as points in an array.
    	IObject[] checkpoints = getCheckpoints();
    	int size = checkpoints.length;
    	wayPoints = new Point[size];
    	for(int i = 0; i < size; i++)
    		wayPoints[i] = new Point((int) checkpoints[i].getX(), (int) checkpoints[i].getY());
        
    	// start at the first checkpoint and floor it.
    	nextWayPoint = 0;
        setThrottle(100);                	
    }

    public void move(int lastMoveTime, boolean hitWall, ICar hitCar, ICar hitBySpareTire)
    {        
        // check the distance between the current waypoint and the car.
    	Point p = wayPoints[nextWayPoint];
        double d = getDistanceTo(p.x, p.y);
        if(d < DIST)
        {
        	// advance to the next checkpoint, floor it.
            nextWayPoint++;
            // Wrap round so the checkpoints are driven in an endless loop; with a single
            // checkpoint the car keeps returning to it.
            if(nextWayPoint >= wayPoints.length)
                nextWayPoint = 0;
            p = wayPoints[nextWayPoint];
            d = getDistanceTo(p.x, p.y);
                        
            setThrottle(100);                                                
        }
        
        // reset the wheel heading.
        int h = getHeadingTo(p.x,p.y);        
        setSteeringSetting(getWheelRotation(getHeading(), h));
    }

}
