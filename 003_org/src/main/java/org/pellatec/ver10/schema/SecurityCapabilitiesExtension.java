/*
 * Adds a TLS1.0 flag and a further nested extension to SecurityCapabilities, forming a chain where
 * each level is optional and null when absent. Reaching TLS1.0 takes null checks on both the outer
 * Extension field and this object.
 */
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's SecurityCapabilitiesExtension element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "SecurityCapabilitiesExtension")
public class SecurityCapabilitiesExtension {

  /**
   * Points to SecurityCapabilitiesExtension2, the next link in the chain.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Extension")
  protected SecurityCapabilitiesExtension2 extension;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "TLS1.0")
  protected Boolean TLS10;

  public SecurityCapabilitiesExtension2 getExtension() {
    return extension;
  }

  public void setExtension(SecurityCapabilitiesExtension2 value) {
    extension = value;
  }

  public Boolean isTLS10() {
    return TLS10;
  }

  public void setTLS10(Boolean value) {
    TLS10 = value;
  }
}
