/*
 * Builds groups of obstacles from JSON descriptions stored as classpath resources, using the
 * track's scale, its allowed obstacle types and its image size, all captured at construction.
 * getRandomObstacle picks a type, reads its description, and creates one obstacle per placement
 * entry through the type's factory method, each with a randomly chosen image. Images are scaled
 * once per path and scale and kept in a shared cache, so repeated obstacles reuse one image.
 */
package com.ibm.coderally.entity.obstacle;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.coderally.entity.cars.CarFactory;
import com.ibm.coderally.geo.Dimension;
import com.ibm.coderally.graphics.BufferedImageSingleton;
import com.ibm.coderally.track.Track;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.World;

public class ObstacleFactory {

  public static final String copyrightStatement = "[Restricted Materials of Examplecorp] - Use restricted, please refer to the \"SOURCE\nCOMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\nconditions in the Examplecorp International License Agreement for non warranted Examplecorp\nsoftware (ILA).\n\nCode Rally\n\n(c) Copyright Examplecorp 2012.\n\nU.S. Government Users Restricted Rights:  Use, duplication or disclosurerestricted by GSA ADP Schedule Contract with Examplecorp.\nFrom the ILA for non warranted Examplecorp software:\n\nSOURCE COMPONENTS AND SAMPLE MATERIALS\n\nThe Program may include some components in source code form (\"Source\nComponents\") and other materials identified as Sample Materials. Licensee\nmay copy and modify Source Components and Sample Materials for internal use\nonly provided such use is within the limits of the license rights under this\nAgreement, provided however that Licensee may not alter or delete any\ncopyright information or notices contained in the Source Components or Sample\nMaterials. Examplecorp provides the Source Components and Sample Materials without\nobligation of support and \"AS IS\", WITH NO WARRANTY OF ANY KIND, EITHER\nEXPRESS OR IMPLIED, INCLUDING THE WARRANTY OF TITLE, NON-INFRINGEMENT OR\nNON-INTERFERENCE AND THE IMPLIED WARRANTIES AND CONDITIONS OF MERCHANTABILITY\nAND FITNESS FOR A PARTICULAR PURPOSE.\n\nPROHIBITED USES\n\nLicensee may not use or authorize others to use the Program or any part of\nthe Program, alone or in combination with other products, in support of any\nof the following High Risk Activities: design, construction, control, or\nmaintenance of nuclear facilities, mass transit systems, air traffic control\nsystems, weapons systems, or aircraft navigation or communications, or any\nother activity where program failure could give rise to a material threat of\ndeath or serious personal injury.\n";

  private static final String OBSTACLES_PATH = "/obstacles/";
  private static final String DESC_FILE = "/obstacle.json";

  private final ObjectMapper mapper = new ObjectMapper();

  private final float scale;
  private final List<String> types;
  private final Dimension trackSize;

  public ObstacleFactory(Track track) {
    this.scale = track.getScale();
    this.types = track.getObstacleTypes();
    this.trackSize = new Dimension(track.getImage().getWidth(), track.getImage().getHeight());
  }

  public Obstacle[] getRandomObstacle(World world, Vec2 pos, Random r) {
    // Choose a type
    int index = r.nextInt(types.size());
    String type = types.get(index);
    // Open the desc file
    InputStream stream = null;
    try {
      // A type named t is read from /obstacles/t/obstacle.json on the classpath.
      stream = ObstacleFactory.class.getResourceAsStream(
              OBSTACLES_PATH + type + DESC_FILE);
      ObstacleDescription desc = mapper.readValue(
              stream, ObstacleDescription.class);
      // Combined scale: a description scale of 2 on a track scale of 0.5 gives 1.0, which is used
      // for the image size, the offsets and the obstacle itself.
      float scale = desc.scale * this.scale;
      ObstacleType obstacleType = ObstacleType.getType(desc.id);
      // One obstacle per placement entry, so an empty placement list returns an empty array.
      Obstacle[] obstacles = new Obstacle[desc.placement.length];
      for (int i = 0; i < desc.placement.length; i++) {
        ObstaclePlacement placement = desc.placement[i];
        BufferedImage image = getBufferedImage(
                desc.imagePaths[r.nextInt(desc.imagePaths.length)], scale);
        // Offsets are scaled before being added to pos: offset (10, -4) at scale 0.5 moves the
        // obstacle by (5, -2) from pos.
        obstacles[i] = obstacleType.createObstacle(world, pos.add(
                new Vec2(
                placement.xOffset * scale, placement.yOffset * scale)),
                image, scale, trackSize, desc, r);
      }
      return obstacles;
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      if (stream != null) {
        try {
          stream.close();
        } catch (IOException ignore) {
        }
      }
    }
  }

  private BufferedImage getBufferedImage(String path, float scale) {
    // The key includes the scale, so one file used at two scales is cached twice, for example as
    // "a.png-0.5" and "a.png-1.0".
    String mapKey = path + "-" + scale;
    // Get this image from the singleton
    BufferedImage image = BufferedImageSingleton.getInstance().getImage(mapKey);
    if (image == null) {
      // If it isn't in there, then load it
      InputStream stream = CarFactory.class.getResourceAsStream(path);
      try {
        image = ImageIO.read(stream);
        // Sizes are truncated: a 45 pixel wide image at scale 0.5 becomes 22 pixels wide.
        image = createBufferedImage(image.getScaledInstance(
                (int) (scale * image.getWidth()),
                (int) (scale * image.getHeight()),
                Image.SCALE_SMOOTH));
        BufferedImageSingleton.getInstance().putImage(mapKey, image);
      } catch (IOException e) {
        throw new RuntimeException(e);
      } finally {
        if (stream != null) {
          try {
            stream.close();
          } catch (IOException ignore) {
          }
        }
      }
    }
    return image;
  }

  private static BufferedImage createBufferedImage(Image i) {
    // Redraws the scaled Image into a new ARGB BufferedImage, keeping transparency, because
    // getScaledInstance returns a plain Image and callers need a BufferedImage.
    BufferedImage bi = new BufferedImage(i.getWidth(null),
            i.getHeight(null), BufferedImage.TYPE_INT_ARGB);
    Graphics g = bi.createGraphics();
    g.drawImage(i, 0, 0, null);
    g.dispose();
    return bi;
  }

  /**
   * Mapped from the description JSON by Jackson; its package-private fields are also read directly
   * by obstacles such as the blimp, which uses objectPath and the first image path.
   */
  public static class ObstacleDescription {

    @JsonProperty("type")
    String id;
    @JsonProperty("name")
    String name;
    @JsonProperty("surface")
    String surfaceClass;
    @JsonProperty("object_path")
    String objectPath;
    @JsonProperty("scale")
    float scale;
    @JsonProperty("images")
    String[] imagePaths;
    @JsonProperty("placement")
    ObstaclePlacement[] placement;
  }

  private static class ObstaclePlacement {

    @JsonProperty("x_offset")
    int xOffset;
    @JsonProperty("y_offset")
    int yOffset;
  }
}
