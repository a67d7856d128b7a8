/*
 * Carries one nested NTP structure from the schema package as its only child element, and as a
 * root element it can be read or written on its own.
 */
package org.pellatec.ver10.device.wsdl;

import org.pellatec.ver10.schema.*;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's GetNTPResponse element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "GetNTPResponse")
@XmlRootElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "GetNTPResponse")
public class GetNTPResponse {

  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "NTPInformation")
  protected NTPInformation ntpInformation;

  /**
   * The accessor names keep the element's capitals while the field is camel-cased; neither affects
   * binding, which follows the annotation.
   */
  public NTPInformation getNTPInformation() {
    return ntpInformation;
  }

  public void setNTPInformation(NTPInformation value) {
    ntpInformation = value;
  }
}
