/* Stand-in for the game framework, which is not available: only what the rally skin calls. */
package com.ibm.jgfw.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads a player's classes from the player's directory. The parent is asked first, so a player
 * cannot replace the classes of the game or of its API.
 */
public class SecureClassLoader extends URLClassLoader {
	public SecureClassLoader(ClassLoader parent, String dir) throws MalformedURLException {
		super(new URL[] {new File(dir).toURI().toURL()}, parent);
	}
}
