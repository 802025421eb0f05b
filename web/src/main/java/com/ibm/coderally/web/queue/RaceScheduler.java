package com.ibm.coderally.web.queue;

import com.ibm.coderally.web.db.shared.RaceDb;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

/**
 * The race queues, one per track: the queue of the race that cars on that track are entering.
 */
public class RaceScheduler {

	private static final RaceScheduler instance = new RaceScheduler();

	private final Map<Integer, RaceQueue> queues = new HashMap<Integer, RaceQueue>();

	public static RaceScheduler getInstance() {
		return instance;
	}

	/**
	 * The queue of the race, made when the track has none or has one for another race.
	 */
	public synchronized RaceQueue getQueue(RaceDb race, ServletContext context, boolean runInProcess) {
		RaceQueue queue = queues.get(race.getTrackId());
		if (queue == null || queue.getRace().getId() != race.getId()) {
			queue = new RaceQueue(this, race, context, runInProcess);
			queues.put(race.getTrackId(), queue);
		}
		return queue;
	}

	public synchronized void removeQueue(int trackId) {
		queues.remove(trackId);
	}

	/** Drops the track's queue if it is this race's. */
	public synchronized void removeRace(RaceDb race) {
		RaceQueue queue = queues.get(race.getTrackId());
		if (queue != null && queue.getRace().getId() == race.getId()) {
			queues.remove(race.getTrackId());
		}
	}
}
