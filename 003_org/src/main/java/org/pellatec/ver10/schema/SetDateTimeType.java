/*
 * Lists the two wire strings Manual and NTP; JAXB uses the XmlEnumValue texts, and fromValue
 * repeats that lookup for code that parses the text itself.
 */
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's SetDateTimeType values, each with the text it has on the wire.
 */
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "SetDateTimeType")
@XmlEnum
public enum SetDateTimeType {

  @XmlEnumValue("Manual")
  MANUAL("Manual"),
  @XmlEnumValue("NTP")
  NTP("NTP");

  private final String value;

  SetDateTimeType(String value) {
    this.value = value;
  }

  public String value() {
    return value;
  }

  /**
   * Matches exactly, so "ntp" or null throws IllegalArgumentException instead of returning a
   * constant.
   */
  public static SetDateTimeType fromValue(String v) {
    for (SetDateTimeType c : values()) {
      if (c.value.equals(v)) {
        return c;
      }
    }
    throw new IllegalArgumentException(v);
  }
}
