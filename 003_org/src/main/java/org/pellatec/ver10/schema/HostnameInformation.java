/*
 * Carries a host name string and a FromDHCP flag, both optional; the class does not relate them,
 * so a name may be present whether the flag is true, false or null.
 */
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's HostnameInformation element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "HostnameInformation")
public class HostnameInformation {

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "FromDHCP")
  protected Boolean fromDHCP;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Name")
  protected String name;

  /**
   * Boxed Boolean behind an is prefix: null means the FromDHCP element was absent, and unboxing it
   * directly throws NullPointerException.
   */
  public Boolean isFromDHCP() {
    return fromDHCP;
  }

  public void setFromDHCP(Boolean value) {
    fromDHCP = value;
  }

  public String getName() {
    return name;
  }

  public void setName(String value) {
    name = value;
  }
}
