package com.zalnoren.mprm.net.impl.tcp;

import com.zalnoren.mprm.net.transport.Buffer;
import com.zalnoren.mprm.net.transport.TransportConnection;

import java.io.IOException;
import java.net.Socket;

/**
 * Parent class for all <code>TcpConnection</code>s
 * 
 * 
 */
public abstract class TcpConnection extends TcpEndPoint implements
		TransportConnection {

	protected Socket socket;
	protected TcpBinding binding;
	protected int mtu;

	// Timers
	/* package */long latestProofOfLife;

	// User defined context
	private Object context;

	public TcpConnection(TcpFactory factory, String url, Socket socket,
			TcpBinding binding, byte state) {
		super(factory, url != null ? url
				: (factory.getProtocolScheme() + ':'
						+ socket.getInetAddress().getHostAddress() + ':' + socket
						.getPort()), socket.getPort(), state);
		this.socket = socket;
		this.binding = binding;
		// Starting the proof-of-life clock at construction keeps the factory timer from treating a
		// new connection as inactive before its first PING or data.
		this.latestProofOfLife = System.currentTimeMillis();
	}

	/**
	 * String representation of this object
	 */
	public String toString() {
		return "TcpConnection[ url="
				+ this.url
				+ ", state="
				+ getStateName()
				+ ", localPort: "
				+ ((socket != null) ? (socket.getLocalPort() + "")
						: "none")
				+ " ]";
	}

	// ---------------------------------------------------------------------------
	// Implemented methods
	// ---------------------------------------------------------------------------

	/** Implemented as stated in TransportConnection. */
	public final Buffer getBufferedOutput() throws IOException {
		return createOutgoingPacket();
	}

	/** Seem is stated in transport. */
	public final String getAddress() {
		return socket.getInetAddress().getHostAddress();
	}

	/** Seem is stated in transport. */
	public final void setConnectionContext(Object connectionContext) {
		this.context = connectionContext;
	}

	/** Seem is stated in transport. */
	public final Object getConnectionContext() {
		return context;
	}

	/** Seem is stated in transport. */
	public final void close() {
		close(0, null);
	}

	/** Abstract method to return the version used for the current connection. */
	public abstract int getVersion();

	// ---------------------------------------------------------------------------
	// Methods used by subclasses
	// ---------------------------------------------------------------------------

	/** Adds this connection to its binding and applies the TCP no-delay setting */
	protected void doSetup() throws IOException {
		super.doSetup();
		if (binding != null) {
			binding.addConnection(this);
		}
		// Runs after super.doSetup() and after registration with the binding, so a failure here
		// still leaves the connection registered.
		socket.setTcpNoDelay(factory.tcpNoDelay);
	}

	/** Do the necessary closing work of the subclass */
	protected abstract void doClose(int reason);

	/** Sends a PING */
	protected abstract void sendPing() throws IOException;

	/** Sends a PONG */
	protected abstract void sendPong() throws IOException;

	/** Immediately sends a packet to the wire */
	protected abstract void sendData(TcpPacket tcpPacket) throws IOException;

	/**
	 * Called during event processing to create a new <code>TcpPacket</code>
	 * for received data.
	 */
	protected abstract TcpPacket createIncommingPacket() throws IOException;

	/**
	 * Called from <code>getBufferedOutput()</code> to obtain a buffered
	 * packet.
	 */
	protected abstract TcpPacket createOutgoingPacket() throws IOException;

	// ---------------------------------------------------------------------------
	// Methods called during event processing
	// ---------------------------------------------------------------------------

	protected final void processPing() {
		latestProofOfLife = System.currentTimeMillis();
		if (factory.log.isDebugOn()) {
			factory.log.debug(this + ": received PING.");
		}

		// Peers below the ping/pong version get no PONG; their PINGs are only recorded as proof of
		// life.
		if (getVersion() < TcpFactory.PROTOCOL_PINGPONG_VERSION) {
			factory.log.debug(this + ": Version is " + getVersion()
					+ ". Will not send pong");
			return;
		}
		try {
			sendPong();
		} catch (IOException ioe) {
			factory.log.debug(this
					+ ": error sending PONG. Closing connection.");
			// A failed PONG closes with reason 2, the same code the factory timer uses for
			// inactivity and PING errors.
			close(2, null);
		}
	}

	protected final void processPong() {
		if (factory.log.isDebugOn()) {
			long inactivity = System.currentTimeMillis() - latestProofOfLife;
			factory.log.debug(this + ": received PONG after " + inactivity
					+ " millis inactivity");
		}
		// Logged inactivity is measured against the previous proof of life, so the timestamp is
		// only refreshed afterwards.
		latestProofOfLife = System.currentTimeMillis();
	}

	protected final void processData() {
		latestProofOfLife = System.currentTimeMillis();

		try {
			// Every exception from the listener is logged and swallowed so event processing
			// continues; an error after closure is logged with a different message.
			listener.dataReceived(this, createIncommingPacket(),
					createOutgoingPacket());
		} catch (Throwable thr) {
			String message = isClosed() ? "Delivery of " + this
					+ " yelded exception during connection closure."
					: "Error delivering " + this;
			factory.log.error(message, thr);
		}
	}

	protected final void close(int reason, String message) {
		// State 5 marks a closed connection; the check and the set happen under the state lock so
		// only the first caller runs the teardown below and later calls return at once.
		synchronized (getStateLock()) {
			if (state == 5) {
				return;
			}
			state = 5;
		}
		doClose(reason);

		try {
			// Close errors are ignored so that unregistering and the listener notification always
			// happen.
			socket.close();
		} catch (IOException ioe) {
		}
		if (binding != null) {
			binding.removeConnection(this);
		}
		factory.removeEndPoint(this);

		if (factory.log.isDebugOn())
			factory.log.debug("Closed " + url + ". Reason: " + reason
					+ ", Message: " + message, null);
		// The listener may be null here, unlike in processData, so it is checked before the
		// callback.
		try {
			if (listener != null)
				listener.connectionClosed(this, reason, message);
		} catch (Throwable thr) {
			factory.log
					.error(
							"Error calling connectionClosed() on "
									+ listener, 
							thr 
							);
		}
	}

}
