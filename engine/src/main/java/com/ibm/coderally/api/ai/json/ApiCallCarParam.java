/*
 * Pairs the listener's own car with another car, both in JSON form, set once by the constructor
 * and read through getters.
 */
package com.ibm.coderally.api.ai.json;

/**
 * An event about another car.
 */
public class ApiCallCarParam {

    private OurCarJson ourCar;
    private CarJson car;

    public ApiCallCarParam(OurCarJson ourCar, CarJson car) {
        this.ourCar = ourCar;
        this.car = car;
    }

    public OurCarJson getOurCar() {
        return ourCar;
    }

    public CarJson getCar() {
        return car;
    }
}
