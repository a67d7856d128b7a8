package com.zalnoren.mbs.services.iconnection;

import java.io.IOException;
import java.net.Socket;

/**
 * Creates plain TCP sockets.
 */
public class PlainSocketFactory implements SocketFactory {

	/**
	 * The factory holds no state, so one shared instance serves every session.
	 */
	public static final PlainSocketFactory INSTANCE = new PlainSocketFactory();

	public Socket createSocket(String host, int port) throws IOException {
		return new Socket(host, port);
	}

	/**
	 * A plain socket over a connected one is that socket itself.
	 */
	public Socket createSocket(Socket socket, String host, int port) throws IOException {
		return socket;
	}
}
