/*
 * Gathers the coordinate spaces a PTZ node supports, grouped by kind of move and by axis. The
 * kinds of move are absolute position, relative translation, continuous velocity and speed. Pan
 * and tilt position, translation and velocity spaces use two-dimensional Space2DDescription
 * entries; zoom and both speed spaces use one-dimensional Space1DDescription entries. Each kind is
 * a list because a node may offer several spaces of it. Every list is created empty on first
 * access and kept in its field, so a kind with no spaces reads as an empty list, never null.
 */
package org.pellatec.ver10.schema;

import java.util.ArrayList;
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
   * Position spaces for absolute moves are two-dimensional because pan and tilt are given
   * together.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "AbsolutePanTiltPositionSpace")
  protected List<Space2DDescription> absolutePanTiltPositionSpace;

  /**
   * Zoom has a single axis, so its absolute position spaces are one-dimensional.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "AbsoluteZoomPositionSpace")
  protected List<Space1DDescription> absoluteZoomPositionSpace;

  /**
   * Velocity spaces for continuous moves are split the same way: one list for pan and tilt here
   * and one for zoom below.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "ContinuousPanTiltVelocitySpace")
  protected List<Space2DDescription> continuousPanTiltVelocitySpace;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "ContinuousZoomVelocitySpace")
  protected List<Space1DDescription> continuousZoomVelocitySpace;

  /**
   * A speed is a single number even for pan and tilt, hence the one-dimensional type.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "PanTiltSpeedSpace")
  protected List<Space1DDescription> panTiltSpeedSpace;

  /**
   * Translation spaces for relative moves follow the same two-dimensional and one-dimensional
   * split as the absolute ones.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "RelativePanTiltTranslationSpace")
  protected List<Space2DDescription> relativePanTiltTranslationSpace;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "RelativeZoomTranslationSpace")
  protected List<Space1DDescription> relativeZoomTranslationSpace;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "ZoomSpeedSpace")
  protected List<Space1DDescription> zoomSpeedSpace;

  /**
   * All eight getters share one pattern: create the list on first call, then return the same live
   * list, so callers fill them by adding entries.
   */
  public List<Space2DDescription> getAbsolutePanTiltPositionSpace() {
    if (absolutePanTiltPositionSpace == null) {
      absolutePanTiltPositionSpace = new ArrayList<Space2DDescription>();
    }
    return absolutePanTiltPositionSpace;
  }

  public List<Space1DDescription> getAbsoluteZoomPositionSpace() {
    if (absoluteZoomPositionSpace == null) {
      absoluteZoomPositionSpace = new ArrayList<Space1DDescription>();
    }
    return absoluteZoomPositionSpace;
  }

  public List<Space2DDescription> getContinuousPanTiltVelocitySpace() {
    if (continuousPanTiltVelocitySpace == null) {
      continuousPanTiltVelocitySpace = new ArrayList<Space2DDescription>();
    }
    return continuousPanTiltVelocitySpace;
  }

  public List<Space1DDescription> getContinuousZoomVelocitySpace() {
    if (continuousZoomVelocitySpace == null) {
      continuousZoomVelocitySpace = new ArrayList<Space1DDescription>();
    }
    return continuousZoomVelocitySpace;
  }

  public List<Space1DDescription> getPanTiltSpeedSpace() {
    if (panTiltSpeedSpace == null) {
      panTiltSpeedSpace = new ArrayList<Space1DDescription>();
    }
    return panTiltSpeedSpace;
  }

  public List<Space2DDescription> getRelativePanTiltTranslationSpace() {
    if (relativePanTiltTranslationSpace == null) {
      relativePanTiltTranslationSpace = new ArrayList<Space2DDescription>();
    }
    return relativePanTiltTranslationSpace;
  }

  public List<Space1DDescription> getRelativeZoomTranslationSpace() {
    if (relativeZoomTranslationSpace == null) {
      relativeZoomTranslationSpace = new ArrayList<Space1DDescription>();
    }
    return relativeZoomTranslationSpace;
  }

  public List<Space1DDescription> getZoomSpeedSpace() {
    if (zoomSpeedSpace == null) {
      zoomSpeedSpace = new ArrayList<Space1DDescription>();
    }
    return zoomSpeedSpace;
  }
}
