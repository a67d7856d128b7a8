/*
 * Supplies the TLS variant of the websocket activator by building an FwWebSocketSSLFactory for TCP
 * connections and choosing where logging goes. getLog returns the framework log "GM.NET.WSS". It
 * falls back to a console log when a system property forces that or when creating the framework
 * log throws. getLog0 prefers the inherited log field, read under this object's lock, and only
 * calls getLog while that field is still null. Both the factory and the shared SSLUtil log through
 * getLog0.
 */
package com.zalnoren.mprm.net.impl.websocket.fw.ssl;

import com.zalnoren.mprm.net.impl.Log;
import com.zalnoren.mprm.net.impl.tcp.TcpFactory;
import com.zalnoren.mprm.net.impl.tcp.sslutil.SSLUtil;
import com.zalnoren.mprm.net.impl.websocket.fw.FwWebSocketActivator;
import com.zalnoren.util.pool.ObjectPool;

import java.io.IOException;

public class FwWebSocketSSLActivator extends FwWebSocketActivator {

	@Override
	protected TcpFactory createTcpFactory(final int defaultPort, final int defaultMtu, 
							 	final int pingTimeout, final int closeTimeout, final boolean tcpNoDelay, 
							 	final ObjectPool pool, final Log log) throws IOException {
		// Any exception from the factory constructor is rethrown as an IOException that keeps only
		// its toString text.
		log.debug("createTcpFactory ...");
		try {
			final FwWebSocketSSLFactory fwWebSocketSSLFactory = 
									new FwWebSocketSSLFactory(defaultPort, defaultMtu, pingTimeout, 
											 closeTimeout, tcpNoDelay, pool, bc, FwWebSocketSSLActivator.this);
			return fwWebSocketSSLFactory;
		} catch (final Exception e) { throw new IOException(e.toString()); }
	}

	@Override
	protected Log getLog() {
		// Boolean.getBoolean is true only when the system property exists and equals "true",
		// ignoring case.
		if (Boolean.getBoolean("mbs.wss.fallbackLog.force")) 
			return getFallbackLog();
				
		try {
			final Log log = Log.getLog(bc, "GM.NET.WSS", "wss");
			return log;
		} catch (final Exception e) { 
			// alternative => create logging to default destination
			final Log fallbackLog = getFallbackLog();
			fallbackLog.error("Can't initialize log", e);
			return fallbackLog;
		}
	}
	
	Log getLog0() {
		Log log = null;
		synchronized (this) {
			log = this.log;
		}
		if (log == null) {
			// The result is not stored, so each call made while the field is null creates a fresh
			// log through getLog.
			log = getLog();
		}
		return log;
	}
	
	private Log getFallbackLog() {
		final Log fallbackLog = new Log() {
			
			// The property defaults to "true", and only that exact lower-case value turns debug
			// on, so "TRUE" turns it off.
			private final boolean debug = "true".equals(System.getProperty("mbs.wss.fallbackLog.debug", "true"));

			@Override
			public void debug(final String msg) {
				System.out.println(msg);
			}

			@Override
			public void debug(final String msg, final Throwable t) {
				System.out.println(msg); 
				if (t != null)
					t.printStackTrace(); 
			}

			@Override
			public void warning(final String msg, final Throwable t) {
				debug(msg, t);
			}
			
			@Override
			public void error(final String msg, final Throwable t) {
				debug(msg, t);
			}
			
			@Override
			public void debugArray(final String msg, final byte[] array) {
				// Concatenating a byte array prints its type-and-hash identity, not its contents.
				debug(msg + ", array: " + array);				
			}

			@Override
			public boolean isDebugOn() {
				return debug;
			}

			@Override
			public void close() {
				// nothing
			}
			
		};
		return fallbackLog;
	}
	
	/**
	 * Every socket this activator's factory opens is prepared by this one instance, which logs
	 * through getLog0.
	 */
	private final SSLUtil sslUtil = new SSLUtil() {
		
		@Override
		protected Log getLog() {
			return FwWebSocketSSLActivator.this.getLog0();
		}
	};
	SSLUtil getSSLUtil() {
		return sslUtil;
	}
	
}
