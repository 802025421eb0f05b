/*
 * Builds a movable box obstacle whose JBox2D dynamic body is sized from its image, and reports its
 * pose back in pixel coordinates for drawing. The constructor divides pixel input by 15 to get
 * world units, and the position getter multiplies by 15 again, so both directions must keep the
 * same factor. It has no surface, does nothing on each timestep, and cannot compute headings.
 */
package com.ibm.coderally.entity.obstacle;

import com.ibm.coderally.entity.cars.RaceCar;
import com.ibm.coderally.geo.Dimension;
import com.ibm.coderally.geo.Point;
import com.ibm.coderally.geo.Rotation;
import com.ibm.coderally.track.Track;
import com.ibm.coderally.track.surface.Surface;

import java.awt.image.BufferedImage;

import org.jbox2d.collision.shapes.PolygonShape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.FixtureDef;
import org.jbox2d.dynamics.World;

public class AABBObstacle implements HardObstacle {

  public static final String copyrightStatement = "[Restricted Materials of Examplecorp] - Use restricted, please refer to the \"SOURCE\nCOMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\nconditions in the Examplecorp International License Agreement for non warranted Examplecorp\nsoftware (ILA).\n\nCode Rally\n\n(c) Copyright Examplecorp 2012.\n\nU.S. Government Users Restricted Rights:  Use, duplication or disclosurerestricted by GSA ADP Schedule Contract with Examplecorp.\nFrom the ILA for non warranted Examplecorp software:\n\nSOURCE COMPONENTS AND SAMPLE MATERIALS\n\nThe Program may include some components in source code form (\"Source\nComponents\") and other materials identified as Sample Materials. Licensee\nmay copy and modify Source Components and Sample Materials for internal use\nonly provided such use is within the limits of the license rights under this\nAgreement, provided however that Licensee may not alter or delete any\ncopyright information or notices contained in the Source Components or Sample\nMaterials. Examplecorp provides the Source Components and Sample Materials without\nobligation of support and \"AS IS\", WITH NO WARRANTY OF ANY KIND, EITHER\nEXPRESS OR IMPLIED, INCLUDING THE WARRANTY OF TITLE, NON-INFRINGEMENT OR\nNON-INTERFERENCE AND THE IMPLIED WARRANTIES AND CONDITIONS OF MERCHANTABILITY\nAND FITNESS FOR A PARTICULAR PURPOSE.\n\nPROHIBITED USES\n\nLicensee may not use or authorize others to use the Program or any part of\nthe Program, alone or in combination with other products, in support of any\nof the following High Risk Activities: design, construction, control, or\nmaintenance of nuclear facilities, mass transit systems, air traffic control\nsystems, weapons systems, or aircraft navigation or communications, or any\nother activity where program failure could give rise to a material threat of\ndeath or serious personal injury.\n";

  private final String imageURL;

  /**
   * Read by getSize and getImage; disposeImages clears it, and after that getSize has no image to
   * read.
   */
  private BufferedImage image;
  /**
   * Only stored and returned by getScale; the box size comes from the image's pixel size, so an
   * image that was already resized gives a matching box.
   */
  private final float scale;
  private Body body;

  public AABBObstacle(World world, BufferedImage image, Vec2 position,
          float scale, String imageURL) {

    this.image = image;
    this.imageURL = imageURL;
    this.scale = scale;

    BodyDef bd = new BodyDef();
    bd.type = BodyType.DYNAMIC;
    // Pixels to world units (15 pixels per unit)
    bd.position = position.mul(0.06666667f);
    this.body = world.createBody(bd);
    PolygonShape shape = new PolygonShape();
    // setAsBox takes half-extents: a 60 by 30 pixel image gives a box of 4 by 2 world units, so
    // the half-extents are 2 and 1.
    shape.setAsBox(
            image.getWidth() / 15.0f / 2.0f,
            image.getHeight() / 15.0f / 2.0f);
    FixtureDef fd = new FixtureDef();
    fd.shape = shape;
    // Density sets the mass a collision must move: the 4 by 2 box above has an area of 8 square
    // units and so a mass of 5.6.
    fd.density = 0.7f;
    body.createFixture(fd);
    
    // Damping on both axes takes away motion each step, so a pushed box slows and stops instead of
    // sliding on.
    body.setLinearDamping(4.0f);
    body.setAngularDamping(4.0f);
  }

  @Override
  public Surface getSurface() {
    return null;
  }

  @Override
  public void timestep(Track track, RaceCar[] cars) {
  }

  @Override
  public Point getPosition() {
    // Converts world units back to pixels: a body at (2, 3) reports (30, 45).
    return new Point(body.getPosition().x * 15.0f,
            body.getPosition().y * 15.0f);
  }

  @Override
  public Rotation getRotation() {
    // Adds a quarter turn to the body angle, so a body at angle 0 reports a rotation of PI/2.
    return new Rotation(Math.PI / 2 + body.getAngle());
  }

  @Override
  public double calculateHeading(Point point) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Dimension getSize() {
    return new Dimension(this.image.getWidth(), this.image.getHeight());
  }

  @Override
  public BufferedImage getImage() {
    return image;
  }

  @Override
  public String getImageURL() {
    return this.imageURL;
  }

  @Override
  public float getOpacity() {
    return 1.0f;
  }

  @Override
  public Body getBody() {
    return body;
  }

  @Override
  public float getScale() {
    return scale;
  }

  @Override
  public void disposeImages() {
    if (this.image != null) {
      this.image = null;
    }
  }

}
