package com.ibm.coderally.sample;

import com.ibm.rally.ICar;

import java.awt.Point;
import java.util.Random;

/**
 * a particularly crazy driver that moves along random paths with random force, turning headlights on and off.
 */
public class CrazyDriver05 extends SampleCar
{
	private static final long serialVersionUID = 310;
	
    protected static final double DIST = 50;
    /**
     * The wrap test at index 5 in move must stay one below this.
     */
    protected static final int NUM_POINTS = 6;
  
    /**
     * Static, so all instances share one random sequence.
     */
    protected static Random rand = new Random();        
    
    private Point[] wayPoints;
    private int nextWayPoint;
    
    public void initialize()
    {
    	// initialize an array of random way points.
        wayPoints = new Point[NUM_POINTS];
        for(int i = 0; i < NUM_POINTS; i++)
        {            
        	// nextInt(500) yields 0 to 499, so both coordinates fall between 100 and 599.
        	int x = 100 + rand.nextInt(500);
        	int y = 100 + rand.nextInt(500);
            wayPoints[i] = new Point(x, y);                		
        }
        nextWayPoint = 0;               

    }

    public void move(int lastMoveTime, boolean hitWall, ICar hitCar, ICar hitBySpareTire)
    {
    	// crazy values for throttle, turns etc.
        setThrottle(50 + rand.nextInt(50));
                
        Point p = wayPoints[nextWayPoint];
        double d = getDistanceTo(p.x, p.y);
        if(d < DIST)
        {
            nextWayPoint++;
            if(nextWayPoint > 5)
                nextWayPoint = 0;
            p = wayPoints[nextWayPoint];
            d = getDistanceTo(p.x, p.y);
            
            setThrottle(50 + rand.nextInt(50));            
            // Each waypoint reached throws a tire, enters protect mode and flips the headlights.
            throwSpareTire();
            enterProtectMode();
            setHeadlightsOn(!isHeadlightsOn());
        }
        
        int h = getHeadingTo(p.x,p.y);        
        setSteeringSetting(getWheelRotation(getHeading(), h));
    }

}
