/*
 * Base class that holds, for a device class object SPI added to a device, the device SPI, the DCO
 * SPI and a flag saying whether the DCO must be initialized. Subclasses set these protected
 * fields, and the getters only return them.
 */
package com.zalnoren.mbs.impl.services.da.internal.devices;

public abstract class AbstractDeviceClassSpiAddedElement implements DeviceClassObjectSpiAddedElement {

  protected boolean hasToInitializeDCO = false;

  protected HomeDeviceSpiInternal deviceSpiInternal; //should be filled in subclass

  protected DeviceClassObjectSpiInternal dcoSpiInternal; //should be filled in subclass

  @Override
  public HomeDeviceSpiInternal getHomeDeviceSpiInternal() {
    return deviceSpiInternal;
  }

  @Override
  public boolean hasToInitializeDCO() {
    return hasToInitializeDCO;
  }

  public DeviceClassObjectSpiInternal getDeviceClassObjectSpiInternal() {
    return dcoSpiInternal;
  }

}
