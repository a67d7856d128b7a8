/*
 * Supplies the framework's socket implementations to TcpFactory. Outgoing connections become
 * FwTcpConnection over a java.net.Socket, and listening ports become FwTcpBinding.
 */
package com.zalnoren.mprm.net.impl.tcp.fw;

import com.zalnoren.mprm.net.impl.Log;
import com.zalnoren.mprm.net.impl.tcp.TcpBinding;
import com.zalnoren.mprm.net.impl.tcp.TcpConnection;
import com.zalnoren.mprm.net.impl.tcp.TcpFactory;
import com.zalnoren.util.pool.ObjectPool;

import java.io.IOException;
import java.net.Socket;

/**
 * The framework's TCP connection factory: connects sockets to remote hosts
 * ({@link FwTcpConnection}) and binds server sockets ({@link FwTcpBinding}).
 */
public class FwTcpFactory extends TcpFactory {

	public FwTcpFactory(int port, int defaultMtu, int pingTimeout, int closeTimeout,
			boolean tcpNoDelay, ObjectPool buffersPool, Log log) {
		super(port, defaultMtu, pingTimeout, closeTimeout, tcpNoDelay, buffersPool, log);
	}

	protected TcpConnection createTcpConnection(String url, String host, int remotePort, int localPort)
			throws IOException {
		// A positive localPort binds the client side to that port on any local address (the null
		// address). Zero or a negative value lets the system choose the port. Both constructors
		// connect at once and throw IOException when the connection fails.
		Socket socket = localPort > 0 ? new Socket(host, remotePort, null, localPort) : new Socket(host, remotePort);
		return new FwTcpConnection(this, socket);
	}

	protected TcpBinding createTcpBinding(int port) throws IOException {
		return new FwTcpBinding(this, port);
	}
}
