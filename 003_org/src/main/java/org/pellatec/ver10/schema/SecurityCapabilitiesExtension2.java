/*
 * Extends the security capabilities with 802.1X support, remote user handling and the EAP methods
 * a device supports.
 */
package org.pellatec.ver10.schema;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's SecurityCapabilitiesExtension2 element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "SecurityCapabilitiesExtension2")
public class SecurityCapabilitiesExtension2 {

  /**
   * Null means the element is absent. isDot1X returns the Boolean itself, so unboxing a missing
   * value into a boolean throws NullPointerException.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Dot1X")
  protected Boolean dot1X;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "RemoteUserHandling")
  protected Boolean remoteUserHandling;

  /**
   * EAP methods are kept as plain integers, one per SupportedEAPMethod element. The getter creates
   * the list on first call and returns it live.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "SupportedEAPMethod")
  protected List<Integer> supportedEAPMethod;

  public Boolean isDot1X() {
    return dot1X;
  }

  public void setDot1X(Boolean value) {
    dot1X = value;
  }

  public Boolean isRemoteUserHandling() {
    return remoteUserHandling;
  }

  public void setRemoteUserHandling(Boolean value) {
    remoteUserHandling = value;
  }

  public List<Integer> getSupportedEAPMethod() {
    if (supportedEAPMethod == null) {
      supportedEAPMethod = new ArrayList<Integer>();
    }
    return supportedEAPMethod;
  }
}
