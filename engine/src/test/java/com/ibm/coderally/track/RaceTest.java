/*
 * Runs full races on the built-in tracks and on a crash test track, with listeners that record
 * callbacks. It checks places, laps, race times, the kept frames and the gzipped race data.
 * Recorder counts each callback and can steer toward a fixed goal, which the tests use to send
 * cars off the road, into a wall or onto an obstacle. The last two tests work on obstacle code
 * directly: the oil surface mask, and the vortex pull in a bare physics world.
 */
package com.ibm.coderally.track;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.World;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.coderally.api.AbstractCarListener;
import com.ibm.coderally.api.CodeRallyOptions;
import com.ibm.coderally.entity.cars.CarBody;
import com.ibm.coderally.entity.cars.CarFactory;
import com.ibm.coderally.entity.cars.RaceCar;
import com.ibm.coderally.entity.obstacle.Obstacle;
import com.ibm.coderally.entity.obstacle.ObstacleType;
import com.ibm.coderally.entity.obstacle.SoftObstacle;
import com.ibm.coderally.entity.obstacle.VortexObstacle;
import com.ibm.coderally.geo.Dimension;
import com.ibm.coderally.geo.CheckPoint;
import com.ibm.coderally.geo.Point;
import com.ibm.coderally.graphics.LocalFileSystem;
import com.ibm.coderally.graphics.RenderableImpl;
import com.ibm.coderally.track.internal.ObjectBodyLoader;
import com.ibm.coderally.track.surface.Surface;
import com.ibm.coderally.track.surface.types.OilSurface;


class RaceTest {

    /**
     * Cycles through the track's vehicle names, so more cars than names reuse them. The user names
     * racer0, racer1 and so on let frames be matched back to cars.
     */
    static RaceCar[] cars(Track track, int count) {
        CarFactory factory = new CarFactory(new LocalFileSystem(), track.getScale());
        RaceCar[] cars = new RaceCar[count];
        for (int i = 0; i < count; i++) {
            cars[i] = factory.getCar(track.getVehicleNames()[i % track.getVehicleNames().length]);
            cars[i].setUser("racer" + i);
        }
        return cars;
    }

    @ParameterizedTest
    @ValueSource(ints = { 1, 2 })
    void raceEndsWithPlacesTimesAndRecording(int trackId) throws Exception {
        Track track = Tracks.getTrack(trackId);
        Race race = new Race(new LocalFileSystem(), track, 2);
        RaceCar[] cars = cars(track, 4);
        race.setupObstacles(3);
        race.runRace(cars);

        assertEquals(Race.RaceEndType.NORMAL, race.getStatusRaceEndType());
        assertTrue(race.isStatusRaceOver());
        RaceCar[] byPlace = cars.clone();
        // Sorting by place lets index i be checked against place i + 1, and times be checked to be
        // non-decreasing in finishing order.
        Arrays.sort(byPlace, (a, b) -> a.getPlace() - b.getPlace());
        for (int i = 0; i < byPlace.length; i++) {
            assertEquals(i + 1, byPlace[i].getPlace());
            // With two laps, a finished car's lap counter has moved on to 3.
            assertEquals(3, byPlace[i].getLap());
            assertTrue(i == 0 || race.getRaceTime(byPlace[i]) >= race.getRaceTime(byPlace[i - 1]));
        }

        // From index 0 with -1 the call must return every frame, since the count has to equal the
        // frames in the race data.
        List<Race.Frame> frames = race.getLatestFrames(0, -1);
        int n = frames.size();
        // These two checks pin the boundary: index n-1 still reports frames and index n does not.
        assertTrue(race.isExistMoreFrames(n - 1));
        assertFalse(race.isExistMoreFrames(n));
        // Starting at n-2 only two frames remain, so a limit of 5 still returns 2.
        assertEquals(2, race.getLatestFrames(n - 2, 5).size());
        RenderableImpl car = Arrays.stream(frames.get(n - 1).getRenderables())
                .filter(r -> "racer0".equals(r.getUsername())).findFirst().get();
        assertTrue(car.getDamage() >= 0 && car.getDamage() <= 100);

        JsonNode file = new ObjectMapper().readTree(new GZIPInputStream(new ByteArrayInputStream(race.getRaceData())));
        assertEquals(n, file.get("frames").size());
        assertEquals(track.getCheckpoints().size(), file.get("checkpoints").size());
        assertEquals(track.getImageURL(), file.get("objs").get(0).get("URL").asText());
        // The car found as racer0 is cars[0], and its renderable id indexes the objs list.
        assertEquals(cars[0].getImageURL(), file.get("objs").get(car.getId()).get("URL").asText());
        race.disposeResources();
        // After disposal no frames remain.
        assertTrue(race.getLatestFrames(0, -1).isEmpty());
    }

