package com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.processor;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Basic structure for identifying remote requests with the corresponding local
 * callbacks. Also handles possible errors returned during the remote procedure
 * call.
 * 
 */
public class RemoteCallback {
	
	static final Logger LOG = LoggerFactory.getLogger(RemoteCallback.class); 
	
	/**
	 * Response status.
	 */
	int status = JSONUtils.STATUS_OK;
	
	/**
	 * Lock for issuing wait and notify signals.
	 */
	ReentrantLock lock;
	
	/**
	 * Condition for verifying response received.
	 */
	Condition responseReceived;
	
	/**
	 * Flag for whether the response has already been received and notification has made on the condition.
	 */
	boolean notified;

	/**
	 * The remote request to be executed.
	 */
	JSONObject request;
	
	/**
	 * Error message in case of failed response.
	 */
	String errorMessage;
	
	/**
	 * Remote request identifier. Also used as transaction id.
	 */
	int id;
	
	/**
	 * id stays -1 until setRequest assigns the real transaction id.
	 */
	public RemoteCallback() {
		this.id = -1;
		// Fair lock, so waiting threads get it in arrival order.
		this.lock = new ReentrantLock(true);
		this.responseReceived = lock.newCondition();
		this.notified = false;
	}
	
	/**
	 * Setter for remote method. Used after creation.
	 * @param request
	 * @param id
	 */
	public void setRequest(JSONObject request, int id) {
		this.request = request;
		this.id = id;
	}
	
	/**
	 * Receive the corresponding response and notify the call waiting.
	 * @param response
	 */
	public void responseReceived(JSONObject response) {
		// Parse failures are stored as the error message, so the waiter always sees either a
		// status or an error.
		try {
			if (response != null) {
				if (response.has(JSONUtils.RESULT)) {
					// This cast throws ClassCastException, not JSONException, if "result" is not
					// an object. The finally block still wakes the waiter in that case.
					JSONObject result = (JSONObject)response.get(JSONUtils.RESULT);
					this.status = result.getInt(JSONUtils.STATUS);
				} else if (response.has(JSONUtils.ERROR)) {
					// keep the error message received from the server
					JSONObject error = response.getJSONObject(JSONUtils.ERROR);
					this.errorMessage = error.has(JSONUtils.MESSAGE) ? error.getString(JSONUtils.MESSAGE) : null; 
				}
			} 
		} catch (JSONException jsonExc) {
			errorMessage = jsonExc.getMessage();
			LOG.error("Error while parsing response {}", response, jsonExc);
		} finally {
			try {
				// The notified flag is set under the lock, so a response that arrives before the
				// wait starts is not lost. If the lock is not obtained in time, no signal is sent
				// and the waiter runs until its timeout.
				if (lock.tryLock(JSONRPCProcessor.LOCK_TIMEOUT, TimeUnit.MILLISECONDS)) {
					try {
						this.notified = true;
						responseReceived.signalAll();
					} finally {
						lock.unlock();
					}					
				}
			} catch (InterruptedException ie) {
				LOG.error("Could not obtain lock! Failed to process response: {}", response, ie);
			}			
		}
	}
	
	/**
	 * Wait for the response to be received - synchronize until that happens.
	 * @throws InterruptedException
	 *             if the waiting time has expired
	 */
	public void waitForNotification() throws InterruptedException {
		// If the lock is not obtained within LOCK_TIMEOUT, this returns silently with no response.
		// The caller then reads the default STATUS_OK.
		if (lock.tryLock(JSONRPCProcessor.LOCK_TIMEOUT, TimeUnit.MILLISECONDS)) {
			try {
				// The loop guards against spurious wakeups; only the notified flag ends the wait.
				while (!notified) {
					long startTime = System.currentTimeMillis();
					// Each await gets the full configured timeout again, so a spurious wakeup
					// restarts the clock.
					boolean timeout = !responseReceived.await(JSONRPCServerHandler.getDriverConfig().jsonResponseTimeout(),
							TimeUnit.MILLISECONDS);
					
					LOG.debug("[Measure] [RemoteCallback] waitForNotification for id: {} , time: {}", id, (System.currentTimeMillis() - startTime));
					
					if (timeout) {
						// The processor is told the id expired before the caller gets its
						// exception.
						JSONRPCProcessor.callbackExpired(id);
						throw new InterruptedException(
								"Response was not received for the specified timeout! Failed request: " + request);
					}
				}
			} finally {
				lock.unlock();
			}			
		}
	}
	
	public int getId() {
		return this.id;
	}
	
	public int getStatus() {
		return this.status;
	}
	
	public String getErrorMessage() {
		return this.errorMessage;
	}

}
