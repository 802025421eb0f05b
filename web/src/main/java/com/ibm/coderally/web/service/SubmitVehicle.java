/*
 * Enters a user's car into a race on a chosen track and answers with JSON. doPost checks one of
 * two required parameter sets, chosen by AUTH_TOGGLE, then picks one of three car kinds by which
 * optional parameter group is complete: agent, advanced (uploaded source compiled on the server)
 * or intermediate (four preset AI ids). The matching build method saves the vehicle row, updating
 * it when vehicle_id parses as an integer and inserting it otherwise, and builds a RaceCar. The
 * player then joins a pending race on the same track, or a newly created one. The reply is written
 * first, and a background thread then logs the entry.
 */
package com.ibm.coderally.web.service;

import com.ibm.coderally.api.DefaultCarAI;
import com.ibm.coderally.api.ai.CheckpointAI;
import com.ibm.coderally.api.ai.OffTrackAI;
import com.ibm.coderally.api.ai.OpponentInProximityAI;
import com.ibm.coderally.api.ai.RaceStartAI;
import com.ibm.coderally.api.internal.AgentCentral;
import com.ibm.coderally.api.internal.CarAIBuilder;
import com.ibm.coderally.entity.cars.CarAttributes;
import com.ibm.coderally.entity.cars.RaceCar;
import com.ibm.coderally.entity.cars.attributes.JsonCarAttributes;
import com.ibm.coderally.web.db.shared.LogEntryDb;
import com.ibm.coderally.web.db.shared.RaceDb;
import com.ibm.coderally.web.db.shared.SafeTrackList;
import com.ibm.coderally.web.db.shared.UbiDBConnection;
import com.ibm.coderally.web.db.shared.UbiDBFactory;
import com.ibm.coderally.web.db.shared.UserDb;
import com.ibm.coderally.web.db.shared.VehicleDb;
import com.ibm.coderally.web.model.Player;
import com.ibm.coderally.web.model.RaceStatus;
import com.ibm.coderally.web.model.Track;
import com.ibm.coderally.web.model.Vehicle;
import com.ibm.coderally.web.queue.RaceQueue;
import com.ibm.coderally.web.queue.RaceScheduler;
import com.ibm.coderally.web.resources.ServerFileSystem;
import com.ibm.coderally.web.security.SourceSanitizer;
import com.ibm.coderally.web.server.config.Config;
import com.ibm.coderally.web.server.config.ConfigFactory;
import com.ibm.coderally.web.service.exception.InvalidCodeException;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.tools.Diagnostic;

/**
 * Servlet implementation class SubmitVehicle
 */
@WebServlet("/SubmitVehicle")
public class SubmitVehicle extends DatabaseServletUbi {
	
	public static final String copyrightStatement = "[Restricted Materials of IBM] - Use restricted, please refer to the \"SOURCE\n" +
			"COMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\n" +
			"conditions in the IBM International License Agreement for non warranted IBM\n" +
			"software (ILA).\n" +
			"\n" +
			"Code Rally\n" +
			"\n" +
			"(c) Copyright IBM Corporation 2012.\n" +
			"\n" +
			"U.S. Government Users Restricted Rights:  Use, duplication or disclosure" +
			"restricted by GSA ADP Schedule Contract with IBM Corp.\n" +
			"From the ILA for non warranted IBM software:\n" +
			"\n" +
			"SOURCE COMPONENTS AND SAMPLE MATERIALS\n" +
			"\n" +
			"The Program may include some components in source code form (\"Source\n" +
			"Components\") and other materials identified as Sample Materials. Licensee\n" +
			"may copy and modify Source Components and Sample Materials for internal use\n" +
			"only provided such use is within the limits of the license rights under this\n" +
			"Agreement, provided however that Licensee may not alter or delete any\n" +
			"copyright information or notices contained in the Source Components or Sample\n" +
			"Materials. IBM provides the Source Components and Sample Materials without\n" +
			"obligation of support and \"AS IS\", WITH NO WARRANTY OF ANY KIND, EITHER\n" +
			"EXPRESS OR IMPLIED, INCLUDING THE WARRANTY OF TITLE, NON-INFRINGEMENT OR\n" +
			"NON-INTERFERENCE AND THE IMPLIED WARRANTIES AND CONDITIONS OF MERCHANTABILITY\n" +
			"AND FITNESS FOR A PARTICULAR PURPOSE.\n" +
			"\n" +
			"PROHIBITED USES\n" +
			"\n" +
			"Licensee may not use or authorize others to use the Program or any part of\n" +
			"the Program, alone or in combination with other products, in support of any\n" +
			"of the following High Risk Activities: design, construction, control, or\n" +
			"maintenance of nuclear facilities, mass transit systems, air traffic control\n" +
			"systems, weapons systems, or aircraft navigation or communications, or any\n" +
			"other activity where program failure could give rise to a material threat of\n" +
			"death or serious personal injury.\n";
	
