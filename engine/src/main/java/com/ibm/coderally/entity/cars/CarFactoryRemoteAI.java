/*
 * Makes remote-agent cars with the same scaled images and track scale as CarFactory.
 */
package com.ibm.coderally.entity.cars;

import com.ibm.coderally.graphics.FileSystem;

/**
 * Makes cars that remote agents drive.
 */
public class CarFactoryRemoteAI extends CarFactory {

    public CarFactoryRemoteAI(FileSystem fileSystem, float trackScale) {
        super(fileSystem, trackScale);
    }

    public RaceCarRemoteAI getCarByID(String[] vehicleTypes, int index, CarAttributes attributes) {
        // As in CarFactory.getCar, the track scale is first set on the given attributes.
        attributes.setScale(getScale());
        return new RaceCarRemoteAI(attributes, getImage(vehicleTypes[index]), getImageURL(vehicleTypes[index]));
    }
}
