package com.ibm.coderally.track.surface.types;

import com.ibm.coderally.entity.obstacle.Obstacle;
import com.ibm.coderally.geo.Dimension;
import com.ibm.coderally.track.surface.Surface;

import java.awt.image.BufferedImage;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Factory for Obstacle surfaces. See {@link Surface}.
 * 
 * @see Surface
 * 
 */
public class ObstacleSurfaceFactory {
    public static final String copyrightStatement = "[Restricted Materials of Contoso] - Use restricted, please refer to the \"SOURCE\nCOMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\nconditions in the Contoso International License Agreement for non warranted Contoso\nsoftware (ILA).\n\nCode Rally\n\n\u00a9 Copyright Contoso Ltd 2012.\n\nU.S. Government Users Restricted Rights:  Use, duplication or disclosurerestricted by GSA ADP Schedule Contract with Contoso Ltd.\nFrom the ILA for non warranted Contoso software:\n\nSOURCE COMPONENTS AND SAMPLE MATERIALS\n\nThe Program may include some components in source code form (\"Source\nComponents\") and other materials identified as Sample Materials. Licensee\nmay copy and modify Source Components and Sample Materials for internal use\nonly provided such use is within the limits of the license rights under this\nAgreement, provided however that Licensee may not alter or delete any\ncopyright information or notices contained in the Source Components or Sample\nMaterials. Contoso provides the Source Components and Sample Materials without\nobligation of support and \"AS IS\", WITH NO WARRANTY OF ANY KIND, EITHER\nEXPRESS OR IMPLIED, INCLUDING THE WARRANTY OF TITLE, NON-INFRINGEMENT OR\nNON-INTERFERENCE AND THE IMPLIED WARRANTIES AND CONDITIONS OF MERCHANTABILITY\nAND FITNESS FOR A PARTICULAR PURPOSE.\n\nPROHIBITED USES\n\nLicensee may not use or authorize others to use the Program or any part of\nthe Program, alone or in combination with other products, in support of any\nof the following High Risk Activities: design, construction, control, or\nmaintenance of nuclear facilities, mass transit systems, air traffic control\nsystems, weapons systems, or aircraft navigation or communications, or any\nother activity where program failure could give rise to a material threat of\ndeath or serious personal injury.\n";

    /**
     * Created on the first getInstance call. The factory keeps no state of its own, so any
     * instance behaves the same.
     */
    private static ObstacleSurfaceFactory _instance;

    /**
     * Create an instance
     * 
     */
    private ObstacleSurfaceFactory() {
        // Nothing to do
    }

    /**
     * Get an instance
     * 
     * @return an instance
     */
    public static ObstacleSurfaceFactory getInstance() {
        if (_instance == null) {
            _instance = new ObstacleSurfaceFactory();
        }
        return _instance;
    }

    /**
     * Create a new surface of the specified class
     * 
     * @param obstacleSurfaceClass
     *            the fully qualified class name of the surface
     * @param obstacle
     *            the obstacle to create the surface for
     * @param trackSize
     *            the track size
     * @return a new surface of the given class
     */
    public Surface createSurface(String obstacleSurfaceClass, Obstacle obstacle, Dimension trackSize) {
        Surface obstacleSurface = null;

        // The image spans the whole track, so obstacle pixels sit at track coordinates. A new
        // TYPE_INT_ARGB image starts all zero, fully transparent, and only the obstacle area is
        // made opaque. An 800 x 600 track costs 480,000 ints, about 1.9 MB, on every call.
        BufferedImage srcImg = new BufferedImage(trackSize.getWidth(), trackSize.getHeight(),
                BufferedImage.TYPE_INT_ARGB);

        // Filled before the surface is built, so the image is complete whenever the constructor
        // reads it.
        setPixels(srcImg, obstacle);

        Class<?> surfaceClass;
        try {
            // Needs a fully qualified class name. Loading the class also runs its static
            // initialisers.
            surfaceClass = Class.forName(obstacleSurfaceClass);

            // Only a public constructor taking exactly BufferedImage matches. A constructor taking
            // Image, like TrackSurface's first one, is not found.
            Constructor<?> ct = surfaceClass.getConstructor(BufferedImage.class);

            // A class that loads but is not a Surface fails this cast with ClassCastException, and
            // no catch below handles that.
            // The image spans the track, so the surface keeps offsets of 0.
            obstacleSurface = (Surface) ct.newInstance(new Object[] { srcImg });
        } catch (ClassNotFoundException e) {
            // Every reflective failure becomes an IllegalStateException naming the class, so
            // callers handle one unchecked type.
            throw new IllegalStateException("Class " + obstacleSurfaceClass + " does not exist.");
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Unable to access " + obstacleSurfaceClass + ".");
        } catch (InstantiationException e) {
            throw new IllegalStateException("Unable to instantiate " + obstacleSurfaceClass + ".");
        } catch (SecurityException e) {
            throw new IllegalStateException("Security violation accessing " + obstacleSurfaceClass + ".");
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException("Class " + obstacleSurfaceClass
                    + " does not have appropriate constructor.");
        } catch (IllegalArgumentException e) {
            throw new IllegalStateException("Class " + obstacleSurfaceClass
                    + " does not have appropriate constructor parameters.");
        } catch (InvocationTargetException e) {
            // Raised when the surface constructor itself throws.
            throw new IllegalStateException("Unable to invocate " + obstacleSurfaceClass);
        }

        // Never null here, because every failure path above throws.
        return obstacleSurface;
    }

    /**
     * Set obstacle pixels in the image
     * 
     * @param srcImg
     *            the source image
     * @param obstacle
     *            the obstacle
     */
    private void setPixels(BufferedImage srcImg, Obstacle obstacle) {
        // Fill the obstacle area with opaque white, clipped to the image bounds
        int[] pixels = new int[obstacle.getSize().getWidth() * obstacle.getSize().getHeight()];
        // The array covers the full obstacle even when the write below is clipped.
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xFFFFFFFF;
        }

        // Width and height are clipped at the right and bottom image edges. The scan size stays
        // the full obstacle width, so each row still starts at the right array index. Example: a
        // 50-wide obstacle at x = 780 on an 800-wide track writes 20 pixels per row, stepping 50
        // through the array. Left and top are not clipped, so the area has to start at or after 0.
        // The position is the obstacle's centre.
        int x = obstacle.getPosition().getIntX() - obstacle.getSize().getWidth() / 2;
        int y = obstacle.getPosition().getIntY() - obstacle.getSize().getHeight() / 2;
        srcImg.setRGB(x, y, Math.min(
                obstacle.getSize().getWidth(), srcImg.getWidth() - x), Math.min(
                obstacle.getSize().getHeight(), srcImg.getHeight() - y), pixels, 0,
                obstacle.getSize().getWidth());
    }
}
