/*
 * Copies x and y out of a JBox2D Vec2 when built, so later changes to that Vec2 are not seen here.
 */
package com.ibm.coderally.api.ai.json;

import org.jbox2d.common.Vec2;

/**
 * A two-component vector.
 */
public class Vec2Json {

    private float x;
    private float y;

    public Vec2Json(Vec2 v) {
        this.x = v.x;
        this.y = v.y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
