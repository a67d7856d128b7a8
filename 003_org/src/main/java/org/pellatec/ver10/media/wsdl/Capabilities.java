/*
 * Summarizes the media features a device reports: six yes/no flags plus nested objects for profile
 * limits and streaming options. The class has no root-element annotation, so it is marshalled only
 * inside another element or a JAXBElement.
 */
package org.pellatec.ver10.media.wsdl;

import org.pellatec.ver10.schema.*;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's Capabilities element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/media/wsdl", name = "Capabilities")
public class Capabilities {

  /**
   * The flags are boxed Booleans with three states: true, false, or null when the element was
   * absent. The is-prefixed accessors return the wrapper, so callers must check for null before
   * using a flag in a condition.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/media/wsdl", name = "EXICompression")
  protected Boolean exiCompression;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/media/wsdl", name = "OSD")
  protected Boolean osd;

  /**
   * A null nested object drops the whole sub-element on marshal. Unmarshalling an empty
   * ProfileCapabilities element instead yields an object whose own field is null.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/media/wsdl", name = "ProfileCapabilities")
  protected ProfileCapabilities profileCapabilities;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/media/wsdl", name = "Rotation")
  protected Boolean rotation;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/media/wsdl", name = "SnapshotUri")
  protected Boolean snapshotUri;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/media/wsdl", name = "StreamingCapabilities")
  protected StreamingCapabilities streamingCapabilities;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/media/wsdl", name = "TemporaryOSDText")
  protected Boolean temporaryOSDText;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/media/wsdl", name = "VideoSourceMode")
  protected Boolean videoSourceMode;

  public Boolean isEXICompression() {
    return exiCompression;
  }

  /**
   * The accessor keeps the element's capitals (EXICompression) while the field is exiCompression.
   * JAXB goes by the annotation's name, so renaming the field does not change the XML.
   */
  public void setEXICompression(Boolean value) {
    exiCompression = value;
  }

  public Boolean isOSD() {
    return osd;
  }

  public void setOSD(Boolean value) {
    osd = value;
  }

  public ProfileCapabilities getProfileCapabilities() {
    return profileCapabilities;
  }

  public void setProfileCapabilities(ProfileCapabilities value) {
    profileCapabilities = value;
  }

  public Boolean isRotation() {
    return rotation;
  }

  public void setRotation(Boolean value) {
    rotation = value;
  }

  public Boolean isSnapshotUri() {
    return snapshotUri;
  }

  public void setSnapshotUri(Boolean value) {
    snapshotUri = value;
  }

  public StreamingCapabilities getStreamingCapabilities() {
    return streamingCapabilities;
  }

  public void setStreamingCapabilities(StreamingCapabilities value) {
    streamingCapabilities = value;
  }

  public Boolean isTemporaryOSDText() {
    return temporaryOSDText;
  }

  public void setTemporaryOSDText(Boolean value) {
    temporaryOSDText = value;
  }

  public Boolean isVideoSourceMode() {
    return videoSourceMode;
  }

  public void setVideoSourceMode(Boolean value) {
    videoSourceMode = value;
  }
}
