package com.ibm.coderally.graphics;

import java.io.InputStream;

/**
 * Reads resources from the engine's classpath.
 */
public class LocalFileSystem implements FileSystem {

    @Override
    public InputStream getResourceAsStream(String path) {
        return LocalFileSystem.class.getResourceAsStream(path);
    }
}
