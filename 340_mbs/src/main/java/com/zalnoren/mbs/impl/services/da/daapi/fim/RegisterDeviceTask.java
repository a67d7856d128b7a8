/*
 * A pooled synchronous task that registers one device's functional items through registerFI and
 * returns itself to the RegisterDeviceTaskPool on release.
 */
package com.zalnoren.mbs.impl.services.da.daapi.fim;

import com.zalnoren.mbs.impl.services.da.daapi.devices.DeviceImpl;

public class RegisterDeviceTask extends FIMSyncTaskImpl {
  // references
  private DeviceImpl device;
  
  public void set(DeviceImpl device) {
    this.device = device;
  }

  @Override
  public void performSyncTask() {
    device.registerFI();
  }
  
  @Override
  public void release() {
    super.release();
    // device is read here, before the pool's release clears it with set(null).
    device.getApiDeviceManager().getFIMManager().getRegisterDeviceTaskPool()
        .release(this);
  }
  
  @Override
  public String toString() {
    return super.toString() + ", device '" + device.getUID() + '\'';
  }
}
