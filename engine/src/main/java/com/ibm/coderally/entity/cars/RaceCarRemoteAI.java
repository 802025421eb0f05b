/*
 * Adds an agent UUID to RaceCar, uses it as the agent id, and builds the car's state as its agent
 * receives it.
 */
package com.ibm.coderally.entity.cars;

import com.ibm.coderally.api.ai.json.OurCarJson;
import com.ibm.coderally.api.ai.json.Vec2Json;

import java.awt.image.BufferedImage;

/**
 * A car driven by a remote agent, known by the agent's UUID.
 */
public class RaceCarRemoteAI extends RaceCar {

    private String agentUUID;

    public RaceCarRemoteAI(CarAttributes attributes, BufferedImage image, String imageURL) {
        super(attributes, image, imageURL);
    }

    public String getAgentUUID() {
        return agentUUID;
    }

    public void setAgentUUID(String agentUUID) {
        this.agentUUID = agentUUID;
    }

    /**
     * Returns the UUID rather than the user, so the result is null until setAgentUUID is called.
     */
    @Override
    public String getAgentId() {
        return agentUUID;
    }

    /** The car as its agent sees it. */
    public OurCarJson toOurCarJson() {
        // The checkpoint and car body must be set before this call, because both are read without
        // a null check; the target is optional and is left unset when it is null.
        OurCarJson json = new OurCarJson();
        json.setAcceleration(new Vec2Json(getAcceleration()));
        json.setCheckpoint(getCheckpoint().toJson());
        json.setPosition(getPosition().toJson());
        json.setRotation(getRotation().toJson());
        json.setCarBody(getCarBody().toJson());
        json.setLap(getLap());
        json.setPlace(getPlace());
        if (getTarget() != null) {
            json.setTarget(getTarget().toJson());
        }
        json.setDestroyed(isDestroyed());
        return json;
    }
}
