/*
 * Base for work run on a separate thread while a caller waits on the monitor from getSync; a
 * failure in doRun is kept in except.
 */
package com.zalnoren.mbs.impl.services.application.container;

import com.zalnoren.util.propertiesfile.NLS;

public abstract class Job implements Runnable {
  private Object sync;
  protected Thread activeThread = null;
  protected Throwable except;
  private long fId;
  private boolean fStarted;
  
  protected void init() {
  }  
  
  final public Object getSync() {
    if (sync == null) {
      sync = new Object();
    }
    return sync;
  }

  abstract public long getTimeOut();
  abstract public void doRun();

  /**
   * getSync must be called before run, because sync is used here without being created. The empty
   * block holds this thread until the caller that owns the monitor releases it by waiting.
   * notifyAll then wakes that caller after doRun, even if doRun threw.
   */
  final public void run() {
    synchronized (sync) {
      // just waiting for the caller to enter wait state
    }
    activeThread = Thread.currentThread();

    try {
      doRun();
    } catch (Throwable e) {
      except = e;
      Activator.fLog.debug(NLS.fmt("Error while running {0}", this), e);
    }

    synchronized (sync) {
      sync.notifyAll();
    }
    activeThread = null;
  }
  
  public void setId(long id) {
    fId = id;    
  }
  
  public long getId() {
    return fId;
  }
  
  public void setStarted(boolean started) {
    fStarted = started;    
  }
  
  public boolean isStarted() {
    return fStarted;
  }
  
  public String toString() {
    return fId + "---->" + hashCode();
  }
}
