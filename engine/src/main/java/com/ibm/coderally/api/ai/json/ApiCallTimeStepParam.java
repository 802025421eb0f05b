/*
 * Built empty and filled through setters, so each field stays null until its setter runs.
 */
package com.ibm.coderally.api.ai.json;

/**
 * onTimeStep: the agent's car, every car of the race and every obstacle.
 */
public class ApiCallTimeStepParam {

    private OurCarJson ourCar;
    /**
     * The arrays are kept as passed, not copied, so later changes made to them by the caller or
     * through the getters show up here.
     */
    private CarJson[] otherCars;
    private EntityJson[] obstacles;

    public ApiCallTimeStepParam() {
    }

    public OurCarJson getOurCar() {
        return ourCar;
    }

    public void setOurCar(OurCarJson ourCar) {
        this.ourCar = ourCar;
    }

    public CarJson[] getOtherCars() {
        return otherCars;
    }

    public void setOtherCars(CarJson[] otherCars) {
        this.otherCars = otherCars;
    }

    public EntityJson[] getObstacles() {
        return obstacles;
    }

    public void setObstacles(EntityJson[] obstacles) {
        this.obstacles = obstacles;
    }
}
