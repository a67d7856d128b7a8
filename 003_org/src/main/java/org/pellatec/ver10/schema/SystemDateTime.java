/*
 * Holds one optional DateTime, written as the UTCDateTime element; no other date or time fields
 * belong to this type.
 */
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's SystemDateTime element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "SystemDateTime")
public class SystemDateTime {

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "UTCDateTime")
  protected DateTime utcDateTime;

  /**
   * Returns the held DateTime instance directly, or null if the element was absent.
   */
  public DateTime getUTCDateTime() {
    return utcDateTime;
  }

  public void setUTCDateTime(DateTime value) {
    utcDateTime = value;
  }
}
