/*
 * Offers two constants, HARD and SOFT, whose wire text is the capitalised word; value() gives that
 * text and fromValue turns it back into a constant.
 */
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's FactoryDefaultType values, each with the text it has on the wire.
 */
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "FactoryDefaultType")
@XmlEnum
public enum FactoryDefaultType {

  @XmlEnumValue("Hard")
  HARD("Hard"),
  @XmlEnumValue("Soft")
  SOFT("Soft");

  private final String value;

  FactoryDefaultType(String value) {
    this.value = value;
  }

  public String value() {
    return value;
  }

  /**
   * Exact match only: "Soft" gives SOFT, while "soft", "SOFT" or null throw
   * IllegalArgumentException with the input as its message.
   */
  public static FactoryDefaultType fromValue(String v) {
    for (FactoryDefaultType c : values()) {
      if (c.value.equals(v)) {
        return c;
      }
    }
    throw new IllegalArgumentException(v);
  }
}
