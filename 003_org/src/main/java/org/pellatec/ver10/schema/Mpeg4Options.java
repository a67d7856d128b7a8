/*
 * Describes the MPEG-4 encoder settings a device accepts. It has three integer ranges, set as
 * whole objects and null when their element is missing. It also has lists of supported profiles
 * and available resolutions, which have no setters and read as empty when absent.
 */
package org.pellatec.ver10.schema;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's Mpeg4Options element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "Mpeg4Options")
public class Mpeg4Options {

  /**
   * The setter stores the given IntRange reference and replaces the old one; null leaves the
   * element out of the XML.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "EncodingIntervalRange")
  protected IntRange encodingIntervalRange;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "FrameRateRange")
  protected IntRange frameRateRange;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "GovLengthRange")
  protected IntRange govLengthRange;

  /**
   * One Mpeg4Profile per repeated element, so several profiles can be reported.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Mpeg4ProfilesSupported")
  protected List<Mpeg4Profile> mpeg4ProfilesSupported;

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
   * The first call creates the list and later calls return that same live list, so entries added
   * by a caller are part of the object when it is marshalled.
   */
  public List<Mpeg4Profile> getMpeg4ProfilesSupported() {
    if (mpeg4ProfilesSupported == null) {
      mpeg4ProfilesSupported = new ArrayList<Mpeg4Profile>();
    }
    return mpeg4ProfilesSupported;
  }

  public List<VideoResolution> getResolutionsAvailable() {
    if (resolutionsAvailable == null) {
      resolutionsAvailable = new ArrayList<VideoResolution>();
    }
    return resolutionsAvailable;
  }
}
