package com.ibm.coderally.api.ai.json;

/**
 * An event that carries only the agent's car.
 */
public class ApiCallNoParamsJson {

    private OurCarJson ourCar;

    public ApiCallNoParamsJson(OurCarJson ourCar) {
        this.ourCar = ourCar;
    }

    public OurCarJson getOurCar() {
        return ourCar;
    }
}
