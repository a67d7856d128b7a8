/*
 * Lists five user levels whose XML text is mixed case; JAXB uses the @XmlEnumValue text, and
 * fromValue() maps text back by exact, case-sensitive match, so "administrator" matches nothing.
 */
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's UserLevel values, each with the text it has on the wire.
 */
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "UserLevel")
@XmlEnum
public enum UserLevel {

  @XmlEnumValue("Administrator")
  ADMINISTRATOR("Administrator"),
  @XmlEnumValue("Operator")
  OPERATOR("Operator"),
  @XmlEnumValue("User")
  USER("User"),
  @XmlEnumValue("Anonymous")
  ANONYMOUS("Anonymous"),
  @XmlEnumValue("Extended")
  EXTENDED("Extended");

  private final String value;

  UserLevel(String value) {
    this.value = value;
  }

  public String value() {
    return value;
  }

  public static UserLevel fromValue(String v) {
    for (UserLevel c : values()) {
      if (c.value.equals(v)) {
        return c;
      }
    }
    // Null or unmatched text ends up here and raises IllegalArgumentException with that text as
    // its message.
    throw new IllegalArgumentException(v);
  }
}
