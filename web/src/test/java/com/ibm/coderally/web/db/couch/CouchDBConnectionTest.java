/*
 * Checks that what one JVM writes to the Cloudant-style store is read back by a fresh JVM. The
 * test starts an in-memory pouchdb-server on a free port in a temporary folder and waits until it
 * accepts an admin. It then runs this class's main twice in child JVMs, with VCAP_SERVICES naming
 * that server. The "write" child stores a user, race, entry and setting and waits until the last
 * one has reached the database. The "read" child must print the same description plus a second
 * user whose id continues after the stored one. The server is killed and its folder removed even
 * when an assertion fails.
 */
package com.ibm.coderally.web.db.couch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.coderally.web.db.VcapChild;
import com.ibm.coderally.web.db.shared.RaceDb;
import com.ibm.coderally.web.db.shared.RaceEntryDb;
import com.ibm.coderally.web.db.shared.SafeTrackList;
import com.ibm.coderally.web.db.shared.UbiDBConnection;
import com.ibm.coderally.web.db.shared.UbiDBFactory;
import com.ibm.coderally.web.db.shared.UserDb;
import com.ibm.coderally.web.model.RaceStatus;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/**
 * The Cloudant store on pouchdb-server (installed by .ci/run): what one JVM writes through
 * UbiDBFactory, a second JVM reads back after CouchCache has loaded the database anew.
 */
public class CouchDBConnectionTest {

	/**
	 * Best time 65432 ms is 65.432 s, shown as 1:05.432.
	 */
	private static final String EXPECTED = "CouchDBConnection user 1 race 1 FINISHED [1, 2, 3] best 1:05.432 rank 1 1 setting yes";

	@Test
	public void storeOutlivesTheServerJvm() throws Exception {
		// The system property pouchdb.server overrides the default location under HOME.
		Path server = Paths.get(System.getProperty("pouchdb.server",
				System.getenv("HOME") + "/.cache/pouchdb-server/node_modules/.bin/pouchdb-server"));
		assertTrue(Files.isExecutable(server), server + " is missing: .ci/run installs it");
		Path dir = Files.createTempDirectory("pouchdb");
		int port = VcapChild.freePort();
		// With --in-memory the data lasts only as long as this process, so both children must run
		// before destroy; the server's output goes to out.txt in the temporary folder.
		Process pouch = new ProcessBuilder(server.toString(), "--in-memory", "--port", Integer.toString(port)).directory(dir.toFile())
				.redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
		try {
			String url = "http://127.0.0.1:" + port;
			// A PUT of the JSON string "p" to _config/admins/u makes u an admin with password p;
			// this retries every 100 ms for up to 300 tries (about 30 s), failing early if the
			// process has exited.
			for (int i = 0; request("PUT", url + "/_config/admins/u", "\"p\"") != 200; i++) {
				assertTrue(i < 300 && pouch.isAlive(), "pouchdb-server did not start");
				Thread.sleep(100);
			}
			String vcap = "{\"cloudantNoSQLDB\":[{\"credentials\":{\"host\":\"local.cloudant.com\",\"url\":\"" + url
					+ "\",\"username\":\"u\",\"password\":\"p\"}}]}";
			// The read child must run after the write child, because it finds the user by name and
			// takes its first race.
			assertEquals(EXPECTED, VcapChild.run(vcap, CouchDBConnectionTest.class, "write", url).trim());
			assertEquals(EXPECTED + " next user 2", VcapChild.run(vcap, CouchDBConnectionTest.class, "read", url).trim());
		} finally {
			pouch.destroy();
			// Waiting for the process to end before deleting keeps it from still writing out.txt.
			pouch.waitFor();
			// Only the folder's top-level files are deleted; Files.delete throws if anything else
			// is left.
			for (File file : dir.toFile().listFiles()) {
				file.delete();
			}
			Files.delete(dir);
		}
	}

	/** The status of a GET as admin u, or of a PUT of the body as nobody; -1 while nothing answers. */
	private static int request(String method, String url, String body) {
		try {
			HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
			http.setRequestMethod(method);
			// A null body means a GET with Basic credentials u:p; otherwise the body is written
			// with no credentials.
			if (body == null) {
				http.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("u:p".getBytes()));
			} else {
				http.setDoOutput(true);
				try (OutputStream out = http.getOutputStream()) {
					out.write(body.getBytes());
				}
			}
			// Non-2xx codes are returned as they are, not thrown.
			return http.getResponseCode();
		} catch (Exception e) {
			// A refused or failed connection gives -1, so callers keep polling.
			return -1;
		}
	}

	/** In the child JVM: "write" stores a user's finished race, "read" only reads; both describe it. */
	public static void main(String[] args) throws Exception {
		// The factory picks the store from this child's VCAP_SERVICES.
		UbiDBConnection db = UbiDBFactory.getInstance().getConnection();
		if (args[0].equals("write")) {
			UserDb user = new UserDb("ann");
			db.createUser(user);
			RaceDb race = new RaceDb(SafeTrackList.getTrack(1));
			db.createRace(race);
			RaceEntryDb entry = new RaceEntryDb(1, -1, race.getId(), user.getId());
			db.createRaceEntry(entry);
			entry.setPlace(1);
			// 65432 ms is the best time EXPECTED shows as 1:05.432.
			entry.setRaceTime(65432);
			db.updateRaceEntryInDB(entry);
			race.setStatus(RaceStatus.FINISHED);
			race.setRaceData(new byte[] { 1, 2, 3 });
			db.updateRaceInDBWithRaceData(race);
			db.setBSEValue("written", "yes");
			// CouchCache writes behind: the last value reaching the database follows all others.
			while (request("GET", args[1] + "/my_database/BSE-written", null) != 200) {
				Thread.sleep(100);
			}
		}
		UserDb user = db.getUserByName("ann");
		// The user has one race, so the first in the iteration is the one written.
		RaceDb race = db.getRaceByIdWithRaceData(db.getRaces(user.getId()).iterator().next().getId());
		String text = db.getClass().getSimpleName() + " user " + user.getId() + " race " + race.getId() + " " + race.getStatus()
				+ " " + Arrays.toString(race.getRaceData()) + " best " + db.getUserStats("ann").get(0).getBestTime() + " rank "
				+ db.getRankOfUser("ann", "fastestTime", 1) + " " + db.getRankOfUser("ann", "mostWins", 2) + " setting " + db.getBSEValueFromName("written");
		// Only the read child creates bob; EXPECTED then needs id 2, so ids continue after the
		// stored user.
		if (args[0].equals("read")) {
			UserDb next = new UserDb("bob");
			db.createUser(next);
			text += " next user " + next.getId();
		}
		// Standard output is what VcapChild.run returns to the test.
		System.out.println(text);
	}
}
