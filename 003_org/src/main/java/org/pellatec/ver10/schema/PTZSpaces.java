package org.pellatec.ver10.schema;

import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's PTZSpaces element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "PTZSpaces")
public class PTZSpaces {

  /**
   * Each space is a list because the element may repeat, with entries kept in document order. The
   * 2D lists hold pan/tilt spaces. PanTiltSpeedSpace is a 1D list despite its pan/tilt name.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "AbsolutePanTiltPositionSpace")
  protected List<Space2DDescription> absolutePanTiltPositionSpace;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "AbsoluteZoomPositionSpace")
  protected List<Space1DDescription> absoluteZoomPositionSpace;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "ContinuousPanTiltVelocitySpace")
  protected List<Space2DDescription> continuousPanTiltVelocitySpace;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "ContinuousZoomVelocitySpace")
  protected List<Space1DDescription> continuousZoomVelocitySpace;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "PanTiltSpeedSpace")
  protected List<Space1DDescription> panTiltSpeedSpace;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "RelativePanTiltTranslationSpace")
  protected List<Space2DDescription> relativePanTiltTranslationSpace;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "RelativeZoomTranslationSpace")
  protected List<Space1DDescription> relativeZoomTranslationSpace;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "ZoomSpeedSpace")
  protected List<Space1DDescription> zoomSpeedSpace;

  /**
   * None of these lists has a setter; JAXB fills them through the fields. Each getter returns the
   * field itself, not a copy. A list stays null until unmarshalling sets it, so check for null
   * before adding.
   */
  public List<Space2DDescription> getAbsolutePanTiltPositionSpace() {
    return absolutePanTiltPositionSpace;
  }

  public List<Space1DDescription> getAbsoluteZoomPositionSpace() {
    return absoluteZoomPositionSpace;
  }

  public List<Space2DDescription> getContinuousPanTiltVelocitySpace() {
    return continuousPanTiltVelocitySpace;
  }

  public List<Space1DDescription> getContinuousZoomVelocitySpace() {
    return continuousZoomVelocitySpace;
  }

  public List<Space1DDescription> getPanTiltSpeedSpace() {
    return panTiltSpeedSpace;
  }

  public List<Space2DDescription> getRelativePanTiltTranslationSpace() {
    return relativePanTiltTranslationSpace;
  }

  public List<Space1DDescription> getRelativeZoomTranslationSpace() {
    return relativeZoomTranslationSpace;
  }

  public List<Space1DDescription> getZoomSpeedSpace() {
    return zoomSpeedSpace;
  }
}
