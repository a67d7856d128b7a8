/*
 * Holds four optional Boolean capability flags (DynDNS, IPFilter, IPVersion6, ZeroConfiguration)
 * and an optional extension, all filled by JAXB through the fields. The accessors only read and
 * replace values.
 */
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's NetworkCapabilities element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "NetworkCapabilities")
public class NetworkCapabilities {

  /**
   * Each flag is a Boolean wrapper: an absent element leaves null, which is distinct from an
   * explicit false.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "DynDNS")
  protected Boolean dynDNS;

  /**
   * Null when no Extension element is present; nothing creates a default.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Extension")
  protected NetworkCapabilitiesExtension extension;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "IPFilter")
  protected Boolean ipFilter;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "IPVersion6")
  protected Boolean ipVersion6;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "ZeroConfiguration")
  protected Boolean zeroConfiguration;

  /**
   * Returns the wrapper as stored; unboxing it in a condition throws NullPointerException when the
   * flag was absent, and the same holds for every is method here.
   */
  public Boolean isDynDNS() {
    return dynDNS;
  }

  public void setDynDNS(Boolean value) {
    dynDNS = value;
  }

  public NetworkCapabilitiesExtension getExtension() {
    return extension;
  }

  public void setExtension(NetworkCapabilitiesExtension value) {
    extension = value;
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

  public Boolean isZeroConfiguration() {
    return zeroConfiguration;
  }

  public void setZeroConfiguration(Boolean value) {
    zeroConfiguration = value;
  }
}
