/*
 * Groups four optional capability blocks, IO, Network, Security and System, each a nested object
 * reached through its own getter and setter. Every field starts null and stays null when the
 * matching element is absent, so callers must test each block before reading into it.
 */
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's DeviceCapabilities element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "DeviceCapabilities")
public class DeviceCapabilities {

  /**
   * The Java field is lower-case io while the element is IO; the accessors keep the upper-case
   * form, getIO and setIO.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "IO")
  protected IOCapabilities io;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Network")
  protected NetworkCapabilities network;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Security")
  protected SecurityCapabilities security;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "System")
  protected SystemCapabilities system;

  /**
   * Returns the stored reference itself, so changes made through it show up in this object.
   */
  public IOCapabilities getIO() {
    return io;
  }

  public void setIO(IOCapabilities value) {
    io = value;
  }

  public NetworkCapabilities getNetwork() {
    return network;
  }

  public void setNetwork(NetworkCapabilities value) {
    network = value;
  }

  public SecurityCapabilities getSecurity() {
    return security;
  }

  public void setSecurity(SecurityCapabilities value) {
    security = value;
  }

  public SystemCapabilities getSystem() {
    return system;
  }

  public void setSystem(SystemCapabilities value) {
    system = value;
  }
}
