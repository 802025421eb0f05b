/*
 * Holds an entity's values for serialising through its getters; the constructor copies only the
 * position, so size, rotation and scale keep their defaults (null, null, 0) unless package code
 * assigns them.
 */
package com.ibm.coderally.entity.obstacle;

import com.ibm.coderally.entity.Entity;
import com.ibm.coderally.geo.Dimension;
import com.ibm.coderally.geo.Point;
import com.ibm.coderally.geo.Rotation;

public class EntityJsonWrapper {

  Point position;
  Dimension size;
  Rotation rotation;
  float scale;

  public EntityJsonWrapper(Entity o) {
    this.position = o.getPosition();
  }

  /**
   * @return the position
   */
  public Point getPosition() {
    return position;
  }

  /**
   * @return the rotation
   */
  public Rotation getRotation() {
    return rotation;
  }

  /**
   * @return the scale
   */
  public float getScale() {
    return scale;
  }

  /**
   * @return the size
   */
  public Dimension getSize() {
    return size;
  }
}
