/*
 * Owns one FIMThread that runs queued FIM tasks, and one pool per task kind: events, device admin,
 * devices and device items. Callers borrow a task from a pool getter, fill it and queue it with
 * addFIMTask. waitTask is the synchronous half. It waits on a task, takes any exception or error
 * the task recorded, returns the task to its pool and then rethrows the failure through Utility.
 * close is forwarded to the thread.
 */
package com.zalnoren.mbs.impl.services.da.daapi.fim;

import com.zalnoren.mbs.impl.services.da.daapi.DAApiLog;
import com.zalnoren.mbs.impl.services.da.daapi.DAApiManager;
import com.zalnoren.mbs.impl.services.da.internal.Activator;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.Utility;
import com.zalnoren.mbs.impl.services.da.internal.fim.FIMManager;
import com.zalnoren.mbs.impl.services.da.internal.fim.FIMTask;

public class FIMManagerImpl implements FIMManager {
  
  // events
  private FIMThread fimThread;
  /**
   * Each task's release finds its pool again through these getters (for example
   * ModifyDeviceTask.release calls getModifyDeviceTaskPool), so each getter must keep returning
   * the same pool instance.
   */
  private EventTaskPool eventTaskPool;
  // kernel
  private UpdateDeviceAdminTaskPool updateDeviceAdminTaskPool;
  private ModifyDeviceAdminTaskPool modifyDeviceAdminTaskPool;
  private RegisterDeviceTaskPool registerDeviceTaskPool;
  private UnregisterDeviceTaskPool unregisterDeviceTaskPool;
  // devices
  private ModifyDeviceTaskPool modifyDeviceTaskPool;
  private UpdateDeviceTaskPool updateDeviceTaskPool;
  // items
  private RegisterDeviceItemTaskPool registerDeviceItemTaskPool;
  private UnregisterDeviceItemTaskPool unregisterDeviceItemTaskPool;
  private ModifyDeviceItemTaskPool modifyDeviceItemTaskPool;
  private UpdateDeviceItemTaskPool updateDeviceItemTaskPool;

  /**
   * Only the event pool needs DACore and the API manager; tasks from the other pools get their
   * references later through set.
   */
  public FIMManagerImpl(Activator activator, DACore da, DAApiManager apiManager) {
    // events
    fimThread = new FIMThread(activator);
    eventTaskPool = new EventTaskPool(da, apiManager);
    // kernel
    updateDeviceAdminTaskPool = new UpdateDeviceAdminTaskPool();
    modifyDeviceAdminTaskPool = new ModifyDeviceAdminTaskPool();
    registerDeviceTaskPool = new RegisterDeviceTaskPool();
    unregisterDeviceTaskPool = new UnregisterDeviceTaskPool();
    // devices
    modifyDeviceTaskPool = new ModifyDeviceTaskPool();
    updateDeviceTaskPool = new UpdateDeviceTaskPool();
    // items
    registerDeviceItemTaskPool = new RegisterDeviceItemTaskPool();
    unregisterDeviceItemTaskPool = new UnregisterDeviceItemTaskPool();
    modifyDeviceItemTaskPool = new ModifyDeviceItemTaskPool();
    updateDeviceItemTaskPool = new UpdateDeviceItemTaskPool();
  }
  
  /**
   * Only the thread is closed; the pools and any tasks they hold are left as they are.
   */
  public void close() {
    fimThread.close();
  }
  
  // inherit doc (from FIMManager)
  @Override
  public boolean addFIMTask(FIMTask fimTask) {
    // The boolean comes straight from FIMThread.addElement, which is called with no element info.
    return fimThread.addFIMTask(fimTask);
  }

  public EventTaskPool getEventTaskPool() {
    return eventTaskPool;
  }

  public UpdateDeviceAdminTaskPool getUpdateDeviceAdminTaskPool() {
    return updateDeviceAdminTaskPool;
  }
  
  public ModifyDeviceAdminTaskPool getModifyDeviceAdminTaskPool() {
    return modifyDeviceAdminTaskPool;
  }

  public RegisterDeviceTaskPool getRegisterDeviceTaskPool() {
    return registerDeviceTaskPool;
  }
  
  public UnregisterDeviceTaskPool getUnregisterDeviceTaskPool() {
    return unregisterDeviceTaskPool;
  }

  public ModifyDeviceTaskPool getModifyDeviceTaskPool() {
    return modifyDeviceTaskPool;
  }

  public UpdateDeviceTaskPool getUpdateDeviceTaskPool() {
    return updateDeviceTaskPool;
  }

  public UnregisterDeviceItemTaskPool getUnregisterDeviceItemTaskPool() {
    return unregisterDeviceItemTaskPool;
  }

  public RegisterDeviceItemTaskPool getRegisterDeviceItemTaskPool() {
    return registerDeviceItemTaskPool;
  }

  public ModifyDeviceItemTaskPool getModifyDeviceItemTaskPool() {
    return modifyDeviceItemTaskPool;
  }

  public UpdateDeviceItemTaskPool getUpdateDeviceItemTaskPool() {
    return updateDeviceItemTaskPool;
  }

  /**
   * The exception and error are read before release, because release hands the task back to its
   * pool for reuse. Failures are rethrown only after that, so the task is returned to its pool
   * whether or not it failed.
   */
  public static void waitTask(FIMSyncTaskImpl task) {
    task.waitTask();
    RuntimeException exception = task.getException();
    Error error = task.getError();
    task.release();

    // Runtime failures are sorted by type. IllegalStateException and IllegalArgumentException are
    // logged to the devices log and rethrown as the same type with the same message. Any other
    // exception goes through throwRuntimeException with the original as its cause.
    if (exception != null) {
      if (exception instanceof IllegalStateException) {
        // log error
        DAApiLog.errorDevices(exception.getMessage(), exception);
        // re-throw exception to the caller
        Utility.throwIllegalStateException(
            exception.getMessage(), DAApiLog.DEVICES);
      }
      if (exception instanceof IllegalArgumentException) {
        // log error
        DAApiLog.errorDevices(exception.getMessage(), exception);
        // re-throw exception to the caller
        Utility.throwIllegalArgumentException(
            exception.getMessage(), DAApiLog.DEVICES);
      }
      Utility.throwRuntimeException(exception.getMessage(), exception, DAApiLog.DEVICES);
    }

    if (error != null) {
      // errors are re-thrown to the caller unchanged
      Utility.throwError(error.getMessage(), error, DAApiLog.DEVICES);
    }
  }

}
