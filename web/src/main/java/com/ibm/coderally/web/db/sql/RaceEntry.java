/*
 * Maps one row of the RACE_ENTRY table: which user raced which vehicle on which track in which
 * race, plus the finishing place and race time. It plugs into AbstractTable through
 * getColumnNames, selectedWhere (result row into fields), insertInto (build the INSERT) and
 * fillUpdate (bind fields to a statement). The static setup method creates the table and tolerates
 * it already existing.
 */
package com.ibm.coderally.web.db.sql;

import com.ibm.coderally.web.service.Util;

import java.sql.SQLException;

import org.apache.commons.lang.builder.ToStringBuilder;

public class RaceEntry extends AbstractTable implements Table {

    /**
     * The IBM statement which describes prohibited uses of IBM-owned code
     */
    public static final String copyrightStatement = "[Restricted Materials of IBM] - Use restricted, please refer to the \"SOURCE\nCOMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\nconditions in the IBM International License Agreement for non warranted IBM\nsoftware (ILA).\n\nCode Rally\n\n(c) Copyright IBM Corporation 2012.\n\nU.S. Government Users Restricted Rights:  Use, duplication or disclosurerestricted by GSA ADP Schedule Contract with IBM Corp.\nFrom the ILA for non warranted IBM software:\n\nSOURCE COMPONENTS AND SAMPLE MATERIALS\n\nThe Program may include some components in source code form (\"Source\nComponents\") and other materials identified as Sample Materials. Licensee\nmay copy and modify Source Components and Sample Materials for internal use\nonly provided such use is within the limits of the license rights under this\nAgreement, provided however that Licensee may not alter or delete any\ncopyright information or notices contained in the Source Components or Sample\nMaterials. IBM provides the Source Components and Sample Materials without\nobligation of support and \"AS IS\", WITH NO WARRANTY OF ANY KIND, EITHER\nEXPRESS OR IMPLIED, INCLUDING THE WARRANTY OF TITLE, NON-INFRINGEMENT OR\nNON-INTERFERENCE AND THE IMPLIED WARRANTIES AND CONDITIONS OF MERCHANTABILITY\nAND FITNESS FOR A PARTICULAR PURPOSE.\n\nPROHIBITED USES\n\nLicensee may not use or authorize others to use the Program or any part of\nthe Program, alone or in combination with other products, in support of any\nof the following High Risk Activities: design, construction, control, or\nmaintenance of nuclear facilities, mass transit systems, air traffic control\nsystems, weapons systems, or aircraft navigation or communications, or any\nother activity where program failure could give rise to a material threat of\ndeath or serious personal injury.\n";

	public static final String TABLE_NAME = "RACE_ENTRY";

    private static final String CREATE_SCHEMA_POSTGRES = "CREATE TABLE "
            + TABLE_NAME + " ( "
            + "ID INTEGER PRIMARY KEY DEFAULT NEXTVAL('RACE_ENTRY_SEQ'), "
            + "TRACK_ID int NOT NULL, " 
            + "VEHICLE_ID int NOT NULL, "
            + "RACE_ID int NOT NULL, "
            + "USER_ID int NOT NULL, "
            + "PLACE int NOT NULL, "
            + "RACE_TIME int NOT NULL"
            + ")";

    /**
     * Schema used by setup; the database generates ID starting at 1, so the INSERT in insertInto
     * never supplies it.
     */
    private static final String CREATE_SCHEMA = "CREATE TABLE "
            + TABLE_NAME + " ( "
            + "ID int NOT NULL GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1), "
            + "TRACK_ID int NOT NULL, " 
            + "VEHICLE_ID int NOT NULL, "
            + "RACE_ID int NOT NULL, "
            + "USER_ID int NOT NULL, "
            + "PLACE int NOT NULL, "
            + "RACE_TIME int NOT NULL, "
            + "PRIMARY KEY (id) ) ";

	private int trackId;
    private int vehicleId;
	private int raceId;
	private int userId;
	/**
	 * Place and race time start at -1 until set or loaded, so an entry inserted before they are
	 * set stores -1 in both NOT NULL columns.
	 */
	private int place = -1;
	private int raceTime = -1;

	public RaceEntry(int trackId, int vehicleId, int raceId, int userId) {
		this.trackId = trackId;
	    this.vehicleId = vehicleId;
		this.raceId = raceId;
		this.userId = userId;
	}
	
