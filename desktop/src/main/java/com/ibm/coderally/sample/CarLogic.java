/*
 * Supplies default team name, color and eligibility for ICarLogic implementations and leaves init
 * empty; subclasses override what they need.
 */
package com.ibm.coderally.sample;

import com.ibm.coderally.ICarLogic;
import com.ibm.coderally.IRallyState;
import com.ibm.coderally.objects.Car;

public abstract class CarLogic implements ICarLogic
{
    public String getTeamName(){return "Sample";}
    public boolean isEligable(){return false;}
    public byte getColor(){return CAR_ORANGE;}
        
    public void init(Car car, IRallyState rallyState){}

    public String toString()
    {
        // Shows the car by its team name, so overriding getTeamName also changes this text.
        return getTeamName();
    }

}
