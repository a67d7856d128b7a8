/*
 * Maps each constant to its exact wire text: JAXB uses the XmlEnumValue annotations, while value
 * and fromValue give Java code the same mapping by hand.
 */
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's CapabilityCategory values, each with the text it has on the wire.
 */
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "CapabilityCategory")
@XmlEnum
public enum CapabilityCategory {

  @XmlEnumValue("All")
  ALL("All"),
  @XmlEnumValue("Analytics")
  ANALYTICS("Analytics"),
  @XmlEnumValue("Device")
  DEVICE("Device"),
  @XmlEnumValue("Events")
  EVENTS("Events"),
  @XmlEnumValue("Imaging")
  IMAGING("Imaging"),
  @XmlEnumValue("Media")
  MEDIA("Media"),
  @XmlEnumValue("PTZ")
  PTZ("PTZ");

  /**
   * The wire text, which fromValue matches case-sensitively.
   */
  private final String value;

  CapabilityCategory(String value) {
    this.value = value;
  }

  public String value() {
    return value;
  }

  /**
   * Scans values() in declaration order and returns the constant whose text equals v exactly;
   * "PTZ" gives PTZ, while "ptz" or null ends the loop and throws IllegalArgumentException
   * carrying v.
   */
  public static CapabilityCategory fromValue(String v) {
    for (CapabilityCategory c : values()) {
      if (c.value.equals(v)) {
        return c;
      }
    }
    throw new IllegalArgumentException(v);
  }
}
