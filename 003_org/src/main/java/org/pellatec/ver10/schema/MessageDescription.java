/*
 * Describes a message's shape: ItemListDescription parts for Data, Key and Source plus a Property
 * flag, each an optional element that JAXB fills through the fields.
 */
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's MessageDescription element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "MessageDescription")
public class MessageDescription {

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Data")
  protected ItemListDescription data;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Key")
  protected ItemListDescription key;

  /**
   * A Boolean rather than boolean, so an absent Property element reads as null instead of false.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Property")
  protected Boolean property;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Source")
  protected ItemListDescription source;

  public ItemListDescription getData() {
    return data;
  }

  public void setData(ItemListDescription value) {
    data = value;
  }

  public ItemListDescription getKey() {
    return key;
  }

  public void setKey(ItemListDescription value) {
    key = value;
  }

  /**
   * Returns the wrapper as stored; unboxing the result in a condition throws NullPointerException
   * when the Property element was absent.
   */
  public Boolean isProperty() {
    return property;
  }

  public void setProperty(Boolean value) {
    property = value;
  }

  public ItemListDescription getSource() {
    return source;
  }

  public void setSource(ItemListDescription value) {
    source = value;
  }
}
