/*
 * Wraps a JDBC PreparedStatement behind DBPreparedStatement so the table code never touches JDBC
 * types directly. Each method takes this statement's own lock, marks the statement as used, and
 * then delegates to the inner statement. Query results and generated keys come back wrapped in
 * DBResultSetWrapper. execute, executeQuery and executeUpdate are timed with System.nanoTime. A
 * warning with debugStr is printed when the elapsed time passes
 * DBSqlConnectionFactory.WARNING_TIME_FOR_SQL_EXECUTION_IN_NANOS. Callers bind parameters,
 * execute, and then close, as AbstractTable does.
 */
package com.ibm.coderally.web.db.sql;

import java.io.InputStream;
import java.io.Reader;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.concurrent.TimeUnit;

/**
 * Any call on a statement except setBlob and setClob notifies the parent connection, on the first
 * call only, through signaledExecute.
 */
public class DBPreparedStatementWrapper implements DBPreparedStatement {

    /**
     * Set by DBConnectionWrapper to either the SQL alone or the SQL followed by the generated key
     * column names. It is read only by the slow-statement messages.
     */
    private String debugStr;
    /**
     * The connection that created this statement. It is told of first use through
     * statementExecuted.
     */
    DBConnectionWrapper parent;
    PreparedStatement inner;
    /**
     * The lock is per statement and the parent's lock is not taken, so separate statements from
     * one connection are not serialized against each other.
     */
    Object lock = new Object();
    /**
     * The flag is set before the parent call and under the lock, so concurrent first calls on one
     * statement notify only once. If statementExecuted throws, the flag stays true and the
     * notification is not retried.
     */
    boolean signaledExecute = false;

    /**
     * Nothing is checked here. ps and parent are first used on the first delegated call.
     */
    public DBPreparedStatementWrapper(PreparedStatement ps, DBConnectionWrapper parent, String debugStr) {
        inner = ps;
        this.parent = parent;
        this.debugStr = debugStr;
    }

    @Override
    public boolean execute() throws SQLException {
        synchronized (lock) {
            if (!this.signaledExecute) {
                this.signaledExecute = true;
                this.parent.statementExecuted();
            }
            // Logged only when the threshold is above 0 and exceeded, e.g. a 1.2 s run prints
            // "[1200 msecs]"; conversion to milliseconds truncates.
            long startTimeInNanos = System.nanoTime();
            // A thrown SQLException skips the timing, so failed runs are never logged as slow.
            boolean res =  inner.execute();
            long execTimeInNanos = System.nanoTime() - startTimeInNanos;
            if (execTimeInNanos > DBSqlConnectionFactory.WARNING_TIME_FOR_SQL_EXECUTION_IN_NANOS && DBSqlConnectionFactory.WARNING_TIME_FOR_SQL_EXECUTION_IN_NANOS > 0) {
                System.out.println("DBPreparedStatement.execute(): " + this.debugStr + "   [" + TimeUnit.MILLISECONDS.convert(execTimeInNanos, TimeUnit.NANOSECONDS) + " msecs]");
            }
           
            return res;
        }
    }

    @Override
    public DBResultSet executeQuery() throws SQLException {
        synchronized (lock) {
            
            if (!this.signaledExecute) {
                this.signaledExecute = true;
                this.parent.statementExecuted();
            }
            long startTimeInNanos = System.nanoTime();
            // Only query execution is timed; rows are fetched later through the result set
            // wrapper.
            DBResultSet rs =  new DBResultSetWrapper(inner.executeQuery());
            long execTimeInNanos = System.nanoTime() - startTimeInNanos;
            // The time measured includes wrapping the result in DBResultSetWrapper, not only the
            // driver's executeQuery.
            if (execTimeInNanos > DBSqlConnectionFactory.WARNING_TIME_FOR_SQL_EXECUTION_IN_NANOS && DBSqlConnectionFactory.WARNING_TIME_FOR_SQL_EXECUTION_IN_NANOS > 0) {
                System.out.println("DBPreparedStatement.executeQuery(): " + this.debugStr + "   [" + TimeUnit.MILLISECONDS.convert(execTimeInNanos, TimeUnit.NANOSECONDS) + " msecs]");
            }
            return rs;
        }
    }

