package com.ibm.rally;

import java.io.Serializable;

/**
 * An object on the field, as a player sees it. Headings are in degrees: 0 is north, 90 is east.
 */
public interface IObject extends Serializable {
	public double getX();

	public double getY();

	public double getDistanceTo(IObject obj);

	public double getDistanceTo(double x, double y);

	public int getHeadingTo(IObject obj);

	public int getHeadingTo(double x, double y);
}
