/*
 * Runs network scans and energy scans against the coordinator over SPI. Each scan sends its start
 * frame and waits on a NetworkScanCommandCallbackSPI. If the start status is zero and the scan has
 * not finished, scanCallbacks keeps polling until the scan-complete frame or a timeout. Results
 * come back in arrays that the callbacks fill in place: a channel bitmask for network scans and
 * per-channel energy values for energy scans.
 */
package com.zalnoren.mbs.impl.services.zigbee.ember.spi;

import com.zalnoren.mbs.impl.services.zigbee.ember.AbstractNetworkScanHandler;
import com.zalnoren.mbs.impl.services.zigbee.ember.EmberCoordinatorConnection;
import com.zalnoren.mbs.services.zigbee.driver.Communicator;
import com.zalnoren.mbs.services.zigbee.driver.Message;
import com.zalnoren.mbs.services.zigbee.driver.util.BasicTracker;
import com.zalnoren.mbs.services.zigbee.ember.EZSPMessage;
import com.zalnoren.mbs.services.zigbee.ember.EmberUtils;
import com.zalnoren.util.ref.Log;

import java.io.IOException;

/**
 * <p>
 * Scan command handler responsible for network scan etc.
 * 
 */
public class NetworkScanHandlerSPI extends AbstractNetworkScanHandler {

	/**
	 * Constructor.
	 * 
	 * @param communicator
	 *            the connection
	 * @param tracker
	 *            the tracker
	 * @param cc
	 *            the coordinator connection
	 * @param log
	 *            the log
	 */
	public NetworkScanHandlerSPI(Communicator communicator, BasicTracker tracker,
			EmberCoordinatorConnection cc, Log log) {
		super(communicator, tracker, cc, log);
	}

	/**
	 * Returns null for invalid packets and for any frame other than 26, 27, 28 or 72, so only
	 * scan-start, network-found, scan-complete and energy-result frames reach the callbacks.
	 */
	protected Message getMessage(byte[] packet) {
		if (EZSPMessage.IsValid(packet, cc.getProtocolVersion())) {
			int frameIdentifier = EZSPMessage.FrameIdentifier(packet,
					cc.getProtocolVersion());
			switch (frameIdentifier) {
			case 26:
			case 27:
			case 28:
			case 72:
				return  new EZSPMessage(packet, cc.getProtocolVersion());
			default:
				// do nothing
			}
		}
		return null;
	}
	
	/**
	 * Scan the network.
	 * @throws IOException 
	 */
	@Override
	public Integer networkScan(EZSPMessage message, long timeout) throws IOException {

		int[] activeChannels = new int[1]; // single-element holder filled by the callback
		 
		//first let's register the response callback handler
		NetworkScanCommandCallbackSPI callback = new NetworkScanCommandCallbackSPI(activeChannels, null, log);
		
		// The callback's receivedMessage locks this same callback, so holding its monitor across
		// sending and waiting keeps a fast reply from being processed outside the wait.
		synchronized (callback) {
			sendMessage(message, callback, timeout);

			// wait and check the status
			EZSPMessage response = (EZSPMessage) callback
					.waitForResponse(timeout);
			// The first payload byte of the start response is its status, and only zero leads to
			// polling. On a timeout (null response) or an already finished scan, the mask is
			// returned as it stands, possibly 0.
			if (response != null && !callback.isFinished()) {
				if (response.getPayload()[0] == 0) {
					scanCallbacks(activeChannels, null, timeout);
				}
			}
		// Each network-found frame ORs in 1 << channel, so networks on channels 11 and 15 give
		// 2048 | 32768 = 34816.
		return new Integer(activeChannels[0]);
		}
	}

	/**
	 * Each round sends a frame-6 request with no payload and a fresh callback that shares the same
	 * result arrays. It recurses while responses keep arriving and no scan-complete frame has set
	 * finished, so every poll adds one stack frame.
	 */
	private void scanCallbacks(int[] activeChannels, Integer[] channelsEnergy, long timeout) throws IOException {
		// prepare an empty callback request message
		EZSPMessage callbackRequest = new EZSPMessage(EmberUtils.generateSeqNumber(), 0, 6, null, cc.getProtocolVersion());
		NetworkScanCommandCallbackSPI callback = new NetworkScanCommandCallbackSPI(activeChannels, channelsEnergy, log);

		synchronized (callback) {
			sendMessage(callbackRequest, callback, timeout);
			EZSPMessage callbackResponse = (EZSPMessage) callback
					.waitForResponse(timeout);
			if (callbackResponse != null && !callback.isFinished()) {
				scanCallbacks(activeChannels, channelsEnergy, timeout);
			}
		}
	}
	
	@Override
	public Integer[] energyScan(int channelMask, long timeout) throws IOException {
		// payload: scan type, 32-bit channel mask, duration
		byte[] payload = new byte[6];
		payload[0] = 0;
		EmberUtils.write32BitLitlleEndian(channelMask, payload, 1);
		payload[5] = 6;
		
		EZSPMessage m = new EZSPMessage(EmberUtils.generateSeqNumber(), 0,
				26, payload, cc.getProtocolVersion());
        // The callback stores each energy value at index channel minus 11, so channel 11 fills
        // slot 0 and channel 26 fills slot 15. Channels with no report stay null.
        Integer[] channelsEnergy = new Integer[16];

        NetworkScanCommandCallbackSPI callback = new
        NetworkScanCommandCallbackSPI(null, channelsEnergy, log);
        synchronized (callback) {
            sendMessage(m, callback, timeout);
            // wait and check the status
            EZSPMessage response = (EZSPMessage) callback
                    .waitForResponse(timeout);
            if (response != null && !callback.isFinished()) {
                if (response.getPayload()[0] == 0)
                    scanCallbacks(null, channelsEnergy, timeout);
            }
        }
        return channelsEnergy;
    }
    
	
}
