/*
 * Loads a track from a JSON data file on the classpath, reads its picture, and builds each listed
 * surface by reflection from its class name and mask image. The constructor does all loading, and
 * an I/O or reflection failure there becomes an unchecked exception. After that, the track serves
 * read-only views of its checkpoints, pole positions and obstacle areas. It also adds four wall
 * bodies to a JBox2D world, sized from the picture. As a Renderable, the track is drawn as its
 * picture at full opacity with no rotation.
 */
package com.ibm.coderally.track;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.coderally.geo.CheckPoint;
import com.ibm.coderally.geo.Point;
import com.ibm.coderally.geo.Rectangle;
import com.ibm.coderally.geo.Rotation;
import com.ibm.coderally.graphics.Renderable;
import com.ibm.coderally.track.surface.Surface;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.jbox2d.collision.shapes.PolygonShape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.World;

/**
 * A race track, read from its data file (see {@link TrackData}). It is drawn as its picture,
 * centred on the picture's centre. Tracks are shared by races and do not change.
 */
public class Track implements Renderable {

    private final TrackData data;
    private final BufferedImage image;
    private final List<Surface> surfaces = new ArrayList<Surface>();

    public Track(String dataPath) {
        try (InputStream in = Track.class.getResourceAsStream(dataPath)) {
            data = new ObjectMapper().readValue(in, TrackData.class);
            image = readImage(data.image);
            // The width and height from the data file are replaced by the picture's pixel size, so
            // TrackData.toJson reports the size of the picture actually loaded.
            data.width = image.getWidth();
            data.height = image.getHeight();
            for (TrackData.SurfaceData s : data.surfaces) {
                // Each surface class needs a public constructor taking one BufferedImage, and it
                // receives that surface's mask. A missing class or constructor surfaces as
                // IllegalStateException naming the data file.
                surfaces.add((Surface) Class.forName(s.surfaceClass).getConstructor(BufferedImage.class)
                        .newInstance(readImage(s.mask)));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Bad surface in " + dataPath, e);
        }
    }

    private static BufferedImage readImage(String path) throws IOException {
        try (InputStream in = Track.class.getResourceAsStream(path)) {
            return ImageIO.read(in);
        }
    }

    public String getName() {
        return data.name;
    }

    public float getScale() {
        return data.scale;
    }

    public TrackData getTrackData() {
        return data;
    }

    public List<Surface> getSurfaces() {
        return Collections.unmodifiableList(surfaces);
    }

    /** In the order a lap passes them. */
    public List<CheckPoint> getCheckpoints() {
        return Collections.unmodifiableList(data.checkpoints);
    }

    /** The checkpoint whose line passes nearest to the point. */
    public CheckPoint getNearestCheckpoint(Point point) {
        CheckPoint nearest = null;
        double best = Double.MAX_VALUE;
        for (CheckPoint c : data.checkpoints) {
            // The projection is clamped to 0..1 before getPointAt, so the distance is measured to
            // the checkpoint's segment, not its endless line: a projection of 1.4 becomes 1, the
            // far end. Squared distances rank the same as real ones, and the strict < keeps the
            // earlier checkpoint on a tie.
            double distance = c.getPointAt(Math.max(0, Math.min(1, c.getProjection(point)))).getDistanceSquared(point);
            if (distance < best) {
                best = distance;
                nearest = c;
            }
        }
        // Null only when the track has no checkpoints.
        return nearest;
    }

    public int getCheckpointIndex(CheckPoint checkpoint) {
        // Matches with equals and gives -1 for a checkpoint not on this track.
        return data.checkpoints.indexOf(checkpoint);
    }

    /** Folder names under /obstacles/. */
    public List<String> getObstacleTypes() {
        return Collections.unmodifiableList(data.obstacleTypes);
    }

    public List<Rectangle> getObstacleAreas() {
        return Collections.unmodifiableList(data.obstacleAreas);
    }

    /** A new random source for each race. */
    public Random getRandom() {
        // Unseeded, so obstacle placement or anything else drawn from it differs between races.
        return new Random();
    }

    public List<PolePosition> getPolePositions() {
        return Collections.unmodifiableList(data.polePositions);
    }

    public String[] getVehicleNames() {
        // Cloned so a caller writing into the array cannot change the shared track.
        return data.vehicleNames.clone();
    }

    public int getMaxCars() {
        // One car per pole position, so the grid size sets the limit.
        return data.polePositions.size();
    }

    /** Adds walls, bodies whose user data is "Wall", along the four edges of the picture. */
    public void addBoundaries(World world) {
        // Pictures are converted at 15 pixels per world unit: a 900-pixel-wide picture gives w =
        // 60. Each wall is 1 unit thick and centred 0.5 outside an edge, so its inner face lies on
        // that edge. The extra 1 in each half-length makes the walls overlap at the corners,
        // closing them.
        float w = image.getWidth() / 15f;
        float h = image.getHeight() / 15f;
        addWall(world, w / 2, -0.5f, w / 2 + 1, 0.5f);
        addWall(world, w / 2, h + 0.5f, w / 2 + 1, 0.5f);
        addWall(world, -0.5f, h / 2, 0.5f, h / 2 + 1);
        addWall(world, w + 0.5f, h / 2, 0.5f, h / 2 + 1);
    }

    private static void addWall(World world, float x, float y, float halfWidth, float halfHeight) {
        BodyDef bd = new BodyDef();
        bd.position = new Vec2(x, y);
        Body wall = world.createBody(bd);
        PolygonShape shape = new PolygonShape();
        shape.setAsBox(halfWidth, halfHeight);
        // Density 0 on a default BodyDef, whose JBox2D type is static, so walls never move.
        wall.createFixture(shape, 0);
        wall.setUserData("Wall");
    }

    @Override
    public Point getPosition() {
        return new Point(image.getWidth() / 2.0, image.getHeight() / 2.0);
    }

    @Override
    public Rotation getRotation() {
        return new Rotation(0.0);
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
    public String getImageURL() {
        return data.image;
    }
}
