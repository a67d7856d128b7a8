/*
 * Holds the reply to a reboot request as a single text message, which JAXB reads and writes
 * straight through the field rather than through the accessors.
 */
package org.pellatec.ver10.device.wsdl;

import org.pellatec.ver10.schema.*;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's SystemRebootResponse element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "SystemRebootResponse")
@XmlRootElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "SystemRebootResponse")
public class SystemRebootResponse {

  /**
   * A null value leaves the Message element out of the marshalled XML, and an absent element
   * unmarshals back to null.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "Message")
  protected String message;

  public String getMessage() {
    return message;
  }

  public void setMessage(String value) {
    message = value;
  }
}
