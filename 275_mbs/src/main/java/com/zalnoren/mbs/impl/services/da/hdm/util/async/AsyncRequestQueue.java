/*
 * Keeps a queue of asynchronous property, operation and zone requests for one home device and runs
 * them one at a time on a thread that is started only when none is running. Callers add and remove
 * elements through addRequestElement, removeRequest, removeRequests, removeHomeZoneDeviceRequests
 * and limitQueueRequests. Meanwhile run takes the head element, passes it to processRequest, and
 * reports success through processResult or failure through processException. The list's monitor
 * guards the list and its flags, serves the waits between retries, and is notified after changes.
 * Sleep and wake state from awake and setWakeUp decides whether the thread stops and leaves
 * requests pending until the device wakes.
 */
package com.zalnoren.mbs.impl.services.da.hdm.util.async;

import com.zalnoren.mbs.impl.services.da.hdm.util.Log;
import com.zalnoren.mbs.services.hdm.DeviceClassObject;
import com.zalnoren.mbs.services.hdm.HomeDevice;
import com.zalnoren.mbs.services.hdm.HomeDeviceException;
import com.zalnoren.mbs.services.hdm.util.async.AsyncCallback;
import com.zalnoren.util.time.Time;

import java.util.ArrayList;

/*
 *  The class manages the requests queue of the based home device.
 */
public class AsyncRequestQueue implements Runnable {
  /**
   * Prefix of every queue thread name; the device UID is appended at each start, so the thread
   * name identifies the device whose queue it drains.
   */
  private static final String THREAD_NAME = "HDM Util Async Queue Thread ";
  
  /*
   * The home device for which the async requests are added.
   */
  private HomeDevice device;
  /*
   * Determines whether the based device or its parent supports the WakeUp feature
   */
  private boolean hasWakeUp;
  /*
   * Determines whether the queue is closed.
   */
  private boolean isClosed;
  /*
   * The asynchronous requests to be processed. Initial capacity is 4.
   */
  private ArrayList queue;
  /*
   * Determines whether the queue is being processed.
   */
  private boolean isRunning;
  /*
   * Determines whether the based device is sleeping.
   */
  private boolean isSleeping;
  
  /*
   * Determines whether the based device is woke up after that it was asleep.
   */
  private boolean isAwaken;

  /*
   * Determines if the queue has been removed as a result of removing the device from HDM
   */
  private boolean isRemoved;
  
  /*
   * Determines whether failed requests of an awaken device are reported at once instead of being retried.
   */
  private boolean hasToForceAllRequests;
  
  /**
   * hasToForceAllRequests stays fixed for the queue's lifetime, while hasWakeUp is taken from
   * WakeUpUtility here and is later changed within this class only through setWakeUp.
   */
  public AsyncRequestQueue(HomeDevice device, boolean hasToForceAllRequests) {
    // The list object doubles as the lock for the boolean state; the flags are read and written
    // inside synchronized (queue) blocks, apart from the isClosed check after an unexpected
    // throwable in run. Waiters in waitRequestTimeout are woken by the notifyAll calls that follow
    // queue changes.
    queue = new ArrayList(4);
    this.device = device;
    this.hasToForceAllRequests = hasToForceAllRequests;
    hasWakeUp = WakeUpUtility.hasWakeUp(device);
    if (Log.getDebugAsync()) {
      String deviceUID = device.getUID();
      if (hasWakeUp) {
        Log.debugAsync("The device " + deviceUID + " or its parent supports WakeUp");
      } else {
        Log.debugAsync("The device " + deviceUID + " doesn't support WakeUp");
      }
    }
  }
  
  /**
   * Reports false once the queue is closed even if a thread is still finishing, since close never
   * clears isRunning.
   */
  public boolean isRunning() {
    synchronized (queue) {
      return !isClosed && isRunning;
    }
  }
  
  /*
   * Closes the queue and removes all pending requests.
   * 
   * @param removeCode   the code for removing of all pending requests
   */
  public void close(int removeCode) {
    // Only the first call does any work; a repeated close just logs. The closed flag is set under
    // the lock so concurrent add, remove and wake calls see it, while pending requests are removed
    // afterwards through removeRequests, which takes the lock again on its own.
    synchronized (queue) {
      if (isClosed) {
        if (Log.getDebugAsync()) {
          Log.debugAsync("The queue for device : " + device.getUID() + " has been already closed");
        }
        return;
      }
      isClosed = true;
      // A remove code of 5 is remembered so that requests arriving after close are cancelled with
      // code 5 rather than 4 in addRequestElement.
      isRemoved = removeCode == 5;
    }
    if (Log.getDebugAsync()) {
      Log.debugAsync("Remove queue for device " + device.getUID());
    }
    // A null callback makes removeRequests drop every element regardless of its callback, and
    // removeRequests does not check isClosed, so it still runs on the now closed queue.
    removeRequests(null, removeCode);
  }
  
  /**
   * Walks the two parallel lists filled by the removal methods, where index i of each holds a
   * request and its callback; for each pair the timeout timer is stopped and the callback receives
   * a null result. Callers fill the lists under the queue lock but call this after releasing it.
   */
  private static void zoneRequestsProcessed(ArrayList requests, ArrayList callbacks) {
    int size = callbacks.size();
    for (int i = 0; i < size; i++) {
      BaseRequest request = (BaseRequest)requests.get(i);
      AsyncCallback callback = (AsyncCallback)callbacks.get(i);
      
      request.removeRequestTimeoutTimer();
      processResultCallback(request, callback, null);
    }
  }
  
