/*
 * Hands out reusable EventTask objects from an ObjectPool, which creates them through getInstance.
 * get logs each event with the API events manager, fills the task and calls init only for
 * synchronous use. release clears the task's event and device before returning it to the pool.
 */
package com.zalnoren.mbs.impl.services.da.daapi.fim;

import com.zalnoren.mbs.impl.services.da.daapi.DAApiManager;
import com.zalnoren.mbs.impl.services.da.daapi.devices.DeviceImpl;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.pool.ObjectPool;

import org.osgi.service.event.Event;

public class EventTaskPool implements ObjectCreator {
  // references
  private DACore da;
  private DAApiManager apiManager;
  // state
  private ObjectPool pool;
  
  public EventTaskPool(DACore da, DAApiManager apiManager) {
    this.da = da;
    this.apiManager = apiManager;
    pool = new ObjectPool(this, 4, 2, 2);
  }

  @Override
  public Object getInstance() throws Exception {
    // Each new task is bound to this pool, so the task's own release method can return it here.
    return new EventTask(da, this);
  }
  
  public EventTask get(Event event, DeviceImpl device, boolean isSync) {
    EventTask fimTask = (EventTask) pool.getObject();
    // count the event
    apiManager.getApiEventsManager().logEvent(event, false);
    // complete the task initial data
    fimTask.set(event, device);
    // Tasks that a caller will wait on get init; tasks meant only for queuing are returned without
    // it.
    if (isSync)
      fimTask.init();
    return fimTask;
  }
  
  public void release(EventTask fimTask) {
    // clear any persistent data
    fimTask.set(null, null);
    pool.releaseObject(fimTask);
  }

}
