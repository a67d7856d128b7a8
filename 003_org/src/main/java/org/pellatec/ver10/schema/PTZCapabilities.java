/*
 * Holds one optional XAddr string for the PTZ capability, filled by JAXB through the field.
 */
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's PTZCapabilities element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "PTZCapabilities")
public class PTZCapabilities {

  /**
   * Null when the XAddr element is absent; no parsing or check is done here.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "XAddr")
  protected String xAddr;

  public String getXAddr() {
    return xAddr;
  }

  public void setXAddr(String value) {
    xAddr = value;
  }
}
