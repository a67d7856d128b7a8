/*
 * A JAXB-mapped holder for three optional child elements: an extension, streaming capabilities and
 * an XAddr string. JAXB sets the fields directly, so the getters and setters serve only
 * application code.
 */
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's MediaCapabilities element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "MediaCapabilities")
public class MediaCapabilities {

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Extension")
  protected MediaCapabilitiesExtension extension;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "StreamingCapabilities")
  protected RealTimeStreamingCapabilities streamingCapabilities;

  public MediaCapabilitiesExtension getExtension() {
    return extension;
  }

  public void setExtension(MediaCapabilitiesExtension value) {
    extension = value;
  }

  public RealTimeStreamingCapabilities getStreamingCapabilities() {
    return streamingCapabilities;
  }

  public void setStreamingCapabilities(RealTimeStreamingCapabilities value) {
    streamingCapabilities = value;
  }

  /**
   * Declared after the accessors but mapped like the other fields through field access; null when
   * the XAddr element is absent.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "XAddr")
  protected String xAddr;

  public String getXAddr() {
    return xAddr;
  }

  public void setXAddr(String value) {
    xAddr = value;
  }
}
