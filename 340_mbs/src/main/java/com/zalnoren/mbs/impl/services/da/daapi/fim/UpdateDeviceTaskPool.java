/*
 * Pools UpdateDeviceTask objects in the same way: get binds a DeviceImpl to a pooled task, and
 * release clears it and gives the task back.
 */
package com.zalnoren.mbs.impl.services.da.daapi.fim;

import com.zalnoren.mbs.impl.services.da.daapi.devices.DeviceImpl;
import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.pool.ObjectPool;

public class UpdateDeviceTaskPool implements ObjectCreator {
  private ObjectPool pool = new ObjectPool(this, 4, 2, 1);
  
  public Object getInstance() throws Exception {
    return new UpdateDeviceTask();
  }
  
  public UpdateDeviceTask get(DeviceImpl device) {
    // The cast holds because getInstance is this pool's only source of objects.
    UpdateDeviceTask fimTask = (UpdateDeviceTask) pool.getObject();
    fimTask.set(device);
    return fimTask;
  }
  
  public void release(UpdateDeviceTask fimTask) {
    // Unbinding before release lets the next get start from an empty task.
    fimTask.set(null);
    pool.releaseObject(fimTask);
  }
}
