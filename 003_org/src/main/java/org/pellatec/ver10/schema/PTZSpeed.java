/*
 * Carries a speed as a two-axis pan-tilt vector plus a one-axis zoom vector, the same shape
 * PTZVector uses, so code can fill one part and leave the other null to leave it out of the XML.
 */
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's PTZSpeed element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "PTZSpeed")
public class PTZSpeed {

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "PanTilt")
  protected Vector2D panTilt;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Zoom")
  protected Vector1D zoom;

  public Vector2D getPanTilt() {
    return panTilt;
  }

  public void setPanTilt(Vector2D value) {
    panTilt = value;
  }

  public Vector1D getZoom() {
    return zoom;
  }

  public void setZoom(Vector1D value) {
    zoom = value;
  }
}
