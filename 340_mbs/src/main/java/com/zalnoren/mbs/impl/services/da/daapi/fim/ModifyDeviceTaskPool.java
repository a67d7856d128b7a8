/*
 * Supplies reusable ModifyDeviceTask objects from an ObjectPool that builds new ones through
 * getInstance. get fills a task with its device and calls init only when the caller will wait for
 * it synchronously. release clears the device and returns the task to the pool.
 */
package com.zalnoren.mbs.impl.services.da.daapi.fim;

import com.zalnoren.mbs.impl.services.da.daapi.devices.DeviceImpl;
import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.pool.ObjectPool;

public class ModifyDeviceTaskPool implements ObjectCreator {
  // state
  private ObjectPool pool;
  
  public ModifyDeviceTaskPool() {
    pool = new ObjectPool(this, 4, 2, 1);
  }

  @Override
  public Object getInstance() throws Exception {
    return new ModifyDeviceTask();
  }
  
  public ModifyDeviceTask get(DeviceImpl device, boolean isSync) {
    ModifyDeviceTask fimTask = (ModifyDeviceTask) pool.getObject();
    // complete the task initial data
    fimTask.set(device);
    // With isSync false the task is returned without init, ready to be queued on the FIM thread.
    if (isSync)
      fimTask.init();
    return fimTask;
  }
  
  public void release(ModifyDeviceTask fimTask) {
    // clear any persistent data
    fimTask.set(null);
    pool.releaseObject(fimTask);
  }

}
