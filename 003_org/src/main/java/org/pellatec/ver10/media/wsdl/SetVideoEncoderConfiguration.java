/*
 * Request to apply a video encoder configuration. It pairs the configuration object with a
 * persistence flag, and JAXB marshals both fields directly as children of a root element.
 */
package org.pellatec.ver10.media.wsdl;

import org.pellatec.ver10.schema.*;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's SetVideoEncoderConfiguration element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/media/wsdl", name = "SetVideoEncoderConfiguration")
@XmlRootElement(namespace = "http://www.pellatec.org/ver10/media/wsdl", name = "SetVideoEncoderConfiguration")
public class SetVideoEncoderConfiguration {

  @XmlElement(namespace = "http://www.pellatec.org/ver10/media/wsdl", name = "Configuration")
  protected VideoEncoderConfiguration configuration;

  /**
   * Unlike the other flags in these types, this one is a primitive boolean. It is therefore always
   * written to the XML, defaults to false on a new instance, and reads as false when the element
   * is absent.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/media/wsdl", name = "ForcePersistence")
  protected boolean forcePersistence;

  public VideoEncoderConfiguration getConfiguration() {
    return configuration;
  }

  public void setConfiguration(VideoEncoderConfiguration value) {
    configuration = value;
  }

  public boolean getForcePersistence() {
    return forcePersistence;
  }

  public void setForcePersistence(boolean value) {
    forcePersistence = value;
  }
}
