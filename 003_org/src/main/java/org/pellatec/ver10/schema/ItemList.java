package org.pellatec.ver10.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's ItemList: the simple items (name and text value) of an event message, and its
 * element items, which are not mapped but filled in from the raw response as XML text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "ItemList")
public class ItemList {

  /**
   * Several SimpleItem elements may appear. Their document order is kept in this list.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "SimpleItem")
  protected List<ItemList.SimpleItem> simpleItem;

  /**
   * Filled from ElementItem elements when the XML is read. The defined items below are kept apart
   * from it.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "ElementItem")
  protected List<Object> elementItem;

  /**
   * Transient, so JAXB neither reads nor writes this list. Only code that calls the getter fills
   * it.
   */
  @XmlTransient
  protected List<ItemList.ElementItem> definedElementItems;

  /**
   * Creates the list on first call, so it never returns null. The field itself is returned, and
   * changes to it are what gets written out.
   */
  public List<ItemList.SimpleItem> getSimpleItem() {
    if (simpleItem == null) {
      simpleItem = new ArrayList<ItemList.SimpleItem>();
    }
    return simpleItem;
  }

  /**
   * Unlike the other getters here, this returns the field as it stands, so it is null when no
   * ElementItem was read. Callers must check.
   */
  public List<Object> getElementItem() {
    return elementItem;
  }

  /** The element items in raw XML form, as the events parser adds them. */
  public List<ItemList.ElementItem> getDefinedElementItems() {
    // Created on first call, so callers can add to it without a null check.
    if (definedElementItems == null) {
      definedElementItems = new ArrayList<ItemList.ElementItem>();
    }
    return definedElementItems;
  }

  /** A simple item: a name and its value as text. */
  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "")
  public static class SimpleItem {

    /**
     * Required only marks the schema. Without validation, an absent attribute leaves the field
     * null.
     */
    @XmlAttribute(name = "Name", required = true)
    protected String name;

    @XmlAttribute(name = "Value", required = true)
    protected String value;

    public String getName() {
      return name;
    }

    public String getValue() {
      return value;
    }
  }

  /** An element item: its name and its content as raw XML text. */
  public static class ElementItem {

    /**
     * Plain fields with no mapping. Only the setters give them values.
     */
    protected String name;

    protected String onvifClass;

    public String getName() {
      return name;
    }

    public void setName(String value) {
      name = value;
    }

    public String getOnvifClass() {
      return onvifClass;
    }

    public void setOnvifClass(String value) {
      onvifClass = value;
    }
  }
}
