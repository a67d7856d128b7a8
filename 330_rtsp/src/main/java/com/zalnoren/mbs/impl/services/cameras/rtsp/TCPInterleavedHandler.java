package com.zalnoren.mbs.impl.services.cameras.rtsp;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands the interleaved frames read on one RTSP TCP connection to the proxy socket registered for
 * the frame's channel.
 */
public class TCPInterleavedHandler {

	private final RTSPSession rtspSession;
	/**
	 * Keyed by channel, so a second socket on the same channel replaces the first.
	 */
	private final Map sockets = new HashMap();
	private boolean running;

	public TCPInterleavedHandler(RTSPSession rtspSession) {
		this.rtspSession = rtspSession;
	}

	public synchronized void addRTSPProxySocketTCP(RTSPProxySocketTCP socket) {
		sockets.put(new Integer(socket.getChannel()), socket);
	}

	public synchronized void open() {
		running = true;
	}

	public synchronized void close() {
		running = false;
		// Sockets are forgotten, so after a reopen they must be added again.
		sockets.clear();
	}

	/**
	 * Frames of channels with no registered socket, and all frames while closed, are dropped.
	 */
	public void messageReceived(TCPInterleavedMessage message) {
		RTSPProxySocketTCP socket;
		synchronized (this) {
			if (!running) {
				return;
			}
			socket = (RTSPProxySocketTCP) sockets.get(new Integer(message.getChannel()));
		}
		// Called outside the lock, so a slow delivery does not block registration or close.
		if (socket != null) {
			socket.messageReceived(message);
		}
	}

	public String toString() {
		return "TCPInterleavedHandler session: " + rtspSession.getSession() + " channels: " + sockets.keySet();
	}
}
