/*
 * Built by the default constructor and filled field by field through setters. Every getter returns
 * the stored reference unchanged, so an unset field reads as null, or as 0.0 for
 * ourCarAttributeScale. The agent's own car has its data, size and attributes in three separate
 * fields, and none is derived from the others. Cars are held as an array while obstacles are held
 * as a List.
 */
package com.ibm.coderally.api.ai.json;

import java.util.List;

import com.ibm.coderally.entity.cars.attributes.JsonCarAttributes;

/**
 * The whole race as an agent first sees it: every car, its own car, the track and the obstacles.
 */
public class InitialRaceHeaderJson {

    private InitialCarJson[] initialCarData;
    private OurCarJson ourCarData;
    private DimensionJson ourCarSize;
    private TrackJson track;
    /**
     * The attributes type comes from the entity package rather than this JSON package, and the
     * object is kept as passed.
     */
    private JsonCarAttributes ourCarAttributes;
    private float ourCarAttributeScale;
    /**
     * Kept as the List given, so later changes to that list show through getObstacles.
     */
    private List<InitialObstacleJson> obstacles;

    public InitialCarJson[] getInitialCarData() {
        return initialCarData;
    }

    public void setInitialCarData(InitialCarJson[] initialCarData) {
        this.initialCarData = initialCarData;
    }

    public OurCarJson getOurCarData() {
        return ourCarData;
    }

    public void setOurCarData(OurCarJson ourCarData) {
        this.ourCarData = ourCarData;
    }

    public DimensionJson getOurCarSize() {
        return ourCarSize;
    }

    public void setOurCarSize(DimensionJson ourCarSize) {
        this.ourCarSize = ourCarSize;
    }

    public TrackJson getTrack() {
        return track;
    }

    public void setTrack(TrackJson track) {
        this.track = track;
    }

    public JsonCarAttributes getOurCarAttributes() {
        return ourCarAttributes;
    }

    public void setOurCarAttributes(JsonCarAttributes ourCarAttributes) {
        this.ourCarAttributes = ourCarAttributes;
    }

    public float getOurCarAttributeScale() {
        return ourCarAttributeScale;
    }

    public void setOurCarAttributeScale(float ourCarAttributeScale) {
        this.ourCarAttributeScale = ourCarAttributeScale;
    }

    public List<InitialObstacleJson> getObstacles() {
        return obstacles;
    }

    public void setObstacles(List<InitialObstacleJson> obstacles) {
        this.obstacles = obstacles;
    }
}