    /** Counts checkpoints, and steers the car to a fixed point instead of the track when it is given one. */
    static class Recorder extends AbstractCarListener {
        /**
         * Each counter counts calls of the matching callback.
         */
        int checkpoints, offTrack, onTrack, stalled, destroyed, carCollisions, obstacleCollisions;
        /**
         * Stays -1 unless the car leaves the road while a race is attached.
         */
        double offTrackTraction = -1;
        /**
         * When set, the car aims here for the whole race and ignores checkpoints.
         */
        Point goal;
        Race race;

        @Override
        public void onRaceStart() {
            getCar().setAccelerationPercent(100);
            // getPointAt(0.5) is the midpoint of the checkpoint line.
            getCar().setTarget(goal != null ? goal : getCar().getCheckpoint().getPointAt(0.5));
        }

        @Override
        public void onCheckpointUpdated(CheckPoint previous) {
            checkpoints++;
            if (goal == null) {
                getCar().setTarget(getCar().getCheckpoint().getPointAt(0.5));
            }
        }

        @Override
        public void onOffTrack() {
            offTrack++;
            if (race != null) {
                // Traction is sampled at the moment the car leaves the road.
                offTrackTraction = race.calculateTractionModifier((RaceCar) getCar());
            }
        }

        @Override
        public void onOnTrack() {
            onTrack++;
            // Once back on the road, the car stops accelerating and brakes fully.
            getCar().setAccelerationPercent(0);
            getCar().setBrakePercent(100);
        }

        @Override
        public void onStalled() {
            stalled++;
        }

        @Override
        public void onVehicleDestruction() {
            destroyed++;
        }

        @Override
        public void onCarCollision(com.ibm.coderally.entity.cars.Car other) {
            carCollisions++;
        }

        @Override
        public void onObstacleCollision(Obstacle obstacle) {
            obstacleCollisions++;
        }
    }

    @Test
    void lapsAreCountedAtTheStartLineAfterEveryCheckpoint() {
        Track track = Tracks.CIRCUIT;
        Race race = new Race(new LocalFileSystem(), track, 2);
        RaceCar car = cars(track, 1)[0];
        Recorder recorder = new Recorder();
        car.setListener(recorder);
        race.runRace(car);

        // A lone car that finishes takes first place.
        assertEquals(1, car.getPlace());
        assertEquals(3, car.getLap());
        // the start line once, then every checkpoint of two laps
        assertEquals(1 + 2 * track.getCheckpoints().size(), recorder.checkpoints);
        assertEquals(0, recorder.offTrack);
    }

    @Test
    void carLeavingTheRoadIsToldAndGripsLess() {
        Track track = Tracks.CIRCUIT;
        Race race = new Race(new LocalFileSystem(), track, 1);
        RaceCar car = cars(track, 1)[0];
        Recorder recorder = new Recorder();
        recorder.race = race;
        car.setListener(recorder);
        // across the grass inside the oval to the bottom straight
        recorder.goal = new Point(600, 550);
        race.runRace(car);

        assertEquals(1, recorder.offTrack);
        assertTrue(recorder.offTrackTraction >= 0.5 && recorder.offTrackTraction < 1, "partly on grass");
        assertEquals(1, recorder.onTrack, "back on the road across the oval");
    }

    @Test
    void wallDamageDestroysACarAndTheRaceGoesOn() {
        Track track = Tracks.CIRCUIT;
        CodeRallyOptions options = new CodeRallyOptions();
        Race race = new Race(new LocalFileSystem(), track, 1, options);
        RaceCar[] cars = cars(track, 2);
        Recorder wrecker = new Recorder();
        // A goal at y = -200, outside the track, drives the car into the wall.
        wrecker.goal = new Point(530, -200);
        cars[0].setListener(wrecker);
        Recorder racer = new Recorder();
        cars[1].setListener(racer);
        race.runRace(cars);

        assertEquals(Race.RaceEndType.NORMAL, race.getStatusRaceEndType());
        assertTrue(cars[0].isDestroyed());
        assertEquals(1, wrecker.destroyed);
        assertTrue(wrecker.stalled > 0, "pinned against the wall");
        assertEquals(-1, cars[0].getPlace());
        // A destroyed car is given the maximum race time, converted from nanoseconds to
        // milliseconds.
        assertEquals(options.getMaxRaceTimeInNanos() / 1000000, race.getRaceTime(cars[0]));
        assertEquals(1, cars[1].getPlace());
    }

