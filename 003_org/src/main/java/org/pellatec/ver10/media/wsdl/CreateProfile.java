/*
 * Request to create a media profile, carrying a name and a token as two text elements under a root
 * element; JAXB reads the fields directly.
 */
package org.pellatec.ver10.media.wsdl;

import org.pellatec.ver10.schema.*;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's CreateProfile element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/media/wsdl", name = "CreateProfile")
@XmlRootElement(namespace = "http://www.pellatec.org/ver10/media/wsdl", name = "CreateProfile")
public class CreateProfile {

  @XmlElement(namespace = "http://www.pellatec.org/ver10/media/wsdl", name = "Name")
  protected String name;

  /**
   * A null value omits the Token element from the marshalled request. Nothing here ties the token
   * to the name, and neither value is validated or trimmed.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/media/wsdl", name = "Token")
  protected String token;

  public String getName() {
    return name;
  }

  public void setName(String value) {
    name = value;
  }

  public String getToken() {
    return token;
  }

  public void setToken(String value) {
    token = value;
  }
}
