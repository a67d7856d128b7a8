/*
 * Request that carries a single name string for the device's hostname, bound as its only child
 * element under its own root element.
 */
package org.pellatec.ver10.device.wsdl;

import org.pellatec.ver10.schema.*;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's SetHostname element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "SetHostname")
@XmlRootElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "SetHostname")
public class SetHostname {

  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "Name")
  protected String name;

  public String getName() {
    return name;
  }

  /**
   * Keeps the value exactly as passed, without trimming or validation; a null name leaves the
   * element out of the marshalled request.
   */
  public void setName(String value) {
    name = value;
  }
}
