/*
 * Runs a drifting obstacle whose physics body is loaded from a shape resource and sent sideways by
 * one push, and which is rebuilt at the left edge at a random height once it leaves the track.
 * setupBody builds the body from the stored object path, scale and random source. timestep
 * destroys the old body and calls setupBody again, so the body field changes over the obstacle's
 * life and callers should fetch it through getBody each time. Positions are kept in world units
 * and reported in pixels at 15 pixels per unit.
 */
package com.ibm.coderally.entity.obstacle;

import com.ibm.coderally.entity.cars.RaceCar;
import com.ibm.coderally.geo.Dimension;
import com.ibm.coderally.geo.Point;
import com.ibm.coderally.geo.Rotation;
import com.ibm.coderally.track.Track;
import com.ibm.coderally.track.internal.ObjectBodyLoader;
import com.ibm.coderally.track.surface.Surface;

import java.awt.image.BufferedImage;
import java.util.Random;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.FixtureDef;
import org.jbox2d.dynamics.World;

public class BlimpObstacle implements HardObstacle {

  public static final String copyrightStatement = "[Restricted Materials of Examplecorp] - Use restricted, please refer to the \"SOURCE\nCOMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\nconditions in the Examplecorp International License Agreement for non warranted Examplecorp\nsoftware (ILA).\n\nCode Rally\n\n(c) Copyright Examplecorp 2012.\n\nU.S. Government Users Restricted Rights:  Use, duplication or disclosurerestricted by GSA ADP Schedule Contract with Examplecorp.\nFrom the ILA for non warranted Examplecorp software:\n\nSOURCE COMPONENTS AND SAMPLE MATERIALS\n\nThe Program may include some components in source code form (\"Source\nComponents\") and other materials identified as Sample Materials. Licensee\nmay copy and modify Source Components and Sample Materials for internal use\nonly provided such use is within the limits of the license rights under this\nAgreement, provided however that Licensee may not alter or delete any\ncopyright information or notices contained in the Source Components or Sample\nMaterials. Examplecorp provides the Source Components and Sample Materials without\nobligation of support and \"AS IS\", WITH NO WARRANTY OF ANY KIND, EITHER\nEXPRESS OR IMPLIED, INCLUDING THE WARRANTY OF TITLE, NON-INFRINGEMENT OR\nNON-INTERFERENCE AND THE IMPLIED WARRANTIES AND CONDITIONS OF MERCHANTABILITY\nAND FITNESS FOR A PARTICULAR PURPOSE.\n\nPROHIBITED USES\n\nLicensee may not use or authorize others to use the Program or any part of\nthe Program, alone or in combination with other products, in support of any\nof the following High Risk Activities: design, construction, control, or\nmaintenance of nuclear facilities, mass transit systems, air traffic control\nsystems, weapons systems, or aircraft navigation or communications, or any\nother activity where program failure could give rise to a material threat of\ndeath or serious personal injury.\n";

  private BufferedImage image;
  private final String objectPath;
  private final String imagePath;
  private final float scale;
  /**
   * Shared with the caller; it sets both the strength of each push and each respawn height.
   */
  private final Random rand;
  private Body body;

  public BlimpObstacle(World world, Vec2 position, BufferedImage image,
          float scale, ObstacleFactory.ObstacleDescription desc, Random rand) {
    this.objectPath = desc.objectPath;
    this.imagePath = desc.imagePaths[0];
    this.scale = scale;
    this.image = image;
    this.rand = rand;
    setupBody(world, position);
  }

  private void setupBody(World world, Vec2 position) {
    // Create body
    BodyDef bd = new BodyDef();
    bd.type = BodyType.DYNAMIC;
    // Pixels to world units (15 pixels per unit)
    bd.position = position.mul(0.06666667f);
    body = world.createBody(bd);

    // Create fixture
    FixtureDef fd = new FixtureDef();
    // The fixture sits in category 4, and its mask of -2 has every bit set except bit 0, so it
    // accepts contact from every category but 1.
    fd.filter.categoryBits = 4;
    fd.filter.maskBits = -2;
    // Density grows with scale, so a larger blimp is heavier; the push below is multiplied by the
    // same density.
    fd.density = 3000f * scale;
    ObjectBodyLoader loader = new ObjectBodyLoader(BlimpObstacle.class.getResourceAsStream(objectPath));
    loader.attachFixture(body, "blimp", fd, 5 * scale);

    body.setAngularDamping(15);
    // The force is applied once, when the body is built, along +x with a strength between 100 and
    // 299 times the density; no linear damping is set, so the body keeps the speed this gives it.
    body.applyForce(new Vec2(100 + rand.nextInt(200), 0).mulLocal(fd.density), body.getWorldCenter());
  }

  @Override
  public Body getBody() {
    return body;
  }

  @Override
  public Point getPosition() {
    return new Point(body.getPosition().x * 15.0f,
            body.getPosition().y * 15.0f);
  }

  @Override
  public Rotation getRotation() {
    return new Rotation(Math.PI / 2 + body.getAngle());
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
  public float getOpacity() {
    return 1.0f;
  }

  @Override
  public double calculateHeading(Point point) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Surface getSurface() {
    return null;
  }

  @Override
  public void timestep(Track track, RaceCar[] cars) {
    // Once outside the track, the old body is stopped, put to sleep and taken out of the world.
    // setupBody then replaces the body field.
    if (!isInsideTrack(track)) {
      body.setAngularVelocity(0);
      body.setLinearVelocity(new Vec2(0, 0));
      body.setAwake(false);
      World world = body.getWorld();
      world.destroyBody(body);
      // Range of respawn heights: for a 600 pixel track and a 100 pixel blimp this is 500, so
      // yPlane falls between 100 and 599; a blimp as tall as the track or taller makes this zero
      // or negative, which nextInt rejects.
      int height = track.getImage().getHeight() - this.getSize().getHeight();
      int yPlane = this.getSize().getHeight() + rand.nextInt(height);
      // The new body starts half its width left of the image edge, which is exactly the left limit
      // that isInsideTrack allows, at the random height; setupBody gives it a fresh push.
      setupBody(
              world, new Vec2(-this.getSize().getWidth() / 2, yPlane));
    }
  }

  /**
   * Checks if the obstacle is inside the track image, allowing half of the
   * obstacle's size beyond each edge.
   */
  private boolean isInsideTrack(Track track) {
    Point pos = getPosition();
    Dimension size = getSize();
    int x = pos.getIntX();
    int y = pos.getIntY();
    // For an 800 pixel wide track and a 120 pixel wide blimp, x from -60 to 860 counts as inside;
    // the vertical test works the same way with heights.
    if (x > ((size.getWidth() / 2) + track.getImage().getWidth())) {
      return false;
    } else if (x < -((size.getWidth() / 2))) {
      return false;
    }

    if (y > ((size.getHeight() / 2) + track.getImage().getHeight())) {
      return false;
    } else if (y < -((size.getHeight() / 2))) {
      return false;
    }
    return true;
  }

  @Override
  public String getImageURL() {
    return this.imagePath;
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
