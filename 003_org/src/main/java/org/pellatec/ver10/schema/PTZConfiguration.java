/*
 * Holds a PTZ configuration: a name, token and node token, default space strings for absolute,
 * relative and continuous moves, a default speed and timeout, pan-tilt and zoom limits, and a use
 * count. JAXB fills every field directly through field access, and the accessors only read or
 * replace values without copying or checks, so a maintainer changing the XML shape edits the
 * annotations, not the methods.
 */
package org.pellatec.ver10.schema;

import javax.xml.datatype.Duration;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's PTZConfiguration element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "PTZConfiguration")
public class PTZConfiguration {

  /**
   * The element name is matched exactly as written, including "PantTilt", so the annotation
   * decides which element is read; the getter and setter share that spelling.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "DefaultAbsolutePantTiltPositionSpace")
  protected String defaultAbsolutePantTiltPositionSpace;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "DefaultAbsoluteZoomPositionSpace")
  protected String defaultAbsoluteZoomPositionSpace;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "DefaultContinuousPanTiltVelocitySpace")
  protected String defaultContinuousPanTiltVelocitySpace;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "DefaultContinuousZoomVelocitySpace")
  protected String defaultContinuousZoomVelocitySpace;

  /**
   * Null when no DefaultPTZSpeed element is present; nothing supplies a default speed here.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "DefaultPTZSpeed")
  protected PTZSpeed defaultPTZSpeed;

  /**
   * A javax.xml.datatype.Duration read from the XML lexical duration form, for instance PT5S for
   * five seconds; null when absent.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "DefaultPTZTimeout")
  protected Duration defaultPTZTimeout;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "DefaultRelativePanTiltTranslationSpace")
  protected String defaultRelativePanTiltTranslationSpace;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "DefaultRelativeZoomTranslationSpace")
  protected String defaultRelativeZoomTranslationSpace;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Name")
  protected String name;

  /**
   * The token fields are plain strings; nothing here checks that NodeToken refers to an existing
   * node or that Token is unique.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "NodeToken")
  protected String nodeToken;

  /**
   * Both limit objects are null when their elements are absent, so check them before reading
   * ranges.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "PanTiltLimits")
  protected PanTiltLimits panTiltLimits;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Token")
  protected String token;

  /**
   * A primitive int, so an absent UseCount reads as 0, which cannot be told apart from an explicit
   * 0.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "UseCount")
  protected int useCount;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "ZoomLimits")
  protected ZoomLimits zoomLimits;

  public String getDefaultAbsolutePantTiltPositionSpace() {
    return defaultAbsolutePantTiltPositionSpace;
  }

  public void setDefaultAbsolutePantTiltPositionSpace(String value) {
    defaultAbsolutePantTiltPositionSpace = value;
  }

  public String getDefaultAbsoluteZoomPositionSpace() {
    return defaultAbsoluteZoomPositionSpace;
  }

  public void setDefaultAbsoluteZoomPositionSpace(String value) {
    defaultAbsoluteZoomPositionSpace = value;
  }

  public String getDefaultContinuousPanTiltVelocitySpace() {
    return defaultContinuousPanTiltVelocitySpace;
  }

  public void setDefaultContinuousPanTiltVelocitySpace(String value) {
    defaultContinuousPanTiltVelocitySpace = value;
  }

  public String getDefaultContinuousZoomVelocitySpace() {
    return defaultContinuousZoomVelocitySpace;
  }

  public void setDefaultContinuousZoomVelocitySpace(String value) {
    defaultContinuousZoomVelocitySpace = value;
  }

  public PTZSpeed getDefaultPTZSpeed() {
    return defaultPTZSpeed;
  }

  public void setDefaultPTZSpeed(PTZSpeed value) {
    defaultPTZSpeed = value;
  }

  /**
   * Returns the stored Duration object itself; since Duration is immutable, sharing it is
   * harmless.
   */
  public Duration getDefaultPTZTimeout() {
    return defaultPTZTimeout;
  }

  public void setDefaultPTZTimeout(Duration value) {
    defaultPTZTimeout = value;
  }

  public String getDefaultRelativePanTiltTranslationSpace() {
    return defaultRelativePanTiltTranslationSpace;
  }

  public void setDefaultRelativePanTiltTranslationSpace(String value) {
    defaultRelativePanTiltTranslationSpace = value;
  }

  public String getDefaultRelativeZoomTranslationSpace() {
    return defaultRelativeZoomTranslationSpace;
  }

  public void setDefaultRelativeZoomTranslationSpace(String value) {
    defaultRelativeZoomTranslationSpace = value;
  }

  public String getName() {
    return name;
  }

  public void setName(String value) {
    name = value;
  }

  public String getNodeToken() {
    return nodeToken;
  }

  public void setNodeToken(String value) {
    nodeToken = value;
  }

  public PanTiltLimits getPanTiltLimits() {
    return panTiltLimits;
  }

  public void setPanTiltLimits(PanTiltLimits value) {
    panTiltLimits = value;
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

  public ZoomLimits getZoomLimits() {
    return zoomLimits;
  }

  public void setZoomLimits(ZoomLimits value) {
    zoomLimits = value;
  }
}
