package com.ibm.coderally.web.db.shared;

import com.ibm.coderally.web.db.sql.RelationalDBConnection;

/**
 * Hands out a new store connection per call: the SQL store here.
 */
public class UbiDBFactory {

	private static final UbiDBFactory instance = new UbiDBFactory();

	public static UbiDBFactory getInstance() {
		return instance;
	}

	public UbiDBConnection getConnection() {
		return new RelationalDBConnection();
	}
}
