/*
 * Holds an integer width and height for JAXB; VideoEncoderConfiguration and VideoSource both use
 * this type for their Resolution elements.
 */
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's VideoResolution element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "VideoResolution")
public class VideoResolution {

  /**
   * Both dimensions are primitive ints: a missing element reads 0, and negative values are
   * accepted unchecked.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Height")
  protected int height;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Width")
  protected int width;

  public int getHeight() {
    return height;
  }

  public void setHeight(int value) {
    height = value;
  }

  public int getWidth() {
    return width;
  }

  public void setWidth(int value) {
    width = value;
  }
}
