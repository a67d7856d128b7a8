/*
 * Describes a one-axis space as a URI string plus a FloatRange on X; Space2DDescription has the
 * same two members and adds a Y range.
 */
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's Space1DDescription element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "Space1DDescription")
public class Space1DDescription {

  /**
   * Kept as a plain String with no URI parsing, so any text, malformed text included, round-trips
   * unchanged.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "URI")
  protected String uri;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "XRange")
  protected FloatRange xRange;

  public String getURI() {
    return uri;
  }

  public void setURI(String value) {
    uri = value;
  }

  public FloatRange getXRange() {
    return xRange;
  }

  public void setXRange(FloatRange value) {
    xRange = value;
  }
}
