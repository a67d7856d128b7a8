/*
 * Tracks the device state reported by ZDO state-change indications so callers can block until a
 * wanted state arrives. accepts selects asynchronous ZDO messages with command 0xC0,
 * receivedMessage stores their state byte, and waitForState polls that stored value under the same
 * monitor.
 */
package com.zalnoren.mbs.impl.services.zigbee.ti;

import com.zalnoren.mbs.services.zigbee.driver.Message;
import com.zalnoren.mbs.services.zigbee.driver.MessageCallback;
import com.zalnoren.mbs.services.zigbee.ti.TIConstants;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.util.ref.Log;

class ZDOStateManager implements MessageCallback {

	private final Log log;
	/**
	 * DEV_UNKNOWN (-1) until the first indication arrives; read and written only inside this
	 * object's synchronized methods.
	 */
	private int state = TIConstants.DEV_UNKNOWN;
	
	public ZDOStateManager(Log log) {
		this.log = log;
	}

	/**
	 * {@inheritDoc}
	 */
	public synchronized boolean receivedMessage(Message message) {
		byte[] data = message.getData();

		// Only 5- or 6-byte frames are taken; the state byte sits at index 4, the first payload
		// byte.
		if(data.length < 5 || data.length > 6) {
			log.error("Received ZDO state change message with invalid payload: " + 
			                ByteUtils.bytesToHexString(data), null);
			return false;
		}

		int newState = message.getData()[4] & 0xFF;
		String stateStr = getStateName(newState);
		if(stateStr == null) {
			log.warning("ZDO state changed to an unknown state: " + newState, null);
		} else {
			if(log.getDebug()) log.debug("ZDO state changed to " + stateStr, null);
		}
		// Unknown values are stored too, so waitForState can still match a raw state number.
		state = newState;
		
		return false;
	}

	/**
	 * Waits a maximum of <code>timeout</code> milliseconds for the specified
	 * state to be reached.
	 * 
	 * @param state
	 *            the state to wait for
	 * @param timeout
	 *            the maximum amount of time to wait for the specified state.
	 */
	public synchronized void waitForState(int state, long timeout) {

		if(log.getDebug()) log.debug("Waiting for zdo state " + getStateName(state), null);
		
		long waited = 0;
		
		// wait releases the monitor so receivedMessage can update state, but receivedMessage does
		// not notify, so the state is rechecked as each 100 ms wait ends. waited counts calls, not
		// real time: timeout 250 waits at 0, 100 and 200 and stops at 300, and timeout 0 still
		// waits once.
		while(this.state != state && waited <= timeout) {
			try {
				wait(100);
				waited += 100;
			} catch (InterruptedException e) {
				log.error("Interrupted while waiting for zdo state " + getStateName(state), e);
				return;
			}
		}

		if(log.getDebug()) log.debug("Done waiting for zdo state " + getStateName(state) + 
										" (" + (this.state == state ? "SUCCESS" : "FAILURE") + ")", null);
	}

	private String getStateName(int newState) {
		switch (newState) {
		case TIConstants.DEV_UNKNOWN:
			return "UNKNOWN";
		case TIConstants.DEV_HOLD:
			return "DEV_HOLD";
		case TIConstants.DEV_INIT:
			return "DEV_INIT";
		case TIConstants.DEV_NWK_DISC:
			return "DEV_NWK_DISC";
		case TIConstants.DEV_NWK_JOINING:
			return "DEV_NWK_JOINING";
		case TIConstants.DEV_NWK_REJOIN:
			return "DEV_NWK_REJOIN";
		case TIConstants.DEV_END_DEVICE_UNATH:
			return "DEV_END_DEVICE_UNAUTH";
		case TIConstants.DEV_END_DEVICE:
			return "DEV_END_DEVICE";
		case TIConstants.DEV_ROUTER:
			return "DEV_ROUTER";
		case TIConstants.DEV_COORD_STARTING:
			return "DEV_COORD_STARTING";
		case TIConstants.DEV_ZB_COORD:
			return "DEV_ZB_COORD";
		case TIConstants.DEV_NWK_ORPHAN:
			return "DEV_NWK_ORPHAN";
		default:
			return null;
		}
	}

	/**
	 * @return the state
	 */
	public synchronized int getState() {
		return state;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean accepts(Message message) {
		byte[] packet = message.getData();
		
		// The length check guards packet[2] and packet[3]; the low five bits hold the subsystem
		// and the top three the message type.
		return packet != null && packet.length > 3
				&& (packet[2] & 0x1F) == 5 // subsystem is ZDO
				&& (packet[2] & 0xE0) == 0x40 // message type is Asynchronous
				&& packet[3] == (byte) 0xC0; // command ID is 0xC0
	}

}
