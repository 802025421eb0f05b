/*
 * Defines what every track obstacle shares: it is a positioned entity that can be drawn and holds
 * race images, it may supply a surface, and it may act once per simulation step, given the track
 * and all cars.
 */
package com.ibm.coderally.entity.obstacle;

import com.ibm.coderally.entity.Entity;
import com.ibm.coderally.entity.RaceImageContainer;
import com.ibm.coderally.entity.cars.RaceCar;
import com.ibm.coderally.graphics.Renderable;
import com.ibm.coderally.track.Track;
import com.ibm.coderally.track.surface.Surface;

public interface Obstacle extends Entity, Renderable, RaceImageContainer {

  String copyrightStatement = "[Restricted Materials of Examplecorp] - Use restricted, please refer to the \"SOURCE\nCOMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\nconditions in the Examplecorp International License Agreement for non warranted Examplecorp\nsoftware (ILA).\n\nCode Rally\n\n(c) Copyright Examplecorp 2012.\n\nU.S. Government Users Restricted Rights:  Use, duplication or disclosurerestricted by GSA ADP Schedule Contract with Examplecorp.\nFrom the ILA for non warranted Examplecorp software:\n\nSOURCE COMPONENTS AND SAMPLE MATERIALS\n\nThe Program may include some components in source code form (\"Source\nComponents\") and other materials identified as Sample Materials. Licensee\nmay copy and modify Source Components and Sample Materials for internal use\nonly provided such use is within the limits of the license rights under this\nAgreement, provided however that Licensee may not alter or delete any\ncopyright information or notices contained in the Source Components or Sample\nMaterials. Examplecorp provides the Source Components and Sample Materials without\nobligation of support and \"AS IS\", WITH NO WARRANTY OF ANY KIND, EITHER\nEXPRESS OR IMPLIED, INCLUDING THE WARRANTY OF TITLE, NON-INFRINGEMENT OR\nNON-INTERFERENCE AND THE IMPLIED WARRANTIES AND CONDITIONS OF MERCHANTABILITY\nAND FITNESS FOR A PARTICULAR PURPOSE.\n\nPROHIBITED USES\n\nLicensee may not use or authorize others to use the Program or any part of\nthe Program, alone or in combination with other products, in support of any\nof the following High Risk Activities: design, construction, control, or\nmaintenance of nuclear facilities, mass transit systems, air traffic control\nsystems, weapons systems, or aircraft navigation or communications, or any\nother activity where program failure could give rise to a material threat of\ndeath or serious personal injury.\n";

  /**
   * May return null: both the box and the blimp obstacles return null, so callers must handle a
   * missing surface.
   */
  Surface getSurface();

  /**
   * Called with the track and the car array; the box ignores both, while the blimp uses the track
   * image size to detect leaving the track and to pick where it reappears.
   */
  void timestep(Track track, RaceCar[] cars);

}
