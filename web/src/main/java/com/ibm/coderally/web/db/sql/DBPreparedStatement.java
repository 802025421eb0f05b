/*
 * Subset of JDBC PreparedStatement operations that the table code needs: bind parameters, run the
 * statement, read generated keys and close.
 */
package com.ibm.coderally.web.db.sql;

import java.io.InputStream;
import java.io.Reader;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Timestamp;

public interface DBPreparedStatement {
    public boolean execute () throws SQLException ;

    public DBResultSet executeQuery () throws SQLException;

    public int executeUpdate () throws SQLException;

    /**
     * AbstractTable.insert reads this after executeUpdate and takes column 1 as the new key.
     */
    public DBResultSet getGeneratedKeys() throws SQLException;

    /**
     * Callers here number parameters from 1, as in JDBC; AbstractTable.update binds the ID after
     * the non-key columns.
     */
    public void setInt(int pos, int value) throws SQLException;

    public void setTimestamp(int pos, Timestamp value) throws SQLException;

    public void setString(int pos, String value) throws SQLException;

    public void setClob(int pos, Clob value) throws SQLException;

    /**
     * sqlType is a java.sql.Types code.
     */
    public void setNull(int pos, int sqlType) throws SQLException;
    
    public void setBlob(int pos,  InputStream value) throws SQLException;

    public void setBytes(int pos, byte[] bytes) throws SQLException;

    public void close() throws SQLException;

    public void setCharacterStream(int i, Reader sr, int len) throws SQLException;
}
