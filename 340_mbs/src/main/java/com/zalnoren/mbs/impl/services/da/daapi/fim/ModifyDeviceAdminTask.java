/*
 * A pooled synchronous task that, when run, asks the device admin of its DAApiDeviceManager to
 * modify its FI factory, then returns itself to that manager's modify-device-admin pool on
 * release.
 */
package com.zalnoren.mbs.impl.services.da.daapi.fim;

import com.zalnoren.mbs.impl.services.da.daapi.devices.DAApiDeviceManager;
import com.zalnoren.mbs.impl.services.da.daapi.devices.DeviceAdminImpl;

public class ModifyDeviceAdminTask extends FIMSyncTaskImpl {
  // references
  private DAApiDeviceManager apiDeviceManager;
  
  public void set(DAApiDeviceManager apiDeviceManager) {
    this.apiDeviceManager = apiDeviceManager;
  }

  @Override
  public void performSyncTask() {
    DeviceAdminImpl deviceAdmin = apiDeviceManager.getDeviceAdmin();
    deviceAdmin.modifyFIFactory();
  }
  
  @Override
  public void release() {
    super.release();
    // apiDeviceManager must still be set here, because the pool is reached only through it.
    apiDeviceManager.getFIMManager().getModifyDeviceAdminTaskPool().release(this);
  }
}
