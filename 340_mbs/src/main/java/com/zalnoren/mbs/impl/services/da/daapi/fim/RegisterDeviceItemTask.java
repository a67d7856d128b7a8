/*
 * An asynchronous FIM task that registers one functional item's kernel. It returns itself to the
 * register-device-item pool as the last step of performTask, since it has no separate release.
 */
package com.zalnoren.mbs.impl.services.da.daapi.fim;

import com.zalnoren.mbs.impl.services.da.daapi.devices.FunctionalItemImpl;
import com.zalnoren.mbs.impl.services.da.internal.fim.FIMTask;

public class RegisterDeviceItemTask implements FIMTask {
  // references
  private FunctionalItemImpl item;
  
  public void set(FunctionalItemImpl item) {
    this.item = item;
  }

  @Override
  public void performTask() {
    item.kernel.registerFI();
    item.kernel.getDevice().getApiDeviceManager().getFIMManager()
        .getRegisterDeviceItemTaskPool().release(this);
  }
  
  @Override
  public String toString() {
    String text = super.toString();
    // Keeps only the text after the last dot of Object.toString, so
    // "a.b.RegisterDeviceItemTask@1f" becomes "RegisterDeviceItemTask@1f".
    text = text.substring(text.lastIndexOf('.') + 1);
    
    return text + " - device item '" + item.getUID() + '\'';
  }
}
