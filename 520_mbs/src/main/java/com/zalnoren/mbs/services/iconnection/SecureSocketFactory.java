package com.zalnoren.mbs.services.iconnection;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Creates TLS sockets of an SSL context made with the given protocol, key and trust managers. In
 * the implicit mode (0) new connections are secure from the start; in the explicit mode (1) they
 * start plain and are made secure later by layering over them (as after STARTTLS).
 */
public class SecureSocketFactory implements SocketFactory {

	private final javax.net.ssl.SSLSocketFactory factory;

	/**
	 * Stays 0 until setMode is called, so a new factory works in the implicit mode.
	 */
	private int mode;

	/**
	 * @param protocol the SSL context protocol, such as "TLS"
	 * @param keyManagers the key managers, or null for the default ones
	 * @param trustManagers the trust managers, or null for the default ones
	 */
	public SecureSocketFactory(String protocol, KeyManager[] keyManagers, TrustManager[] trustManagers)
			throws NoSuchAlgorithmException, KeyManagementException {
		SSLContext context = SSLContext.getInstance(protocol);
		// A null random source makes the context use its default SecureRandom. Null managers
		// select the installed defaults.
		context.init(keyManagers, trustManagers, null);
		factory = context.getSocketFactory();
	}

	/**
	 * @param mode 0 for implicit, 1 for explicit
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	public Socket createSocket(String host, int port) throws IOException {
		// Any mode other than 1 gives a TLS socket from the start.
		return mode == 1 ? new Socket(host, port) : factory.createSocket(host, port);
	}

	public Socket createSocket(Socket socket, String host, int port) throws IOException {
		// With true, closing the TLS socket also closes the plain one under it. The mode has no
		// effect on layering.
		return factory.createSocket(socket, host, port, true);
	}
}
