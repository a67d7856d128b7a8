package com.zalnoren.mbs.impl.services.zigbee.ti;

import com.zalnoren.mbs.services.zigbee.driver.AbstractMessageCallback;
import com.zalnoren.mbs.services.zigbee.driver.Message;
import com.zalnoren.mbs.services.zigbee.ti.TIConstants;
import com.zalnoren.mbs.services.zigbee.ti.TIMessage;

/**
 * Waits for the reply to one ZDO request; a waiter blocks on this object until receivedMessage
 * stores the reply and notifies.
 */
class ZDOSimpleMessageCallback extends AbstractMessageCallback {
	
	protected TIMessage response;
	protected TIMessage request;
	
	/*
	 * Set for a ZDO_MGMT_NWK_UPDATE_REQ whose short address byte differs from FE;
	 * the first matching SRSP is then skipped.
	 */
	private boolean waitForNwkUpdateNotify;
		
	
	public ZDOSimpleMessageCallback(TIMessage request) {
		this.request = request;
		// determine if this ZDO_MGMT_NWK_UPDATE_REQ contains a short address that differs from FE
		if(request.getId() == TIConstants.ZDO_MGMT_NWK_UPDATE_REQ) {
			byte[] payload = request.getPayload();
			// Byte 7 of an eleven-byte payload is read as the short address; any other length
			// never sets the flag.
			if(payload.length == 11 && payload[7] != (byte) 0xFE) waitForNwkUpdateNotify = true;
		}
	}
	
	/**
	 * Accepts a ZDO SRSP with the same id as the request, a ZDO AREQ with the response id of the request,
	 * or a network update notification (id 184) when the request is a ZDO_MGMT_NWK_UPDATE_REQ.
	 */
	public boolean accepts(Message message) {

		TIMessage response = (TIMessage) message;
		
		if (response.getSubsystem() == TIConstants.SUBSYSTEM_ZDO) {
			if (response.getType() == TIConstants.TYPE_SRSP && response.getId() == request.getId()) {
				// The synchronous status reply is swallowed once so that the later asynchronous
				// notification becomes the response.
				if (waitForNwkUpdateNotify) {
					waitForNwkUpdateNotify = false;
					return false;
				}
				return true;
			}
			else if (response.getType() == TIConstants.TYPE_AREQ && response.getId() == (request.getId() | 0x80)) {
				return true;
			}
			else if (response.getType() == TIConstants.TYPE_AREQ && response.getId() == 184 
					&& request.getId() == TIConstants.ZDO_MGMT_NWK_UPDATE_REQ) {
				return true;
			}
		}

		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean receivedMessage(Message message) {
		// The lock and notifyAll let any thread waiting on this callback see the stored reply.
		synchronized(this) {
			response = (TIMessage) message;
			notifyAll();
		}
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	public TIMessage getResponse() {
		return response;
	}

}
