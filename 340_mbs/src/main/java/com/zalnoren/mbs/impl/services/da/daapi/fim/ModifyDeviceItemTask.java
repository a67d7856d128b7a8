/*
 * A pooled synchronous task that runs modifyFI on one functional item kernel. On release it finds
 * its pool through the kernel's device and that device's API device manager.
 */
package com.zalnoren.mbs.impl.services.da.daapi.fim;

import com.zalnoren.mbs.impl.services.da.daapi.devices.FunctionalItemKernel;

public class ModifyDeviceItemTask extends FIMSyncTaskImpl {
  // references
  private FunctionalItemKernel kernel;
  
  public void set(FunctionalItemKernel kernel) {
    this.kernel = kernel;
  }

  @Override
  public void performSyncTask() {
    kernel.modifyFI();
  }
  
  @Override
  public void release() {
    super.release();
    // kernel must still be set here, since the whole path to the pool starts from it.
    kernel.getDevice().getApiDeviceManager().getFIMManager()
      .getModifyDeviceItemTaskPool().release(this);
  }

  @Override
  public String toString() {
    return super.toString() + ", device item '" + kernel.getUID() + '\'';
  }
}
