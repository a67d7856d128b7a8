/*
 * Describes one address as a Type tag plus two text fields, one for IPv4 and one for IPv6. Nothing
 * links the tag to the fields: the code neither fills the matching field nor checks that the other
 * one is empty.
 */
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's IPAddress element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "IPAddress")
public class IPAddress {

  /**
   * The field names begin with lower-case i while the accessors use getIPv4Address and
   * getIPv6Address; the text is stored unparsed.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "IPv4Address")
  protected String iPv4Address;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "IPv6Address")
  protected String iPv6Address;

  /**
   * Null when the Type element is missing.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Type")
  protected IPType type;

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

  public IPType getType() {
    return type;
  }

  public void setType(IPType value) {
    type = value;
  }
}
