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
 * A stationary obstacle without a physics body.
 */
public class SoftObstacle implements Collidable, Obstacle {

	public SoftObstacle(World world, Vec2 initialPosition,
                        BufferedImage image, float scale, String url) {
		this.image = image;
		this.imageURL = url;
		this.rotation = new Rotation(90);
		this.scale = scale;
		this.setPosition(new Point(initialPosition.x, initialPosition.y));
	}

	@Override
	public Surface getSurface() {
		return surface;
	}

	public void setSurface(Surface surface) {
		this.surface = surface;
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
		return 1;
	}

	@Override
	public Dimension getSize() {
		// Size is the image's own pixel size, and scale is not applied to it.
		return new Dimension(image.getWidth(), image.getHeight());
	}
	
	/**
	 * @return Returns the corner vertices of this obstacle.
	 */
	@Override
	public Point[] getVertices()	{
		// Corners run from start down the height, across the width, then back up. With position
		// (100,50) and a 20x10 image they are (90,55), (90,45), (110,45), (110,55) before
		// rotation.
		Point[] ret = new Point[4];
		
		Point pos = getPosition();
		Dimension size = getSize();
		
		//Create a starting point at the upper left of the object's dimensions.
		Point start = new Point(pos.getX() - size.getWidth()/2, pos.getY() + size.getHeight()/2);
		double myRotation = getRotation().getRadians();
		//Create the corner points, rotate it, and add it to the array to return.
		ret[0] = start;
		ret[1] = start.move(0, -size.getHeight());
		ret[2] = start.move(size.getWidth(), -size.getHeight());
		ret[3] = start.move(size.getWidth(), 0);
		
		//Don't bother rotating when there is no rotation.
		if(myRotation != 0){
			double cos = Math.cos(myRotation);
			double sin = Math.sin(myRotation);
			
			int originX = getPosition().getIntX();
			int originY = getPosition().getIntY();
			
			// Each corner is rotated about the position, and the int casts drop fractional pixels.
			for(int i = 0; i < ret.length; i++){
				int newX = originX + (int)((ret[i].getX()-originX)*cos - (ret[i].getY()-originY)*sin);
				int newY = originY + (int)((ret[i].getX()-originX)*sin + (ret[i].getY()-originY)*cos);
				ret[i] = new Point(newX, newY);
			}
		}
		return ret;
	}

	@Override
	public Vector getVelocityVector() {
		return ZERO;
	}

	@Override
	public double calculateHeading(Point newPoint) {
		// Headings are not supported, so callers must not ask this obstacle for one.
		throw new UnsupportedOperationException();
	}

	/**
	 * Nothing moves or changes per tick, so there is no work here.
	 */
	@Override
	public void timestep(Track track, RaceCar[] raceCar) {
	}
	
	private Surface surface;
	private Point point;
	private final Rotation rotation;
	private final BufferedImage image;
	private final String imageURL;
	private final float scale;
	private static final Vector ZERO = new Vector(0d, 0d, 1);

	@Override
	public String getImageURL() {
		return imageURL;
	}

	@Override
	public float getScale() {
		return scale;
	}
}
