/*
 * Request naming a media profile plus two boxed Boolean flags, panTilt and zoom, which JAXB
 * marshals as the root element Stop. StopResponse, with no fields, is the reply.
 */
package org.pellatec.ver20.ptz.wsdl;

import org.pellatec.ver10.schema.*;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's Stop element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver20/ptz/wsdl", name = "Stop")
@XmlRootElement(namespace = "http://www.pellatec.org/ver20/ptz/wsdl", name = "Stop")
public class Stop {

  /**
   * Boxed, so a flag left unset stays null and JAXB omits its element rather than sending false;
   * the getters use the get prefix, not is.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver20/ptz/wsdl", name = "PanTilt")
  protected Boolean panTilt;

  @XmlElement(namespace = "http://www.pellatec.org/ver20/ptz/wsdl", name = "ProfileToken")
  protected String profileToken;

  @XmlElement(namespace = "http://www.pellatec.org/ver20/ptz/wsdl", name = "Zoom")
  protected Boolean zoom;

  public Boolean getPanTilt() {
    return panTilt;
  }

  public void setPanTilt(Boolean value) {
    panTilt = value;
  }

  public String getProfileToken() {
    return profileToken;
  }

  public void setProfileToken(String value) {
    profileToken = value;
  }

  public Boolean getZoom() {
    return zoom;
  }

  public void setZoom(Boolean value) {
    zoom = value;
  }
}
