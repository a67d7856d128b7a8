/*
 * Groups an address, an auto-start flag, a port and a TTL for multicast, each filled by JAXB
 * through its field with no checks in the accessors.
 */
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's MulticastConfiguration element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "MulticastConfiguration")
public class MulticastConfiguration {

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Address")
  protected IPAddress address;

  /**
   * A primitive boolean, so an absent AutoStart element reads as false.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "AutoStart")
  protected boolean autoStart;

  /**
   * Port and TTL are primitive ints: an absent element leaves 0, and no range check is made here,
   * so any int, negatives included, is stored as given.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Port")
  protected int port;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "TTL")
  protected int ttl;

  public IPAddress getAddress() {
    return address;
  }

  public void setAddress(IPAddress value) {
    address = value;
  }

  public boolean isAutoStart() {
    return autoStart;
  }

  public void setAutoStart(boolean value) {
    autoStart = value;
  }

  public int getPort() {
    return port;
  }

  public void setPort(int value) {
    port = value;
  }

  /**
   * The accessor is named getTTL while the field is ttl; JAXB maps the field under the
   * annotation's name TTL, so accessor names do not affect the XML.
   */
  public int getTTL() {
    return ttl;
  }

  public void setTTL(int value) {
    ttl = value;
  }
}
