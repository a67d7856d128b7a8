/*
 * Describes the H.264 encoder settings a device accepts: three integer ranges and two lists, one
 * of supported profiles and one of available resolutions. The ranges are set as whole objects and
 * stay null when their element is missing. The lists have no setters; they are filled through
 * their getters and read as empty when absent.
 */
package org.pellatec.ver10.schema;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's H264Options element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "H264Options")
public class H264Options {

  /**
   * The setter stores the IntRange reference it is given and replaces any earlier one; null leaves
   * the element out of the XML.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "EncodingIntervalRange")
  protected IntRange encodingIntervalRange;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "FrameRateRange")
  protected IntRange frameRateRange;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "GovLengthRange")
  protected IntRange govLengthRange;

  /**
   * One H264Profile per repeated element, so a device can report several profiles.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "H264ProfilesSupported")
  protected List<H264Profile> h264ProfilesSupported;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "ResolutionsAvailable")
  protected List<VideoResolution> resolutionsAvailable;

  public IntRange getEncodingIntervalRange() {
    return encodingIntervalRange;
  }

  public void setEncodingIntervalRange(IntRange value) {
    encodingIntervalRange = value;
  }

  public IntRange getFrameRateRange() {
    return frameRateRange;
  }

  public void setFrameRateRange(IntRange value) {
    frameRateRange = value;
  }

  public IntRange getGovLengthRange() {
    return govLengthRange;
  }

  public void setGovLengthRange(IntRange value) {
    govLengthRange = value;
  }

  /**
   * Creates the list on first call and afterwards hands back the same live list, as the
   * resolutions getter does too.
   */
  public List<H264Profile> getH264ProfilesSupported() {
    if (h264ProfilesSupported == null) {
      h264ProfilesSupported = new ArrayList<H264Profile>();
    }
    return h264ProfilesSupported;
  }

  public List<VideoResolution> getResolutionsAvailable() {
    if (resolutionsAvailable == null) {
      resolutionsAvailable = new ArrayList<VideoResolution>();
    }
    return resolutionsAvailable;
  }
}
