/*
 * Holds hour, minute and second as primitive ints bound to three elements. Unlike the boxed fields
 * elsewhere in this package, they cannot be null: a missing element leaves 0, and every field is
 * always written out.
 */
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's Time element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "Time")
public class Time {

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Hour")
  protected int hour;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Minute")
  protected int minute;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Second")
  protected int second;

  public int getHour() {
    return hour;
  }

  /**
   * Stores any int with no range check, so 25 or -1 is kept and later written as is.
   */
  public void setHour(int value) {
    hour = value;
  }

  public int getMinute() {
    return minute;
  }

  public void setMinute(int value) {
    minute = value;
  }

  public int getSecond() {
    return second;
  }

  public void setSecond(int value) {
    second = value;
  }
}
