/*
 * Builds RaceCar objects for one track scale. getCar first stamps the factory's scale onto the
 * attributes. getImage then loads /cars/<type>.png once for each type and scale, redraws it at
 * that scale, and stores it in BufferedImageSingleton under a key made of path and scale, so later
 * cars of the same type and scale reuse that picture.
 */
package com.ibm.coderally.entity.cars;

import com.ibm.coderally.entity.cars.attributes.JsonCarAttributes;
import com.ibm.coderally.graphics.BufferedImageSingleton;
import com.ibm.coderally.graphics.FileSystem;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

/**
 * Makes cars of a vehicle type for a track: the picture /cars/&lt;type&gt;.png scaled to the track,
 * and the attributes given (or five points of each quality).
 */
public class CarFactory {

    private final FileSystem fileSystem;
    private final float scale;

    public CarFactory(FileSystem fileSystem, float trackScale) {
        this.fileSystem = fileSystem;
        this.scale = trackScale;
    }

    /**
     * Every quality gets five points, the same default build for every vehicle type.
     */
    public RaceCar getCar(String vehicleType) {
        return getCar(vehicleType, new JsonCarAttributes(vehicleType, 5, 5, 5, 5, 5));
    }

    public RaceCar getCar(String vehicleType, CarAttributes attributes) {
        // This changes the caller's own attributes object, so its scale matches the track the car
        // is made for.
        attributes.setScale(scale);
        return new RaceCar(attributes, getImage(vehicleType), getImageURL(vehicleType));
    }

    /**
     * An index outside the array throws ArrayIndexOutOfBoundsException.
     */
    public RaceCar getCarByID(String[] vehicleTypes, int index) {
        return getCar(vehicleTypes[index]);
    }

    protected static String getImageURL(String vehicleType) {
        return "/cars/" + vehicleType + ".png";
    }

    protected BufferedImage getImage(String vehicleType) {
        String path = getImageURL(vehicleType);
        // The scale is part of the key, so factories with different scales keep separate images of
        // one type.
        String key = path + "-" + scale;
        BufferedImage image = BufferedImageSingleton.getInstance().getImage(key);
        if (image == null) {
            try (InputStream in = fileSystem.getResourceAsStream(path)) {
                BufferedImage original = ImageIO.read(in);
                // Each side is rounded to the scale but kept at least one pixel wide: a 40 by 20
                // picture becomes 20 by 10 at scale 0.5, and 1 by 1 at scale 0.01.
                image = new BufferedImage(Math.max(1, Math.round(original.getWidth() * scale)),
                        Math.max(1, Math.round(original.getHeight() * scale)), BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = image.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.drawImage(original, 0, 0, image.getWidth(), image.getHeight(), null);
                g.dispose();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            BufferedImageSingleton.getInstance().putImage(key, image);
        }
        return image;
    }

    protected float getScale() {
        return scale;
    }
}
