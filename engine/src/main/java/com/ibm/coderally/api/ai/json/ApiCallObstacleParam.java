/*
 * Pairs the car with an EntityJson for the obstacle, both fixed at construction; neither argument
 * is checked for null.
 */
package com.ibm.coderally.api.ai.json;

/**
 * An event about an obstacle.
 */
public class ApiCallObstacleParam {

    private OurCarJson ourCar;
    private EntityJson obstacle;

    public ApiCallObstacleParam(OurCarJson ourCar, EntityJson obstacle) {
        this.ourCar = ourCar;
        this.obstacle = obstacle;
    }

    public OurCarJson getOurCar() {
        return ourCar;
    }

    public EntityJson getObstacle() {
        return obstacle;
    }
}
