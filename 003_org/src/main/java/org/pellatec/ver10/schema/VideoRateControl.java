/*
 * Holds three integer limits for an encoder's output, read and written by JAXB directly. All three
 * are primitive ints, so a missing element leaves 0 and cannot be told apart from a sent zero.
 */
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's VideoRateControl element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "VideoRateControl")
public class VideoRateControl {

  /**
   * No unit or range is enforced here; any int, negatives included, is stored as given.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "BitrateLimit")
  protected int bitrateLimit;

  /**
   * Stored unchanged; nothing links it to frameRateLimit or bitrateLimit.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "EncodingInterval")
  protected int encodingInterval;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "FrameRateLimit")
  protected int frameRateLimit;

  public int getBitrateLimit() {
    return bitrateLimit;
  }

  public void setBitrateLimit(int value) {
    bitrateLimit = value;
  }

  public int getEncodingInterval() {
    return encodingInterval;
  }

  public void setEncodingInterval(int value) {
    encodingInterval = value;
  }

  public int getFrameRateLimit() {
    return frameRateLimit;
  }

  public void setFrameRateLimit(int value) {
    frameRateLimit = value;
  }
}
