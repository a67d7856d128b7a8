/*
 * Runs queued callback objects one at a time on the thread that calls run, stopping after a long
 * idle stretch or when one callback overruns. addProcessedObject enqueues and wakes run, which
 * waits up to TIMEOUT per round, counts empty rounds up to MAX_IT and drains the queue, watching
 * each callback with the shared timer under the counter tag. timer(int) and close stop the loop,
 * and a timeout hands enteredCallback to threadOwner. The queue and waits are guarded by synch.
 */
package com.zalnoren.mbs.services.cm.util;

import com.zalnoren.mbs.framework.event.Queue;
import com.zalnoren.mbs.impl.services.cm.CMActivator;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import org.osgi.framework.BundleContext;

public final class CMAsynchDispatcher
  implements Runnable, TimerListener {
  private final Queue queue;
  /**
   * Tag for the watched callback; advanced after each callback when a timer exists, so an older
   * notification no longer matches.
   */
  private int counter = 0;
  private final Object synch = new Object();
  private final CallbackObject threadOwner;
  /**
   * The callback being run, reported to the owner on timeout; null between callbacks.
   */
  private CallbackObject enteredCallback; 
  private boolean running = true;
  
  /*
   * Dispatch waiting timeout in milliseconds; falls back to 1000 when
   * CMActivator.timeout is not positive.
   */        
  public final static int TIMEOUT = 
                        CMActivator.timeout > 0 ? CMActivator.timeout : 1000;
  
  /*
   * The number of iterations while the dispatch thread waits for callbacks and  
   * no such are delivered. When this value is reached callBack(enteredCallback)  
   * is performed on the owner and the dispatcher stops.  
   */
  private final static int MAX_IT = 60;

  public CMAsynchDispatcher(CallbackObject threadOwner, Queue queue,
      BundleContext context) {
    this.threadOwner = threadOwner;
    this.queue = queue;
  }

  public void addProcessedObject(CallbackObject pObj) {
    synchronized (synch) {
      queue.put(pObj);
      synch.notifyAll();
    }
  }

  public void wake() {
    synchronized (synch) {
      synch.notifyAll();
    }
  }

  /**
   * -1 comes from run itself at the idle limit, when enteredCallback has already been set back to
   * null; exceptions from the owner are dropped.
   */
  public void timer(int event) {
      if (event == counter || 
              event == -1) {
          running = false;
          try {
              threadOwner.callBack(enteredCallback);
          } catch (Exception ignore) {
          }
      }
  }
  
  public void close() {
      synchronized (synch) {
        running = false; 
        synch.notifyAll();
      }
  }

  public void run() {
    int i = 0;
    // i counts only rounds that end with an empty queue, so with TIMEOUT 1000 and no work the loop
    // ends after 60 waits of at most a second each.
    for (; i < MAX_IT; ) {
      synchronized(synch) {
        if (!running) {
          break;
        }
        // Waits only when empty; addProcessedObject, wake or close end the wait early through
        // notifyAll.
        if (queue.size() == 0) {
          try {
            synch.wait(TIMEOUT);
          } catch (InterruptedException e) {
          }
        }
        if (!running) {
          break;
        }
      }
      if (getQueueSize() == 0) {
        i++;
      } 
      while (getQueueSize() > 0) {
        CallbackObject pObj = null;
        synchronized (synch) {
          if ((pObj = (CallbackObject) queue.get()) == null) {
            continue;
          }
        }
        /*
         * start a watch for this callback.
         */
        Timer timer = CMActivator.getTimer();
        if (timer != null) {
            timer.addNotifyListener(this,
                    5, 0,
                    TIMEOUT * 10, 
                    counter); 
        }
        this.enteredCallback = pObj;
        try {
            // Re-checked so a callback taken after a timeout or close is not run.
            if (running) {
                pObj.callBack();
            }
        } catch (Exception ignore) {
        } finally {
            if (timer != null) {
              // The listener is removed with the old tag, then counter moves on for the next
              // callback.
              timer.removeListener(this, counter++);
            }
            this.enteredCallback = null;
        } 
      }
    }
    // Reached on idle exhaustion only if nothing else stopped the dispatcher first.
    if (i == MAX_IT && running) {
        timer(-1);
    }
  }

  private int getQueueSize() {
    synchronized (synch) {
      return queue.size();
    }
  }
}
