/*
 * Pools reusable UpdateDeviceItemTask objects: get binds a FunctionalItemImpl to a pooled task,
 * and release unbinds it before returning the task.
 */
package com.zalnoren.mbs.impl.services.da.daapi.fim;

import com.zalnoren.mbs.impl.services.da.daapi.devices.FunctionalItemImpl;
import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.pool.ObjectPool;

public class UpdateDeviceItemTaskPool implements ObjectCreator {
  private ObjectPool pool = new ObjectPool(this, 4, 2, 1);
  
  /**
   * The pool receives this object as its creator and gets new tasks from here.
   */
  public Object getInstance() throws Exception {
    return new UpdateDeviceItemTask();
  }
  
  public UpdateDeviceItemTask get(FunctionalItemImpl item) {
    UpdateDeviceItemTask fimTask = (UpdateDeviceItemTask) pool.getObject();
    fimTask.set(item);
    return fimTask;
  }
  
  public void release(UpdateDeviceItemTask fimTask) {
    // Clearing the item first keeps an idle pooled task from holding the old item.
    fimTask.set(null);
    pool.releaseObject(fimTask);
  }
}
