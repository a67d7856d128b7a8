package com.zalnoren.mbs.services.zigbee.driver;

import com.zalnoren.mbs.services.zigbee.TransmitCallback;
import com.zalnoren.mbs.services.zigbee.ZigBeeConfirmation;
import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessage;
import com.zalnoren.util.ref.Log;

/**
 * A TransmitCallback used to implement blocking calls to the coordinator.
 */
class BlockingCallback implements TransmitCallback {
	/**
	 * The TransmitServiceAccess instance calling this callback. The reference
	 * is needed in order to update the last access.
	 */
	private TransmitServiceAccess transmitServiceAccess;

	/**
	 * The ZigBeeMessage for which this callback has been created and given to the
	 * ZigBeeTransmitService.
	 */
	private ZigBeeMessage zigBeeMessage;
	
	/**
	 * The synch object.
	 */
	private Object synch;
	
	/**
	 * The response.
	 */
	private ZigBeeMessage response;
	
	/**
	 * The confirmation.
	 */
	private ZigBeeConfirmation confirmation;
	
	/**
	 * The Log instance for the current driver.
	 */
	private Log log;

	
	/**
	 * Constructor supplies a reference to the TransmitServiceAccess instance to be notified and a
	 * reference to the ZigBeeMessage delivered in the callback.
	 * 
	 * @param transmitServiceAccess  the transmit service
	 * @param zigBeeMessage  the ZigBeeMessage
	 * @param synch  the synch object
	 * @param log  the log
	 */
	public BlockingCallback(TransmitServiceAccess transmitServiceAccess, ZigBeeMessage zigBeeMessage, Object synch, Log log) {
		// The synch object is shared with the waiting caller; both response and confirmation are
		// published under it, so the caller must wait on the same object.
		this.zigBeeMessage = zigBeeMessage;
		this.transmitServiceAccess = transmitServiceAccess;
		this.synch = synch;
		this.log = log;
	}
	
	/**
	 * Gets the stored response or <code>null</code>.
	 * 
	 * @return the response
	 */
	public ZigBeeMessage getResponse() {
		return response;
	}
	
	/**
	 * Gets the stored ZigBeeConfirmation or <code>null</code>.
	 * 
	 * @return the confirmation
	 */
	public ZigBeeConfirmation getConfirmation() {
		return confirmation;
	}
	
	/**
	 * Received a ZigBeeMessage response to a ZigBeeMessage originating from the
	 * same Transmit service. This is basically a handshake.
	 * 
	 * @param zigBeeResponse  the ZigBeeMessage received
	 * @see com.zalnoren.mbs.services.zigbee.TransmitCallback#received(com.zalnoren.mbs.services.zigbee.ZigBeeMessage)
	 */
	public void received(ZigBeeMessage zigBeeResponse) {
		if (log.getDebug()) {
			log.debug("BlockingCallback: Response: " + zigBeeResponse, null);
		}

		// Last access is recorded before waking the waiter, so the caller sees it updated once it
		// resumes.
		transmitServiceAccess.setLastAccess(zigBeeResponse.getIEEEAddress());
		// The response is set and waiters are notified under the lock so a waiter checking
		// getResponse inside the same lock cannot miss the notification.
		synchronized (synch) {
			response = zigBeeResponse;
			synch.notifyAll();
		}
		
		// The default response is sent after the waiter is released, so a slow or failing send
		// never delays the blocked caller.
		try {
			transmitServiceAccess.sendDefaultResponse(zigBeeMessage, zigBeeResponse);
		} catch (ZigBeeException e) {
			transmitServiceAccess.log.error("Error while sending default responce!", e);
		}
	}
	
	/**
	 * Received a ZigBeeConfirmation. Only unsuccessful confirmations (non-zero
	 * delivery status) are stored and wake up the waiting threads.
	 * 
	 * @param zbConfirm  the ZigBeeConfirmation received
	 * @see com.zalnoren.mbs.services.zigbee.TransmitCallback#received(com.zalnoren.mbs.services.zigbee.ZigBeeConfirmation)
	 */
	public void received(ZigBeeConfirmation zbConfirm) {
		if (log.getDebug()) {
			log.debug("BlockingCallback: ZigBee Confirmation: " + zbConfirm, null);
		}
		
		// A zero status is ignored here, so a successful delivery keeps the caller waiting for the
		// actual response rather than returning early.
		synchronized (synch) {
			int deliveryStatus = zbConfirm.getStatus();
			if (deliveryStatus != 0) {
				confirmation = zbConfirm;
				synch.notifyAll();
			}
		}
	}
}
