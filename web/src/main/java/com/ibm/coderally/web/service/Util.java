package com.ibm.coderally.web.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers shared by the services.
 */
public class Util {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	/** True where the cloud has bound services to this application. */
	public static boolean isBluemix() {
		return System.getenv("VCAP_SERVICES") != null;
	}

	/** True when the text holds only letters, digits and underscores; null and "" pass. */
	public static boolean checkInput(String input) {
		return input == null || input.matches("\\w*");
	}

	public static String toJson(Object value) {
		try {
			return MAPPER.writeValueAsString(value);
		} catch (JsonProcessingException e) {
			throw new RuntimeException(e);
		}
	}

	/** The names of the parameters that the request lacks or leaves empty. */
	public static List<String> checkParams(HttpServletRequest req, String[] names) {
		List<String> missing = new ArrayList<String>();
		for (String name : names) {
			String value = req.getParameter(name);
			if (value == null || value.isEmpty()) {
				missing.add(name);
			}
		}
		return missing;
	}
}
