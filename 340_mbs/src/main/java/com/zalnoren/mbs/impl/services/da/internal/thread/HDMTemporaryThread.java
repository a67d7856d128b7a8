/*
 * Runs queued elements on a worker that stops once its queue drains, and starts a new worker the
 * next time an element arrives. A subclass supplies the queue through the perform/has/get hooks,
 * and every hook call that touches the queue runs under queueLock. addElement, startThread and
 * close change the isRunning and isClosed flags and notify a waiting worker. run() waits, takes
 * the next element under the lock, and then calls performTask outside the lock, so adding elements
 * never blocks behind a running task. Closing is final, and after close no more elements are
 * accepted.
 */
package com.zalnoren.mbs.impl.services.da.internal.thread;

import com.zalnoren.mbs.impl.services.da.internal.Activator;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.util.time.Time;

/**
 * An abstract implementation of a thread with limited lifetime.
 * 
 * @param <E> the type of the elements in the thread queue
 * @param <I> the type of the additional information for the element 
 */
public abstract class HDMTemporaryThread<E, I> implements Runnable {

  protected static final String LOG_PREFIX = "[Thread] ";

  protected Activator activator;
  /**
   * Once true it is never reset, so a closed instance stays closed.
   */
  protected boolean isClosed;
  
  /**
   * Monitor for the queue and both flags; subclass queue operations are called while it is held.
   */
  protected Object queueLock;
  /**
   * True from the moment a start is decided until the worker exits; it keeps a second worker from
   * being started.
   */
  private boolean isRunning;

  public HDMTemporaryThread(Activator activator) {
    this.activator = activator;
    this.queueLock = new Object();
    this.isClosed = false;
    this.isRunning = false;
  }

  protected abstract String getThreadName();

  /**
   * Holding the lock makes a second call return at once, and the single notify wakes a waiting
   * worker so it sees isClosed and exits.
   */
  public final void close() {
    synchronized(queueLock) {
      if (isClosed) {
        return;
      }
      isClosed = true;
      isRunning = false;
      closed();
      if (getElementDebug()) {
        logDebugMessage("The " + getThreadName() + " is stopping");
      }
      queueLock.notify();
    }
  }

  protected abstract void closed();
 
  /**
   * Subclasses that return true only enqueue in addElement, and the element then waits until
   * startThread is called.
   */
  public boolean hasToSkipThreadStarting() {
    return false;
  }

  /**
   * Returns false when closed or when the subclass rejects the element. Otherwise it either wakes
   * the running worker or claims isRunning and starts a new one.
   */
  protected final boolean addElement(E element, I elementInfo) {
    synchronized(queueLock) {
      if (isClosed) {
        return false;
      }
      if (!performAddElementRequest(element, elementInfo)) {
        return false;
      }
      if (hasToSkipThreadStarting()) {
        return true;
      }
      if (isRunning) {
        queueLock.notify();
        return true;
      }
      isRunning = true;
    }
    
    // The worker is started outside the lock, so the activator call never runs while queueLock is
    // held.
    return executeThread();
  }
  
  /**
   * Does nothing when closed, already running, or when the queue is empty, so calling it again is
   * harmless.
   */
  public void startThread() {
    synchronized(queueLock) {
      if (isClosed || isRunning) {
        return;
      }
      if (!hasMoreElements()) {
        return;
      }
      isRunning = true;
    }
    
    executeThread();
  }

  /**
   * Starts the worker; if it cannot be started, isRunning is cleared so a later request tries again.
   */
  private boolean executeThread() {
    boolean started = activator.executeThread(this, getThreadName());
    if (!started) {
      synchronized(queueLock) {
        isRunning = false;
      }
    }
    return started;
  }

  protected abstract boolean performAddElementRequest(E element, I elementInfo);
  
  public final void removeElement(E element) {
    synchronized(queueLock) {
      if (isClosed) {
        return;
      }
      if (performRemoveElementRequest(element)) {
        queueLock.notify();
      }
    }
  }
  
  protected abstract boolean performRemoveElementRequest(E element);

  public final void run() {
    if (getElementDebug()) {
      logDebugMessage("The " + getThreadName() + " is started");
    }
    // Each pass waits, takes one element under the lock, and exits when closed or when nothing is
    // left. A failing task is logged, and the loop goes on with the next element.
    while (true) {
      try {
        E element;
        synchronized (queueLock) {
          if (isClosed) {
            if (getElementDebug()) {
              logDebugMessage(getThreadName() + " is stopped");
            }
            isRunning = false;
            return;
          }
          // A zero wait means elements are pending, so the worker takes the next one without
          // sleeping.
          long time = getTimeToWait();
          waitFor(time);
          // Jumps back to the top of the loop, where the closed check clears isRunning and
          // returns.
          if (isClosed) {
            continue;
          }
          element = getNextElement();
          // A null element while hasMoreElements is still true means the queue holds entries that
          // are not ready yet, so the worker loops and waits again instead of exiting.
          if (element == null) {
            if (hasMoreElements()) {
              if (getElementDebug()) {
                logDebugMessage("There are more elements in the queue of " + getThreadName());
              }
              continue;
            } 
            if (getElementDebug()) {
              logDebugMessage("There are no elements in the queue of " + getThreadName() + " and it will exit");
            }
            // Cleared under the lock, so a following addElement sees the worker is gone and starts
            // a new one.
            isRunning = false;
            return;
          }
        }
        
        performTask(element);
      } catch( Throwable t ) {
        if (!isClosed) {
          logElementError(t.getMessage(), t);
        }
      } 
    }
  }
  
  /**
   * For example, with nothing queued the worker sleeps up to DACore.daThreadWaitTimeout ms; if
   * nothing arrives in that time, getNextElement returns null and the worker exits.
   */
  protected long getTimeToWait() {
    return hasMoreElements() ? 0 : DACore.daThreadWaitTimeout;
  }

  /**
   * Must be called while holding queueLock, because wait releases the lock so adders and close can
   * notify. An interrupt simply ends the wait early.
   */
  private void waitFor(long timeToWait) {
    if (timeToWait > 0) {
      long realWait = 0;
      if (getElementDebug()) {
        logDebugMessage("The " + getThreadName() + " will wait " + timeToWait + " ms");
        realWait = Time.getTick();
      }
      try {
        queueLock.wait(timeToWait);
        if (getElementDebug()) {
          realWait = Time.getTick() - realWait;
          if (realWait < timeToWait) {
            logDebugMessage("The " + getThreadName() + " is notified and it wait only " + realWait + " ms");
          } else {
            logDebugMessage("The " + getThreadName() + " wait time has elapsed");
          }
        }
      } catch (InterruptedException e) {
      }
    } else if (getElementDebug()) {
      logDebugMessage("The " + getThreadName() + " wouldn't wait because time to wait is " + timeToWait + " ms");
    }
  }
  
  protected abstract boolean hasMoreElements();
  
  protected abstract E getNextElement();
  
  protected abstract void performTask(E element);

  protected abstract void logElementError(String message, Throwable t);
  
  protected abstract boolean getElementDebug();

  protected abstract void logElementDebug(String text);
  
  public final void logDebugMessage(String text) {
    logElementDebug(LOG_PREFIX + text);
  }

}
