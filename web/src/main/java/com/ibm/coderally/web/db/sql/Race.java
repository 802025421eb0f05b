/*
 * Maps a race (track id, status, creation time and optional binary race data) to and from the RACE
 * table through the DB wrapper classes. The AbstractTable callbacks drive single rows: insertInto
 * and fillUpdate bind parameters for an insert, selectedWhere loads a row back, and
 * updateWithoutRaceData rewrites every column but the data. Static helpers create the table at
 * startup, mark races left pending or in progress as finished when the table already exists, query
 * sets of races by status, user or recency, load a race's entries, and blank the data of older
 * races to cap storage. Equality and hashing depend only on the inherited id.
 */
package com.ibm.coderally.web.db.sql;

import com.ibm.coderally.web.db.shared.SafeTrackList;
import com.ibm.coderally.web.model.RaceStatus;
import com.ibm.coderally.web.model.Track;
import com.ibm.coderally.web.server.config.ConfigFactory;
import com.ibm.coderally.web.service.Util;

import java.io.IOException;
import java.sql.Blob;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * A race stored in the RACE table.
 * 
 */
public class Race extends AbstractTable implements Table {

    private static final String TABLE_NAME = "RACE";

    /**
     * PostgreSQL form of the table, where the id comes from the RACE_SEQ sequence and the data is
     * BYTEA; setup below builds from CREATE_SCHEMA instead.
     */
    private static final String CREATE_SCHEMA_POSTGRES = 
    		"CREATE TABLE RACE ( "+
    				"ID INTEGER PRIMARY KEY DEFAULT NEXTVAL('RACE_SEQ') , "+
    				"TRACK_ID int NOT NULL, "+
    				"STATUS int NOT NULL, "+
    				"RACE_DATA BYTEA, "+
    				"RACE_CREATED timestamp NOT NULL )";
    
    /**
     * The database generates ID as an identity column, so the INSERT in insertInto leaves ID out
     * and asks for it back; setup appends " ORGANIZE BY ROW" when Util.isBluemix() is true.
     */
    private static final String CREATE_SCHEMA =
            "CREATE TABLE RACE ( " +
            		"ID int NOT NULL GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1), " +
                    "TRACK_ID int NOT NULL, " +
                    "STATUS int NOT NULL, " +
                    "RACE_DATA blob, " +
            		"RACE_CREATED timestamp NOT NULL, " +
            		"PRIMARY KEY (id) ) ";

    /**
     * Set to -1 by the no-argument constructor; insertInto refuses any id that SafeTrackList
     * cannot resolve.
     */
    private int trackId;

    /**
     * Null is written as SQL NULL; removeXOldRaceDataFromDBServer empties old rows with a
     * zero-length array instead.
     */
    private byte[] raceData = null;

    private RaceStatus status = RaceStatus.PENDING;

    /**
     * Defaults to the moment of construction; the row readers overwrite it with the stored value.
     */
    private Timestamp raceCreated = new Timestamp(System.currentTimeMillis());

    /**
     * Only the track's id is kept, so a null track fails here with a NullPointerException.
     */
    public Race(Track track) {
        this.trackId = track.getId();
    }

    /**
     * -1 stands for "no track" and fails the SafeTrackList check in insertInto.
     */
    public Race() {
        this.trackId = -1;
    }

    public int getTrackId() {
        return trackId;
    }

    /**
     * Writes the id field inherited from AbstractTable; the static readers use it to give each
     * loaded race its key for equals and hashCode.
     */
    public void setId(int id) {
        this.id = id;
    }

    public void setTrackId(int trackId) {
        this.trackId = trackId;
    }

    public byte[] getRaceData() {
        return raceData;
    }

    public void setRaceData(byte[] raceData) {
        this.raceData = raceData;
    }

    public Timestamp getRaceCreated() {
        return raceCreated;
    }

    /**
     * @see com.ibm.coderally.web.db.sql.Table#getTableName()
     */
    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * @see com.ibm.coderally.web.db.sql.Table#getColumnNames()
     */
    @Override
    public String[] getColumnNames() {
        return new String[] { "ID", "TRACK_ID", "STATUS", "RACE_CREATED", "RACE_DATA" };
    }

