package com.ibm.coderally.track.surface;

import com.ibm.coderally.api.ai.json.SurfaceJson;
import com.ibm.coderally.entity.cars.Car;

import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * A kind of ground with its own traction. Where the surface lies is given by an image placed at
 * the offsets on the track: its opaque pixels are the surface. The mask made from it holds black
 * for the surface and white elsewhere. Every image here spans the track, so the offsets are 0.
 */
public abstract class Surface {

    private final String name;
    private final BufferedImage mask;
    private final int xOffset = 0;
    private final int yOffset = 0;

    protected Surface(String name, Image image) {
        this.name = name;
        int width = image.getWidth(null);
        int height = image.getHeight(null);
        BufferedImage source = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        source.getGraphics().drawImage(image, 0, 0, null);
        mask = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                mask.setRGB(x, y, (source.getRGB(x, y) >>> 24) >= 128 ? 0x000000 : 0xFFFFFF);
            }
        }
    }

    public String getName() {
        return name;
    }

    public BufferedImage getMask() {
        return mask;
    }

    public int getXOffset() {
        return xOffset;
    }

    public int getYOffset() {
        return yOffset;
    }

    /** How well a car grips this surface, 1 being the road. */
    public abstract double getTractionModifier(Car car);

    public SurfaceJson toJson() {
        return new SurfaceJson(name, xOffset, yOffset);
    }
}
