package com.zalnoren.mbs.impl.services.da.hdm.util.async;

import com.zalnoren.mbs.impl.services.da.common.queue.ArrayQueue;
import com.zalnoren.mbs.impl.services.da.hdm.util.Log;
import com.zalnoren.mbs.services.hdm.util.async.AsyncCallback;

/**
 * This class contains the queue whose aim is to process the asynchronous 
 * zone method requests which return empty collection of device objects. The 
 * callbacks of these requests are notified with a <code>null</code> result by 
 * running the thread for processing the enqueued empty zone requests.
 */

public class EmptyZoneRequestQueue implements Runnable {

	/*
	 * The name of the thread that processes the enqueued empty zone requests
	 * and notifies their callbacks.
	 */
	private static final String THREAD_NAME = 
		"HDM Util Empty Zone Async Requests Thread";
	
	/*
	 * The queue containing the unprocessed zone requests.
	 */
	private ArrayQueue requestsQueue;
	
	/*
	 * The queue containing callbacks of the unprocessed zone requests.
	 */
	private ArrayQueue callbacksQueue;
	
	/*
	 * Object used as lock for synchronization in the queues.
	 */
	private Object queueLock;
	
    /*
     * Indicates whether the queue thread is running or not.
     */
    private boolean isRunning;
    
    public EmptyZoneRequestQueue() {
    	queueLock = new Object();
    	requestsQueue = new ArrayQueue(2);
    	callbacksQueue = new ArrayQueue(2);
    }

    /*
     * Retrieves the unprocessed requests from the queue and notifies their 
     * callbacks by passing null as a result.
     */
	public void run() {
		for (;;) {
			BaseRequest asyncRequest;
			AsyncCallback callback;
			// queueLock guards both queues and isRunning. Clearing isRunning while the queue is
			// still observed empty prevents a request added at that moment from being left with no
			// thread.
			synchronized (queueLock) {
				if (requestsQueue.isEmpty()) {
					if (Log.getDebugAsync()) {
						Log.debugAsync("The empty zone async request queue is " +
								"empty and the thread will exit.");
					}
					isRunning = false;
					return;
				}
				asyncRequest = (BaseRequest) requestsQueue.dequeueElement();
				callback = (AsyncCallback) callbacksQueue.dequeueElement(); 
			}
			if (Log.getDebugAsync()) {
				Log.debugAsync("The callback for empty zone request : '" + 
						asyncRequest.getDebugInfo() +  "' will be notified");
			}
			// The callback is called outside the lock and its exceptions are only logged, so one
			// failing callback does not stop delivery to the rest.
			try {
				callback.result(asyncRequest, null);
            } catch (Throwable e) {
            	Log.errorAsync(e.getMessage(), e);
            }
		}
	}
	
	/*
	 * Adds an asynchronous zone request and its callback to the queue for empty
	 * zone request and runs the thread for processing them.
	 */
	public void addRequest(BaseRequest asyncRequest, AsyncCallback callback) {
		synchronized (queueLock) {
			requestsQueue.enqueueElement(asyncRequest);
			callbacksQueue.enqueueElement(callback);
			// If a thread is already draining the queue, the new pair is picked up by its loop and
			// no second thread is started.
			if (isRunning) {
				if (Log.getDebugAsync()) {
					Log.debugAsync("The queue thread : " + THREAD_NAME + 
							" is running");
				}
				return;
			}
			isRunning = true;
		}
		if (Log.getDebugAsync()) {
			Log.debugAsync("The queue thread : " + THREAD_NAME + " is starting...");
		}
		AsyncUtilityImpl.executeThread(this, THREAD_NAME);
	}
}
