/*
 * An asynchronous FIM task that unregisters one functional item's kernel. It then returns itself
 * to the unregister-device-item pool inside performTask, since it has no separate release.
 */
package com.zalnoren.mbs.impl.services.da.daapi.fim;

import com.zalnoren.mbs.impl.services.da.daapi.devices.FunctionalItemImpl;
import com.zalnoren.mbs.impl.services.da.internal.fim.FIMTask;

public class UnregisterDeviceItemTask implements FIMTask {
  // references
  private FunctionalItemImpl item;
  
  public void set(FunctionalItemImpl item) {
    this.item = item;
  }

  @Override
  public void performTask() {
    item.kernel.unregisterFI();
    item.kernel.getDevice().getApiDeviceManager().getFIMManager()
      .getUnregisterDeviceItemTaskPool().release(this);
  }
  
  @Override
  public String toString() {
    String text = super.toString();
    // Strips the package from Object.toString, so "a.b.UnregisterDeviceItemTask@2c" becomes
    // "UnregisterDeviceItemTask@2c".
    text = text.substring(text.lastIndexOf('.') + 1);
    
    return text + " - device item '" + item.getUID() + '\'';
  }

}
