/*
 * Maps three wire strings to constants. JAXB uses the XmlEnumValue texts, while value and
 * fromValue give the same mapping to application code.
 */
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's PropertyOperation values, each with the text it has on the wire.
 */
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "PropertyOperation")
@XmlEnum
public enum PropertyOperation {

  @XmlEnumValue("Initialized")
  INITIALIZED("Initialized"),
  @XmlEnumValue("Deleted")
  DELETED("Deleted"),
  @XmlEnumValue("Changed")
  CHANGED("Changed");

  private final String value;

  PropertyOperation(String value) {
    this.value = value;
  }

  public String value() {
    return value;
  }

  /**
   * Compares exactly and case-sensitively, so "changed" or null finds no match and throws
   * IllegalArgumentException with the input as its message.
   */
  public static PropertyOperation fromValue(String v) {
    for (PropertyOperation c : values()) {
      if (c.value.equals(v)) {
        return c;
      }
    }
    throw new IllegalArgumentException(v);
  }
}
