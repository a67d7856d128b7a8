/*
 * Describes a transport as a TransportProtocol plus an optional tunnel that is itself a Transport,
 * so transports can nest to any depth, each level bound to its own Tunnel element.
 */
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's Transport element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "Transport")
public class Transport {

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Protocol")
  protected TransportProtocol protocol;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Tunnel")
  protected Transport tunnel;

  public TransportProtocol getProtocol() {
    return protocol;
  }

  public void setProtocol(TransportProtocol value) {
    protocol = value;
  }

  /**
   * Null ends the chain; code walking the tunnels should stop there.
   */
  public Transport getTunnel() {
    return tunnel;
  }

  public void setTunnel(Transport value) {
    tunnel = value;
  }
}
