/*
 * Supplies the framework-side TCP factory by overriding the parent activator's creation hook and
 * passing every configured setting unchanged to a new FwTcpFactory.
 */
package com.zalnoren.mprm.net.impl.tcp.fw;

import com.zalnoren.mprm.net.impl.Log;
import com.zalnoren.mprm.net.impl.tcp.TcpActviator;
import com.zalnoren.mprm.net.impl.tcp.TcpFactory;
import com.zalnoren.util.pool.ObjectPool;

import java.io.IOException;

/**
 * Activator for framework tcp protocol
 *
 */
public class FwTcpActivator extends TcpActviator {

	/**
	 * Create new framework tcp factory
	 */
	protected TcpFactory createTcpFactory(int defaultPort, int defaultMtu,
			int pingTimeout, int closeTimeout, boolean tcpNoDelay,
			ObjectPool pool, Log log) throws IOException {

		// Each call builds a fresh factory, with the arguments forwarded in exactly the order the
		// hook receives them.
		return new FwTcpFactory(defaultPort, defaultMtu, pingTimeout, closeTimeout, tcpNoDelay, pool, log);

	}


}
