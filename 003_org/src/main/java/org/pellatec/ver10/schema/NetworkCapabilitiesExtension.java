/*
 * Wraps one optional Dot11Configuration flag, filled by JAXB through the field.
 */
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's NetworkCapabilitiesExtension element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "NetworkCapabilitiesExtension")
public class NetworkCapabilitiesExtension {

  /**
   * A Boolean, so an absent element leaves null, unlike a primitive that would read as false.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Dot11Configuration")
  protected Boolean dot11Configuration;

  public Boolean isDot11Configuration() {
    return dot11Configuration;
  }

  public void setDot11Configuration(Boolean value) {
    dot11Configuration = value;
  }
}
