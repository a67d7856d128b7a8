/*
 * An asynchronous FIM task that refreshes one functional item by unregistering and then
 * re-registering its kernel. It then returns itself to the update-device-item pool within
 * performTask.
 */
package com.zalnoren.mbs.impl.services.da.daapi.fim;

import com.zalnoren.mbs.impl.services.da.daapi.devices.FunctionalItemImpl;
import com.zalnoren.mbs.impl.services.da.internal.fim.FIMTask;

public class UpdateDeviceItemTask implements FIMTask {
  // references
  private FunctionalItemImpl item;
  
  public void set(FunctionalItemImpl item) {
    this.item = item;
  }

  @Override
  public void performTask() {
    // Unregistering first means registerFI starts from an item with no registration in place.
    item.kernel.unregisterFI();
    item.kernel.registerFI();
    item.kernel.getDevice().getApiDeviceManager().getFIMManager()
      .getUpdateDeviceItemTaskPool().release(this);
  }
  
  @Override
  public String toString() {
    String text = super.toString();
    text = text.substring(text.lastIndexOf('.') + 1);
    
    return text + " - device item '" + item.getUID() + '\'';
  }
}
