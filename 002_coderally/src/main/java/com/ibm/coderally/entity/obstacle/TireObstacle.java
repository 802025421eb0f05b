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

public class TireObstacle implements HardObstacle {

	public TireObstacle(World world, Vec2 initialPosition,
						BufferedImage image, float scale, String url) {
        // The body is dynamic so cars can push the tire around.
        BodyDef d = new BodyDef();
        d.type = BodyType.DYNAMIC;
        // Convert pixels to Box2D meters (15 px per meter).
        d.position = initialPosition.mul(1.0F/15.0F);
        body = world.createBody(d);
        this.imageURL = url;

        CircleShape shape = new CircleShape();
        shape.m_radius = 0.75f * scale;
        FixtureDef fixtureDef = new FixtureDef();
        fixtureDef.shape = shape;
        // Density is set so the mass stays 0.85 at any scale. At scale 1 the radius is 0.75, the
        // area is about 1.77 and the density is about 0.48.
        fixtureDef.density = (float)(0.85F/(shape.m_radius*shape.m_radius*Math.PI));
        body.createFixture(fixtureDef);
        
        // Damping makes a pushed tire slow down and stop spinning soon after a hit.
        body.setLinearDamping(4);
        body.setAngularDamping(10);

        this.image = image;
        this.scale = scale;
	}

	@Override
	public Body getBody() {
		return body;
	}

	@Override
	public Surface getSurface() {
		// Tires have no surface, so callers get null.
		return null;
	}

	@Override
	public Point getPosition() {
		// Converts meters back to pixels, so the factor must match the 1/15 used in the
		// constructor.
		return new Point(body.getPosition().x * 15.0F,
						body.getPosition().y * 15.0F);
	}

	@Override
	public Rotation getRotation() {
		return new Rotation(Math.PI/2+body.getAngle());
	}
	
	@Override
	public Dimension getSize() {
		return new Dimension(image.getWidth(), image.getHeight());
	}


	@Override
	public BufferedImage getImage() {
		return image;
	}
	
	@Override
	public float getOpacity() {
		return 1;
	}

    
	@Override
	public double calculateHeading(Point newPoint) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void timestep(Track track, RaceCar[] raceCar)	{
	}
	
	private Body body;
	private final BufferedImage image;
	private final String imageURL;
	private final float scale;

	@Override
	public String getImageURL() {
		return imageURL;
	}

	@Override
	public float getScale() {
		return scale;
	}
}
