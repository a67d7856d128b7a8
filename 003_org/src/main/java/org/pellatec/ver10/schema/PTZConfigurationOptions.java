/*
 * Holds two optional child elements, a DurationRange timeout and a PTZSpaces description. JAXB
 * writes them straight into the fields because access is by field, so the accessors below are
 * skipped during binding and serve only application code.
 */
package org.pellatec.ver10.schema;

import javax.xml.datatype.Duration;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's PTZConfigurationOptions element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "PTZConfigurationOptions")
public class PTZConfigurationOptions {

  /**
   * Left null when the element is missing from the input.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "PTZTimeout")
  protected DurationRange ptzTimeout;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Spaces")
  protected PTZSpaces spaces;

  public DurationRange getPTZTimeout() {
    return ptzTimeout;
  }

  public void setPTZTimeout(DurationRange value) {
    ptzTimeout = value;
  }

  public PTZSpaces getSpaces() {
    return spaces;
  }

  public void setSpaces(PTZSpaces value) {
    spaces = value;
  }
}
