/*
 * Resets the coordinator's link by sending a reset request and waiting for a two-byte reply whose
 * first byte is 0x02, retrying once before failing.
 */
package com.zalnoren.mbs.impl.services.zigbee.ember.uart;

import com.zalnoren.mbs.impl.services.zigbee.ember.AbstractResetHandler;
import com.zalnoren.mbs.services.zigbee.driver.AbstractMessageCallback;
import com.zalnoren.mbs.services.zigbee.driver.Communicator;
import com.zalnoren.mbs.services.zigbee.driver.Message;
import com.zalnoren.mbs.services.zigbee.driver.util.BasicTracker;
import com.zalnoren.util.ref.Log;

import java.io.IOException;

public class ResetHandler extends AbstractResetHandler {

	public ResetHandler(Communicator communicator, BasicTracker tracker, Log log) {
		super( communicator, tracker, log);
	}

	protected Message getMessage(final byte[] packet) {
		// Only a two-byte packet starting with 0x02 is turned into an RstResponse; any other
		// packet yields null.
		if (packet != null && packet.length == 2 && packet[0] == 0x02) {
			return new RstResponse(packet);			
		}
		return null;
	}
	
	public void reset() throws IOException {
		ResetCommandCallback callback = new ResetCommandCallback();
		synchronized (callback) {
			// With one retry, the call can block for about six seconds before throwing.
			final long timeout = 3000;
			sendMessage(new RstRequest(), callback, timeout);
			Message resp = callback.waitForResponse(timeout);
			if (resp == null) {
				// The same callback is reused for the retry.
				sendMessage(new RstRequest(), callback, timeout);
				resp = callback.waitForResponse(timeout);
				if (resp == null) {
					throw new IOException("Reset acknowledge is not received!");
				}
			}
		}
	}

	public void softReset() throws IOException {
	}

	static class RstResponse implements Message {

		/**
		 * Holds packet[0], which getMessage only lets through as 0x02.
		 */
		private final byte version;
		private final byte code;
		
		public RstResponse(byte[] packet) {
			this.version = packet[0];
			this.code = packet[1];
		}
		
		/**
		 * Rebuilds the two received bytes.
		 */
		public byte[] getData() {
			return new byte[]{this.version, this.code};
		}
	}

	static class RstRequest implements Message {

		public byte[] getData() {
			return null;
		}
	}

	static class ResetCommandCallback extends AbstractMessageCallback {

		private RstResponse response;
		
		/**
		 * Accepts any reset reply; there is no sequence number to match.
		 */
		public boolean accepts(final Message message) {
			return message instanceof RstResponse;
		}

		/**
		 * Always returns true, so the first reset reply ends the wait.
		 */
		public boolean receivedMessage(Message message) {
			synchronized (this) {
				this.response = (RstResponse) message;
				this.notifyAll();
			}
			return true;
		}

		public Message getResponse() {
			return this.response;
		}		
	}
}
