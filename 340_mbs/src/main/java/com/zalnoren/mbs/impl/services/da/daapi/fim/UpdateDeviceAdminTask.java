/*
 * A pooled synchronous task that asks the device admin to update its FI factory, passing the
 * isInitial flag through. It returns itself to the UpdateDeviceAdminTaskPool on release.
 */
package com.zalnoren.mbs.impl.services.da.daapi.fim;

import com.zalnoren.mbs.impl.services.da.daapi.devices.DAApiDeviceManager;
import com.zalnoren.mbs.impl.services.da.daapi.devices.DeviceAdminImpl;

public class UpdateDeviceAdminTask extends FIMSyncTaskImpl {
  // references
  private DAApiDeviceManager apiDeviceManager;
  // state
  private boolean isInitial;
  
  public void set(DAApiDeviceManager apiDeviceManager, boolean isInitial) {
    this.apiDeviceManager = apiDeviceManager;
    this.isInitial = isInitial;
  }

  @Override
  public void performSyncTask() {
    DeviceAdminImpl deviceAdmin = apiDeviceManager.getDeviceAdmin();
    deviceAdmin.updateFIFactory(isInitial);
  }
  
  @Override
  public void release() {
    super.release();
    // apiDeviceManager is read before the pool's release resets it with set(null, false), so this
    // order must stay.
    apiDeviceManager.getFIMManager().getUpdateDeviceAdminTaskPool()
        .release(this);
  }
  
  @Override
  public String toString() {
    return super.toString() + ", isInitial " + isInitial;
  }
}
