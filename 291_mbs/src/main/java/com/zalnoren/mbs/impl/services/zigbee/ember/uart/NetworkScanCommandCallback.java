/*
 * Collects the replies to one EZSP scan request. It accepts the matching response and the scan
 * handler callbacks, and records per-channel energy readings or a bitmask of channels where
 * networks were found. It signals the waiting thread when the scan completes or a reply cannot be
 * parsed, and results are readable only after a successful completion.
 */
package com.zalnoren.mbs.impl.services.zigbee.ember.uart;

import com.zalnoren.mbs.services.zigbee.driver.AbstractMessageCallback;
import com.zalnoren.mbs.services.zigbee.driver.Message;
import com.zalnoren.mbs.services.zigbee.ember.EZSPMessage;
import com.zalnoren.util.ref.Log;

class NetworkScanCommandCallback extends AbstractMessageCallback {

	private final EZSPMessage request;

	private EZSPMessage messageRsp;

	private boolean success;

	/**
	 * Bit n is set when a network was found on channel n.
	 */
	private int activeChannels;

	/**
	 * Energy per channel, indexed by channel minus 11; slots for channels without a reading stay
	 * null.
	 */
	private Integer[] channelsEnergy;

	private final Log log;

	public NetworkScanCommandCallback(EZSPMessage request, Log log) {
		this.request = request;
		this.log = log;
		this.channelsEnergy = new Integer[16];
	}

	public Message getResponse() {
		return this.messageRsp;
	}

	/**
	 * Returns null unless scanCompleteHandler reported status 0, so a timeout or parse error
	 * yields null.
	 */
	public Integer getChannels() {
		if (this.success) {
			return new Integer(activeChannels);
		}
		return null;
	}
	
	public Integer[] getChannelsEnergy() {
		if (this.success) {
			return this.channelsEnergy;
		}
		return null;
	}

	public boolean accepts(Message message) {
		// Stores every offered message, accepted or not, so getResponse returns the last one seen.
		this.messageRsp = (EZSPMessage) message;
		// A frame with bit 0x80 set counts as the reply when its identifier matches the request;
		// frames with bits 0x80 and 0x10 both set are accepted for the three handler identifiers
		// whatever the request.
		if ((this.messageRsp.getFrameControlNumber() & 0x80) == 0x80
				&& this.messageRsp.getFrameIdentifier() == this.request
						.getFrameIdentifier()) {
			return true;
		} else if ((this.messageRsp.getFrameControlNumber() & 0x90) == 0x90
				// networkFoundHandler, energyScanHandler, scanCompleteHandler
				&& (this.messageRsp.getFrameIdentifier() == 27
						|| this.messageRsp.getFrameIdentifier() == 72 || this.messageRsp
						.getFrameIdentifier() == 28)) {
			return true;
		} else {
			return false;
		}
	}

	public boolean receivedMessage(Message message) {
		EZSPMessage messageRsp = (EZSPMessage) message;
		// Returning true ends the exchange; that happens only on a parse error or a successful
		// scan completion.
		boolean result = false;
		synchronized (this) {
			switch (messageRsp.getFrameIdentifier()) {
			case 26: // startScan response
				// A startScan reply of exactly one zero byte leaves the callback waiting for
				// handler frames; anything else fails the scan.
				if (messageRsp.getPayload() == null
						|| messageRsp.getPayload().length != 1
						|| messageRsp.getPayload()[0] != 0) {
					log.error("startScan response parsing error", null);
					result = true;
					this.success = false;
					this.notifyAll();
				}
				break;
			case 72: // energyScanHandler
				if (messageRsp.getPayload() == null
						|| messageRsp.getPayload().length != 2) {
					log.error("energyScanHandler parsing error", null);
					result = true;
					this.success = false;
					this.notifyAll();
				} else {
					byte channel = messageRsp.getPayload()[0];
					// Channel 11 maps to index 0 and channel 26 to index 15; the energy byte is
					// read unsigned, so 0xC4 is stored as 196.
					this.channelsEnergy[channel - 11] = new Integer(messageRsp.getPayload()[1] & 0xff);
				}
				break;
			case 27: // networkFoundHandler
				if (messageRsp.getPayload() == null
						|| messageRsp.getPayload().length != 16) {
					log.error("networkFoundHandler parsing error", null);
					result = true;
					this.success = false;
					this.notifyAll();
				} else {
					byte channel = messageRsp.getPayload()[0];
					// For channel 15 the mask is 0x8000.
					int mask = 1 << channel;
					this.activeChannels |= mask;
				}
				break;
			case 28: // scanCompleteHandler
				if (messageRsp.getPayload() == null
						|| messageRsp.getPayload().length != 2) {
					log.error("scanCompleteHandler parsing error", null);
					result = true;
					this.success = false;
					this.notifyAll();
				} else {
					byte status = messageRsp.getPayload()[1];
					// A nonzero completion status neither ends the wait nor sets success.
					if (status == 0) {
						result = true;
						this.success = true;
						this.notifyAll();
					}
				}
				break;
			}
		}
		return result;
	}
}
