/*
 * Describes one video encoder configuration: encoding, per-codec settings, rate control,
 * resolution, multicast target and session timeout, all of which JAXB writes straight into the
 * protected fields. The accessors pass values through with no checks, so nothing here keeps
 * encoding in step with which codec block is filled. Object fields stay null when their element is
 * missing. The primitive fields quality and useCount read 0 instead, so an absent element cannot
 * be told from a real zero.
 */
package org.pellatec.ver10.schema;

import javax.xml.datatype.Duration;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's VideoEncoderConfiguration element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "VideoEncoderConfiguration")
public class VideoEncoderConfiguration {

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Encoding")
  protected VideoEncoding encoding;

  /**
   * Read and written independently of encoding; setting H264 here does not change encoding, and
   * encoding JPEG does not clear it.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "H264")
  protected H264Configuration h264;

  /**
   * With FIELD access JAXB binds by the annotation's name, so renaming the field or its getMPEG4
   * and setMPEG4 accessors leaves the XML unchanged.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "MPEG4")
  protected Mpeg4Configuration MPEG4;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Multicast")
  protected MulticastConfiguration multicast;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Name")
  protected String name;

  /**
   * A primitive float stored unchecked; no range limit is applied in this class.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Quality")
  protected float quality;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "RateControl")
  protected VideoRateControl rateControl;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Resolution")
  protected VideoResolution resolution;

  /**
   * An XML schema duration such as PT60S, kept as javax.xml.datatype.Duration rather than a count
   * of seconds; null when absent.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "SessionTimeout")
  protected Duration sessionTimeout;

  /**
   * Stored as given, with no format or uniqueness check.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Token")
  protected String token;

  /**
   * A primitive int, so an absent UseCount reads 0.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "UseCount")
  protected int useCount;

  public VideoEncoding getEncoding() {
    return encoding;
  }

  public void setEncoding(VideoEncoding value) {
    encoding = value;
  }

  public H264Configuration getH264() {
    return h264;
  }

  public void setH264(H264Configuration value) {
    h264 = value;
  }

  public Mpeg4Configuration getMPEG4() {
    return MPEG4;
  }

  public void setMPEG4(Mpeg4Configuration value) {
    MPEG4 = value;
  }

  public MulticastConfiguration getMulticast() {
    return multicast;
  }

  public void setMulticast(MulticastConfiguration value) {
    multicast = value;
  }

  public String getName() {
    return name;
  }

  public void setName(String value) {
    name = value;
  }

  public float getQuality() {
    return quality;
  }

  public void setQuality(float value) {
    quality = value;
  }

  public VideoRateControl getRateControl() {
    return rateControl;
  }

  public void setRateControl(VideoRateControl value) {
    rateControl = value;
  }

  public VideoResolution getResolution() {
    return resolution;
  }

  public void setResolution(VideoResolution value) {
    resolution = value;
  }

  public Duration getSessionTimeout() {
    return sessionTimeout;
  }

  public void setSessionTimeout(Duration value) {
    sessionTimeout = value;
  }

  public String getToken() {
    return token;
  }

  public void setToken(String value) {
    token = value;
  }

  public int getUseCount() {
    return useCount;
  }

  public void setUseCount(int value) {
    useCount = value;
  }
}
