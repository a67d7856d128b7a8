/*
 * Reports system-level capabilities of a device: feature flags, two numeric limits and two
 * repeated string lists. Scalar fields are boxed so an absent element leaves null rather than
 * false or zero. The two lists have getters only and are filled by JAXB while unmarshalling. With
 * no root-element annotation, instances appear only nested in another element.
 */
package org.pellatec.ver10.device.wsdl;

import java.util.List;
import org.pellatec.ver10.schema.*;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's SystemCapabilities element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "SystemCapabilities")
public class SystemCapabilities {

  /**
   * Each AutoGeo element becomes one list entry in document order; for example two AutoGeo
   * elements with texts a and b unmarshal to [a, b], and marshalling writes one element per entry.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "AutoGeo")
  protected List<String> autoGeo;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "DiscoveryBye")
  protected Boolean discoveryBye;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "DiscoveryResolve")
  protected Boolean discoveryResolve;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "FirmwareUpgrade")
  protected Boolean firmwareUpgrade;

  /**
   * Counts are Integer: null means the element was absent, while an element with text 0 gives 0;
   * unboxing null throws NullPointerException.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "GeoLocationEntries")
  protected Integer geoLocationEntries;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "HttpFirmwareUpgrade")
  protected Boolean httpFirmwareUpgrade;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "HttpSupportInformation")
  protected Boolean httpSupportInformation;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "HttpSystemBackup")
  protected Boolean httpSystemBackup;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "HttpSystemLogging")
  protected Boolean httpSystemLogging;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "MaxStorageConfigurations")
  protected Integer maxStorageConfigurations;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "RemoteDiscovery")
  protected Boolean remoteDiscovery;

  /**
   * This flag shares its name with the empty StorageConfiguration class in this package, but its
   * type is Boolean; that class plays no part in this field.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "StorageConfiguration")
  protected Boolean storageConfiguration;

  /**
   * Same repeated-element binding as AutoGeo, with one string per StorageTypesSupported element.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "StorageTypesSupported")
  protected List<String> storageTypesSupported;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "SystemBackup")
  protected Boolean systemBackup;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "SystemLogging")
  protected Boolean systemLogging;

  /**
   * Returns the list itself, so changes made through it are what gets marshalled; it can be null
   * when no AutoGeo element was read, and there is no setter, so check for null before use.
   */
  public List<String> getAutoGeo() {
    return autoGeo;
  }

  /**
   * Returns the boxed flag unchanged; Boolean.TRUE.equals on the result treats an absent element
   * as false without risking NullPointerException.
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

  public Boolean isFirmwareUpgrade() {
    return firmwareUpgrade;
  }

  public void setFirmwareUpgrade(Boolean value) {
    firmwareUpgrade = value;
  }

  public Integer getGeoLocationEntries() {
    return geoLocationEntries;
  }

  public void setGeoLocationEntries(Integer value) {
    geoLocationEntries = value;
  }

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

  public Integer getMaxStorageConfigurations() {
    return maxStorageConfigurations;
  }

  public void setMaxStorageConfigurations(Integer value) {
    maxStorageConfigurations = value;
  }

  public Boolean isRemoteDiscovery() {
    return remoteDiscovery;
  }

  public void setRemoteDiscovery(Boolean value) {
    remoteDiscovery = value;
  }

  public Boolean isStorageConfiguration() {
    return storageConfiguration;
  }

  public void setStorageConfiguration(Boolean value) {
    storageConfiguration = value;
  }

  /**
   * Behaves like getAutoGeo: the live list or null, with no setter.
   */
  public List<String> getStorageTypesSupported() {
    return storageTypesSupported;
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

  /**
   * Like every setter here, stores the value as passed; null drops the element from output.
   */
  public void setSystemLogging(Boolean value) {
    systemLogging = value;
  }
}
