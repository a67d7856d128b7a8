package com.zalnoren.mbs.services.knx.ip;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Manages UDP connection. */
public class ConectionManagerUDP extends ConectionManager implements Runnable {
	private static final Logger LOGGER = LoggerFactory.getLogger(ConectionManagerUDP.class);
	
	/**
	 * Receive timeout in milliseconds, bounding how long disconnect waits for the read thread.
	 */
	private static final int SOCKET_TIMEOUT = 1000;
	/** Size of a buffer to read UDP packet to. */
	private static final int PACKET_SIZE = 1024;

	/** The socket to receive UDP packets from. */
	private DatagramSocket socket;
	/** Remote address, where local socket is connected to. */
	private InetSocketAddress serverAddress;
	/** Holds incoming packet data. */
	private final DatagramPacket rxPacket = new DatagramPacket(new byte[PACKET_SIZE], PACKET_SIZE);
	/** Holds outgoing packet data. */
	private final DatagramPacket txPacket = new DatagramPacket(new byte[PACKET_SIZE], PACKET_SIZE);
	/** Main receive handler thread. */
	private Thread readThread;
	/** Indicates if are running. */
	private boolean running;

	/** Creates new UDP connection. */
	public ConectionManagerUDP(final ConectionManagerCallback callback, final InetSocketAddress bindAddress) {
		super(callback, bindAddress);
	}

	@Override
	public final boolean isConnected() {
		return running && (socket != null);
	}

	@Override
	public final synchronized void connect(final InetSocketAddress serverAddress) throws IOException {
		// Unlike TCP, the UDP socket binds to the configured local address and port; port 0 lets
		// the system choose one.
		socket = new DatagramSocket(bindAddress.getPort(), bindAddress.getAddress());
		socket.setReceiveBufferSize(PACKET_SIZE);
		socket.setSendBufferSize(PACKET_SIZE);
		socket.setSoTimeout(SOCKET_TIMEOUT); // limit blocking period
		
		// fix the bind address
		if (bindAddress == InetSocketAddress.ANY_SOCKET) {
			InetAddress bestLocalMatch = getLocalAddressFor(serverAddress.getAddress());
			// Same rule as TCP: fills in the actual port and, where one matches, the local address
			// that faces the server.
			if (socket.getLocalPort() != bindAddress.getPort() || !(bestLocalMatch == null || bestLocalMatch.equals(socket.getLocalAddress()))) {
				bindAddress = new InetSocketAddress(bestLocalMatch, socket.getLocalPort());
			}
		}

		// create receive handler thread
		readThread = new Thread(this, "KNX/IP UDP Connection Manager");
		readThread.start();
		
		// wait till run
		while (!running && readThread.isAlive()) {
			Thread.yield();
		}
		if (!readThread.isAlive()) {
			throw new IOException("Could not run KNX/IP UDP Connection Manager thread.");
		}

		this.serverAddress = serverAddress;
	}

	@Override
	public final synchronized void disconnect() {
		// Cleared first so the socket error caused by the close below is not reported.
		running = false;

		// channel to close, if set.
		if (socket != null) {
			// stop socket as first step
			// release socket as fast as we can
			DatagramSocket lSocket = socket;
			socket = null;
			lSocket.close();
		}
		serverAddress = null;
		
		// be sure however we finish after the read thread
		if (readThread != null && readThread != Thread.currentThread()) {
			try {
				// One receive timeout is enough for a blocked receive to return and the loop to
				// stop.
				readThread.join(SOCKET_TIMEOUT);
			} catch (InterruptedException e) {
				LOGGER.debug("[KNX/IP][UDP] Exception while waiting read thread to die.", e);
			}
			if (readThread.isAlive()) readThread.interrupt();
			readThread = null;
		}
	}

	@Override
	public synchronized void send(final byte[] frame, int frameLength) throws IOException {
		// check if connected
		if (!isConnected()) throw new IOException("Not connected");
		// Points the shared packet at the caller's array; the method is synchronized, so
		// concurrent sends do not mix destinations.
		txPacket.setData(frame, 0, frameLength);
		txPacket.setPort(serverAddress.getPort());
		txPacket.setAddress(serverAddress.getAddress());
		socket.send(txPacket);
	}

	public final void run() {
		running = true;
		while (isConnected()) {
			try {
				// first block
				socket.receive(rxPacket);
				
				// Datagrams longer than 1024 bytes are cut to the buffer size and then fail the
				// length check in validate.
				processPacket(rxPacket.getData(), rxPacket.getLength());
			} catch (InterruptedIOException e) {
				// receive timeout; the loop checks whether the connection was closed
			} catch (IOException e) {
				if (isConnected()) callback.onSocketError(e);
			}
			if (isConnected()) callback.onSocketIdle();
		} // while
	}
	
	/** {@inheritDoc} */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(100);
		sb.append("ConectionManagerUDP::[from:=").append(bindAddress);
		sb.append(" to:=").append(serverAddress);
		sb.append(" running:=").append(running);
		sb.append(" callback:=").append(callback).append(']');
		return sb.toString();
	}
}