	/**
	 * Checked instead of requiredParams when AUTH_TOGGLE is "enabled". It adds username and
	 * uniqueUserid, and a missing uniqueUserid makes doPost answer with a login hint instead of
	 * the parameter list.
	 */
	private static final String[] requiredAuthParams = {
		"username",		// Username
		"uniqueUserid", // Missing when the user has not logged in
		"user_id",		// DB user id
		"track_id",		// Track Id
		"vehicle_type",	// Vehicle name
		"accel",		// Vehicle 
		"weight",		// Vehicle 
		"armor",		// Vehicle 
		"traction",		// Vehicle 
		"turning"		// Vehicle
	};

	private static final String[] requiredParams = {
		"user_id",		// DB user id
		"track_id",		// Track Id
		"vehicle_type",	// Vehicle name
		"accel",		// Vehicle 
		"weight",		// Vehicle 
		"armor",		// Vehicle 
		"traction",		// Vehicle 
		"turning"		// Vehicle
	};
	
	/**
	 * When both entries are present and the agent set is incomplete, the request is an advanced
	 * car whose source is sanitized and then compiled.
	 */
	private static final String[] requiredAdvancedParams = {
		"file_name",    // Car ai file name
		"source"        // Car ai source code
	};
	
	/**
	 * Checked first: when both are present the request is an agent car, even if source or
	 * intermediate parameters are also sent.
	 */
	private static final String[] requiredAgentParams = {
		"agent_uuid",   // When using local agent, AI code is not uploaded
		"file_name"     // Car ai file name
	};
	
	/**
	 * Numeric ids that buildIntermediateRaceCar passes to the getById lookups of the four AI
	 * categories. They are used only when neither the agent set nor the advanced set is complete.
	 */
	private static final String[] requiredIntermediateParams = {
		"checkpoint",
		"offtrack",
		"opponent",
		"racestart"
	};

    
	private static final long serialVersionUID = 1L;

