/*
 * Describes one auto-adjustment rule for the IR cut filter: a required boundary type string, an
 * optional float offset, an optional response time and an optional extension. Unmapped attributes
 * are kept in a map. Instances appear as entries in ImagingSettingsExtension202's list.
 */
package org.pellatec.ver10.schema;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.Duration;
import javax.xml.namespace.QName;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
  namespace = "http://www.pellatec.org/ver10/schema",
  name = "IrCutFilterAutoAdjustment",
  propOrder = {"boundaryType", "boundaryOffset", "responseTime", "extension"}
)
public class IrCutFilterAutoAdjustment {

  // Marked required in the JAXB mapping, but it is a plain String with no enum check. The setter
  // accepts any value, including null.
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "BoundaryType", required = true)
  protected String boundaryType;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "BoundaryOffset")
  protected Float boundaryOffset;

  // Uses javax.xml.datatype.Duration, which binds to an xs:duration lexical value such as PT5S
  // rather than to a number of milliseconds.
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "ResponseTime")
  protected Duration responseTime;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Extension")
  protected IrCutFilterAutoAdjustmentExtension extension;

  // Empty map by default, so getOtherAttributes never returns null. Unknown attributes are kept
  // across a round trip.
  @XmlAnyAttribute
  private Map<QName, String> otherAttributes = new HashMap<>();

  public String getBoundaryType() {
    return boundaryType;
  }

  public void setBoundaryType(String value) {
    boundaryType = value;
  }

  public Float getBoundaryOffset() {
    return boundaryOffset;
  }

  public void setBoundaryOffset(Float value) {
    boundaryOffset = value;
  }

  public Duration getResponseTime() {
    return responseTime;
  }

  public void setResponseTime(Duration value) {
    responseTime = value;
  }

  public IrCutFilterAutoAdjustmentExtension getExtension() {
    return extension;
  }

  public void setExtension(IrCutFilterAutoAdjustmentExtension value) {
    extension = value;
  }

  public Map<QName, String> getOtherAttributes() {
    return otherAttributes;
  }

}
