package com.ibm.coderally.entity.obstacle;

import com.ibm.coderally.entity.cars.RaceCar;
import com.ibm.coderally.entity.cars.collision.Collidable;
import com.ibm.coderally.geo.Dimension;
import com.ibm.coderally.geo.Point;
import com.ibm.coderally.geo.Rotation;
import com.ibm.coderally.geo.Vector;
import com.ibm.coderally.track.Track;
import com.ibm.coderally.track.surface.Surface;

import java.awt.image.BufferedImage;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.World;

/**
 * Obstacles which can be driven through, and pass directly over.
 * 
 */
public class SoftObstacle implements Collidable, Obstacle {

    /**
     * One velocity vector shared by every soft obstacle, since these obstacles never move.
     */
    private static final Vector ZERO = new Vector(0d, 0d, 1d);

    private final String imageURL;

    /** Image for the soft obstacle */
    private BufferedImage image;

    /** Rotation for the soft obstacle, it's always 90. */
    private final Rotation rotation;

    /** Position of the soft obstacle, center of the obstacle */
    private Point point;

    /** The scalar for rendering the obstacle */
    private final float scale;

    /** The SOFT surface of the soft obstacle */
    private Surface surface;

    /**
     * 
     * @param world metadata about the physics engine
     * @param pos where to place the obstacle
     * @param image image of the obstacle to show
     * @param scale Amount to scale the image
     * @param imageURL URL of the image resource
     */
    public SoftObstacle(final World world, final Vec2 pos, final BufferedImage image,
            final float scale, final String imageURL) {
        this.image = image;
        this.imageURL = imageURL;

        // Fixed for the life of the obstacle, so getVertices always takes its rotation branch.
        this.rotation = new Rotation(90);
        this.scale = scale;
        this.setPosition(new Point(pos.x, pos.y));
    }

    @Override
    public Surface getSurface() {
        return this.surface;
    }

    /**
     * Method for setting the soft Obstacle's surface
     * 
     * @param s
     *            The surface for the obstacle
     */
    public void setSurface(final Surface s) {
        this.surface = s;
    }

    @Override
    public Point getPosition() {
        return this.point;
    }

    public void setPosition(final Point point) {
        this.point = point;
    }

    @Override
    public Rotation getRotation() {
        return this.rotation;
    }

    @Override
    public BufferedImage getImage() {
        return this.image;
    }

    @Override
    public float getOpacity() {
        return 1.0f;
    }

    @Override
    public Dimension getSize() {
        // Requires the image. After disposeImages this and getVertices throw NullPointerException.
        return new Dimension(this.image.getWidth(), this.image.getHeight());
    }

    @Override
    public Point[] getVertices() {
        // get vertices
        final Point[] ret = new Point[4];
        final Point pos = this.getPosition();
        final Dimension size = this.getSize();
        // Corner at the centre minus half the width in x and plus half the height in y. For
        // example, centre (100,50) and size 20x10 give an origin of (90,55).
        final Point origin = new Point(pos.getX() - size.getWidth() / 2, pos.getY() + size.getHeight() / 2);
        final double rot = this.getRotation().getRadians();

        ret[0] = origin;
        ret[1] = origin.move(0, -size.getHeight());
        ret[2] = origin.move(size.getWidth(), -size.getHeight());
        ret[3] = origin.move(size.getWidth(), 0);

        // apply rotation to vertices
        if (rot != 0) {
            final double cos = Math.cos(rot);
            final double sin = Math.sin(rot);
            // Rotates about the centre truncated to whole pixels. The rotated coordinates are also
            // truncated toward zero, so every vertex lands on an integer position.
            final int cx = this.getPosition().getIntX();
            final int cy = this.getPosition().getIntY();

            for (int i = 0; i < ret.length; i++) {
                // Standard 2D rotation of each corner's offset from the centre.
                final int x = cx + (int) ((ret[i].getX() - cx) * cos - (ret[i].getY() - cy) * sin);
                final int y = cy + (int) ((ret[i].getX() - cx) * sin + (ret[i].getY() - cy) * cos);

                ret[i] = new Point(x, y);
            }
        }

        return ret;
    }

    @Override
    public Vector getVelocityVector() {
        return SoftObstacle.ZERO;
    }

    @Override
    public void timestep(final Track track, final RaceCar[] cars) {
        // Dont do anything for a timestep
    }

    @Override
    public double calculateHeading(final Point point) {
        throw new UnsupportedOperationException();
    }

    @Override
    public float getScale() {
        return this.scale;
    }

    @Override
    public String getImageURL() {
        return this.imageURL;
    }

    @Override
    public void disposeImages() {
        // After this the obstacle can no longer report its size or vertices.
        if (this.image != null) {
            this.image = null;
        }
    }

}