	@Override
	protected void doPost(UbiDBConnection conn, HttpServletRequest req,
			HttpServletResponse resp) throws ServletException, IOException {
		
		Config config = ConfigFactory.getInstance().getConfig();
		resp.addHeader("Access-Control-Allow-Origin", "*");

		PrintWriter out = resp.getWriter();
		Map<String, Object> root = new HashMap<String, Object>();
		
		boolean isAdvanced = true;
		boolean isAgent = true;
		List<String> required;
		// equalsIgnoreCase is used, so "Enabled" or "ENABLED" also selects the authenticated
		// parameter set.
		if(config.getAttribute("AUTH_TOGGLE").equalsIgnoreCase("enabled")) {
			required = Util.checkParams(req, requiredAuthParams);
		} else {
			required = Util.checkParams(req, requiredParams);
		}

		if (required.size() > 0) {
			root.put("success", false);

			// uniqueUserid takes precedence: if it is among the missing names, only the login
			// message is returned, even when other parameters are missing too.
			for (String param : required) {
				if (param.equals("uniqueUserid")) {
					root.put("missing_params", new String[] {"You need to login to the server before continuing to race. In the Code Rally Developer view choose " +
							"the servers list, right-click on the server and click login."});
					out.write(Util.toJson(root));
					return;
				}
			}
			
			root.put("missing_params", required);
			out.write(Util.toJson(root));
			return;
		}
		
		List<String> requiredAgent = Util.checkParams(req, requiredAgentParams);
		List<String> requiredAdvanced = Util.checkParams(req, requiredAdvancedParams);
		List<String> requiredIntermediate = Util.checkParams(req, requiredIntermediateParams);
		
		// Agent wins when its set is complete, then advanced, then intermediate. If all three are
		// incomplete, the reply lists the missing advanced and intermediate names as two nested
		// lists. Example: file_name and source without agent_uuid gives requiredAgent
		// ["agent_uuid"] and requiredAdvanced [], so isAgent becomes false and isAdvanced stays
		// true.
		if (requiredAgent.size() > 0) {
			isAgent = false;
			if (requiredAdvanced.size() > 0) {
				isAdvanced = false;
				if (requiredIntermediate.size() > 0) {
					List<List<String>> requiredAi = new ArrayList<List<String>>(2);

					requiredAi.add(requiredAdvanced);
					requiredAi.add(requiredIntermediate);
					root.put("success", false);
					root.put("missing_params", requiredAi);
					out.write(Util.toJson(root));
					return;					
				}
			}
		}
		
		// If the agent is running, it doesnt upload code
		if (isAgent) {
			// isAdvanced can still be true here when file_name and source were also sent. Clearing
			// it keeps the later branches, and the queue flag !isAdvanced, on the agent path.
			isAdvanced = false;
			// If compressedDataStream is missing, the client jar is old.
			if (req.getParameter("compressedDataStream") == null) {
				root.put("success", false);
				root.put("error_reason", "You are using an old version of the Code Rally client. Upgrade to the latest version.");
				out.write(Util.toJson(root));
				return;
			}
		} else if(isAdvanced) {
			isAgent = false;
			// Reject advanced car ais if running on the bluemix server
			if (Util.isBluemix()) {
				root.put("success", false);
				root.put("error_reason", "Advanced AIs are not supported on Code Rally servers running on Bluemix. " +
						"Switch to using an Agent AI, or run a local Code Rally server.");
				out.write(Util.toJson(root));
				return;
			} else {
				// validate returns an empty string when the source passes. Any other text is sent
				// back unchanged as error_reason.
				SourceSanitizer analyzer = new SourceSanitizer(req.getParameter("source"));
				String result = analyzer.validate(getServletContext());
				if (!result.isEmpty()) {
					root.put("success", false);
					root.put("error_reason", result);
					out.write(Util.toJson(root));
					return;
				}				
			}
		}

		// Presence was checked above but format was not, so a non-numeric user_id or track_id
		// throws NumberFormatException here.
		int userId = Integer.parseInt(req.getParameter("user_id"));
		Track track = SafeTrackList.getTrack(Integer.parseInt(req.getParameter("track_id")));
		
		VehicleDb vehicle = new VehicleDb();
		RaceCar car;
		
		if(isAgent) {
			try {
				// Build agent car
				String agentUuid = req.getParameter("agent_uuid");
				// Any exception while building the agent car, including database errors, is
				// returned to the client as error_reason with its message.
				VehicleRaceCarPair pair = buildAgentRaceCar(conn, req, vehicle, agentUuid);
				car = pair.car;
				vehicle = pair.vehicle;
			} catch (Exception e) {
				e.printStackTrace();
				root.put("success", false);
				root.put("error_reason", e.getMessage());
				out.write(Util.toJson(root));					
				return;
			}
		}else if(isAdvanced) {
			// Build advanced car
			try {
				// Only InvalidCodeException, raised for compile errors, becomes a JSON reply.
				// Other runtime exceptions from buildCarAI propagate out of doPost.
				VehicleRaceCarPair pair = buildAdvancedRaceCar(conn, req, vehicle);
				car = pair.car;
				vehicle = pair.vehicle;
			} catch (InvalidCodeException e) {
				root.put("success", false);
				root.put("error_reason", e.getMessage());
				out.write(Util.toJson(root));
				return;
			}
		} else {
			// Build intermediate car
			VehicleRaceCarPair pair = buildIntermediateRaceCar(conn, req, vehicle);
			car = pair.car;
			vehicle = pair.vehicle;
		}

		// Set again on every submission from MAX_RACE_TIME_IN_MINUTES, so the agent purge age
		// follows the current config value.
		AgentCentral.getInstance().setSettingPurgeOldAgentsTimeInMinutes(
				Integer.parseInt(config.getAttribute("MAX_RACE_TIME_IN_MINUTES")));
		
		// Build player
		// A user id with no stored user still races; the race runner names it "Player N".
		UserDb user = conn.getUserById(userId);
		// The Vehicle takes the row id set by the create or update call, and the attribute name
		// that parseAttributes took from vehicle_type.
		Player player = new Player(userId, new Vehicle(vehicle.getId(), car
				.getAttributes().getName()), user == null ? null : user.getName());

		// Find race
		RaceQueue queue = findRace(conn, player, track, !isAdvanced);
		// No pending race exists on this track, so a race row is created and a queue is obtained
		// for it. The same isRunInProcessQueue flag is used: true for agent and intermediate cars,
		// false for advanced ones.
		if (queue == null) {
			// Create race
			RaceDb race = new RaceDb(track);
			conn.createRace(race);

			// Create queue if necessary
			queue = RaceScheduler.getInstance().getQueue(race, getServletContext(), !isAdvanced);
		}

		// Add player to race
		if (queue.addPlayer(conn, player)) {
			// success depends only on addPlayer's result. When it is false, the reply carries no
			// reason and no race.
			root.put("success", true);
			root.put("race", RaceDb.toJsonRace(conn, queue.getRace(), getServletContext()));
		} else {
			root.put("success", false);
		}

		// The reply is written before logRaceEntry runs, so a logging failure cannot change what
		// the client receives.
		out.write(Util.toJson(root));
		
		try
		{
			// Anything thrown while starting the log thread is printed and dropped. The race entry
			// itself has already succeeded.
			logRaceEntry(queue.getRace().getId(), userId, isAgent, isAdvanced, req);
		}
		catch (Throwable t)
		{
			// Just eat this error.
			t.printStackTrace();
		}
	}
	
