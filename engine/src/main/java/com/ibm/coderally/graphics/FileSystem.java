package com.ibm.coderally.graphics;

import java.io.InputStream;

/**
 * Where the engine reads its resources (car bodies, lights) from.
 */
public interface FileSystem {

    /** The resource at an absolute path such as "/cars/SedanObject.json", or null if there is none. */
    InputStream getResourceAsStream(String path);
}
