/*
 * Routes HTTP upgrade requests to ProtocolHandler services that an OSGi ServiceTracker feeds into
 * this customizer. The tracker callbacks keep a map from the lowercased http.upgrade.protocol
 * property to the service reference, and one lock is shared between those callbacks and request
 * lookups. processHttpUpgrade reads the upgrade header and finds the handler. upgrade then builds
 * servlet request and response wrappers and asks the HttpContext chosen by the handler's contextId
 * property to check security. It either hands the raw socket streams to the handler or answers
 * 403, and any Throwable during delegation answers 500 and closes the socket.
 */
package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.mbs.services.http.AppSession;
import com.zalnoren.mbs.services.http.ProtocolHandler;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpContext;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class HttpUpgrade implements
		ServiceTrackerCustomizer<ProtocolHandler, ServiceReference<ProtocolHandler>> {

	private final BundleContext bundleContext;
	/**
	 * Keyed by lowercased protocol name, so a later registration under the same name replaces the
	 * earlier entry.
	 */
	private final Map<String, ServiceReference<ProtocolHandler>> protocolHandlersSR;
	/**
	 * Guards every read and write of protocolHandlersSR, which tracker callbacks write and
	 * processHttpUpgrade reads.
	 */
	private final Object lock = new Object();
	private Log log;

	private final static String UPGRADE = "upgrade";
	/**
	 * Bare status lines followed by an empty header block, encoded with the platform default
	 * charset.
	 */
	private static final byte[] PU_403 = "HTTP/1.1 403 Upgrade Protocol Access Forbidden\r\n\r\n".getBytes();
	private static final byte[] PU_500 = "HTTP/1.1 500 Internal Server Error\r\n\r\n".getBytes();

	public HttpUpgrade(BundleContext bc, Log log) {
		protocolHandlersSR = new HashMap<String, ServiceReference<ProtocolHandler>>();
		this.bundleContext = bc;
		this.log = log;
	}

	public ServiceReference<ProtocolHandler> addingService(ServiceReference<ProtocolHandler> reference) {
		// Lowercasing the key below makes lookup case-insensitive, so "WebSocket" and "websocket"
		// share one entry.
		String protocolName = (String)reference.getProperty("http.upgrade.protocol");
		log.info(NLS.fmt("Adding ProtocolHandler {0} with registration property http.upgrade.protocol = {1}", reference, protocolName));
		synchronized(lock) {
			protocolHandlersSR.put(protocolName.toLowerCase(), reference);
		}
		// Returning the reference makes the tracker keep it and pass it back to removedService.
		return reference;
	}

	public void modifiedService(ServiceReference<ProtocolHandler> reference, ServiceReference<ProtocolHandler> serviceReference) {
	}

	public void removedService(ServiceReference<ProtocolHandler> reference, ServiceReference<ProtocolHandler> serviceReference) {
		String protocolName = (String)reference.getProperty("http.upgrade.protocol");
		log.info(NLS.fmt("Removing ProtocolHandler {0} with registration property http.upgrade.protocol = {1}", reference, protocolName));
		synchronized(lock) {
			// Removes by protocol name only while this handler is still the mapped one, so a
			// replacement stays registered.
			String key = protocolName.toLowerCase();
			if (reference.equals(protocolHandlersSR.get(key))) {
				protocolHandlersSR.remove(key);
			}
		}
	}

	/**
	 * Returns false when there is no upgrade header or no handler service, without writing
	 * anything. Otherwise it returns the handler's own result or true after an error response.
	 */
	public boolean processHttpUpgrade(Request request) throws IOException {
		// Log level 4 or above enables debug output; the check is done once per call.
		boolean debug = log != null && log.getLogLevel() >= 4;
		MessageHeaders headers = request.headers;
		String protocolName = (String)headers.get(UPGRADE);
		if (protocolName == null) {
			if (debug) {
				log.debug("Missing upgrade header so returning false", null);
			}
			return false;
		}
		if (debug) {
			log.debug(NLS.fmt("Trying to upgrade to the protocol {0}", protocolName), null);
		}
		ProtocolHandler protocolHandler = null;
		ServiceReference<ProtocolHandler> serviceReference;
		synchronized(lock) {
			// Lowercased to match the keys written in addingService.
			serviceReference = protocolHandlersSR.get(protocolName.toLowerCase());
		}
		if (serviceReference != null) {
			// May yield null if the service went away after the lookup; that case falls through to
			// the false return below.
			protocolHandler = bundleContext.getService(serviceReference);
		}
		if (protocolHandler == null) {
			if (debug) {
				log.debug(NLS.fmt("Protocol Upgrade: unable to find ProtocolHandler service for URI {0}",
								request.requestURI), null);
			}
			return false;
		}
		if (debug) {
			log.debug(NLS.fmt("Upgrading protocol with ProtocolHandler {0}", protocolHandler), null);
		}
		return upgrade(protocolName, request, protocolHandler, serviceReference);
	}

	private boolean upgrade(String protocolName, Request request, ProtocolHandler protocolHandler, ServiceReference<ProtocolHandler> serviceReference) throws IOException {
		boolean debug = log != null && log.getLogLevel() >= 4;
		Socket socket = request.socket;
		InputStream is = request.instr;
		// Buffered output must be flushed before the socket is closed, which
		// writeHttpErrorResponse does.
		OutputStream os = new BufferedOutputStream(socket.getOutputStream(), HttpConstants.RESP_BUFFER_SIZE);
		String uri = request.requestURIFull;
		if (debug) {
			log.debug(NLS.fmt("Upgrading protocol for URI {0}", uri), null);
		}
		Response response = Response.getInstance(os, request, true, ThreadProcess.responseTimeout);
		HttpServletRequestImpl req = HttpServletRequestImpl.getInstance(request, response);
		HttpServletResponseImpl resp = HttpServletResponseImpl.getInstance(req, response);
		// Security is checked before any upgraded protocol bytes are exchanged.
		HttpContext httpContext = getHttpContext(serviceReference);
		if(httpContext.handleSecurity(req, resp)) {
			if (debug) {
				log.debug("Protocol Upgrade: Security is turned on", null);
			}
			return delegateToProtocolHandler(request, protocolHandler, is, os, uri, (AppSession) req.getSession(), socket);
		}
		if (debug) {
			log.debug(NLS.fmt("Protocol Upgrade: Access to URI {0} denied!\"", uri), null);
		}
		// A denied upgrade still counts as handled: the 403 is written, the socket closed and true
		// returned.
		return writeHttpErrorResponse(os, socket, PU_403);
	}

	/**
	 * Matches the contextId property against the service.pid of each tracked HttpContext, and the
	 * first match wins. For example, contextId "app1" selects the context registered with
	 * service.pid "app1". Falls back to a DefaultHttpContext for the handler's bundle when the
	 * property is not a String, the tracker is null or nothing matches.
	 */
	private final HttpContext getHttpContext(ServiceReference<?> webSocket) {
		Object prop = webSocket.getProperty("contextId");
		if (prop instanceof String) {
			ServiceTracker<HttpContext, HttpContext> tracker = HttpActivator.httpContextTracker;
			if (null != tracker) {
				ServiceReference<HttpContext> refs[] = tracker.getServiceReferences();
				for (int i = 0; refs != null && i < refs.length; i++) {
					if (prop.equals(refs[i].getProperty("service.pid")))
						return tracker.getService(refs[i]);
				}
			}
		}
		return new DefaultHttpContext(webSocket.getBundle());
	}

	private boolean delegateToProtocolHandler(Request request, ProtocolHandler protocolHandler, InputStream is,
			OutputStream os, String uri, AppSession session, Socket socket) throws IOException {
		try {
			// Copied so the entries added below do not change request.headers.
			Map<String,Object> headers = new HashMap<String,Object>(request.headers);
			if (socket == null) {
				// With no socket the client address is reported as "localhost".
				headers.put("mbs.http.client.address", "localhost");
			} else {
				SocketAddress address = socket.getRemoteSocketAddress();
				if (address != null) {
					headers.put("mbs.http.client.address", address.toString());
				}

				if (request.isSecure) {
					// Only secure requests get the SSL session entry, and only when one is found.
					Object sslSession = SSLUtil.getSSLSession(socket);
					if (sslSession != null) {
						headers.put("mbs.http.ssl.session", sslSession);
					}
				}
			}
			return protocolHandler.handleUpgrade(session, uri, (Map) headers, is, os);
		} catch (Throwable e) {
			return writeHttpErrorResponse(os, socket, PU_500);
		}
	}

	/**
	 * Writes the status bytes, flushes the buffer and closes the socket; it always returns true.
	 */
	private boolean writeHttpErrorResponse(OutputStream os, Socket socket, byte[] bytes) throws IOException {
		os.write(bytes);
		os.flush();
		socket.close();
		return true;
	}
}