    public String[] getColumnNamesWithoutRaceData() {
        return new String[] { "ID", "TRACK_ID", "STATUS", "RACE_CREATED" };
    }

    /**
     * @see com.ibm.coderally.web.db.sql.AbstractTable#selectedWhere(com.ibm.coderally.web.db.sql.DBResultSet)
     */
    @Override
    protected void selectedWhere(DBResultSet set) throws SQLException {
        // Columns are read by position: 1 track id, 2 status id, 3 creation time, 4 data; the
        // query feeding this callback must select them in that order.
        setTrackId(set.getInt(1));
        setStatus(RaceStatus.getStatusFromId(set.getInt(2)));
        raceCreated = set.getTimestamp(3);

        Blob data = set.getBlob(4);

        // wasNull reports on the last column read, the blob, so a NULL RACE_DATA sets raceData to
        // null instead of opening a stream on a null Blob.
        if (!set.wasNull()) {
            try {
                // The whole blob is read into memory; an IOException is wrapped so it fits the
                // SQLException signature.
                raceData = IOUtils.toByteArray(data.getBinaryStream());
            } catch (IOException e) {
                throw new SQLException(e);
            }
        } else {
            raceData = null;
        }
    }

    /**
     * @see com.ibm.coderally.web.db.sql.AbstractTable#insertInto(com.ibm.coderally.web.db.sql.DBConnectionSql)
     */
    @Override
    protected DBPreparedStatement insertInto(DBConnectionSql conn) throws SQLException {
        // Both checks run before anything is prepared, and they throw IllegalStateException, not
        // SQLException.
        if (SafeTrackList.getTrack(trackId) == null) {
            throw new IllegalStateException("Track is invalid, can not insert into database");
        }

        if (this.status == null) {
            throw new IllegalStateException("Status is null, can not insert into database");
        }

        // The driver is asked to return the generated ID column; the placeholders follow
        // fillUpdate's order: track, status, created, data.
        DBPreparedStatement statement = conn.prepareStatement(
        		"INSERT INTO RACE (TRACK_ID, STATUS, RACE_CREATED, RACE_DATA) VALUES (?, ?, ?, ?)",
        		new String[] { "ID" } );
        fillUpdate(statement);

        return statement;
    }

    /**
     * Builds "UPDATE RACE SET TRACK_ID = ?, STATUS = ?, RACE_CREATED = ? WHERE ID = ?" and runs it
     * at once. It returns true or throws, never false.
     */
    public boolean updateWithoutRaceData(DBConnectionSql conn) {
        String sql = "";

        if (this.id != -1) {
            try {
                StringBuilder columns = new StringBuilder(" ");
                String[] columnNames = getColumnNamesWithoutRaceData();

                // Starting at 1 skips ID. With four names: i=1 adds "SET TRACK_ID = ?, ", i=2
                // "STATUS = ?, ", and i=3 "RACE_CREATED = ?" with no comma, since 3 equals
                // length-1.
                for (int i = 1; i < columnNames.length; i++) {
                    if (i == 1) {
                        columns.append("SET ");
                    }

                    columns.append(columnNames[i]).append(" = ?");

                    if (i < columnNames.length - 1) {
                        columns.append(", ");
                    }
                }

                sql = "UPDATE " + getTableName() +
                        columns.toString() +
                        " WHERE ID = ?";

                DBPreparedStatement statement = conn.prepareStatement(sql);
                fillUpdateWithoutRaceData(statement);
                // The WHERE placeholder follows the three SET placeholders, so its index is 4,
                // which equals columnNames.length.
                statement.setInt(columnNames.length /* => index + 1 */, this.id);
                statement.executeUpdate();
                statement.close();

                return true;
            } catch (SQLException e) {
                // The generated SQL text goes into the message to help diagnose a failed
                // statement.
                throw new RuntimeException("Error building SQL [" + sql + "]", e);
            }
        } else {
            throw new IllegalStateException("Can not update object that has not been inserted");
        }
    }

