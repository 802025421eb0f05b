/*
 * Runs one queued race and records its outcome, either inside the server JVM through a
 * RaceProcessOnServer thread or in a separate java process. run copies engine settings from the
 * Config into CodeRallyOptions and picks the path. Both paths load the race entries, build one car
 * per entry (a player's vehicle, or a default-AI car given a shuffled leftover vehicle type),
 * write car_N settings files to a temp directory, mark the race IN_PROGRESS and start it. They
 * then poll once per second until the race ends or time runs out, store each entry's place and
 * time, and mark the race FINISHED. The in-process path stores its race thread in a field that the
 * getter and a delayed cleanup thread read.
 */
package com.ibm.coderally.web.queue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.coderally.api.CodeRallyOptions;
import com.ibm.coderally.api.ai.CheckpointAI;
import com.ibm.coderally.api.ai.OffTrackAI;
import com.ibm.coderally.api.ai.OpponentInProximityAI;
import com.ibm.coderally.api.ai.RaceStartAI;
import com.ibm.coderally.entity.cars.CarFactory;
import com.ibm.coderally.entity.cars.CarFactoryRemoteAI;
import com.ibm.coderally.entity.cars.RaceCar;
import com.ibm.coderally.entity.cars.RaceCarRemoteAI;
import com.ibm.coderally.security.RaceProcess;
import com.ibm.coderally.security.RaceProcessOnServer;
import com.ibm.coderally.track.Race;
import com.ibm.coderally.web.db.shared.LogEntryDb;
import com.ibm.coderally.web.db.shared.RaceDb;
import com.ibm.coderally.web.db.shared.RaceEntryDb;
import com.ibm.coderally.web.db.shared.SafeTrackList;
import com.ibm.coderally.web.db.shared.UbiDBConnection;
import com.ibm.coderally.web.db.shared.UbiDBFactory;
import com.ibm.coderally.web.db.shared.UserDb;
import com.ibm.coderally.web.db.shared.VehicleDb;
import com.ibm.coderally.web.model.RaceStatus;
import com.ibm.coderally.web.model.Track;
import com.ibm.coderally.web.resources.ServerFileSystem;
import com.ibm.coderally.web.server.config.Config;
import com.ibm.coderally.web.server.config.ConfigFactory;
import com.ibm.coderally.web.service.GetActiveRaceData;
import com.ibm.coderally.web.service.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContext;

import org.apache.commons.io.IOUtils;

class RaceRunner implements Runnable {

	/**
	 * Poll interval in milliseconds. The wait loops add it to their elapsed-time counter on each
	 * pass, so time spent outside the sleep is not counted toward the limit.
	 */
	private static final long SLEEP_TIME = 1000;
	final RaceQueue queue;
	final boolean runInProcess;
	/**
	 * Only takes effect when runInProcess is true; the standalone path always forces real-time
	 * mode off.
	 */
	final boolean runInRealTime;
	/**
	 * Set only by the in-process path after the race thread starts. It stays null before that and
	 * in standalone mode.
	 */
	RaceProcessOnServer inProcessRaceThread;

	public RaceRunner(RaceQueue queue, boolean runInProcess, boolean runInRealTime) {
		super();
		this.queue = queue;
		this.runInProcess = runInProcess;
		this.runInRealTime = runInRealTime;
	}

