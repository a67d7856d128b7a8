/*
 * Describes a network host by a DNS name, an IPv4 address, an IPv6 address and a NetworkHostType,
 * each an optional element that JAXB fills through its field.
 */
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's NetworkHost element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "NetworkHost")
public class NetworkHost {

  /**
   * The odd field names do not matter on the wire; the annotation names DNSname, IPv4Address and
   * IPv6Address fix the elements.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "DNSname")
  protected String dnSname;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "IPv4Address")
  protected String iPv4Address;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "IPv6Address")
  protected String iPv6Address;

  /**
   * Nothing in the class ties type to the address fields: any of the three may be set or null no
   * matter which type is given.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Type")
  protected NetworkHostType type;

  public String getDNSname() {
    return dnSname;
  }

  public void setDNSname(String value) {
    dnSname = value;
  }

  public String getIPv4Address() {
    return iPv4Address;
  }

  public void setIPv4Address(String value) {
    iPv4Address = value;
  }

  public String getIPv6Address() {
    return iPv6Address;
  }

  public void setIPv6Address(String value) {
    iPv6Address = value;
  }

  public NetworkHostType getType() {
    return type;
  }

  public void setType(NetworkHostType value) {
    type = value;
  }
}
