/*
 * Maps an imaging-settings XML element to a Java object through JAXB, binding each child element
 * straight to a field. It covers three scalar Float adjustments, one enum mode and several nested
 * setting objects, plus a chained extension object and a catch-all map for attributes the schema
 * does not name. Getters and setters only read and write fields, with no validation or defaulting.
 * Any field left null is simply absent from the object and stays unset until a caller or the
 * unmarshaller fills it.
 */
package org.pellatec.ver10.schema;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/**
 * FIELD access makes JAXB read and write the fields directly rather than calling the accessors.
 * propOrder fixes the order of child elements when marshalling. Renaming a field without updating
 * this list breaks the mapping.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
  namespace = "http://www.pellatec.org/ver10/schema",
  name = "ImagingSettings20",
  propOrder = {"backlightCompensation", "brightness", "colorSaturation", "contrast", "exposure", "focus", "irCutFilter", "sharpness", "wideDynamicRange", "whiteBalance", "extension"}
)
public class ImagingSettings20 {

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "BacklightCompensation")
  protected BacklightCompensation20 backlightCompensation;

  // Brightness, colorSaturation, contrast and sharpness are boxed Floats, so null can mean the
  // element was absent. A primitive float would turn an absent element into 0.0.
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Brightness")
  protected Float brightness;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "ColorSaturation")
  protected Float colorSaturation;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Contrast")
  protected Float contrast;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Exposure")
  protected Exposure20 exposure;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Focus")
  protected FocusConfiguration20 focus;

  // Tells JAXB to treat the enum as an xs:string in the schema. The enum's own mapping decides
  // which text values are accepted.
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "IrCutFilter")
  @XmlSchemaType(name = "string")
  protected IrCutFilterMode irCutFilter;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Sharpness")
  protected Float sharpness;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "WideDynamicRange")
  protected WideDynamicRange20 wideDynamicRange;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "WhiteBalance")
  protected WhiteBalance20 whiteBalance;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Extension")
  protected ImagingSettingsExtension20 extension;

  // Collects any attribute on this element that has no mapped field, keyed by qualified name. It
  // starts as an empty map, never null, so round-tripping keeps unknown attributes.
  @XmlAnyAttribute
  private Map<QName, String> otherAttributes = new HashMap<>();

  public BacklightCompensation20 getBacklightCompensation() {
    return backlightCompensation;
  }

  public void setBacklightCompensation(BacklightCompensation20 value) {
    backlightCompensation = value;
  }

  public Float getBrightness() {
    return brightness;
  }

  public void setBrightness(Float value) {
    brightness = value;
  }

  public Float getColorSaturation() {
    return colorSaturation;
  }

  public void setColorSaturation(Float value) {
    colorSaturation = value;
  }

  public Float getContrast() {
    return contrast;
  }

  public void setContrast(Float value) {
    contrast = value;
  }

  public Exposure20 getExposure() {
    return exposure;
  }

  public void setExposure(Exposure20 value) {
    exposure = value;
  }

  public FocusConfiguration20 getFocus() {
    return focus;
  }

  public void setFocus(FocusConfiguration20 value) {
    focus = value;
  }

  public IrCutFilterMode getIrCutFilter() {
    return irCutFilter;
  }

  public void setIrCutFilter(IrCutFilterMode value) {
    irCutFilter = value;
  }

  public Float getSharpness() {
    return sharpness;
  }

  public void setSharpness(Float value) {
    sharpness = value;
  }

  public WideDynamicRange20 getWideDynamicRange() {
    return wideDynamicRange;
  }

  public void setWideDynamicRange(WideDynamicRange20 value) {
    wideDynamicRange = value;
  }

  public WhiteBalance20 getWhiteBalance() {
    return whiteBalance;
  }

  public void setWhiteBalance(WhiteBalance20 value) {
    whiteBalance = value;
  }

  public ImagingSettingsExtension20 getExtension() {
    return extension;
  }

  public void setExtension(ImagingSettingsExtension20 value) {
    extension = value;
  }

  // Returns the live map rather than a copy. Callers add or remove attributes by changing it
  // directly, and there is no setter.
  public Map<QName, String> getOtherAttributes() {
    return otherAttributes;
  }

}
