/*
 * Reads the "NAME key:(value)" text that MessageBuilder writes.
 */
package com.ibm.coderally.api.internal;

public class AgentUtils {
	
	/**
	 * The key search ignores case, but the value keeps its own case and stops at the first ")".
	 * For field "name" in "CMD Name:(Bob) x:(1)" the result is "Bob". A missing key or a missing
	 * ")" gives null.
	 */
	public static String extractField(String field, String message) {
		String lowerMessage = message.toLowerCase();
		
		String fieldStr = field.toLowerCase() + ":(";
		int start = lowerMessage.indexOf(fieldStr);
		if (start== -1) {
			return null;
		}
		
		start += fieldStr.length();
		int end = lowerMessage.indexOf(")", start);
		if (end== -1) {
			return null;
		}
		
		return message.substring(start, end);
	}
	
	/**
	 * For command "IDLE", both "IDLE" and "IDLE x:(1)" match, but "IDLEX" does not.
	 */
	public static boolean isCommand(String message, String command) {
		message = message.trim();

		if (!(message.startsWith(command + " "))
				&& !(message.startsWith(command) && message.endsWith(command))) {
            return false;
		}
		return true;
	}
}
