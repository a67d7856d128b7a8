package com.zalnoren.mbs.services.knx.ip;

import com.zalnoren.mbs.services.knx.IllegalFrameException;
import com.zalnoren.mbs.services.knx.KnxUtil;
import com.zalnoren.util.time.Time;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Common functionality for managing UDP/TCP connection. */
public abstract class ConectionManager {
	private static final Logger LOGGER = LoggerFactory.getLogger("KNX/IP-Client");
	
	/** Synchronize receive thread and requester thread. */
	private final Object rxLock = new Object();
	/** Holds request service code from previous request, that we are waiting response for. */
	private int rxWaitServiceCode;
	/** Holds data that was received. */
	private byte[] rxData;

	/** Handle events from the socket. */
	protected final ConectionManagerCallback callback;
	/** The local socket address to bind to. */
	protected InetSocketAddress bindAddress;
	
	/** Creates new connection manager. */
	protected ConectionManager(final ConectionManagerCallback callback, final InetSocketAddress bindAddress) {
		if (null == callback) {
			throw new IllegalArgumentException("Null call-back handler");
		}
		// A null bind address becomes the shared ANY_SOCKET instance; subclasses compare against
		// it by identity to decide whether to pick a local address after connecting.
		this.bindAddress = bindAddress == null ? InetSocketAddress.ANY_SOCKET : bindAddress;
		this.callback = callback;
	}

	/** Processes the given received byte array.<br>Should be called by the receive thread. */
	protected final void processPacket(final byte[] frame, int frameLength) {
		boolean handled = false;
		try {
			validate(frame, frameLength);
			// detect packet type
			int serviceCode = KnxUtil.read2(frame, 2);
			// From here on frameLength is the length declared in the header, not the number of
			// bytes received, so the callback sees the frame without trailing bytes.
			frameLength = KnxUtil.read2(frame, 4);
			// distribute packet. First ask response handler for processing,
			// otherwise forward to requester class. Received packet may be handled
			// only once.
			handled = callback.onPacketReceived(serviceCode, frame, frameLength);
			if (!handled) {
				// forward to the pending request
				synchronized (rxLock) {
					// Only a packet whose code matches the pending request's expected response is
					// handed over; with no request pending the code is 0, so unhandled packets are
					// dropped.
					if (rxWaitServiceCode == serviceCode) {
						// A copy of the receive buffer is handed over; the loop below keeps the
						// receive thread waiting until the requester has taken it.
						rxData = frame.clone();
						rxLock.notifyAll();
					}
				}
			}
		} catch (IllegalFrameException e) {
			this.callback.onInvalidPacket(frame, frameLength, e);
		} catch (IOException e) {
			this.callback.onInvalidPacket(frame, frameLength, e);
		}
	
		// wait till frame is processed
		synchronized (rxLock) {
			// Blocks the receive thread while a handed-over frame is still unclaimed; sendReceive
			// clears rxData and rxWaitServiceCode in its finally block, which ends this wait.
			while (rxWaitServiceCode != 0 && rxData != null) {
				try {
					rxLock.wait(10);
				} catch (InterruptedException e) {
					// On interrupt the wait is given up and the buffer may be reused by the next
					// receive.
					break;
				}
			}
		}
	}

	/** The local socket address this channel's socket is bound to. */
	public final InetSocketAddress getBindAddress() {
		return this.bindAddress;
	}

	/**
	 * Send frame and wait for reply.
	 * @param frame Frame to send.
	 * @param receiveTimeout Max. time to wait to receive the reply.
	 * @throws IOException if not connected or no reply was received
	 */
	public final byte[] sendReceive(final byte[] frame, int frameLength, long receiveTimeout) throws IOException,
		InterruptedException {
		// check if connected
		if (!isConnected()) {
			throw new IOException("Not connected");
		}
		byte[] data;
		// blocks other requesters, but that is OK, KNX/IP do not provide
		// "conversational identificator"
		synchronized (rxLock) {
			// Request codes without a mapping give 0, and no received packet is ever delivered for
			// 0, so such a call always times out.
			this.rxWaitServiceCode = getResponseServiceCode(KnxUtil.read2(frame, 2));
			// Clears any frame left over from an earlier request before sending, so a stale reply
			// is never returned.
			this.rxData = null;
			try {
				send(frame, frameLength);
				
				// use max. time to wait for reply/irq frame
				long timeout = receiveTimeout; 
				// Loops until the deadline because wait can return early; e.g. timeout 1000 and
				// 400 ms already passed leaves 600 for the next wait.
				long end = Time.getTick() + timeout;
				for (; rxData == null && timeout > 0; timeout = end - Time.getTick())
					rxLock.wait(timeout);
				data = this.rxData;
	
			} finally {
				// Reset even when send or wait throws, so the receive thread is released and later
				// packets are not matched to this request.
				this.rxData = null;
				this.rxWaitServiceCode = 0;
			}
		}
		if (data == null) {
			throw new IOException("Cannot receive reply for frame "
				+ KnxUtil.toHex(frame, 0, frameLength));
		}
		return data;
	}

