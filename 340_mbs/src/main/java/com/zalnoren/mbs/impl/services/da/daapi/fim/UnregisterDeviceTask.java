/*
 * A pooled synchronous task that unregisters one device's functional items and passes
 * hasToThrowException on to unregisterFI. An EventTask may be attached with setEventTask. If the
 * device is already unregistered when this task runs, that event task is marked so its event is
 * not sent.
 */
package com.zalnoren.mbs.impl.services.da.daapi.fim;

import com.zalnoren.mbs.impl.services.da.daapi.devices.DeviceImpl;

public class UnregisterDeviceTask extends FIMSyncTaskImpl {
  // references
  private DeviceImpl device;
  // state
  private boolean hasToThrowException;
  private EventTask eventTask;
  
  public void set(DeviceImpl device, boolean hasToThrowException) {
    this.device = device;
    this.hasToThrowException = hasToThrowException;
    // clear any persistent data
    eventTask = null;
  }
  
  public void setEventTask(EventTask eventTask) {
    this.eventTask = eventTask;
  }

  @Override
  public void performSyncTask() {
    // The check runs before unregisterFI. An event for a device that is still registered at this
    // point is not marked here, and EventTask checks isFIRegistered again when it runs.
    if (eventTask != null && !device.isFIRegistered()) {
      // set the event as non-delivered
      eventTask.setDeviceNotRegistered();
    }
    device.unregisterFI(hasToThrowException);
  }
  
  @Override
  public void release() {
    super.release();
    // device must still be set here to reach the pool.
    device.getApiDeviceManager().getFIMManager().getUnregisterDeviceTaskPool()
        .release(this);
  }
  
  @Override
  public String toString() {
    return super.toString() + ", device '" + device.getUID() + "', eventTask: "
        + eventTask;
  }

}
