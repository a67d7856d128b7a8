/*
 * Plugs a WebSocket client transport into the TCP activator: createTcpFactory returns an
 * FwWebSocketFactory built from the given settings, and getLog supplies a log under the
 * GM.NET.WEBSOCKET category.
 */
package com.zalnoren.mprm.net.impl.websocket.fw;

import com.zalnoren.mprm.net.impl.Log;
import com.zalnoren.mprm.net.impl.tcp.TcpActviator;
import com.zalnoren.mprm.net.impl.tcp.TcpFactory;
import com.zalnoren.util.pool.ObjectPool;

import java.io.IOException;

public class FwWebSocketActivator extends TcpActviator {
	protected TcpFactory createTcpFactory(int defaultPort, int defaultMtu, int pingTimeout, int closeTimeout, boolean tcpNoDelay, ObjectPool pool, Log log) throws IOException {
		return new FwWebSocketFactory(defaultPort, defaultMtu, pingTimeout, closeTimeout, tcpNoDelay, pool, log);
	}

	protected Log getLog() throws Exception {
		return Log.getLog(bc, "GM.NET.WEBSOCKET", "WebSocket");
	}
}
