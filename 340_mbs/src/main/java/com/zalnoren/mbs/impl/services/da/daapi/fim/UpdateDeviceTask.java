/*
 * An asynchronous FIM task that refreshes one device by unregistering and then re-registering its
 * functional items. It then returns itself to the UpdateDeviceTaskPool within performTask.
 */
package com.zalnoren.mbs.impl.services.da.daapi.fim;

import com.zalnoren.mbs.impl.services.da.daapi.devices.DeviceImpl;
import com.zalnoren.mbs.impl.services.da.internal.fim.FIMTask;

public class UpdateDeviceTask implements FIMTask {
  // references
  private DeviceImpl device;
  
  public void set(DeviceImpl device) {
    this.device = device;
  }

  @Override
  public void performTask() {
    // false is passed as the hasToThrowException argument that UnregisterDeviceTask forwards, and
    // unregistering comes before registering again.
    device.unregisterFI(false);
    device.registerFI();
    device.getApiDeviceManager().getFIMManager().getUpdateDeviceTaskPool().release(this);
  }
  
  @Override
  public String toString() {
    String text = super.toString();
    text = text.substring(text.lastIndexOf('.') + 1);
    
    return text + " - device '" + device.getUID() + '\'';
  }
}
