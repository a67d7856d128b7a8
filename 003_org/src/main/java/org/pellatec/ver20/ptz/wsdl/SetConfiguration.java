/*
 * Request carrying a PTZConfiguration and a persistence flag, declared as an XML root element for
 * JAXB. SetConfigurationResponse, which has no fields, is the reply type.
 */
package org.pellatec.ver20.ptz.wsdl;

import org.pellatec.ver10.schema.*;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's SetConfiguration element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver20/ptz/wsdl", name = "SetConfiguration")
@XmlRootElement(namespace = "http://www.pellatec.org/ver20/ptz/wsdl", name = "SetConfiguration")
public class SetConfiguration {

  /**
   * A primitive boolean, so it is false unless set and is written even when never assigned; its
   * getter uses get rather than is.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver20/ptz/wsdl", name = "ForcePersistence")
  protected boolean forcePersistence;

  /**
   * Null until set; JAXB then omits the PTZConfiguration element.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver20/ptz/wsdl", name = "PTZConfiguration")
  protected PTZConfiguration ptzConfiguration;

  public boolean getForcePersistence() {
    return forcePersistence;
  }

  public void setForcePersistence(boolean value) {
    forcePersistence = value;
  }

  public PTZConfiguration getPTZConfiguration() {
    return ptzConfiguration;
  }

  public void setPTZConfiguration(PTZConfiguration value) {
    ptzConfiguration = value;
  }
}
