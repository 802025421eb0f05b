/*
 * Loads /coderally.properties from the class path once, while the class initialises, and hands
 * every caller the same Config built from it.
 */
package com.ibm.coderally.web.server.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Reads the settings file shipped with the web app once.
 */
public class ConfigFactory {

	private static final ConfigFactory instance = new ConfigFactory();

	private final Config config;

	private ConfigFactory() {
		Properties properties = new Properties();
		try (InputStream in = ConfigFactory.class.getResourceAsStream("/coderally.properties")) {
			properties.load(in);
		} catch (IOException e) {
			// A read failure surfaces as an unchecked exception, which makes the class's
			// initialisation fail.
			throw new UncheckedIOException(e);
		}
		config = new Config(properties);
	}

	public static ConfigFactory getInstance() {
		return instance;
	}

	public Config getConfig() {
		return config;
	}
}
