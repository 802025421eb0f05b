/*
 * Keeps the web server's users, vehicles, races, race entries, log entries and settings as JSON
 * text in the shared CouchCache, and answers the UbiDBConnection queries from those rows. Queries
 * load whole tables through all, which orders rows by their numeric id, and then filter, group and
 * sort in memory. Table rows are written through put or putRace, after nextId hands out an id. The
 * mapper and its mixins decide which fields a row holds, so RaceDb and RaceEntryDb rows must be
 * written and read through it. Recordings are kept apart from race rows, and the hasData flag in
 * each race row is what removeXOldRaceDataFromDBServer looks for.
 */
package com.ibm.coderally.web.db.couch;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ibm.coderally.web.db.couch.CouchCache.KeyValue;
import com.ibm.coderally.web.db.shared.LogEntryDb;
import com.ibm.coderally.web.db.shared.RaceDb;
import com.ibm.coderally.web.db.shared.RaceEntryDb;
import com.ibm.coderally.web.db.shared.SafeTrackList;
import com.ibm.coderally.web.db.shared.UbiDBConnection;
import com.ibm.coderally.web.db.shared.UserDb;
import com.ibm.coderally.web.db.shared.VehicleDb;
import com.ibm.coderally.web.db.sql.Database;
import com.ibm.coderally.web.model.LeaderboardRow;
import com.ibm.coderally.web.model.RaceStatus;
import com.ibm.coderally.web.model.UserStatsRow;
import com.ibm.coderally.web.model.UserTrackStatsRow;
import com.ibm.coderally.web.server.config.ConfigFactory;
import com.ibm.coderally.web.service.Util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The store on Cloudant, through CouchCache: each row is the JSON text under the key
 * TABLE-entry-ID, the next id of a table under TABLE-index, a recording under RACE_DATA-ID and a
 * setting under BSE-NAME. Reads, sorting and sums are done on the cached rows, as Database's SQL
 * does them.
 */
public class CouchDBConnection implements UbiDBConnection {

	/**
	 * With unknown properties allowed, a row may carry members its class has no property for
	 * without the read failing.
	 */
	private static final ObjectMapper JSON = new ObjectMapper().addMixIn(RaceDb.class, RaceJson.class)
			.addMixIn(RaceEntryDb.class, RaceEntryJson.class)
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	/** The recording is kept under its own key; hasData tells which races have one. */
	@JsonIgnoreProperties({ "raceData", "hasData" })
	private abstract static class RaceJson {
	}

	/**
	 * Tells Jackson to build a RaceEntryDb through its four-argument constructor, fed from the
	 * trackId, vehicleId, raceId and userId members of the row.
	 */
	private abstract static class RaceEntryJson {
		@JsonCreator
		RaceEntryJson(@JsonProperty("trackId") int trackId, @JsonProperty("vehicleId") int vehicleId,
				@JsonProperty("raceId") int raceId, @JsonProperty("userId") int userId) {
		}
	}

	/**
	 * The single CouchCache instance, so every connection reads and writes the same rows and index
	 * keys.
	 */
	private final CouchCache cache = CouchCache.getInstance();

