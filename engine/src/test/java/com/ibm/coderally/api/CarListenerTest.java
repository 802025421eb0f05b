/*
 * Runs whole races on the shared tracks and checks three things. A car's own listener receives
 * every kind of event, every choice of behaviour enums gets all cars to the finish, and a listener
 * that throws does not stop the race. The helper builds a field of race cars from a track's
 * vehicle names. Cars start with the default AI unless a test sets another listener.
 */
package com.ibm.coderally.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.ibm.coderally.api.ai.CheckpointAI;
import com.ibm.coderally.api.ai.OffTrackAI;
import com.ibm.coderally.api.ai.OpponentInProximityAI;
import com.ibm.coderally.api.ai.RaceStartAI;
import com.ibm.coderally.entity.cars.Car;
import com.ibm.coderally.entity.cars.CarFactory;
import com.ibm.coderally.entity.cars.RaceCar;
import com.ibm.coderally.geo.CheckPoint;
import com.ibm.coderally.graphics.LocalFileSystem;
import com.ibm.coderally.track.Race;
import com.ibm.coderally.track.Track;
import com.ibm.coderally.track.Tracks;

class CarListenerTest {

    private static RaceCar[] cars(Track track, int count) {
        CarFactory factory = new CarFactory(new LocalFileSystem(), track.getScale());
        RaceCar[] cars = new RaceCar[count];
        for (int i = 0; i < count; i++) {
            // With n vehicle names, car i gets name i mod n, so a field larger than the list
            // repeats vehicle types.
            cars[i] = factory.getCar(track.getVehicleNames()[i % track.getVehicleNames().length]);
        }
        return cars;
    }

    /** A player's own AI: the default driving, counting what it is told. */
    static class CountingAI extends DefaultCarAI {
        /**
         * Each counter rises only after the default handling has run, so a count reflects calls
         * that reached this listener and completed.
         */
        int init, start, timeSteps, checkpoints, collisions, opponents;

        @Override
        public void init(Car car, Track track) {
            super.init(car, track);
            init++;
        }

        @Override
        public void onRaceStart() {
            super.onRaceStart();
            start++;
        }

        @Override
        public void onTimeStep() {
            super.onTimeStep();
            timeSteps++;
        }

        @Override
        public void onCheckpointUpdated(CheckPoint previous) {
            super.onCheckpointUpdated(previous);
            checkpoints++;
        }

        @Override
        public void onCarCollision(Car other) {
            super.onCarCollision(other);
            collisions++;
        }

        @Override
        public void onOpponentInProximity(Car other) {
            super.onOpponentInProximity(other);
            opponents++;
        }
    }

    @Test
    void eventsReachTheCarsOwnListener() {
        Track track = Tracks.CIRCUIT;
        Race race = new Race(new LocalFileSystem(), track, 1);
        RaceCar[] cars = cars(track, 6);
        CountingAI ai = new CountingAI();
        // Only car 3 counts events; the other five keep their default AI and act as opponents and
        // collision partners.
        cars[3].setListener(ai);
        race.runRace(cars);

        assertEquals(Race.RaceEndType.NORMAL, race.getStatusRaceEndType());
        assertEquals(1, ai.init);
        assertEquals(1, ai.start);
        assertTrue(ai.timeSteps > 100);
        // One update is expected per checkpoint plus one more.
        assertEquals(1 + track.getCheckpoints().size(), ai.checkpoints);
        assertTrue(ai.opponents > 0, "starts in a grid of six");
        assertTrue(ai.collisions > 0);
        assertTrue(cars[3].getPlace() > 0);
    }

    @Test
    void everyBehaviourChoiceDrivesToTheFinish() {
        Track track = Tracks.FIGURE_EIGHT;
        Race race = new Race(new LocalFileSystem(), track, 1);
        RaceCar[] cars = cars(track, 4);
        for (int i = 0; i < cars.length; i++) {
            // The i % 3 cycles the first three values of the checkpoint, off-track and start
            // enums. The opponent enum is indexed by i alone, so four cars use its first four
            // values.
            cars[i].getAI().setCheckpointAI(CheckpointAI.values()[i % 3]);
            cars[i].getAI().setOfftrackAI(OffTrackAI.values()[i % 3]);
            cars[i].getAI().setOpponentAI(OpponentInProximityAI.values()[i]);
            cars[i].getAI().setStartAI(RaceStartAI.values()[i % 3]);
        }
        race.setupObstacles(5);
        race.runRace(cars);

        assertEquals(Race.RaceEndType.NORMAL, race.getStatusRaceEndType());
        for (RaceCar car : cars) {
            // The message is the AI's description, so a failure shows which combination of choices
            // did not finish.
            assertTrue(car.getPlace() > 0, car.getAI().toString());
        }
    }

    @Test
    void failingListenerDoesNotStopTheRace() {
        Track track = Tracks.CIRCUIT;
        Race race = new Race(new LocalFileSystem(), track, 1);
        RaceCar[] cars = cars(track, 2);
        cars[0].setListener(new DefaultCarAI() {
            @Override
            public void onTimeStep() {
                super.onTimeStep();
                // Throws on every time step, after the default driving has already run.
                throw new IllegalStateException("player bug");
            }
        });
        race.runRace(cars);

        assertEquals(Race.RaceEndType.NORMAL, race.getStatusRaceEndType());
        // Both cars must still be placed, including the one whose listener throws every step.
        assertTrue(cars[0].getPlace() > 0 && cars[1].getPlace() > 0);
    }
}
