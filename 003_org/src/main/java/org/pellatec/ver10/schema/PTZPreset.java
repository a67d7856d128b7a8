/*
 * Describes a stored preset as a display name, a PTZVector holding pan-tilt and zoom coordinates,
 * and a token string. All three are optional references that JAXB sets directly on the fields, so
 * a preset read from XML may carry any subset of them.
 */
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's PTZPreset element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "PTZPreset")
public class PTZPreset {

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Name")
  protected String name;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "PTZPosition")
  protected PTZVector ptzPosition;

  /**
   * Stored as given; nothing here checks that it is non-empty or unique among presets.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Token")
  protected String token;

  public String getName() {
    return name;
  }

  public void setName(String value) {
    name = value;
  }

  public PTZVector getPTZPosition() {
    return ptzPosition;
  }

  public void setPTZPosition(PTZVector value) {
    ptzPosition = value;
  }

  public String getToken() {
    return token;
  }

  public void setToken(String value) {
    token = value;
  }
}
