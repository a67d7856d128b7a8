/*
 * Wraps one optional string written as the TZ element; it is kept as raw text with no parsing or
 * validation.
 */
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's TimeZone element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "TimeZone")
public class TimeZone {

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "TZ")
  protected String tz;

  /**
   * Returns null when the TZ element was absent.
   */
  public String getTZ() {
    return tz;
  }

  public void setTZ(String value) {
    tz = value;
  }
}
