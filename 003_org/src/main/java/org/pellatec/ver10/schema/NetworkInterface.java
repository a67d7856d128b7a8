/*
 * Wraps one optional Info element holding the interface details, filled by JAXB through the field.
 */
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's NetworkInterface element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "NetworkInterface")
public class NetworkInterface {

  /**
   * Null when the Info element is absent; the getter creates no default.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Info")
  protected NetworkInterfaceInfo info;

  public NetworkInterfaceInfo getInfo() {
    return info;
  }

  public void setInfo(NetworkInterfaceInfo value) {
    info = value;
  }
}
