/*
 * Collects the devices touched by a removal. Device internals are kept in pre order, and in post
 * order each removing data entry is kept with its device internal. addRemovingDataPostOrder
 * appends to both post-order lists together, so the same index in each refers to the same device.
 * The getters hand out the live lists, not copies, so callers that change them change this object.
 */
package com.zalnoren.mbs.impl.services.da.internal.devices;

import java.util.ArrayList;

public class DeviceRemovingList
{
  
  private ArrayList<DeviceSpiRemovingData> deviceSpiRemovingData;
  
  private ArrayList<HomeDeviceInternal> deviceInternalsPreOrder;
    
  private ArrayList<HomeDeviceInternal> deviceInternalsPostOrder;
  
  /**
   * Starts true so a list with no reported device SPI answers true; once a false value is given it
   * stays false.
   */
  private boolean hasNoDeviceSpi = true;
  
  public DeviceRemovingList()
  {
    this.deviceSpiRemovingData = new ArrayList<DeviceSpiRemovingData>(8);
    this.deviceInternalsPreOrder = new ArrayList<HomeDeviceInternal>(8);
    this.deviceInternalsPostOrder = new ArrayList<HomeDeviceInternal>(8);
  }
  
  /**
   * Adds the device of the given device SPI in pre order.
   */
  public void addPreOrder(HomeDeviceSpiInternal deviceSpiInternal)
  {
    this.deviceInternalsPreOrder.add(deviceSpiInternal.getDeviceInternal());
  }
  
  public void addRemovingDataPostOrder(DeviceSpiRemovingData deviceSpiRemovingData, HomeDeviceSpiInternal deviceSpiInternal)
  {
    this.deviceSpiRemovingData.add(deviceSpiRemovingData);
    this.deviceInternalsPostOrder.add(deviceSpiInternal.getDeviceInternal());
  }
  
  /**
   * @return Removing Data.
   */
  public final ArrayList<DeviceSpiRemovingData> getRemovingData()
  {
    return this.deviceSpiRemovingData;
  }
  
  public ArrayList<HomeDeviceInternal> getDeviceInternalsPreOrder()
  {
    return this.deviceInternalsPreOrder;
  }
  
  public ArrayList<HomeDeviceInternal> getDeviceInternalsPostOrder()
  {
    return this.deviceInternalsPostOrder;
  }
  
  /**
   * The index lines up with getRemovingData(); an index outside the list throws
   * IndexOutOfBoundsException.
   */
  public HomeDeviceInternal getDeviceInternalPostOrder(int index)
  {
    return this.deviceInternalsPostOrder.get(index);
  }
  
  /**
   * @return hasNoDeviceSpi
   */
  public final boolean hasNoDeviceSpi()
  {
    return this.hasNoDeviceSpi;
  }
  
  // Stays true only as long as every given value is true.
  public final void setHasNoDeviceSpi(boolean hasNoDeviceSpi)
  {
    this.hasNoDeviceSpi &= hasNoDeviceSpi;
  }
  
}
