/*
 * Turns incoming EZSP packets into messages only for a fixed set of response frame IDs, and sends
 * general commands that block until a matching response arrives. Each send creates a
 * GeneralCommandCallback, hands it to sendMessage and waits up to the timeout for it to be filled.
 * The four-argument send returns null on timeout. The three-argument send uses a 10 s timeout and
 * retries once after a 1 s pause before throwing IOException. Both parsing and validation depend
 * on the connection's current protocol version.
 */
package com.zalnoren.mbs.impl.services.zigbee.ember;

import com.zalnoren.mbs.services.zigbee.driver.Communicator;
import com.zalnoren.mbs.services.zigbee.driver.Message;
import com.zalnoren.mbs.services.zigbee.driver.MessageHandler;
import com.zalnoren.mbs.services.zigbee.driver.util.BasicTracker;
import com.zalnoren.mbs.services.zigbee.ember.EZSPMessage;
import com.zalnoren.util.ref.Log;

import java.io.IOException;

/**
 * Helper class to handle requests/responses with ember device
 */
public class GeneralCommandHandler extends MessageHandler {

	private final EmberCoordinatorConnection connection;
	
	public GeneralCommandHandler(EmberCoordinatorConnection connection, Communicator communicator, BasicTracker tracker, Log log) {
		super(communicator, tracker, log);
		this.connection = connection;
	}

	/**
	 * Yields null for packets that fail validation or whose frame ID is not listed, so only the
	 * listed responses become messages here.
	 */
	protected Message getMessage(byte[] packet) {
		if (EZSPMessage.IsValid(packet, this.connection.getProtocolVersion())) {
			int frameIdentifier = EZSPMessage.FrameIdentifier(packet, connection.getProtocolVersion());
			// frame IDs of the responses handled by this handler
			switch (frameIdentifier) {
			case 0:
			case 2:
			case 5:
			case 11:
			case 12:
			case 16:
			case 23:
			case 24:
			case 25:
			case 30:
			case 32:
			case 38:
			case 40:
			case 42:
			case 57:
			case 66:
			case 67:
			case 82:
			case 83:
			case 85:
			case 86:
			case 94:
			case 95:
			case 104:
			case 105:
			case 106:
			case 107:
			case 115:
			case 116:
			case 143:
			case 145:
			case 153:
			case 154:
			case 170:
			case 171:
			case 173:
			case 175:
			case 177:
				return new EZSPMessage(packet, this.connection.getProtocolVersion());
			}
		}
		return null;
	}
	
	
	/**
	 * Worst case is about 21 s, from 10 s plus a 1 s pause plus 10 s, before the IOException is
	 * thrown.
	 */
	public EZSPMessage sendGeneralCommand(EZSPMessage message, int expectedFrameID, boolean needsConfirmation) throws IOException {
		// sending with default 10 sec wait response timeout
		long zbDefaultTimeout = 10000L;
		
		EZSPMessage response = sendGeneralCommand(message, expectedFrameID, needsConfirmation, zbDefaultTimeout);
		if (response == null) {
			// retry again
			log.debug("Write General Command " + message.getFrameIdentifier() + " failed! Retrying...", null);
			try {
				// wait before retry
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				throw new IOException("Interrupted while waiting to retry sending general command " + message.getFrameIdentifier());
			}
			// retry
			response = sendGeneralCommand(message, expectedFrameID, needsConfirmation, zbDefaultTimeout);
			if (response == null) {
				// finally throw exception
				throw new IOException("No response to the General command.");
			}
		}
		return response;
	}
	
	public EZSPMessage sendGeneralCommand(EZSPMessage message, int expectedFrameID, boolean needsConfirmation, long timeout) throws IOException {
		GeneralCommandCallback generalcallback = new GeneralCommandCallback(message, expectedFrameID, needsConfirmation);
		EZSPMessage response;
		// receivedMessage synchronizes on this same callback, so it cannot store a response and
		// notify until this block exits or waits on the callback's monitor.
		synchronized(generalcallback) {
			sendMessage(message, generalcallback, timeout);
			response = (EZSPMessage) generalcallback.waitForResponse(timeout);
		}
		return response;
	}
}