  /*
   * The method processes a request
   * 
   * @param callback       the AsyncCallback object of the async utility
   */
  private void processRequest(RequestElement element, AsyncCallback callback, BaseRequest request, String deviceClass) throws HomeDeviceException {
    // A missing device class object is not thrown here; it is reported through processException
    // with a null exception, which turns it into a missing-class error for the caller.
    DeviceClassObject dco = device.getDeviceClassObject(deviceClass);
    if (dco == null) {
      processException(element, callback, request, null);
      return;
    }
    
    String deviceUID = device.getUID();
    byte requestType = request.getRequestType();
    if (Log.getDebugAsync()) {
      Log.debugAsync("The queue thread processing request : " + request.getDebugInfo() + " for home device :" + deviceUID);
    }
    
    // The request type selects the concrete class to cast to. Types 1 and 4 set a property and
    // report a null result, type 2 reports the value read, type 3 reports the operation's return
    // value, and type 5 invokes the operation but discards its return value. A HomeDeviceException
    // from ProcessAsyncRequest skips processResult and propagates to run, which decides between
    // retry, sleep and failure.
    switch (requestType) {
    //--------------------------------------------------------------------------------------------------------------------------
    case 1: {
      SetPropertyRequestImpl setPropertyRequest = (SetPropertyRequestImpl)request;
      ProcessAsyncRequest.setDCOProperty(setPropertyRequest.getDCOProperty(), setPropertyRequest.getDCOPropertyValue(), dco, setPropertyRequest.getAccessControlContext());
      processResult(element, callback, request, "setProperty", null);
      break;
    }
    //--------------------------------------------------------------------------------------------------------------------------
    case 2: {
      GetPropertyRequestImpl getPropertyRequest = (GetPropertyRequestImpl)request;
      Object result = ProcessAsyncRequest.getDCOProperty(getPropertyRequest.getDCOProperty(), dco);
      processResult(element, callback, request, "getProperty", result);
      break;
    }
    //--------------------------------------------------------------------------------------------------------------------------
    case 3: {
      OperationRequestImpl operationRequest = (OperationRequestImpl)request;
      Object result = ProcessAsyncRequest.invokeDCOOperation(operationRequest.getDCOOperation(), 
        operationRequest.getDCOOperationArguments(), dco, operationRequest.getAccessControlContext());
      processResult(element, callback, request, "invokeOperation", result);
      break;
    }
    //--------------------------------------------------------------------------------------------------------------------------
    case 4: {
      SetZoneRequestImpl zonePropertyRequest = (SetZoneRequestImpl)request;
      ProcessAsyncRequest.setDCOProperty(zonePropertyRequest.getDCOProperty(), zonePropertyRequest.getDCOPropertyValue(), dco, zonePropertyRequest.getAccessControlContext());
      processResult(element, callback, request, "setProperty", null);
      break;
    }
    //--------------------------------------------------------------------------------------------------------------------------
    case 5: {
      ZoneOperationRequestImpl zoneOperationRequest = (ZoneOperationRequestImpl)request;
      ProcessAsyncRequest.invokeDCOOperation(zoneOperationRequest.getDCOOperation(), 
        zoneOperationRequest.getDCOOperationArguments(), dco, zoneOperationRequest.getAccessControlContext());
      processResult(element, callback, request, "invokeOperation", null);
      break;
    }
    //--------------------------------------------------------------------------------------------------------------------------
    }
  }
  
  /**
   * Finishes a successful attempt: under both locks it clears the processing mark, drops the call
   * if the request is already marked processed, and records completion; then the element is
   * removed and released, and the callback is notified outside the queue lock.
   */
  private void processResult(RequestElement element, AsyncCallback callback, BaseRequest request, String debugMessage, Object result) {    
    boolean isProcessed;
    
    synchronized (queue) {
      synchronized (request) {      
        // The mark is cleared before the pending-cancel test below, so that test does not see this
        // queue's own processing mark.
        unsetRequestProcessing(request);
        if (isRequestProcessed(request)) {
          if (Log.getDebugAsync()) {
            Log.debugAsync("The request : " + request.getDebugInfo() + 
              " has been already processed, the callback : " + callback + " won't be notified");
          }
          return;
        }
        // For a non-zone request setRequestProcessed always returns true; for a zone request it
        // returns what ZoneRequest.setProcessed reports for this device, and the zone callback
        // below fires only when it is true.
        isProcessed = setRequestProcessed(request);
        
        // A zone request marked pending cancel while running, which no longer shows as processing
        // and is not complete, is cancelled instead of reported. Its element is left at the head;
        // run finds the request cancelled on its next pass and drops it.
        if (request.isZoneRequest() && request.isPendingCancel() && !request.isProcessing() && !isProcessed) {
          cancelPendingRequest(request, callback);
          return;
        }
      }
      // remove returns false when removeRequest already pulled the element out while it was
      // processing, so the element is not released a second time here.
      if (queue.remove(element)) {
        RequestElement.releaseElement(element);
      }
      queue.notifyAll();
    }
      
    // With no callback there is nothing to notify; the timeout timer is still stopped once the
    // request is complete.
    if (callback == null) {
      if (isProcessed) {
        request.removeRequestTimeoutTimer();
      }
      if (Log.getDebugAsync()) {
        Log.debugAsync("There is no callback for notification of " + debugMessage +  
            " for request : " + request.getDebugInfo());
      }
      return;
    }
    // Zone callbacks always get a null result and only on completion; non-zone callbacks get the
    // value from processRequest, for example the property value of a type 2 request.
    if (request.isZoneRequest()) {
      if (isProcessed) {
        request.removeRequestTimeoutTimer();
        processResultCallback(request, callback, null);
      }
    } else {
      request.removeRequestTimeoutTimer();
      processResultCallback(request, callback, result);
    }    
  }
  
  /**
   * Shared with zoneRequestsProcessed and setZoneRequestProcessed; any Throwable from the callback
   * is logged and swallowed, so a failing listener does not end the queue thread or abort a batch
   * of notifications.
   */
  static void processResultCallback(BaseRequest request, AsyncCallback callback, Object result) {
    if (Log.getDebugAsync()) {
      Log.debugAsync("The callback : " + callback + " for request : " + request.getDebugInfo() + " will be notified for result :" + result);
    }
    try {
      callback.result(request, result);
    } catch (Throwable t) {
      Log.errorAsync(t.getMessage(), t);
    }
  }
  
