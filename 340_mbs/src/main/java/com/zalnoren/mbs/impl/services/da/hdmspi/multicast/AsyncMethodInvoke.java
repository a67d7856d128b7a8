package com.zalnoren.mbs.impl.services.da.hdmspi.multicast;

import com.zalnoren.mbs.impl.services.da.hdmspi.HDMSpiLog;
import com.zalnoren.mbs.impl.services.da.hdmspi.multicast.pools.AsyncMethodInvokePool;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectSpiInternal;

/*
 * AsyncMethodInvoke is used for asynchronous operation call.
 */
public class AsyncMethodInvoke implements Runnable {

  private HDMSpiMulticastManager manager;

  private String groupID;

  private DeviceClassObjectSpiInternal dcoSpiInternal;

  private String name;

  private Object[] arguments;

  private boolean isOperation;

  private boolean isNotExecuted;

  /**
   * Initialize this AsyncMethodInvoke instance.
   * 
   * @param groupID the group id of the operation.
   * @param manager the manager of the multicast operation.
   * @param dcoSpiInternal the DCO on which the operation will be executed.
   * @param name the name of the operation/getter/setter method.
   * @param arguments the arguments of the operation; null for getter/setter method.
   * @param isOperation whether the method is operation or getter/setter.
   */
  public void init(String groupID, HDMSpiMulticastManager manager, DeviceClassObjectSpiInternal dcoSpiInternal,
      String name, Object[] arguments, boolean isOperation) {
    this.groupID = groupID;
    this.manager = manager;
    this.dcoSpiInternal = dcoSpiInternal;
    this.name = name;
    this.arguments = arguments;
    this.isOperation = isOperation;
    // Reset on every init because instances are reused from the pool; without it a recycled object
    // would make waitExecute return at once.
    isNotExecuted = true;
  }

  /*
   * Asynchronous execution of the operation/getter/setter method.
   */
  public void run() {
    try {
      // Any throwable from the invocation is caught here, so the pooled worker thread never sees
      // it; once the manager is closed the failure is dropped without logging.
      manager.getThread().invokeDCOMethod(groupID, dcoSpiInternal, name, arguments, isOperation);
    } catch (Throwable t) {
      if (manager.isClosed()) {
        return;
      }

      HDMSpiLog
          .errorMulticast("Unexpected throwable occurred while executing asynchronous operation on " 
              + manager.getApiMulticastManager().formatMessage(groupID), t);

      return;
    } finally {
      // Runs on every path, including the early returns, so a thread blocked in waitExecute is
      // always woken.
      setExecuted();
    }
  }

  /*
   * Clear the active member of this object in order to release resource and optimize memory.
   */
  private void clear() {
    groupID = null;
    dcoSpiInternal = null;
    name = null;
    arguments = null;
  }

  /*
   * Notify for the executed operation.
   */
  public synchronized void setExecuted() {
    isNotExecuted = false;
    notifyAll();
  }

  /**
   * Wait until the execution of this AsyncMethodInvoke ends.
   * 
   * @param pool the pool of AsyncMethodInvoke objects in which the object will be returned.
   */
  public void waitAsyncMethodInvoke(AsyncMethodInvokePool pool) {
    // The fields must not be cleared or the object pooled before run has finished, or run could
    // act on null fields or a reused instance.
    waitExecute();
    clear();
    pool.release(this);
  }

  /*
   * Wait execution of the operation.
   */
  private synchronized void waitExecute() {
    // Loops instead of a single wait to survive spurious wakeups; interrupts are swallowed, so the
    // caller blocks until setExecuted runs.
    while (isNotExecuted) {
      try {
        wait();
      } catch (InterruptedException e) {
        // ignore
      }
    }
  }
}
