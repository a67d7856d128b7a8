/*
 * Carries the interface's hardware address as one optional HwAddress string, filled by JAXB
 * through the field.
 */
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's NetworkInterfaceInfo element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "NetworkInterfaceInfo")
public class NetworkInterfaceInfo {

  /**
   * Stored as text with no format check here, and null when the element is absent.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "HwAddress")
  protected String hwAddress;

  public String getHwAddress() {
    return hwAddress;
  }

  public void setHwAddress(String value) {
    hwAddress = value;
  }
}
