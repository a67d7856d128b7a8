/*
 * Wraps a single optional ProfileCapabilities element, read and written by JAXB through the field.
 */
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's MediaCapabilitiesExtension element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "MediaCapabilitiesExtension")
public class MediaCapabilitiesExtension {

  /**
   * Null when the extension carries no ProfileCapabilities element; the getter returns it
   * unchanged and creates no default.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "ProfileCapabilities")
  protected ProfileCapabilities profileCapabilities;

  public ProfileCapabilities getProfileCapabilities() {
    return profileCapabilities;
  }

  public void setProfileCapabilities(ProfileCapabilities value) {
    profileCapabilities = value;
  }
}
