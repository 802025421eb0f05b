package com.ibm.coderally.api.ai.json;

/**
 * A car of the race: its id (index in the car list) and size.
 */
public class InitialCarJson {

    private int carId;
    private DimensionJson size;

    public InitialCarJson() {
    }

    public int getCarId() {
        return carId;
    }

    public void setCarId(int carId) {
        this.carId = carId;
    }

    public DimensionJson getSize() {
        return size;
    }

    public void setSize(DimensionJson size) {
        this.size = size;
    }
}
