package com.ibm.coderally.web.security;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;

/**
 * Checks an uploaded car AI before the server compiles and loads it: the source may not name the
 * parts of Java that reach outside the race (files, network, processes, threads, reflection,
 * class loading, native code, the JVM itself).
 */
public class SourceSanitizer {

	private static final Pattern FORBIDDEN = Pattern.compile("\\b(java\\.io|java\\.nio|java\\.net|java\\.lang\\.reflect"
			+ "|java\\.lang\\.invoke|javax?\\.management|javax\\.script|javax\\.tools|sun\\.misc|jdk\\.internal|Runtime|ProcessBuilder"
			+ "|System\\s*\\.\\s*(exit|load|loadLibrary|setProperty|setSecurityManager|getenv|setIn|setOut|setErr)"
			+ "|Thread|ThreadGroup|ClassLoader|Class\\s*\\.\\s*forName|native|SecurityManager|Unsafe)\\b");

	private final String source;

	public SourceSanitizer(String source) {
		this.source = source;
	}

	/** "" when the source may be compiled, else why it may not. */
	public String validate(ServletContext context) {
		Matcher m = FORBIDDEN.matcher(source);
		if (m.find()) {
			int line = source.substring(0, m.start()).split("\n", -1).length;
			return "Car AI not accepted: '" + m.group() + "' at line #" + line + " is not allowed in a car AI.";
		}
		return "";
	}
}
