/*
 * Pairs a pan-tilt status with a zoom status, both of type MoveStatus, so each axis group reports
 * on its own. JAXB binds the fields directly and leaves either one null when its element is
 * missing.
 */
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's PTZMoveStatus element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "PTZMoveStatus")
public class PTZMoveStatus {

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "PanTilt")
  protected MoveStatus panTilt;

  /**
   * A null value here is written as no Zoom element at all.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Zoom")
  protected MoveStatus zoom;

  public MoveStatus getPanTilt() {
    return panTilt;
  }

  public void setPanTilt(MoveStatus value) {
    panTilt = value;
  }

  public MoveStatus getZoom() {
    return zoom;
  }

  public void setZoom(MoveStatus value) {
    zoom = value;
  }
}
