/*
 * Maps rows of the LOG_ENTRY table to objects. The static setup creates the table and tolerates it
 * already existing; insert writes one entry and stores the database-generated ID back on the
 * object; getAll reads every row into new objects. setup must have run once before insert or
 * getAll can succeed on a fresh database. Each method uses a connection supplied by the caller and
 * does not close it.
 */
package com.ibm.coderally.web.db.sql;

import com.ibm.coderally.web.service.Util;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents an entry in the LOG_ENTRY table
 *
 */
public class LogEntry {
	/**
	 * Stays -1 until insert reads back a generated key or setId sets it.
	 */
	private int id = -1;
	private int type = -1;
	String text = null;
	/**
	 * Defaults to the object's creation time, and insert writes this value as ENTRY_TIME, so an
	 * entry built now but inserted later records the earlier time.
	 */
	Timestamp timestamp = new Timestamp(System.currentTimeMillis());
	 
	private static final String TABLE_NAME = "LOG_ENTRY";
	
	private static final String CREATE_SCHEMA = "CREATE TABLE " + TABLE_NAME
			+ " ( " + "ID int NOT NULL GENERATED "
			+ "ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1)" + ", "
			+ "ENTRY_TIME timestamp NOT NULL" + ", " // set when record added
			+ "TYPE int NOT NULL" + ", " 
			+ " text VARCHAR(1024)" + ", "
			+ " PRIMARY KEY (id)" + " ) ";
	
	/**
	 * Creates the schema for the LOG_ENTRY table
	 * @throws SQLException
	 */
	public static void setup(DBConnectionSql conn) throws SQLException {
		try {
			String bluemixSuffix = "";
			if (Util.isBluemix()) {
				bluemixSuffix = " ORGANIZE BY ROW";
			}
			DBPreparedStatement ps = conn.prepareStatement(CREATE_SCHEMA
					+ bluemixSuffix);
			ps.execute();
			ps.close();
		} catch (SQLException e) {
			// Only "already exists" errors are swallowed, so setup can run on every start; any
			// other failure propagates to the caller.
			if (!Database.isTableAlreadyExists(e)) {
				throw e;
			}
		}

	}
	
	/**
	 * Inserts an entry should have data in TYPE & TEXT set
	 * @return true if the row was inserted and its generated ID read
	 * @throws SQLException
	 */
	public boolean insert(DBConnectionSql conn) throws SQLException {
		DBResultSet generatedKeys = null;
		try {
			// Naming the ID column asks the driver to return the identity value, which
			// getGeneratedKeys reads below.
			DBPreparedStatement statement = conn.prepareStatement(
					"INSERT INTO LOG_ENTRY (ENTRY_TIME, TYPE, TEXT) VALUES (?, ?, ?)",
					new String[] { "ID" });
			statement.setTimestamp(1, timestamp);
			statement.setInt(2, getType());
			statement.setString(3, getText());

			int affectedRows = statement.executeUpdate();

			// Zero affected rows means nothing was stored; the method returns false and id keeps
			// its old value.
			if (affectedRows == 0) {
				statement.close();
				return false;
			}

			generatedKeys = statement.getGeneratedKeys();

			if (generatedKeys.next()) {
				this.id = generatedKeys.getInt(1);
			} else {
				statement.close();
				return false;
			}

			statement.close();

			return true;

		} catch (SQLException e) {
			// Failures reach callers unchecked as RuntimeException, not as the declared
			// SQLException.
			throw new RuntimeException(e);
		} finally {
			if (generatedKeys != null) {
				try {
					generatedKeys.close();
				} catch (SQLException ignore) {
				}
			}
		}
	}
	
	/**
	 * Gets all the LogEntry rows, returns the entire table
	 */
	public static List<LogEntry> getAll(DBConnectionSql conn) {
		 List<LogEntry> entries = new ArrayList<LogEntry>();
		 String sql = "";
		try {
			// There is no ORDER BY, so the list follows whatever row order the database returns.
			sql = "SELECT ID, ENTRY_TIME, TYPE, TEXT FROM " + TABLE_NAME;
			DBPreparedStatement statement = conn.prepareStatement(sql);
			DBResultSet set = statement.executeQuery();
			while (set.next()) {
				LogEntry entry = new LogEntry();
				entry.setId(set.getInt(1));
				entry.setTimestamp(set.getTimestamp(2));
				entry.setType(set.getInt(3));
				entry.setText(set.getString(4));
				entries.add(entry);
			}
			set.close();
			statement.close();
		} catch (SQLException e) {
			throw new RuntimeException(sql, e);
		}
		return entries;
	}
	
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
	
	public void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
	}
	
	public Timestamp getTimestamp() {
		return timestamp;
	}

}
