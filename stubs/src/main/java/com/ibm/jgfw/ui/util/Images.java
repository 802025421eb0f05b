/* Stand-in for the game framework, which is not available: only what the rally skin calls. */
package com.ibm.jgfw.ui.util;

import com.ibm.jgfw.IProgress;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * Loads images from the class path (paths such as "images/car_red.png") and derives images from
 * them.
 */
public class Images {
	public static BufferedImage getImage2(String path) {
		URL url = Images.class.getClassLoader().getResource(path);
		if (url == null) throw new IllegalArgumentException("No image at " + path);
		try {
			return ImageIO.read(url);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Loads each image into an image of the given configuration; a null path leaves a null slot. */
	public static BufferedImage[] loadImages2(GraphicsConfiguration gc, String[] paths, IProgress progress) {
		BufferedImage[] images = new BufferedImage[paths.length];
		for (int i = 0; i < paths.length; i++) {
			if (paths[i] != null) images[i] = createTransparentImage(gc, getImage2(paths[i]), 255);
		}
		return images;
	}

	/** A copy of the image in the given configuration, drawn with the given alpha (0 to 255). */
	public static BufferedImage createTransparentImage(GraphicsConfiguration gc, BufferedImage image, int alpha) {
		BufferedImage copy = gc.createCompatibleImage(image.getWidth(), image.getHeight(), Transparency.TRANSLUCENT);
		Graphics2D g = copy.createGraphics();
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha / 255f));
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return copy;
	}

	/** A copy of the image in which every pixel of the key color is transparent. */
	public static Image createTransparentImage(Image image, Color key) {
		BufferedImage result = toARGB(image);
		for (int y = 0; y < result.getHeight(); y++) {
			for (int x = 0; x < result.getWidth(); x++) {
				if (result.getRGB(x, y) == key.getRGB()) result.setRGB(x, y, 0);
			}
		}
		return result;
	}

	/**
	 * The base multiplied by the overlay, both at the top left: white in the overlay keeps the base,
	 * black darkens it. The base keeps its transparency.
	 */
	public static Image createOverlayImage(Image base, Image overlay) {
		BufferedImage result = toARGB(base);
		BufferedImage over = toARGB(overlay);
		for (int y = 0; y < Math.min(result.getHeight(), over.getHeight()); y++) {
			for (int x = 0; x < Math.min(result.getWidth(), over.getWidth()); x++) {
				int b = result.getRGB(x, y), o = over.getRGB(x, y);
				int c = b & 0xff000000;
				for (int shift = 0; shift < 24; shift += 8) {
					c |= ((b >> shift & 255) * (o >> shift & 255) / 255) << shift;
				}
				result.setRGB(x, y, c);
			}
		}
		return result;
	}

	private static BufferedImage toARGB(Image image) {
		BufferedImage result = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = result.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return result;
	}
}
