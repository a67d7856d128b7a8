package com.zalnoren.mbs.services.zigbee.driver;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * Provides default implementation for the most common use cases.
 */
@ConsumerType
public abstract class AbstractMessageCallback implements MessageCallback {
	
	/**
	 * @see com.zalnoren.mbs.services.zigbee.driver.MessageCallback#accepts(com.zalnoren.mbs.services.zigbee.driver.Message)
	 */
	public abstract boolean accepts(Message message);

	/**
	 * @see com.zalnoren.mbs.services.zigbee.driver.MessageCallback#receivedMessage(com.zalnoren.mbs.services.zigbee.driver.Message)
	 */
	public abstract boolean receivedMessage(Message message);
	
	/**
	 * @return the received response message. 
	 */
	public abstract Message getResponse();
	
	/**
	 * Blocks until the response message is received or the specified timeout passes (blocking, timeout-protected). 
	 * @param timeout - the timeout to wait for response in ms.
	 * @return the received response or <code>null</code> if the time limit expires. 
	 */
	public Message waitForResponse(long timeout) {
		// The elapsed time is measured from here so that spurious or early wakeups only shorten
		// the remaining wait and never extend the total beyond the timeout.
		long startTime = System.currentTimeMillis();
		
		// A timeout of zero or less skips the wait entirely and returns whatever response is
		// already stored.
		for (long waitTime = 0; getResponse() == null && waitTime < timeout;) {
			try {
				// The caller must hold this object's monitor, otherwise wait throws
				// IllegalMonitorStateException; the subclass is expected to notify on this object
				// when the response arrives.
				wait(timeout - waitTime);
			} catch (InterruptedException ie) {
			}
			
			// Recomputed after every wakeup; with timeout 1000 and a wakeup after 300 ms the next
			// wait is 700 ms.
			waitTime = (System.currentTimeMillis() - startTime);
		}
		
		return getResponse();
	}
}
