/*
 * Implements the shared database interface on top of the SQL table classes, holding one connection
 * from DBSqlConnectionFactory until close. Each operation either passes straight to a static query
 * in Database or converts a shared record (RaceDb, RaceEntryDb, VehicleDb, UserDb, LogEntryDb)
 * into its table type, runs insert, update or a select on the connection, and converts back.
 * Inserts copy the new id into the caller's record, so a later update of that record addresses the
 * same row. Race reads drop the race data except getRaceByIdWithRaceData, and checked SQL errors
 * are mostly rethrown as RuntimeException.
 */
package com.ibm.coderally.web.db.sql;

import com.ibm.coderally.web.db.shared.LogEntryDb;
import com.ibm.coderally.web.db.shared.RaceDb;
import com.ibm.coderally.web.db.shared.RaceEntryDb;
import com.ibm.coderally.web.db.shared.UbiDBConnection;
import com.ibm.coderally.web.db.shared.UserDb;
import com.ibm.coderally.web.db.shared.VehicleDb;
import com.ibm.coderally.web.model.LeaderboardRow;
import com.ibm.coderally.web.model.RaceStatus;
import com.ibm.coderally.web.model.UserStatsRow;
import com.ibm.coderally.web.model.UserTrackStatsRow;

import java.sql.SQLException;
import java.sql.SQLTransientConnectionException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RelationalDBConnection implements UbiDBConnection {

	private final DBConnectionSql conn;

    /**
     * The field is final, so a failure to get a connection has to end construction; the checked
     * SQLException is wrapped as a RuntimeException.
     */
    public RelationalDBConnection() {
        try {
            this.conn = DBSqlConnectionFactory.getInstance().getOrCreateConnection();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
	}

    @Override
	public int getUserTrackStatsCount(String user, int trackId) {
		return Database.getUserTrackStatsCount(conn, user, trackId);
	}


	@Override
	public List<UserTrackStatsRow> getUserTrackStats(String user, int trackId, int pageOffset, int pageSize) {
		return Database.getUserTrackStats(conn, user, trackId, pageOffset, pageSize);
	}

    @Override
    public void close() {
        try {
            // An SQLException on close is ignored, so close reports none.
            conn.close();
        } catch (SQLException e) {
            // do nothing if connection can't close
        }
    }

    @Override
    public void validateRaceTimes() {
        DBPreparedStatement stmt = null;
        // Every entry with a race time below 30000 is rewritten to 500000; for example 12000 and
        // an unset -1 both become 500000, while 30000 itself is left alone.
        String statement = "UPDATE RACE_ENTRY SET RACE_TIME=500000 WHERE RACE_TIME<30000";
        try {
            stmt = conn.prepareStatement(statement);
            stmt.execute();
            stmt.close();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void updateRaceInDB(RaceDb raceDb) {
        Race race = convert(raceDb);
        race.update(conn);
    }

	@Override
	public Set<RaceDb> getRacesByRaceStatus(RaceStatus status) {
		Set<Race> races = Race.getRaces(conn, status);
		// A null set from Race.getRaces passes through as null rather than an empty set, as
		// convert(Set) also does.
		if (races == null) {
			return null;
		}
		Set<RaceDb> result = new HashSet<RaceDb>();
		for (Race r : races) {
			RaceDb converted = convert(r);
			// Race data is cleared on each converted race so listings never carry it;
			// getRaceByIdWithRaceData is the read that keeps it.
			converted.setRaceData(null);
			result.add(converted);
		}
		return result;
	}
	
    @Override
    public Set<RaceDb> getRaces(int userId, int fetchNumber) {
        Set<RaceDb> result = convert(Race.getRaces(conn, userId, fetchNumber));
        if (result != null) {
            for (RaceDb rdb : result) {
                rdb.setRaceData(null);
            }
        }
        return result;
    }

    private static Set<RaceDb> convert(Set<Race> races) {
        // Null input gives null, which is why each caller checks for null before clearing race
        // data.
        if (races == null) {
            return null;
        }
        Set<RaceDb> result = new HashSet<RaceDb>();
        for (Race e : races) {
            result.add(convert(e));
        }
        return result;
    }

	@Override
	public Set<RaceDb> getRaces(int userId) {
		Set<Race> races = Race.getRaces(conn, userId);
		Set<RaceDb> result = convert(races);
        if (result != null) {
    		for (RaceDb rdb : result) {
    			rdb.setRaceData(null);
    		}
        }
		return result;
	}

	@Override
	public Set<RaceEntryDb> getRaceEntries(int raceId) {
		Set<RaceEntry> re = Race.getRaceEntries(conn, raceId);
		Set<RaceEntryDb> result = new HashSet<RaceEntryDb>();
		for (RaceEntry entry : re) {
			// Each entry is converted with its primary key, place and race time, so the caller can
			// later pass it to updateRaceEntryInDB.
			RaceEntryDb converted = convertRaceEntry(entry);
			result.add(converted);
		}
		return result;
	}

	@Override
	public void createRaceEntry(RaceEntryDb e) {
		RaceEntry convertedEntry = convertRaceEntry(e);
		convertedEntry.insert(conn);
		// Copies the generated key back so a later updateRaceEntryInDB with the same record
		// targets this row.
		e.setRaceEntryId(convertedEntry.getPrimaryKey());
	}

	private static RaceEntryDb convertRaceEntry(RaceEntry re) {
		RaceEntryDb result = new RaceEntryDb(re.getTrackId(), re.getVehicleId(), re.getRaceId(), re.getUserId());
		result.setRaceEntryId(re.getPrimaryKey());
		result.setPlace(re.getPlace());
		result.setRaceTime(re.getRaceTime());
		return result;
	}

	private static RaceEntry convertRaceEntry(RaceEntryDb red) {
		RaceEntry result = new RaceEntry(red.getTrackId(), red.getVehicleId(), red.getRaceId(), red.getUserId());
		// Sets the inherited id field directly so the converted entry keeps the row key of the
		// shared record.
		result.id = red.getRaceEntryId();
		result.setPlace(red.getPlace());
		result.setRaceTime(red.getRaceTime());
		return result;
	}

	@Override
	public void createRace(RaceDb rdb) {
		Race r = convert(rdb);
		// Race data is cleared before insert, so a newly created row never stores race data from
		// rdb.
		r.setRaceData(null);
		r.insert(conn);
		rdb.setId(r.getPrimaryKey());
	}

	private static RaceDb convert(Race input) {
		RaceDb result = new RaceDb();
		result.setRaceCreated(input.getRaceCreated());
		result.setId(input.getPrimaryKey());
		// An empty race data array is turned into null, so a zero-length array and a missing one
		// look the same after conversion.
		result.setRaceData((input.getRaceData() != null && input.getRaceData().length > 0) ? input.getRaceData() : null);
		result.setStatus(input.getStatus());
		result.setTrackId(input.getTrackId());
		return result;
	}

	private static Race convert(RaceDb input) {
		Race r = new Race();
		r.setRaceCreated(input.getRaceCreated());
		r.setTrackId(input.getTrackId());
		r.setStatus(input.getStatus());
		r.setRaceData((input.getRaceData() != null && input.getRaceData().length > 0) ? input.getRaceData() : null);
		r.setId(input.getId());
		return r;
	}

	@Override
    public void createVehicle(VehicleDb v) {
        Vehicle convertedVehicle = convertVehicle(v);
        convertedVehicle.insert(conn);
        v.setId(convertedVehicle.getPrimaryKey());
    }

	@Override
	public VehicleDb getVehicleById(int vehicleId) {
		Vehicle v = new Vehicle();
        boolean result = v.selectWhere(conn, vehicleId);
        if (result) {
        	return convertVehicle(v);
        }
        return null;
	}

    private static Vehicle convertVehicle(VehicleDb db) {
        Vehicle result = new Vehicle();
        result.setId(db.getId());
        // A missing agent UUID becomes an empty string before it reaches the table object.
        result.setAgentUuid(db.getAgentUuid() == null ? "" : db.getAgentUuid());
        result.setAIFileName(db.getAiFileName());
        result.setAISource(db.getAiSource());
        // The attributes object is built from the shared vehicle's fields by
        // RaceDb.convertVehicleToCarAttributes.
        result.setAttributes(RaceDb.convertVehicleToCarAttributes(db));
        result.setCheckPointAI(db.getCheckpointAi());
        result.setOfftrackAI(db.getOfftrackAi());
        result.setOpponentAI(db.getOpponentAi());
        result.setRaceStartAI(db.getRacestartAi());
        result.setVehicleType(db.getVehicleType());
        return result;
    }

    private static VehicleDb convertVehicle(Vehicle v) {
        VehicleDb result = new VehicleDb();
        // Every stat is read from v.getAttributes(), so this needs the vehicle's attributes to be
        // non-null.
        result.setAccel(v.getAttributes().getAccelerationPoints());
        result.setAgentUuid(v.getAgentUuid());
        result.setAiFileName(v.getAIFileName());
        result.setAiSource(v.getAISource());
        result.setArmor(v.getAttributes().getArmorPoints());
        result.setCheckpointAi(v.getCheckPointAI());
        result.setId(v.getPrimaryKey());
        result.setName(v.getAttributes().getName());
        result.setOfftrackAi(v.getOfftrackAI());
        result.setOpponentAi(v.getOpponentAI());
        result.setRacestartAi(v.getRaceStartAI());
        result.setScale(v.getAttributes().getScale());
        // Top speed is fixed at 1 here instead of being read from the attributes.
        result.setTopSpeed(1);
        result.setTraction(v.getAttributes().getTractionPoints());
        result.setTurning(v.getAttributes().getTurningPoints());
        result.setVehicleType(v.getVehicleType());
        result.setWeight(v.getAttributes().getWeightPoints());
        return result;
    }

	@Override
	public boolean vehicleExistsById(int vehicleId) {
        // Loads and converts the whole vehicle just to test that the row exists.
        return getVehicleById(vehicleId) != null;
	}

	@Override
	public RaceDb getRaceById(int raceId) {
		Race r = new Race();
		boolean result = r.selectWhere(conn, raceId);
		if (!result) {
			return null;
		}
		RaceDb converted = convert(r);
		converted.setRaceData(null);
		return converted;
	}

	@Override
	public UserDb getUserById(int userId) {
		User u = new User();
		boolean result = u.selectWhere(conn, userId);
		if (!result) {
			return null;
		}
		return convertUser(u);
	}

	@Override
	public Set<RaceDb> getAllRaces() {
		Set<RaceDb> result = convert(Race.getRaces(conn));
        if (result != null) {
            for (RaceDb entry : result) {
                entry.setRaceData(null);
            }
        }
		return result;
	}
	
	/**
	 * @param u - User item for the persistent DB
	 * @return corresponding DB-agnostic representation
	 */
	public UserDb convertUser(User u) {
		UserDb result = new UserDb();
		result.setId(u.getPrimaryKey());
		result.setName(u.getName());
		return result;
	}

	/**
	 * @param u - DB-agnostic representation of User
	 * @return corresponding persistent DB representation
	 */
	public User convertUser(UserDb u) {
		User result = new User();
		result.setId(u.getId());
		result.setName(u.getName());
		return result;
	}

	@Override
	public Set<RaceDb> getLimitedRaces(int limit) {
		Set<Race> s = Race.getLimitedRaces(conn, limit);
		Set<RaceDb> result = convert(s);
		if (result != null) {
		    for (RaceDb entry : result) {
		        entry.setRaceData(null);
		    }
		}
        return result;

	}

	@Override
	public UserDb getUserByName(String name) {
		// Filled by name through selectUser, whereas the other reads use selectWhere, which loads
		// by primary key.
		User u = new User(null);
		boolean result = u.selectUser(conn, name);
		if (result) {
			return convertUser(u);
		}
		return null;
	}

	@Override
	public void createUser(UserDb user) {
		User converted = convertUser(user);
		converted.insert(conn);
		user.setId(converted.getPrimaryKey());
	}

	@Override
	public long getTotalUsersByTrackId(int trackId) {
		return Database.getTotalUsers(conn, trackId);
	}

	@Override
	public Long getRankOfUser(String user, String view, int trackId) {

		try {
			// A rank string that is not a number, including null since Long.parseLong rejects it
			// with NumberFormatException, yields null instead of an exception.
			return Long.parseLong(Database.getRankOfUser(conn, user, view, trackId));
		} catch (NumberFormatException e) {
			return null;
		}

	}

	@Override
	public LeaderboardRow[] getLeaders(String leaderboardView, int trackId, int pageNumber, int maxRows,
			long startFromRank, int rankExceptionHandler, int rankExceptionHandler2) {

		return Database.getLeaders(conn, leaderboardView, trackId, pageNumber, maxRows, startFromRank, rankExceptionHandler, rankExceptionHandler2);

	}


	@Override
	public List<LogEntryDb> getAllLogEntries() {
		List<LogEntryDb> result = new ArrayList<LogEntryDb>();
		List<LogEntry> leList = LogEntry.getAll(conn);
		for (LogEntry le : leList) {
			result.add(convertLogEntry(le));
		}
		return result;
	}

	@Override
	public void createLogEntry(LogEntryDb le) {
		try {
			LogEntry converted = convertLogEntry(le);
			converted.insert(conn);
			// LogEntry.insert declares SQLException, so this method wraps it; the new id is copied
			// back only after a successful insert.
			le.setId(converted.getId());
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	private static LogEntryDb convertLogEntry(LogEntry le) {
		LogEntryDb result = new LogEntryDb();
		result.setId(le.getId());
		result.setText(le.getText());
		result.setTimestamp(le.getTimestamp());
		result.setType(le.getType());
		return result;
	}

	private static LogEntry convertLogEntry(LogEntryDb le) {
		LogEntry result = new LogEntry();
		result.setId(le.getId());
		result.setText(le.getText());
		result.setTimestamp(le.getTimestamp());
		result.setType(le.getType());
		return result;
	}

	@Override
	public Integer getLoginIdByName(String name) {
	        String statement = "SELECT loginID FROM USERS "
	        		+ "WHERE (name=?)";
	        
	        DBPreparedStatement stmt = null;
			
			try {
				// The first run is a probe: any failure other than a transient connection error
				// leads into the table check below, and the query is run again in the second block
				// either way.
				stmt = conn.prepareStatement( statement );
				stmt.setString(1, name);
				stmt.executeQuery();  // if statement is incorrect it will fail and go into exception
				
				// do NOT close the statement!!!  It kills stmt and returned resultset info
			} catch(SQLTransientConnectionException e) {  
			} catch(SQLException e) { // Best place to get "Table does not exist" error
				// Unless the error is the table-already-exists kind, Database.checkTable is called
				// for the loginID column of USERS with varchar(150) as its type.
				if(!Database.isTableAlreadyExists(e)) {
					Database.checkTable(conn, "USERS", "loginID", null, true, "varchar(150)");
				}
				
				// The stack trace is printed for every error except the one whose message says the
				// LOGINID column is not in any table.
				if (!e.getMessage().contains("Column 'LOGINID' is either not in any table")) {
	    			e.printStackTrace();
				}
			}
	    	
			try {
				// stmt is still null only if preparing failed in the probe, so it is prepared
				// again here; otherwise the same statement is executed a second time.
				if (stmt == null) {
					stmt = conn.prepareStatement( statement );
					stmt.setString(1, name);
				}
		        DBResultSet info = stmt.executeQuery();
		        
		        if( !info.next() ) {  // empty ResultSet if no rows match
		            return null;
		        }
				// loginID is read as a string and parsed; a non-numeric value throws
				// NumberFormatException, which the catch below does not handle since it only takes
				// SQLException.
				return Integer.parseInt(info.getString(1));
			} catch (SQLException e) {
				throw new RuntimeException(e);
			} finally {
				// closing the statement closes its result set too; running it again closed the
				// probe's
				if (stmt != null) {
					try {
						stmt.close();
					} catch (SQLException e) {
						// do nothing if the statement can't close
					}
				}
			}

	    }

	@Override
	public void removeXOldRaceDataFromDBServer() {
		try {
			Race.removeXOldRaceDataFromDBServer(conn);
		} catch (SQLException e) {
            throw new RuntimeException(e);
		}
    }

	@Override
	public void updateRaceEntryInDB(RaceEntryDb re) {
	    RaceEntry convertedRaceEntry = convertRaceEntry(re);
		// The converted entry keeps the record's raceEntryId, so the update addresses the row
		// created by createRaceEntry.
		convertedRaceEntry.update(conn);		
	}


	@Override
	public List<UserStatsRow> getUserStats(String user) {
		return Database.getUserStats(conn, user);
	}

	@Override
	public String getBSEValueFromName(String name) {
		try {
			return BluemixSettingsEntry.getValueFromName(conn, name);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void setBSEValue(String name, String value) {
		try {
			BluemixSettingsEntry.setValue(conn, name, value);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void updateVehicle(VehicleDb vdb) {
		Vehicle v = convertVehicle(vdb);
		v.update(conn);
	}

    @Override
    public RaceDb getRaceByIdWithRaceData(int raceId) {
        Race r = new Race();
        // Same load as getRaceById, but the converted race keeps its race data when non-empty.
        boolean result = r.selectWhere(conn, raceId);
        if (!result) {
            return null;
        }
        RaceDb converted = convert(r);
        return converted;
    }

    @Override
    public void updateRaceInDBWithRaceData(RaceDb raceDb) {
        // Identical to updateRaceInDB; both pass any non-empty race data on to update.
        Race race = convert(raceDb);
        race.update(conn);
    }

}
