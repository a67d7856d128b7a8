/*
 * Wraps a single Space2DDescription, written under the element name Range, whose URI and X and Y
 * FloatRange fields carry the limits; a null range leaves the element out.
 */
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's PanTiltLimits element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "PanTiltLimits")
public class PanTiltLimits {

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Range")
  protected Space2DDescription range;

  public Space2DDescription getRange() {
    return range;
  }

  public void setRange(Space2DDescription value) {
    range = value;
  }
}
