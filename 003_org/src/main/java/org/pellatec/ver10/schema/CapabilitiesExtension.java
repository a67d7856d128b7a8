/*
 * Holds one optional nested DeviceIOCapabilities under the DeviceIO element; JAXB reads and writes
 * the field directly, so the getter and setter only serve Java callers.
 */
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's CapabilitiesExtension element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "CapabilitiesExtension")
public class CapabilitiesExtension {

  /**
   * Left null when the DeviceIO element is absent, and a null value is left out when marshalling.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "DeviceIO")
  protected DeviceIOCapabilities deviceIO;

  public DeviceIOCapabilities getDeviceIO() {
    return deviceIO;
  }

  public void setDeviceIO(DeviceIOCapabilities value) {
    deviceIO = value;
  }
}
