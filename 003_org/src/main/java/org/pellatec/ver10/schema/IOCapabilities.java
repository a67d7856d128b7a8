/*
 * Combines two optional counts, InputConnectors and RelayOutputs, with an optional nested
 * IOCapabilitiesExtension. All three are reference types, so each reads null when its element is
 * missing; this RelayOutputs is separate from the RelayOutputs count in DeviceIOCapabilities.
 */
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's IOCapabilities element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "IOCapabilities")
public class IOCapabilities {

  /**
   * The only path to the Auxiliary flag and the AuxiliaryCommands list, both held in
   * IOCapabilitiesExtension.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Extension")
  protected IOCapabilitiesExtension extension;

  /**
   * Boxed Integer: null means absent and must be checked before unboxing into int.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "InputConnectors")
  protected Integer inputConnectors;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "RelayOutputs")
  protected Integer relayOutputs;

  public IOCapabilitiesExtension getExtension() {
    return extension;
  }

  public void setExtension(IOCapabilitiesExtension value) {
    extension = value;
  }

  public Integer getInputConnectors() {
    return inputConnectors;
  }

  public void setInputConnectors(Integer value) {
    inputConnectors = value;
  }

  public Integer getRelayOutputs() {
    return relayOutputs;
  }

  public void setRelayOutputs(Integer value) {
    relayOutputs = value;
  }
}
