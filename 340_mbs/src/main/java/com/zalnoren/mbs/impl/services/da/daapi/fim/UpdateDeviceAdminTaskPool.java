/*
 * Supplies reusable UpdateDeviceAdminTask objects from an ObjectPool that builds new ones through
 * getInstance. get stores the manager and the isInitial flag and calls init only for synchronous
 * callers. release resets the task and returns it to the pool.
 */
package com.zalnoren.mbs.impl.services.da.daapi.fim;

import com.zalnoren.mbs.impl.services.da.daapi.devices.DAApiDeviceManager;
import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.pool.ObjectPool;

public class UpdateDeviceAdminTaskPool implements ObjectCreator {
  // state
  private ObjectPool pool;
  
  public UpdateDeviceAdminTaskPool() {
    pool = new ObjectPool(this, 4, 2, 1);
  }
  
  @Override
  public Object getInstance() throws Exception {
    return new UpdateDeviceAdminTask();
  }

  public UpdateDeviceAdminTask get(
      DAApiDeviceManager apiDeviceManager, boolean isInitial, boolean isSync) {
    // get an object task instance
    UpdateDeviceAdminTask fimTask = (UpdateDeviceAdminTask) pool.getObject();
    // complete the task initial data
    fimTask.set(apiDeviceManager, isInitial);

    // Only a task that the caller will wait on gets init; an asynchronous task is returned as it
    // is for queuing.
    if (isSync)
      fimTask.init();
    return fimTask;
  }
  
  public void release(UpdateDeviceAdminTask fimTask) {
    // clear any persistent data
    fimTask.set(null, false);
    pool.releaseObject(fimTask);
  }

}
