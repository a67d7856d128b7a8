/*
 * Maps a layout made of a required, repeatable pane-layout list and an optional extension.
 * Unmapped attributes are collected in a map. The list has no setter and is changed in place
 * through its getter.
 */
package org.pellatec.ver10.schema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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
  name = "Layout",
  propOrder = {"paneLayout", "extension"}
)
public class Layout {

  // Required in the mapping, but nothing here stops it being empty or null before first access.
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "PaneLayout", required = true)
  protected List<PaneLayout> paneLayout;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Extension")
  protected LayoutExtension extension;

  @XmlAnyAttribute
  private Map<QName, String> otherAttributes = new HashMap<>();

  // Creates the list on first call, so the result is never null. Changes to the returned list are
  // what gets marshalled.
  public List<PaneLayout> getPaneLayout() {
    if (paneLayout == null) {
      paneLayout = new ArrayList<>();
    }
    return paneLayout;
  }

  public LayoutExtension getExtension() {
    return extension;
  }

  public void setExtension(LayoutExtension value) {
    extension = value;
  }

  public Map<QName, String> getOtherAttributes() {
    return otherAttributes;
  }

}
