/*
 * Holds a version as Major and Minor integers, filled by JAXB through the fields.
 */
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's OnvifVersion element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "OnvifVersion")
public class OnvifVersion {

  /**
   * Both parts are primitive ints, so an absent element reads as 0; a missing Minor makes a
   * version such as 2 read as 2.0.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Major")
  protected int major;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Minor")
  protected int minor;

  public int getMajor() {
    return major;
  }

  public void setMajor(int value) {
    major = value;
  }

  public int getMinor() {
    return minor;
  }

  public void setMinor(int value) {
    minor = value;
  }
}
