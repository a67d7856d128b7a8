package com.zalnoren.mbs.impl.services.da.daapi.fim;

import com.zalnoren.mbs.impl.services.da.common.queue.ArrayQueue;
import com.zalnoren.mbs.impl.services.da.daapi.DAApiLog;
import com.zalnoren.mbs.impl.services.da.internal.Activator;
import com.zalnoren.mbs.impl.services.da.internal.fim.FIMTask;
import com.zalnoren.mbs.impl.services.da.internal.thread.HDMTemporaryThread;

/**
 * The device access Functional Item Manager Thread.
 * 
 */
public class FIMThread extends HDMTemporaryThread<FIMTask, Object> {
  // configuration
  private static final String FIM_DA_THREAD_NAME =
    "Device Access Functional Item Management Thread";

  /**
   * FIFO queue, so tasks run in the order they were added.
   */
  private ArrayQueue<FIMTask> fimTasksList;

  public FIMThread(Activator activator) {
    super(activator);
    fimTasksList = new ArrayQueue<FIMTask>(8);
  }
  
  // inherit doc (from HDMTemporaryThread)
  @Override
  protected String getThreadName() {
    return FIM_DA_THREAD_NAME;
  }
  
  // inherit doc (from HDMTemporaryThread)
  @Override
  protected void closed() {
    fimTasksList.clear();
  }
  
  public boolean addFIMTask(FIMTask fimTask) {
    // Always accepted: performAddElementRequest always returns true.
    return addElement(fimTask, null);
  }

  // inherit doc (from HDMTemporaryThread)
  @Override
  protected boolean performAddElementRequest(
      FIMTask element, Object elementInfo) {
    // add new task to the queue
    fimTasksList.enqueueElement(element);
    return true;
  }

  // inherit doc (from HDMTemporaryThread)
  @Override
  protected boolean performRemoveElementRequest(FIMTask element) {
    // Queued tasks cannot be removed.
    return false;
  }

  // inherit doc (from HDMTemporaryThread)
  @Override
  protected boolean hasMoreElements() {
    return fimTasksList.size() > 0;
  }

  // inherit doc (from HDMTemporaryThread)
  @Override
  protected FIMTask getNextElement() {
    return fimTasksList.dequeueElement();
  }

  // inherit doc (from HDMTemporaryThread)
  @Override
  protected void performTask(FIMTask fimTask) {
    if (DAApiLog.getDebugFIM()) {
      DAApiLog.debugFIM("[Thread] Start performs task " + fimTask);
    }
    // Throwables are caught so one failing task does not stop the tasks queued after it.
    try {
      fimTask.performTask();
    } catch (Throwable t) {
      logError(t.getMessage(), t);
    }
  }
  
  public static void logError(String message, Throwable t) {
    DAApiLog.errorFIM("[Thread] " + message, t);
  }

  // inherit doc (from HDMTemporaryThread)
  @Override
  protected void logElementError(String message, Throwable t) {
    logError(message, t);
  }

  // inherit doc (from HDMTemporaryThread)
  @Override
  protected boolean getElementDebug() {
    return DAApiLog.getDebugFIM();
  }

  // inherit doc (from HDMTemporaryThread)
  @Override
  protected void logElementDebug(String message) {
    DAApiLog.debugFIM(message);
  }
  
  public static void logDebug(String message, Throwable t) {
    DAApiLog.debugFIM("[Thread] " + message, t);
  }

}
