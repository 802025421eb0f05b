package com.ibm.coderally.web.db.sql;

import com.ibm.coderally.web.model.LeaderboardRow;
import com.ibm.coderally.web.model.UserStatsRow;
import com.ibm.coderally.web.model.UserTrackStatsRow;
import com.ibm.coderally.web.service.Util;

import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers over a DBConnectionSql. Most methods print SQL errors and fall back to a default
 * (0, -1, null or an empty list) instead of throwing.
 */
public class Database {
	public static final String copyrightStatement = "[Restricted Materials of IBM] - Use restricted, please refer to the \"SOURCE\n"
			+ "COMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\n"
			+ "conditions in the IBM International License Agreement for non warranted IBM\n"
			+ "software (ILA).\n" + "\n" + "Code Rally\n" + "\n"
			+ "(c) Copyright IBM Corporation 2012, 2015.\n" + "\n"
			+ "U.S. Government Users Restricted Rights:  Use, duplication or disclosure"
			+ "restricted by GSA ADP Schedule Contract with IBM Corp.\n"
			+ "From the ILA for non warranted IBM software:\n" + "\n"
			+ "SOURCE COMPONENTS AND SAMPLE MATERIALS\n" + "\n"
			+ "The Program may include some components in source code form (\"Source\n"
			+ "Components\") and other materials identified as Sample Materials. Licensee\n"
			+ "may copy and modify Source Components and Sample Materials for internal use\n"
			+ "only provided such use is within the limits of the license rights under this\n"
			+ "Agreement, provided however that Licensee may not alter or delete any\n"
			+ "copyright information or notices contained in the Source Components or Sample\n"
			+ "Materials. IBM provides the Source Components and Sample Materials without\n"
			+ "obligation of support and \"AS IS\", WITH NO WARRANTY OF ANY KIND, EITHER\n"
			+ "EXPRESS OR IMPLIED, INCLUDING THE WARRANTY OF TITLE, NON-INFRINGEMENT OR\n"
			+ "NON-INTERFERENCE AND THE IMPLIED WARRANTIES AND CONDITIONS OF MERCHANTABILITY\n"
			+ "AND FITNESS FOR A PARTICULAR PURPOSE.\n" + "\n"
			+ "PROHIBITED USES\n" + "\n"
			+ "Licensee may not use or authorize others to use the Program or any part of\n"
			+ "the Program, alone or in combination with other products, in support of any\n"
			+ "of the following High Risk Activities: design, construction, control, or\n"
			+ "maintenance of nuclear facilities, mass transit systems, air traffic control\n"
			+ "systems, weapons systems, or aircraft navigation or communications, or any\n"
			+ "other activity where program failure could give rise to a material threat of\n"
			+ "death or serious personal injury.\n" + "";

	/**
	 * Retrieves connection from global connection factory
	 */
	public static DBConnectionSql getConnection() throws SQLException {
		// Every caller goes through the factory's getOrCreateConnection, so all helpers here work
		// on the same factory-managed connection.
		return DBSqlConnectionFactory.getInstance().getOrCreateConnection();
	}

	