  /**
   * Used by removeRequest when the target is running: the request keeps running but carries the
   * remove code, and its element leaves the list now, so the later processResult or
   * processException no longer finds it there. The caller holds the queue lock, which notifyAll
   * needs.
   */
  private void setPendingCancelRequest(BaseRequest request, RequestElement requestElement, int removeCode) {
    if (Log.getDebugAsync()) {
      Log.debugAsync("The request : " + request.getDebugInfo() + " is processing. It will be marked as pending for cancel");
    }
    request.setPendingCancel(removeCode);
    queue.remove(requestElement);
    RequestElement.releaseElement(requestElement);
    queue.notifyAll();
  }
  
  /**
   * Marks the request cancelled and hands it, with the remove code stored by setPendingCancel, to
   * the shared cancel queue, or to a fresh CancelAsyncRequestQueue when none is set. Every caller
   * holds the queue lock, as notifyAll requires, and the notify wakes a waitRequestTimeout loop so
   * it sees the cancellation.
   */
  private void cancelPendingRequest(BaseRequest request, AsyncCallback callback) {
    CancelAsyncRequestQueue cancelRequestQueue = AsyncUtilityImpl.cancelRequestsQueue;
    if (cancelRequestQueue == null) {
      cancelRequestQueue = new CancelAsyncRequestQueue();
    }
    if (Log.getDebugAsync()) {
      Log.debugAsync("The pending for cancelling request : " + request.getDebugInfo() + " will be cancelled");
    }
    request.setCancelled();
    cancelRequestQueue.cancelRequest(request, callback, request.getRemoveCode());
    queue.notifyAll();
  }
  
  /**
   * A wake event clears the sleeping flag and records that the device was awakened, then starts
   * the queue thread unless one is running. Pending requests are not checked: with an empty queue
   * the thread exits at once and, because isAwaken is set, may send the device back to sleep at
   * the end of run.
   */
  public void awake() {
    String deviceUID = device.getUID();
    synchronized (queue) {
      if (isClosed) {
        if (Log.getDebugAsync()) {
          Log.debugAsync("The async utility is closed and the awake event for device " + deviceUID + " is skipped");
        } 
        return;
      }
      isSleeping = false;
      isAwaken = true;
      if (isRunning) {
        if (Log.getDebugAsync()) {
          Log.debugAsync("There is a thread processing the queue for awaken device " + deviceUID);
        } 
        return;
      }
      isRunning = true;
    }
    String threadName = THREAD_NAME + deviceUID;
    if (Log.getDebugAsync()) {
      Log.debugAsync("The queue thread " + threadName + " for the awaken device is starting...");
    }
    AsyncUtilityImpl.executeThread(this, threadName);
  }
  
  /**
   * Turning WakeUp support off also clears the sleeping and awakened flags, so a queue that
   * stopped for a sleeping device becomes runnable again. In either direction a thread is started
   * only when none is running and at least one request is waiting; turning support on leaves the
   * sleep flags as they are.
   */
  public void setWakeUp(boolean hasWakeUp) {
    synchronized (queue) {
      if (isClosed) {
        if (Log.getDebugAsync()) {
          Log.debugAsync("The async utility is closed and the awake event for device '" + device.getUID() + "' is skipped");
        }
        return;
      }
      
      this.hasWakeUp = hasWakeUp;
      if (!hasWakeUp) {
        isSleeping = false;
        isAwaken = false;
      }

      if (isRunning || queue.size() == 0) {
        return;
      }
      isRunning = true;
    }

    String threadName = THREAD_NAME + device.getUID();
    if (Log.getDebugAsync()) {
      Log.debugAsync("The queue thread " + threadName + " for changed WakeUp support is starting...");
    }
    AsyncUtilityImpl.executeThread(this, threadName);
  }
  
  /**
   * Finishes a failed attempt with the same locking and pending-cancel handling as processResult;
   * a null ex means the device class object was missing. Zone requests have the error logged and
   * get a null result only on completion, while non-zone requests are either cancelled with code 5
   * or passed to the callback's exceptionOccurred.
   */
  private void processException(RequestElement element, AsyncCallback callback, BaseRequest request, HomeDeviceException ex) {
    boolean toCancelRequest = false;
    boolean isProcessed;
    
    synchronized (queue) {
      synchronized (request) {      
        unsetRequestProcessing(request);
        if (isRequestProcessed(request)) {
          if (Log.getDebugAsync()) {
            if (callback == null) {
              Log.debugAsync("The request : " + request.getDebugInfo() + " has been already processed");
            } else {
              Log.debugAsync("The request : " + request.getDebugInfo() + 
                " has been already processed, the callback : " + callback + " won't be notified");
            }
          }
          return;
        }
        isProcessed = setRequestProcessed(request);
        
        if (request.isZoneRequest() && request.isPendingCancel() && !request.isProcessing() && !isProcessed) {
          cancelPendingRequest(request, callback);
          return;
        }
      }
      if (queue.remove(element)) {
        RequestElement.releaseElement(element);
      }
      if (!request.isZoneRequest()) {
        // The device status is checked once here; at -1 a non-zone request is cancelled with code
        // 5 below instead of receiving an exception.
        if (device.getStatus() == -1) {
          toCancelRequest = true;
        }
      }
      queue.notifyAll();
    }
    
    // With no callback the failure is only logged, and the message tells a missing device class
    // object (ex null) apart from an exception thrown during execution.
    if (callback == null) {
      if (isProcessed) {
        request.removeRequestTimeoutTimer();
      }
      if (ex == null) {
        Log.errorAsync("The home device " + device.getUID() + " doesn't have device class object " + request.getDeviceClass() +
            " and there is no callback to be notified for request : " + request.getDebugInfo(), null);
      } else {
        Log.errorAsync("An exception occurred while executing request : " + request.getDebugInfo() + 
          " on home device : " + device.getUID() + " and there is no callback to be notified", ex);
      }
    } else if (request.isZoneRequest()) {
      if (ex == null) {
        Log.errorAsync("The home device " + device.getUID() + " doesn't have device class object " + request.getDeviceClass() +
          " when execute request : " + request.getDebugInfo(), null);
      } else {
        Log.errorAsync("An exception occurred while executing request : " + request.getDebugInfo() + 
          " on home device : " + device.getUID(), ex);
      }
      if (isProcessed) {
        request.removeRequestTimeoutTimer();
        processResultCallback(request, callback, null);
      }
    } else {
      request.removeRequestTimeoutTimer();
      // The timeout timer is stopped before either outcome; cancellation uses the same code 5 that
      // addRequestElement uses for a device with status -1.
      if (toCancelRequest) {
        AsyncUtilityImpl.cancelAsyncRequest(request, callback, 5);
        return;
      }
      if (Log.getDebugAsync()) {
        if (ex == null) {
          Log.debugAsync("The home device " + device.getUID() + " doesn't have device class object " + request.getDeviceClass() +
            " and the callback : " + callback + " for request : " + request.getDebugInfo() + " will be notified", null);
        } else {
          Log.debugAsync("An exception occurred and the callback : " + callback + " for request : " + 
            request.getDebugInfo() + " will be notified", null);
        }
      }
      if (ex == null) {
        String message = "The home device " + device.getUID() + " doesn't have device class object " + request.getDeviceClass();
        // A missing class object reaches the callback as a HomeDeviceException with code 10, the
        // same code run uses when wrapping unexpected throwables.
        ex = new HomeDeviceException(message, 10, null);
      }
      try {
        // Exceptions from the callback are logged and swallowed, as in processResultCallback.
        callback.exceptionOccurred(request, ex);
      } catch (Throwable t) {
        Log.errorAsync(t.getMessage(), t);
      }
    }
  }
  
