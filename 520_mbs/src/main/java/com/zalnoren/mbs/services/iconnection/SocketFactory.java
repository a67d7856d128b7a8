package com.zalnoren.mbs.services.iconnection;

import java.io.IOException;
import java.net.Socket;

/**
 * Creates the sockets of a session.
 */
public interface SocketFactory {

	/**
	 * @return a socket connected to the host and port
	 */
	Socket createSocket(String host, int port) throws IOException;

	/**
	 * Layers a socket of this factory over a connected socket (as after STARTTLS).
	 *
	 * @return the layered socket
	 */
	Socket createSocket(Socket socket, String host, int port) throws IOException;
}
