/*
 * Holds four optional Boolean flags for HTTP-based system operations, each bound to its own
 * element. JAXB sets the fields directly, so a flag the device does not report stays null, and a
 * null flag is left out when the object is written back.
 */
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's SystemCapabilitiesExtension element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "SystemCapabilitiesExtension")
public class SystemCapabilitiesExtension {

  /**
   * Callers should test for null before using a flag in a condition, since unboxing null throws
   * NullPointerException.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "HttpFirmwareUpgrade")
  protected Boolean httpFirmwareUpgrade;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "HttpSupportInformation")
  protected Boolean httpSupportInformation;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "HttpSystemBackup")
  protected Boolean httpSystemBackup;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "HttpSystemLogging")
  protected Boolean httpSystemLogging;

  /**
   * Uses the is prefix as Boolean accessors do and returns the field unchanged, null included.
   */
  public Boolean isHttpFirmwareUpgrade() {
    return httpFirmwareUpgrade;
  }

  public void setHttpFirmwareUpgrade(Boolean value) {
    httpFirmwareUpgrade = value;
  }

  public Boolean isHttpSupportInformation() {
    return httpSupportInformation;
  }

  public void setHttpSupportInformation(Boolean value) {
    httpSupportInformation = value;
  }

  public Boolean isHttpSystemBackup() {
    return httpSystemBackup;
  }

  public void setHttpSystemBackup(Boolean value) {
    httpSystemBackup = value;
  }

  public Boolean isHttpSystemLogging() {
    return httpSystemLogging;
  }

  public void setHttpSystemLogging(Boolean value) {
    httpSystemLogging = value;
  }
}