	/**
	 * Runs the insert on a new thread with its own connection, so the log row may appear after the
	 * response has been sent. Errors only print a stack trace, and the connection is closed in
	 * finally whether or not the insert worked.
	 */
	private static void logRaceEntry(final int raceId, final int userId, final boolean isAgent, final boolean isAdvanced, final HttpServletRequest req) throws SQLException {
		// Read on the request thread, because the worker thread may run after doPost has returned.
		final String ip = req.getRemoteAddr();
		
		Thread t = new Thread() {
			public void run() {
				UbiDBConnection conn = null;
				
				try {
					conn = UbiDBFactory.getInstance().getConnection();
					// Example: isAgent false and isAdvanced true give "ADVANCED"; both false give
					// "INTERMEDIATE".
					String raceType = isAgent ? "AGENT " : (isAdvanced ? "ADVANCED" : "INTERMEDIATE");
					String hostName = null;
					
					try 
					{
						// The reverse lookup may block only this worker thread. A failure leaves
						// hostName null, and the text then reads "remoteHost: null".
						InetAddress ia = InetAddress.getByName(ip);
						hostName = ia.getCanonicalHostName();
					} catch (Throwable t) {
					}
					 
					LogEntryDb le = new LogEntryDb();
					le.setText("Race Entered - raceId: " + raceId + " userId: " + userId + " type: " + raceType + " remoteAddr: " + ip + " remoteHost: " + hostName);
					le.setType(1);
					conn.createLogEntry(le);
					
				} catch (Throwable t) {
					t.printStackTrace();
					// Just eat this error.
				}
	            finally
	            {
	                if (conn != null)
	                {
	                    try
	                    {
	                        conn.close();
	                    }
	                    catch (Exception e)
	                    {
	                        // Just eat the exception, its really not that big of a deal
	                    }
	                }
	            }
			}
		};
		
		t.start();
	}

