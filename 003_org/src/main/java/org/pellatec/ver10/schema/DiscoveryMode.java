/*
 * Two-valued mapping between constants and wire text; the text of NON_DISCOVERABLE has no
 * underscore, so name() and value() differ and only value() matches the XML.
 */
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's DiscoveryMode values, each with the text it has on the wire.
 */
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "DiscoveryMode")
@XmlEnum
public enum DiscoveryMode {

  @XmlEnumValue("Discoverable")
  DISCOVERABLE("Discoverable"),
  @XmlEnumValue("NonDiscoverable")
  NON_DISCOVERABLE("NonDiscoverable");

  private final String value;

  DiscoveryMode(String value) {
    this.value = value;
  }

  public String value() {
    return value;
  }

  /**
   * Exact, case-sensitive lookup: "NonDiscoverable" returns NON_DISCOVERABLE, but
   * "NON_DISCOVERABLE" or "nondiscoverable" throws IllegalArgumentException.
   */
  public static DiscoveryMode fromValue(String v) {
    for (DiscoveryMode c : values()) {
      if (c.value.equals(v)) {
        return c;
      }
    }
    throw new IllegalArgumentException(v);
  }
}
