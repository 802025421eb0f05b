/*
 * Maps a car to a row of the VEHICLE table: its CarAttributes, type, four behaviour ids, AI file
 * name and source, and agent UUID. setup creates the table. insertInto and fillUpdate bind the
 * fields as fifteen parameters in column order, and selectedWhere rebuilds them from a result set
 * that lists the same columns after ID. The scale travels as text and the AI source as a character
 * large object, so both are converted on each read and write.
 */
package com.ibm.coderally.web.db.sql;

import com.ibm.coderally.entity.cars.CarAttributes;
import com.ibm.coderally.entity.cars.attributes.JsonCarAttributes;
import com.ibm.coderally.web.service.Util;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.commons.io.IOUtils;

/**
 * A player's car stored in the VEHICLE table: its attributes (name, points and scale), its type,
 * the behaviour ids of an intermediate car, the uploaded source of an advanced one and the UUID
 * of an agent's.
 */
public class Vehicle extends AbstractTable implements Table {

    private static final String TABLE_NAME = "VEHICLE";

    /**
     * ID is an identity column; AGENT_UUID and every points, scale and behaviour column are NOT
     * NULL, so fillUpdate must supply them, while the type, name, file name and source may be
     * null.
     */
    private static final String CREATE_SCHEMA =
            "CREATE TABLE VEHICLE ( " +
                    "ID int NOT NULL GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1), " +
                    "VEHICLE_TYPE varchar(64), " +
                    "NAME varchar(64), " +
                    "ACCEL int NOT NULL, " +
                    "WEIGHT int NOT NULL, " +
                    "ARMOR int NOT NULL, " +
                    "TRACTION int NOT NULL, " +
                    "TURNING int NOT NULL, " +
                    "SCALE real NOT NULL, " +
                    "CHECKPOINT_AI int NOT NULL, " +
                    "OFFTRACK_AI int NOT NULL, " +
                    "OPPONENT_AI int NOT NULL, " +
                    "RACESTART_AI int NOT NULL, " +
                    "AI_FILE_NAME varchar(256), " +
                    "AI_SOURCE clob, " +
                    "AGENT_UUID varchar(128) NOT NULL, " +
                    "PRIMARY KEY (id) ) ";

    private CarAttributes attributes;
    private String vehicleType;
    /**
     * Behaviour ids start at -1 and are stored that way when never set, since their columns reject
     * null.
     */
    private int checkPointAI = -1;
    private int offtrackAI = -1;
    private int opponentAI = -1;
    private int raceStartAI = -1;
    private String aiFileName;
    private String aiSource;
    /**
     * Starts non-null because the AGENT_UUID column is NOT NULL.
     */
    private String agentUuid = "";

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String[] getColumnNames() {
        return new String[] { "ID", "VEHICLE_TYPE", "NAME", "ACCEL", "WEIGHT", "ARMOR", "TRACTION", "TURNING", "SCALE",
                "CHECKPOINT_AI", "OFFTRACK_AI", "OPPONENT_AI", "RACESTART_AI", "AI_FILE_NAME", "AI_SOURCE", "AGENT_UUID" };
    }

    @Override
    protected void selectedWhere(DBResultSet rs) throws SQLException {
        // Result index n holds getColumnNames()[n], one past the ID column: index 1 is
        // VEHICLE_TYPE and 15 is AGENT_UUID.
        vehicleType = rs.getString(1);
        // The five points are passed in column order: acceleration, weight, armor, traction,
        // turning.
        attributes = new JsonCarAttributes(rs.getString(2), rs.getInt(3), rs.getInt(4), rs.getInt(5), rs.getInt(6), rs.getInt(7));
        // SCALE is read as text and parsed, mirroring fillUpdate's Float.toString: 1.5f is written
        // as "1.5" and read back as 1.5f.
        attributes.setScale(Float.parseFloat(rs.getString(8)));
        checkPointAI = rs.getInt(9);
        offtrackAI = rs.getInt(10);
        opponentAI = rs.getInt(11);
        raceStartAI = rs.getInt(12);
        aiFileName = rs.getString(13);
        Clob source = rs.getClob(14);
        try {
            // A null CLOB stays null. Otherwise the whole character stream is read into a String,
            // and an IOException is rethrown as an SQLException so that callers handle a single
            // exception type.
            aiSource = source == null ? null : IOUtils.toString(source.getCharacterStream());
        } catch (IOException e) {
            throw new SQLException(e);
        }
        agentUuid = rs.getString(15);
    }

