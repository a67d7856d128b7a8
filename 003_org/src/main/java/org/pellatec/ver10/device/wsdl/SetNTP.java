/*
 * Holds a SetNTP request: whether the NTP servers come from DHCP, and the servers given by hand
 * when they do not.
 */
package org.pellatec.ver10.device.wsdl;

import java.util.ArrayList;
import java.util.List;
import org.pellatec.ver10.schema.*;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's SetNTP element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "SetNTP")
@XmlRootElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "SetNTP")
public class SetNTP {

  /**
   * A Boolean rather than a boolean, so null means the element is left out of the XML.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "FromDHCP")
  protected Boolean fromDHCP;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "NTPManual")
  protected List<NetworkHost> ntpManual;

  public Boolean getFromDHCP() {
    return fromDHCP;
  }

  public void setFromDHCP(Boolean value) {
    fromDHCP = value;
  }

  /**
   * Lazily created and returned live. There is no setter, so manual servers are listed by adding
   * NetworkHost entries to this list.
   */
  public List<NetworkHost> getNTPManual() {
    if (ntpManual == null) {
      ntpManual = new ArrayList<NetworkHost>();
    }
    return ntpManual;
  }
}
