/*
 * Reply giving where to upload firmware and two waiting times, the times held as XML Schema
 * durations from javax.xml.datatype rather than as numbers of seconds.
 */
package org.pellatec.ver10.device.wsdl;

import javax.xml.datatype.Duration;
import org.pellatec.ver10.schema.*;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's StartFirmwareUpgradeResponse element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "StartFirmwareUpgradeResponse")
@XmlRootElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "StartFirmwareUpgradeResponse")
public class StartFirmwareUpgradeResponse {

  /**
   * A Duration may mix fields such as minutes and seconds; to get milliseconds use getTimeInMillis
   * with a start date, so PT1M30S yields 90000.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "ExpectedDownTime")
  protected Duration expectedDownTime;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "UploadDelay")
  protected Duration uploadDelay;

  /**
   * Kept as a plain string, not a URI object, so no syntax check happens when the reply is read.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "UploadUri")
  protected String uploadUri;

  public Duration getExpectedDownTime() {
    return expectedDownTime;
  }

  public void setExpectedDownTime(Duration value) {
    expectedDownTime = value;
  }

  /**
   * Returns null if the reply had no UploadDelay element.
   */
  public Duration getUploadDelay() {
    return uploadDelay;
  }

  public void setUploadDelay(Duration value) {
    uploadDelay = value;
  }

  public String getUploadUri() {
    return uploadUri;
  }

  public void setUploadUri(String value) {
    uploadUri = value;
  }
}