  /**
   * Each pass takes the head element under the lock, skips or cancels it if needed, marks it
   * processing and runs it outside the lock, so additions and removals can proceed meanwhile.
   * Failures are sorted by exception code into wait-and-retry, sleep or report. The loop ends when
   * the queue is closed, empty or the device is sleeping, and an awakened device may then be sent
   * back to sleep.
   */
  public void run() {
    if (Log.getDebugAsync()) {
      Log.debugAsync("The thread for device " + device.getUID() + " is started and its queue will be processed");
    }
    // sleepAfterRequest becomes true only when the loop ends on an empty or sleeping queue after a
    // wake event; every other exit leaves it false. retries counts attempts for code 5 failures on
    // an awakened device and is compared with the configured retry count.
    boolean sleepAfterRequest = false;
    int retries = 1;
    
    do {
      RequestElement element;
      BaseRequest request;
      AsyncCallback callback;
      
      synchronized (queue) {
        if (isClosed) {
          if (Log.getDebugAsync()) {
            Log.debugAsync("The async utility is closed, the queue thread will exit and all requests for device : " + 
              device.getUID() + " will be skipped");
          }
          sleepAfterRequest = false;
          break;
        }
        // Clearing isRunning under the lock lets the next addRequestElement, awake or setWakeUp
        // start a new thread; the sleeping flag stops the thread while its requests stay queued.
        if (isSleeping || queue.isEmpty()) {
          if (Log.getDebugAsync()) {
            if (queue.isEmpty()) {
              Log.debugAsync("The queue for device : " + device.getUID() + " is empty and the queue thread will exit");
            } else {
              Log.debugAsync("The queue thread detects that the device : " + device.getUID() + " is sleeping and the thread will exit");
            }
          }
          isRunning = false;
          // isAwaken is consumed here, so one wake event yields at most one go-to-sleep attempt.
          if (isAwaken) {
            isAwaken = false;
            sleepAfterRequest = true;
          }
          
          break;
        }
        
        // Requests are taken from the head, so they run in insertion order and a failing head
        // holds back later ones until it finishes, is cancelled or the thread stops.
        element = (RequestElement)queue.get(0);
        request = element.getRequest();
        callback = element.getCallback();

        synchronized (request) {
          // An element whose request was cancelled elsewhere is dropped and released without a
          // callback; continue leaves the synchronized block and the next pass takes the lock
          // again.
          if (request.isCancelled()) {
            queue.remove(element);
            RequestElement.releaseElement(element);
            queue.notifyAll();
            continue;
          }
          // A pending cancel that nobody is processing becomes a real cancellation; the element
          // stays in the list and the cancelled check above drops it on the next pass.
          if (request.isPendingCancel() && !request.isProcessing()) {
            cancelPendingRequest(request, callback);
            continue;
          }
          // The processing mark lets removeRequest, removeRequests and limitQueueRequests see that
          // the request is running and mark it pending cancel instead of cancelling it outright.
          setRequestProcessing(request);
        }
        queue.notifyAll();
      }
    
      // Executed without the queue lock, so a slow device call does not block callers that add or
      // remove requests.
      String deviceClass = request.getDeviceClass();
      try {
        processRequest(element, callback, request, deviceClass);
      } catch (HomeDeviceException ex) {
        synchronized (queue) {
          // A close during the call ends the thread; the processing mark is cleared and a pending
          // cancel set by close's removeRequests is handed to the cancel queue.
          if (isClosed) {
            if (Log.getDebugAsync()) {
              Log.debugAsync("The async utility is closed, the thread will exit and all requests for device " + device.getUID() + " will be skipped");
            }
            sleepAfterRequest = false;
            synchronized (request) {
              unsetRequestProcessing(request);
              if (request.isPendingCancel() && !request.isProcessing()) {
                cancelPendingRequest(request, callback);
              }
            }
            break;
          }
          if (Log.getDebugAsync()) {
            Log.debugAsync("An exception occurred for request : " + request.getDebugInfo(), ex);
          }
          int excCode = ex.getCode();
          // With code 3 the same head request is tried again, normally after waitRequestTimeout,
          // which waits on the queue monitor and releases it meanwhile; an awakened queue with
          // hasToForceAllRequests reports the exception at once instead. retries is not touched
          // for this code.
          if (excCode == 3) {
            synchronized (request) {
              unsetRequestProcessing(request);
              if (request.isPendingCancel() && !request.isProcessing()) {
                cancelPendingRequest(request, callback);
                continue;
              }
            }
            if (isAwaken && hasToForceAllRequests) {
              processException(element, callback, request, ex);
            } else {
              waitRequestTimeout(request);
            }
            
            continue;
          } 
          
          // Code 5 on a WakeUp-capable device whose status is 2 leads to sleep handling, and the
          // request stays at the head of the queue.
          if (hasWakeUp && excCode == 5 && device.getStatus() == 2) {          
            synchronized (request) {
              unsetRequestProcessing(request);
              if (request.isPendingCancel() && !request.isProcessing()) {
                cancelPendingRequest(request, callback);
                continue;
              }
            }
            
            if (isAwaken) {
              if (hasToForceAllRequests) {
                processException(element, callback, request, ex);
              } else {
                AsyncUtilityConfiguration configuration = AsyncUtilityImpl.configManagedServiceImpl.getConfiguration();  
                // With a configured retries of 3: the first failure sees 1 < 3 and waits, retries
                // becomes 2; the second sees 2 < 3 and waits, retries becomes 3; the third sees 3
                // < 3 false, so the device is marked sleeping and the thread stops after three
                // attempts in all.
                if (retries < configuration.getRetries()) {
                  if (Log.getDebugAsync()) {
                    Log.debugAsync("The device " + device.getUID() + " is awaken and after that exception occurred. Maybe the device is gone to sleep. " +
                        "The last request " + request.getDebugInfo() + " will be retry after " + configuration.getTimeout() + " ms");
                  }
                  retries++;
                  waitRequestTimeout(request);
                } else {
                  if (Log.getDebugAsync()) {
                    Log.debugAsync("The device " + device.getUID() + " is awaken and after that exceptions occurred. The last request : " + 
                        request.getDebugInfo() + " is processed many times without result. The device is sleeping and the request is returned back in the queue.");
                  }
                  // The thread stops as for a sleeping device; the request stays queued and the
                  // next awake call restarts processing from it. No go-to-sleep is sent, since the
                  // device is already taken to be asleep.
                  isAwaken = false;
                  isSleeping = true;
                  isRunning = false;
                  sleepAfterRequest = false;
                  break;
                }
              }
            } else { 
              // Without a recent wake event the first such failure stops the queue at once, and
              // the next awake restarts it.
              if (Log.getDebugAsync()) {
                Log.debugAsync("The device " + device.getUID() + " is sleeping and the request : " + request.getDebugInfo() + " is returned back in the queue");
              }
              isSleeping = true;
              isRunning = false;
              sleepAfterRequest = false;
              break;
            }
            
            continue;
          }
        }
        // Any other exception code, or code 5 when the WakeUp conditions above do not hold,
        // finishes the request as failed through processException.
        processException(element, callback, request, ex);
      } catch (Throwable t) {
        // Errors that are not HomeDeviceException are logged, and the head request is finished as
        // failed. After close they end the thread silently, without sending the device to
        // sleep.
        if (isClosed) {
          return;
        }
        Log.errorAsync("Unexpected throwable occured while executing asynchronous request", t);
        processException(element, callback, request, 
          new HomeDeviceException("Unexpected throwable occured while executing asynchronous request : " + t, 10, null));
      }
    } while (true);
    
    // Sent only when AsyncUtilityImpl reports the device both whitelisted and marked for
    // go-to-sleep; a failure to send is logged as a warning and does not affect the queue.
    if (sleepAfterRequest) {
      if (AsyncUtilityImpl.isDeviceWhitelisted(device) && AsyncUtilityImpl.isMarkedToSendGoToSleep(device)) {
        if (Log.getDebugAsync()) {
          Log.debugAsync("The device " + device.getUID() + " will be forced to go to sleep");
        }
        try {
          WakeUpUtility.goToSleep(device);
        } catch (Throwable t) {
          Log.warningAsync(t.getMessage(), t);
        }
      }
    }
    
    if (Log.getDebugAsync()) {
      Log.debugAsync("The async request queue for device : " + device.getUID() + " will quit...");
    }
  }

