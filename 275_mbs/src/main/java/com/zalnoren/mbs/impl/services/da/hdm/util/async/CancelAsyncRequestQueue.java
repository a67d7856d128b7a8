package com.zalnoren.mbs.impl.services.da.hdm.util.async;

import com.zalnoren.mbs.impl.services.da.common.queue.ArrayQueue;
import com.zalnoren.mbs.impl.services.da.hdm.util.Log;
import com.zalnoren.mbs.services.hdm.util.async.AsyncCallback;

import java.util.ArrayList;
import java.util.HashMap;

/*
 * This class contains the queue whose aim is to process canceled asynchronous 
 * requests. All these requests are processed by notifying their callbacks for 
 * cancellation.
 */

public class CancelAsyncRequestQueue implements Runnable {

	/*
	 * The name of the thread that processes the enqueued canceled requests and 
	 * notifies their callbacks for cancellation.
	 */
	private static final String THREAD_NAME = "HDM Util Cancel Async Requests Thread";
	
	/*
	 * The queues for canceled requests and their callbacks.
	 */
	private ArrayQueue requestsQueue;
	/**
	 * Kept in step with requestsQueue: the element at each position is the callback for the
	 * request at the same position, so both queues must always be changed together under the
	 * requestsQueue lock.
	 */
	private ArrayQueue callbacksQueue;
	
	/* 
	 * The remove reasons that will be passed to the callbacks of the canceled 
	 * requests. 
	 */
	private HashMap removeCodes;
	
    /*
     * Indicates whether the queue thread is running or not.
     */
    private boolean isRunning;
    
    public CancelAsyncRequestQueue() {
    	requestsQueue = new ArrayQueue(8);
    	callbacksQueue = new ArrayQueue(8);
    	removeCodes = new HashMap(8);
    	isRunning = false;
    }

    /*
     * Retrieves the canceled requests from the queue and notifies their 
     * callbacks for cancellation. 
     */
	public void run() {
		for (;;) {
			BaseRequest asyncRequest;
			int removeCode;
			AsyncCallback callback;
			// The requestsQueue monitor guards all three collections and isRunning. Checking for
			// empty and clearing isRunning in one block means an enqueue racing with exit either
			// is seen here or starts a new thread.
			synchronized (requestsQueue) {
				if (requestsQueue.isEmpty()) {
					if (Log.getDebugAsync()) {
						Log.debugAsync("The cancel async request queue is " +
								"empty and the thread will exit.");
					}
					isRunning = false;
					return;
				}
				asyncRequest = (BaseRequest) requestsQueue.dequeueElement();
				// The code is looked up by request rather than by position. If the same request is
				// enqueued twice before the first dequeue, the later put overwrites the earlier
				// code and the second lookup finds no entry.
				removeCode = ((Integer) removeCodes.remove(asyncRequest)).intValue();
				callback = (AsyncCallback) callbacksQueue.dequeueElement(); 
			}
			if (Log.getDebugAsync()) {
				Log.debugAsync("The callback for request : " + 
						asyncRequest.getDebugInfo() + " will be notified for " +
								"cancellation with remove code : " + removeCode);
			}
			// Callbacks run outside the lock so a slow or re-entrant callback cannot block new
			// cancellations. A throwing callback is logged and does not stop the loop.
			try {
				callback.removed(asyncRequest, removeCode);
			} catch (Throwable e) {
				Log.errorAsync(e.getMessage(), e);
			}
		}
	}
	
	/*
	 * Enqueues a collection of asynchronous requests and their corresponding 
	 * callbacks for cancellation and runs the thread which processes them.
	 */
	public void cancelRequests(ArrayList requests, ArrayList callbacks, 
			int removeCode) {
		synchronized (requestsQueue) {
			int size = requests.size();
			for (int i = 0; i < size; ++i) {
				BaseRequest asyncRequest = (BaseRequest) requests.get(i);
				// The timeout timer is removed before enqueueing so a timeout cannot fire for a
				// request that is already being reported as removed.
				asyncRequest.removeRequestTimeoutTimer();
				// The callbacks list is read by the same index as requests, so it must be at least
				// as long and in the same order.
				AsyncCallback callback = (AsyncCallback) callbacks.get(i);
				enqueueCancelRequest(asyncRequest, callback, removeCode);
			}
			if (isRunning) {
				if (Log.getDebugAsync()) {
					Log.debugAsync("The queue thread : " + THREAD_NAME + 
							" is running");
				}
				return;
			}
			// Only the caller that flips isRunning from false to true starts the thread, so at
			// most one processing thread runs at a time.
			isRunning = true;
		}
		if (Log.getDebugAsync()) {
			Log.debugAsync("The queue thread : " + THREAD_NAME + " is starting...");
		}
		AsyncUtilityImpl.executeThread(this, THREAD_NAME);
	}
	
	/*
	 * Enqueues an asynchronous request and its corresponding callback for 
	 * cancellation and runs the thread which processes the requests in the 
	 * queue if it is not running.
	 */
	public void cancelRequest(BaseRequest asyncRequest, AsyncCallback callback, 
			int removeCode) {
		synchronized (requestsQueue) {
			enqueueCancelRequest(asyncRequest, callback, removeCode);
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
	
	/*
	 * Enqueues the specified asynchronous request and its corresponding callback 
	 * for cancellation in the queues.
	 */
	private void enqueueCancelRequest(BaseRequest asyncRequest, 
			AsyncCallback callback, int removeCode) {
		requestsQueue.enqueueElement(asyncRequest);
		callbacksQueue.enqueueElement(callback);
		removeCodes.put(asyncRequest, Integer.valueOf(removeCode));
	}
}
