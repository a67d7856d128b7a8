package com.zalnoren.mbs.impl.services.da.daapi.devices;

import com.zalnoren.mbs.impl.services.da.daapi.fim.FIMManagerImpl;
import com.zalnoren.mbs.impl.services.da.daapi.fim.RegisterDeviceTask;
import com.zalnoren.mbs.impl.services.da.internal.devices.OperationCreateManual;

public class OperationCreateManualDA extends OperationCreateManual<DeviceDescriptorCreate> {
  private boolean isAddSync;
  private RegisterDeviceTask registerDeviceTask;
  private DeviceImpl device;

  public OperationCreateManualDA(final boolean isAddSync) {
    this.isAddSync = isAddSync;
  }

  public boolean isAddSync() {
    return isAddSync;
  }

  public void setDevice(final DeviceImpl device) {
    this.device = device;
  }

  public DeviceImpl getDevice() {
    return device;
  }

  public void setTask(final RegisterDeviceTask registerDeviceTask) {
    this.registerDeviceTask = registerDeviceTask;
  }

  /**
   * Blocks until the registration task finishes, through FIMManagerImpl. It returns at once when
   * setTask was never called or was given null.
   */
  public void waitTask() {
    if (registerDeviceTask == null) {
      return;
    }
    FIMManagerImpl.waitTask(registerDeviceTask);
  }
}
