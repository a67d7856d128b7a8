/*
 * Maps an imaging-status element holding a focus status object and an extension object, both
 * optional. Unmapped attributes are kept in a separate map. JAXB fills the fields directly, and
 * the accessors only expose them.
 */
package org.pellatec.ver10.schema;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
  namespace = "http://www.pellatec.org/ver10/schema",
  name = "ImagingStatus20",
  propOrder = {"focusStatus20", "extension"}
)
public class ImagingStatus20 {

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "FocusStatus20")
  protected FocusStatus20 focusStatus20;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Extension")
  protected ImagingStatus20Extension extension;

  // Starts as an empty HashMap and is returned live by getOtherAttributes. Unknown attributes
  // therefore survive unmarshal and marshal, and callers can edit them in place.
  @XmlAnyAttribute
  private Map<QName, String> otherAttributes = new HashMap<>();

  public FocusStatus20 getFocusStatus20() {
    return focusStatus20;
  }

  public void setFocusStatus20(FocusStatus20 value) {
    focusStatus20 = value;
  }

  public ImagingStatus20Extension getExtension() {
    return extension;
  }

  public void setExtension(ImagingStatus20Extension value) {
    extension = value;
  }

  public Map<QName, String> getOtherAttributes() {
    return otherAttributes;
  }

}
