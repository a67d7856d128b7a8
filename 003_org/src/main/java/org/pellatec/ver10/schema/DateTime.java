/*
 * Pairs a Date with a Time as two independent nested objects; either may be null when its element
 * is missing, so readers must check both before combining them.
 */
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's DateTime element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "DateTime")
public class DateTime {

  /**
   * Shares no state with time: setting one never touches the other.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Date")
  protected Date date;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Time")
  protected Time time;

  public Date getDate() {
    return date;
  }

  public void setDate(Date value) {
    date = value;
  }

  public Time getTime() {
    return time;
  }

  public void setTime(Time value) {
    time = value;
  }
}