    @Override
    protected DBPreparedStatement insertInto(DBConnectionSql conn) throws SQLException {
        // ID is left out of the column list because the database generates it, and it is named as
        // the generated-key column.
        DBPreparedStatement statement = conn.prepareStatement("INSERT INTO VEHICLE (VEHICLE_TYPE, NAME, ACCEL, WEIGHT, ARMOR, "
                + "TRACTION, TURNING, SCALE, CHECKPOINT_AI, OFFTRACK_AI, OPPONENT_AI, RACESTART_AI, AI_FILE_NAME, AI_SOURCE, "
                + "AGENT_UUID) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new String[] { "ID" });
        fillUpdate(statement);
        return statement;
    }

    @Override
    protected void fillUpdate(DBPreparedStatement statement) throws SQLException {
        // Parameter order follows getColumnNames without ID.
        statement.setString(1, vehicleType);
        // attributes must be set before any insert or update; a null value fails here.
        statement.setString(2, attributes.getName());
        statement.setInt(3, attributes.getAccelerationPoints());
        statement.setInt(4, attributes.getWeightPoints());
        statement.setInt(5, attributes.getArmorPoints());
        statement.setInt(6, attributes.getTractionPoints());
        statement.setInt(7, attributes.getTurningPoints());
        statement.setString(8, Float.toString(attributes.getScale()));
        statement.setInt(9, checkPointAI);
        statement.setInt(10, offtrackAI);
        statement.setInt(11, opponentAI);
        statement.setInt(12, raceStartAI);
        statement.setString(13, aiFileName);
        if (aiSource != null) {
            // The stream length is the source's char count, so the driver reads exactly the whole
            // String.
            statement.setCharacterStream(14, new StringReader(aiSource), aiSource.length());
        } else {
            // Typed as CLOB so the null matches the AI_SOURCE column type.
            statement.setNull(14, Types.CLOB);
        }
        statement.setString(15, agentUuid);
    }

    public static void setup(DBConnectionSql conn) throws SQLException {
        try {
            // ORGANIZE BY ROW is appended when Util.isBluemix sees bound cloud services; an
            // SQLException other than table-already-exists propagates to the caller.
            String bluemixSuffix = (Util.isBluemix() ? " ORGANIZE BY ROW" : "");
            DBPreparedStatement ps = conn.prepareStatement(CREATE_SCHEMA + bluemixSuffix);
            ps.execute();
            ps.close();
        } catch (SQLException e) {
            // An existing table is expected on every later start.
            if (!Database.isTableAlreadyExists(e)) {
                throw e;
            }
        }
    }

    public CarAttributes getAttributes() {
        return attributes;
    }

    public void setAttributes(CarAttributes attributes) {
        this.attributes = attributes;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    public void setVehicleType(String vehicleType) {
        this.vehicleType = vehicleType;
    }

    public int getCheckPointAI() {
        return checkPointAI;
    }

    public void setCheckPointAI(int checkPointAI) {
        this.checkPointAI = checkPointAI;
    }

    public int getOfftrackAI() {
        return offtrackAI;
    }

    public void setOfftrackAI(int offtrackAI) {
        this.offtrackAI = offtrackAI;
    }

    public int getOpponentAI() {
        return opponentAI;
    }

    public void setOpponentAI(int opponentAI) {
        this.opponentAI = opponentAI;
    }

    public int getRaceStartAI() {
        return raceStartAI;
    }

    public void setRaceStartAI(int raceStartAI) {
        this.raceStartAI = raceStartAI;
    }

    public String getAIFileName() {
        return aiFileName;
    }

    public void setAIFileName(String aiFileName) {
        this.aiFileName = aiFileName;
    }

    public String getAISource() {
        return aiSource;
    }

    public void setAISource(String aiSource) {
        this.aiSource = aiSource;
    }

    public String getAgentUuid() {
        return agentUuid;
    }

    public void setAgentUuid(String agentUuid) {
        this.agentUuid = agentUuid;
    }
}
