package com.ibm.coderally.web.db.sql;

import com.ibm.coderally.web.service.Util;

import java.sql.SQLException;

@SuppressWarnings("nls")
public class BluemixSettingsEntry {
	private static final String TABLE_NAME = "BLUEMIX_SETTINGS_ENTRY";
    private static final String[] COLUMN_NAMES = {"ID", "NAME", "VALUE"};
    
    /** Used when creating the table. Should contain id as a primary key */
    private static final String CREATE_SCHEMA =
    		"CREATE TABLE " + TABLE_NAME + " ( " + 
    		"ID int NOT NULL GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1), " + 
    		"NAME varchar(128) NOT NULL, " + 
    		"VALUE varchar(256) NOT NULL, " + 
    		"PRIMARY KEY (id) )";

    /** @return The name of this table */
    public String getTableName() {
        return TABLE_NAME;
    }

    /** @return The list of column names */
    public String[] getColumnNames() {
        return COLUMN_NAMES;
    }
    
    int id = -1;
	String name = null;
	String value = null;
		
	/** Unique index on the setting names */
	private static final String CREATE_INDEX = "CREATE UNIQUE INDEX settings_name_index ON " + TABLE_NAME + " (NAME)";

	/**
	 * Populates the fields of this entry from the selected row.
	 *
	 * @param rs
	 *            - the data from selecting on this table
	 * @throws SQLException
	 */
	protected void selectedWhere(DBResultSet rs) throws SQLException {
		// Reads positions 1 to 3 as ID, NAME, VALUE, so the query must select all three in that
		// order.
		this.setId(rs.getInt(1));
		this.setName(rs.getString(2));
		this.setValue(rs.getString(3));
	}

	/**
	 * Creates the prepared statement to insert data into the table.
	 *
	 * @param conn
	 *            - the session connection
	 * @throws SQLException
	 */
	protected DBPreparedStatement insertInto(DBConnectionSql conn) throws SQLException {		
		// NAME then VALUE must match the positions 1 and 2 bound by fillUpdate.
		DBPreparedStatement p = conn.prepareStatement("INSERT INTO " + TABLE_NAME + " (NAME, VALUE) VALUES (?, ?)");
	
		fillUpdate(p);
	
		return p;
	}
	
	/**
	 * Fills the name and value parameters of the prepared statement.
	 *
	 * @param p
	 *            - the prepared statement
	 * @throws SQLException
	 */
	protected void fillUpdate(DBPreparedStatement p) throws SQLException {
		// A null name or value is rejected by the NOT NULL columns when the statement runs.
		p.setString(1, this.getName());
		p.setString(2, this.getValue());
	}

	/**
	 * Creates the table and its index, ignoring an already existing table.
	 *
	 * @param conn
	 *            - connection to create and check the table
	 * @throws SQLException
	 */
    public static void setup(DBConnectionSql conn) throws SQLException {

        try {
    		// The suffix is added only to CREATE TABLE when Util.isBluemix() is true; the index
    		// statement is the same either way.
    		String bluemixSuffix = Util.isBluemix() ? " ORGANIZE BY ROW" : ""; //$NON-NLS-1$
    		DBPreparedStatement ps = conn.prepareStatement(CREATE_SCHEMA + bluemixSuffix);
			ps.execute();
			ps.close();
			
            // If the table already exists, the first statement throws and this index creation is
            // skipped too.
            ps = conn.prepareStatement(CREATE_INDEX);
			ps.execute();
			ps.close();
			
        } catch (SQLException e) {
            //ignore existing table
            if (!Database.isTableAlreadyExists(e))
                throw e;
        }
    }
    
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getValue() {
		return this.value;
	}
	
	public void setValue (String value) {
		this.value = value;
	}
	
	/**
	 * Returns null when no row matches. The unique index allows at most one row per name. Found
	 * values are printed to standard output.
	 */
	public static String getValueFromName (DBConnectionSql cxn, String name) throws SQLException {
		DBPreparedStatement stmt = cxn.prepareStatement("SELECT VALUE FROM "+ TABLE_NAME+ " WHERE NAME = ?");
		stmt.setString(1, name);
		DBResultSet result = stmt.executeQuery();
		String settingValue;
		if (result.next()) {
			settingValue =  result.getString(1);
			result.close();
			stmt.close();
			System.out.println(TABLE_NAME + " getValueFromName: " + name + " => "+settingValue);
			return settingValue;
			
		}
		result.close();
		stmt.close();
		return null;
	}
	
	/**
	 * Updates the row for this name or inserts one. The check and the write are separate
	 * statements, and the unique index on NAME rejects a duplicate insert with SQLException.
	 */
	public static void setValue (DBConnectionSql cxn, String name, String value) throws SQLException {
		DBPreparedStatement stmt = cxn.prepareStatement("SELECT VALUE FROM "+ TABLE_NAME+ " WHERE NAME = ?");
		stmt.setString(1, name);
		DBResultSet result = stmt.executeQuery();
		System.out.println(TABLE_NAME + " setValue: " + name + " => "+value);
		DBPreparedStatement p;
		if (result.next()) {
			result.close();
			stmt.close();
			p = cxn.prepareStatement("UPDATE "+ TABLE_NAME + " SET value=?  WHERE name=?");
			p.setString(1, value);
			p.setString(2, name);
			p.executeUpdate();
			p.close();
		} else {
			result.close();
			stmt.close();
			p = cxn.prepareStatement("INSERT INTO " + TABLE_NAME + " (NAME, VALUE) VALUES (?, ?)");	
			p.setString(1, name);
			p.setString(2, value);
			p.execute();
			p.close();
			result.close();
		}
	}
}
