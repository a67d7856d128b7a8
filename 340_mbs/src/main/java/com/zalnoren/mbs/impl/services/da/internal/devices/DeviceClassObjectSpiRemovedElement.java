package com.zalnoren.mbs.impl.services.da.internal.devices;

/**
 * Steps for removing one DCO SPI from a device.
 */
public interface DeviceClassObjectSpiRemovedElement
{
  /**
   * Removes the created DCO SPI internal reference.
   */
  void removeDCOSpiInternal();
  
  void deviceClassObjectSpiRemovedFinished();
  
  HomeDeviceSpiInternal getHomeDeviceSpiInternal();
  
  /**
   * To get the DeviceClassObjectSpiInternal.
   */
  DeviceClassObjectSpiInternal getDeviceClassObjectSpiInternal();
}