	@Override
	public void run() {
		Config config = ConfigFactory.getInstance().getConfig();

		// Stamps the queue with a System.nanoTime value, which only has meaning as a difference
		// from another nanoTime reading.
		queue.setRaceStartTime(System.nanoTime());
		CodeRallyOptions options = new CodeRallyOptions();
		options.setBluemixHosted(Util.isBluemix());
		options.setAllowRemoteAI(Boolean.parseBoolean(config.getAttribute("ALLOW_REMOTE_AI")));
		options.setEngineFrameTimeInMsecs(Long.parseLong(config.getAttribute("ENGINE_FRAME_TIME_IN_MSECS")));
		options.setMovementTimestep(Long.parseLong(config.getAttribute("MOVEMENT_TIMESTEP")));
		if (runInProcess) {
			options.setRunRaceInRealTime(this.runInRealTime);
		} else {
			options.setRunRaceInRealTime(false);
		}
		options.setUserFacingClockPerFrameInMsecs(Long.parseLong(config.getAttribute("USER_FACING_CLOCK_PER_FRAME_IN_MSECS")));
		options.setVideoStreamEveryNthFrame(Integer.parseInt(config.getAttribute("VIDEO_STREAM_EVERY_NTH_FRAME")));

		int maxTimeInMinutes = Integer.parseInt(config.getAttribute("MAX_RACE_TIME_IN_MINUTES"));
		// Converts the configured minutes to nanoseconds; for example, 5 minutes becomes
		// 300,000,000,000 ns.
		long maxTimeInNanos = TimeUnit.NANOSECONDS.convert(maxTimeInMinutes, TimeUnit.MINUTES);
		options.setMaxRaceTimeInNanos(maxTimeInNanos);

		if (runInProcess) {
			runInProcess(options);
		} else {
			runInStandaloneProcess(options);
		}
	}

	/**
	 * Case-insensitive linear search that returns the first matching index, or -1 if none matches.
	 * For example, {"Car","Truck"} with "truck" gives 1.
	 */
	public static int getIndexOfVehicleName(String[] vehicleNames, String vehicle) {
		for (int x = 0; x < vehicleNames.length; x++) {
			if (vehicleNames[x].equalsIgnoreCase(vehicle)) {
				return x;
			}
		}
		return -1;
	}

	/**
	 * Starts from a copy of the track's vehicle types and removes each type already chosen by a
	 * player. remove(Object) drops only the first equal element, so each player entry removes at
	 * most one copy. Callers take from the front of the shuffled result with remove(0), which
	 * throws IndexOutOfBoundsException once the list is empty.
	 */
	private static List<String> getAvailableVehicleTypes(String[] vehicleTypes, Set<RaceEntryDb> entries, UbiDBConnection conn) {
		List<String> availableVehicleTypes = new ArrayList<String>();
		availableVehicleTypes.addAll(Arrays.asList(vehicleTypes));
		for (RaceEntryDb entry : entries) {
			VehicleDb vehicle = conn.getVehicleById(entry.getVehicleId());
			// A vehicle id of -1 or less marks an entry without a player vehicle; such entries
			// become AI cars.
			if (entry.getVehicleId() > -1) {
				String vehicleType = vehicle.getVehicleType();
				if (vehicleType != null) {
					availableVehicleTypes.remove(vehicleType);
				}
			}
		}

		// randomize the order of the vehicle types not taken by players
		Collections.shuffle(availableVehicleTypes);
		return availableVehicleTypes;
	}

