package com.ibm.coderally.security;

import com.ibm.coderally.api.CodeRallyOptions;
import com.ibm.coderally.api.internal.CarListenerRemoteAI;
import com.ibm.coderally.entity.cars.RaceCar;
import com.ibm.coderally.entity.cars.RaceCarRemoteAI;
import com.ibm.coderally.graphics.LocalFileSystem;
import com.ibm.coderally.track.Race;
import com.ibm.coderally.track.Tracks;

import java.util.List;

/**
 * A race run on a thread of the server's JVM, as RaceProcess runs one in a child JVM: the cars
 * given, on the track, over the laps, among the obstacles. Cars of remote agents are driven by
 * their agents.
 */
public class RaceProcessOnServer extends Thread {

	private final int raceId;
	private final List<RaceCar> cars;
	private final int trackId;
	private final int laps;
	private final int obstacles;
	private final CodeRallyOptions options;
	private volatile boolean raceComplete = false;
	private volatile Race race;

	/**
	 * @param dirPath the race's data folder; the results are read from this object, so it is not written
	 * @param libPath the engine's lib folder; the cars come built, so it is not read
	 */
	public RaceProcessOnServer(int raceId, String dirPath, String libPath, List<RaceCar> cars, int trackId, int laps,
			int obstacles, CodeRallyOptions options) {
		super("RaceProcessOnServer-" + raceId);
		this.raceId = raceId;
		this.cars = cars;
		this.trackId = trackId;
		this.laps = laps;
		this.obstacles = obstacles;
		this.options = options;
	}

	@Override
	public void run() {
		try {
			Race race = new Race(new LocalFileSystem(), Tracks.getTrack(trackId), laps, options);
			race.setRaceId(raceId);
			this.race = race;
			for (RaceCar car : cars) {
				if (car instanceof RaceCarRemoteAI) {
					car.setListener(new CarListenerRemoteAI(raceId));
				}
			}
			race.setupObstacles(obstacles);
			race.runRace(cars.toArray(new RaceCar[cars.size()]));
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			raceComplete = true;
		}
	}

	public boolean isRaceComplete() {
		return raceComplete;
	}

	/** The race, once it has started; finished when isRaceComplete is true. */
	public Race getResultRace() {
		return race;
	}

	/** Deletes the race's frame file. */
	public void disposeRaceResources() {
		if (race != null) {
			race.disposeResources();
		}
	}
}
