/*
 * Pairs the car with a checkpoint, both set once by the constructor; with no setters, the getters
 * return the same references it was given.
 */
package com.ibm.coderally.api.ai.json;

/**
 * onCheckpointUpdated: the agent's car and the checkpoint it passed.
 */
public class ApiCallCheckPointParam {

    private OurCarJson ourCar;
    private CheckPointJson checkpoint;

    public ApiCallCheckPointParam(OurCarJson ourCar, CheckPointJson checkpoint) {
        this.ourCar = ourCar;
        this.checkpoint = checkpoint;
    }

    public OurCarJson getOurCar() {
        return ourCar;
    }

    public CheckPointJson getCheckpoint() {
        return checkpoint;
    }
}
