package com.ibm.coderally.web.db.shared;

import com.ibm.coderally.web.model.LeaderboardRow;
import com.ibm.coderally.web.model.RaceStatus;
import com.ibm.coderally.web.model.UserStatsRow;
import com.ibm.coderally.web.model.UserTrackStatsRow;

import java.util.List;
import java.util.Set;

/**
 * The store of users, vehicles, races, race entries, log entries and settings, whatever database
 * holds them. A connection comes from UbiDBFactory and is closed by whoever took it.
 */
public interface UbiDBConnection {

	int getUserTrackStatsCount(String user, int trackId);

	/** page is 1-based. */
	List<UserTrackStatsRow> getUserTrackStats(String user, int trackId, int page, int pageSize);

	/** Never throws. */
	void close();

	/** Race times under 30 seconds become 500000. */
	void validateRaceTimes();

	void updateRaceInDB(RaceDb race);

	void updateRaceInDBWithRaceData(RaceDb race);

	Set<RaceDb> getRacesByRaceStatus(RaceStatus status);

	/** The user's races, at most fetchNumber entries' worth, newest first. */
	Set<RaceDb> getRaces(int userId, int fetchNumber);

	Set<RaceDb> getRaces(int userId);

	Set<RaceEntryDb> getRaceEntries(int raceId);

	/** Sets the id of the entry. */
	void createRaceEntry(RaceEntryDb entry);

	/** Sets the id of the race. */
	void createRace(RaceDb race);

	/** Sets the id of the vehicle. */
	void createVehicle(VehicleDb vehicle);

	void updateVehicle(VehicleDb vehicle);

	/** Null if there is none. */
	VehicleDb getVehicleById(int vehicleId);

	boolean vehicleExistsById(int vehicleId);

	/** The race without its recording, or null. */
	RaceDb getRaceById(int raceId);

	RaceDb getRaceByIdWithRaceData(int raceId);

	/** Null if there is none. */
	UserDb getUserById(int userId);

	/** Null if there is none. */
	UserDb getUserByName(String name);

	/** Sets the id of the user. */
	void createUser(UserDb user);

	Set<RaceDb> getAllRaces();

	/** The newest races, at most limit of them. */
	Set<RaceDb> getLimitedRaces(int limit);

	/** Racers with at least one race entry on the track, or on any track for -1. */
	long getTotalUsersByTrackId(int trackId);

	/** The 1-based rank of the user in the view ("fastestTime" or most wins), or null. */
	Long getRankOfUser(String user, String view, int trackId);

	LeaderboardRow[] getLeaders(String view, int trackId, int pageNumber, int maxRows, long startFromRank,
			int rankExceptionHandler, int rankExceptionHandler2);

	List<LogEntryDb> getAllLogEntries();

	/** Sets the id of the entry. */
	void createLogEntry(LogEntryDb entry);

	Integer getLoginIdByName(String name);

	/** Empties the recordings of all but the newest MAX_NUM_RACE_DATA_TO_STORE races. */
	void removeXOldRaceDataFromDBServer();

	void updateRaceEntryInDB(RaceEntryDb entry);

	List<UserStatsRow> getUserStats(String user);

	/** Null if the setting has no value. */
	String getBSEValueFromName(String name);

	void setBSEValue(String name, String value);
}
