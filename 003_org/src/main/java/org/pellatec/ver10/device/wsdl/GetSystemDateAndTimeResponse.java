/*
 * Holds the device's date-and-time structure as the reply's single child element; the element is
 * named SystemDateAndTime while the held type is SystemDateTime from the schema package.
 */
package org.pellatec.ver10.device.wsdl;

import org.pellatec.ver10.schema.*;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's GetSystemDateAndTimeResponse element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "GetSystemDateAndTimeResponse")
@XmlRootElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "GetSystemDateAndTimeResponse")
public class GetSystemDateAndTimeResponse {

  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "SystemDateAndTime")
  protected SystemDateTime systemDateAndTime;

  public SystemDateTime getSystemDateAndTime() {
    return systemDateAndTime;
  }

  /**
   * Stores the reference without copying; passing null drops the element from marshalled output.
   */
  public void setSystemDateAndTime(SystemDateTime value) {
    systemDateAndTime = value;
  }
}
