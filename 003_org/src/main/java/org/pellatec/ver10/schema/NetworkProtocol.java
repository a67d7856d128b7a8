/*
 * Describes one network protocol: an Enabled flag, a NetworkProtocolType name and a list of ports,
 * each read by JAXB through its field.
 */
package org.pellatec.ver10.schema;

import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's NetworkProtocol element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "NetworkProtocol")
public class NetworkProtocol {

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Enabled")
  protected Boolean enabled;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Name")
  protected NetworkProtocolType name;

  /**
   * Each Port element becomes one Integer entry, in document order.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Port")
  protected List<Integer> port;

  /**
   * A Boolean wrapper: null when Enabled is absent, so unboxing it throws NullPointerException.
   */
  public Boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(Boolean value) {
    enabled = value;
  }

  public NetworkProtocolType getName() {
    return name;
  }

  public void setName(NetworkProtocolType value) {
    name = value;
  }

  /**
   * Returns the field itself; with no setter and no lazy creation, it is null unless JAXB assigned
   * a list, so check before adding ports.
   */
  public List<Integer> getPort() {
    return port;
  }
}
