package com.ibm.coderally.web.resources;

import com.ibm.coderally.graphics.FileSystem;
import com.ibm.coderally.web.server.config.ConfigFactory;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;

import javax.servlet.ServletContext;

/**
 * The engine's files as the web app reaches them: resources from the web app or its class path,
 * and the engine's jars in the folder that the ENGINE_LIB_DIR setting names.
 */
public class ServerFileSystem implements FileSystem {

	public static final File LIB_DIR = new File(ConfigFactory.getInstance().getConfig().getAttribute("ENGINE_LIB_DIR"));

	private final ServletContext context;

	public ServerFileSystem(ServletContext context) {
		this.context = context;
	}

	@Override
	public InputStream getResourceAsStream(String path) {
		InputStream in = context.getResourceAsStream(path);
		return in != null ? in : ServerFileSystem.class.getResourceAsStream(path);
	}

	/** The jars in LIB_DIR, sorted by name. */
	public File[] getLibraryFiles() {
		File[] jars = LIB_DIR.listFiles((dir, name) -> name.endsWith(".jar"));
		if (jars == null) {
			throw new IllegalStateException("No engine lib folder " + LIB_DIR + ": build engine first");
		}
		Arrays.sort(jars);
		return jars;
	}

	public String[] getLibraryPaths() {
		File[] jars = getLibraryFiles();
		String[] paths = new String[jars.length];
		for (int i = 0; i < jars.length; i++) {
			paths[i] = jars[i].getAbsolutePath();
		}
		return paths;
	}
}
