package com.ibm.coderally.graphics;

import com.ibm.coderally.geo.Point;
import com.ibm.coderally.geo.Rotation;

import java.awt.image.BufferedImage;

/**
 * Something the graphics engine draws: its image centred on its position, turned by its rotation,
 * with its opacity.
 */
public interface Renderable {

    Point getPosition();

    Rotation getRotation();

    BufferedImage getImage();

    float getOpacity();

    /** The classpath path of the image, recorded in race files; null if the image is made in code. */
    String getImageURL();
}
