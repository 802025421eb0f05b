package com.ibm.coderally.web.db.sql;

import java.sql.SQLException;

/**
 * A plain statement of a DBConnectionSql, for SQL that takes no parameters.
 */
public interface DBStatement {
    public int executeUpdate(String sql) throws SQLException;

    public DBResultSet executeQuery(String sql) throws SQLException;

    public void close() throws SQLException;
}
