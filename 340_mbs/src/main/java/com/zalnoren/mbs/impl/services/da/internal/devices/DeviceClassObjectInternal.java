package com.zalnoren.mbs.impl.services.da.internal.devices;

/**
 * Pairs a device with one DCO SPI, and links that SPI back to this object.
 */
public final class DeviceClassObjectInternal
{
  
  private HomeDeviceInternal deviceInternal;
  /**
   * A DeviceClassObjectSpiInternal object which represents the DeviceClassObjectSpi.
   */
  private DeviceClassObjectSpiInternal dcoSpiInternal;
  
  /**
   * Creates a new DeviceClassObjectInternal using a provided DeviceClassObjectSpi.
   *
   * @param deviceInternal the HomeDeviceInternal.
   * @param dcoSpiInternal the DeviceClassObjectSpiInternal object.
   */
  public DeviceClassObjectInternal (HomeDeviceInternal deviceInternal, DeviceClassObjectSpiInternal dcoSpiInternal)
  {
    this.deviceInternal = deviceInternal;
    this.dcoSpiInternal = dcoSpiInternal;
    // Sets the back-reference, so a null dcoSpiInternal fails here with a NullPointerException;
    // the object is not yet fully built when it is handed out.
    dcoSpiInternal.setDeviceClassObjectInternal(this);
  }
  
  /**
   * @return the HomeDeviceInternal of the DeviceClassObjectInternal.
   */
  public HomeDeviceInternal getDeviceInternal ()
  {
    return deviceInternal;
  }
  
  /**
   * @return the DeviceClassObjectSpiInternal of the DeviceClassObjectInternal.
   */
  public DeviceClassObjectSpiInternal getDeviceClassObjectSpiInternal ()
  {
    return dcoSpiInternal;
  }
  
}
