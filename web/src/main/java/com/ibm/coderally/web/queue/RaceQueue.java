package com.ibm.coderally.web.queue;

import com.ibm.coderally.track.Tracks;
import com.ibm.coderally.web.db.shared.RaceDb;
import com.ibm.coderally.web.db.shared.RaceEntryDb;
import com.ibm.coderally.web.db.shared.SafeTrackList;
import com.ibm.coderally.web.db.shared.UbiDBConnection;
import com.ibm.coderally.web.db.shared.UbiDBFactory;
import com.ibm.coderally.web.model.Player;
import com.ibm.coderally.web.model.RaceStatus;
import com.ibm.coderally.web.model.Track;
import com.ibm.coderally.web.server.config.Config;
import com.ibm.coderally.web.server.config.ConfigFactory;

import javax.servlet.ServletContext;

/**
 * The cars entering one race. The first car starts the wait (RACE_START_DELAY_IN_MSECS) for
 * more; then AI cars (vehicle id -1, user ids -1, -2, ...) fill the places up to the number of
 * the track's vehicle types, the race is marked IN_PROGRESS and one RaceRunner runs it, in this
 * JVM or in a child JVM as the queue was asked. No car may join after that, nor more cars than
 * the track has starting places.
 */
public class RaceQueue {

	private final RaceScheduler scheduler;
	private final RaceDb race;
	private final ServletContext context;
	private final boolean runInProcess;
	private int players = 0;
	private boolean started = false;
	private long raceStartTime = -1;

	RaceQueue(RaceScheduler scheduler, RaceDb race, ServletContext context, boolean runInProcess) {
		this.scheduler = scheduler;
		this.race = race;
		this.context = context;
		this.runInProcess = runInProcess;
	}

	/**
	 * Enters the player's car. False when the race is under way, over or full.
	 */
	public synchronized boolean addPlayer(UbiDBConnection conn, Player player) {
		RaceDb stored = conn.getRaceById(race.getId());
		if (started || stored == null || stored.getStatus() != RaceStatus.PENDING
				|| players >= Tracks.getTrack(race.getTrackId()).getMaxCars()) {
			return false;
		}
		conn.createRaceEntry(new RaceEntryDb(race.getTrackId(), player.getVehicle().getVehicleId(), race.getId(),
				player.getUserId()));
		if (players++ == 0) {
			Thread wait = new Thread("RaceQueue-" + race.getId()) {
				@Override
				public void run() {
					try {
						Thread.sleep(Long.parseLong(ConfigFactory.getInstance().getConfig().getAttribute("RACE_START_DELAY_IN_MSECS")));
					} catch (InterruptedException e) {
						// start now
					}
					startRace();
				}
			};
			wait.setDaemon(true);
			wait.start();
		}
		return true;
	}

	private synchronized void startRace() {
		started = true;
		Config config = ConfigFactory.getInstance().getConfig();
		UbiDBConnection conn = UbiDBFactory.getInstance().getConnection();
		try {
			for (int ai = 1; ai <= getTrackObj().getVehicleTypes().length - players; ai++) {
				conn.createRaceEntry(new RaceEntryDb(race.getTrackId(), -1, race.getId(), -ai));
			}
			race.setStatus(RaceStatus.IN_PROGRESS);
			conn.updateRaceInDB(race);
		} finally {
			conn.close();
		}
		new Thread(new RaceRunner(this, runInProcess, Boolean.parseBoolean(config.getAttribute("RUN_RACE_IN_REAL_TIME"))),
				"RaceRunner-" + race.getId()).start();
	}

	public RaceDb getRace() {
		return race;
	}

	public ServletContext getContext() {
		return context;
	}

	public Track getTrackObj() {
		return SafeTrackList.getTrack(race.getTrackId());
	}

	public RaceScheduler getScheduler() {
		return scheduler;
	}

	public void setRaceStartTime(long raceStartTime) {
		this.raceStartTime = raceStartTime;
	}
}