	/**
	 * Find a PENDING race on the same track.
	 */
	private RaceQueue findRace(UbiDBConnection conn, Player player,
			Track track, boolean isRunInProcessQueue) {
		Set<RaceDb> pending = conn
				.getRacesByRaceStatus(RaceStatus.PENDING);

		// Returns the queue of the first pending race whose track id matches, in the set's
		// iteration order. With several candidates, the choice depends on that order.
		for (RaceDb race : pending) {
			if (race.getTrackId() == track.getId()) {
				return RaceScheduler.getInstance().getQueue(race,
						getServletContext(), isRunInProcessQueue);
			}
		}
		return null;
	}
	
	/**
	 * Stores the attributes, type and four AI ids on the vehicle and saves it. It then builds a
	 * RaceCar with a DefaultCarAI listener and installs each category's strategy, looked up from
	 * the stored ids. Integer.valueOf throws on a non-numeric id.
	 */
	private VehicleRaceCarPair buildIntermediateRaceCar(UbiDBConnection conn, HttpServletRequest req, VehicleDb vehicle) {
		 // Build car
		Track track = SafeTrackList.getTrack(Integer.parseInt(req.getParameter("track_id")));
		RaceDb.copyCarAttributesToVehicleDb(parseAttributes(req), vehicle);
		vehicle.setVehicleType(req.getParameter("vehicle_type"));

		vehicle.setCheckpointAi(Integer.valueOf(req.getParameter("checkpoint")));
		vehicle.setOfftrackAi(Integer.valueOf(req.getParameter("offtrack")));
		vehicle.setOpponentAi(Integer.valueOf(req.getParameter("opponent")));
		vehicle.setRacestartAi(Integer.valueOf(req.getParameter("racestart")));
		
		// Saved before the car is built, so the vehicle carries the id that doPost puts into the
		// player's Vehicle.
		vehicle = updateVehicleNew(conn, vehicle, req.getParameter("vehicle_id"));
		
		RaceCar car = RaceDb.buildRaceCar(getServletContext(),
				vehicle, track.getScale());
		car.setListener(new DefaultCarAI());
		car.getAI().setCheckpointAI(CheckpointAI.getById(vehicle.getCheckpointAi()));
		car.getAI().setOfftrackAI(OffTrackAI.getById(vehicle.getOfftrackAi()));
		car.getAI().setOpponentAI(OpponentInProximityAI.getById(vehicle.getOpponentAi()));
		car.getAI().setStartAI(RaceStartAI.getById(vehicle.getRacestartAi()));
		
		return new VehicleRaceCarPair(vehicle, car);
	}
	
	/**
	 * The vehicle is saved with its source before compiling. The row is therefore kept even when
	 * compilation fails and InvalidCodeException is thrown.
	 */
	private VehicleRaceCarPair buildAdvancedRaceCar(UbiDBConnection conn, HttpServletRequest req, VehicleDb vehicle) {
		RaceDb.copyCarAttributesToVehicleDb(parseAttributes(req), vehicle);
		vehicle.setVehicleType(req.getParameter("vehicle_type"));
		
		vehicle.setAiSource(req.getParameter("source"));
		vehicle.setAiFileName(req.getParameter("file_name"));
		vehicle = updateVehicleNew(conn, vehicle, req.getParameter("vehicle_id"));
		
		CarAIBuilder.CompilationResult result = buildCarAI(vehicle, getServletContext());
		// If Successful
		if (result.getListener() != null) {
			Track track = SafeTrackList.getTrack(Integer.parseInt(req.getParameter("track_id")));
			RaceCar car = RaceDb.buildRaceCar(getServletContext(), vehicle, track.getScale());
			car.setListener(result.getListener());
			return new VehicleRaceCarPair(vehicle, car);
		} else {
			// Failure
			StringBuilder errorReason = new StringBuilder("Error compiling car ai:\n"); 
			// Each diagnostic adds one line, "Syntax error at line #N: message", with the message
			// in English. Every diagnostic is labelled this way whatever its kind.
			for (Diagnostic<?> diagnostic : result.getErrors()) {
				errorReason.append("Syntax error at line #");
				errorReason.append(diagnostic.getLineNumber());
				errorReason.append(": ");
				errorReason.append(diagnostic.getMessage(Locale.ENGLISH));
				errorReason.append("\n");
			}
			
			throw new InvalidCodeException(errorReason.toString());
		}
	}
	
