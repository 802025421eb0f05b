/*
 * Tests the PostgreSQL connector against a cluster made on the spot. The test takes the last
 * PostgreSQL installation folder in sort order. It runs initdb with superuser u, password p and
 * scram-sha-256 auth, and starts the server on a free port on 127.0.0.1. Three child JVMs then run
 * main: with a postgresql-9.1 service bound, without VCAP_SERVICES, and with only a Cloudant
 * service. Only the first may get a valid connection, and its output must not show the password.
 * When run as root, every command goes through runuser as postgres.
 */
package com.ibm.coderally.web.db.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.coderally.web.db.VcapChild;

import java.io.File;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The connector on a PostgreSQL cluster of Debian's package, made and started here on a free port
 * (as user postgres when run as root, since PostgreSQL refuses root).
 */
public class PostGresBluemixDatabaseTest {

	private static final boolean ROOT = "root".equals(System.getProperty("user.name"));

	@Test
	public void connectsToTheBoundServiceOnly() throws Exception {
		File[] versions = new File("/usr/lib/postgresql").listFiles();
		assertTrue(versions != null && versions.length > 0, "PostgreSQL is missing: .ci/run installs it");
		// Paths sort by name, so of 13 and 15 the last is 15.
		Arrays.sort(versions);
		String bin = versions[versions.length - 1] + "/bin/";
		Path dir = Files.createTempDirectory("pg");
		if (ROOT) {
			// The postgres user must own the folder to write the cluster, log and socket there.
			Files.setOwner(dir, FileSystems.getDefault().getUserPrincipalLookupService().lookupPrincipalByName("postgres"));
		}
		// initdb reads the superuser's password from this file.
		Files.writeString(dir.resolve("pw"), "p");
		int port = VcapChild.freePort();
		run(bin + "initdb", "-D", dir + "/data", "-U", "u", "--pwfile=" + dir + "/pw", "--auth=scram-sha-256");
		// -w waits until the server accepts connections; the -o options set the port, put the
		// socket in the temporary folder and listen only on 127.0.0.1.
		run(bin + "pg_ctl", "-D", dir + "/data", "-l", dir + "/log", "-w", "-o",
				"-p " + port + " -k " + dir + " -c listen_addresses=127.0.0.1", "start");
		try {
			String vcap = "{\"postgresql-9.1\":[{\"credentials\":{\"host\":\"127.0.0.1\",\"port\":" + port
					+ ",\"name\":\"postgres\",\"username\":\"u\",\"password\":\"p\"}}]}";
			String out = VcapChild.run(vcap, PostGresBluemixDatabaseTest.class);
			assertTrue(out.contains("PG Time: ") && out.trim().endsWith("connection true"), out);
			// The connector's output must not echo the service credentials.
			assertFalse(out.contains("\"password\":\"p\""), out);
			assertTrue(VcapChild.run(null, PostGresBluemixDatabaseTest.class).trim().endsWith("connection false"));
			assertTrue(VcapChild.run("{\"cloudantNoSQLDB\":[]}", PostGresBluemixDatabaseTest.class).trim().endsWith("connection false"));
		} finally {
			// Immediate mode stops without waiting for clients; the folder is removed even after a
			// failed assertion.
			run(bin + "pg_ctl", "-D", dir + "/data", "-m", "immediate", "-w", "stop");
			// Runs through run, so as postgres under root, since postgres owns the files.
			run("rm", "-rf", dir.toString());
		}
	}

	private static void run(String... command) throws Exception {
		List<String> line = new ArrayList<String>(Arrays.asList(command));
		if (ROOT) {
			// runuser -u postgres -- prefixes the command when root.
			line.addAll(0, Arrays.asList("runuser", "-u", "postgres", "--"));
		}
		Process process = new ProcessBuilder(line).redirectOutput(Redirect.DISCARD).redirectError(Redirect.INHERIT).start();
		// A non-zero exit fails the test with the full command line.
		assertEquals(0, process.waitFor(), String.join(" ", line));
	}

	/** In the child JVM: whether the connector gave a working connection. */
	public static void main(String[] args) throws Exception {
		Connection connection = new PostGresBluemixDatabase().getConnection();
		// isValid waits up to 5 seconds; a null connection prints false.
		System.out.println("connection " + (connection != null && connection.isValid(5)));
	}
}
