/*
 * Implements DBResultSet by passing each call straight to a JDBC ResultSet, with no conversion or
 * extra state.
 */
package com.ibm.coderally.web.db.sql;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class DBResultSetWrapper implements DBResultSet {

    /**
     * Package-visible, so other classes in the package can reach the underlying ResultSet.
     */
    ResultSet inner;

    public DBResultSetWrapper(ResultSet results) {
        inner = results;
    }

    @Override
    public boolean next() throws SQLException {
        return inner.next();
    }

    @Override
    public void close() throws SQLException {
        inner.close();
    }

    @Override
    public int getInt(int pos) throws SQLException{
        // JDBC returns 0 here for SQL NULL; call wasNull afterwards to tell the two apart.
        return inner.getInt(pos);
    }
    
    @Override
    public int getInt(String columnLabel) throws SQLException{
        return inner.getInt(columnLabel);
    }
    
    @Override
    public String getString(String columnLabel) throws SQLException{
        return inner.getString(columnLabel);
    }

    @Override
    public String getString(int pos) throws SQLException{
        return inner.getString(pos);
    }

    @Override
    public Timestamp getTimestamp(int pos) throws SQLException {
        return inner.getTimestamp(pos);
    }
    @Override
    public Blob getBlob(int pos) throws SQLException {
        return inner.getBlob(pos);
    }

    @Override
    public Clob getClob(int pos) throws SQLException {
        return inner.getClob(pos);
    }

    @Override
    public boolean wasNull()  throws SQLException {
        return inner.wasNull();
    }

    @Override
    public double getDouble(String columnLabel) throws SQLException {
        // As with getInt, SQL NULL comes back as 0.0, so check wasNull.
        return inner.getDouble(columnLabel);
    }
}
