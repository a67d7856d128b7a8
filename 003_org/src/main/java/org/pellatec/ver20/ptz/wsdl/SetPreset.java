/*
 * Request carrying three strings (preset name, preset token and profile token), which JAXB
 * marshals as the root element SetPreset. SetPresetResponse returns a preset token in reply.
 */
package org.pellatec.ver20.ptz.wsdl;

import org.pellatec.ver10.schema.*;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's SetPreset element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver20/ptz/wsdl", name = "SetPreset")
@XmlRootElement(namespace = "http://www.pellatec.org/ver20/ptz/wsdl", name = "SetPreset")
public class SetPreset {

  /**
   * Stored as given, with no length or character checks.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver20/ptz/wsdl", name = "PresetName")
  protected String presetName;

  /**
   * May be left null; SetPresetResponse.presetToken is a separate field, and nothing here copies
   * it back.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver20/ptz/wsdl", name = "PresetToken")
  protected String presetToken;

  @XmlElement(namespace = "http://www.pellatec.org/ver20/ptz/wsdl", name = "ProfileToken")
  protected String profileToken;

  public String getPresetName() {
    return presetName;
  }

  public void setPresetName(String value) {
    presetName = value;
  }

  public String getPresetToken() {
    return presetToken;
  }

  public void setPresetToken(String value) {
    presetToken = value;
  }

  public String getProfileToken() {
    return profileToken;
  }

  public void setProfileToken(String value) {
    profileToken = value;
  }
}
