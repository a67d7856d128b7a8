/*
 * Carries a calendar date as three separate int fields, Day, Month and Year, with no range check
 * and no check that the combination exists, so day 31 of month 2 is kept as given.
 */
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's Date element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "Date")
public class Date {

  /**
   * Primitive int, so a missing Day element leaves 0 rather than null, and callers cannot tell an
   * absent value from zero; the same holds for month and year.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Day")
  protected int day;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Month")
  protected int month;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Year")
  protected int year;

  public int getDay() {
    return day;
  }

  public void setDay(int value) {
    day = value;
  }

  public int getMonth() {
    return month;
  }

  public void setMonth(int value) {
    month = value;
  }

  public int getYear() {
    return year;
  }

  public void setYear(int value) {
    year = value;
  }
}