	/**
	 * Shuts down the database connection in a clean manner.
	 * 
	 * Note: This will only cause a shutdown of derby when run locally, has no
	 * effect on bluemix.
	 */
	public static void shutdown() {
		try {
			// the shutdown=true attribute shuts down Derby; deregister=false keeps its driver, so
			// the web app can start again in this JVM
			if (!Util.isBluemix()) { // should only ever do this locally...
				// Derby reports a successful system-wide shutdown by throwing an SQLException, so
				// the catch block below is the normal path here.
				DriverManager.getConnection("jdbc:derby:;shutdown=true;deregister=false");
			}
		} catch (Exception e) {
			// The message text is the only way this tells the expected shutdown exception from a
			// real failure.
			if (e.getMessage().contains("Derby system shutdown.")) {
				System.err.println("* Derby shutdown complete.");
			} else {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Checks the error code exception to see if we encountered a "table already
	 * exists" exception. These are okay in our environment.
	 * 
	 * @return true if the exception mean the table already exists
	 */
	public static boolean isTableAlreadyExists(SQLException e) {
		// SQLCODE -601 is DB2's "object already exists" code. The text match below covers drivers
		// that report it only in words.
		if (e.getMessage() != null && e.getMessage().contains("SQLCODE=-601")) {
			return true;
		}
		if (e.getMessage() != null
				&& e.getMessage().toLowerCase().contains("already exists")) {
			return true;
		}
		return false;
	}

	/**
	 * Unfinished races (place -1) count as 6th place in the average. For example, places 1, 3 and
	 * -1 give (1+3+6)/3 = 3.3. The order is most wins first, then lower average place, then fewer
	 * races.
	 */
	private static final String query_avg_place = "SELECT\tname, "
			+ "\tCOUNT(race_entry.id) AS total_races, "
			+ "\tSUM(CASE WHEN place = 1 THEN 1 ELSE 0 END) AS wins, "
			+ "\tCAST(AVG(CASE WHEN place = -1 THEN 6 ELSE "
			+ "\t\tCAST(race_entry.place AS decimal(2,1)) END) AS decimal(2,1)) AS avg_place "
			+ "FROM users, race_entry WHERE race_entry.user_id = users.id "
			+ "GROUP BY name ORDER BY wins DESC, avg_place ASC, total_races ASC";

	/**
	 * A race_time of -1 becomes 5999990.0 so unfinished races never win MIN and sort after every
	 * real time. A user with only unfinished races shows 5999990.0.
	 */
	private static final String query_fastest_time_all_tracks = "SELECT\tname, "
			+ "\tCOUNT(race_entry.id) AS total_races, "
			+ "\tMIN(CASE WHEN race_time = -1 THEN 5999990.0 "
			+ "\t\t     ELSE race_entry.race_time END) AS fastest_time "
			+ "FROM users, race_entry WHERE race_entry.user_id = users.id "
			+ "GROUP BY name ORDER BY fastest_time ASC, total_races ASC";

	/**
	 * Same columns and ordering as query_fastest_time_all_tracks, filtered to one track. trackId
	 * is an int, so only a number can enter the SQL text.
	 */
	public static String getTrackSpecificQuery(int trackId) {
		String query_fastest_time_specific_track = "SELECT\tname, "
				+ "\tCOUNT(race_entry.id) AS total_races, "
				+ "\tMIN(CASE WHEN race_time = -1 THEN 5999990.0 "
				+ "\t\t     ELSE race_entry.race_time END) AS fastest_time "
				+ "FROM users, race_entry WHERE race_entry.user_id = users.id "
				+ "  AND race_entry.track_id = " + trackId + " "
				+ "GROUP BY name " + "ORDER BY fastest_time ASC, total_races ASC";
		return query_fastest_time_specific_track;
	}

	/**
	 * To deduce total users for the selected track (defaults to all track)
	 * 
	 * @return integer total_users to track
	 */
	public static int getTotalUsers(DBConnectionSql conn, int trackId) {
		// Stays 0 if the query fails.
		int totalUsers = 0;
		// To deduce total users for the selected track (defaults to all track)
		String queryToGetTotalUsers = "SELECT\tCOUNT(DISTINCT name) AS total_users "
				+ "FROM users, race_entry WHERE race_entry.user_id = users.id ";
		// A trackId of -1 means all tracks, the same convention getRankOfUser and getLeaders use.
		if (trackId != -1) { // meaning the request for User rank for specific
								// track
			queryToGetTotalUsers += " AND race_entry.track_id = " + trackId;
		}
		try {
			DBPreparedStatement statementToGetTotalUsers = conn
					.prepareStatement(queryToGetTotalUsers);
			DBResultSet rsToGetTotaltUsers = statementToGetTotalUsers
					.executeQuery();
			// COUNT without GROUP BY always yields exactly one row, so a single next() positions
			// on it.
			rsToGetTotaltUsers.next();
			totalUsers = rsToGetTotaltUsers.getInt("total_users");
			rsToGetTotaltUsers.close();
			statementToGetTotalUsers.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return totalUsers;
	}

	/**
	 * To fetch and return user's rank for the defined view & track
	 * 
	 * @param view
	 *            String value: fastestTime, otherwise the most wins view
	 * @return the user's rank as a string, or null if the user was not found
	 */
	public static String getRankOfUser(DBConnectionSql conn, String user,
			String view, int trackId) {
		// To fetch and return user's rank for the defined view & track
		// Valid inputs check.
		if (!Util.checkInput(user)) {
			// Invalid input returns a message string rather than a rank number, so callers that
			// parse the result must expect non-numeric text.
			return "database error - invald request - '" + user + "'";
		}
		if (!Util.checkInput(view)) {
			return "database error - invald request - '" + view + "'";
		}
		int rank = -1;
		String queryToGetRankOfUser = "";
		// Any view other than "fastestTime" gets the most-wins ordering.
		if (view.equals("fastestTime")) { // To fetch rank from Fastest Time input
											// - for selected/all Tracks.
			if (trackId != -1) { // meaning the request for User rank for
									// specific track
				queryToGetRankOfUser = getTrackSpecificQuery(trackId);
			} else { // meaning the request for User rank for all tracks.
				queryToGetRankOfUser = query_fastest_time_all_tracks;
			}
		} else { // To fetch rank from Most Wins view.
			queryToGetRankOfUser = query_avg_place;
		}
		DBPreparedStatement statementToGetRankOfUser = null;
		try {
			statementToGetRankOfUser = conn
					.prepareStatement(queryToGetRankOfUser);
			DBResultSet rsToGetRankOfUser = statementToGetRankOfUser.executeQuery();
			rsToGetRankOfUser.next();
			// The rank is the 1-based row position in the same ordering getLeaders uses.
			// NAMES_TO_SKIP is not applied here, so the rank can differ from a user's displayed
			// leaderboard position. Names compare case-insensitively. The most wins rows span all
			// tracks, so they are counted over all tracks.
			for (int i = 1; i <= getTotalUsers(conn, view.equals("fastestTime") ? trackId : -1); i++) {
				String currUser = rsToGetRankOfUser.getString("name");
				if (currUser.equalsIgnoreCase(user)) {
					rank = i;
					return Integer.toString(rank);
				} else { // On not finding the user, go on to the next one.
					rsToGetRankOfUser.next();
				}
			}
			return null;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			// closing the statement closes its result set too
			if (statementToGetRankOfUser != null) {
				try {
					statementToGetRankOfUser.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * Rows whose name matches one of these, ignoring case, are left out of getLeaders and do not
	 * use up maxRows.
	 */
	public static final String[] NAMES_TO_SKIP = { "Testopheles", "Bluemix",
			"Liberty", "Strongloop" };

	public static LeaderboardRow[] getLeaders(DBConnectionSql conn,
			String leaderboardView, int trackId, int pageNumber, int maxRows,
			long startFromRank, int rankExceptionHandler,
			int rankExceptionHandler2) {
		// check inputs
		if (!Util.checkInput(leaderboardView)) {
			// An invalid view returns four placeholder rows instead of throwing. The last row
			// carries the rejected view text.
			LeaderboardRow[] leaders = new LeaderboardRow[4];
			leaders[0] = new LeaderboardRow("Invalid", 32, 17, 2.3, 5999990.0);
			leaders[1] = new LeaderboardRow("database", 39, 14, 2.5, 5999990.0);
			leaders[2] = new LeaderboardRow("request", 28, 13, 2.8, 5999990.0);
			leaders[3] = new LeaderboardRow(leaderboardView, 28, 13, 2.8,
					5999990.0);
			return leaders; // return an error array of leaderboard
		}
		List<LeaderboardRow> leaders = new ArrayList<LeaderboardRow>();
		String query = "";
		if (leaderboardView.equals("fastestTime")) {
			if (trackId != -1) { // For specific track
				query = getTrackSpecificQuery(trackId);
			} else { // For all races
				query = query_fastest_time_all_tracks;
			}
		} else {
			query = query_avg_place;
		}
		try {
			DBPreparedStatement statement = conn.prepareStatement(query);
			DBResultSet rs = statement.executeQuery();
			// A pageNumber below 1 skips nothing. Skipped rows are not checked against
			// NAMES_TO_SKIP, so the offset counts raw result rows.
			if (pageNumber >= 1) { // skip forward as requested by caller
				long skipRows = 0;
				if (startFromRank == 1) {
					// With maxRows 10 and page 3, 20 rows are skipped and the page starts at
					// result row 21.
					skipRows = maxRows * (pageNumber - 1);
					if (rankExceptionHandler2 == 2) {
						// caller-requested override of the page skip
						skipRows = 1;
					}
				} else {
					// Any startFromRank other than 1 is used directly as the number of rows to
					// skip.
					skipRows = startFromRank;
				}
				// caller-requested override of the skip count
				if (rankExceptionHandler == 1) {
					skipRows = 1;
				}
				while (skipRows > 0) {
					skipRows--;
					rs.next();
				}
			}
			while (rs.next() && maxRows > 0) {
				{
					boolean matchFound = false;
					String rowName = rs.getString("name");
					for (String nameToSkip : NAMES_TO_SKIP) {
						if (nameToSkip.equalsIgnoreCase(rowName)) {
							matchFound = true;
							break;
						}
					}
					if (!matchFound) {
						LeaderboardRow row = new LeaderboardRow();
						row.setName(rowName);
						row.setTotalRaces(rs.getInt("total_races"));
						// Only the columns of the chosen view are read. The others keep
						// LeaderboardRow's defaults.
						if (leaderboardView.equals("fastestTime")) { // Fastest time view
							row.setFastestTime(rs.getDouble("fastest_time"));
						} else {
							row.setWins(rs.getInt("wins")); // Most wins view
							row.setAvgPlace(rs.getDouble("avg_place"));
						}
						leaders.add(row);
						maxRows--;
					}
				}
			}
			rs.close();
			statement.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return leaders
				.toArray(new LeaderboardRow[leaders.size()]); // get populated
																// array
	}
	

	/**
	 * Adds the column only if getColumns finds no column of that name (case-insensitive). Column 4
	 * of the JDBC getColumns result is COLUMN_NAME. value is pasted in as SQL text, so string
	 * defaults must carry their own quotes. Errors are printed, not thrown.
	 */
	public static void checkTable(DBConnectionSql conn, String table,
			String column, String value, boolean nullable, String type) { // generic
																			// function
																			// to
																			// check
																			// if
																			// a
																			// column
																			// exists,
																			// if
																			// does
																			// not,
																			// creates
																			// it
		boolean columnExists = false;
		try {
			DatabaseMetaData dbMetaData = conn.getMetaData();
			ResultSet rsColumns = dbMetaData.getColumns(null, null,
					table, null);
			while (rsColumns.next()) {
				String columnName = rsColumns.getString(4);

				if (columnName.equalsIgnoreCase(column)) {
					columnExists = true;
				}
			}
			rsColumns.close();
			if (!columnExists) {
				DBStatement stmt = conn.createStatement();

				// A new column either needs a default value or must be nullable
				if (!nullable) {
					// Adding a NOT NULL column needs a DEFAULT so existing rows receive a value.
					stmt.executeUpdate("ALTER TABLE " + table + " ADD "
							+ column + " " + type + " NOT NULL DEFAULT "
							+ value);
				} else {
					stmt.executeUpdate("ALTER TABLE " + table + " ADD "
							+ column + " " + type);
				}
				stmt.close();
			}
		} catch (SQLException e) {
			System.out.println("SQLException encountered");
			e.printStackTrace();
		}
	}

	/**
	 * Rows with place -1 are excluded, so race_count, best_place and best_time reflect finished
	 * races only.
	 */
	private static final String USER_STATS_QUERY = "SELECT "
			+ "race_entry.track_id, "
			+ "COUNT(*) AS race_count, "
			+ "MIN(race_entry.place) as best_place, "
			+ "MIN(race_entry.race_time) as best_time "
			+ "FROM race_entry, users "
			+ "WHERE race_entry.user_id = users.id "
			+ "AND users.name=? "
			+ "AND race_entry.place <> -1 "
			+ "GROUP BY race_entry.track_id";

	public static List<UserStatsRow> getUserStats(DBConnectionSql conn, String user) {
		// check input
		if (!Util.checkInput(user)) {
			// A bad name throws here, unlike getRankOfUser, which returns a message.
			throw new RuntimeException("Bad user name");
		}

		ArrayList<UserStatsRow> result = new ArrayList<UserStatsRow>();

		DBPreparedStatement raceEntriesStatement = null;
		DBResultSet raceEntriesResult = null;
		
		try {
			raceEntriesStatement = conn.prepareStatement(USER_STATS_QUERY);
			raceEntriesStatement.setString(1, user);

			raceEntriesResult = raceEntriesStatement.executeQuery();

			while (raceEntriesResult.next()) {
				int trackId = raceEntriesResult.getInt("track_id");
				int raceCount = raceEntriesResult.getInt("race_count");
				int bestPosition = raceEntriesResult.getInt("best_place");
				// best_time is read as an int, so any fractional part is dropped before
				// formatting.
				int bestTime = raceEntriesResult.getInt("best_time");

				UserStatsRow statsRow = new UserStatsRow(trackId, bestPosition,
						LeaderboardRow.getFormatedTime(bestTime), raceCount);
				result.add(statsRow);
			}

		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (raceEntriesStatement != null) {
				try {
					raceEntriesStatement.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}

			if (raceEntriesResult != null) {
				try {
					raceEntriesResult.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}

		return result;
	}

	private static final String USER_TRACK_STATS_QUERY = "SELECT "
			+ "race_entry.place, "
			+ "race_entry.race_time, "
			+ "race_entry.race_id "
			+ "FROM race_entry, users "
			+ "WHERE race_entry.user_id = users.id "
			+ "AND users.name=? "
			+ "AND race_entry.track_id=? "
			+ "AND race_entry.place <> -1";

	public static List<UserTrackStatsRow> getUserTrackStats(
			DBConnectionSql conn, String user, int track, int pageOffset,
			int pageSize) {
		// check input
		if (!Util.checkInput(user)) {
			throw new RuntimeException("Bad user name");
		}

		// pageOffset is 1-based. With pageSize 10, offset 1 covers rows 1–10 and offset 2 covers
		// rows 11–20.
		if (pageOffset < 0 || pageSize < 1) {
			throw new RuntimeException("Bad page options");
		}

		// convert the page offset into a 1-based row range
		int startRow = ((pageOffset - 1) * pageSize) + 1;
		// stopRow is exclusive: startRow 11 with pageSize 10 gives stopRow 21.
		int stopRow = (startRow + pageSize);

		ArrayList<UserTrackStatsRow> resultRows = new ArrayList<UserTrackStatsRow>();

		DBPreparedStatement trackStatsStatement = null;
		DBResultSet trackStatsResult = null;
		
		try {
			trackStatsStatement = conn.prepareStatement(USER_TRACK_STATS_QUERY);
			trackStatsStatement.setString(1, user);
			trackStatsStatement.setInt(2, track);

			trackStatsResult = trackStatsStatement.executeQuery();

			int rowCount = 0;

			while (trackStatsResult.next()) {
				rowCount++;

				if (rowCount < startRow) {
					continue;
				} else if (rowCount >= stopRow) {
					// Stops reading once the page is full rather than walking the rest of the
					// result.
					break;
				}

				int position = trackStatsResult.getInt("place");
				int time = trackStatsResult.getInt("race_time");
				int raceID = trackStatsResult.getInt("race_id");
				
				UserTrackStatsRow statsRow = new UserTrackStatsRow(position,
						LeaderboardRow.getFormatedTime(time), raceID);
				resultRows.add(statsRow);
			}

		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (trackStatsStatement != null) {
				try {
					trackStatsStatement.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}

			if (trackStatsResult != null) {
				try {
					trackStatsResult.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}

		return resultRows;
	}

	private static final String USER_TRACK_STATS_COUNT_QUERY = "SELECT "
			+ "COUNT(*) AS total_races "
			+ "FROM race_entry, users "
			+ "WHERE race_entry.user_id = users.id "
			+ "AND users.name=? "
			+ "AND race_entry.track_id=? "
			+ "AND race_entry.place <> -1";
	
	public static int getUserTrackStatsCount(
			DBConnectionSql conn, String user, int track) {
		// check input
		if (!Util.checkInput(user)) {
			throw new RuntimeException("Bad user name");
		}

		DBPreparedStatement trackStatsStatement = null;
		DBResultSet trackStatsResult = null;

		// Stays -1 if the query fails, which tells an error apart from a real count of 0.
		int count = -1;
		
		try {
			trackStatsStatement = conn.prepareStatement(USER_TRACK_STATS_COUNT_QUERY);
			trackStatsStatement.setString(1, user);
			trackStatsStatement.setInt(2, track);
			
			trackStatsResult = trackStatsStatement.executeQuery();
			
			// COUNT returns one row, so this loop runs once.
			while (trackStatsResult.next()) {
				count = trackStatsResult.getInt("total_races");
			}
		
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (trackStatsStatement != null) {
				try {
					trackStatsStatement.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}

			if (trackStatsResult != null) {
				try {
					trackStatsResult.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}

		return count;
	}
}
