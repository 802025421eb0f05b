/*
 * Loads one image from a FileSystem resource when it is constructed, rescaling it if asked. It
 * then serves that image to the renderer with a settable position and opacity and a fixed zero
 * rotation. The resource path is kept and returned as the image URL.
 */
package com.ibm.coderally.graphics;

import com.ibm.coderally.geo.Point;
import com.ibm.coderally.geo.Rotation;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

/**
 * A picture drawn over the race, such as the start lights, read from a resource of the race's
 * file system.
 */
public class OverlayElement implements Renderable {

    private Point position;
    private final Rotation rotation = new Rotation(0);
    private final String resource;
    private final BufferedImage image;
    private float opacity;

    public OverlayElement(FileSystem system, Point position, String resource, float scale, float opacity) {
        this.position = position;
        this.resource = resource;
        this.opacity = opacity;
        // A missing resource gives a null stream, and ImageIO.read then throws
        // IllegalArgumentException, which is not caught here.
        try (InputStream stream = system.getResourceAsStream(resource)) {
            BufferedImage read = ImageIO.read(stream);
            // Scaled sizes are truncated: a scale of 0.5 on a 101x40 image gives 50x20.
            // getScaledInstance returns a plain Image, so it is drawn into a new ARGB image, which
            // keeps transparency, to get a BufferedImage.
            if (scale != 1) {
                Image scaled = read.getScaledInstance((int) (scale * read.getWidth()),
                        (int) (scale * read.getHeight()), Image.SCALE_SMOOTH);
                read = new BufferedImage(scaled.getWidth(null), scaled.getHeight(null), BufferedImage.TYPE_INT_ARGB);
                Graphics g = read.createGraphics();
                g.drawImage(scaled, 0, 0, null);
                g.dispose();
            }
            this.image = read;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public Point getPosition() {
        return position;
    }

    public void setPosition(Point position) {
        this.position = position;
    }

    @Override
    public Rotation getRotation() {
        return rotation;
    }

    @Override
    public BufferedImage getImage() {
        return image;
    }

    @Override
    public float getOpacity() {
        return opacity;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    @Override
    public String getImageURL() {
        return resource;
    }
}
