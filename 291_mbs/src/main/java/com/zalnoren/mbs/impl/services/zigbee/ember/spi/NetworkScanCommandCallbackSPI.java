package com.zalnoren.mbs.impl.services.zigbee.ember.spi;

import com.zalnoren.mbs.services.zigbee.driver.AbstractMessageCallback;
import com.zalnoren.mbs.services.zigbee.driver.Message;
import com.zalnoren.mbs.services.zigbee.ember.EZSPMessage;
import com.zalnoren.util.ref.Log;

/**
 * Collects network-scan and energy-scan callbacks into arrays owned by the caller; either array
 * may be null for the scan type not in use.
 */
class NetworkScanCommandCallbackSPI extends AbstractMessageCallback {
	
	private int[] activeChannels;

	private Integer[] channelsEnergy;

	private boolean success;
	private final Log log;
	
	/**
	 * The last received response.
	 */
	private EZSPMessage messageRsp;
	
	private boolean finished;

	public NetworkScanCommandCallbackSPI(int[] activeChannels, Integer[] channelsEnergy, Log log) {
		this.log = log;
		this.activeChannels = activeChannels;
		this.channelsEnergy = channelsEnergy;
	}
	

	/**
	 * Gets the response.
	 * 
	 * @return the response
	 */
	public Message getResponse() {
		return messageRsp;
	}

	/**
	 * Gets the status of the command.
	 * 
	 * @return <code>true</code> if the command finished successfully,
	 *         <code>false</code> otherwise
	 */
	public boolean isSuccess() {
		return success;
	}

	/**
	 * Gets the finish status.
	 * 
	 * @return <code>true</code> if the command finished or couldn't be
	 *         managed, <code>false</code> otherwise
	 */
	public boolean isFinished() {
		return finished;
	}
	

	/**
	 * Stores every offered message as the last response, even the ones it rejects.
	 */
	public boolean accepts(Message message) {
		messageRsp = (EZSPMessage) message;
		
		// Accepts only frames 26, 27, 72 and 28 when frame control bit 0x80 is set; the second branch
		// tests frames 27, 72 and 28.
		if ((messageRsp.getFrameControlNumber() & 0x80) == 0x80) {
			return (messageRsp.getFrameIdentifier() == 26
					|| messageRsp.getFrameIdentifier() == 27
					|| messageRsp.getFrameIdentifier() == 72
					|| messageRsp.getFrameIdentifier() == 28);
		} else if ((messageRsp.getFrameControlNumber() & 0x90) == 0x90) {
			if ((messageRsp.getFrameIdentifier() == 27
						|| messageRsp.getFrameIdentifier() == 72
						|| messageRsp.getFrameIdentifier() == 28))
				return true;
			else
				return false;
		}
		else {
			return false;
		}
	}

	public boolean receivedMessage(Message message) {
		EZSPMessage messageRsp = (EZSPMessage) message;
		boolean result = false;
		// State changes and notifyAll happen under the callback's monitor, which the waiting scan
		// handler also holds.
		synchronized (this) {

		switch (messageRsp.getFrameIdentifier()) {
		case (26): {

			// response of the start scan command
			finished = false;

			if (messageRsp.getPayload() == null
					|| (messageRsp.getPayload().length != 1 || messageRsp
							.getPayload()[0] != 0)) {
				log.error("startScan response parsing error", null);

				// A true result with success false ends the wait with a failure.
				result = true;
				success = false;
				notifyAll();
			}
		}
			break;

		// network found in the scan
		case (27): {
			finished = false;
			if (messageRsp.getPayload() == null
					|| messageRsp.getPayload().length != 16) {
				log.error("networkFoundHandler parsing error", null);
			
				result = true;
				success = false;
				notifyAll();
				return result;
			}
			byte channel = messageRsp.getPayload()[0];
			// Sets the bit for the found channel, e.g. channel 15 sets bit 15 (0x8000).
			int mask = 1 << channel;
			activeChannels[0] |= mask;
		}
			break;

		// scan complete (CLLBK)
		case (28): {
			// Frame 28 is the only one that marks the scan as finished; payload byte 1 must be 0
			// for success.
			finished = true;
			if (messageRsp.getPayload() == null || messageRsp.getPayload().length != 2 || messageRsp.getPayload()[1] != 0) {
				log.error("scanCompleteHandler parsing error", null);		
				
				result = true;
				success = false;
				notifyAll();
				return result;
			}
			result = true;
			success = true;
			notifyAll();
		}
			break;
		// energy scan
		case (72): {
			finished = false;
			if (messageRsp.getPayload() == null
					|| messageRsp.getPayload().length != 2) {
				log.error("energyScanHandler parsing error", null);
				result = true;
				success = false;
				notifyAll();
				return result;
			}
			byte channel = messageRsp.getPayload()[0];
			// Channels are stored from index 0 for channel 11, so a channel of 27 or more
			// overflows the 16-entry array.
			channelsEnergy[channel - 11] =  new Integer(messageRsp
					.getPayload()[1] & 0xFF);
		}
			break;

		default: { //do nothing;
		}
		}
		return result;
		}
	}
}
