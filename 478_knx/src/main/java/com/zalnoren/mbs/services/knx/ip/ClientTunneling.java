package com.zalnoren.mbs.services.knx.ip;

import com.zalnoren.mbs.services.knx.IllegalFrameException;
import com.zalnoren.mbs.services.knx.KnxUtil;
import com.zalnoren.mbs.services.knx.NotSupportedException;
import com.zalnoren.mbs.services.knx.cemi.cEMI;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * KNX/IP client for <code>TUNNEL_CONNECTION</code>. 
 * The protocol is managed via {@link Constants#CONNECTION_TYPE_UDP} or {@link Constants#CONNECTION_TYPE_TCP} in 
 * {@link #ClientTunneling(InetSocketAddress, int)}.
 */
public class ClientTunneling extends ClientBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("KNX/IP-Tunneling");
	/**
	 * Maximum number of repeats of a TUNNELING_REQUEST.
	 */
	private static final int TUNNELING_REQUEST_MAX_RETRIES = 2;
	/**
	 * The KNX individual address assigned to this client.
	 */
	private int knxIndividualAddress;
	/**
	 * The current RX request sequence number of incoming TUNNELING_REQUEST packets [0..255]
	 */
	private int rxSequenceCounter;
	/**
	 * The current TX request/ACK sequence number of outgoing TUNNELING_REQUEST packets [0..255]
	 */
	private int txSequenceCounter;

	/**
	 * Initializes a new instance of client with socket at given address.
	 * 
	 * @param socketAddress
	 *            the local socket address
	 * @param protocol
	 *            the protocol type
	 * @see #CONNECTION_TYPE_UDP
	 * @throws IllegalArgumentException
	 *             if unsupported protocol 
	 */
	public ClientTunneling(InetSocketAddress socketAddress, int protocol) {
		super(socketAddress, protocol);
	}

	/**
	 * Sends new cEMI frame.
	 * 
	 * @param frame the frame
	 * @throws IOException
	 *             on send failure
	 * @throws InterruptedException
	 * @deprecated use {@link #send(cEMI)}
	 */
	@Deprecated
	public final void send(L_Data_cEMI frame) throws IOException, InterruptedException {
		send((cEMI)frame);
	}
	
	/**
	 * Sends new cEMI frame.
	 * 
	 * @param frame the frame
	 * @throws IOException
	 *             on send failure
	 * @throws InterruptedException
	 */
	public final void send(cEMI frame) throws IOException, InterruptedException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(256);
		PackageBuilder builder = new PackageBuilder(baos);
		// The body length is the cEMI size plus the 4-byte connection header, which carries the
		// channel ID and the current TX sequence number.
		builder.header(TUNNELING_REQUEST, frame.getSize(1025) + 4)
		.connectionHeader(channelID, txSequenceCounter);
		
		frame.write(baos, 1025);
		byte[] frameBytes = baos.toByteArray();
		try {
			// The sequence number is fixed in frameBytes, so every retry resends the same number.
			sendTunnelingRequest(frameBytes, 0);
		} catch (IOException e) {
			// The client disconnects only if it is still connected; an IOException raised after a
			// disconnect is simply rethrown.
			if (isConnected()) {
				LOGGER.error("[KNX/IP Tunneling] Cannot send TUNNELING_REQUEST with frame {}, disconnecting...",
						KnxUtil.toHex(frameBytes, 0, frameBytes.length), e);
				disconnect();
			}
			throw e;
		}
	}
	
	/**
	 * Sends the actual data to the socket and handles ACK.
	 * 
	 * @param frameBytes the frame to send
	 * @param prevAttempts the count of the previous failed attempts
	 * @throws IOException
	 *             on send failure or invalid ACK
	 * @throws InterruptedException
	 */
	private void sendTunnelingRequest(byte[] frameBytes, int prevAttempts) 
	throws IOException, InterruptedException {
		byte[] dataAck = null;
		try {
			// Each attempt waits up to 2000 ms. With TUNNELING_REQUEST_MAX_RETRIES = 2 there are
			// at most 3 attempts in total.
			dataAck = sendRcvPacket(frameBytes, 2000L);
		} catch (IOException e) {
			if (isConnected() && (prevAttempts < TUNNELING_REQUEST_MAX_RETRIES)) {
				prevAttempts++;
				if (LOGGER.isWarnEnabled()) {
					LOGGER.warn("[KNX/IP Tunneling] Error during TUNNELLING_REQUEST {}, retrying ({})...",
							new Object[] {KnxUtil.toHex(frameBytes, 0, frameBytes.length), String.valueOf(prevAttempts), e});
				}
				sendTunnelingRequest(frameBytes, prevAttempts);
				return;
			}
			throw e;
		}
		// ACK received
		int service = KnxUtil.read2(dataAck, 2);
		int length = KnxUtil.read2(dataAck, 4);
		String errorMessage = null;
		// A valid ACK has at least 10 bytes: a 6-byte header, then a connection header whose byte
		// 8 is the sequence number and byte 9 is the status.
		if ((TUNNELING_ACK != service) || (length < 10)) {
			errorMessage = "Cannot receive valid TUNNELING_ACK reply: sent " + KnxUtil.toHex(frameBytes, 0, frameBytes.length)
					+ ", received " + KnxUtil.toHex(dataAck, 0, dataAck.length); 
		} else {
			int ackSequenceCounter = dataAck[8] & 0xFF;
			if (txSequenceCounter != ackSequenceCounter) {
				errorMessage = "Received TUNNELING_ACK with sequence number mismatch, expected " +
						txSequenceCounter + ", got " + ackSequenceCounter; 
			} else if (E_NO_ERROR != dataAck[9])  {
				errorMessage = "Received TUNNELING_ACK with negative response, error 0x" +
						Integer.toHexString(dataAck[9] & 0xFF); 
			}
		}
		if (errorMessage != null) {
			if (prevAttempts < TUNNELING_REQUEST_MAX_RETRIES) {
				prevAttempts++;
				if (LOGGER.isWarnEnabled()) {
					LOGGER.warn("[KNX/IP Tunneling] {}, retrying ({})...",
							errorMessage, String.valueOf(prevAttempts));
				}
				sendTunnelingRequest(frameBytes, prevAttempts);
				return; 
			} else {
				throw new IOException(errorMessage);
			}
		}
		// The TX counter advances only after a matching, positive ACK, and wraps from 255 to 0.
		txSequenceCounter = incSequenceCounter(txSequenceCounter);
	}	
	
	@Override
	public final boolean onPacketReceived(int serviceType, byte[] frame, int frameLength)
			throws IOException {
		// The base class handles CONNECTIONSTATE_RESPONSE and DISCONNECT_REQUEST first.
		if (super.onPacketReceived(serviceType, frame, frameLength)) {
			return true;
		}
		if (TUNNELING_REQUEST == serviceType) {
			onTunnelingRequest(frame, frameLength);
			return true;
		}
		return false;
	}

	/**
	 * Converts the arrived {@link #TUNNELING_REQUEST} to {@link cEMI} and calls {@link #onFrameReceived(cEMI)}.
	 * 
	 * @param frame the KNX/IP frame
	 * @param frameLength the valid data length
	 */
	protected void onTunnelingRequest(byte[] frame, int frameLength)  {
		// The ACK is sent before the cEMI is parsed, so slow or failing parsing does not delay it.
		if (ack(frame, frameLength)) {
			// parse only after sending the ack
			int messageCode = frame[10] & 0xFF;
			// The cEMI message code sits at byte 10, after the 6-byte header and the 4-byte
			// connection header.
			cEMI in = cEMI.getInstanceByCode(messageCode);
			if (in != null) {
				in = bytes2cEMIFrame(in, frame, frameLength);
				if (in != null) {
					try {
						// Callback exceptions are caught here so that one faulty handler does not
						// break the receive path.
						onFrameReceived(in);
					} catch (Exception ex) {
						LOGGER.error(
								"[KNX/IP Tunneling] Unexpected exception from internal call-back " +
								"for cEMI frame {}", in, ex);
					}
				}
			} else {
				LOGGER.error("[KNX/IP Tunneling] Unsupported cEMI frame, message code is 0x{}",
						Integer.toHexString(messageCode));	
			}
		}
	}

	/** 
	 * Parses a cEMI frame from a byte array. 
	 *
	 * @param in the cEMI instance into which the frame is read
	 * @param frame the source 
	 * @param frameLength the frame length
	 * @return the filled cEMI instance or null if an exception occurred
	 */
	private cEMI bytes2cEMIFrame(cEMI in, byte[] frame, int frameLength) {
		InputStream is = KnxUtil.getReusableByteStream(frame, 11, frameLength - 10);
		try {
			in.read(is, 1025);
		} catch (Exception ex) {
			LOGGER.error(
					"[KNX/IP Tunneling] Unexpected exception while parsing cEMI frame from " +
					KnxUtil.toHex(frame, 0, frameLength), ex);
			in = null;
		} finally {
            try {
    			is.close();
            } catch (IOException ioEx) {
                LOGGER.error(
                        "[KNX/IP Tunneling] Unexpected exception while closing reusable byte stream.", ioEx);
            }
		}
		return in;
	}

	protected void doConnect() throws IOException, InterruptedException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(256);
		PackageBuilder builder = new PackageBuilder(baos);
		builder.connectionReq(CONNECTION_TYPE_TUNNEL, protocol, connection.getBindAddress(),
	            connection.getBindAddress());
		// CRI: length, connection type, layer, reserved
		baos.write(4);
		baos.write(4);
		baos.write(2);
		baos.write(0);
		
		// The connect reply is awaited for up to 10000 ms.
		byte[] data = sendRcvPacket(baos.toByteArray(), 10000L);
		int service = KnxUtil.read2(data, 2);
		if (service == CONNECT_RESPONSE) {
			// At least 8 bytes are needed to read the channel ID at byte 6 and the status at byte
			// 7.
			if (data.length < 8) {
				throw new IllegalFrameException("Invalid connect response, not enough bytes");
			}
			int error = data[7] & 0xFF;
			if (E_NO_ERROR != error) {
				switch(error) {
				case E_CONNECTION_TYPE:
					throw new IllegalFrameException(
							"Server does not support the requested connection type.");
				case E_CONNECTION_OPTION:
					throw new IllegalFrameException(
							"Server does not support one or more requested connection options.");
				case E_NO_MORE_CONNECTIONS:
					throw new IllegalFrameException(
							"Server could not accept the new data connection because its " +
							"maximum amount of concurrent connections is already busy.");
				default:
					throw new IllegalFrameException(
							"Server returned ERROR - 0x" + Integer.toHexString(error));
				}
			}
			int length = KnxUtil.read2(data, 4);
			// 20 bytes cover a 6-byte header, 2 bytes of channel and status, an 8-byte HPAI at
			// bytes 8-15 and a 4-byte CRD at bytes 16-19.
			if (length < 20) {
				throw new IllegalFrameException("Invalid connect response, not enough bytes");
			}
			channelID = data[6] & 0xFF;
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("[KNX/IP Tunneling][connect] channelID = " + channelID);
			}

			// HPAI
			int hpaiLength = data[8] & 0xFF;
			if (8 != hpaiLength) { // HPAI - data endpoint - length
				throw new IllegalFrameException( "Invalid HPAI length");
			}
			int hpaiType = data[9] & 0xFF;
			if (protocol != hpaiType) { // HPAI - protocol
				throw new NotSupportedException(
						"Protocol mismatch - expected " + protocol + ", server supports " + hpaiType);
			}
			// CRD
			int crdLength = data[16] & 0xFF;
			if (4 != crdLength) {
				throw new IllegalFrameException("Invalid CRD length");
			}
			int connectionType = data[17] & 0xFF;
			if (4 != connectionType) {
				throw new NotSupportedException("The server doesn't support tunnel connection");
			}
			// The individual address is taken from the last two CRD bytes, 18 and 19.
			knxIndividualAddress = KnxUtil.read2(data, 18);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("[KNX/IP Tunneling][connect] knxIndividualAddress = " +
						KnxUtil.toString(knxIndividualAddress, 3, '.', false));
			}
		} else {
			throw new IllegalFrameException(
					"Expected CONNECT_RESPONCE, got 0x{}" + Integer.toHexString(service));
		}
	}
	
	protected void doDisconnect() {
		super.doDisconnect();
		// The state is reset only after super.doDisconnect, because the DISCONNECT_REQUEST must
		// carry the current channelID.
		txSequenceCounter = rxSequenceCounter = channelID = knxIndividualAddress = 0;
	}	
	
	/**
	 * Called by {@link #onTunnelingRequest(byte[], int)}, when receives cEMI frame.
	 * 
	 * @param cEMI_frame the KNX frame
	 */
	protected void onFrameReceived(cEMI cEMI_frame)  {
		LOGGER.debug("[KNX/IP Tunneling] cEMI frame received: {}", cEMI_frame);
	}

	/**
	 * @param frame the KNX/IP frame
	 * @param frameLength the valid data length
	 * @return if sequence number is following
	 */
	private boolean ack(byte[] frame, int frameLength) {
		if (frameLength < 9) {
			if (LOGGER.isErrorEnabled()) {
				LOGGER.error("[KNX/IP Tunneling][ack] Incomplete TUNNELING_REQUEST reply: {}",
						KnxUtil.toHex(frame, 0, frameLength));
			}					
			return false;
		}
		int frameSequenceCounter = frame[8] & 0xFF;
		// Sequence rules, with an expected value of 5: frame 5 is ACKed and processed; frame 4 is
		// ACKed but not processed, as a repeat; frame 6 or any other number gets no ACK.
		if (frameSequenceCounter > rxSequenceCounter
		        && frameSequenceCounter != ((rxSequenceCounter - 1) & 0xFF)) {
			LOGGER.error("[KNX/IP Tunneling][ack] Missed KNX/IP server requests - sequence number mismatch. Expected {}, got {}",
					String.valueOf(rxSequenceCounter), String.valueOf(frameSequenceCounter));			 							
			return false;	
		} else if (frameSequenceCounter != rxSequenceCounter 
		        && frameSequenceCounter != ((rxSequenceCounter - 1) & 0xFF)) {
			LOGGER.error("[KNX/IP Tunneling][ack] Sequence number mismatch. Expected {}, got {}",
					String.valueOf(rxSequenceCounter), String.valueOf(frameSequenceCounter));			 							
			return false;
		}
		try {
		    ByteArrayOutputStream baos = new ByteArrayOutputStream(256);
		    PackageBuilder builder = new PackageBuilder(baos);
			builder.header(TUNNELING_ACK, 4)
		    .connectionHeader(channelID, frameSequenceCounter);
			sendPacket(baos.toByteArray());
		} catch (Exception ex) {
		    LOGGER.error("[KNX/IP Tunneling][ack] Error sending TUNNELING_ACK (E_NO_ERROR).", ex);
		}
		// Do not process the frame if its sequence number is one less than expected
		if (frameSequenceCounter != rxSequenceCounter) {
		    LOGGER.warn("[KNX/IP Tunneling][ack] Sequence number {} is one less than expected {}," +
		    		" ACK sent but frame will not be processed.", 
		            String.valueOf(frameSequenceCounter), String.valueOf(rxSequenceCounter));
		    return false;
		}
        // The RX counter advances only for a processed frame, so a repeated frame does not move
        // it.
        rxSequenceCounter = incSequenceCounter(rxSequenceCounter);		
		
		return true;
	}
	
    private static int incSequenceCounter(int sequenceCounter) {
        // Sequence numbers stay within 0..255, so 255 + 1 becomes 0.
        return (sequenceCounter + 1) & 0xFF;
    }
}
