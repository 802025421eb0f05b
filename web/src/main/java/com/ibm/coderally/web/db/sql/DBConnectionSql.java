/*
 * Connection abstraction the table classes use to prepare statements, create plain statements,
 * read metadata and close; DBConnectionWrapper implements it over a JDBC Connection.
 */
package com.ibm.coderally.web.db.sql;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

public interface DBConnectionSql {
    public DBPreparedStatement prepareStatement(String str) throws SQLException;

    public DBPreparedStatement prepareStatement(String str, String[] generatedKeyColumns) throws SQLException;

    public void close() throws SQLException;

    public DBStatement createStatement() throws SQLException;

    public DatabaseMetaData getMetaData() throws SQLException;
}
