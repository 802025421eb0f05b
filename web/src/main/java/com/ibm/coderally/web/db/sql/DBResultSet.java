/*
 * Read-only cursor over query results, with values looked up by column position or by column
 * label.
 */
package com.ibm.coderally.web.db.sql;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Timestamp;

public interface DBResultSet {

    /**
     * Must return true before any getter is used; AbstractTable calls it once and treats false as
     * no matching row.
     */
    public boolean next() throws SQLException;

    public void close() throws SQLException;

    public int getInt(int pos) throws SQLException;

    public int getInt(String columnLabel) throws SQLException;

    public String getString(String columnLabel) throws SQLException;

    public String getString(int pos) throws SQLException;

    public Timestamp getTimestamp(int pos) throws SQLException;

    public Blob getBlob(int pos) throws SQLException;

    public Clob getClob(int pos) throws SQLException;

    public boolean wasNull()  throws SQLException;

    double getDouble(String columnLabel) throws SQLException;

}
