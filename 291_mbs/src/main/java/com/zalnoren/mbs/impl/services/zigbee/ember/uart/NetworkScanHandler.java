/*
 * Runs energy and network scans on the coordinator. It filters incoming packets down to the scan
 * frames and, for each scan, sends one request and blocks on a NetworkScanCommandCallback until
 * the scan completes or the timeout passes.
 */
package com.zalnoren.mbs.impl.services.zigbee.ember.uart;

import com.zalnoren.mbs.impl.services.zigbee.ember.AbstractNetworkScanHandler;
import com.zalnoren.mbs.impl.services.zigbee.ember.EmberCoordinatorConnection;
import com.zalnoren.mbs.services.zigbee.driver.Communicator;
import com.zalnoren.mbs.services.zigbee.driver.Message;
import com.zalnoren.mbs.services.zigbee.driver.util.BasicTracker;
import com.zalnoren.mbs.services.zigbee.ember.EZSPMessage;
import com.zalnoren.mbs.services.zigbee.ember.EmberUtils;
import com.zalnoren.util.ref.Log;

import java.io.IOException;

public class NetworkScanHandler extends AbstractNetworkScanHandler {

	public NetworkScanHandler(Communicator communicator, BasicTracker tracker, EmberCoordinatorConnection cc, Log log) {
		super(communicator, tracker, cc, log);
	}

	protected Message getMessage(byte[] packet) {
		// Only valid EZSP frames with one of the four scan identifiers become messages; everything
		// else, including invalid packets, returns null.
		if(EZSPMessage.IsValid(packet, this.cc.getProtocolVersion())) {
			int frameIdentifier = EZSPMessage.FrameIdentifier(packet, this.cc.getProtocolVersion());
			switch(frameIdentifier) {
			// startScan, networkFoundHandler, scanCompleteHandler, energyScanHandler
			case 26:
			case 27:
			case 28:
			case 72:
				return new EZSPMessage(packet, this.cc.getProtocolVersion());
			}
		}
		return null;		
	}

	public Integer networkScan(final EZSPMessage message, final long timeout) throws IOException {
		NetworkScanCommandCallback callback = new NetworkScanCommandCallback(message, this.log);
		// Holding the callback's monitor across send and wait means receivedMessage, which locks
		// the same object, cannot update and notify until this thread releases the monitor.
		synchronized(callback) {
			sendMessage(message, callback, timeout);
			callback.waitForResponse(timeout);
			// Null when the scan did not complete successfully.
			return callback.getChannels();
		}
	}

	public Integer[] energyScan(final int channelMask, final long timeout) throws IOException {
		byte[] payload = new byte[6];
		// scan type: energy scan
		payload[0] = 0;
		// Payload layout is byte 0 scan type, bytes 1 to 4 the channel mask in little-endian
		// order, and byte 5 the duration; e.g. mask 0x07FFF800 (bits 11 to 26) is written as 00 F8
		// FF 07.
		EmberUtils.write32BitLitlleEndian(channelMask, payload, 1);
		// scan duration
		payload[5] = 6;
		// Frame identifier 26 matches the startScan reply the callback checks for.
		EZSPMessage message = new EZSPMessage(EmberUtils.generateSeqNumber(), 0,
				26, payload, this.cc.getProtocolVersion());
		NetworkScanCommandCallback callback = new NetworkScanCommandCallback(message, this.log);
		synchronized(callback) {
			sendMessage(message, callback, timeout);
			callback.waitForResponse(timeout);
			return callback.getChannelsEnergy();
		}
	}
}
