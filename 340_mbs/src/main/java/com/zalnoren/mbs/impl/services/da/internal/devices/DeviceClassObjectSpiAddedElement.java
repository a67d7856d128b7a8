package com.zalnoren.mbs.impl.services.da.internal.devices;

/**
 * Steps for adding one DCO SPI to a device, from creation through optional initialization.
 */
public interface DeviceClassObjectSpiAddedElement
{
  
  /**
   * @return true if is not prepared.
   */
  boolean isNotPrepared();
  
  void createDCOSpiInternal();
  
  /**
   * Tells the DeviceClassObjectSpiAddedElement that the adding of DeviceClassObjectSpi has finished.
   */
  void deviceClassObjectSpiAddingFinished();
  
  HomeDeviceSpiInternal getHomeDeviceSpiInternal();
  
  void addDCOSpiInternal();
  
  /**
   * initializeDCO applies only when this returns true.
   */
  boolean hasToInitializeDCO();
  
  void initializeDCO();
  
}
