/*
 * Wraps one JDBC Statement so that each call runs under the wrapper's own lock. The parent
 * DBConnectionWrapper is told once, on the first executeUpdate, executeQuery or close. Any SQL
 * that runs longer than the factory's warning time is printed.
 */
package com.ibm.coderally.web.db.sql;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.TimeUnit;

/**
 * Wraps a JDBC Statement like DBPreparedStatementWrapper does a prepared one: one lock per
 * statement, the parent told of the first use, slow SQL logged.
 */
public class DBStatementWrapper implements DBStatement {

    private final Statement inner;
    private final DBConnectionWrapper parent;
    private final Object lock = new Object();
    private boolean signaledExecute = false;

    public DBStatementWrapper(Statement statement, DBConnectionWrapper parent) {
        this.inner = statement;
        this.parent = parent;
    }

    /**
     * Called only while the lock is held, so the flag check and set cannot race and the parent is
     * notified at most once per wrapper.
     */
    private void signalExecute() {
        if (!this.signaledExecute) {
            this.signaledExecute = true;
            this.parent.statementExecuted();
        }
    }

    private static void logIfSlow(String method, String sql, long startTimeInNanos) {
        long execTimeInNanos = System.nanoTime() - startTimeInNanos;
        // Both a positive threshold and a longer run are needed; with the default 2 seconds, a
        // 2500 ms query prints its SQL followed by "[2500 msecs]".
        if (execTimeInNanos > DBSqlConnectionFactory.WARNING_TIME_FOR_SQL_EXECUTION_IN_NANOS && DBSqlConnectionFactory.WARNING_TIME_FOR_SQL_EXECUTION_IN_NANOS > 0) {
            System.out.println("DBStatement." + method + "(): " + sql + "   [" + TimeUnit.MILLISECONDS.convert(execTimeInNanos, TimeUnit.NANOSECONDS) + " msecs]");
        }
    }

    @Override
    public int executeUpdate(String sql) throws SQLException {
        synchronized (lock) {
            signalExecute();
            long startTimeInNanos = System.nanoTime();
            int res = inner.executeUpdate(sql);
            logIfSlow("executeUpdate", sql, startTimeInNanos);
            return res;
        }
    }

    @Override
    public DBResultSet executeQuery(String sql) throws SQLException {
        synchronized (lock) {
            signalExecute();
            long startTimeInNanos = System.nanoTime();
            // Wrapping happens before timing stops, so it is counted; reading rows later is not.
            DBResultSet res = new DBResultSetWrapper(inner.executeQuery(sql));
            logIfSlow("executeQuery", sql, startTimeInNanos);
            return res;
        }
    }

    @Override
    public void close() throws SQLException {
        synchronized (lock) {
            // Closing also counts as a use for the parent, even when nothing was ever executed.
            signalExecute();
            inner.close();
        }
    }
}
