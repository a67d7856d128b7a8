/*
 * Lists the resolutions a JPEG encoder offers and two integer ranges, for frame rate and encoding
 * interval. All three elements are marked required. The ranges reuse IntRange, so each carries its
 * own min and max.
 */
package org.pellatec.ver10.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
  namespace = "http://www.pellatec.org/ver10/schema",
  name = "JpegOptions",
  propOrder = {"resolutionsAvailable", "frameRateRange", "encodingIntervalRange"}
)
@XmlSeeAlso({JpegOptions2.class})
public class JpegOptions {

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "ResolutionsAvailable", required = true)
  protected List<VideoResolution> resolutionsAvailable;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "FrameRateRange", required = true)
  protected IntRange frameRateRange;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "EncodingIntervalRange", required = true)
  protected IntRange encodingIntervalRange;

  // Lazily creates the list, so callers always get a live, non-null list to append to. The element
  // is required, yet an empty list is still allowed here.
  public List<VideoResolution> getResolutionsAvailable() {
    if (resolutionsAvailable == null) {
      resolutionsAvailable = new ArrayList<>();
    }
    return resolutionsAvailable;
  }

  public IntRange getFrameRateRange() {
    return frameRateRange;
  }

  public void setFrameRateRange(IntRange value) {
    frameRateRange = value;
  }

  public IntRange getEncodingIntervalRange() {
    return encodingIntervalRange;
  }

  public void setEncodingIntervalRange(IntRange value) {
    encodingIntervalRange = value;
  }

}
