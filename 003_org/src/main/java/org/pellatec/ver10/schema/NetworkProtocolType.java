/*
 * Maps the three protocol names to and from their wire text; JAXB uses the XmlEnumValue strings,
 * and fromValue gives the same lookup to code.
 */
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's NetworkProtocolType values, each with the text it has on the wire.
 */
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "NetworkProtocolType")
@XmlEnum
public enum NetworkProtocolType {

  @XmlEnumValue("HTTP")
  HTTP("HTTP"),
  @XmlEnumValue("HTTPS")
  HTTPS("HTTPS"),
  @XmlEnumValue("RTSP")
  RTSP("RTSP");

  private final String value;

  NetworkProtocolType(String value) {
    this.value = value;
  }

  public String value() {
    return value;
  }

  /**
   * Exact, case-sensitive match: "RTSP" returns RTSP, while "rtsp" or null throws
   * IllegalArgumentException carrying the input.
   */
  public static NetworkProtocolType fromValue(String v) {
    for (NetworkProtocolType c : values()) {
      if (c.value.equals(v)) {
        return c;
      }
    }
    throw new IllegalArgumentException(v);
  }
}
