package com.ibm.coderally.graphics;

import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Images shared by every race in this JVM, by key, so each is loaded and scaled once.
 */
public class BufferedImageSingleton {

    private static final BufferedImageSingleton INSTANCE = new BufferedImageSingleton();

    private final Map<String, BufferedImage> images = new ConcurrentHashMap<String, BufferedImage>();

    private BufferedImageSingleton() {
    }

    public static BufferedImageSingleton getInstance() {
        return INSTANCE;
    }

    /** Null if no image was put under the key. */
    public BufferedImage getImage(String key) {
        return images.get(key);
    }

    public void putImage(String key, BufferedImage image) {
        images.put(key, image);
    }
}
