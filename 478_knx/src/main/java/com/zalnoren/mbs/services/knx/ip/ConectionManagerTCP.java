package com.zalnoren.mbs.services.knx.ip;

import com.zalnoren.mbs.services.knx.KnxUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Manages TCP connection. */
public class ConectionManagerTCP extends ConectionManager implements Runnable {
	private static final Logger LOGGER = LoggerFactory.getLogger(ConectionManagerTCP.class);
	
	/**
	 * Read timeout in milliseconds, so the read loop wakes at least this often to see whether the
	 * connection was closed.
	 */
	private static final int SOCKET_TIMEOUT = 5000;
	/** Size of a buffer to read packets to. */
	private static final int PACKET_SIZE = 8192;

	private Socket socket;
	private InputStream socketIn;
	private OutputStream socketOut;
	/** Remote address, where local socket is connected to. */
	private InetSocketAddress serverAddress;
	/** Main receive handler thread. */
	private Thread readThread;
	/** Indicates if are running. */
	private boolean running;

	/** Creates new TCP connection. */
	public ConectionManagerTCP(final ConectionManagerCallback callback, final InetSocketAddress bindAddress) {
		super(callback, bindAddress);
	}

	@Override
	public final boolean isConnected() {
		return running && (socket != null);
	}

	@Override
	public final synchronized void connect(final InetSocketAddress serverAddress) throws IOException {
		// The socket is connected by the constructor; the bind address is not used for binding
		// here, only corrected below.
		socket = new Socket(serverAddress.getAddress(), serverAddress.getPort());
		socket.setReceiveBufferSize(PACKET_SIZE);
		socket.setSendBufferSize(PACKET_SIZE);
		socket.setSoTimeout(SOCKET_TIMEOUT);
		socket.setTcpNoDelay(true);
		socketIn = socket.getInputStream();
		socketOut = socket.getOutputStream();

		// fix the bind address
		if (bindAddress == InetSocketAddress.ANY_SOCKET) {
			InetAddress bestLocalMatch = getLocalAddressFor(serverAddress.getAddress());
			if (socket.getLocalPort() != bindAddress.getPort() || !(bestLocalMatch == null || bestLocalMatch.equals(socket.getLocalAddress()))) {
				bindAddress = new InetSocketAddress(bestLocalMatch, socket.getLocalPort());
			}
		}
		
		// create receive handler thread
		readThread = new Thread(this, "KNX/IP TCP Connection Manager");
		readThread.start();
 
		// wait till run
		while (!running && readThread.isAlive()) {
			Thread.yield();
		}
		if (!readThread.isAlive()) {
			throw new IOException("Could not run KNX/IP TCP Connection Manager thread.");
		}
		
		this.serverAddress = serverAddress;
	}
	
	@Override
	public final synchronized void disconnect() {
		// Cleared first so the read loop stops and does not report the socket error caused by the
		// close below.
		running = false;

		// socket to close first.
		if (socket != null) {
			// stop socket as first step
			// release socket as fast as we can
			Socket lSocket = socket;
			socket = null;
			try {
				lSocket.close();
			} catch (Exception e) {
				LOGGER.debug("[KNX/IP][TCP] Exception while closing socket.", e);
			}
			socketIn  = null;
			socketOut = null;
		}
		serverAddress = null;
		
		// be sure however we finish after the read thread
		if (readThread != null && readThread != Thread.currentThread()) {
			try {
				// Bounded by the read timeout, after which a blocked read has returned and the
				// loop has seen running is false.
				readThread.join(SOCKET_TIMEOUT);
			} catch (InterruptedException e) {
				LOGGER.debug("[KNX/IP][TCP] Exception while waiting read thread to die.", e);
			}
			if (readThread.isAlive()) readThread.interrupt();
			readThread = null;
		}
	}
	
	@Override
	public synchronized void send(final byte[] frame, int frameLength) throws IOException {
		// check if connected
		if (!isConnected()) throw new IOException("Not connected");
		socketOut.write(frame, 0, frameLength);
		socketOut.flush();
	}
	
	/**
	 * One buffer is reused for every frame; processPacket waits until a requester has taken a
	 * handed-over frame before the next read overwrites it.
	 */
	private final byte rxData[] = new byte[PACKET_SIZE];
	
	public final void run() {
		running = true;
		// bytes of the current frame read so far; kept across read timeouts
		int bytesRead = 0;
		while (isConnected()) {
			try {
				// A single read may return fewer than 6 bytes, so the header is read until
				// complete.
				int packetLength;
				while (bytesRead < Constants.HEADER_SIZE_10) {
					packetLength = socketIn.read(rxData, bytesRead, Constants.HEADER_SIZE_10 - bytesRead);
					if (packetLength == -1) {
						throw new IOException("EOF: cannot read header");
					}
					bytesRead += packetLength;
				}
				int dataLen = KnxUtil.read2(rxData, 4);
				if (dataLen == -1) {
					throw new IOException("EOF: cannot read data length");
				}
				// Rejects lengths that cannot hold a header or would overflow the 8192-byte
				// buffer.
				if (dataLen < Constants.HEADER_SIZE_10 || dataLen > rxData.length) {
					throw new IOException("Invalid KNX/IP frame length " + dataLen);
				}
				
				// Further reads until the frame is complete; a read timeout keeps the bytes read
				// so far.
				while (dataLen != bytesRead) {
					packetLength = socketIn.read(rxData, bytesRead, dataLen - bytesRead);
					if (packetLength == -1) {
						throw new IOException("EOF: cannot read data");
					}
					bytesRead += packetLength;
				}
		        bytesRead = 0;
		        processPacket(rxData, dataLen);
			} catch (InterruptedIOException e) {
				// read timeout; the loop checks whether the connection was closed
			} catch (IOException e) {
				bytesRead = 0;
				// Errors are reported only while connected, so the close done by disconnect stays
				// silent.
				if (isConnected()) callback.onSocketError(e);
			}
			if (isConnected()) callback.onSocketIdle();
		} // while
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(100);
		sb.append("ConectionManagerTCP::[from:=").append(bindAddress);
		sb.append(" to:=").append(serverAddress);
		sb.append(" running:=").append(running);
		sb.append(" callback:=").append(callback).append(']');
		return sb.toString();
	}

}