	/**
	 * Public and static, so callers outside this servlet can compile a stored vehicle. A null file
	 * name or source throws IllegalStateException before any work. The file name becomes the class
	 * name, and the classpath is the server library files. IllegalArgumentException and
	 * ClassNotFoundException are rethrown wrapped in RuntimeException.
	 */
	public static CarAIBuilder.CompilationResult buildCarAI(VehicleDb vehicle,
			ServletContext context) {
		if (vehicle.getAiFileName() == null) {
			throw new IllegalStateException(
					"Can not build Car Listener, missing file name");
		}

		if (vehicle.getAiSource() == null) {
			throw new IllegalStateException(
					"Can not build Car Listener, missing ai source");
		}

		CarAIBuilder builder = new CarAIBuilder(context.getClassLoader());
		builder.setClassName(vehicle.getAiFileName());

		try {
			ServerFileSystem fs = new ServerFileSystem(context);
			builder.setSource(vehicle.getAiSource());
			builder.setClasspath(Arrays.asList(fs.getLibraryFiles()));
			return builder.compile();
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * No source is stored or compiled. Only the agent UUID and file name are recorded, and no
	 * listener is set on the car here.
	 */
	private VehicleRaceCarPair buildAgentRaceCar(UbiDBConnection conn, HttpServletRequest req, VehicleDb vehicle, String agentUuid) {
		// Build car
		RaceDb.copyCarAttributesToVehicleDb(parseAttributes(req), vehicle);
		vehicle.setVehicleType(req.getParameter("vehicle_type"));
		vehicle.setAgentUuid(agentUuid);
		vehicle.setAiFileName(req.getParameter("file_name"));
		vehicle = updateVehicleNew(conn, vehicle, req.getParameter("vehicle_id"));

		Track track = SafeTrackList.getTrack(Integer.parseInt(req.getParameter("track_id")));
		RaceCar car = RaceDb.buildRaceCar(getServletContext(),
				vehicle, track.getScale());

		return new VehicleRaceCarPair(vehicle, car);
	}

	/**
	 * vehicle_type doubles as the attribute name. Integer.valueOf throws NumberFormatException for
	 * any non-numeric attribute value.
	 */
	private CarAttributes parseAttributes(HttpServletRequest req) {
		return new JsonCarAttributes(req.getParameter("vehicle_type"), 
				Integer.valueOf(req.getParameter("accel")),
				Integer.valueOf(req.getParameter("weight")),
				Integer.valueOf(req.getParameter("armor")),
				Integer.valueOf(req.getParameter("traction")),
				Integer.valueOf(req.getParameter("turning")));
	}

	/**
	 * Example: "42" sets id 42 and updates that row; null or "abc" inserts a new row, and so does
	 * "-1" itself. Returns the same object it was given.
	 */
	private static VehicleDb updateVehicleNew(UbiDBConnection conn,
			VehicleDb vehicle, String vehicleId) {
		int id = toInteger(vehicleId, -1);
		if (id != -1) {
			vehicle.setId(id);
			conn.updateVehicle(vehicle);
		} else {
			conn.createVehicle(vehicle);
		}
		return vehicle;
	}

	/**
	 * Returns def for null or unparsable input instead of throwing.
	 */
	static int toInteger(String s, int def)  {
		if (s != null) {
			try {
				return Integer.valueOf(s);
			} catch (NumberFormatException e) {}
		}
		return def;
	}
	
	/**
	 * Lets each build method return both the saved vehicle row and the built car.
	 */
	private static class VehicleRaceCarPair {
		final VehicleDb vehicle;
		final RaceCar car;
		
		public VehicleRaceCarPair(VehicleDb vehicle, RaceCar car) {
			this.vehicle = vehicle;
			this.car = car;
		}
	}

}
