/*
 * Holds an optional Auxiliary flag and a list of AuxiliaryCommands strings, one entry for each
 * repeated AuxiliaryCommands element.
 */
package org.pellatec.ver10.schema;

import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's IOCapabilitiesExtension element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "IOCapabilitiesExtension")
public class IOCapabilitiesExtension {

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Auxiliary")
  protected Boolean auxiliary;

  /**
   * The getter does not create a list, so it returns null until one is set or filled in; check for
   * null before adding to it or iterating over it.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "AuxiliaryCommands")
  protected List<String> auxiliaryCommands;

  public Boolean isAuxiliary() {
    return auxiliary;
  }

  public void setAuxiliary(Boolean value) {
    auxiliary = value;
  }

  public List<String> getAuxiliaryCommands() {
    return auxiliaryCommands;
  }

  /**
   * Stores the caller's list itself, so later changes to that list show through this object.
   */
  public void setAuxiliaryCommands(List<String> value) {
    auxiliaryCommands = value;
  }
}
