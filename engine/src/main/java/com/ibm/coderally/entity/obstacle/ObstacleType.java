package com.ibm.coderally.entity.obstacle;

import com.ibm.coderally.geo.Dimension;
import com.ibm.coderally.track.surface.Surface;
import com.ibm.coderally.track.surface.types.ObstacleSurfaceFactory;

import java.awt.image.BufferedImage;
import java.util.Random;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.World;

/**
 * The different types of obstacles the game is capable of spawning
 */
public enum ObstacleType {

    /** Soft obstacle identifier */
    SOFT("soft"),

    /** Rubber tire obstacle identifier */
    TIRE("tire"),

    /** Flying blimp obstacle identifier */
    BLIMP("blimp"),

    /** Axis-Aligned Bounding-Box obstacle identifier */
    AABB("aabb"),

    /** Vortex obstacle identifier */
    VORTEX("vortex");

    /**
     * Lower-case key matched by getType. Keep it unique across constants, since getType returns
     * the first match.
     */
    private final String identifier;

    private ObstacleType(final String identifier) {
        this.identifier = identifier;
    }

    /**
     * Method used to return the value of the type's identifier
     * 
     * @return The identifier for the type of obstacle
     */
    public String getId() {
        return this.identifier;
    }

    /**
     * Creates and returns an Obstacle of the calling type
     * 
     * The Obstacle will be located at the specified center point.
     * 
     * @param world
     *            The physics World for use when generating hard obstacles
     * @param center
     *            The center point of the generated Obstacle
     * @param image
     *            The starting image of the generated Obstacle
     * @param scale
     *            The magnifying scale at which to render the Obstacle
     * @param trackSize
     *            The extent of the level's track
     * @param desc
     *            the object containing details about the obstacle type to
     *            create
     * @param rand
     *            A pseudo-random number generator passed to obstacles that
     *            need one
     * 
     * @return The generated obstacle according to the specification
     */
    public Obstacle createObstacle(final World world, Vec2 center, final BufferedImage image,
            final float scale, final Dimension trackSize, final ObstacleFactory.ObstacleDescription desc,
            final Random rand) {
        // Only BLIMP gets the whole description and the generator. The others read only
        // imagePaths[0], so an empty imagePaths array throws ArrayIndexOutOfBoundsException.
        switch (this) {
        case SOFT:
            SoftObstacle o = new SoftObstacle(world, center, image, scale, desc.imagePaths[0]);
            // The surface factory is handed the obstacle itself, so the surface can only be
            // attached after the obstacle exists.
            o.setSurface(this.createSurface(desc.surfaceClass, o, trackSize));
            return o;
        case TIRE:
            return new TireObstacle(world, center, image, scale, desc.imagePaths[0]);
        case BLIMP:
            return new BlimpObstacle(world, center, image, scale, desc, rand);
        case AABB:
            return new AABBObstacle(world, image, center, scale, desc.imagePaths[0]);
        case VORTEX:
            return new VortexObstacle(world, center, image, scale, desc.imagePaths[0]);
        // Reached only by a constant added to the enum without a case here.
        default:
            throw new IllegalStateException("No constructor for obstacle type " + this.name() + " exists");
        }
    }

    /**
     * Returns the ObstacleType with the specified identifier
     * 
     * @param id The representation of the ObstacleType sought
     * @return   The ObstacleType whose identifier matches
     * @throws IllegalArgumentException if no ObstacleType matches
     */
    public static ObstacleType getType(String id) {
        // Matching is exact and case-sensitive. A null id never matches and ends in the
        // IllegalArgumentException below.
        for (ObstacleType t : ObstacleType.values()) {
            if (t.identifier.equals(id))
                return t;
        }
        throw new IllegalArgumentException("No obstacle matching " + id + " was found");
    }

    /**
     * Factory method for constructing obstacle surfaces of the specified type
     * 
     * @param className
     *            The fully-qualified name of the model to be instantiated
     * @param obstacle
     *            The obstacle the surface belongs to
     * @param size
     *            A Dimension object representing the size of the track
     * @return A new Surface of the type specified in the factory
     */
    public Surface createSurface(final String className, final Obstacle obstacle, final Dimension size) {

        // Every obstacle surface comes from the one shared factory instance.
        ObstacleSurfaceFactory factory = ObstacleSurfaceFactory.getInstance();
        return factory.createSurface(className, obstacle, size);

    }

}
