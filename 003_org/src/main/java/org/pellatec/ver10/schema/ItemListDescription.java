/*
 * Holds two lists, read from and written to XML by JAXB: simple item descriptions and element item
 * descriptions, each a name plus a qualified type carried as attributes. With field access JAXB
 * fills the lists directly, while callers reach them only through the getters, which create an
 * empty list on first use so entries can be added without a setter.
 */
package org.pellatec.ver10.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/**
 * The protocol's ItemListDescription: the names and types of the simple and element items a
 * message of an event topic carries.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "ItemListDescription")
public class ItemListDescription {

  /**
   * Null until the getter or JAXB assigns a list; entries keep the order of the
   * SimpleItemDescription child elements.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "SimpleItemDescription")
  protected List<ItemListDescription.SimpleItemDescription> simpleItemDescription;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "ElementItemDescription")
  protected List<ItemListDescription.ElementItemDescription> elementItemDescription;

  /**
   * Returns the field itself, not a copy, so adding to it changes what is marshalled; when the
   * field is null it creates and keeps an empty ArrayList, so it never returns null.
   */
  public List<ItemListDescription.SimpleItemDescription> getSimpleItemDescription() {
    if (simpleItemDescription == null) {
      simpleItemDescription = new ArrayList<ItemListDescription.SimpleItemDescription>();
    }
    return simpleItemDescription;
  }

  /**
   * Same lazy creation as the simple list: the returned list is the field itself and is never
   * null.
   */
  public List<ItemListDescription.ElementItemDescription> getElementItemDescription() {
    if (elementItemDescription == null) {
      elementItemDescription = new ArrayList<ItemListDescription.ElementItemDescription>();
    }
    return elementItemDescription;
  }

  /** A simple item's name and its XML schema type. */
  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "")
  public static class SimpleItemDescription {

    @XmlAttribute(name = "Name", required = true)
    protected String name;

    /**
     * As a QName attribute, JAXB resolves its prefix against the namespace declarations in scope,
     * so the value holds a namespace URI and local part rather than the raw text.
     */
    @XmlAttribute(name = "Type", required = true)
    protected QName type;

    public String getName() {
      return name;
    }

    public QName getType() {
      return type;
    }
  }

  /** An element item's name and its XML schema element type. */
  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "")
  public static class ElementItemDescription {

    @XmlAttribute(name = "Name", required = true)
    protected String name;

    @XmlAttribute(name = "Type", required = true)
    protected QName type;

    public String getName() {
      return name;
    }

    public QName getType() {
      return type;
    }
  }
}
