package com.ibm.coderally.api.ai.json;

/**
 * A share from 0 to 1 sent by an agent.
 */
public class PercentJson {

    private double percent;

    public PercentJson() {
    }

    public double getPercent() {
        return percent;
    }
}
