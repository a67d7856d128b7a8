/*
 * Four constants, BASELINE, MAIN, EXTENDED and HIGH, each tied to its capitalised wire text;
 * fromValue checks them in that order.
 */
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's H264Profile values, each with the text it has on the wire.
 */
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "H264Profile")
@XmlEnum
public enum H264Profile {

  @XmlEnumValue("Baseline")
  BASELINE("Baseline"),
  @XmlEnumValue("Main")
  MAIN("Main"),
  @XmlEnumValue("Extended")
  EXTENDED("Extended"),
  @XmlEnumValue("High")
  HIGH("High");

  private final String value;

  H264Profile(String value) {
    this.value = value;
  }

  public String value() {
    return value;
  }

  /**
   * Returns the first constant whose text equals v exactly, so "High" gives HIGH, while "high" or
   * an unknown name throws IllegalArgumentException.
   */
  public static H264Profile fromValue(String v) {
    for (H264Profile c : values()) {
      if (c.value.equals(v)) {
        return c;
      }
    }
    throw new IllegalArgumentException(v);
  }
}
