/*
 * Holds one limit, the number of media profiles a device supports, as a nested type rather than a
 * root element.
 */
package org.pellatec.ver10.media.wsdl;

import org.pellatec.ver10.schema.*;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's ProfileCapabilities element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/media/wsdl", name = "ProfileCapabilities")
public class ProfileCapabilities {

  /**
   * This is a boxed Integer, so null means the element was absent, and a reported 0 stays
   * distinguishable from that case.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/media/wsdl", name = "MaximumNumberOfProfiles")
  protected Integer maximumNumberOfProfiles;

  public Integer getMaximumNumberOfProfiles() {
    return maximumNumberOfProfiles;
  }

  public void setMaximumNumberOfProfiles(Integer value) {
    maximumNumberOfProfiles = value;
  }
}
