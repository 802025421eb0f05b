package com.ibm.coderally.entity.obstacle;

import com.ibm.coderally.entity.cars.RaceCar;
import com.ibm.coderally.geo.Dimension;
import com.ibm.coderally.geo.Point;
import com.ibm.coderally.geo.Rotation;
import com.ibm.coderally.track.Track;
import com.ibm.coderally.track.surface.Surface;

import java.awt.image.BufferedImage;
import java.util.Random;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.World;

/**
 * Obstacle which sucks race cars inwards
 * 
 */
public class VortexObstacle implements Obstacle {

    /** image for vortex */
    private BufferedImage image;
    private Point point;
    private final Rotation rotation;
    private int growCount;
    private boolean growing;
    private static final int EFFECT_RANGE = 300;
    private static final int GROWTH_TIME = 500;
    private final int range;
    private final String imageURL;
    private final float scale;

    /**
     * Obstacle which sucks race cars into itself.
     * 
     * @param world
     *            metadata about the physics engine
     * @param pos
     *            Where to place the object
     * @param image
     *            Image to display as the obstacle
     * @param scale
     *            Scale by which to alter the regular size
     * @param imageURL
     *            URL to the image resouce
     */
    public VortexObstacle(final World world, final Vec2 pos, final BufferedImage image, final float scale,
            final String imageURL) {
        // A random starting phase and direction keep several vortices from pulsing in step.
        // growCount starts in [0, GROWTH_TIME).
        this.growCount = new Random().nextInt(VortexObstacle.GROWTH_TIME);
        this.growing = new Random().nextBoolean();

        this.image = image;
        this.imageURL = imageURL;
        this.scale = scale;

        this.rotation = new Rotation(90);
        this.setPosition(new Point(pos.x, pos.y));
        // Pull radius in pixels. Scale 0.5 gives 150.
        this.range = (int) (VortexObstacle.EFFECT_RANGE * scale);
    }

    @Override
    public void timestep(final Track track, final RaceCar[] cars) {
        // pull car in direction of obstacle
        this.getRotation().rotate(1);

        // growCount bounces between 0 and GROWTH_TIME and reverses at each end, so one full pulse
        // takes about 1000 steps.
        this.growCount += this.growing ? 1 : -1;
        if (this.growCount > VortexObstacle.GROWTH_TIME) {
            this.growCount = VortexObstacle.GROWTH_TIME;
            this.growing = false;
        } else if (this.growCount < 0) {
            this.growCount = 0;
            this.growing = true;
        }
        // Squared distances are compared so no square root is needed. A range of 300 gives 90000.
        final int rangeSquared = this.range * this.range;
        for (final RaceCar car : cars) {
            // if car is within our influence area of the vortex then pull it
            // towards it
            final double dist = car.getPosition().getDistanceSquared(this.getPosition());
            if (dist < rangeSquared) {
                final double dx = this.getPosition().getX() - car.getPosition().getX();
                final double dy = this.getPosition().getY() - car.getPosition().getY();

                final double rads = Math.atan2(dy, dx);
                // The pull rises as the car gets closer and scales with the vortex's opacity. A
                // car at half range with weight 25 and opacity 1 gets a magnitude of 4. With
                // growCount at 0 there is no pull.
                final float forceMagnitude = (float) (rangeSquared / dist * car.getAttributes().getWeight())
                        * this.getOpacity() / 25;

                final Vec2 force = new Vec2((float) (Math.cos(rads) * forceMagnitude), (float) (Math.sin(rads)
                        * forceMagnitude));

                // 15 pixels per physics meter
                final Vec2 pos = new Vec2(
                        (float) (this.getPosition().getX() / 15.0),
                        (float) (this.getPosition().getY() / 15.0));

                car.getCarBody().getBody().applyForce(force, pos);
            }
        }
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
        // Ranges from 0 to 1 and also sets the pull strength. A growCount of 250 gives 0.5.
        return (float) this.growCount / VortexObstacle.GROWTH_TIME;
    }

    @Override
    public Dimension getSize() {
        return new Dimension(this.image.getWidth(), this.image.getHeight());
    }

    @Override
    public double calculateHeading(final Point point) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getImageURL() {
        return this.imageURL;
    }

    @Override
    public Surface getSurface() {
        return null;
    }

    @Override
    public float getScale() {
        return this.scale;
    }

    @Override
    public void disposeImages() {
        if (this.image != null) {
            this.image = null;
        }
    }

}
