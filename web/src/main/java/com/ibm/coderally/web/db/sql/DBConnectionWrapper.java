/*
 * Adapts a JDBC Connection to DBConnectionSql, serializing each call that touches the connection
 * on one private lock. The statements it creates are wrapped so they hold a reference back to this
 * wrapper. Closing also reports the wrapper to DBSqlConnectionFactory for disposal, at most once
 * per wrapper.
 */
package com.ibm.coderally.web.db.sql;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

public class DBConnectionWrapper implements DBConnectionSql {

    private final Object lock = new Object();
    private final Connection inner;
    /**
     * Guarded by lock; set to true after the first close so that disposeConnection is not called
     * again.
     */
    private boolean closeSignaled = false;
    /**
     * Taken from System.nanoTime, so it only has meaning as a difference from another nanoTime
     * reading.
     */
    private final long connCreationTimeInNanos;
    private final String debugCreationStr;

    public DBConnectionWrapper(Connection conn, String debugCreationStr) {
        if (conn == null) {
            throw new IllegalArgumentException("Connection cannot be null.");
        }

        this.inner = conn;
        this.connCreationTimeInNanos = System.nanoTime();
        this.debugCreationStr = debugCreationStr;
    }

    @Override
    public DBPreparedStatement prepareStatement(String str) throws SQLException {
        synchronized (lock) {
            return new DBPreparedStatementWrapper(inner.prepareStatement(str), this, str);
        }
    }

    @Override
    public DBPreparedStatement prepareStatement(String str, String[] generatedKeyColumns) throws SQLException {
        synchronized (lock) {
            StringBuilder sb = new StringBuilder();
            sb.append(str);
            sb.append(" ");
            
            // The label passed to the statement wrapper is the SQL followed by the key column
            // names, so INSERT ... with {ID} becomes INSERT ... ID; the driver still receives the
            // plain SQL.
            for (String columnName : generatedKeyColumns) {
                sb.append(columnName + " ");
            }
            
            return new DBPreparedStatementWrapper(inner.prepareStatement(str, generatedKeyColumns), this, sb.toString().trim());
        }
    }

    @Override
    public void close() throws SQLException {
        synchronized (lock) {
            try {
                inner.close();
            } finally {
                // Runs in finally, so the factory is told even if the inner close throws.
                if (!this.closeSignaled) {
                    DBSqlConnectionFactory.getInstance().disposeConnection(this);
                    this.closeSignaled = true;
                }
            }
        }
    }

    @Override
    public DBStatement createStatement() throws SQLException {
        synchronized (lock) {
            return new DBStatementWrapper(inner.createStatement(), this);
        }
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException  {
        synchronized (lock) {
            return inner.getMetaData();
        }
    }
    
    protected void statementExecuted() {
        
    }
    
    protected boolean isCloseSignaled() {
        synchronized (lock) {
            return this.closeSignaled;
        }
    }

    protected long getConnCreationTimeInNanos() {
        return connCreationTimeInNanos;
    }

    protected String getDebugCreationStr() {
        return debugCreationStr;
    }
}
