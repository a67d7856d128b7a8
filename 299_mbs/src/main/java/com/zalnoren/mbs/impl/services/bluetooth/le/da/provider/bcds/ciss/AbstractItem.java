/*
 * Gives BLE device-class objects that are also functional items a common base. The constructor
 * takes the device class, the property and operation names and the service identity, and the
 * getters return them as given. The device SPI arrives later through setDeviceSpi. Metadata
 * lookups and property-change reports both go through that device's home-device admin SPI, and
 * they return null or do nothing when it is absent. setDeviceSpi must be called before any method
 * that reads hd, but only the two metadata methods check for this first. Most FunctionalItem
 * accessors here return null, and the setters and lifecycle hooks do nothing.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.da.provider.bcds.ciss;

import com.zalnoren.mbs.services.bluetooth.le.da.hdm.adapter.api.BleDcSpi;
import com.zalnoren.mbs.services.bluetooth.le.da.hdm.adapter.api.BleDeviceSpi;
import com.zalnoren.mbs.services.btle.BluetoothLEDevice;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.hdm.HomeDeviceException;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base class implementing the Base Properties and Actions of a Functional Item. 
 */
public abstract class AbstractItem implements BleDcSpi, FunctionalItem {

  final String dc;
  final String[] propNames;
  final String[] opNames;
  final String serviceUid;
  final String serviceName;

  /**
   * Stays null from construction until setDeviceSpi runs. It is not final because the device is
   * injected after the object is built.
   */
  BleDeviceSpi hd = null;
  
  public AbstractItem(String dc, String[] propNames, String[] opNames, String serviceUid, String serviceName) {
    this.dc = dc;
    this.propNames = propNames;
    this.opNames = opNames;
    this.serviceUid = serviceUid;
    this.serviceName = serviceName;
  }
  
  @Override
  public String getDeviceClass() {
    return dc;
  }

  @Override
  public String[] getPropertyNames() {
    return propNames;
  }

  @Override
  public String[] getOperationNames() {
    return opNames;
  }

  @Override
  public long getDefaultPollingInterval(String propertyName) {
    // Every property gets zero, whatever name is passed.
    return 0;
  }

  @Override
  public Map<String, Object> getPropertyMetaData(String propertyName) {
    // Fails fast with IllegalStateException instead of dereferencing a null device. A missing
    // admin SPI, by contrast, gives a null result rather than an error.
    checkHomeDevice();
    HomeDeviceAdminSpi hdaSpi = hd.getHomeDeviceAdminSpi();
    return hdaSpi == null ? null : hdaSpi.getDefaultPropertyMetaData(getDeviceClass(), null, propertyName);
  }

  @Override
  public Map<String, String> getOperationMetaData(String operationName) {
    checkHomeDevice();
    HomeDeviceAdminSpi hdaSpi = hd.getHomeDeviceAdminSpi();
    return hdaSpi == null ? null : hdaSpi.getDefaultOperationMetaData(getDeviceClass(), null, operationName);
  }
  
  // FunctionalItem methods
  
  @Override
  public String getType() {
    return null;
  }

  @Override
  public String getUID() {
    return null;
  }

  @Override
  public String getName() {
    return null;
  }

  @Override
  public void setName(String name) {
  }

  @Override
  public Set<String> getTags() {
    return null;
  }

  @Override
  public void setTags(Set<String> tags) {
  }

  @Override
  public List<String> getObjectClass() {
    return null;
  }

  @Override
  public Map<String, ?> getAttributes() {
    return null;
  }

  @Override
  public ItemMetadata getItemMetadata() {
    return null;
  }

  @Override
  public String getServiceUuid() {
    return serviceUid;
  }

  @Override
  public String getServiceAssignedName() {
    return serviceName;
  }

  @Override
  public void initialize() throws HomeDeviceException {
  }

  @Override
  public void deinitialize() {
  }
  
  // BleDcSpi methods
  
  @Override
  public void setDeviceSpi(BleDeviceSpi customHomeDevice) {
    this.hd = customHomeDevice;
  }
  
  protected void checkHomeDevice() {
    // Only the metadata methods call this guard. checkGattConnection and propertyChanged read hd
    // directly.
    if (hd == null)
      throw new IllegalStateException("home device is null");
  }
  
  protected void checkGattConnection() throws GattException {
    // Locks on the device object while testing isConnected, so the test runs serialized with other
    // code that synchronizes on the same device instance. A disconnected device is reported as a
    // checked GattException that carries its address.
    BluetoothLEDevice device = hd.getBluetoothLeDevice();
    synchronized (device) {
      if (!device.isConnected())
        throw new GattException("BLE device " + device.getAddress() + " not connected");
    }
  }

  protected void propertyChanged(String propertyName, Object value) {
    // Sends this object as the changed device-class object, along with the device. If the admin
    // SPI is null, the change is dropped without any error.
    HomeDeviceAdminSpi hdaSpi = hd.getHomeDeviceAdminSpi();
    if (hdaSpi != null)
      hdaSpi.deviceClassObjectPropertyChanged(hd, this, propertyName, value);
  }
}
