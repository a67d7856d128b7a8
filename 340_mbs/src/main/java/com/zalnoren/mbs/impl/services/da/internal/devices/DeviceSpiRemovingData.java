/*
 * Pairs a device SPI internal being removed with a new UID string.
 */
package com.zalnoren.mbs.impl.services.da.internal.devices;

public interface DeviceSpiRemovingData
{
  
  String getNewUID();
  
  HomeDeviceSpiInternal getDeviceSpiInternal();
  
}
