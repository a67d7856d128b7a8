/*
 * Creates one started dispatcher servlet per HTTP runtime and keeps every servlet it created in a
 * synchronized set. close stops all that remain, and releaseDispatcherServlet stops one.
 */
package com.zalnoren.mbs.impl.websockets.javax;

import com.zalnoren.mbs.services.websocket.servlet.WebsocketDispatcherServlet;
import com.zalnoren.mbs.services.websocket.servlet.WebsocketDispatcherServletFactory;

import java.util.Dictionary;
import java.util.HashSet;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebsocketDispatcherServletFactoryImpl implements WebsocketDispatcherServletFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(WebsocketDispatcherServletFactoryImpl.class);
	
	private final BundleContext bc;
	private final Set<WebSocketDispatcherServletImpl> servlets = new HashSet<WebSocketDispatcherServletImpl>();

	public WebsocketDispatcherServletFactoryImpl(BundleContext bc) {
		super();
		this.bc = bc;
	}

	/**
	 * The set is copied under the lock and the servlets are stopped after it is released, so stop
	 * does not run while the lock is held.
	 */
	public void close() {
		// release all managed servlets
		WebSocketDispatcherServletImpl[] all = null;
		synchronized (servlets) {
			all = servlets.toArray(new WebSocketDispatcherServletImpl[servlets.size()]); 
		}
		for (WebSocketDispatcherServletImpl servlet : all) {
			servlet.stop();
		}
		servlets.clear();
	}

	@Override
	public WebsocketDispatcherServlet createDispatcherServletForHttpRuntime(Dictionary<String, Object> httpRuntimeServiceProperties) throws Exception {
		// The servlet is added to the set before start, so close can reach it even if start
		// throws.
		WebSocketDispatcherServletImpl servlet = new WebSocketDispatcherServletImpl(bc, httpRuntimeServiceProperties);
		synchronized (servlets) {
			servlets.add(servlet);
		}
		servlet.start();
		return servlet;
	}

	@Override
	public void releaseDispatcherServlet(WebsocketDispatcherServlet servlet) {
		// The argument must be a WebSocketDispatcherServletImpl, or the cast below throws
		// ClassCastException after the set entry is already removed.
		synchronized (servlets) {
			servlets.remove(servlet);
		}
		((WebSocketDispatcherServletImpl)servlet).stop();
	}
}
