/*
 * Wraps one nested hostname structure from the schema package as the reply's single child element;
 * as a root element it can be marshalled or unmarshalled on its own.
 */
package org.pellatec.ver10.device.wsdl;

import org.pellatec.ver10.schema.*;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's GetHostnameResponse element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "GetHostnameResponse")
@XmlRootElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "GetHostnameResponse")
public class GetHostnameResponse {

  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "HostnameInformation")
  protected HostnameInformation hostnameInformation;

  /**
   * Returns the stored reference as is, or null when the reply carried no HostnameInformation
   * element or nothing was set.
   */
  public HostnameInformation getHostnameInformation() {
    return hostnameInformation;
  }

  public void setHostnameInformation(HostnameInformation value) {
    hostnameInformation = value;
  }
}
