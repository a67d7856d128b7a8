/*
 * Reports current pan-tilt-zoom state as an error string, per-axis move status, a position vector
 * and a UTC timestamp. JAXB fills the fields directly, and every field is a reference, so any of
 * them can be null when its element is missing.
 */
package org.pellatec.ver10.schema;

import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's PTZStatus element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "PTZStatus")
public class PTZStatus {

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Error")
  protected String error;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "MoveStatus")
  protected PTZMoveStatus moveStatus;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Position")
  protected PTZVector position;

  /**
   * Bound through XMLGregorianCalendar, which keeps the lexical date-time fields and an optional
   * timezone offset.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "UtcTime")
  protected XMLGregorianCalendar utcTime;

  public String getError() {
    return error;
  }

  public void setError(String value) {
    error = value;
  }

  public PTZMoveStatus getMoveStatus() {
    return moveStatus;
  }

  public void setMoveStatus(PTZMoveStatus value) {
    moveStatus = value;
  }

  public PTZVector getPosition() {
    return position;
  }

  public void setPosition(PTZVector value) {
    position = value;
  }

  /**
   * Returns the same mutable calendar instance held here, so changes made by the caller alter this
   * status.
   */
  public XMLGregorianCalendar getUtcTime() {
    return utcTime;
  }

  public void setUtcTime(XMLGregorianCalendar value) {
    utcTime = value;
  }
}
