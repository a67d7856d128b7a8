/*
 * Carries two float coordinates and a space string as XML attributes on one element, bound by JAXB
 * straight to the fields.
 */
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's Vector2D element: plain data; its values are attributes on the wire.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "Vector2D")
public class Vector2D {

  @XmlAttribute(name = "space")
  protected String space;

  /**
   * x and y are primitive floats, so a missing attribute reads 0.0 and cannot be told apart from
   * an explicit zero.
   */
  @XmlAttribute(name = "x")
  protected float x;

  @XmlAttribute(name = "y")
  protected float y;

  public String getSpace() {
    return space;
  }

  public void setSpace(String value) {
    space = value;
  }

  public float getX() {
    return x;
  }

  public void setX(float value) {
    x = value;
  }

  public float getY() {
    return y;
  }

  public void setY(float value) {
    y = value;
  }
}
