/*
 * Groups the second set of codec option types that VideoEncoderConfigurationOptions carries under
 * its Extension element. Each field is null when its element is absent, and the accessors store
 * and return values without checks.
 */
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's VideoEncoderOptionsExtension element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "VideoEncoderOptionsExtension")
public class VideoEncoderOptionsExtension {

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "H264")
  protected H264Options2 h264;

  /**
   * The accessors are getJPEG and setJPEG while the field is jpeg; with FIELD access JAXB ignores
   * accessor names, so only the annotation sets the XML name.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "JPEG")
  protected JpegOptions2 jpeg;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "MPEG4")
  protected Mpeg4Options2 MPEG4;

  public H264Options2 getH264() {
    return h264;
  }

  public void setH264(H264Options2 value) {
    h264 = value;
  }

  public JpegOptions2 getJPEG() {
    return jpeg;
  }

  public void setJPEG(JpegOptions2 value) {
    jpeg = value;
  }

  public Mpeg4Options2 getMPEG4() {
    return MPEG4;
  }

  public void setMPEG4(Mpeg4Options2 value) {
    MPEG4 = value;
  }
}
