/*
 * Delivers one event through DACore.sendDirectEvent when run, unless it has been flagged as
 * belonging to a device that is not registered. EventTaskPool fills the task with set. An
 * UnregisterDeviceTask that holds it may call setDeviceNotRegistered. release hands the task back
 * to the pool it was built for.
 */
package com.zalnoren.mbs.impl.services.da.daapi.fim;

import com.zalnoren.mbs.impl.services.da.daapi.devices.DeviceImpl;
import com.zalnoren.mbs.impl.services.da.internal.DACore;

import org.osgi.service.event.Event;

public class EventTask extends FIMSyncTaskImpl {
  // references
  private DACore da;
  private EventTaskPool taskPool;
  // state
  private Event event;
  private DeviceImpl device;
  private boolean isDeviceNotRegistered;
  
  public EventTask(DACore da, EventTaskPool taskPool) {
    this.da = da;
    this.taskPool = taskPool;
  }
  
  public void set(Event event, DeviceImpl device) {
    this.event = event;
    this.device = device;
    // Reset the flag so that a reused pooled instance does not carry a skip over from its previous
    // event.
    isDeviceNotRegistered = false;
  }
  
  public void setDeviceNotRegistered() {
    isDeviceNotRegistered = true;
  }
  
  @Override
  public void performSyncTask() {
    if (isDeviceNotRegistered)
      return;
    // A null device means the event is not tied to a device and is sent as it is; otherwise it
    // goes out only while the device's items are registered.
    if (device == null || device.isFIRegistered())
      da.sendDirectEvent(event);
  }
  
  @Override
  public void release() {
    super.release();
    // The pool's release clears event and device, so they must not be used after this call.
    taskPool.release(this);
  }
  
  @Override
  public String toString() {
    return super.toString() + ", event: " + event +
      ", isDeviceNotRegistered: " + isDeviceNotRegistered;
  }

}