	public void runInProcess(CodeRallyOptions options) {
		// Minutes converted to milliseconds for the polling loop; for example, 5 becomes 300,000.
		final long MAX_TIME_IN_MSECS = Integer.parseInt(ConfigFactory.getInstance().getConfig()
				.getAttribute("MAX_RACE_TIME_IN_MINUTES"))
				* 60 * 1000;

		final RaceDb race = queue.getRace();
		ServletContext context = queue.getContext();
		UbiDBConnection conn = null;
		try {

			File tempDir = null;
			// On Bluemix no temp directory is made, so no settings files are written and the race
			// thread receives null directory and library paths.
			if (!options.getBluemixHosted()) {
				// The nanoTime suffix gives each race its own directory under the user's home.
				tempDir = new File(System.getProperty("user.home") + "/user/.coderally/temp/" + System.nanoTime());
				tempDir.mkdirs();
			}

			conn = UbiDBFactory.getInstance().getConnection();
			Set<RaceEntryDb> entries = conn.getRaceEntries(race.getId());

			Track dbTrack = SafeTrackList.getTrack(race.getTrackId());
			int trackId = race.getTrackId();
			List<RaceCar> raceCarList = new ArrayList<RaceCar>();

			List<String> availableVehicleTypes = getAvailableVehicleTypes(dbTrack.getVehicleTypes(), entries, conn);

			// One-based car number. It names the car_N files and the "Player N" fallback, and
			// matches position i-1 in raceCarList.
			int i = 1;
			for (RaceEntryDb entry : entries) {
				String prefix = "car_" + i;
				String settings;
				if (entry.getVehicleId() > -1) {
					// car selected:
					VehicleDb vehicle = conn.getVehicleById(entry.getVehicleId());

					String agentUUID = vehicle.getAgentUuid();
					RaceCar raceCar;
					// A non-blank agent UUID makes this a remote-AI car; otherwise the car is
					// built with the stored built-in AI strategies.
					if (agentUUID != null && agentUUID.trim().length() > 0) {
						int vehicleIndex = -1;
						if (vehicle.getVehicleType() != null) {
							vehicleIndex = getIndexOfVehicleName(dbTrack.getVehicleTypes(), vehicle.getVehicleType());
						}
						// The type falls back from the vehicle's own type, to the next shuffled
						// leftover type, and finally to index 0.
						if (vehicleIndex == -1) {
							String vehicleType = availableVehicleTypes.remove(0);
							vehicleIndex = getIndexOfVehicleName(dbTrack.getVehicleTypes(), vehicleType);
						}
						if (vehicleIndex == -1) {
							vehicleIndex = 0;
						}

						// remote car
						CarFactoryRemoteAI cf = new CarFactoryRemoteAI(new ServerFileSystem(context), dbTrack.getScale());
						RaceCarRemoteAI carRemote = cf.getCarByID(dbTrack.getVehicleTypes(), vehicleIndex, RaceDb.convertVehicleToCarAttributes(vehicle));
						carRemote.setAgentUUID(agentUUID);
						UserDb user = conn.getUserById(entry.getUserId());
						// Users who are not found are shown as "Player N", using this entry's car
						// number.
						carRemote.setUser(user == null ? "Player " + i : user.getName());
						raceCar = carRemote;
					} else {
						// local car
						raceCar = RaceDb.buildRaceCar(context, vehicle, queue.getTrackObj().getScale());
						// Each strategy id stored on the vehicle is mapped to its enum by getById.
						raceCar.getAI().setCheckpointAI(CheckpointAI.getById(vehicle.getCheckpointAi()));
						raceCar.getAI().setOfftrackAI(OffTrackAI.getById(vehicle.getOfftrackAi()));
						raceCar.getAI().setOpponentAI(OpponentInProximityAI.getById(vehicle.getOpponentAi()));
						raceCar.getAI().setStartAI(RaceStartAI.getById(vehicle.getRacestartAi()));
						UserDb user = conn.getUserById(entry.getUserId());
						raceCar.setUser(user == null ? "Player " + i : user.getName());
					}

					raceCarList.add(raceCar);

					// Settings line: car name, then the checkpoint, off-track, opponent and
					// race-start AI ids, then the player name, all separated by colons.
					StringBuilder builder = new StringBuilder();

					// car name
					builder.append(raceCar.getAttributes().getName()).append(":");

					// checkpoint AI
					builder.append(vehicle.getCheckpointAi()).append(":");

					// off track AI
					builder.append(vehicle.getOfftrackAi()).append(":");

					// opponent AI
					builder.append(vehicle.getOpponentAi()).append(":");

					// race start AI
					builder.append(vehicle.getRacestartAi()).append(":");

					// player name:
					// user can be null here
					UserDb user = conn.getUserById(entry.getUserId());
					if (user == null) {
						user = new UserDb("Player " + i);
					}
					builder.append(user.getName());

					settings = builder.toString();
				} else {
					// car NOT selected...

					// give the AI car the next randomly ordered vehicle type
					int vehicleIndex = -1;
					// Each AI entry uses up one leftover type, so AI cars get distinct types while
					// leftover types remain.
					String vehicleType = availableVehicleTypes.remove(0);

					// find the index of this vehicle type
					vehicleIndex = getIndexOfVehicleName(dbTrack.getVehicleTypes(), vehicleType);
					if (vehicleIndex == -1) {
						vehicleIndex = 0;
					}

					// build the car for the chosen vehicle index
					CarFactory cf = new CarFactory(new ServerFileSystem(context), dbTrack.getScale());
					RaceCar car = cf.getCarByID(dbTrack.getVehicleTypes(), vehicleIndex);
					// AI cars carry the fixed user name "ai", and their settings line uses fixed
					// default strategies.
					car.setUser("ai");
					raceCarList.add(car);

					StringBuilder builder = new StringBuilder();

					// car name
					builder.append(car.getAttributes().getName()).append(":");

					// checkpoint AI
					builder.append(CheckpointAI.UNDERCOMPENSATE.getId()).append(":");

					// off track AI
					builder.append(OffTrackAI.STOP_AND_REALIGN.getId()).append(":");

					// opponent AI
					builder.append(OpponentInProximityAI.MOVE_ALONGSIDE.getId()).append(":");

					// race start AI
					builder.append(RaceStartAI.FAST_START.getId()).append(":");

					// player name
					builder.append("ai");

					settings = builder.toString();
				}

				// Settings files exist only when tempDir was created, that is, off Bluemix.
				if (!options.getBluemixHosted()) {
					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(new File(tempDir, prefix + "_settings.txt"));
						IOUtils.write(settings, fos);
					} finally {
						IOUtils.closeQuietly(fos);
					}
				}
				i++;
			}

			// change race status
			race.setStatus(RaceStatus.IN_PROGRESS);
			// The IN_PROGRESS status is saved before the race thread starts.
			conn.updateRaceInDB(race);
			// Publishes this race's cars through a static field on GetActiveRaceData; each
			// in-process race overwrites it.
			GetActiveRaceData.runningCars = raceCarList.toArray(new RaceCar[raceCarList.size()]);

			String dirPath = null;
			String libPath = null;
			if (!options.getBluemixHosted()) {
				dirPath = tempDir.getAbsolutePath();
				libPath = ServerFileSystem.LIB_DIR.getAbsolutePath();
			}

			int raceId = race.getId();
			// Lap and obstacle counts are fixed; the standalone path passes the same 3 and 6 on
			// its command line.
			int laps = 3;
			int obstacles = 6;

			final RaceProcessOnServer raceThread = new RaceProcessOnServer(raceId, dirPath, libPath, raceCarList, trackId, laps, obstacles, options);
			raceThread.start();
			inProcessRaceThread = raceThread;

			// The connection is not held while the race runs; a new one is opened to store
			// results.
			conn.close();

			long time = 0;
			// Ends when the race thread reports completion or the elapsed sleep time passes the
			// limit. An interrupt also exits, but without storing any results.
			while (true) {
				try {
					Thread.sleep(SLEEP_TIME);
					time += SLEEP_TIME;
				} catch (InterruptedException e) {
					break;
				}

				// store the results once the race is complete or has run out of time
				if (raceThread.isRaceComplete() || time > MAX_TIME_IN_MSECS) {
					// The results connection is closed in this finally block whether or not
					// storing succeeds, and any close error is ignored.
					try {
						conn = UbiDBFactory.getInstance().getConnection();

						Race resultRace = raceThread.getResultRace();
						byte[] raceData = resultRace.getRaceData();
						race.setRaceData(raceData);

						// Maps entries to raceCarList by position car-1. This assumes the entries
						// set iterates in the same order as when the cars were built.
						int car = 1;
						for (RaceEntryDb e : entries) {
							RaceCar rc = raceCarList.get(car - 1);
							e.setPlace(rc.getPlace());
							// The race time is narrowed to int before it is saved on the entry.
							e.setRaceTime((int) raceThread.getResultRace().getRaceTime(rc));
							conn.updateRaceEntryInDB(e);

							// dont create logs for ai cars
							if (e.getVehicleId() >= 0) {
								// Log type 3 marks in-process completions; the standalone path
								// writes type 2.
								LogEntryDb le = new LogEntryDb();
								le.setText("Race Completed - raceId: " + race.getId() + " userId: " + e.getUserId() + " track" + e.getTrackId() + " place: " + e.getPlace() + " " + e.getRaceTime());
								le.setType(3);
								conn.createLogEntry(le);
							}

							car++;
						}

						// cleanup
						conn.removeXOldRaceDataFromDBServer();
					} finally {
						if (conn != null) {
							try {
								conn.close();
							} catch (Throwable t) {

							}
						}
					}
					break;
				}
			}

			// Reached after completion, timeout or interrupt. After an interrupt no race data was
			// set on the race before this save.
			conn = UbiDBFactory.getInstance().getConnection();
			race.setStatus(RaceStatus.FINISHED);
			conn.updateRaceInDBWithRaceData(race); // save race in the database

			/*
			 * Removes the race and releases its resources after 90 seconds.
			 * This thread runs independently of the queue.
			 */
			Thread endRace = new Thread() {
				@Override
				public void run() {
					try {
						// An interrupt only cuts the 90-second wait short; removal and disposal
						// still happen.
						Thread.sleep(90000); // wait 90 seconds before
						// finishing the race.
					} catch (InterruptedException e) {
					}
					// Reads the field rather than the local raceThread. A later race started
					// through this same runner would have replaced it.
					RaceScheduler.getInstance().removeRace(race);
					inProcessRaceThread.disposeRaceResources();
				}
			};

			endRace.start();

		} catch (Exception ex) {
			// Errors are logged and swallowed. An exception before the FINISHED update also skips
			// the cleanup thread.
			ex.printStackTrace();
			System.err.println(ex.getMessage());
		} finally {
			// conn may already be closed by an earlier call; errors from closing it again are
			// ignored.
			if (conn != null) {
				try {
					conn.close();
				} catch (Throwable t) {
				}
			}
		}
	}

	/**
	 * Prepares files in a temp directory for a child JVM running RaceProcess and launches it. It
	 * then waits for a "done" marker file and reads race_data and the car_N_result.txt files back
	 * into the database.
	 */
	public void runInStandaloneProcess(CodeRallyOptions options) {
		final RaceDb race = queue.getRace();
		ServletContext context = queue.getContext();
		Track track = queue.getTrackObj();
		RaceScheduler scheduler = queue.getScheduler();

		final long MAX_TIME_IN_MSECS = Integer.parseInt(ConfigFactory.getInstance().getConfig()
				.getAttribute("MAX_RACE_TIME_IN_MINUTES"))
				* 60 * 1000;

		UbiDBConnection conn = null;

		// remove this queue so that no one can join it.
		scheduler.removeQueue(race.getTrackId());

		// The queue is removed before the try block, so it is gone even if the setup below fails.
		try {
			// The temp directory is always created here, even on Bluemix, because the child
			// process reads all its inputs from it.
			File tempDir = new File(System.getProperty("user.home") + "/user/.coderally/temp/" + System.nanoTime());
			tempDir.mkdirs();

			ObjectMapper mapper = new ObjectMapper();

			conn = UbiDBFactory.getInstance().getConnection();
			Set<RaceEntryDb> entries = conn.getRaceEntries(race.getId());

			List<String> availableVehicleTypes = getAvailableVehicleTypes(track.getVehicleTypes(), entries, conn);

			// write each car's attributes and settings to car_N files in the temp directory
			int i = 1;
			for (RaceEntryDb entry : entries) {
				String prefix = "car_" + i;
				String settings;

				if (entry.getVehicleId() > -1) {
					// car selected:
					VehicleDb vehicle = conn.getVehicleById(entry.getVehicleId());
					RaceCar car = RaceDb.buildRaceCar(context, vehicle, queue.getTrackObj().getScale());
					File attributesFile = new File(tempDir, prefix + "_attributes.json");
					attributesFile.createNewFile();
					// The attributes are written as JSON for the child process to load as
					// car_N_attributes.json.
					mapper.writeValue(attributesFile, car.getAttributes());

					// also, write AI source to temp directory
					if (vehicle.getAiSource() != null) {
						FileOutputStream fos = null;
						try {
							// fileInDirectory rejects an AI file name whose path resolves outside
							// tempDir.
							fos = new FileOutputStream(fileInDirectory(tempDir, prefix + "_source" + vehicle.getAiFileName()));
							IOUtils.write(vehicle.getAiSource(), fos);
						} finally {
							IOUtils.closeQuietly(fos);
						}
					}

					StringBuilder builder = new StringBuilder();

					// car name
					builder.append(car.getAttributes().getName()).append(":");

					// checkpoint ai
					builder.append(vehicle.getCheckpointAi()).append(":");

					// off track ai
					builder.append(vehicle.getOfftrackAi()).append(":");

					// opponent ai
					builder.append(vehicle.getOpponentAi()).append(":");

					// race start ai
					builder.append(vehicle.getRacestartAi()).append(":");

					// player name
					// user can be null here
					UserDb user = conn.getUserById(entry.getUserId());
					if (user == null) {
						user = new UserDb("Player " + i);
					}
					builder.append(user.getName());

					settings = builder.toString();
				} else {
					// car NOT selected...

					// give the AI car the next randomly ordered vehicle type
					Track dbTrack = SafeTrackList.getTrack(race.getTrackId());
					// Same type selection as the in-process path, except the track is looked up
					// again for each AI entry.
					int vehicleIndex = -1;
					String vehicleType = availableVehicleTypes.remove(0);

					// find the index of this vehicle type
					vehicleIndex = getIndexOfVehicleName(dbTrack.getVehicleTypes(), vehicleType);
					if (vehicleIndex == -1) {
						vehicleIndex = 0;
					}

					// build the car for the chosen vehicle index
					CarFactory cf = new CarFactory(new ServerFileSystem(context), dbTrack.getScale());
					RaceCar car = cf.getCarByID(dbTrack.getVehicleTypes(), vehicleIndex);

					File attributesFile = new File(tempDir, prefix + "_attributes.json");
					attributesFile.createNewFile();
					mapper.writeValue(attributesFile, car.getAttributes());

					StringBuilder builder = new StringBuilder();

					// car name
					builder.append(car.getAttributes().getName()).append(":");

					// checkpoint AI
					builder.append(CheckpointAI.UNDERCOMPENSATE.getId()).append(":");

					// off track AI
					builder.append(OffTrackAI.STOP_AND_REALIGN.getId()).append(":");

					// opponent AI
					builder.append(OpponentInProximityAI.MOVE_ALONGSIDE.getId()).append(":");

					// race start AI
					builder.append(RaceStartAI.FAST_START.getId()).append(":");

					// player name
					builder.append("ai");

					settings = builder.toString();
				}

				// Unlike the in-process path, a settings file is written for every car regardless
				// of hosting.
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(new File(tempDir, prefix + "_settings.txt"));
					IOUtils.write(settings, fos);
				} finally {
					IOUtils.closeQuietly(fos);
				}

				i++;
			}

			// change race status
			race.setStatus(RaceStatus.IN_PROGRESS);
			conn.updateRaceInDB(race);

			// write code rally options to disk
			FileOutputStream fos = null;
			try {
				// Jackson serialises the options bean to JSON for the child process.
				String optionsStr = mapper.writeValueAsString(options);
				fos = new FileOutputStream(new File(tempDir, "code_rally_options.txt"));
				IOUtils.write(optionsStr.getBytes(), fos);
			} finally {
				IOUtils.closeQuietly(fos);
			}

			// launch the race in a separate JVM using the server's library classpath
			ProcessBuilder processBuilder = new ProcessBuilder();
			ArrayList<String> commands = new ArrayList<String>();
			// On Windows the child is started with javaw, and classpath entries are joined with
			// ";" instead of ":".
			boolean windows = System.getProperty("os.name").toLowerCase().contains("win");
			if (windows) {
				commands.add("javaw");
			} else {
				commands.add("java");
			}
			// The child JVM's heap is capped at 512 MB.
			commands.add("-Xmx512m");
			commands.add("-cp");
			StringBuilder cp = new StringBuilder();

			String[] classpath = new ServerFileSystem(context).getLibraryPaths();
			for (int j = 0; j < classpath.length; j++) {
				cp.append(classpath[j]);
				if (j < classpath.length - 1) {
					if (windows) {
						cp.append(";");
					} else {
						cp.append(":");
					}
				}
			}

			commands.add(cp.toString());
			// Arguments after the main class are: temp directory, library directory, track id,
			// laps and obstacles.
			commands.add(RaceProcess.class.getName());
			commands.add(tempDir.getAbsolutePath());
			commands.add(ServerFileSystem.LIB_DIR.getAbsolutePath());
			commands.add(String.valueOf(race.getTrackId()));
			commands.add(String.valueOf(3)); // laps
			commands.add(String.valueOf(6)); // obstacles
			// The child's stdout and stderr go to log files in the temp directory, so its output
			// does not block on a full pipe.
			processBuilder.redirectOutput(new File(tempDir, "stdout.log"));
			processBuilder.redirectError(new File(tempDir, "stderr.log"));
			processBuilder.command(commands);
			// The Process handle is not kept; completion is detected only through the marker file.
			processBuilder.start();

			// program is done with the database for a while
			conn.close();

			boolean success = false;
			long time = 0;
			// The timeout is checked before the marker on each pass. On timeout the loop leaves
			// without touching the child process or setting race data.
			while (true) {
				try {
					Thread.sleep(SLEEP_TIME);
					time += SLEEP_TIME;
				} catch (InterruptedException e) {
					break;
				}

				if (time > MAX_TIME_IN_MSECS) {
					break;
				}

				System.out.println("[" + race.getId() + "] Waiting for standalone race process to complete.");
				// The child must create "done" only after race_data and every result file are
				// complete, because they are read as soon as the marker exists.
				File doneMarker = new File(tempDir, "done");
				if (doneMarker.exists()) {
					FileInputStream fis = null;
					byte[] raceData;
					try {
						fis = new FileInputStream(new File(tempDir, "race_data"));
						raceData = IOUtils.toByteArray(fis);
					} finally {
						IOUtils.closeQuietly(fis);
					}
					race.setRaceData(raceData);

					conn = UbiDBFactory.getInstance().getConnection();

					int car = 1;
					for (RaceEntryDb e : entries) {
						String[] result;
						try {
							// Each result file holds "place:time"; for example, "2:95000" sets
							// place 2 and race time 95000.
							fis = new FileInputStream(new File(tempDir, "car_" + car + "_result.txt"));
							result = IOUtils.toString(fis).split(":");
						} finally {
							IOUtils.closeQuietly(fis);
						}

						e.setPlace(Integer.parseInt(result[0]));
						e.setRaceTime(Integer.parseInt(result[1]));
						conn.updateRaceEntryInDB(e);

						// dont write logs for AI!!
						if (e.getVehicleId() >= 0) {
							LogEntryDb le = new LogEntryDb();
							le.setText("Race Completed - raceId: " + race.getId() + " userId: " + e.getUserId() + " track" + e.getTrackId() + " place: "
									+ e.getPlace() + " " + e.getRaceTime());
							// Log type 2 marks standalone completions.
							le.setType(2);
							conn.createLogEntry(le);
						}
						car++;
					}

					// cleanup
					conn.removeXOldRaceDataFromDBServer();
					success = true;
					try {
						conn.close();
					} catch (Throwable t) {
					}
					break;
				}
			}

			// Runs after success, timeout or interrupt, so a race that timed out is still saved as
			// FINISHED.
			conn = UbiDBFactory.getInstance().getConnection();
			race.setStatus(RaceStatus.FINISHED);
			conn.updateRaceInDBWithRaceData(race); // save race in the database
		} catch (Exception ex) {
			ex.printStackTrace();
			System.err.println(ex.getMessage());
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (Throwable t) {
				}
			}
		}

	}

	/**
	 * Returns null until runInProcess has started its race thread, and always returns null for
	 * standalone runs.
	 */
	public RaceProcessOnServer getInProcessRaceThread() {
		return inProcessRaceThread;
	}

	/**
	 * Compares canonical paths against the base path plus a separator. "Bot.java" passes, while
	 * "../Bot.java" resolves outside and throws IOException. The separator stops a sibling such as
	 * "temp12x" from passing as a prefix of "temp12".
	 */
	private static File fileInDirectory(File baseDir, String name) throws IOException {
		File file = new File(baseDir, name);
		String basePath = baseDir.getCanonicalPath() + File.separator;
		if (!file.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Invalid file name: " + name);
		}
		return file;
	}
}
