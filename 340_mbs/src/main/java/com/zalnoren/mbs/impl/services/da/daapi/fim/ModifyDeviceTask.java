/*
 * A pooled synchronous task that calls modifyFI on one device and gives itself back to the
 * ModifyDeviceTaskPool on release.
 */
package com.zalnoren.mbs.impl.services.da.daapi.fim;

import com.zalnoren.mbs.impl.services.da.daapi.devices.DeviceImpl;

public class ModifyDeviceTask extends FIMSyncTaskImpl {
  // references
  private DeviceImpl device;
  
  public void set(DeviceImpl device) {
    this.device = device;
  }

  @Override
  public void performSyncTask() {
    device.modifyFI();
  }
  
  @Override
  public void release() {
    super.release();
    // device is read here, before the pool's release clears it with set(null).
    device.getApiDeviceManager().getFIMManager().getModifyDeviceTaskPool().release(this);
  }
  
  @Override
  public String toString() {
    return super.toString() + ", device '" + device.getUID() + '\'';
  }
}