	private static String json(Object value) {
		try {
			return JSON.writeValueAsString(value);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * A missing key reads as null rather than failing, which is how get and the setting and
	 * recording lookups report an absent row.
	 */
	private static <T> T read(String text, Class<T> type) {
		try {
			return text == null ? null : JSON.readValue(text, type);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private <T> T get(String table, int id, Class<T> type) {
		return read(cache.getFromMap(table + "-entry-" + id), type);
	}

	/** All rows of the table, by id. */
	private <T> List<T> all(String table, Class<T> type) {
		List<KeyValue> rows = cache.getAllMapEntries(table + "-entry-");
		// The id is the text after the last '-', compared as a number, so USER-entry-10 comes
		// after USER-entry-9, where text order would put it before.
		rows.sort(Comparator.comparingInt(kv -> Integer.parseInt(kv.getKey().substring(kv.getKey().lastIndexOf('-') + 1))));
		return rows.stream().map(kv -> read(kv.getValue(), type)).collect(Collectors.toList());
	}

	private void put(String table, int id, Object row) {
		// Rows built as ObjectNode text by putRace and updateVehicle arrive as a String and are
		// stored as they are; any other row is written by the mapper with its mixins.
		cache.putToMap(table + "-entry-" + id, row instanceof String ? (String) row : json(row));
	}

	/** The next id of the table, from 1 on. */
	private int nextId(String table) {
		// Reading and raising the index happen together under the class lock, so two connections
		// in this process cannot get the same id. For example, a stored index of "7" returns 7 and
		// leaves "8"; a table with no index yet returns 1 and leaves "2".
		synchronized (CouchDBConnection.class) {
			String next = cache.getFromMap(table + "-index");
			int id = next == null ? 1 : Integer.parseInt(next);
			cache.putToMap(table + "-index", Integer.toString(id + 1));
			return id;
		}
	}

	/** The race and its recording; an empty recording is stored as none. */
	private void putRace(RaceDb race) {
		byte[] data = race.getRaceData() != null && race.getRaceData().length > 0 ? race.getRaceData() : null;
		// The mixin leaves raceData and hasData out of the tree, so the recording never lands in
		// the race row; hasData is then added by hand.
		ObjectNode row = JSON.valueToTree(race);
		row.put("hasData", data != null);
		put("RACE", race.getId(), row.toString());
		CouchDBRaceData recording = new CouchDBRaceData();
		recording.setRaceData(data);
		// Written on every save, so saving a race without data replaces any older recording with
		// an empty one; removeXOldRaceDataFromDBServer depends on this.
		cache.putToMap("RACE_DATA-" + race.getId(), json(recording));
	}

	/** The races once each, by id, at most limit of them. */
	private Set<RaceDb> sorted(Stream<RaceDb> races, boolean newestFirst, long limit) {
		Comparator<RaceDb> byId = Comparator.comparingInt(RaceDb::getId);
		// Nulls come from races that entries name but that have no row. distinct drops repeats by
		// equals before sorting, and the LinkedHashSet keeps the sorted order for the caller.
		return races.filter(Objects::nonNull).distinct().sorted(newestFirst ? byId.reversed() : byId).limit(limit)
				.collect(Collectors.toCollection(LinkedHashSet::new));
	}

	/** The finished entries (place not -1) of the racers of this name. */
	private List<RaceEntryDb> finishedEntries(String user) {
		if (!Util.checkInput(user)) {
			throw new RuntimeException("Bad user name");
		}
		// Several users may share a name, so the ids of all of them are collected.
		Set<Integer> ids = all("USER", UserDb.class).stream().filter(u -> Objects.equals(user, u.getName()))
				.map(UserDb::getId).collect(Collectors.toSet());
		return all("RACE_ENTRY", RaceEntryDb.class).stream().filter(e -> ids.contains(e.getUserId()) && e.getPlace() != -1)
				.collect(Collectors.toList());
	}

	/** The race entries of racers, by racer name, on the track or on all for -1. */
	private Map<String, List<RaceEntryDb>> entriesByName(int trackId) {
		Map<Integer, String> names = new HashMap<Integer, String>();
		all("USER", UserDb.class).forEach(u -> names.put(u.getId(), u.getName()));
		// Grouping by name in a TreeMap puts users who share a name in one group, and the groups
		// come out in name order. Entries whose user has no row are left out.
		Map<String, List<RaceEntryDb>> result = new TreeMap<String, List<RaceEntryDb>>();
		for (RaceEntryDb e : all("RACE_ENTRY", RaceEntryDb.class)) {
			if (names.containsKey(e.getUserId()) && (trackId == -1 || e.getTrackId() == trackId)) {
				result.computeIfAbsent(names.get(e.getUserId()), n -> new ArrayList<RaceEntryDb>()).add(e);
			}
		}
		return result;
	}

	/**
	 * All racers in leaderboard order. fastestTime (per track, -1 = all): fastest time (unfinished
	 * = 5999990) then fewer races; otherwise, over all tracks: most wins, then lower average place
	 * (unfinished = 6, cut to one decimal), then fewer races.
	 */
	private List<LeaderboardRow> ranking(String view, int trackId) {
		// Any view other than fastestTime gets the wins ranking over all tracks.
		boolean fastest = view.equals("fastestTime");
		List<LeaderboardRow> rows = new ArrayList<LeaderboardRow>();
		entriesByName(fastest ? trackId : -1).forEach((name, entries) -> {
			// Each group holds at least one entry, so min().getAsDouble() always has a value. For
			// example, places 1, 3 and unfinished give 1 win and places 1+3+6 = 10; the average is
			// 10*10/3 = 33 in int arithmetic, then 3.3.
			int wins = (int) entries.stream().filter(e -> e.getPlace() == 1).count();
			int places = entries.stream().mapToInt(e -> e.getPlace() == -1 ? 6 : e.getPlace()).sum();
			// A time of -1 counts as 5999990, so racers without a finished time sort after those
			// with one.
			double time = entries.stream().mapToDouble(e -> e.getRaceTime() == -1 ? 5999990.0 : e.getRaceTime()).min().getAsDouble();
			rows.add(fastest ? new LeaderboardRow(name, entries.size(), 0, 0, time)
					: new LeaderboardRow(name, entries.size(), wins, 10 * places / entries.size() / 10.0, 0));
		});
		// Wins are negated, so more wins sort first under an ascending comparator.
		rows.sort(fastest ? Comparator.comparingDouble(LeaderboardRow::getFastestTime).thenComparingInt(LeaderboardRow::getTotalRaces)
				: Comparator.comparingInt((LeaderboardRow r) -> -r.getWins()).thenComparingDouble(LeaderboardRow::getAvgPlace)
						.thenComparingInt(LeaderboardRow::getTotalRaces));
		return rows;
	}

	@Override
	public int getUserTrackStatsCount(String user, int trackId) {
		// Counts the same entries that getUserTrackStats pages through, so the two agree on the
		// total.
		return (int) finishedEntries(user).stream().filter(e -> e.getTrackId() == trackId).count();
	}

	@Override
	public List<UserTrackStatsRow> getUserTrackStats(String user, int trackId, int page, int pageSize) {
		List<RaceEntryDb> entries = finishedEntries(user);
		if (page < 0 || pageSize < 1) {
			throw new RuntimeException("Bad page options");
		}
		entries.removeIf(e -> e.getTrackId() != trackId);
		List<UserTrackStatsRow> rows = new ArrayList<UserTrackStatsRow>();
		// Pages count from 1: page 2 with a size of 10 covers entries 10 to 19. The bounds stop at
		// the end of the list, and a page before the first yields no rows.
		int start = (page - 1) * pageSize;
		for (int i = Math.max(0, start); i < Math.min(entries.size(), start + pageSize); i++) {
			RaceEntryDb e = entries.get(i);
			rows.add(new UserTrackStatsRow(e.getPlace(), LeaderboardRow.getFormatedTime(e.getRaceTime()), e.getRaceId()));
		}
		return rows;
	}

	@Override
	public void close() {
	}

	@Override
	public void validateRaceTimes() {
		for (RaceEntryDb e : all("RACE_ENTRY", RaceEntryDb.class)) {
			// Each entry with a time below 30000 is stored again with 500000; all other entries
			// are left as they are.
			if (e.getRaceTime() < 30000) {
				e.setRaceTime(500000);
				updateRaceEntryInDB(e);
			}
		}
	}

	@Override
	public void updateRaceInDB(RaceDb race) {
		putRace(race);
	}

	@Override
	public void updateRaceInDBWithRaceData(RaceDb race) {
		putRace(race);
	}

	@Override
	public Set<RaceDb> getRacesByRaceStatus(RaceStatus status) {
		return sorted(all("RACE", RaceDb.class).stream().filter(r -> r.getStatus() == status), false, Long.MAX_VALUE);
	}

	@Override
	public Set<RaceDb> getRaces(int userId, int fetchNumber) {
		// The user's races are taken newest first and cut to fetchNumber, and sorted then returns
		// them once each, still newest first.
		return sorted(all("RACE_ENTRY", RaceEntryDb.class).stream().filter(e -> e.getUserId() == userId)
				.map(e -> getRaceById(e.getRaceId())).filter(Objects::nonNull)
				.sorted(Comparator.comparingInt(RaceDb::getId).reversed()).limit(fetchNumber), true, Long.MAX_VALUE);
	}

	@Override
	public Set<RaceDb> getRaces(int userId) {
		return getRaces(userId, Integer.MAX_VALUE);
	}

	@Override
	public Set<RaceEntryDb> getRaceEntries(int raceId) {
		return all("RACE_ENTRY", RaceEntryDb.class).stream().filter(e -> e.getRaceId() == raceId)
				.collect(Collectors.toCollection(LinkedHashSet::new));
	}

	@Override
	public void createRaceEntry(RaceEntryDb entry) {
		// The id is set on the caller's entry, so the caller can later update the same row.
		entry.setRaceEntryId(nextId("RACE_ENTRY"));
		updateRaceEntryInDB(entry);
	}

	@Override
	public void createRace(RaceDb race) {
		if (SafeTrackList.getTrack(race.getTrackId()) == null) {
			throw new IllegalStateException("Track is invalid, can not insert into database");
		}
		race.setId(nextId("RACE"));
		// The recording is held back so that this save stores none, then handed back to the
		// caller's race. A recording is stored only by a later update.
		byte[] data = race.getRaceData();
		race.setRaceData(null);
		putRace(race);
		race.setRaceData(data);
	}

	@Override
	public void createVehicle(VehicleDb vehicle) {
		vehicle.setId(nextId("VEHICLE"));
		updateVehicle(vehicle);
	}

	/** A missing agent UUID is stored as "". */
	@Override
	public void updateVehicle(VehicleDb vehicle) {
		ObjectNode row = JSON.valueToTree(vehicle);
		row.put("agentUuid", vehicle.getAgentUuid() == null ? "" : vehicle.getAgentUuid());
		put("VEHICLE", vehicle.getId(), row.toString());
	}

	@Override
	public VehicleDb getVehicleById(int vehicleId) {
		VehicleDb vehicle = get("VEHICLE", vehicleId, VehicleDb.class);
		if (vehicle != null) {
			vehicle.setTopSpeed(1);
		}
		return vehicle;
	}

	@Override
	public boolean vehicleExistsById(int vehicleId) {
		return getVehicleById(vehicleId) != null;
	}

	@Override
	public RaceDb getRaceById(int raceId) {
		return get("RACE", raceId, RaceDb.class);
	}

	@Override
	public RaceDb getRaceByIdWithRaceData(int raceId) {
		RaceDb race = getRaceById(raceId);
		if (race != null) {
			// An empty or absent recording reads back as null, matching how putRace stores one.
			CouchDBRaceData recording = read(cache.getFromMap("RACE_DATA-" + raceId), CouchDBRaceData.class);
			byte[] data = recording == null ? null : recording.getRaceData();
			race.setRaceData(data != null && data.length > 0 ? data : null);
		}
		return race;
	}

	@Override
	public UserDb getUserById(int userId) {
		return get("USER", userId, UserDb.class);
	}

	@Override
	public UserDb getUserByName(String name) {
		// When several users share a name, the one with the lowest id is returned; names are
		// compared with case.
		return all("USER", UserDb.class).stream().filter(u -> Objects.equals(name, u.getName())).findFirst().orElse(null);
	}

	@Override
	public void createUser(UserDb user) {
		user.setId(nextId("USER"));
		put("USER", user.getId(), user);
	}

	/** The races that have entries. */
	@Override
	public Set<RaceDb> getAllRaces() {
		// Races are found through their entries, so a race without entries is left out, and one
		// with many entries appears once.
		return sorted(all("RACE_ENTRY", RaceEntryDb.class).stream().map(e -> getRaceById(e.getRaceId())), false, Long.MAX_VALUE);
	}

	@Override
	public Set<RaceDb> getLimitedRaces(int limit) {
		// Newest first, by highest id, at most limit races.
		return sorted(all("RACE", RaceDb.class).stream(), true, limit);
	}

	@Override
	public long getTotalUsersByTrackId(int trackId) {
		// Counts distinct names with entries on the track, or on every track for -1, not distinct
		// user ids.
		return entriesByName(trackId).size();
	}

	/** Searched, case aside, among the rows of the view (most wins: of all tracks). */
	@Override
	public Long getRankOfUser(String user, String view, int trackId) {
		if (!Util.checkInput(user) || !Util.checkInput(view)) {
			return null;
		}
		List<LeaderboardRow> rows = ranking(view, trackId);
		for (int i = 0; i < rows.size(); i++) {
			// Ranks are 1-based positions in the full ranking, before NAMES_TO_SKIP is applied.
			if (rows.get(i).getName().equalsIgnoreCase(user)) {
				return i + 1L;
			}
		}
		return null;
	}

	/** Skips rows and leaves out NAMES_TO_SKIP as Database.getLeaders does. */
	@Override
	public LeaderboardRow[] getLeaders(String view, int trackId, int pageNumber, int maxRows, long startFromRank,
			int rankExceptionHandler, int rankExceptionHandler2) {
		if (!Util.checkInput(view)) {
			// Database answers a bad view with its error rows before it touches a connection.
			return Database.getLeaders(null, view, trackId, pageNumber, maxRows, startFromRank, rankExceptionHandler,
					rankExceptionHandler2);
		}
		List<LeaderboardRow> rows = ranking(view, trackId);
		long skip = 0;
		if (pageNumber >= 1) {
			// skip counts ranking positions. For example, page 3 of 10 rows with startFromRank 1
			// skips 20; startFromRank 5 skips 5; rankExceptionHandler2 of 2 with startFromRank 1
			// skips 1; rankExceptionHandler of 1 skips 1 in every case. Below page 1, nothing is
			// skipped.
			skip = startFromRank != 1 ? startFromRank : rankExceptionHandler2 == 2 ? 1 : maxRows * (pageNumber - 1);
			skip = rankExceptionHandler == 1 ? 1 : Math.max(0, skip);
		}
		List<LeaderboardRow> leaders = new ArrayList<LeaderboardRow>();
		for (LeaderboardRow row : rows.subList((int) Math.min(skip, rows.size()), rows.size())) {
			// Names in NAMES_TO_SKIP take no place among the maxRows, although they were counted
			// in skip.
			if (leaders.size() < maxRows && Arrays.stream(Database.NAMES_TO_SKIP).noneMatch(row.getName()::equalsIgnoreCase)) {
				leaders.add(row);
			}
		}
		return leaders.toArray(new LeaderboardRow[leaders.size()]);
	}

	@Override
	public List<LogEntryDb> getAllLogEntries() {
		return all("LOG_ENTRY", LogEntryDb.class);
	}

	@Override
	public void createLogEntry(LogEntryDb entry) {
		entry.setId(nextId("LOG_ENTRY"));
		put("LOG_ENTRY", entry.getId(), entry);
	}

	/** No login id is stored here. */
	@Override
	public Integer getLoginIdByName(String name) {
		return null;
	}

	@Override
	public void removeXOldRaceDataFromDBServer() {
		// A setting of 0 or less turns the cleanup off; a setting that is not a number throws from
		// parseInt.
		int maxRacesToStore = Integer.parseInt(ConfigFactory.getInstance().getConfig().getAttribute("MAX_NUM_RACE_DATA_TO_STORE"));
		if (maxRacesToStore <= 0) {
			return;
		}
		// Rows are read as JsonNode because the RaceDb mixin hides hasData. all returns them by
		// ascending id, so reversing the list puts the newest first.
		List<Integer> withData = all("RACE", JsonNode.class).stream().filter(r -> r.path("hasData").asBoolean())
				.map(r -> r.get("id").asInt()).collect(Collectors.toList());
		Collections.reverse(withData);
		// For example, with a limit of 5, 7 races with data lose the recordings of their 2 oldest,
		// while 10 or more stop the cleanup before anything is deleted.
		if (withData.size() >= maxRacesToStore * 2) {
			System.err.println("Refusing to delete race data: races with data: " + withData.size() + ", max races to store:"
					+ (maxRacesToStore * 2));
			return;
		}
		for (int raceId : withData.subList(Math.min(maxRacesToStore, withData.size()), withData.size())) {
			// getRaceById reads the row through the mixin that ignores raceData, so putRace stores
			// the race again without its recording.
			putRace(getRaceById(raceId));
			System.out.println("Deleting race data for race: " + raceId);
		}
	}

	@Override
	public void updateRaceEntryInDB(RaceEntryDb entry) {
		put("RACE_ENTRY", entry.getRaceEntryId(), entry);
	}

	/** Per track, ascending: best place, best time and number of the user's finished races. */
	@Override
	public List<UserStatsRow> getUserStats(String user) {
		// Groups are keyed by track id in ascending order, and each holds at least one entry, so
		// the min calls always have a value. Only finished entries are grouped, so every place and
		// time is a real one.
		Map<Integer, List<RaceEntryDb>> byTrack = finishedEntries(user).stream()
				.collect(Collectors.groupingBy(RaceEntryDb::getTrackId, TreeMap::new, Collectors.toList()));
		List<UserStatsRow> rows = new ArrayList<UserStatsRow>();
		byTrack.forEach((track, entries) -> rows.add(new UserStatsRow(track,
				entries.stream().mapToInt(RaceEntryDb::getPlace).min().getAsInt(),
				LeaderboardRow.getFormatedTime(entries.stream().mapToInt(RaceEntryDb::getRaceTime).min().getAsInt()),
				entries.size())));
		return rows;
	}

	@Override
	public String getBSEValueFromName(String name) {
		// Each setting is a small JSON object under BSE-name; a name that was never set gives
		// null.
		BSENode node = read(cache.getFromMap("BSE-" + name), BSENode.class);
		return node == null ? null : node.getValue();
	}

	@Override
	public void setBSEValue(String name, String value) {
		BSENode node = new BSENode();
		node.setValue(value);
		cache.putToMap("BSE-" + name, json(node));
	}
}