  /**
   * Waits on the queue monitor, which the caller in run holds and which wait releases meanwhile,
   * until the configured timeout has elapsed, the request is cancelled or it is marked processed.
   * notifyAll after any queue change wakes it early to check again; an interrupt is ignored and
   * the wait resumes with the remaining time.
   */
  private void waitRequestTimeout(BaseRequest request) {
    long timeout = AsyncUtilityImpl.configManagedServiceImpl.getConfiguration().getTimeout();
    while (true) {
      if (timeout <= 0) {
        break;
      }
      if (request.isCancelled()) {
        break;
      }
      boolean isProcessed = isRequestProcessed(request);
      if (isProcessed) {
        break;
      }
      long waitTime = Time.getTick();
      try {
        queue.wait(timeout);
      } catch (InterruptedException ex) {
      }
      // Only elapsed ticks are subtracted, so early wake-ups do not extend the total: with a
      // timeout of 5000 and a wake after 1200 ticks, the next wait is 3800. A non-positive timeout
      // ends the loop without waiting.
      timeout -= (Time.getTick() - waitTime);
    }
  }
  
  /**
   * Enqueues an element and starts the queue thread when none is running and the device is not
   * sleeping. A device with status -1 removes this queue from AsyncUtilityImpl and finishes the
   * request at once; a full queue rejects it and a closed queue cancels it. These cancellations
   * are issued after the lock is released.
   */
  public void addRequestElement(RequestElement requestElement) {
    BaseRequest request = requestElement.getRequest();
    AsyncCallback callback = requestElement.getCallback();
    String deviceUID = device.getUID();
    boolean isZoneRequest = request.isZoneRequest();
    boolean toCancelRequest = false;
    int removeCode = 0;
    
    if (device.getStatus() == -1) {
      if (Log.getDebugAsync()) {
        Log.debugAsync("The home device : " + deviceUID + " has been removed " +
          "and the request : " + request.getDebugInfo() + " will be cancelled");
      }

      AsyncUtilityImpl.removeAsyncRequestQueue(deviceUID, this);

      // Zone requests are not cancelled but marked processed for this device, and their callback
      // gets a null result; other requests are cancelled with code 5.
      if (isZoneRequest) {
        setZoneRequestProcessed(request, callback);
      } else {
        AsyncUtilityImpl.cancelAsyncRequest(request, callback, 5);
      }
      return;
    }

    synchronized (queue) {
      if (!isClosed) {
        // At capacity a zone request is again marked processed with a null result, while other
        // requests are cancelled with code 1, the code limitQueueRequests uses as well.
        if (isCapacityReached()) {
          if (Log.getDebugAsync()) {
            Log.debugAsync("The capacity of the queue for home device : " + deviceUID + " has been reached and the request : " + 
              request.getDebugInfo() + " will be cancelled");
          }
          if (isZoneRequest) {
            setZoneRequestProcessed(request, callback);
            return;
          }
          toCancelRequest = true;
          removeCode = 1;
        } else {
          queue.add(requestElement);
          // The timeout timer starts when the request is queued, so time spent waiting in the
          // queue counts toward it.
          request.startRequestTimeoutTimer();
          
          if (Log.getDebugAsync()) {
            Log.debugAsync("Add request : " + request.getDebugInfo() + " to queue for " + deviceUID);
          }
          
          if (isRunning) {
            if (Log.getDebugAsync()) {
              Log.debugAsync("There is a thread processing the queue for device " + deviceUID);
            } 
            return;
          }
          
          // A sleeping device keeps the new request queued without starting a thread; awake or
          // setWakeUp(false) starts processing later.
          if (isSleeping) {
            if (Log.getDebugAsync()) {
              Log.debugAsync("The device " + deviceUID + " is sleeping and the queue will not be processed");
            } 
            return;
          }
          
          isRunning = true;
        }          
      } else {
        if (Log.getDebugAsync()) {
          Log.debugAsync("The async request queue is closed and the request : " + request.getDebugInfo() + " will be cancelled");
        }
        toCancelRequest = true;
        // isRemoved is set by a close with code 5, so that close keeps cancelling late requests
        // with code 5, and any other close uses 4.
        removeCode = isRemoved? 5: 4;
      }
    }
    
    if (toCancelRequest) { 
      AsyncUtilityImpl.cancelAsyncRequest(request, callback, removeCode);
      return;
    }
    
    String threadName = THREAD_NAME + deviceUID;
    if (Log.getDebugAsync()) {
      Log.debugAsync("The queue thread " + threadName + " is starting...");
    }
    AsyncUtilityImpl.executeThread(this, threadName);
  }
  
