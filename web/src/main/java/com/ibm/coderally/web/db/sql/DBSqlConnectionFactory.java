package com.ibm.coderally.web.db.sql;

import com.ibm.coderally.web.server.config.ConfigFactory;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Opens connections to the embedded Derby store in the folder that the DERBY_DIRECTORY setting
 * names, creating it on first use, and keeps the connections not yet closed.
 */
public class DBSqlConnectionFactory {

    /** Statements that run longer than this are logged; zero or less turns logging off. */
    public static long WARNING_TIME_FOR_SQL_EXECUTION_IN_NANOS = TimeUnit.NANOSECONDS.convert(2, TimeUnit.SECONDS);

    private static final DBSqlConnectionFactory instance = new DBSqlConnectionFactory();

    private final Set<DBConnectionWrapper> openConnections = Collections.synchronizedSet(
            Collections.newSetFromMap(new IdentityHashMap<DBConnectionWrapper, Boolean>()));

    public static DBSqlConnectionFactory getInstance() {
        return instance;
    }

    public DBConnectionSql getOrCreateConnection() throws SQLException {
        String url = "jdbc:derby:" + ConfigFactory.getInstance().getConfig().getAttribute("DERBY_DIRECTORY") + ";create=true";
        DBConnectionWrapper conn = new DBConnectionWrapper(DriverManager.getConnection(url), Thread.currentThread().getName());
        openConnections.add(conn);
        return conn;
    }

    public void disposeConnection(DBConnectionWrapper conn) {
        openConnections.remove(conn);
    }
}
