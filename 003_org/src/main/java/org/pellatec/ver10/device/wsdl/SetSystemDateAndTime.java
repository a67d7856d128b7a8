/*
 * Request bundling how the time is to be set, a daylight-saving flag, a time zone and a UTC
 * date-time, all as child elements of one root element. TimeZone here is not java.util.TimeZone,
 * since this file imports nothing from java.util, and resolves through the schema-package or
 * same-package types.
 */
package org.pellatec.ver10.device.wsdl;

import org.pellatec.ver10.schema.*;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's SetSystemDateAndTime element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "SetSystemDateAndTime")
@XmlRootElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "SetSystemDateAndTime")
public class SetSystemDateAndTime {

  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "DateTimeType")
  protected SetDateTimeType dateTimeType;

  /**
   * Unlike the other fields this is a primitive boolean, so it is always written out and reads as
   * false when the element was missing; absent and false cannot be told apart.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "DaylightSavings")
  protected boolean daylightSavings;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "TimeZone")
  protected TimeZone timeZone;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "UTCDateTime")
  protected DateTime utcDateTime;

  public SetDateTimeType getDateTimeType() {
    return dateTimeType;
  }

  public void setDateTimeType(SetDateTimeType value) {
    dateTimeType = value;
  }

  public boolean getDaylightSavings() {
    return daylightSavings;
  }

  public void setDaylightSavings(boolean value) {
    daylightSavings = value;
  }

  public TimeZone getTimeZone() {
    return timeZone;
  }

  public void setTimeZone(TimeZone value) {
    timeZone = value;
  }

  public DateTime getUTCDateTime() {
    return utcDateTime;
  }

  /**
   * Stores the reference as given; null omits UTCDateTime from the marshalled request.
   */
  public void setUTCDateTime(DateTime value) {
    utcDateTime = value;
  }
}
