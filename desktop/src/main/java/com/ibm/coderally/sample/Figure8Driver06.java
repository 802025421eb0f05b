/*
 * Keeps full throttle and flips the steering between 10 and -10 every 20 moves, throwing a spare
 * tire at each flip, so the car alternates right and left loops.
 */
package com.ibm.coderally.sample;

import com.ibm.rally.ICar;

import java.awt.Point;

/**
 * drives in figure eights, throwing spare tires.
 */
public class Figure8Driver06 extends SampleCar
{
	private static final long serialVersionUID = 310;
	
	protected int count;
	protected Point p;

    public void initialize()
    {
		setSteeringSetting(10);
        setThrottle(100);
        p = new Point((int) getX(), (int) getY());
        count = 0;
    }

    public void move(int lastMoveTime, boolean hitWall, ICar hitCar, ICar hitBySpareTire)
    {
        setThrottle(100);
        // Moves 0, 40, 80 steer 10 and moves 20, 60 steer -10; all other moves keep the last
        // setting.
        if(count % 40 == 0)
        {
        	setSteeringSetting(10);
        	throwSpareTire();
        }
        else if(count % 40 == 20)
        {
        	setSteeringSetting(-10);
        	throwSpareTire();
        }
        
        count++;
    }
}
