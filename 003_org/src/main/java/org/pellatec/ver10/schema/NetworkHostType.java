/*
 * Maps the three host kinds to and from their wire text; JAXB uses the XmlEnumValue strings, and
 * fromValue gives the same lookup to code.
 */
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's NetworkHostType values, each with the text it has on the wire.
 */
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "NetworkHostType")
@XmlEnum
public enum NetworkHostType {

  /**
   * The Java name differs from the wire text: I_PV_4.name() is "I_PV_4" but value() is "IPv4", and
   * fromValue accepts only "IPv4".
   */
  @XmlEnumValue("IPv4")
  I_PV_4("IPv4"),
  @XmlEnumValue("IPv6")
  I_PV_6("IPv6"),
  @XmlEnumValue("DNS")
  DNS("DNS");

  private final String value;

  NetworkHostType(String value) {
    this.value = value;
  }

  public String value() {
    return value;
  }

  public static NetworkHostType fromValue(String v) {
    for (NetworkHostType c : values()) {
      if (c.value.equals(v)) {
        return c;
      }
    }
    throw new IllegalArgumentException(v);
  }
}
