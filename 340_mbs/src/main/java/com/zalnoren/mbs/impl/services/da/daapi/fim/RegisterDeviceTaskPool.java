/*
 * Supplies reusable RegisterDeviceTask objects from an ObjectPool that builds new ones through
 * getInstance. get fills a task with its device and calls init only for callers that will wait
 * synchronously. release clears the device and returns the task to the pool.
 */
package com.zalnoren.mbs.impl.services.da.daapi.fim;

import com.zalnoren.mbs.impl.services.da.daapi.devices.DeviceImpl;
import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.pool.ObjectPool;

public class RegisterDeviceTaskPool implements ObjectCreator {
  // state
  private ObjectPool pool;
  
  public RegisterDeviceTaskPool() {
    pool = new ObjectPool(this, 4, 2, 1);
  }

  @Override
  public Object getInstance() throws Exception {
    return new RegisterDeviceTask();
  }
  
  public RegisterDeviceTask get(DeviceImpl device, boolean isSync) {
    RegisterDeviceTask fimTask = (RegisterDeviceTask) pool.getObject();
    // complete the task initial data
    fimTask.set(device);
    // With isSync false the task is handed out without init, for queuing on the FIM thread.
    if (isSync)
      fimTask.init();
    return fimTask;
  }
  
  public void release(RegisterDeviceTask fimTask) {
    // clear any persistent data
    fimTask.set(null);
    pool.releaseObject(fimTask);
  }

}
