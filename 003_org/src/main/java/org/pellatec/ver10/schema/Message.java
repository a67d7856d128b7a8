/*
 * A JAXB-mapped message with three ItemList parts named Data, Key and Source, an optional
 * PropertyOperation and a UtcTime timestamp. The getters and setters only read and replace fields,
 * with no copying or checks.
 */
package org.pellatec.ver10.schema;

import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's Message element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "Message")
public class Message {

  /**
   * The three ItemList parts are independent of each other; any of them may be null when its
   * element is absent.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Data")
  protected ItemList data;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Key")
  protected ItemList key;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "PropertyOperation")
  protected PropertyOperation propertyOperation;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Source")
  protected ItemList source;

  /**
   * An XMLGregorianCalendar keeps the lexical date-time fields, including any time zone offset, as
   * read; nothing here converts it to UTC or checks it.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "UtcTime")
  protected XMLGregorianCalendar utcTime;

  public ItemList getData() {
    return data;
  }

  public void setData(ItemList value) {
    data = value;
  }

  public ItemList getKey() {
    return key;
  }

  public void setKey(ItemList value) {
    key = value;
  }

  public PropertyOperation getPropertyOperation() {
    return propertyOperation;
  }

  public void setPropertyOperation(PropertyOperation value) {
    propertyOperation = value;
  }

  public ItemList getSource() {
    return source;
  }

  public void setSource(ItemList value) {
    source = value;
  }

  public XMLGregorianCalendar getUtcTime() {
    return utcTime;
  }

  public void setUtcTime(XMLGregorianCalendar value) {
    utcTime = value;
  }
}
