package com.ibm.coderally.web.db.shared;

import com.ibm.coderally.web.db.couch.CouchDBConnection;
import com.ibm.coderally.web.db.sql.RelationalDBConnection;

import java.io.StringReader;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonValue;

/**
 * Hands out a new store connection per call: Cloudant's when VCAP_SERVICES binds one (a service
 * array naming .cloudant.com, as CouchCache reads it), the SQL store otherwise.
 */
public class UbiDBFactory {

	private static final UbiDBFactory instance = new UbiDBFactory();

	public static UbiDBFactory getInstance() {
		return instance;
	}

	public static boolean isCloudantBound() {
		String services = System.getenv("VCAP_SERVICES");
		if (services != null) {
			for (JsonValue service : Json.createReader(new StringReader(services)).readObject().values()) {
				if (service instanceof JsonArray && service.toString().toLowerCase().contains(".cloudant.com")) {
					return true;
				}
			}
		}
		return false;
	}

	public UbiDBConnection getConnection() {
		return isCloudantBound() ? new CouchDBConnection() : new RelationalDBConnection();
	}
}
