/*
 * Holds the five text values of a device-information reply, each bound to its own element in the
 * device namespace. With field access, JAXB reads and writes the fields directly, so the getters
 * and setters serve only application code and do no checking or copying. A field whose element was
 * absent after unmarshalling stays null, and a null field is left out when marshalling.
 */
package org.pellatec.ver10.device.wsdl;

import org.pellatec.ver10.schema.*;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's GetDeviceInformationResponse element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "GetDeviceInformationResponse")
@XmlRootElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "GetDeviceInformationResponse")
public class GetDeviceInformationResponse {

  /**
   * The XML name comes from this annotation, not from the field name, so renaming the field leaves
   * the wire format unchanged; changing the name or namespace here breaks the match with incoming
   * replies.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "FirmwareVersion")
  protected String firmwareVersion;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "HardwareId")
  protected String hardwareId;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "Manufacturer")
  protected String manufacturer;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "Model")
  protected String model;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "SerialNumber")
  protected String serialNumber;

  public String getFirmwareVersion() {
    return firmwareVersion;
  }

  public void setFirmwareVersion(String value) {
    firmwareVersion = value;
  }

  public String getHardwareId() {
    return hardwareId;
  }

  public void setHardwareId(String value) {
    hardwareId = value;
  }

  public String getManufacturer() {
    return manufacturer;
  }

  public void setManufacturer(String value) {
    manufacturer = value;
  }

  public String getModel() {
    return model;
  }

  public void setModel(String value) {
    model = value;
  }

  public String getSerialNumber() {
    return serialNumber;
  }

  public void setSerialNumber(String value) {
    serialNumber = value;
  }
}
