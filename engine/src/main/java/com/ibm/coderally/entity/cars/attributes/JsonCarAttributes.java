/*
 * Stores a car's build as plain points and works out its mass from them. fromJson reads one object
 * with Jackson's ObjectMapper. The scale starts at 1 until a factory sets the track's scale.
 */
package com.ibm.coderally.entity.cars.attributes;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.coderally.entity.cars.CarAttributes;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * Car attributes that are written to and read from JSON.
 */
public class JsonCarAttributes implements CarAttributes {

    private String name;
    private int accelerationPoints;
    private int weightPoints;
    private int armorPoints;
    private int tractionPoints;
    private int turningPoints;
    private float scale = 1;

    /**
     * Jackson needs this no-argument constructor to create the object before it fills in the
     * properties.
     */
    public JsonCarAttributes() {
    }

    public JsonCarAttributes(String name, int accel, int weight, int armor, int traction, int turning) {
        this.name = name;
        this.accelerationPoints = accel;
        this.weightPoints = weight;
        this.armorPoints = armor;
        this.tractionPoints = traction;
        this.turningPoints = turning;
    }

    /** Reads what ObjectMapper wrote of a car's attributes. */
    public static CarAttributes fromJson(InputStream in) {
        try {
            // Any read or parse failure comes out as an UncheckedIOException, so callers need no
            // checked-exception handling.
            return new ObjectMapper().readValue(in, JsonCarAttributes.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getAccelerationPoints() {
        return accelerationPoints;
    }

    @Override
    public int getWeightPoints() {
        return weightPoints;
    }

    @Override
    public int getArmorPoints() {
        return armorPoints;
    }

    @Override
    public int getTractionPoints() {
        return tractionPoints;
    }

    @Override
    public int getTurningPoints() {
        return turningPoints;
    }

    @Override
    @JsonIgnore
    public float getWeight() {
        // Weight points count three times as much as armor points: five of each gives 5 + 15 + 5 =
        // 25 kg.
        return 5 + 3 * weightPoints + armorPoints;
    }

    @Override
    public float getScale() {
        return scale;
    }

    @Override
    public void setScale(float scale) {
        this.scale = scale;
    }
}
