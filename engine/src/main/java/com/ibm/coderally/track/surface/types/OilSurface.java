/*
 * Defines the oil ground type as a Surface subclass that tags itself "OIL" and reports a constant
 * traction modifier of 0.5. Callers supply the image; ObstacleSurfaceFactory can do so through
 * reflection, drawing an opaque-white obstacle area on a track-sized ARGB image first.
 */
package com.ibm.coderally.track.surface.types;

import com.ibm.coderally.entity.cars.Car;
import com.ibm.coderally.track.surface.Surface;

import java.awt.image.BufferedImage;

public class OilSurface extends Surface {
    /**
     * Public compile-time constant holding the license notice text.
     */
    public static final String copyrightStatement = "[Restricted Materials of Contoso] - Use restricted, please refer to the \"SOURCE\nCOMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\nconditions in the Contoso International License Agreement for non warranted Contoso\nsoftware (ILA).\n\nCode Rally\n\n\u00a9 Copyright Contoso Ltd 2012.\n\nU.S. Government Users Restricted Rights:  Use, duplication or disclosurerestricted by GSA ADP Schedule Contract with Contoso Ltd.\nFrom the ILA for non warranted Contoso software:\n\nSOURCE COMPONENTS AND SAMPLE MATERIALS\n\nThe Program may include some components in source code form (\"Source\nComponents\") and other materials identified as Sample Materials. Licensee\nmay copy and modify Source Components and Sample Materials for internal use\nonly provided such use is within the limits of the license rights under this\nAgreement, provided however that Licensee may not alter or delete any\ncopyright information or notices contained in the Source Components or Sample\nMaterials. Contoso provides the Source Components and Sample Materials without\nobligation of support and \"AS IS\", WITH NO WARRANTY OF ANY KIND, EITHER\nEXPRESS OR IMPLIED, INCLUDING THE WARRANTY OF TITLE, NON-INFRINGEMENT OR\nNON-INTERFERENCE AND THE IMPLIED WARRANTIES AND CONDITIONS OF MERCHANTABILITY\nAND FITNESS FOR A PARTICULAR PURPOSE.\n\nPROHIBITED USES\n\nLicensee may not use or authorize others to use the Program or any part of\nthe Program, alone or in combination with other products, in support of any\nof the following High Risk Activities: design, construction, control, or\nmaintenance of nuclear facilities, mass transit systems, air traffic control\nsystems, weapons systems, or aircraft navigation or communications, or any\nother activity where program failure could give rise to a material threat of\ndeath or serious personal injury.\n";

    /**
     * The factory looks this up with getConstructor(BufferedImage.class), which matches parameter
     * types exactly. The constructor must therefore stay public and keep BufferedImage as its sole
     * parameter.
     */
    public OilSurface(BufferedImage image) {
        super("OIL", image);
    }

    /**
     * Returns 0.5 for every car, the same as GrassSurface and SmokeSurface, and half of the 1.0
     * that TrackSurface returns.
     */
    @Override
    public double getTractionModifier(Car car) {
        // Oil has half the traction of the track.
        return 0.5;
    }
}
