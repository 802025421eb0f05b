package com.ibm.coderally.entity;

import com.ibm.coderally.geo.Dimension;
import com.ibm.coderally.geo.Point;
import com.ibm.coderally.geo.Rotation;

/**
 * A thing on the track: a car or an obstacle. Its position is its centre, in track pixels.
 */
public interface Entity {

    Point getPosition();

    Rotation getRotation();

    Dimension getSize();

    float getScale();

    /** How far, in radians from 0 to pi, this entity must turn to face the point. */
    double calculateHeading(Point point);
}
