/*
 * Maps one racer to a row of the USERS table, which setup creates with an identity ID and a NAME
 * column. selectUser looks a row up by name. getColumnNames, selectedWhere, insertInto and
 * fillUpdate are the hooks through which AbstractTable reads and writes rows, and the id they fill
 * is inherited from it.
 */
package com.ibm.coderally.web.db.sql;

import com.ibm.coderally.web.service.Util;

import java.sql.SQLException;

/**
 * A racer stored in the USERS table. The LOGINID column is added when a login id is first asked
 * for (RelationalDBConnection.getLoginIdByName).
 */
public class User extends AbstractTable implements Table {

    private static final String TABLE_NAME = "USERS";

    /**
     * The database generates ID from 1 upward, so inserts never supply it; NAME has no unique
     * constraint, so several rows may share one name.
     */
    private static final String CREATE_SCHEMA =
            "CREATE TABLE USERS ( " +
                    "ID int NOT NULL GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1), " +
                    "NAME varchar(128) NOT NULL, " +
                    "PRIMARY KEY (id) ) ";

    private String name;

    public User() {
    }

    public User(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Loads the first user of this name. False if there is none.
     */
    public boolean selectUser(DBConnectionSql conn, String userName) {
        try {
            // ORDER BY ID makes the lowest id win when a name repeats; when nothing matches, id
            // and name keep their old values.
            DBPreparedStatement p = conn.prepareStatement("SELECT ID, NAME FROM USERS WHERE NAME = ? ORDER BY ID");
            p.setString(1, userName);
            DBResultSet rs = p.executeQuery();
            boolean found = rs.next();
            if (found) {
                id = rs.getInt(1);
                name = rs.getString(2);
            }
            rs.close();
            p.close();
            return found;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String[] getColumnNames() {
        return new String[] { "ID", "NAME" };
    }

    /**
     * Expects NAME at result index 1, so the selected columns must start after ID.
     */
    @Override
    protected void selectedWhere(DBResultSet rs) throws SQLException {
        name = rs.getString(1);
    }

    @Override
    protected DBPreparedStatement insertInto(DBConnectionSql conn) throws SQLException {
        // Only NAME is bound; ID is named as the generated-key column so the new identity can be
        // retrieved.
        DBPreparedStatement statement = conn.prepareStatement("INSERT INTO USERS (NAME) VALUES (?)", new String[] { "ID" });
        fillUpdate(statement);
        return statement;
    }

    @Override
    protected void fillUpdate(DBPreparedStatement statement) throws SQLException {
        statement.setString(1, name);
    }

    public static void setup(DBConnectionSql conn) throws SQLException {
        try {
            // When Util.isBluemix sees bound cloud services, ORGANIZE BY ROW is appended to the
            // CREATE statement.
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
}
