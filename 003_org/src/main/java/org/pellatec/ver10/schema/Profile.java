/*
 * Groups a profile's token, name, fixed flag, and optional PTZ and video encoder configurations,
 * each mapped to its own child element. JAXB reads and writes the fields directly, so the
 * accessors serve only application code. Every field is a reference type, so a missing element
 * leaves null rather than a default value.
 */
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's Profile element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "Profile")
public class Profile {

  /**
   * Boxed, so three states exist: true, false, or null when the Fixed element was not present.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Fixed")
  protected Boolean fixed;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Name")
  protected String name;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "PTZConfiguration")
  protected PTZConfiguration ptzConfiguration;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Token")
  protected String token;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "VideoEncoderConfiguration")
  protected VideoEncoderConfiguration videoEncoderConfiguration;

  /**
   * Uses the is prefix because the field is Boolean; callers must check for null before unboxing,
   * or a NullPointerException follows.
   */
  public Boolean isFixed() {
    return fixed;
  }

  public void setFixed(Boolean value) {
    fixed = value;
  }

  public String getName() {
    return name;
  }

  public void setName(String value) {
    name = value;
  }

  public PTZConfiguration getPTZConfiguration() {
    return ptzConfiguration;
  }

  public void setPTZConfiguration(PTZConfiguration value) {
    ptzConfiguration = value;
  }

  public String getToken() {
    return token;
  }

  public void setToken(String value) {
    token = value;
  }

  public VideoEncoderConfiguration getVideoEncoderConfiguration() {
    return videoEncoderConfiguration;
  }

  public void setVideoEncoderConfiguration(VideoEncoderConfiguration value) {
    videoEncoderConfiguration = value;
  }
}
