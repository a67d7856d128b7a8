/*
 * Drives repeated polling through a TimerManager, running processPolling outside the object lock
 * when the timer fires. The interval processPolling returns picks the next timer registration, and
 * zero ends the cycle. Requests made while a pass is running are stored in nextProcessing and
 * applied when that pass ends. The flags are all guarded by this, and isStopped, which starts as
 * true, stops everything until polling is started again.
 */
package com.zalnoren.mbs.impl.services.da.internal.thread;

import com.zalnoren.mbs.impl.services.da.common.timer.TimerManager;
import com.zalnoren.mbs.impl.services.da.common.timer.TimerThreadListener;

/**
 * It is used to poll for data.
 */
public abstract class PollingThread implements TimerThreadListener {

  private static final int EVENT_ID = 1;
  
  private boolean hasTimerRequest = false;
  private boolean isStopped = true;
  private boolean isProcessing = false;
  /**
   * -1 means nothing is pending. EVENT_ID (1) means run another pass right away, and any other
   * positive value replaces the returned interval.
   */
  private long nextProcessing = -1;
  
  protected PollingThread() {
    super();
  }
  
  public boolean hasNextProcessing() {
    synchronized (this) {
      return nextProcessing != -1;
    }
  }
  
  public void stopPolling() {
    synchronized (this) {
      if (isStopped) {
        return;
      }
      isStopped = true;
      hasTimerRequest = false;
      getTimerManager().removeListener(this, EVENT_ID);
      nextProcessing = -1;
    }
  }
  
  public void forcePolling() {
    synchronized (this) {
      // EVENT_ID doubles as a 1 ms interval, or as the "rerun now" marker when a pass is running.
      startPolling(EVENT_ID);
    }
  }
  
  public void restartPolling(long interval) {
    synchronized (this) {
      startPolling(interval);
    }
  }
  
  private void startPolling(long interval) {
    isStopped = false;
    // While a pass runs, only the request is recorded, so no second timer is registered beside the
    // running pass.
    if (isProcessing) {
      nextProcessing = interval;
      return;
    }
    hasTimerRequest = true;
    getTimerManager().addNotifyListener(this, 5, 0, interval, EVENT_ID);
  }
  
  public void timerThread(int event) {
    synchronized (this) {
      if (isStopped) {
        return;
      }
      if (isProcessing) {
        nextProcessing = 1;
        return;
      }
      
      isProcessing = true;
      hasTimerRequest = false;
    }
    
    do {
      long interval = 0;
      try {
        interval = processPolling();
      } catch (Throwable t) {
        logError(t);
        interval = 0;
      }
      synchronized (this) {
        if (isStopped) {
          isProcessing = false;
          return;
        }
        // For example, restartPolling(5000) during a pass sets nextProcessing to 5000, and that
        // overrides whatever processPolling returned.
        if (nextProcessing > 0) {
          interval = nextProcessing;
          nextProcessing = -1;
          // A forced request loops straight into another pass while isProcessing is still true.
          if (interval == EVENT_ID) {
            continue;
          }
        }
        isProcessing = false;
      }
      
      if (interval == 0) {
        return;
      }
      synchronized (this) {
        // Another thread may have registered a timer after isProcessing was cleared, and this
        // check keeps a second registration from being made.
        if (isStopped || hasTimerRequest) {
          return;
        }
        startPolling(interval);
        return;
      }
    } while (true);
  }
  
  protected abstract TimerManager getTimerManager();
  
  public abstract long processPolling();
 
  public abstract void logError(Throwable t);
}
