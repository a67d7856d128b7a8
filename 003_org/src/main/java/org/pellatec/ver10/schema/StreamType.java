/*
 * Names the two stream modes by their wire text, RTP-Unicast and RTP-Multicast; the hyphens are
 * why the constants need explicit XmlEnumValue mappings instead of their Java names.
 */
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's StreamType values, each with the text it has on the wire.
 */
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "StreamType")
@XmlEnum
public enum StreamType {

  @XmlEnumValue("RTP-Unicast")
  RTP_UNICAST("RTP-Unicast"),
  @XmlEnumValue("RTP-Multicast")
  RTP_MULTICAST("RTP-Multicast");

  private final String value;

  StreamType(String value) {
    this.value = value;
  }

  public String value() {
    return value;
  }

  /**
   * Scans all constants in order; an unmatched or null input throws IllegalArgumentException.
   */
  public static StreamType fromValue(String v) {
    for (StreamType c : values()) {
      if (c.value.equals(v)) {
        return c;
      }
    }
    throw new IllegalArgumentException(v);
  }
}