    @Override
    public void setInt(int pos, int value) throws SQLException {
        synchronized (lock) {
            if (!this.signaledExecute) {
                this.signaledExecute = true;
                this.parent.statementExecuted();
            }
            // Binding counts as first use. In AbstractTable.update, the first bind inside
            // fillUpdate notifies the parent before the statement runs.
            inner.setInt(pos,  value);
        }
    }

    @Override
    public void setTimestamp(int pos, Timestamp value) throws SQLException {
        synchronized (lock) {
            if (!this.signaledExecute) {
                this.signaledExecute = true;
                this.parent.statementExecuted();
            }
            inner.setTimestamp(pos,  value);
        }
    }

    @Override
    public int executeUpdate() throws SQLException {
        synchronized (lock) {
            if (!this.signaledExecute) {
                this.signaledExecute = true;
                this.parent.statementExecuted();
            }

            long startTimeInNanos = System.nanoTime();
            // The returned row count is what AbstractTable.insert compares with 0 and
            // AbstractTable.delete tests for greater than 0.
            int res =  inner.executeUpdate();
            long execTimeInNanos = System.nanoTime() - startTimeInNanos;
            if (execTimeInNanos > DBSqlConnectionFactory.WARNING_TIME_FOR_SQL_EXECUTION_IN_NANOS && DBSqlConnectionFactory.WARNING_TIME_FOR_SQL_EXECUTION_IN_NANOS > 0) {
                System.out.println("DBPreparedStatement.executeUpdate(): " + this.debugStr + "   [" + TimeUnit.MILLISECONDS.convert(execTimeInNanos, TimeUnit.NANOSECONDS) + " msecs]");
            }

            return res;
        }
    }

    @Override
    public DBResultSet getGeneratedKeys() throws SQLException {
        // AbstractTable.insert calls this after executeUpdate and reads the new key from column 1
        // of the returned set.
        synchronized (lock) {
            if (!this.signaledExecute) {
                this.signaledExecute = true;
                this.parent.statementExecuted();                
            }
            
            // Reading generated keys is not timed.
            return new DBResultSetWrapper(inner.getGeneratedKeys());
        }
    }

    @Override
    public void setString(int pos, String value)  throws SQLException {
        synchronized (lock) {
            if (!this.signaledExecute) {
                this.signaledExecute = true;
                this.parent.statementExecuted();                
            }
            
            inner.setString(pos, value);
        }
    }

    @Override
    public void setNull(int pos, int sqlType) throws SQLException {
        synchronized (lock) {
            if (!this.signaledExecute) {
                this.signaledExecute = true;
                this.parent.statementExecuted();                
            }
            
            // sqlType is passed to the driver unchanged.
            inner.setNull(pos, sqlType);
        }
    }

    @Override
    public void setBlob(int pos, InputStream value) throws SQLException {
        // Always throws, before any parent notification; use setBytes or setCharacterStream
        // instead.
        throw new UnsupportedOperationException("Not supported by JDBC used on Bluemix");
    }

    @Override
    public void setClob(int pos, Clob c)  throws SQLException {
        // Like setBlob, this throws before the first-use notification, so a call here leaves
        // signaledExecute unchanged.
        throw new UnsupportedOperationException("Not supported by JDBC used on Bluemix");
    }

    @Override
    public void close() throws SQLException {
        synchronized(lock) {
            if (!this.signaledExecute) {
                this.signaledExecute = true;
                this.parent.statementExecuted();                
            }
            
            // Closing counts as first use too, so the parent is notified even for a statement that
            // never ran.
            inner.close();
        }       
    }
    
    @Override
    public void setCharacterStream(int i, Reader sr, int len) throws SQLException {
        synchronized (lock) {
            
            if (!this.signaledExecute) {
                this.signaledExecute = true;
                this.parent.statementExecuted();                
            }
            
            inner.setCharacterStream(i, sr, len);
        }
    }

    @Override
    public void setBytes(int pos, byte[] bytes) throws SQLException {
        synchronized (lock) {
            if (!this.signaledExecute) {
                this.signaledExecute = true;
                this.parent.statementExecuted();
            }
            // Like the other setters, this binds at a 1-based position and marks first use before
            // delegating.
            inner.setBytes(pos, bytes);
        }
    }

}
