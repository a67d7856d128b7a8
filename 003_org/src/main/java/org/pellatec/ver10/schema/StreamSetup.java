/*
 * Pairs a StreamType, which picks unicast or multicast, with a Transport that gives the protocol
 * and any tunnel; both fields are optional and bound directly by JAXB.
 */
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's StreamSetup element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "StreamSetup")
public class StreamSetup {

  /**
   * Holds the enum, so on the wire this appears as the text RTP-Unicast or RTP-Multicast.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Stream")
  protected StreamType stream;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Transport")
  protected Transport transport;

  public StreamType getStream() {
    return stream;
  }

  public void setStream(StreamType value) {
    stream = value;
  }

  public Transport getTransport() {
    return transport;
  }

  public void setTransport(Transport value) {
    transport = value;
  }
}
