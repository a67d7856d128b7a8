package com.zalnoren.mbs.services.knx.ip;

import com.zalnoren.mbs.services.knx.KnxUtil;
import com.zalnoren.util.ref.TimerRef;
import com.zalnoren.util.time.Time;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base KNX/IP client API. The protocol is managed via
 * {@link Constants#CONNECTION_TYPE_UDP} or {@link Constants#CONNECTION_TYPE_TCP} in 
 * {@link #ClientBase(InetSocketAddress, int)}.
 */
public abstract class ClientBase implements ConectionManagerCallback, Constants, TimerListener { 
	/**
	 * Disconnect after {@link #scheduleDisconnect()}.
	 */
	private static final int TIMER_DISCONNECT = 1;
	/** ping interval in milliseconds */
	private static final int PING_RATE = 108000;
	/**
	 * The communication.
	 */
	protected final ConectionManager connection;
	/**
	 * The protocol type. {@link Constants#CONNECTION_TYPE_UDP} or {@link Constants#CONNECTION_TYPE_TCP}.
	 */
	protected final int protocol;
	/**
	 * The assigned channel ID.
	 */
	protected int channelID;
	/**
	 * The timestamp of last valid reply to CONNECTIONSTATE_REQUEST.
	 */
	private long lastPingTime;
	/**
	 * To be overridden by subclasses.
	 */
	protected Logger log = LOGGER;
	/**
	 * This logger is shared by all clients
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger("KNX/IP-Client");
	/**
	 * This logger is shared by all clients
	 */
	private static final Logger LOGGER_FRAMES = LoggerFactory.getLogger("KNX/IP-Frames");
	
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
	protected ClientBase(InetSocketAddress socketAddress, int protocol) {
		// The protocol is stored before the switch, so an unsupported value throws before any
		// connection manager exists.
		this.protocol = protocol;
		switch (protocol) {
			case CONNECTION_TYPE_UDP:
			    connection = new ConectionManagerUDP(this, socketAddress);
				break;
			case CONNECTION_TYPE_TCP:
			    connection = new ConectionManagerTCP(this, socketAddress);
				break;
			default:
				throw new IllegalArgumentException("Unsupported connection type");
		}
	}

	/**
	 * @return <code>true</code> if connected
	 * @see #connect(InetSocketAddress)
	 * @see #disconnect()
	 */
	public boolean isConnected() {
		return connection.isConnected();
	}

	/**
	 * Establish a new connection to the server.
	 * 
	 * @param serverAddress server socket address
	 * @throws IOException
	 *             on failure
	 * @throws InterruptedException 
	 * @see #disconnect()
	 */
	public final synchronized void connect(InetSocketAddress serverAddress)
			throws IOException, InterruptedException {
		// Calling connect while already connected does nothing; doConnectPrepare and doConnect run
		// only for a new connection.
		if (!connection.isConnected()) {
			doConnectPrepare();
			// The ping timestamp is reset before connecting, so onSocketIdle measures from this
			// session and does not time out on a value left by an earlier one.
			lastPingTime = Time.getTick();
			try {
			    connection.connect(serverAddress);
			} catch (IOException e) {
			    // If the transport fails to connect, it is closed before rethrowing, so
			    // isConnected stays false and a later connect can try again.
			    connection.disconnect();
			    throw e;
			} catch (RuntimeException e) {
			    connection.disconnect();
			    throw e;
			}
			try {
				// doConnect runs only after the transport is up, because it exchanges frames over
				// it. If it fails, the transport is closed again.
				doConnect();
			} catch (IOException e) {
				connection.disconnect();
				throw e;
			} catch (RuntimeException e) {
			    connection.disconnect();
			    throw e;
            } 
		}
	}
	
	/**
	 * Disconnects from the server.
	 * 
	 * @see #connect(InetSocketAddress)
	 */
	public final synchronized void disconnect() {
		disconnect(true);
	}

	/**
	 * Disconnects from the server.
	 * 
	 * @param unschedule if unscheduling the pending disconnect that could be issued using {@link #scheduleDisconnect()}
	 * 
	 * @see #connect(InetSocketAddress)
	 */
	private synchronized void disconnect(boolean unschedule) {
		// Disconnecting when not connected does nothing, so repeated or concurrent calls are
		// harmless.
		if (connection.isConnected()) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("[KNX/IP Client][disconnect] channel " + channelID +
						", connection " + connection);
			}
			// The timer path passes false because its entry has already fired. The public path
			// removes any pending scheduled disconnect so it cannot fire later.
			if (unschedule) {
				unscheduleDisconnect();
			}
			// doDisconnect must run first. It sends DISCONNECT_REQUEST over the open connection
			// using channelID, and doDisconnectFinish then closes the connection and clears
			// channelID.
			doDisconnect();
			doDisconnectFinish();
		}
	}
	
	/**
	 * Called after {@link #doDisconnect()} to disconnect the communication and reset the internal state.
	 */
	protected void doDisconnectFinish() {
        connection.disconnect();
        // A channel ID of 0 marks that no channel is assigned.
        channelID = 0;
	}
	
	/**
	 * Called by internal communication on unrecognized KNX/IP package.
	 * 
	 * @param frame the KNX/IP frame
	 * @param frameLength the valid data length
	 * @param ex the error
	 */
	public void onInvalidPacket(byte[] frame, int frameLength, Throwable ex) {
		if (LOGGER_FRAMES.isWarnEnabled()) {
			LOGGER_FRAMES.warn(
					"[KNX/IP Client] Invalid cEMI frame: " + KnxUtil.toHex(frame, 0, frameLength), ex);
		}
	}

	/**
	 * Called by internal communication when socket shows error (any socket related {@link Exception} is thrown).
	 */
	public void onSocketError(Throwable e) {
		LOGGER.error("[KNX/IP Client] Socket error, closing communication...", e);
		// After a socket error no DISCONNECT_REQUEST is sent; only the local transport is closed
		// and the channel is cleared.
		doDisconnectFinish();
	}
	
	/**
	 * Called by internal communication when new frame is received
	 * 
	 * @param serviceType the service type
	 * @param frame the KNX/IP frame
	 * @param frameLength the valid data length
	 * 
	 * @return if the frame is processed
	 */
	public boolean onPacketReceived(int serviceType, byte[] frame, int frameLength) 
	throws IOException {
		if (LOGGER_FRAMES.isDebugEnabled()) {
			LOGGER_FRAMES.debug("[KNX/IP Client] RX: " + KnxUtil.toHex(frame, 0, frameLength));
		}
		switch (serviceType) {
			case
			CONNECTIONSTATE_RESPONSE:
			    onConnectionStateResponse(frame, frameLength);
				return true;
			case
			DISCONNECT_REQUEST:
				LOGGER.info("[KNX/IP Client] Disconnect request from server.");
				onDisconnectRequest(frame, frameLength);
				return true;
		}		
		// Returning false lets subclasses handle service types not handled here.
		return false;
	}

	/**
	 * Closes the connection with the server.
	 */
	protected void onDisconnectRequest(byte[] frame, int frameLength) {
        // verify channel ID
        int reqChannelID = frame[6] & 0xFF;
        // A request for another channel is logged and ignored, and the current connection stays
        // open.
        if (reqChannelID == channelID) {
            // The response is sent before doDisconnectFinish, because that call resets channelID
            // to 0 and closes the transport.
            doDisconnectResponse();
            doDisconnectFinish();
        } else if (LOGGER.isWarnEnabled()) {
            LOGGER.warn("[KNX/IP Client] Disconnect request ignored - channel ID mismatch." +
                    " Expected {}, got {}.", String.valueOf(channelID), String.valueOf(reqChannelID));
        }
	}
	
	/**
	 * Processes CONNECTIONSTATE_RESPONSE and disconnects in case of server error.
	 */
	protected void onConnectionStateResponse(byte[] frame, int frameLength) {
		boolean isPingSuccess;      
        // A ping succeeds only if the frame has at least 8 bytes, byte 6 equals our channel ID,
        // and byte 7 is E_NO_ERROR.
        isPingSuccess = frameLength >= 8 && ((frame[6] & 0xFF) == channelID) &&
                ((frame[7] & 0xFF) == E_NO_ERROR); 
		if (isPingSuccess) {
			lastPingTime = Time.getTick();
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("[KNX/IP Client] Ping success, timestamp {}.", String.valueOf(lastPingTime));
			}
		} else {
			if (LOGGER.isErrorEnabled()) {
				LOGGER.error("[KNX/IP Client] Ping error: 0x{}, disconnecting...", Integer.toHexString(frame[7] & 0xFF));
			}
			// The disconnect is handed to the timer rather than run inside this receive callback.
			scheduleDisconnect();
		}
	}
	
	/**
	 * Called when socket is idle.<br>
	 * Sends the required ping packets for KEEP-ALIVE feature.
	 */
	public void onSocketIdle() { 
		if (!connection.isConnected()) {
			return;
		}
		long delay = Time.getTick() - lastPingTime;
		// A ping is sent once 108000 ms have passed since the last good reply, and the connection
		// is dropped after 120000 ms. For example, with the last reply at tick 0, an idle call at
		// 110000 sends a ping, and one at 121000 without a reply schedules a disconnect.
		if (delay > 120000L) {
			// ping timeout - close connection
			LOGGER.warn("[KNX/IP Client] Ping timeout, closing connection...");
			scheduleDisconnect();
		} else if (delay >= PING_RATE) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.warn("[KNX/IP Client] Sending ping request, delay is {} ms.", String.valueOf(delay));
			}
			// send ping
			try {
			    ByteArrayOutputStream baos = new ByteArrayOutputStream(256);
			    PackageBuilder builder = new PackageBuilder(baos);
			    builder.connectionStateReq(channelID, protocol, connection.getBindAddress());
			    sendPacket(baos.toByteArray());
			} catch (Exception ex) {
	            LOGGER.error("[KNX/IP Client] Sending ping failed.", ex);
	        }
		}
	}
	
	/**
	 * Sends a raw packet.
	 * 
	 * @param packet the frame content to send
	 * @throws IOException
	 *             on send failure
	 */
	protected final void sendPacket(byte[] packet) throws IOException {
		if (LOGGER_FRAMES.isDebugEnabled()) {
			LOGGER_FRAMES.debug("[KNX/IP Client] TX: " + KnxUtil.toHex(packet));
		}
		connection.send(packet, packet.length);
	}
	
	/**
	 * Sends a raw packet and receives the response.
	 * 
	 * @param repeatTimeout the receive timeout for this sending/receiving only
	 * @return the received frame
     * @throws InterruptedException 
	 * @see ConectionManager#sendReceive(byte[], int, long)
	 */
	protected final synchronized byte[] sendRcvPacket(byte[] data, long repeatTimeout)
            throws IOException, InterruptedException {
        if (LOGGER_FRAMES.isDebugEnabled()) {
            LOGGER_FRAMES.debug("[KNX/IP Client] TX: " + KnxUtil.toHex(data));
        }
        return connection.sendReceive(data, data.length, repeatTimeout);
    }

	
	/**
	 * Called during {@link #connect(InetSocketAddress)} to perform the connection after the internal communication is established.
	 * 
	 * @see ClientTunneling#doConnect()
	 */
	protected abstract void doConnect() throws IOException, InterruptedException;

	
	
	
	/**
	 * Preparation for connect. Default empty.
	 * 
	 * @throws InterruptedException 
	 */
	protected void doConnectPrepare() throws IOException, InterruptedException {
        // do nothing
    }

    /**
	 * Called during {@link #disconnect()} to perform the disconnection before the internal communication is closed.
	 * 
	 * @see ClientTunneling#doDisconnect()
	 */
	protected void doDisconnect() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(256);
            PackageBuilder builder = new PackageBuilder(baos);
            builder.disconnectReq(channelID, protocol, connection.getBindAddress());
            // The reply is awaited for up to 10000 ms, and its service type is read from offset 2.
            byte[] data = sendRcvPacket(baos.toByteArray(), 10000L);
            int service = KnxUtil.read2(data, 2);
            if (service != DISCONNECT_RESPONSE) {
                if (LOGGER.isWarnEnabled()) {
                    LOGGER.warn("[KNX/IP Client] Expected DISCONNECT_RESPONSE, got 0x{}.",
                            Integer.toHexString(service));
                }
            }
        } catch (Exception ex) {
            LOGGER.error("[KNX/IP Client] Error gracefully disconnecting with " +
                    "DISCONNECT_REQUEST/DISCONNECT_RESPONSE.", ex);
        }
    }

    /**
     * Sends DISCONNECT_RESPONSE to the server after receiving DISCONNECT_REQUEST.
     */
    protected void doDisconnectResponse() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(256);
            PackageBuilder builder = new PackageBuilder(baos);
            builder.disconnectResp(channelID, E_NO_ERROR);
            sendPacket(baos.toByteArray());
        } catch (Exception ex) {
            LOGGER.error("[KNX/IP Client] Error sending DISCONNECT_RESPONSE.", ex);
        }
    }

	/**
	 * Schedules a disconnect through the timer.
	 */
	protected void scheduleDisconnect() {
		Timer timer = getTimer();
		if (timer != null) {
			// The last argument, 1, is the timer ID that timer(int) checks and
			// unscheduleDisconnect removes, so it must stay equal to TIMER_DISCONNECT.
			timer.addNotifyListener(this, 5, 0, 1L, 1);
		} else {
			TimerRef.addNotifyListener(this, 5, 0, 1L, 1);
		}
	}

	/**
	 * Unschedules a pending disconnect.
	 * 
	 * @see #scheduleDisconnect()
	 */
	protected void unscheduleDisconnect() {
		Timer timer = getTimer();
		if (timer != null) {
			timer.removeListener(this, TIMER_DISCONNECT);
		} else {
			TimerRef.removeListener(this, TIMER_DISCONNECT);
		}
	}

	/**
	 * Called for {@link #scheduleDisconnect()} and {@link #unscheduleDisconnect()} 
	 * to return {@link Timer} to use or <code>null</code> to use default.
	 * 
	 * @return {@link Timer} to use or <code>null</code> to use default ({@link TimerRef})
	 */
	protected Timer getTimer() {
		return null; // use default
	}

	/**
	 * Executes the scheduled disconnect.
	 */
	public void timer(int id) { 
		if (id == TIMER_DISCONNECT) {
			LOGGER.info("[KNX/IP Client][Timer] Client disconnecting...");
			// false is passed because this timer entry has already been delivered and there is
			// nothing left to unschedule.
			disconnect(false); 
		}
	}
}