    /**
     * @see com.ibm.coderally.web.db.sql.AbstractTable#fillUpdate(com.ibm.coderally.web.db.sql.DBPreparedStatement)
     */
    @Override
    protected void fillUpdate(DBPreparedStatement statement) throws SQLException {
        // Parameter order must match the column list of the INSERT in insertInto.
        statement.setInt(1, getTrackId());
        statement.setInt(2, status.getId());
        statement.setTimestamp(3, raceCreated);
        if (raceData != null) {
            statement.setBytes(4, raceData);
        } else {
            // Null data is bound as a typed NULL of BLOB type rather than skipped, so all four
            // placeholders are always set.
            statement.setNull(4, Types.BLOB);
        }
    }

    /**
     * Binds the same first three parameters as fillUpdate; updateWithoutRaceData places the ID
     * after them.
     */
    protected void fillUpdateWithoutRaceData(DBPreparedStatement statement) throws SQLException {
        statement.setInt(1, getTrackId());
        statement.setInt(2, status.getId());
        statement.setTimestamp(3, raceCreated);
    }

    /**
     * Tries to create the table and then calls Database.checkTable on TRACK_ID. Only when creation
     * fails because the table already exists are leftover races scrubbed; every other SQLException
     * is rethrown.
     */
    public static void setup(DBConnectionSql conn) throws SQLException {
        try {
            String bluemixSuffix = (Util.isBluemix() ? " ORGANIZE BY ROW" : ""); 
        	
            DBPreparedStatement ps = conn.prepareStatement(CREATE_SCHEMA + bluemixSuffix);
            ps.execute();
            ps.close();

            Database.checkTable(conn, TABLE_NAME, "TRACK_ID", "0", false, "int");
        } catch (SQLException e) {
            if (Database.isTableAlreadyExists(e)) {
                scrubPendingRacesOnServerStartup(conn);
            } else {
                throw e;
            }
        }
    }

