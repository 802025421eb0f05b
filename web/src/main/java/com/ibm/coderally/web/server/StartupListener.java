package com.ibm.coderally.web.server;

import com.ibm.coderally.web.db.shared.RaceDb;
import com.ibm.coderally.web.db.shared.UbiDBConnection;
import com.ibm.coderally.web.db.shared.UbiDBFactory;
import com.ibm.coderally.web.db.sql.BluemixSettingsEntry;
import com.ibm.coderally.web.db.sql.DBConnectionSql;
import com.ibm.coderally.web.db.sql.DBSqlConnectionFactory;
import com.ibm.coderally.web.db.sql.Database;
import com.ibm.coderally.web.db.sql.LogEntry;
import com.ibm.coderally.web.db.sql.Race;
import com.ibm.coderally.web.db.sql.RaceEntry;
import com.ibm.coderally.web.db.sql.User;
import com.ibm.coderally.web.db.sql.Vehicle;
import com.ibm.coderally.web.model.RaceStatus;
import com.ibm.coderally.web.websockets.WebSocketManager;

import java.sql.SQLException;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

/**
 * The web app's start: the tables are made where they are missing (races left unfinished by the
 * last run are marked FINISHED) and the websocket watcher starts. At the end the store is shut down.
 * On Cloudant there are no tables; only the unfinished races are marked.
 */
@WebListener
public class StartupListener implements ServletContextListener {

	@Override
	public void contextInitialized(ServletContextEvent event) {
		if (UbiDBFactory.isCloudantBound()) {
			UbiDBConnection db = UbiDBFactory.getInstance().getConnection();
			for (RaceStatus status : new RaceStatus[] { RaceStatus.PENDING, RaceStatus.IN_PROGRESS }) {
				for (RaceDb race : db.getRacesByRaceStatus(status)) {
					System.out.println("* Scrubbing old incomplete race " + race.getId() + " to finished.");
					race.setStatus(RaceStatus.FINISHED);
					db.updateRaceInDB(race);
				}
			}
		} else try {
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
