/*
 * Carries one Uri element as a plain string, filled by JAXB through the field.
 */
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's MediaUri element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "MediaUri")
public class MediaUri {

  /**
   * Kept as text with no parsing or validation here, and null when the element is absent.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Uri")
  protected String uri;

  public String getUri() {
    return uri;
  }

  public void setUri(String value) {
    uri = value;
  }
}
