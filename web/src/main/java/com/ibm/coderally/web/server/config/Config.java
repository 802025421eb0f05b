package com.ibm.coderally.web.server.config;

import java.util.Properties;

/**
 * The server's settings: coderally.properties, where a system property of the same name wins.
 */
public class Config {

	private final Properties properties;

	Config(Properties properties) {
		this.properties = properties;
	}

	/** Null for a setting that has no value. */
	public String getAttribute(String name) {
		return System.getProperty(name, properties.getProperty(name));
	}
}
