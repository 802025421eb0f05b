package com.ibm.coderally.entity.obstacle;

import com.ibm.coderally.entity.cars.RaceCar;
import com.ibm.coderally.geo.Dimension;
import com.ibm.coderally.geo.Point;
import com.ibm.coderally.geo.Rotation;
import com.ibm.coderally.track.Track;
import com.ibm.coderally.track.surface.Surface;

import java.awt.image.BufferedImage;

import org.jbox2d.collision.shapes.CircleShape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.FixtureDef;
import org.jbox2d.dynamics.World;

/**
 * Obstacle representing a car tire
 * 
 */
public class TireObstacle implements HardObstacle {

    /** Image for the tire */
    private BufferedImage image;

    private final String imageURL;

    /** The body of the tire */
    private Body body;

    /** This tire's scale in comparison to it's default size */
    private final float scale;

    /**
     * 
     * @param world
     *            The physics engine metadata
     * @param position
     *            where to place the tire
     * @param image
     *            An image of the tire to show
     * @param scale
     *            How much to scale the image as compared to it's normal size
     * @param imageURL
     *            The URL of the image
     */
    public TireObstacle(final World world, final Vec2 position, final BufferedImage image, final float scale,
            final String imageURL) {
        final BodyDef bd = new BodyDef();
        bd.type = BodyType.DYNAMIC;
        // 15 pixels per physics meter
        bd.position = position.mul(1 / 15.0F);
        this.body = world.createBody(bd);
        this.imageURL = imageURL;
        final CircleShape shape = new CircleShape();
        // Radius in metres. At scale 1 it is 0.75 m, about 11 px.
        shape.m_radius = 0.75f * scale;
        final FixtureDef fd = new FixtureDef();
        fd.shape = shape;
        // Density is divided by the area, so the mass stays about 0.85 at every scale. A 0.75 m
        // radius gives an area of about 1.77 and a density of about 0.48.
        fd.density = (float) (0.85f / (shape.m_radius * shape.m_radius * Math.PI));
        this.body.createFixture(fd);
        // Heavy damping makes a knocked tire slide to a stop and stop spinning quickly.
        this.body.setLinearDamping(4);
        this.body.setAngularDamping(10);
        this.image = image;
        this.scale = scale;
    }

    @Override
    public Body getBody() {
        return this.body;
    }

    @Override
    public Surface getSurface() {
        // Tires have no surface. Callers must handle null.
        return null;
    }

    @Override
    public Point getPosition() {
        // Converts metres back to pixels, the inverse of the constructor's division by 15.
        return new Point(this.body.getPosition().x * 15.0F, this.body.getPosition().y
                * 15.0F);
    }

    @Override
    public Rotation getRotation() {
        // Offsets the physics angle by a quarter turn (π/2), so an unrotated body shows the same
        // orientation as the other obstacles.
        return new Rotation(0.5d * Math.PI + this.body.getAngle());
    }

    @Override
    public Dimension getSize() {
        return new Dimension(this.image.getWidth(), this.image.getHeight());
    }

    @Override
    public BufferedImage getImage() {
        return this.image;
    }

    @Override
    public float getOpacity() {
        return 1;
    }

    @Override
    public double calculateHeading(final Point point) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void timestep(final Track track, final RaceCar[] cars) {
        // Does not require a timestep method for now...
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
        if (this.image != null) {
            this.image = null;
        }
    }

}
