package com.ibm.coderally.track.surface;

/**
 * The share of a car that touches a surface.
 */
public class SurfaceContact {

    private final Surface surface;
    private final double contactPercentage;

    public SurfaceContact(Surface surface, double contactPercentage) {
        this.surface = surface;
        this.contactPercentage = contactPercentage;
    }

    public Surface getSurface() {
        return surface;
    }

    /** From 0 to 1. */
    public double getContactPercentage() {
        return contactPercentage;
    }
}
