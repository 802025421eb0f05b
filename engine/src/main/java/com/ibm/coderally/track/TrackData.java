package com.ibm.coderally.track;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ibm.coderally.api.ai.json.CheckPointJson;
import com.ibm.coderally.api.ai.json.TrackDataJson;
import com.ibm.coderally.geo.CheckPoint;
import com.ibm.coderally.geo.Rectangle;

import java.util.List;

/**
 * A track's data file: its name and scale, its picture, its surfaces (a Surface class and the
 * image whose opaque pixels it covers), its checkpoints in lap order, the pole positions, the areas
 * where obstacles may be placed, the obstacle types (folders under /obstacles/) and the vehicle
 * types that may race on it.
 */
public class TrackData {

    @JsonProperty
    String name;
    @JsonProperty
    float scale;
    @JsonProperty
    String image;
    @JsonProperty
    List<SurfaceData> surfaces;
    @JsonProperty
    List<CheckPoint> checkpoints;
    @JsonProperty
    List<PolePosition> polePositions;
    @JsonProperty
    List<Rectangle> obstacleAreas;
    @JsonProperty
    List<String> obstacleTypes;
    @JsonProperty
    String[] vehicleNames;
    /** The size of the picture, set by the track that loads it. */
    @JsonIgnore
    int width;
    @JsonIgnore
    int height;

    static class SurfaceData {
        @JsonProperty("class")
        String surfaceClass;
        @JsonProperty
        String mask;
    }

    public TrackDataJson toJson() {
        CheckPointJson[] json = new CheckPointJson[checkpoints.size()];
        for (int i = 0; i < json.length; i++) {
            json[i] = checkpoints.get(i).toJson();
        }
        return new TrackDataJson(width, height, scale, json);
    }
}
