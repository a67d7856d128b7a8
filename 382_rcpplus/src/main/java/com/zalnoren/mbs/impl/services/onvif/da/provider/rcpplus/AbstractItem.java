/*
 * Base for ONVIF device class objects: it stores the device class name, property and operation
 * names and a service id given at construction, and answers the item interface with these or with
 * fixed empty results. The device SPI must be supplied through setDeviceSpi before metadata is
 * requested, since both metadata lookups go through its home device admin SPI using the internal
 * class name. Subclasses report property changes through propertyChanged, which forwards the new
 * value, the device and this object to the same admin SPI.
 */
package com.zalnoren.mbs.impl.services.onvif.da.provider.rcpplus;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.hdm.HomeDeviceException;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi;
import com.zalnoren.mbs.services.onvif.da.hdm.adapter.api.OnvifDcSpi;
import com.zalnoren.mbs.services.onvif.da.hdm.adapter.api.OnvifDeviceSpi;

import java.util.List;
import java.util.Map;
import java.util.Set;

//AbstractItem for all onvif items
public abstract class AbstractItem implements OnvifDcSpi, FunctionalItem {
  /**
   * Both names start equal; getDeviceClass returns dc while the metadata lookups use dcInternal.
   */
  String dc;
  String dcInternal;

  /**
   * The arrays are kept and returned as passed, without copying.
   */
  final String[] propNames;
  final String[] opNames;
  final String serviceId;
  /**
   * Null until setDeviceSpi runs; checkHomeDevice guards the metadata calls that dereference it.
   */
  OnvifDeviceSpi hd = null;

  public AbstractItem(String deviceClass, final String[] properties, final String[] operations,
      String serviceId) {
    this.dc = this.dcInternal = deviceClass;
    this.propNames = properties;
    this.opNames = operations;
    this.serviceId = serviceId;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDeviceClass() {
    return dc;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String[] getPropertyNames() {
    return propNames;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String[] getOperationNames() {
    return opNames;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getDefaultPollingInterval(final String propertyName) {
    return 0;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @SuppressWarnings("unchecked")
  public Map<String, Object> getPropertyMetaData(final String property) {
    // Throws IllegalStateException when no device SPI has been set; when the admin SPI is absent
    // the result is null rather than an exception.
    checkHomeDevice();
    final HomeDeviceAdminSpi hdaSpi = hd.getHomeDeviceAdminSpi();
    return (hdaSpi == null) ? null : hdaSpi.getDefaultPropertyMetaData(dcInternal, null, property);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @SuppressWarnings("unchecked")
  public Map<String, String> getOperationMetaData(final String operation) {
    checkHomeDevice();
    final HomeDeviceAdminSpi hdaSpi = hd.getHomeDeviceAdminSpi();
    return (hdaSpi == null) ? null : hdaSpi.getDefaultOperationMetaData(dcInternal, null, operation);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getType() {
    // The identity, naming, tag, object class and attribute members return null or do nothing
    // here; FirmwareUpdateDC overrides attributes, tags and deinitialize.
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getUID() {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getName() {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setName(final String name) {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Set<String> getTags() {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setTags(Set<String> tags) {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<String> getObjectClass() {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Map<String, ?> getAttributes() {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ItemMetadata getItemMetadata() {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getServiceId() {
    return this.serviceId;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void initialize() throws HomeDeviceException {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void deinitialize() {
  }

  /*
   * ------------------------------------------------------------------------------------- OnvifDcSpi
   */
  /**
   * {@inheritDoc}
   */
  @Override
  public void setDeviceSpi(final OnvifDeviceSpi hd) {
    // Replaces any earlier device SPI; FirmwareUpdateDC calls this first so that hd is set before
    // it publishes properties through it.
    this.hd = hd;

  }

  /*
   * ----------------------------------------------------------------------------------------- Utility
   */

  protected void checkHomeDevice() {
    if (hd == null) {
      throw new IllegalStateException("home device is null");
    }
  }

  /**
   * Passes the device SPI and this object, with the property name and value, to the admin SPI;
   * when that SPI is null the change is dropped without notice.
   */
  protected void propertyChanged(String propName, final Object propertyValue) {
    @SuppressWarnings("unchecked")
    final HomeDeviceAdminSpi hdaSpi = hd.getHomeDeviceAdminSpi();
    if (hdaSpi != null)
      hdaSpi.deviceClassObjectPropertyChanged(hd, this, propName, propertyValue);
  }

}
