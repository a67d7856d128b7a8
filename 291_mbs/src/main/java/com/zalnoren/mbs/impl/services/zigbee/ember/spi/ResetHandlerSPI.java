package com.zalnoren.mbs.impl.services.zigbee.ember.spi;

import com.zalnoren.mbs.impl.services.zigbee.ember.AbstractResetHandler;
import com.zalnoren.mbs.services.zigbee.driver.AbstractMessageCallback;
import com.zalnoren.mbs.services.zigbee.driver.Communicator;
import com.zalnoren.mbs.services.zigbee.driver.Message;
import com.zalnoren.mbs.services.zigbee.driver.util.BasicTracker;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.util.ref.Log;

import java.io.IOException;

/**
 * Class representing the reset handler.
 * 
 */
public class ResetHandlerSPI extends AbstractResetHandler {

	/**
	 * Single-byte SPI status replies: -63 (0xC1) means ready and -64 (0xC0) means not ready.
	 */
	public static final byte SPI_STATUS_READY = -63;
	public static final byte SPI_STATUS_NOTREADY = -64;

	public static final byte[] SPI_VERSION_REQ_FRAME = { 0xa, (byte) 0xa7 };
	
	public static final byte[] SPI_STATUS_REQ_FRAME = { 0xb, (byte) 0xa7 };

	public static final byte EZSP_RESET_REQ_FRAME[] = {0x0, 0x0, 0x6};

	private volatile boolean listenForRstResponses;

	/**
	 * Constructor.
	 * 
	 * @param communicator
	 *            the connection
	 * @param tracker
	 *            the tracker
	 * @param log
	 *            the log
	 */
	public ResetHandlerSPI(Communicator communicator,
			BasicTracker tracker, Log log) {
		super(communicator, tracker, log);
	}

	@Override
	protected Message getMessage(byte[] packet) {
		Message message = null;
		
		// only handle non-empty packets while waiting for reset responses
		if (listenForRstResponses) {
			// Packet classes are told apart only by length and first byte; anything else while
			// listening counts as an EZSP reset reply.
			if (packet == null || packet.length == 0) return null;
			if (packet.length == 1 && (packet[0] == (byte) 0x82  || packet[0] == (byte) 0x02) ) {
				message = new RstResponse(RstRequest.SPI_VERSION, packet);
			}
			else if (packet.length == 1 && (packet[0] == SPI_STATUS_NOTREADY  || packet[0] == SPI_STATUS_READY)) {
				message = new RstResponse(RstRequest.SPI_STATUS, packet);
			}
			else {
				message = new RstResponse(RstRequest.EZSP_RESET, packet);
			}
			
			if (log.getDebug()) {
				log.debug("[ResetHandlerSPI] listenForRstResponses: " + ByteUtils.bytesToHexString(packet, 0, packet.length) + ", " + message, null);
			}
		}
		return message;
	}

	@Override
	public void reset() throws IOException {
		
		// reset NCP
		int status = ((EmberCommunicatorSPI) communicator).ioctl_int(
				29440,
				0,				
				false);
		
		log.info("[EmberCoordinatorConnection] Reset ioctl returns: " + status);
		
		// wait for the NCP to come up after the reset
		try {
			// The interrupt is swallowed, so the sleep can end early.
			Thread.sleep(1500);
		} catch (InterruptedException e) {
			// do nothing
		}
		
		RstRequest requestVersion = new RstRequest(RstRequest.SPI_VERSION);
		RstRequest requestStatus = new RstRequest(RstRequest.SPI_STATUS);
		
		ResetCommandCallback callbackVersion = new ResetCommandCallback(
				requestVersion);
		ResetCommandCallback callbackStatus = new ResetCommandCallback(
				requestStatus);
		
		// should be a 0x02 or 0x82 responded to SPI_VERSION_REQ frame
		listenForRstResponses = true;
		
		// Every step uses a 2000 ms timeout, so reset can take about 5.5 s with the 1.5 s start-up
		// wait.
		long timeout = 2000;
		
		// The version step must be acknowledged before the status is requested; each lock is taken
		// before its send so no reply is missed.
		synchronized (callbackVersion) {
			sendMessage(requestVersion, callbackVersion, timeout);
			if (callbackVersion.waitForResponse(timeout) == null) {
				// The flag is cleared on every exit so later packets are not read as reset
				// replies.
				listenForRstResponses = false;
				throw new IOException(
						"RstRequest.SPI_VERSION acknowledge is not received!");
			}

			
			synchronized (callbackStatus) {
				sendMessage(requestStatus, callbackStatus, timeout);
				
				RstResponse response;
				if ((response = (RstResponse) callbackStatus
						.waitForResponse(timeout)) == null) {
					listenForRstResponses = false;
					throw new IOException(
							"RstRequest.SPI_STATUS acknowledge is not received!");
				}

				
				listenForRstResponses = false;
				// Only the ready byte passes; not-ready or any other single byte fails the reset.
				if (response.getData()[0] != SPI_STATUS_READY) {
					throw new IOException(
							"RstRequest.SPI_STATUS is not ready!");
				}
			}
		}
	}
	
	@Override
	public void softReset() throws IOException {
		
	}

	static class RstRequest implements Message {
		/**
		 * Reset request frames.
		 */
		public final static int SPI_VERSION = 0;
		public final static int SPI_STATUS = 1;
		public final static int EZSP_RESET = 2;

		/**
		 * The type of the request.
		 */
		final int type;

		/**
		 * Constructor.
		 * 
		 * @param type
		 *            the type of the request
		 */
		public RstRequest(int type) {
			this.type = type;
		}

		@Override
		public byte[] getData() {
			// SPI_VERSION returns null and SPI_STATUS an empty array; how each is sent depends on
			// the communicator.
			if (type == SPI_VERSION) {
				return null;
			} else if (type == SPI_STATUS) {
				return new byte[0];
			} else if (type == EZSP_RESET) {
				return EZSP_RESET_REQ_FRAME;
			}
			return null;
		}
	}

	/**
	 * Class reprenting a response to the reset request.
	 */
	static class RstResponse implements Message {
		/**
		 * The type of the message. Response type is with the same ID as the
		 * request.
		 */
		final int type;

		/**
		 * The packet.
		 */
		byte[] packet;

		/**
		 * Constructor.
		 * 
		 * @param type
		 *            the type of the message
		 * @param packet
		 *            the received packet
		 */
		public RstResponse(int type, byte[] packet) {
			this.type = type;
			this.packet = packet;
		}

		@Override
		public byte[] getData() {
			return packet;
		}
	}

	static class ResetCommandCallback extends AbstractMessageCallback {
		/**
		 * The last received response.
		 */
		private RstResponse response;

		/**
		 * The request.
		 */
		private final RstRequest request;

		/**
		 * Constructor.
		 * 
		 * @param request
		 *            the request
		 */
		public ResetCommandCallback(RstRequest request) {
			this.request = request;
		}

		public boolean accepts(Message message) {
			if (message instanceof RstResponse) {
				// Replies are matched to requests only by type, so the version and status
				// callbacks each take just their own reply.
				return ((RstResponse) message).type == request.type;
			}
			return false;
		}

		public boolean receivedMessage(final Message message) {
			synchronized (this) {
				response = (RstResponse) message;
				notifyAll();
			}
			return true;
		}

		public Message getResponse() {
			return response;
		}
	}
	
}