	/**
	 * @return the trackId
	 */
	public int getTrackId() {
		return trackId;
	}

    /**
     * @return the id of the vehicle
     */
    public int getVehicleId() {
        return vehicleId;
    }

	/**
	 * @return the raceId
	 */
	public int getRaceId() {
		return raceId;
	}

	/**
	 * @return the userId
	 */
	public int getUserId() {
		return userId;
	}
	
	/**
	 * @return the place
	 */
	public int getPlace() {
		return place;
	}
	
	/**
	 * @param place the place to set
	 */
	public void setPlace(int place) {
		this.place = place;
	}
	
    /* ------------- methods which implement Table interface ----------------------- */

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String[] getColumnNames() {
        return new String[] {"ID", "TRACK_ID", "VEHICLE_ID", "RACE_ID", "USER_ID", "PLACE", "RACE_TIME" };
    }

    @Override
    protected void selectedWhere(DBResultSet ds) throws SQLException {
        // Reads positions 1 to 6 into trackId, vehicleId, raceId, userId, place and raceTime in
        // that order, so the result set feeding this must present those six columns at those
        // positions.
        this.trackId = ds.getInt(1);
        this.vehicleId = ds.getInt(2);
        this.raceId = ds.getInt(3);
        this.userId = ds.getInt(4);
        this.place = ds.getInt(5);
        this.raceTime = ds.getInt(6);
    }

    @Override
    protected DBPreparedStatement insertInto(DBConnectionSql conn) throws SQLException {
        // Names ID as the generated column to hand back, since the database assigns it and
        // createRaceEntry reads the primary key right after insert.
        DBPreparedStatement result = conn.prepareStatement(
                "INSERT INTO " + TABLE_NAME + " (TRACK_ID, VEHICLE_ID, RACE_ID, USER_ID, PLACE, RACE_TIME) "
                + "VALUES (?, ?, ?, ?, ?, ?)", new String[]{"ID"});
        // The parameter order 1 to 6 in fillUpdate has to match the column list of this INSERT.
        fillUpdate(result);
        return result;
    }

    @Override
    protected void fillUpdate(DBPreparedStatement stmt) throws SQLException {
        // For example, a fresh entry with track 2, vehicle 7, race 9 and user 4 binds 2, 7, 9, 4,
        // -1, -1.
        stmt.setInt(1, trackId);
        stmt.setInt(2, vehicleId);
        stmt.setInt(3, raceId);
        stmt.setInt(4, userId);
        stmt.setInt(5, place);
        stmt.setInt(6, raceTime);
    }

    //------------------ last part of implementing Table interface ------------------

    public static void setup(DBConnectionSql conn) throws SQLException {
        DBPreparedStatement stmt;

        try {
            // The row-organization suffix is added only when Util.isBluemix() is true; otherwise
            // the plain CREATE_SCHEMA runs.
            String bluemixSuffix = "";
            if(Util.isBluemix()) {
                bluemixSuffix = " ORGANIZE BY ROW";              
            }
            stmt = conn.prepareStatement( CREATE_SCHEMA + bluemixSuffix);
            stmt.execute();
            stmt.close();
            // Runs only after a successful CREATE; when the table already exists the CREATE throws
            // first and this check is skipped.
            Database.checkTable(conn, TABLE_NAME, "TRACK_ID", "0", false, "int");
        } catch(SQLException e) {
            // An already-existing table is swallowed so setup can be called repeatedly; any other
            // SQL error is rethrown.
            if(!Database.isTableAlreadyExists(e)) {
                throw e;
            }
        }
    }


	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof RaceEntry))
		{
			return false;
		}
		
		RaceEntry other = (RaceEntry) obj;
		
		// Identity is race, user and vehicle only; entries differing just in track, place or race
		// time are equal, so a set keeps one entry per user and vehicle in a race.
		return other.raceId == raceId && other.userId == userId && other.vehicleId == vehicleId;
	}
	
	@Override
	public int hashCode() {
		// Uses the same three fields as equals so equal entries hash alike; for example race 3,
		// user 5, vehicle 6 gives 3^5=6, then 6^6=0.
		return raceId ^ userId ^ vehicleId;
	}
	
    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);  // comment out or delete if not using apache commons lang
    }

    public int getRaceTime() {
        return raceTime;
    }

    public void setRaceTime(int raceTime) {
        this.raceTime = raceTime;
    }
	
	
}
