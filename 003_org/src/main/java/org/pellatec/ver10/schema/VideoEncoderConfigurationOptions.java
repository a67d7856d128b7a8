/*
 * Reports the settings an encoder accepts: a quality range, an option block for each codec, and an
 * extension holding the second set of option types. JAXB fills every field directly. Each field is
 * an object reference, so an element missing from the XML leaves its field null and its getter
 * returns null.
 */
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's VideoEncoderConfigurationOptions element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "VideoEncoderConfigurationOptions")
public class VideoEncoderConfigurationOptions {

  /**
   * Holds H264Options2, JpegOptions2 and Mpeg4Options2 counterparts of the blocks below, as
   * VideoEncoderOptionsExtension declares them.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Extension")
  protected VideoEncoderOptionsExtension extension;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "H264")
  protected H264Options h264;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "JPEG")
  protected JpegOptions jpeg;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "MPEG4")
  protected Mpeg4Options MPEG4;

  /**
   * Kept only as data; neither this class nor VideoEncoderConfiguration compares a quality value
   * against it.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "QualityRange")
  protected IntRange qualityRange;

  public VideoEncoderOptionsExtension getExtension() {
    return extension;
  }

  public void setExtension(VideoEncoderOptionsExtension value) {
    extension = value;
  }

  public H264Options getH264() {
    return h264;
  }

  public void setH264(H264Options value) {
    h264 = value;
  }

  public JpegOptions getJPEG() {
    return jpeg;
  }

  public void setJPEG(JpegOptions value) {
    jpeg = value;
  }

  public Mpeg4Options getMPEG4() {
    return MPEG4;
  }

  public void setMPEG4(Mpeg4Options value) {
    MPEG4 = value;
  }

  public IntRange getQualityRange() {
    return qualityRange;
  }

  public void setQualityRange(IntRange value) {
    qualityRange = value;
  }
}