  /**
   * Marks a zone request processed for this device without running it and calls the callback with
   * a null result only if that completes the request; an already processed request is skipped.
   * Only the request lock is taken, so it is called both with and without the queue lock held.
   */
  private boolean setZoneRequestProcessed(BaseRequest request, AsyncCallback callback) {
    boolean isProcessed;
    
    synchronized (request) {      
      if (isRequestProcessed(request)) {
        if (Log.getDebugAsync()) {
          Log.debugAsync("The request : " + request.getDebugInfo() + 
            " has been already processed, the callback : " + callback + " won't be notified");
        }
        return false;
      }
      isProcessed = setRequestProcessed(request);
    }
    
    if (isProcessed) {
      processResultCallback(request, callback, null);
    }
    return isProcessed;
  }
  
  /**
   * Removes every zone request from the list and marks each processed for this device; completed
   * ones are notified with a null result after the lock is released, and non-zone requests stay in
   * place.
   */
  public void removeHomeZoneDeviceRequests() {
    ArrayList processedRequests;
    ArrayList processedCallbacks;
    
    synchronized (queue) {
      if (isClosed) {
        if (Log.getDebugAsync()) {
          Log.debugAsync("The async request queue for device : " + device.getUID() + " is closed");
        }
        return;
      }
        
      int requestsSize = queue.size();
      if (requestsSize == 0) {
        return;
      }
      processedRequests = new ArrayList(requestsSize);
      processedCallbacks = new ArrayList(requestsSize);
      
      // i advances only when an element is kept: with [zone, plain, zone], removing index 0 gives
      // [plain, zone] with size 2, index 0 is kept so i becomes 1, and the zone request there is
      // removed, leaving [plain].
      for (int i = 0; i < requestsSize;) {
        RequestElement requestElement = (RequestElement)queue.get(i);
        BaseRequest asyncRequest = requestElement.getRequest();
        AsyncCallback requestCallback = requestElement.getCallback();
        if (asyncRequest.isZoneRequest()) {
          if (Log.getDebugAsync()) {
            Log.debugAsync("The async request with callback " + requestCallback + " will be removed from the queue");
          }
          queue.remove(i);
          requestsSize--;
          
          boolean isProcessed;
          synchronized (asyncRequest) {
             isProcessed = setRequestProcessed(asyncRequest);
          }
          if (isProcessed && requestCallback != null) {
            processedCallbacks.add(requestCallback);
            processedRequests.add(asyncRequest);
          }
          RequestElement.releaseElement(requestElement);
          continue;
        }
        i++;
      }
      queue.notifyAll();
    }
    zoneRequestsProcessed(processedRequests, processedCallbacks);
  }
  
