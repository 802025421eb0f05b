package com.ibm.coderally.web.db.sql;

import com.ibm.nosql.json.api.BasicDBList;
import com.ibm.nosql.json.api.BasicDBObject;
import com.ibm.nosql.json.util.JSON;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Connect to PostGres database
 */
public class PostGresBluemixDatabase {

	private String host;
	private int port;
	private String username;
	private String password;
	private String db;
	private Connection connection;
	Object lock = new Object();

	private static final boolean DEBUG = true;
	
	/**
	 * Output is controlled only by the DEBUG constant, which is fixed at true.
	 */
	private static void debugOut(String message){
		if(DEBUG)
			System.out.println(message);
	}
	
	/*
	 * Process the VCAP environment variable
	 */
	private boolean processVCAP(){
		String VCAP_SERVICES = System.getenv("VCAP_SERVICES");
		// The content holds the credentials, so only whether it is set is printed.
		debugOut("VCAP_SERVICES set: "+(VCAP_SERVICES != null));
	
		// An unset variable, the literal "{}" or services without a postgresql-9.1 entry count as
		// "no services".
		if(VCAP_SERVICES != null && !VCAP_SERVICES.equals("{}")){
			// Process VCAP environment variable
			BasicDBObject obj = (BasicDBObject)JSON.parse(VCAP_SERVICES);
			BasicDBList list = (BasicDBList) obj.get("postgresql-9.1");
			if (list == null)
				return false;
			obj = (BasicDBObject) list.get("0");
			obj = (BasicDBObject) obj.get("credentials");
			
			debugOut("Service found: "+obj.get("name"));
			this.host     = (String) obj.get("host");
			// The port must arrive as a JSON number, because it is cast straight to Integer.
			this.port     = (Integer) obj.get("port");
			this.db       = (String) obj.get("name");
			this.username = (String) obj.get("username");
			this.password = (String) obj.get("password");

			debugOut("");
			debugOut("database host: "+this.host);
			debugOut("database port: "+this.port);
			debugOut("database name: "+this.db);
			debugOut("username: "+this.username);
			debugOut("password: ********");
		} else {
			debugOut("VCAP_SERVICES is null");
			return false;
		}
		
		return true;
	}

	public Connection getConnection() {
		// All callers share one cached connection, so checking, creating and storing it happen
		// under one lock.
		synchronized (lock){
			// 1. Check if we have an existing connection
			try {
				// If isClosed throws, the error is ignored and a new connection is made.
				if (connection != null && !connection.isClosed()) {
					return connection;
				}
			} catch (Exception e) {}
	
			// 2. Process VCAP
			if (processVCAP()){
				// 3. If VCAP is processed successfully -> connect and run a test query
				Connection con = null;
				
				try {
					PrintStream out = System.out;
					try {
						// Loads the PostgreSQL driver so that DriverManager can resolve the
						// jdbc:postgresql URL.
						Class.forName("org.postgresql.Driver").newInstance();
						con = DriverManager.getConnection("jdbc:postgresql://"+this.host+":"+this.port+"/"+this.db, this.username, this.password);
						Statement st = con.createStatement();
						// A trivial query proves the new connection works before it is cached.
						String sql = "SELECT NOW() AS pgTime ";
						ResultSet rs = st.executeQuery(sql);
						rs.next();
						out.println("PG Time: " + rs.getTime(1));
						rs.close();
						st.close();
						out.println("Success!!");
					} catch (Exception e) {
						out.println("Failed: " + e.getMessage());
						e.printStackTrace();
						// A connection whose test query failed is closed, with its statement, and
						// not cached.
						if (con != null)
							con.close();
						return null;
					}

					connection = con;
					return con;
				} catch (Exception e) {
					e.printStackTrace();
					debugOut("Error connecting to database");
					debugOut("SQL Exception: " + e);
					return null;
				}
			} else {
				debugOut("Error connecting to database: Unable to process VCAP services environment variable.");
				return null;
			}
		}
	}
}
