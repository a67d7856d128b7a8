/*
 * Request carrying a profile token, a translation vector and a speed, declared as an XML root
 * element so JAXB can marshal it alone as a message body. RelativeMoveResponse, a root element
 * with no fields, is the reply type.
 */
package org.pellatec.ver20.ptz.wsdl;

import org.pellatec.ver10.schema.*;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's RelativeMove element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver20/ptz/wsdl", name = "RelativeMove")
@XmlRootElement(namespace = "http://www.pellatec.org/ver20/ptz/wsdl", name = "RelativeMove")
public class RelativeMove {

  @XmlElement(namespace = "http://www.pellatec.org/ver20/ptz/wsdl", name = "ProfileToken")
  protected String profileToken;

  /**
   * Null when no Speed element is sent; nothing in this class supplies a default.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver20/ptz/wsdl", name = "Speed")
  protected PTZSpeed speed;

  /**
   * Null when unset; no check here requires it before sending.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver20/ptz/wsdl", name = "Translation")
  protected PTZVector translation;

  public String getProfileToken() {
    return profileToken;
  }

  public void setProfileToken(String value) {
    profileToken = value;
  }

  public PTZSpeed getSpeed() {
    return speed;
  }

  public void setSpeed(PTZSpeed value) {
    speed = value;
  }

  public PTZVector getTranslation() {
    return translation;
  }

  public void setTranslation(PTZVector value) {
    translation = value;
  }
}
