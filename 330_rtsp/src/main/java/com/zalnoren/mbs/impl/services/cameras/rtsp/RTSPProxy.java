/*
 * Listens on a TCP port for RTSP clients and hands each accepted socket to a new
 * RTSPClientHandler, kept in clientHandlers until the handler reports back through
 * clientHandlerClosed. open binds the primary port, or else the secondary, then starts run on its
 * own thread through Activator.executeRunnable. close clears running, closes the server socket and
 * closes every tracked handler. running and clientHandlers are shared between the accept thread
 * and the threads calling open, close and clientHandlerClosed.
 */
package com.zalnoren.mbs.impl.services.cameras.rtsp;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Main RTSP Proxy class.
 */
public class RTSPProxy implements Runnable {

	private RTSPProxyManager proxyManager;
	private ServerSocket serverSocket;
	private int proxyPort;
	private boolean running;
	private ArrayList clientHandlers;

	public RTSPProxy(RTSPProxyManager proxyManager) {
		this.proxyManager = proxyManager;
		this.serverSocket = null;
		this.running = false;
		this.clientHandlers = new ArrayList();
	}

	/**
	 * Does nothing while already running. If the primary port is busy, a warning is logged and the
	 * secondary is tried; only when both binds fail is an exception thrown, naming both ports.
	 */
	public void open(int primaryPort, int secondaryPort) throws Exception {
		if (running) {
			return;
		}

		if (Logger.isDebugOn()) {
			Logger.debug("Opening RTSP proxy. primary: " + primaryPort + " secondary: " + secondaryPort);
		}

		try {
			openOnPort(primaryPort);
			return;
		} catch (IOException ex) {
			Logger.warning("Could not bind RTSP Proxy on primary port " + primaryPort + ". Reason: " + ex.getMessage());
		}

		try {
			openOnPort(secondaryPort);
		} catch (IOException ex) {
			Logger.warning("Could not bind RTSP Proxy on secondary port " + secondaryPort + ". Reason: " + ex.getMessage());
			throw new Exception("Unable to bind RTSP Proxy server on " + primaryPort + " or " + secondaryPort);
		}
	}

	public void close() {
		if (!running) {
			return;
		}

		if (Logger.isDebugOn()) {
			Logger.debug("Closing RTSP Proxy on port " + proxyPort);
		}

		// Cleared before the socket is closed, so the accept failure this causes in run ends the
		// loop instead of retrying.
		running = false;

		if (serverSocket != null) {
			try {
				if (Logger.isDebugOn()) {
					Logger.debug("Close server socket.");
				}
				serverSocket.close();
			} catch (Exception e) {
				Logger.error("Failed to close sever socket", e);
			}
			serverSocket = null;
		}

		closeClientHandlers();

		if (Logger.isDebugOn()) {
			Logger.debug("Closed RTSP Proxy on port " + proxyPort);
		}

	}

	public boolean isRunning() {
		return running;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public void run() {
		if (Logger.isDebugOn()) {
			Logger.debug("RTSP proxy thread started on port " + proxyPort);
		}
		// accept blocks, so the loop notices a false running only after close has closed the
		// server socket.
		while (running) {
			Socket clientSocket = null;
			try {
				clientSocket = serverSocket.accept();
				if (Logger.isDebugOn()) {
					Logger.debug("Accepted RTSP client from: " + clientSocket.getInetAddress());
				}
				RTSPClientHandler client = new RTSPClientHandler(this.proxyManager, this, clientSocket);
				this.clientHandlers.add(client);
			} catch (Exception e) {
				// accept errors are ignored; the loop ends once the proxy is closed
			}
		}
		if (Logger.isDebugOn()) {
			Logger.debug("RTSP proxy thread finished on port " + proxyPort);
		}
	}

	protected void clientHandlerClosed(RTSPClientHandler client) {
		Logger.debug("Client handler closed: " + client);
		this.clientHandlers.remove(client);
	}

	private void closeClientHandlers() {
		if (clientHandlers == null || clientHandlers.isEmpty()) {
			return;
		}
		if (Logger.isDebugOn()) {
			Logger.debug("Close running client handlers: " + clientHandlers.size());
		}

		// Iterates over a copy, so a handler that removes itself from clientHandlers through
		// clientHandlerClosed while closing does not disturb this iteration.
		ArrayList copyHandlersList = new ArrayList();
		copyHandlersList.addAll(clientHandlers);
		RTSPClientHandler client = null;
		Iterator iter = copyHandlersList.iterator();
		while (iter.hasNext()) {
			client = (RTSPClientHandler) iter.next();
			try {
				if (Logger.isDebugOn()) {
					Logger.debug("Closing client handler: " + client);
				}
				client.close();
			} catch (Exception e) {
				Logger.error("Failed to close client handler.", e);
			}
		}
		clientHandlers.clear();

	}

	/**
	 * proxyPort and running are set only after the bind succeeds, so a failed bind leaves them
	 * unchanged for the fallback attempt. The thread is started last so run sees running as true.
	 */
	private void openOnPort(int port) throws IOException {
		serverSocket = new ServerSocket(port);
		proxyPort = port;
		Logger.info("RTSP Proxy is opened on port " + port);
		running = true;
		Activator.executeRunnable(this, "RTSP Proxy Thread, Port " + port);
	}
}
