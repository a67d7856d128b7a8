/*
 * Request whose one child element selects the kind of factory reset through a type from the schema
 * package; as a root element it can be marshalled on its own.
 */
package org.pellatec.ver10.device.wsdl;

import org.pellatec.ver10.schema.*;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's SetSystemFactoryDefault element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "SetSystemFactoryDefault")
@XmlRootElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "SetSystemFactoryDefault")
public class SetSystemFactoryDefault {

  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "FactoryDefault")
  protected FactoryDefaultType factoryDefault;

  public FactoryDefaultType getFactoryDefault() {
    return factoryDefault;
  }

  /**
   * Stores the reference unchanged; null leaves the FactoryDefault element out of the marshalled
   * request.
   */
  public void setFactoryDefault(FactoryDefaultType value) {
    factoryDefault = value;
  }
}
