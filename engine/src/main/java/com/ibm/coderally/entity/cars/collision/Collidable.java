package com.ibm.coderally.entity.cars.collision;

import com.ibm.coderally.geo.Point;
import com.ibm.coderally.geo.Vector;

/**
 * Something with an outline and a velocity that can be tested for contact.
 */
public interface Collidable {

    /** The corners of the outline, in track pixels. */
    Point[] getVertices();

    Vector getVelocityVector();
}
