package com.ibm.coderally.web.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

/**
 * Runs a main class in a new JVM on the test class path, with VCAP_SERVICES set to the given
 * value (or unset for null), so that only that JVM sees the bound services.
 */
public class VcapChild {

	/** What the child printed on standard output; it must exit with 0. */
	public static String run(String vcapServices, Class<?> main, String... args) throws Exception {
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator
				+ "java", "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
				main.getName());
		builder.command().addAll(java.util.Arrays.asList(args));
		builder.environment().remove("VCAP_SERVICES");
		if (vcapServices != null) {
			builder.environment().put("VCAP_SERVICES", vcapServices);
		}
		Process child = builder.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		String out = new String(child.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, child.waitFor(), out);
		return out;
	}

	public static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
