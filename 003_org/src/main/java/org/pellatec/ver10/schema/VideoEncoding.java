/*
 * Names three video codecs, and the constant names MPEG_4 and H_264 differ from their wire texts
 * MPEG4 and H264.
 */
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's VideoEncoding values, each with the text it has on the wire.
 */
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "VideoEncoding")
@XmlEnum
public enum VideoEncoding {

  @XmlEnumValue("JPEG")
  JPEG("JPEG"),
  @XmlEnumValue("MPEG4")
  MPEG_4("MPEG4"),
  @XmlEnumValue("H264")
  H_264("H264");

  private final String value;

  VideoEncoding(String value) {
    this.value = value;
  }

  public String value() {
    return value;
  }

  /**
   * fromValue("MPEG4") returns MPEG_4, but fromValue("MPEG_4") throws IllegalArgumentException,
   * because matching uses the wire text.
   */
  public static VideoEncoding fromValue(String v) {
    for (VideoEncoding c : values()) {
      if (c.value.equals(v)) {
        return c;
      }
    }
    throw new IllegalArgumentException(v);
  }
}