    /**
     * Marks every race still PENDING or IN_PROGRESS as FINISHED. The ids are collected and the
     * query closed first, and then one prepared UPDATE is reused, rebinding only the race id for
     * each.
     */
    private static void scrubPendingRacesOnServerStartup(DBConnectionSql conn) throws SQLException {
        DBPreparedStatement statement = conn.prepareStatement("SELECT RACE.ID, RACE.TRACK_ID, RACE.STATUS, RACE.RACE_CREATED "
                + "FROM RACE");

        DBResultSet set = statement.executeQuery();
        List<Integer> oldRaces = new LinkedList<Integer>();

        while (set.next()) {
            RaceStatus rs = RaceStatus.getStatusFromId(set.getInt(3));
            if (rs == RaceStatus.IN_PROGRESS || rs == RaceStatus.PENDING) {
                oldRaces.add(set.getInt(1));
               
            }
        }

        set.close();
        statement.close();

        // The FINISHED id is fixed, so it is written into the SQL text and only the race id is a
        // parameter.
        String sql = "UPDATE RACE SET STATUS=" + RaceStatus.FINISHED.getId() + " WHERE ID = ?";
        statement = conn.prepareStatement(sql);
        for (Integer oldRaceId : oldRaces) {
            System.out.println("* Scrubbing old incomplete race " + oldRaceId + " to finished.");
            statement.setInt(1, oldRaceId);
            statement.execute();
        }
        statement.close();
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so null never equals a race; two races are equal when
        // their ids match, whatever their other fields.
        if (!(obj instanceof Race)) {
            return false;
        }

        Race other = (Race) obj;

        return other.id == id;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Returning the id keeps hashCode consistent with equals, which is what the HashSet
        // results below depend on.
        return id;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    public RaceStatus getStatus() {
        return status;
    }

    public void setStatus(RaceStatus status) {
        this.status = status;
    }

    /**
     * Loads every RACE_ENTRY row of one race; the first four selected columns go to the RaceEntry
     * constructor in that order, and the stored id, place and time are set afterwards.
     */
    public static Set<RaceEntry> getRaceEntries(DBConnectionSql conn, int raceId) {
        Set<RaceEntry> entries = new HashSet<RaceEntry>();

        try {
            DBPreparedStatement statement = conn.prepareStatement("SELECT TRACK_ID, VEHICLE_ID, RACE_ID, USER_ID, ID, PLACE, RACE_TIME "
            		+ "FROM RACE_ENTRY WHERE RACE_ID = ?");
            statement.setInt(1, raceId);

            DBResultSet set = statement.executeQuery();

            while (set.next()) {
                RaceEntry entry = new RaceEntry(set.getInt(1), set.getInt(2), set.getInt(3), set.getInt(4));
                entry.id = set.getInt(5);
                entry.setPlace(set.getInt(6));
                entry.setRaceTime(set.getInt(7));
                entries.add(entry);
            }

            set.close();
            statement.close();

            return entries;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
      /**
       * Returns every race with the given status; the status set on each race is then replaced by
       * the one decoded from the STATUS column.
       */
      public static Set<Race> getRaces(DBConnectionSql conn, RaceStatus status) {
        Set<Race> entries = new HashSet<Race>();
        String sql = "";

        try {
            sql = "SELECT ID, TRACK_ID, STATUS, RACE_CREATED FROM RACE WHERE STATUS = ?";
            DBPreparedStatement statement = conn.prepareStatement(sql);
            statement.setInt(1, status.getId());

            DBResultSet set = statement.executeQuery();

            while (set.next()) {
                Race race = new Race();
                race.setId(set.getInt(1));
                race.setTrackId(set.getInt(2));
                race.setStatus(status);
                race.setStatus(RaceStatus.getStatusFromId(set.getInt(3)));
                race.setRaceCreated(set.getTimestamp(4));
                entries.add(race);
            }

            set.close();
            statement.close();

            return entries;
        } catch (SQLException e) {
            throw new RuntimeException(sql, e);
        }
    }
    
    
    /**
     * The join yields one row per entry the user has; because the HashSet keys on race id, a race
     * the user entered twice appears once.
     */
    public static Set<Race> getRaces(DBConnectionSql conn, int userId) {
        Set<Race> entries = new HashSet<Race>();

        try {
            DBPreparedStatement statement = conn.prepareStatement("SELECT RACE.ID, RACE.TRACK_ID, RACE.STATUS, " +
            		"RACE.RACE_CREATED FROM RACE INNER JOIN RACE_ENTRY ON RACE.ID = RACE_ENTRY.RACE_ID " +
            		"WHERE RACE_ENTRY.USER_ID = ?");
            statement.setInt(1, userId);

            DBResultSet set = statement.executeQuery();

            while (set.next()) {
                Race race = new Race();
                race.setId(set.getInt(1));
                race.setTrackId(set.getInt(2));
                race.setStatus(RaceStatus.getStatusFromId(set.getInt(3)));
                race.setRaceCreated(set.getTimestamp(4));
                entries.add(race);
            }

            set.close();
            statement.close();

            return entries;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Picks the newest fetchNumber joined rows by race id, with the number concatenated into the
     * SQL text; the HashSet keeps neither that order nor duplicate races, so fewer than
     * fetchNumber races can come back.
     */
    public static Set<Race> getRaces(DBConnectionSql conn, int userId, int fetchNumber) {
        Set<Race> entries = new HashSet<Race>();

        try {
            DBPreparedStatement statement = conn.prepareStatement("SELECT RACE.ID, RACE.TRACK_ID, RACE.STATUS, " +
            		"RACE.RACE_CREATED FROM RACE INNER JOIN RACE_ENTRY ON RACE.ID = RACE_ENTRY.RACE_ID " +
            		"WHERE RACE_ENTRY.USER_ID = ? " +
            		"ORDER BY RACE.ID DESC FETCH FIRST "+ fetchNumber + " ROWS ONLY");
            statement.setInt(1, userId);

            DBResultSet set = statement.executeQuery();

            while (set.next()) {
                Race race = new Race();
                race.setId(set.getInt(1));
                race.setTrackId(set.getInt(2));
                race.setStatus(RaceStatus.getStatusFromId(set.getInt(3)));
                race.setRaceCreated(set.getTimestamp(4));
                entries.add(race);
            }

            set.close();
            statement.close();

            return entries;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The inner join leaves out races with no entries, and the set collapses races that have
     * several entries to one each.
     */
    public static Set<Race> getRaces(DBConnectionSql conn) {
        Set<Race> entries = new HashSet<Race>();

        try {
            DBPreparedStatement statement = conn.prepareStatement("SELECT RACE.ID, RACE.TRACK_ID, RACE.STATUS, " +  
            		"RACE.RACE_CREATED "+ "FROM RACE INNER JOIN RACE_ENTRY ON RACE.ID = RACE_ENTRY.RACE_ID");
            DBResultSet set = statement.executeQuery();

            while (set.next()) {
                Race race = new Race();
                race.setId(set.getInt(1));
                race.setTrackId(set.getInt(2));
                race.setStatus(RaceStatus.getStatusFromId(set.getInt(3)));
                race.setRaceCreated(set.getTimestamp(4));
                entries.add(race);
            }

            set.close();
            statement.close();

            return entries;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Selects the maxResults highest race ids; the returned HashSet does not keep their descending
     * order.
     */
    public static Set<Race> getLimitedRaces(DBConnectionSql conn , int maxResults) {
        Set<Race> entries = new HashSet<Race>();

        try {
        	DBPreparedStatement statement = conn.prepareStatement("SELECT RACE.ID, RACE.TRACK_ID, RACE.STATUS, " +
        			"RACE.RACE_CREATED " +
        			"FROM RACE ORDER BY RACE.ID DESC FETCH FIRST "+ maxResults + " ROWS ONLY");
            DBResultSet set = statement.executeQuery();

            while (set.next()) {
                Race race = new Race();
                race.setId(set.getInt(1));
                race.setTrackId(set.getInt(2));
                race.setStatus(RaceStatus.getStatusFromId(set.getInt(3)));
                race.setRaceCreated(set.getTimestamp(4));
                entries.add(race);
            }

            set.close();
            statement.close();

            return entries;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Keeps the data of the newest maxRacesToStore races that have data and empties the rest. The
     * attribute must parse as an int, or Integer.parseInt throws; a value of zero or less disables
     * the cleanup.
     */
    public static void removeXOldRaceDataFromDBServer(DBConnectionSql conn) throws SQLException {
    	int maxRacesToStore = Integer.parseInt(ConfigFactory.getInstance().getConfig().getAttribute("MAX_NUM_RACE_DATA_TO_STORE"));
    	
    	if (maxRacesToStore <= 0)
    		return;
    	
        DBStatement stmt = conn.createStatement();
        // LENGTH > 0 skips rows with NULL or already emptied data, and the descending order puts
        // the newest races first.
        DBResultSet result = stmt.executeQuery("SELECT ID FROM RACE WHERE LENGTH(RACE_DATA) > 0 ORDER BY ID DESC");
        
        List<Integer> oldRaces = new ArrayList<Integer>();
        try {
        	while (result.next())
        		oldRaces.add(result.getInt(1));
        }
        finally {
        	stmt.close();
        	result.close();
        }

    	// For example, with a limit of 50, 100 or more races with data change nothing, while 99
    	// keep the first 50 and empty the other 49.
    	if (oldRaces.size() >= (maxRacesToStore * 2))
    	{
    		System.err.println("We are cowardly refusing to delete the race data in " +
    						"the database, as the amount of races with race data is greater than twice " +
    						"the number of races to keep (indicating a mature race database). If you " +
    						"wish to delete the data, increase the max races to store value and try again. " +
    						"Races with data: " + oldRaces.size() + ", max races to store:" + (maxRacesToStore * 2) );
    		return;
    	}        	
        
        // A zero-length array rather than NULL, so an emptied row fails LENGTH > 0 and is skipped
        // next time.
        final byte[] EMPTY = new byte[0];
        
        int racesSeen = 0;
        DBPreparedStatement pstmt = conn.prepareStatement("UPDATE RACE SET RACE_DATA=? WHERE ID=?");
        try
        {
	        for(Integer oldRaceId: oldRaces) {
	        	// Skip most recent races
	        	++racesSeen;
	        	// The first maxRacesToStore ids, the newest, keep their data; only later ids are
	        	// updated.
	        	if (racesSeen <= maxRacesToStore)
	        		continue;
	        	                
		        pstmt.setBytes(1, EMPTY);
		        pstmt.setInt(2, oldRaceId);
		        
		        pstmt.executeUpdate();
		        
		        System.out.println("Deleting race data for race: " + oldRaceId);
	        }
        }
        finally {
        	pstmt.close();
        }
    }

	public void setRaceCreated(Timestamp raceCreated) {
		this.raceCreated = raceCreated;
	}
}