  /**
   * The method removes the specified request
   * 
   * @param  request         the asynchronous request to be removed
   * @param  isZoneRequest   determines whether the request should be removed when called by multiple device
   * @param  removeCode      the code for removing
   */
  public void removeRequest(BaseRequest request, boolean isZoneRequest, int removeCode) {
    // Cancels one request found by identity: an already processed zone request or an already
    // cancelled one is ignored, a running one becomes pending cancel, and otherwise it is marked
    // cancelled, its element removed, and the cancellation issued after the lock is released. If
    // the request is not in the list, nothing changes.
    boolean toCancelRequest = false;
    AsyncCallback callback = null;
    
    synchronized (queue) {
      if (isClosed) {
        if (Log.getDebugAsync()) {
          Log.debugAsync("The async request queue for device : " + device.getUID() + " is closed and the request : " + request.getDebugInfo() + " won't be cancelled");
        }
        return;
      }
      
      synchronized (request) {
        // isZoneRequest comes from the caller and only chooses which finished state to check here;
        // the search and removal below treat both kinds the same.
        if (isZoneRequest) {
          if (isRequestProcessed(request)) {
            if (Log.getDebugAsync()) {
              Log.debugAsync("The request : " + request.getDebugInfo() + " has been already processed");
            }
            return;
          }
        } else if (request.isCancelled()) {
          if (Log.getDebugAsync()) {
            Log.debugAsync("The request : " + request.getDebugInfo() + " has been already cancelled");
          }
          return;
        }
      }
      
      int requestsSize = queue.size();
      if (requestsSize == 0) {
        return;
      }

      for (int i = 0; i < requestsSize; i++) {
        RequestElement requestElement = (RequestElement)queue.get(i);
        BaseRequest queueRequest = requestElement.getRequest();
        
        if (queueRequest == request) {
          if (Log.getDebugAsync()) {
            Log.debugAsync("The async request with callback : " + requestElement.getCallback() + " will be removed from the queue");
          }
        
          synchronized (request) {
            if (request.isCancelled()) {
              if (Log.getDebugAsync()) {
                Log.debugAsync("The request : " + request.getDebugInfo() + " is already cancelled. It will be skipped");
              }
            } else if (request.isProcessing()) {
              setPendingCancelRequest(queueRequest, requestElement, removeCode);
              return;
            } else {
              if (Log.getDebugAsync()) {
                Log.debugAsync("The request : " + request.getDebugInfo() + " is marked as cancelled");
              }
          
              toCancelRequest = true;
              request.setCancelled();
              callback = requestElement.getCallback();
            }
          }
          queue.remove(requestElement);
          RequestElement.releaseElement(requestElement);
          break;
        }
      }
      queue.notifyAll();
    }
    
    // The timer is stopped and the cancellation sent outside the lock; callback holds whatever the
    // element carried, possibly null.
    if (toCancelRequest) {
      request.removeRequestTimeoutTimer();
      AsyncUtilityImpl.cancelAsyncRequest(request, callback, removeCode);
    }
  }
  
  /**
   * Compares by equality with the configured limit: with a limit of 10, a queue holding 10
   * elements rejects the next add, while 9 still accepts it.
   */
  private boolean isCapacityReached() {
    return queue.size() == AsyncUtilityImpl.configManagedServiceImpl.getConfiguration().getLimitRequests();
  }
  
  /**
   * The method removes all pending requests
   * 
   * @param  callback   the callback that will be removed with all its requests
   * @param  removeCode   the code that is set to request as processed result
   */
  public void removeRequests(AsyncCallback callback, int removeCode) {
    // Removes every element when callback is null, or only those whose callback is the same object
    // as the given one. Per element the private removeRequest sorts requests into a cancel batch
    // or a processed batch; the cancel batch goes to the cancel queue and the processed zone
    // requests get null results, both after the lock is released.
    ArrayList cancelRequests;
    ArrayList cancelCallbacks;
    
    ArrayList processedRequests;
    ArrayList processedCallbacks;
    
    synchronized (queue) {
      int requestsSize = queue.size();
      if (requestsSize == 0) {
        return;
      }
      cancelRequests = new ArrayList(requestsSize);
      cancelCallbacks = new ArrayList(requestsSize);
      
      processedRequests = new ArrayList(requestsSize);
      processedCallbacks = new ArrayList(requestsSize);
      if (callback == null) {
        for (int i = 0; i < requestsSize; i++) {
          RequestElement requestElement = (RequestElement)queue.get(i);
          AsyncCallback requestCallback = requestElement.getCallback();
          BaseRequest asyncRequest = requestElement.getRequest();
          removeRequest(requestCallback, asyncRequest, requestElement, processedRequests, processedCallbacks, 
              cancelRequests, cancelCallbacks, removeCode);
        }
        // Clearing after the loop keeps the indices stable while iterating; running requests
        // marked pending cancel are dropped from the list as well.
        queue.clear();
      } else {
        // Same index technique as in removeHomeZoneDeviceRequests: i stays put after a removal and
        // the size shrinks by one.
        for (int i = 0; i < requestsSize;) {
          RequestElement requestElement = (RequestElement)queue.get(i);
          BaseRequest asyncRequest = requestElement.getRequest();
          AsyncCallback requestCallback = requestElement.getCallback();
          if (requestCallback == callback) {
            queue.remove(i);
            requestsSize--;
            
            removeRequest(requestCallback, asyncRequest, requestElement, processedRequests, processedCallbacks, 
                cancelRequests, cancelCallbacks, removeCode);
            continue;
          } 
          i++; 
        }
      }
      queue.notifyAll();
    }
    
    if (cancelRequests.size() > 0) {
      CancelAsyncRequestQueue cancelRequestsQueue = AsyncUtilityImpl.cancelRequestsQueue;
      if (cancelRequestsQueue == null) {
        cancelRequestsQueue = new CancelAsyncRequestQueue();
      }
      cancelRequestsQueue.cancelRequests(cancelRequests, cancelCallbacks, removeCode);
    }
    zoneRequestsProcessed(processedRequests, processedCallbacks);
  }

