/* Stand-in for the game framework, which is not available: only what the rally skin calls. */
package com.ibm.jgfw.util;

/** Thrown when player code runs past its time limit. */
public class TimeoutException extends Exception {
	private static final long serialVersionUID = 1L;

	public TimeoutException(String message) {
		super(message);
	}
}
