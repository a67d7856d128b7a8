/*
 * The constant names I_PV_4 and I_PV_6 differ from their wire text IPv4 and IPv6, so name() cannot
 * stand in for value().
 */
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's IPType values, each with the text it has on the wire.
 */
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "IPType")
@XmlEnum
public enum IPType {

  @XmlEnumValue("IPv4")
  I_PV_4("IPv4"),
  @XmlEnumValue("IPv6")
  I_PV_6("IPv6");

  private final String value;

  IPType(String value) {
    this.value = value;
  }

  public String value() {
    return value;
  }

  /**
   * Case-sensitive: "IPv6" yields I_PV_6, whereas "ipv6" or "I_PV_6" throws
   * IllegalArgumentException.
   */
  public static IPType fromValue(String v) {
    for (IPType c : values()) {
      if (c.value.equals(v)) {
        return c;
      }
    }
    throw new IllegalArgumentException(v);
  }
}