    @Test
    void hittingAnObstacleIsToldAndDamagesTheCar() {
        // a test track whose only obstacle, a crate, stands just past the start line
        Track track = new Track("/tracks/crash/track.json");
        CodeRallyOptions options = new CodeRallyOptions();
        // 1500 ms expressed in nanoseconds, which is 1.5 seconds.
        options.setMaxRaceTimeInNanos(1500L * 1000 * 1000);
        Race race = new Race(new LocalFileSystem(), track, 1, options);
        RaceCar car = cars(track, 1)[0];
        Recorder recorder = new Recorder();
        recorder.goal = new Point(800, 120);
        car.setListener(recorder);
        race.setupObstacles(1);
        race.runRace(car);

        assertTrue(recorder.obstacleCollisions > 0);
        // Each collision must add at least one damage point.
        assertTrue(car.getDamage() >= recorder.obstacleCollisions);
    }

    @Test
    void carThatNeverMovesStallsAndTheRaceTimesOut() {
        Track track = Tracks.FIGURE_EIGHT;
        CodeRallyOptions options = new CodeRallyOptions();
        // 3000 ms in nanoseconds; getRaceTime reports milliseconds, hence 3000 below.
        options.setMaxRaceTimeInNanos(3000L * 1000 * 1000);
        Race race = new Race(new LocalFileSystem(), track, 1, options);
        RaceCar[] cars = cars(track, 2);
        // Overriding onRaceStart without calling super sets no acceleration or target and only
        // brakes fully.
        Recorder parked = new Recorder() {
            @Override
            public void onRaceStart() {
                getCar().setBrakePercent(100);
            }
        };
        cars[0].setListener(parked);
        race.runRace(cars);

        assertEquals(Race.RaceEndType.TIMEOUT, race.getStatusRaceEndType());
        assertTrue(parked.stalled > 0);
        assertEquals(3000, race.getRaceTime(cars[0]));
        // the winner left the track at the finish and keeps its place and time
        assertEquals(1, cars[1].getPlace());
        assertFalse(cars[1].isDestroyed());
        assertTrue(race.getRaceTime(cars[1]) > 3000);
    }

    @Test
    void softObstacleSurfaceLiesUnderTheObstacle() {
        // A 60x40 image centred on (300, 200) covers x from 270 to 330 and y from 180 to 220,
        // which the sampled pixels below straddle.
        SoftObstacle oil = new SoftObstacle(null, new Vec2(300, 200), new BufferedImage(60, 40, BufferedImage.TYPE_INT_ARGB),
                1, "/obstacles/oil_slick/oil.png");
        Surface surface = ObstacleType.SOFT.createSurface(OilSurface.class.getName(), oil, new Dimension(1000, 700));

        assertEquals("OIL", surface.getName());
        // The mask is expected to line up with the track with no shift, so its pixels are in track
        // coordinates.
        assertEquals(0, surface.getXOffset() + surface.getYOffset());
        BufferedImage mask = surface.getMask();
        // Black marks the surface and white the rest; alpha is masked off before comparing.
        assertEquals(0, mask.getRGB(271, 181) & 0xFFFFFF, "inside, near the top-left corner");
        assertEquals(0, mask.getRGB(329, 219) & 0xFFFFFF, "inside, near the bottom-right corner");
        assertEquals(0xFFFFFF, mask.getRGB(331, 200) & 0xFFFFFF);
        assertEquals(0xFFFFFF, mask.getRGB(300, 178) & 0xFFFFFF);
    }

    @Test
    void vortexPullsACarTowardsItsCentre() {
        // With zero gravity, only the vortex moves the car.
        World world = new World(new Vec2(0, 0), true);
        RaceCar car = cars(Tracks.CIRCUIT, 1)[0];
        // The car gets a body in this world directly instead of through a race.
        car.setCarBody(new CarBody(world, new ObjectBodyLoader(getClass().getResourceAsStream("/cars/SedanObject.json")),
                new Vec2(20, 20), 2.7f, car.getAttributes()));
        car.setPosition(new Point(300, 300));
        // 100 pixels to the right of the car
        VortexObstacle vortex = new VortexObstacle(world, new Vec2(400, 300), null, 1, "/obstacles/vortex/vortex.png");
        for (int i = 0; i < 10; i++) {
            // Each step applies the vortex and then advances physics by 20 ms, 0.2 seconds over
            // the loop.
            vortex.timestep(null, new RaceCar[] { car });
            world.step(0.02f, 6, 2);
        }

        Vec2 velocity = car.getCarBody().getBody().getLinearVelocity();
        // The car must move right, towards the vortex, with vertical drift under 1% of its
        // horizontal speed.
        assertTrue(velocity.x > 0 && Math.abs(velocity.y) < velocity.x / 100, "velocity " + velocity);
    }
}
