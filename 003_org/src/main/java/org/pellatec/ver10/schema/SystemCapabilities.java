/*
 * Reports which system-level features a device offers: discovery, firmware upgrade, backup,
 * logging and the protocol versions it supports. Further capabilities go in a nested extension
 * object. Every flag is a nullable Boolean, so an absent element stays distinct from false. The
 * versions list is the only member without a setter; it is filled through its getter.
 */
package org.pellatec.ver10.schema;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's SystemCapabilities element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "SystemCapabilities")
public class SystemCapabilities {

  /**
   * Each flag stays null until the XML supplies it or a setter is called.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "DiscoveryBye")
  protected Boolean discoveryBye;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "DiscoveryResolve")
  protected Boolean discoveryResolve;

  /**
   * Further capabilities sit in this nested object, which is null when the element is absent.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Extension")
  protected SystemCapabilitiesExtension extension;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "FirmwareUpgrade")
  protected Boolean firmwareUpgrade;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "RemoteDiscovery")
  protected Boolean remoteDiscovery;

  /**
   * A list, since a device may report several OnvifVersion entries. The getter creates it on first
   * call and returns it live.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "SupportedVersions")
  protected List<OnvifVersion> supportedVersions;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "SystemBackup")
  protected Boolean systemBackup;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "SystemLogging")
  protected Boolean systemLogging;

  /**
   * The is-getters return the Boolean wrapper, so a test such as if (caps.isDiscoveryBye()) throws
   * NullPointerException when the element was absent; Boolean.TRUE.equals(...) avoids that.
   */
  public Boolean isDiscoveryBye() {
    return discoveryBye;
  }

  public void setDiscoveryBye(Boolean value) {
    discoveryBye = value;
  }

  public Boolean isDiscoveryResolve() {
    return discoveryResolve;
  }

  public void setDiscoveryResolve(Boolean value) {
    discoveryResolve = value;
  }

  public SystemCapabilitiesExtension getExtension() {
    return extension;
  }

  public void setExtension(SystemCapabilitiesExtension value) {
    extension = value;
  }

  public Boolean isFirmwareUpgrade() {
    return firmwareUpgrade;
  }

  public void setFirmwareUpgrade(Boolean value) {
    firmwareUpgrade = value;
  }

  public Boolean isRemoteDiscovery() {
    return remoteDiscovery;
  }

  public void setRemoteDiscovery(Boolean value) {
    remoteDiscovery = value;
  }

  public List<OnvifVersion> getSupportedVersions() {
    if (supportedVersions == null) {
      supportedVersions = new ArrayList<OnvifVersion>();
    }
    return supportedVersions;
  }

  public Boolean isSystemBackup() {
    return systemBackup;
  }

  public void setSystemBackup(Boolean value) {
    systemBackup = value;
  }

  public Boolean isSystemLogging() {
    return systemLogging;
  }

  public void setSystemLogging(Boolean value) {
    systemLogging = value;
  }
}
