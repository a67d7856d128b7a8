/*
 * Links four transport names to enum constants, which JAXB reads and writes as the text in each
 * @XmlEnumValue; value() and fromValue() convert between a constant and that text by hand.
 */
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's TransportProtocol values, each with the text it has on the wire.
 */
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "TransportProtocol")
@XmlEnum
public enum TransportProtocol {

  @XmlEnumValue("UDP")
  UDP("UDP"),
  @XmlEnumValue("TCP")
  TCP("TCP"),
  @XmlEnumValue("RTSP")
  RTSP("RTSP"),
  @XmlEnumValue("HTTP")
  HTTP("HTTP");

  private final String value;

  TransportProtocol(String value) {
    this.value = value;
  }

  public String value() {
    return value;
  }

  /**
   * Matching is exact and case-sensitive, so "udp" or null finds no constant and raises
   * IllegalArgumentException.
   */
  public static TransportProtocol fromValue(String v) {
    for (TransportProtocol c : values()) {
      if (c.value.equals(v)) {
        return c;
      }
    }
    throw new IllegalArgumentException(v);
  }
}
