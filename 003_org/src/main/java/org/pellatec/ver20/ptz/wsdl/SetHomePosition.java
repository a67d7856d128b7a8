/*
 * Request holding only a media profile token, declared as an XML root element so JAXB sends it
 * alone. SetHomePositionResponse, which has no fields, is its reply type.
 */
package org.pellatec.ver20.ptz.wsdl;

import org.pellatec.ver10.schema.*;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's SetHomePosition element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver20/ptz/wsdl", name = "SetHomePosition")
@XmlRootElement(namespace = "http://www.pellatec.org/ver20/ptz/wsdl", name = "SetHomePosition")
public class SetHomePosition {

  /**
   * Null when unset; JAXB then omits the ProfileToken element.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver20/ptz/wsdl", name = "ProfileToken")
  protected String profileToken;

  public String getProfileToken() {
    return profileToken;
  }

  public void setProfileToken(String value) {
    profileToken = value;
  }
}
