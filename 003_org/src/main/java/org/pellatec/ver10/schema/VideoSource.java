/*
 * Describes one video source by token, resolution and frame rate. JAXB fills the fields directly,
 * and the resolution uses the same VideoResolution type as VideoEncoderConfiguration.
 */
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's VideoSource element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "VideoSource")
public class VideoSource {

  /**
   * A boxed Float, unlike most numbers in these classes, so an absent Framerate stays null;
   * assigning getFramerate() to a float then throws NullPointerException on unboxing.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Framerate")
  protected Float framerate;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Resolution")
  protected VideoResolution resolution;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Token")
  protected String token;

  public Float getFramerate() {
    return framerate;
  }

  public void setFramerate(Float value) {
    framerate = value;
  }

  public VideoResolution getResolution() {
    return resolution;
  }

  public void setResolution(VideoResolution value) {
    resolution = value;
  }

  public String getToken() {
    return token;
  }

  public void setToken(String value) {
    token = value;
  }
}
