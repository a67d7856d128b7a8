/*
 * Request carrying one free-text command string as its sole child element; as a root element it
 * can be marshalled directly into a request body.
 */
package org.pellatec.ver10.device.wsdl;

import org.pellatec.ver10.schema.*;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's SendAuxiliaryCommand element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "SendAuxiliaryCommand")
@XmlRootElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "SendAuxiliaryCommand")
public class SendAuxiliaryCommand {

  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "AuxiliaryCommand")
  protected String auxiliaryCommand;

  public String getAuxiliaryCommand() {
    return auxiliaryCommand;
  }

  /**
   * Stores the string as given; no format or length check happens here, and null removes the
   * element from output.
   */
  public void setAuxiliaryCommand(String value) {
    auxiliaryCommand = value;
  }
}
