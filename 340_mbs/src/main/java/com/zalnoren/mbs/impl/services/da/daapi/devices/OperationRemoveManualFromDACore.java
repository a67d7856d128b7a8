/*
 * Extends the core manual-remove operation for one DeviceImpl and collects FIM sync tasks to wait
 * for after removal. The task list is borrowed from the pool manager's list pool in the
 * constructor and returned in waitTasks. waitTasks should therefore run once and come last,
 * because adding a task afterwards would write into a list already handed back to the pool.
 */
package com.zalnoren.mbs.impl.services.da.daapi.devices;

import com.zalnoren.mbs.impl.services.da.daapi.fim.FIMManagerImpl;
import com.zalnoren.mbs.impl.services.da.daapi.fim.FIMSyncTaskImpl;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceManager;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.OperationRemoveManualFromCore;

import java.util.ArrayList;

public class OperationRemoveManualFromDACore extends OperationRemoveManualFromCore {
  private DeviceImpl device;
  private ArrayList<FIMSyncTaskImpl> fimTasks;

  public OperationRemoveManualFromDACore(final DeviceManager deviceManager, final DeviceImpl device) {
    super(deviceManager, device.getDeviceInternal().getDeviceSpiInternal().getSpiDeviceManager());
    this.device = device;
    fimTasks = da.getPoolManager().getArrayListPool().getList(8, false);
  }

  @Override
  public HomeDeviceInternal getDeviceInternal(final String uid) {
    // The uid is ignored; this always returns the internal device of the DeviceImpl given to the
    // constructor.
    return device.getDeviceInternal();
  }

  public void addFIMTask(final FIMSyncTaskImpl task) {
    fimTasks.add(task);
  }

  public void waitTasks() {
    // Waits for the tasks in reverse order of adding, then clears the list before releasing it to
    // the pool.
    for (int i = fimTasks.size(); i-- > 0;) {
      final FIMSyncTaskImpl task = fimTasks.get(i);
      FIMManagerImpl.waitTask(task);
    }
    fimTasks.clear();
    da.getPoolManager().getArrayListPool().release(fimTasks);
  }
}
