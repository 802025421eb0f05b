package com.ibm.coderally.web.server;

import com.ibm.coderally.web.db.sql.BluemixSettingsEntry;
import com.ibm.coderally.web.db.sql.DBConnectionSql;
import com.ibm.coderally.web.db.sql.DBSqlConnectionFactory;
import com.ibm.coderally.web.db.sql.Database;
import com.ibm.coderally.web.db.sql.LogEntry;
import com.ibm.coderally.web.db.sql.Race;
import com.ibm.coderally.web.db.sql.RaceEntry;
import com.ibm.coderally.web.db.sql.User;
import com.ibm.coderally.web.db.sql.Vehicle;
import com.ibm.coderally.web.websockets.WebSocketManager;

import java.sql.SQLException;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

/**
 * The web app's start: the tables are made where they are missing (races left unfinished by the
 * last run are marked FINISHED) and the websocket watcher starts. At the end the store is shut down.
 */
@WebListener
public class StartupListener implements ServletContextListener {

	@Override
	public void contextInitialized(ServletContextEvent event) {
		try {
			DBConnectionSql conn = DBSqlConnectionFactory.getInstance().getOrCreateConnection();
			try {
				User.setup(conn);
				Vehicle.setup(conn);
				Race.setup(conn);
				RaceEntry.setup(conn);
				LogEntry.setup(conn);
				BluemixSettingsEntry.setup(conn);
			} finally {
				conn.close();
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		WebSocketManager.getInstance();
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {
		Database.shutdown();
	}
}