	public abstract void send(final byte[] frame, int frameLength) throws IOException;

	public abstract void connect(final InetSocketAddress serverAddress) throws IOException;
	
	public abstract void disconnect();
	
	public abstract boolean isConnected();

	/** Check if given message length corresponds to minimal and next data contains actual remaining. */
	private void validate(final byte[] data, int dataLength) {
		// Checked before reading bytes 0 to 5, so a short frame throws IllegalFrameException
		// instead of an index error.
		if (dataLength < Constants.HEADER_SIZE_10) {
			throw new IllegalFrameException("Not enough bytes for KNX/IP header");
		}
		// header size
		if (Constants.HEADER_SIZE_10 != data[0]) {
			throw new IllegalFrameException("Invalid KNX/IP frame size");
		}
		// knx ip version
		if (Constants.KNXNETIP_VERSION_10 != data[1]) {
			throw new IllegalFrameException("Unsupported KNX/IP version");
		}
		int frameLength = KnxUtil.read2(data, 4);
		// The declared length may be shorter than the received byte count, but never longer.
		if (dataLength < frameLength) {
			throw new IllegalFrameException("Incomplete KNX/IP frame, expecting " + frameLength + ", received " + dataLength + " bytes");
		}
	}

	/** Returns local address or null, if not a client. Checks for the greatest common part with the address parameter. */
	public static final InetAddress getLocalAddressFor(final InetAddress targetAddress) throws UnknownHostException {
		// A loopback target is answered with itself, since getLocalAddresses leaves loopback
		// addresses out.
		if (targetAddress.getAddress()[0] == 127) {
			return targetAddress;
		}
	
		List<InetAddress> all = getLocalAddresses();
		int index = -1;
		int last = 0;
		// Relies on hashCode of an IPv4 InetAddress being its four address bytes as an int, first
		// byte highest.
		int t = targetAddress.hashCode();
		int size = all.size();
		for (int i = 0; i < size; i++) {
			int s = all.get(i).hashCode();
			// The leading cp + 1 bytes are compared as a prefix, and cp 0 can never win
			// because last starts at 0; the first address with the longest matching prefix
			// wins.
			for (int cp = 0; cp < 4; cp++) {
				// construct mask
				int mask = 0xFF000000 >> (cp * 8);
				// compare the masked prefix
				if ((s & mask) == (t & mask) && last < cp) {
					index = i;
					last = cp;
				}
			} // for
		} // for
	
		// Null when no local address shares at least the first two bytes with the target, or when
		// the list is empty.
		return index >= 0 ? all.get(index) : null;
	}

	/** Returns a List of non ANY and non Loopback IPv4 {@link InetAddress}'es of the local interfaces. */
	private static List<InetAddress> getLocalAddresses() {
		List<InetAddress> result = new ArrayList<InetAddress>();
		try {
			Enumeration<NetworkInterface> netInterfaces = NetworkInterface.getNetworkInterfaces();
			while (netInterfaces.hasMoreElements()) {
				NetworkInterface netInterface = netInterfaces.nextElement();
				Enumeration<InetAddress> inetAddresses = netInterface.getInetAddresses();
				while (inetAddresses.hasMoreElements()) {
					InetAddress inetAddress = inetAddresses.nextElement();
					if (!inetAddress.isAnyLocalAddress() 
					&&  !inetAddress.isLoopbackAddress()
					&&  inetAddress instanceof Inet4Address) {
						result.add(inetAddress);
					}
				}
			}
		}  catch (SocketException e) {
			// Failure to list interfaces is not fatal; whatever was collected so far is returned.
			LOGGER.debug("[KNX/IP Client] Cannot get local addresses.", e);
		}
		return result;
	}

	private static int getResponseServiceCode(int reqServiceCode) {
		switch (reqServiceCode) {
		case Constants.CONNECT_REQUEST: return Constants.CONNECT_RESPONSE;
		case Constants.CONNECTIONSTATE_REQUEST: return Constants.CONNECTIONSTATE_RESPONSE;
		case Constants.DISCONNECT_REQUEST: return Constants.DISCONNECT_RESPONSE;
		case Constants.TUNNELING_REQUEST: return Constants.TUNNELING_ACK;
		}
		
		// 0 means no response is expected; it can never equal a real service code.
		return 0;
	}
}
