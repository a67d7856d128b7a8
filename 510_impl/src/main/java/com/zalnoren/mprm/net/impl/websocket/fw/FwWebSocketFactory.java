/*
 * Creates client-side WebSocket connections: createTcpConnection opens a socket through getSocket
 * and wraps it in an FwWebSocketConnection, while any request for a listening binding is refused.
 * URLs must start with the configured scheme, which is 'ws' unless a system property overrides it.
 */
package com.zalnoren.mprm.net.impl.websocket.fw;

import com.zalnoren.mprm.net.impl.Log;
import com.zalnoren.mprm.net.impl.tcp.TcpBinding;
import com.zalnoren.mprm.net.impl.tcp.TcpConnection;
import com.zalnoren.mprm.net.impl.tcp.TcpFactory;
import com.zalnoren.util.pool.ObjectPool;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.UnknownHostException;

public class FwWebSocketFactory extends TcpFactory {

	/**
	 * Connect timeout in milliseconds, taken from the system property; 0 or less means connecting
	 * with no timeout.
	 */
	private int connectTimeout = Integer.getInteger("mprm.tcp.connect_timeout", 0).intValue();

	public FwWebSocketFactory(int port, int defaultMtu, int pingTimeout, int closeTimeout, boolean tcpNoDelay, ObjectPool buffersPool, Log log) {
		super(port, defaultMtu, pingTimeout, closeTimeout, tcpNoDelay, buffersPool, log);
	}

	protected TcpConnection createTcpConnection(String url, String address, int remotePort, int localPort) throws IOException {
		return new FwWebSocketConnection(this, url, getSocket(address, remotePort, localPort));
	}

	protected TcpBinding createTcpBinding(int port) throws IOException {
		// Client-side WebSocket Transport implementation does not support binding!
		throw new IOException("Client-side WebSocket Transport implementation does not support binding");
	}

	/**
	 * A positive timeout takes the reflective path; otherwise a positive localPort binds that port
	 * on any local address, and 0 leaves the choice of port to the system.
	 */
	protected Socket getSocket(String address, int remotePort, int localPort) throws UnknownHostException, IOException {
		if (connectTimeout > 0) {
			return createSocketWithTimeout(address, remotePort, localPort, connectTimeout);
		} else 	if (localPort > 0) {
			return new Socket(address, remotePort, null, localPort);
		} else {
			return new Socket(address, remotePort);
		}
	}

	// invoke this method using introspection, so the compiler does not complain on use of API that's only
	// available with JSE1.4+
	private Socket createSocketWithTimeout(String address, int remotePort, int localPort, int connectTimeout) throws IOException {
		try {
			// Types and methods are looked up reflectively, so on a runtime that lacks them the
			// Throwable branch ends in the generic IOException below.
			Class socketAddressClass = Class.forName("java.net.SocketAddress");
			Class inetSocketAddressClass = Class.forName("java.net.InetSocketAddress");
			Socket socket = new Socket();
			Object localSocketAddress = null;
			if (localPort > 0) {
				Method bindMethod = Socket.class.getMethod("bind", new Class[] { socketAddressClass });
				localSocketAddress = inetSocketAddressClass.getConstructor(new Class[] { String.class, int.class }).newInstance(new Object[] { null, new Integer(localPort) });
				bindMethod.invoke(socket, new Object[] { localSocketAddress });
			}
			Method connectMethod = Socket.class.getMethod("connect", new Class[] { socketAddressClass, int.class });
			Object remoteSocketAddress = inetSocketAddressClass.getConstructor(new Class[] { String.class, int.class }).newInstance(new Object[] { address, new Integer(remotePort) });
			// Waits at most connectTimeout ms; a timeout or a refusal arrives wrapped in
			// InvocationTargetException.
			connectMethod.invoke(socket, new Object[] { remoteSocketAddress, new Integer(connectTimeout) });
			return socket;
		} catch (InvocationTargetException e) {
			Throwable target = e.getTargetException();
			target.printStackTrace();
			// Only IOException causes are rethrown unchanged; any other cause falls through to the
			// generic IOException.
			if (target instanceof IOException) {
				throw (IOException) target;
			}
		} catch (Throwable e1) {
			e1.printStackTrace();
		}
		throw new IOException("Setting of connection timeout is not supported on JVMS not compatible with JSE 1.4+");
	}

	protected void checkURL(String url) throws IOException {
		if (!url.startsWith(getProtocolScheme() + ":")) {
			throw new IOException("WebSocket can't be stacked on top of other protocols.");
		}
	}

	/**
	 * Read once when the class is initialized; later changes to the property have no effect.
	 */
	private static final String WS_SCHEME = System.getProperty("mprm.ws.client.transport.scheme", "ws");

	protected String getProtocolScheme() {
		return WS_SCHEME;
	}
}
