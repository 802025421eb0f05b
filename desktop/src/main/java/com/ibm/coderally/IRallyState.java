package com.ibm.coderally;

import com.ibm.coderally.objects.Car;
import com.ibm.rally.IObject;
import com.ibm.rally.ISpareTire;

import java.util.List;

/**
 * This interface defines RallyState, and how it answers questions 
 * posed by individual car logic classes.
 */
public interface IRallyState {
  /**
   * Returns the cars other than the given one.
   */
  List getOtherCars(Car car);
  
  /** Returns the count. */
  int getCount();
  
  /** Returns an array of IObjects representing Fuel Depots. */
  IObject[] getFuelDepots();
  
  /** Returns an array of IObjects representing Checkpoints. */
  IObject[] getCheckpoints();
  
  /** Returns an array of IObjects representing SpareTireDepots. */
  IObject[] getSpareTireDepots();
  
  /** Returns an array of ISpareTires (spare tires along the track). */
  ISpareTire[] getSpareTires();   
}
