/*
 * Holds a repeatable list of IR-cut-filter auto-adjustment entries and a nested extension object
 * of the next level (ImagingSettingsExtension203). Both are bound by JAXB field access in the
 * order set by propOrder.
 */
package org.pellatec.ver10.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
  namespace = "http://www.pellatec.org/ver10/schema",
  name = "ImagingSettingsExtension202",
  propOrder = {"irCutFilterAutoAdjustment", "extension"}
)
public class ImagingSettingsExtension202 {

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "IrCutFilterAutoAdjustment")
  protected List<IrCutFilterAutoAdjustment> irCutFilterAutoAdjustment;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Extension")
  protected ImagingSettingsExtension203 extension;

  // The list is created lazily, so this never returns null. There is no setter: callers add
  // entries by mutating the returned list, and an empty list marshals no elements.
  public List<IrCutFilterAutoAdjustment> getIrCutFilterAutoAdjustment() {
    if (irCutFilterAutoAdjustment == null) {
      irCutFilterAutoAdjustment = new ArrayList<>();
    }
    return irCutFilterAutoAdjustment;
  }

  public ImagingSettingsExtension203 getExtension() {
    return extension;
  }

  public void setExtension(ImagingSettingsExtension203 value) {
    extension = value;
  }

}
