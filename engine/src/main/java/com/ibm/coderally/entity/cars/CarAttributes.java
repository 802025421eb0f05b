package com.ibm.coderally.entity.cars;

/**
 * How a car is built. The points (accelerationPoints and the like) are what a player chose for each
 * quality; name is the vehicle type.
 */
public interface CarAttributes {

    String getName();

    int getAccelerationPoints();

    int getWeightPoints();

    int getArmorPoints();

    int getTractionPoints();

    int getTurningPoints();

    /** The mass of the car in kilograms, from its weight and armor. */
    float getWeight();

    /** The scale of the track the car races on. */
    float getScale();

    void setScale(float scale);
}
