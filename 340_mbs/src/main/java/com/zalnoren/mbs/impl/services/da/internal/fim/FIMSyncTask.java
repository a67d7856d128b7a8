package com.zalnoren.mbs.impl.services.da.internal.fim;

/**
 * This class is a sync task. When "performTask(...)" of an implementation of
 * this class is called this class notifies all threads which are waiting for
 * it to finish.
 */
public abstract class FIMSyncTask implements FIMTask {

  /**
   * A zero timeout passed to Object.wait means wait with no limit, so waitTask blocks until
   * performTask has run.
   */
  private static final int NO_WAIT_TIMEOUT = 0;

  /**
   * Private monitor used only for waiting on and notifying completion, so callers locking the task
   * object itself cannot interfere.
   */
  private Object taskLock;

  /**
   * True only between init and release; performTask reads it to decide whether to clear the
   * results itself.
   */
  private boolean isSync;

  /**
   * Set by init and cleared by performTask; the waiting loop checks it again after every wakeup,
   * so spurious wakeups and timeouts keep waiting.
   */
  private boolean isWaiting;

  private RuntimeException exception;

  private Error error;

  protected FIMSyncTask() {
    isSync = false;
    taskLock = new Object();
  }

  /**
   * This method should be called always before putting the task in the task
   * queue.
   */
  public void init() {
    // Both flags must be set before the task is queued, otherwise a waiter could see isWaiting
    // false and return at once, or performTask could release the results before they are read.
    isWaiting = true;
    isSync = true;
  }

  /**
   * This method waits for the task to be performed.
   */
  public final void waitTask() {
    waitTaskTimeout(NO_WAIT_TIMEOUT);
  }

  /**
   * This method waits a specified timeout for the task to be performed.
   * 
   * @param timeout
   *          the timeout to wait for the task to be performed
   */
  protected void waitTaskTimeout(long timeout) {
    synchronized (taskLock) {
      // Even with a nonzero timeout the loop only ends when the task has run, so the timeout only
      // sets how often the flag is checked again.
      while (isWaiting) {
        try {
          // Any exception from wait, including an interrupt, is swallowed and the loop goes on
          // waiting.
          taskLock.wait(timeout);
        } catch (Throwable e) {
        }
      }
    }
  }

  public final void performTask() {
    // Copied before running, because release could be called concurrently by a waiter once it is
    // notified.
    boolean isSync = this.isSync;
    try {
      performSyncTask();
    } catch (RuntimeException ex) {
      logError(ex.getMessage(), ex);
      // Kept for the waiting thread to read through getException; the exception is not thrown
      // again here.
      exception = ex;
    } catch (Error er) {
      logError(er.getMessage(), er);
      error = er;
    } finally {
      // Cleared in finally so waiters are released even if the task threw; it is set before
      // notifyAll so a woken waiter sees false.
      isWaiting = false;
      synchronized (taskLock) {
        taskLock.notifyAll();
      }
    }
    // Without init the results are discarded right away, since nobody waits for them.
    if (!isSync) {
      release();
    }
  }

  /**
   * This method is an equivalent to "performTask()". It should be implemented
   * in extending classes. After "performSyncTask()" completes the waiting
   * threads are notified for this fact.
   */
  public abstract void performSyncTask();

  public abstract void logError(String message, Throwable ex);

  /**
   * 
   * @return the RuntimeException object generated in "performSyncTask()"
   */
  public RuntimeException getException() {
    return exception;
  }

  /**
   * 
   * @return the Error object generated in "performSyncTask()"
   */
  public Error getError() {
    return error;
  }

  /**
   * Called by the waiter after reading the results; it clears them so a reused task does not
   * report a stale failure.
   */
  public void release() {
    isSync = false;
    exception = null;
    error = null;
  }

  public String toString() {
    String text = super.toString();
    // Keeps only the text after the last dot, giving the simple class name plus the identity hash.
    text = text.substring(text.lastIndexOf('.') + 1);
    return text + " - isSync " + isSync;
  }

}
