/*
 * Holds whether NTP servers come from DHCP, plus two lists of NetworkHost entries: those obtained
 * from DHCP and those set by hand. JAXB fills all three fields directly.
 */
package org.pellatec.ver10.schema;

import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's NTPInformation element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "NTPInformation")
public class NTPInformation {

  /**
   * A Boolean, so an absent FromDHCP element reads as null rather than false.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "FromDHCP")
  protected Boolean fromDHCP;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "NTPFromDHCP")
  protected List<NetworkHost> ntpFromDHCP;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "NTPManual")
  protected List<NetworkHost> ntpManual;

  public Boolean isFromDHCP() {
    return fromDHCP;
  }

  public void setFromDHCP(Boolean value) {
    fromDHCP = value;
  }

  /**
   * Returns the field itself; with no setter and no lazy creation, it is null unless JAXB assigned
   * a list while reading, so check before using or adding.
   */
  public List<NetworkHost> getNTPFromDHCP() {
    return ntpFromDHCP;
  }

  public List<NetworkHost> getNTPManual() {
    return ntpManual;
  }
}