  /**
   * Decides the fate of one removed element. A non-zone request is marked pending cancel if
   * running, otherwise cancelled and batched when it has a callback. A zone request is handled the
   * same way unless the remove code is 5, in which case it is marked processed for this device and
   * batched for a null result when that completes it. The element is released unless the request
   * is running or is a zone request already cancelled.
   */
  private void removeRequest(AsyncCallback requestCallback, BaseRequest asyncRequest,
    RequestElement requestElement, ArrayList processedRequests, ArrayList processedCallbacks, ArrayList cancelRequests, 
    ArrayList cancelCallbacks, int removeCode) {
      
    if (Log.getDebugAsync()) {
      Log.debugAsync("The async request with callback " + requestCallback + " will be removed from the queue for device : " + device.getUID());
    }
    
    if (!asyncRequest.isZoneRequest()) {
      if (Log.getDebugAsync()) {
        Log.debugAsync("The request : " + asyncRequest.getDebugInfo() + " is marked as cancelled");
      }
      synchronized (asyncRequest) {
        if (asyncRequest.isProcessing()) {
          if (Log.getDebugAsync()) {
            Log.debugAsync("The request : " + asyncRequest.getDebugInfo() + " is processing. It will be marked as pending for cancel");
          }
          asyncRequest.setPendingCancel(removeCode);
          return;
        }
        asyncRequest.setCancelled();
      }
      if (requestCallback != null) {
        cancelRequests.add(asyncRequest);
        cancelCallbacks.add(requestCallback);
      }
    } else if (removeCode != 5) {
      synchronized (asyncRequest) {
        if (asyncRequest.isCancelled()) {
          if (Log.getDebugAsync()) {
            Log.debugAsync("The request : " + asyncRequest.getDebugInfo() + " is already cancelled");
          }
          return;
        }
        if (asyncRequest.isProcessing()) {
          if (Log.getDebugAsync()) {
            Log.debugAsync("The request : " + asyncRequest.getDebugInfo() + " is processing. It will be marked as pending for cancel");
          }
          asyncRequest.setPendingCancel(removeCode);
          return;
        }
        asyncRequest.setCancelled();
        if (Log.getDebugAsync()) {
          Log.debugAsync("The request : " + asyncRequest.getDebugInfo() + " is marked as cancelled");
        }
        cancelRequests.add(asyncRequest);
        cancelCallbacks.add(requestCallback);
      }
    } else {
      boolean isProcessed;
      synchronized (asyncRequest) {
         isProcessed = setRequestProcessed(asyncRequest);
      }
      if (isProcessed && requestCallback != null) {
        processedRequests.add(asyncRequest);
        processedCallbacks.add(requestCallback);
      }
    }
    RequestElement.releaseElement(requestElement);
  }
  
  /**
   * If the capacity is reach, the limited requests from the queue are cancelled
   */
  public void limitQueueRequests() {
    ArrayList cancelRequests;
    ArrayList cancelCallbacks;
    
    synchronized (queue) {
      if (isClosed) {
        if (Log.getDebugAsync()) {
          Log.debugAsync("The async request queue for device : " + device.getUID() + " is closed and the requests' limitation will be skipped");
        }
        return;
      }
      int requestsSize = queue.size();
      if (requestsSize == 0) {
        return;
      }
      // Trims the queue back to the configured limit: with a limit of 3 and 5 elements, the
      // elements at indices 3 and 4 are cancelled with code 1 and subList(3, 5) is cleared,
      // keeping the first three. With exactly 3 the loop is empty and nothing is cancelled; below
      // 3 the method returns.
      int limitRequests = AsyncUtilityImpl.configManagedServiceImpl.getConfiguration().getLimitRequests();
      boolean notLimit = (limitRequests - requestsSize) > 0;
      if (notLimit) {
        return;
      }
      cancelRequests = new ArrayList(limitRequests);
      cancelCallbacks = new ArrayList(limitRequests);
      for (int i = limitRequests; i < requestsSize; i++) {
        RequestElement requestElement = (RequestElement)queue.get(i);
        BaseRequest request = requestElement.getRequest();
        AsyncCallback callback = requestElement.getCallback();
        boolean isCancelled;
        synchronized (request) {
          // A running element is only marked pending cancel with code 1 and not released, since
          // run still holds it; the subList clear below still drops it from the list.
          if (request.isProcessing()) {
            if (Log.getDebugAsync()) {
              Log.debugAsync("The request : " + request.getDebugInfo() + " is processing. It will be marked as pending for cancel");
            }
            request.setPendingCancel(1);
            continue;
          }
          
          isCancelled = request.isCancelled();
          request.setCancelled();
        }
        // An already cancelled request is dropped without a second notification; others are
        // batched only when they have a callback.
        if (!isCancelled) {
          if (Log.getDebugAsync()) {
            Log.debugAsync("The request : " + request.getDebugInfo() + " is marked as cancelled");
          }
          if (callback != null) {
            cancelRequests.add(request);
            cancelCallbacks.add(callback);
          }
        }
        RequestElement.releaseElement(requestElement);
      }
      queue.subList(limitRequests, requestsSize).clear(); 
      queue.notifyAll();
    }
    // The cancel batch, possibly empty, is handed over after the lock is released, to the shared
    // cancel queue or to a fresh one.
    CancelAsyncRequestQueue cancelRequestsQueue = AsyncUtilityImpl.cancelRequestsQueue;
    if (cancelRequestsQueue == null) {
      cancelRequestsQueue = new CancelAsyncRequestQueue();
    }
    cancelRequestsQueue.cancelRequests(cancelRequests, cancelCallbacks, 1);
  }

  /**
   * Zone requests take this queue's device when their processed and processing state is read or
   * changed; other requests are cast to DCORequest and use a single flag.
   */
  private boolean isRequestProcessed(BaseRequest request) {
    if (request.isZoneRequest()) {
      return ((ZoneRequest)request).isProcessed(device);
    }
    return ((DCORequest)request).isProcessed();
  }

  private void setRequestProcessing(BaseRequest request) {
    if (request.isZoneRequest()) {
      ((ZoneRequest)request).setProcessing(device);
    } else {
      ((DCORequest)request).setProcessing(true);
    }
  }

  private void unsetRequestProcessing(BaseRequest request) {
    if (request.isZoneRequest()) {
      ((ZoneRequest)request).removeProcessing(device);
    } else {
      ((DCORequest)request).setProcessing(false);
    }
  }

  /**
   * Returns true unconditionally for a DCORequest; for a zone request the result of
   * ZoneRequest.setProcessed(device) decides whether callers notify the callback.
   */
  private boolean setRequestProcessed(BaseRequest request) {
    if (request.isZoneRequest()) {
      ZoneRequest zoneRequest = (ZoneRequest)request;  
      return zoneRequest.setProcessed(device);
    }
    DCORequest dcoRequest = (DCORequest)request;
    dcoRequest.setProcessed();
    return true;
  }
  
}
