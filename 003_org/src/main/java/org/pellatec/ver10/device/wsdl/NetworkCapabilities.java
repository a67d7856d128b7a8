/*
 * Describes which network features a device reports, as optional flags and counts. Every field
 * uses a boxed type, so null stands for an element that was absent and stays distinct from false
 * or zero. There is no root-element annotation, so the type only appears nested inside another
 * element; marshalling it alone needs a JAXBElement wrapper.
 */
package org.pellatec.ver10.device.wsdl;

import org.pellatec.ver10.schema.*;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's NetworkCapabilities element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "NetworkCapabilities")
public class NetworkCapabilities {

  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "DHCPv6")
  protected Boolean dhcPv6;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "Dot11Configuration")
  protected Boolean dot11Configuration;

  /**
   * A count rather than a flag: an absent element gives null, and unboxing that into an int throws
   * NullPointerException, while an element with text 0 gives 0.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "Dot1XConfigurations")
  protected Integer dot1XConfigurations;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "DynDNS")
  protected Boolean dynDNS;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "HostnameFromDHCP")
  protected Boolean hostnameFromDHCP;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "IPFilter")
  protected Boolean ipFilter;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "IPVersion6")
  protected Boolean ipVersion6;

  /**
   * NTP here is an Integer count, not a flag, and is read with getNTP rather than an is-accessor.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "NTP")
  protected Integer ntp;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "ZeroConfiguration")
  protected Boolean zeroConfiguration;

  /**
   * Returns Boolean, not boolean, so using the result directly as an if condition throws
   * NullPointerException when the element was absent; Boolean.TRUE.equals on the result treats
   * absent as false.
   */
  public Boolean isDHCPv6() {
    return dhcPv6;
  }

  public void setDHCPv6(Boolean value) {
    dhcPv6 = value;
  }

  public Boolean isDot11Configuration() {
    return dot11Configuration;
  }

  public void setDot11Configuration(Boolean value) {
    dot11Configuration = value;
  }

  public Integer getDot1XConfigurations() {
    return dot1XConfigurations;
  }

  public void setDot1XConfigurations(Integer value) {
    dot1XConfigurations = value;
  }

  public Boolean isDynDNS() {
    return dynDNS;
  }

  public void setDynDNS(Boolean value) {
    dynDNS = value;
  }

  public Boolean isHostnameFromDHCP() {
    return hostnameFromDHCP;
  }

  public void setHostnameFromDHCP(Boolean value) {
    hostnameFromDHCP = value;
  }

  public Boolean isIPFilter() {
    return ipFilter;
  }

  public void setIPFilter(Boolean value) {
    ipFilter = value;
  }

  public Boolean isIPVersion6() {
    return ipVersion6;
  }

  public void setIPVersion6(Boolean value) {
    ipVersion6 = value;
  }

  public Integer getNTP() {
    return ntp;
  }

  public void setNTP(Integer value) {
    ntp = value;
  }

  public Boolean isZeroConfiguration() {
    return zeroConfiguration;
  }

  public void setZeroConfiguration(Boolean value) {
    zeroConfiguration = value;
  }
}
