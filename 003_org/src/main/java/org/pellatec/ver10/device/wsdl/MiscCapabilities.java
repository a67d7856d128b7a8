/*
 * Lists the auxiliary command strings a device reports among its miscellaneous capabilities; it is
 * a nested type with no root element of its own.
 */
package org.pellatec.ver10.device.wsdl;

import java.util.ArrayList;
import java.util.List;
import org.pellatec.ver10.schema.*;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's MiscCapabilities element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "MiscCapabilities")
public class MiscCapabilities {

  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "AuxiliaryCommands")
  protected List<String> auxiliaryCommands;

  /**
   * Never returns null: an absent element yields a new empty list kept in the field, and changes
   * to the returned list change the object itself.
   */
  public List<String> getAuxiliaryCommands() {
    if (auxiliaryCommands == null) {
      auxiliaryCommands = new ArrayList<String>();
    }
    return auxiliaryCommands;
  }
}
