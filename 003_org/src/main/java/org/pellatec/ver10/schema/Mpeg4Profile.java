/*
 * Maps the two profile values to and from their wire text; JAXB uses the XmlEnumValue strings, and
 * fromValue gives the same lookup to code.
 */
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's Mpeg4Profile values, each with the text it has on the wire.
 */
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "Mpeg4Profile")
@XmlEnum
public enum Mpeg4Profile {

  @XmlEnumValue("SP")
  SP("SP"),
  @XmlEnumValue("ASP")
  ASP("ASP");

  private final String value;

  Mpeg4Profile(String value) {
    this.value = value;
  }

  public String value() {
    return value;
  }

  /**
   * Exact, case-sensitive match: "ASP" returns ASP, while "asp" or null throws
   * IllegalArgumentException carrying the input.
   */
  public static Mpeg4Profile fromValue(String v) {
    for (Mpeg4Profile c : values()) {
      if (c.value.equals(v)) {
        return c;
      }
    }
    throw new IllegalArgumentException(v);
  }
}
