/*
 * Reply to SetPreset holding one preset token string, which JAXB reads from the root element
 * SetPresetResponse.
 */
package org.pellatec.ver20.ptz.wsdl;

import org.pellatec.ver10.schema.*;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's SetPresetResponse element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver20/ptz/wsdl", name = "SetPresetResponse")
@XmlRootElement(namespace = "http://www.pellatec.org/ver20/ptz/wsdl", name = "SetPresetResponse")
public class SetPresetResponse {

  /**
   * Null when the reply has no PresetToken element; a caller that uses it as a map key or compares
   * it must handle null.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver20/ptz/wsdl", name = "PresetToken")
  protected String presetToken;

  public String getPresetToken() {
    return presetToken;
  }

  public void setPresetToken(String value) {
    presetToken = value;
  }
}
