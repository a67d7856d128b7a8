/*
 * Maps the three move states to and from their wire text; JAXB uses the XmlEnumValue strings, and
 * fromValue gives the same lookup to application code.
 */
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's MoveStatus values, each with the text it has on the wire.
 */
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "MoveStatus")
@XmlEnum
public enum MoveStatus {

  @XmlEnumValue("IDLE")
  IDLE("IDLE"),
  @XmlEnumValue("MOVING")
  MOVING("MOVING"),
  @XmlEnumValue("UNKNOWN")
  UNKNOWN("UNKNOWN");

  private final String value;

  MoveStatus(String value) {
    this.value = value;
  }

  public String value() {
    return value;
  }

  /**
   * Linear, case-sensitive search: "MOVING" returns MOVING, while "moving" or null throws
   * IllegalArgumentException carrying the input.
   */
  public static MoveStatus fromValue(String v) {
    for (MoveStatus c : values()) {
      if (c.value.equals(v)) {
        return c;
      }
    }
    throw new IllegalArgumentException(v);
  }
}
