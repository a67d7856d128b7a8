/*
 * Describes one service entry: a namespace string, a version structure from the schema package and
 * an address string. Without a root-element annotation it only occurs nested in another element,
 * and field access means the accessors play no part in binding.
 */
package org.pellatec.ver10.device.wsdl;

import org.pellatec.ver10.schema.*;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's Service element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "Service")
public class Service {

  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "Namespace")
  protected String namespace;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "Version")
  protected OnvifVersion version;

  /**
   * The field is xAddr while the element is XAddr; the annotation's name is what binds, so the
   * case of the field name does not matter.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "XAddr")
  protected String xAddr;

  public String getNamespace() {
    return namespace;
  }

  public void setNamespace(String value) {
    namespace = value;
  }

  public OnvifVersion getVersion() {
    return version;
  }

  public void setVersion(OnvifVersion value) {
    version = value;
  }

  public String getXAddr() {
    return xAddr;
  }

  public void setXAddr(String value) {
    xAddr = value;
  }
}
