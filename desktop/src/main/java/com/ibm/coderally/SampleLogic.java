/*
 * Adapts a sample car class extending com.ibm.rally.Car to ICarLogic by creating one instance
 * reflectively and forwarding name, team, color, initialisation and moves to it. Before each init
 * or move it rebinds that instance with _implInit, so the sample acts on the frame and game-side
 * car it is given.
 */
package com.ibm.coderally;

import com.ibm.rally.Car;

public class SampleLogic implements ICarLogic 
{
  private static final long serialVersionUID = 310L;
  
  private Car car;

  /**
   * On failure it throws, so no player is made with a null car.
   */
  public SampleLogic(Class cla) {
    try {
      // Needs an accessible no-argument constructor; the cast is inside the try, so a class that
      // is not a Car raises the same IllegalArgumentException.
      car = (Car)cla.newInstance();
    } catch(Exception e) {
      throw new IllegalArgumentException(new StringBuffer("Error creating ").append(cla.getName()).toString(), e);
    }
  }

  public String getName() { return car.getName(); }

  public String getTeamName() { return car.getOrganization(); }

  public byte getColor() { return car.getColor(); }

  /**
   * Last two characters of the fully qualified class name, so a name ending in 07 gives "07".
   */
  public String getNumber() { String name = car.getClass().getName(); return name.substring(name.length()-2); }

  public boolean isEligable() { return false; }
  
  public void init(com.ibm.coderally.objects.Car objCar, IRallyState state) {
    car._implInit(state, objCar);
    car.initialize();
  }
  
  public void move(com.ibm.coderally.objects.Car objCar, IRallyState state) {
    car._implInit(state, objCar);
    car.move(0, false, null, null);
  }
  
  public String toString() {
    return new StringBuffer("Sample[").append(car.getClass().getName()).append("]").toString();
  }
}
