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
 * Applies a force to nearby cars, with a strength that fades in and out over time.
 */
public class VortexObstacle implements Obstacle {

	public VortexObstacle(World world, Vec2 initialPosition,
                          BufferedImage image, float scale, String url) {
		this.image = image;
		this.imageURL = url;
		this.scale = scale;
		this.rotation = new Rotation(90);
		this.setPosition(new Point(initialPosition.x, initialPosition.y));
		// The effect radius is in pixels, truncated to int, so scale 0.5 gives 150.
		this.range = (int)(EFFECT_RANGE*scale);
	}

	@Override
	public Surface getSurface() {
		return null;
	}

	@Override
	public Point getPosition() {
		return point;
	}

	public void setPosition(Point position) {
		this.point = position;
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
        // The value runs from 0 to 1, with growCount 250 giving 0.5. It also scales the pull.
        return (float)growCount/GROWTH_TIME;
	}

	@Override
	public Dimension getSize() {
		return new Dimension(image.getWidth(), image.getHeight());
	}

	@Override
	public double calculateHeading(Point newPoint) {
		throw new UnsupportedOperationException();
	}

    
	@Override
	public void timestep(Track track, RaceCar[] raceCar)	{
		//Rotate the sprite.
		getRotation().rotate(1);
		//Grow the thing if it's growing, decay otherwise.
		growCount += (growing) ? 1 : -1;
		// Clamping and flipping direction makes growCount climb from 0 to 500 and fall back, so
		// the opacity and the pull pulse.
		if(growCount > GROWTH_TIME)	{
			growCount = GROWTH_TIME;
			growing = false;
		} else if(growCount < 0)	{
			growCount = 0;
			growing = true;
		}
		
		//Affect raceCars.
		int rangeSquared = range*range;
		for(RaceCar rc:raceCar)	{
			double dist2 = rc.getPosition().getDistanceSquared(getPosition());
			// Only cars strictly inside the range are affected. The force scales with range
			// squared over distance squared, so a car at half range with opacity 1 gets magnitude
			// -4 × weight / 25.
			if(dist2 < rangeSquared)	{
				//Calculate the angle at which to apply force
				double angle = Math.atan2(this.getPosition().getX()-rc.getPosition().getX(), this.getPosition().getY()-rc.getPosition().getY());
				//Calculate the magnitude depending on the scale of the vortex and the mass of the car
				//as well as the opacity of the object.
				float magnitude = -(float)(rangeSquared/dist2*rc.getAttributes().getWeight())*getOpacity()/25;
				//Apply a force in the direction {angle} to {rc}, using provided direction and magnitude values.
				Vec2 forceVector = new Vec2((float)(Math.cos(angle)*magnitude),(float)(Math.sin(angle)*magnitude));
				//Divide the vortex position by 15 to convert pixels to Box2D meters.
				Vec2 carPos = new Vec2((float)(this.getPosition().getX() / 15), (float)(this.getPosition().getY()/ 15));
				// The force acts at the vortex's position in meters, not at the car's center, so
				// it can also turn the car.
				rc.getCarBody().getBody().applyForce(forceVector,carPos);
			}
		}
	}

	/**
	 * A random starting level and direction keep vortices from pulsing in step. nextInt gives 0 to
	 * 499.
	 */
	private int growCount = new Random().nextInt(GROWTH_TIME);
	private boolean growing = new Random().nextBoolean();
	private Point point;
	private final int range;
	private final Rotation rotation;
	private final BufferedImage image;
	private final String imageURL;
	private final float scale;
	private static final int EFFECT_RANGE = 300;		// The radius of the vortex's effect.
	private static final int GROWTH_TIME = 500;			// How much time, in ticks, does it take for the vortex to grow?

	@Override
	public String getImageURL() {
		return imageURL;
	}

	@Override
	public float getScale() {
		return scale;
	}
}
