package com.zalnoren.mbs.services.cm.util;

import com.zalnoren.mbs.framework.event.Queue;
import com.zalnoren.mbs.impl.services.cm.CMActivator;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import org.osgi.framework.BundleContext;

/**
  * Service for asynchronous execution of certain operation.
  */
public final class CMAsynchDispatcher implements Runnable, TimerListener {

  /**
    * Queue of the processors.
    */
  private final Queue queue;

  /**
    * Counter of the entered listeners.
    */
  private int counter = 0;

  /**
    * Synch on which will be suspended the dispatcher thread.
    */
  private final Object synch = new Object();

  /**
    * Owner of the dispatcher, notified with the entered callback
    * when that callback does not finish in time or the dispatcher stops idling.
    */
  private final CallbackObject threadOwner;

  /**
    * Entered listener.
    */
  private CallbackObject enteredCallback;

  /**
    * Variable that indicates if the CMDispatcher is running.
    * When this variable is true and no processing object exists, the dispatcher waits on the queue.
    */
  private boolean running = true;

  /**
    * Time the dispatcher waits for a new task in one iteration.
    */
  public static  final int TIMEOUT = 1000;  // ms

  /**
    * Representing the maximum number of iterations without task for the dispatcher.
    * After that the dispatcher will be stopped.
    */
  private static final int MAX_IT = 60;

  /**
    * CMAsynchDispatcher constructor.
    * @param threadOwner owner of the dispatcher.
    * @param queue the queue where asynchronious callback actions are stored
    * @param context framework provided bundle context. Not used
    */
  public CMAsynchDispatcher(CallbackObject threadOwner,
                            Queue queue, BundleContext context){
    this.threadOwner = threadOwner;
    this.queue = queue;
  }

  /**
    * Add new callback execution into the queue.
    * @param pObj callback to be performed.
    */
  public void addProcessedObject(CallbackObject pObj){
    synchronized(synch){
      queue.put(pObj);
      // defense against missed signal
      synch.notifyAll();
    }
  }

  /**
    * Wakes up the dispatcher thread if it is waiting on the synch.
    */
  public void wake() {
    synchronized(synch){
      synch.notifyAll();
    }
  }

  public void timer(int event){
    // The timer passes back the counter value it was registered with, so only the callback still
    // running fires; -1 is the idle signal from run().
    if ((event == counter) || (event == -1)){
      running = false;
      // notify the owner about the callback that was being executed
      try{
        threadOwner.callBack(enteredCallback);
      }
      catch(Exception ignore){}
    }
  }

  /**
    * Close the CMAsynchDispatcher
    * stopping it and waking up
    * any waiting on the synch.
    */
  public void close(){
    synchronized(synch){
      running = false;
      synch.notifyAll();
    }
  }

  /**
    * CMDispatcher resources code. It waits for a new event in the queue
    * and if none is received within MAX_IT waits of TIMEOUT, the thread stops.
    */
  public void run() {
    /** code that cancels a long running (for more then 10000 ms) callback set into the timer.*/
    // making MAXIMUM number of checks
    int i = 0;
    while (i < MAX_IT){
      synchronized (synch){
        if(!running)
          break;
        int queueSize = queue.size();
        if (queueSize == 0){
          try{
            // Waiting happens only while the queue is empty and under synch, so a put followed by
            // notifyAll in addProcessedObject cannot slip between the size check and the wait.
            synch.wait(TIMEOUT);
          } catch (InterruptedException ignore){}
        }
        if(!running)
          break;
      }
      // make cycle thru the disp queue till its size is 0 and if closed - exit the thread immediately
      if(getQueueSize() == 0)
        i++;

      while ((getQueueSize() > 0)){
        CallbackObject pObj = null;
        synchronized(synch){
          pObj = (CallbackObject)queue.get();
          if(pObj == null){
            continue;
          }
        }
        Timer timer = CMActivator.getTimer();
        if(timer != null){
          // Arms a check 10000 ms out keyed by the current counter; if callBack has not returned
          // by then, timer() stops the dispatcher and hands the stuck callback to the owner.
          timer.addNotifyListener(
              this,
              5,
              0,
              10000,
              counter);
        }
        enteredCallback = pObj;


        try{
          // if closed - the broadcast won't be made at all
          if(running){
            pObj.callBack();
          }
        }
        catch(Exception ignore){
        }
        finally{
          if(timer != null){
            // Incrementing after removal gives the next callback a fresh counter, so a late timer
            // event for this one no longer matches in timer().
            timer.removeListener(this, counter++);
          }
          enteredCallback = null;
        }
      }
    }
    // Reaching MAX_IT means the loop ended from idling, not from close, so the owner is told with
    // a null entered callback.
    if (i == MAX_IT){
      if(running){
        timer(-1);
      }
    }
  }

  /**
    * Safely get the size of the queue.
    */
  private int getQueueSize(){
    synchronized(synch){
           return queue.size();
    }
 }

}
