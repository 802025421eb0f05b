package com.ibm.coderally.track.internal;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.jbox2d.collision.shapes.PolygonShape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.FixtureDef;

/**
 * Reads body shapes from JSON: {"rigidBodies": [{"name", "origin": {x, y}, "polygons": [[{x, y},
 * ...]]}]}. Coordinates are fractions of the body's width; the
 * origin is the point that becomes the body's position. Polygons must be convex, with at most 8
 * corners.
 */
public class ObjectBodyLoader {

    private final JsonNode bodies;

    public ObjectBodyLoader(InputStream in) {
        try {
            bodies = new ObjectMapper().readTree(in).get("rigidBodies");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Adds the fixtures of the named shape to the body, scaled so that its width is {@code scale} metres. */
    public void attachFixture(Body body, String name, FixtureDef fd, float scale) {
        for (JsonNode shape : bodies) {
            if (!name.equals(shape.get("name").asText())) {
                continue;
            }
            Vec2 origin = new Vec2((float) shape.get("origin").get("x").asDouble(),
                    (float) shape.get("origin").get("y").asDouble());
            for (JsonNode polygon : shape.path("polygons")) {
                Vec2[] vertices = new Vec2[polygon.size()];
                for (int i = 0; i < vertices.length; i++) {
                    vertices[i] = new Vec2((float) polygon.get(i).get("x").asDouble(),
                            (float) polygon.get(i).get("y").asDouble()).subLocal(origin).mulLocal(scale);
                }
                PolygonShape polygonShape = new PolygonShape();
                polygonShape.set(vertices, vertices.length);
                fd.shape = polygonShape;
                body.createFixture(fd);
            }
            return;
        }
        throw new IllegalArgumentException("No body named " + name);
    }
}
