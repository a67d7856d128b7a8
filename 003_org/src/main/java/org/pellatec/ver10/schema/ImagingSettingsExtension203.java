/*
 * Holds optional tone compensation, defogging and noise reduction settings, plus a link to the
 * next extension level (ImagingSettingsExtension204). It extends the chain that starts at
 * ImagingSettingsExtension202. Every field may be null, and the accessors only get and set them.
 */
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder fixes the element order: tone compensation, defogging, noise reduction, then
 * extension. The extension must stay last to keep that layout.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
  namespace = "http://www.pellatec.org/ver10/schema",
  name = "ImagingSettingsExtension203",
  propOrder = {"toneCompensation", "defogging", "noiseReduction", "extension"}
)
public class ImagingSettingsExtension203 {

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "ToneCompensation")
  protected ToneCompensation toneCompensation;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Defogging")
  protected Defogging defogging;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "NoiseReduction")
  protected NoiseReduction noiseReduction;

  // Points further down the extension chain. If it is null, nothing deeper is written.
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Extension")
  protected ImagingSettingsExtension204 extension;

  public ToneCompensation getToneCompensation() {
    return toneCompensation;
  }

  public void setToneCompensation(ToneCompensation value) {
    toneCompensation = value;
  }

  public Defogging getDefogging() {
    return defogging;
  }

  public void setDefogging(Defogging value) {
    defogging = value;
  }

  public NoiseReduction getNoiseReduction() {
    return noiseReduction;
  }

  public void setNoiseReduction(NoiseReduction value) {
    noiseReduction = value;
  }

  public ImagingSettingsExtension204 getExtension() {
    return extension;
  }

  public void setExtension(ImagingSettingsExtension204 value) {
    extension = value;
  }

}
