/*
 * Opens client TLS sockets for the websocket transport under the "wss" scheme. The static
 * initializer reads the timeout and hostname-verification settings from system properties. When
 * verification is on, it also looks up a HostnameVerifier class by reflection, and each factory
 * creates an instance of it with the activator's log. getSocket takes the lazily cached client
 * SSLContext, or the JVM default SSL socket factory when there is none, and connects. It lets the
 * activator's SSLUtil prepare the socket, then handshakes and checks the host name. Before
 * returning, it clears the read timeout.
 */
package com.zalnoren.mprm.net.impl.websocket.fw.ssl;

import com.zalnoren.mprm.net.impl.Log;
import com.zalnoren.mprm.net.impl.websocket.fw.FwWebSocketFactory;
import com.zalnoren.util.pool.ObjectPool;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.osgi.framework.BundleContext;

public class FwWebSocketSSLFactory extends FwWebSocketFactory {

	static final String SSL_TCP_PROTOCOL_SCHEME = "wss";
	
	/**
	 * Both timeouts are in milliseconds and default to 60000; a value of 0 or below disables them.
	 */
	private final static int SO_TIMEOUT = Integer.getInteger("mprm.wss.so_timeout", 60000);
	private final static int CONNECT_TIMEOUT = Integer.getInteger("mprm.tcp.connect_timeout", 60000);

	/**
	 * Any property value other than "false", in any case, keeps verification on.
	 */
	private final static boolean MAKE_HOSTNAME_VERIFICATION = !"false".equalsIgnoreCase(System.getProperty("mbs.wss.hostnameVerification", "true"));
	private static final Constructor HNV_CONSTR;
	static {
		Constructor hnvConstr = null;
		if (MAKE_HOSTNAME_VERIFICATION) {
			try {
				final Class hnvwc = Class.forName("com.zalnoren.mprm.net.impl.tcp.sslutil.HostnameVerifierImpl");
				hnvConstr = hnvwc.getConstructor(new Class[] { Log.class });
			} catch (final Exception e) { 
				// Throwing from a static initializer makes the class fail to load with
				// ExceptionInInitializerError.
				throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e.toString());
			}
		}
		
		HNV_CONSTR = hnvConstr;
	}
	private final HostnameVerifier hnv;

	private final FwWebSocketSSLActivator activator;
	private BundleContext bc;
	private SSLContext clientSSLCtx;
	
	public FwWebSocketSSLFactory(final int port, int defaultMtu, final int pingTimeout, 
			final int closeTimeout, final boolean tcpNoDelay, 
			final ObjectPool buffersPool, final BundleContext bc, final FwWebSocketSSLActivator activator) throws NoSuchAlgorithmException, KeyManagementException, IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException {
		super(port, defaultMtu, pingTimeout, closeTimeout, tcpNoDelay, buffersPool, activator.getLog0());
		this.bc = bc;
		this.activator = activator;
		// hnv stays null when verification is disabled, and getSocket then skips the host-name
		// check.
		hnv = HNV_CONSTR == null ? null : (HostnameVerifier) HNV_CONSTR.newInstance(new Object[] { activator.getLog0() });
	}

	protected String getProtocolScheme() {
		return SSL_TCP_PROTOCOL_SCHEME;
	}

	protected Socket getSocket(final String address, final int remotePort, final int localPort) 
								throws UnknownHostException, IOException {
		if (log.isDebugOn()) { 
			log.debug("getSocket: " + address + ":" + remotePort + 
					"/" + localPort +
					" (Host name verifier: " + hnv + ") ..."); 
		}
		
		final SSLContext sslCtx = getClientSSLContext();
		
		final SocketFactory socketFactory;
		final Socket socket;

		// A null context comes from a null bundle context, because getSSLCtx returns null for it.
		if (sslCtx == null) {
			socketFactory = SSLSocketFactory.getDefault();
		} else {
			socketFactory = sslCtx.getSocketFactory();
		}

		// With a connect timeout, the socket is created unconnected so that the timeout bounds
		// connect, and it is prepared before connecting. The other branch connects inside
		// createSocket, so it is prepared only afterwards.
		if (CONNECT_TIMEOUT > 0) {
			socket = socketFactory.createSocket();
			
			if (SO_TIMEOUT > 0) socket.setSoTimeout(SO_TIMEOUT);
			
			activator.getSSLUtil().prepareSocket((SSLSocket) socket);
			if (localPort > 0) socket.bind(new InetSocketAddress((String) null, localPort));
			socket.connect(new InetSocketAddress(address, remotePort), CONNECT_TIMEOUT);
		} else {
			if (localPort > 0)
				socket = socketFactory.createSocket(address, remotePort, null, localPort);
			else 
				socket = socketFactory.createSocket(address, remotePort);
			
			if (SO_TIMEOUT > 0) socket.setSoTimeout(SO_TIMEOUT);
			activator.getSSLUtil().prepareSocket((SSLSocket) socket);
		}

		// Handshaking here keeps it within SO_TIMEOUT. When SO_TIMEOUT is 0, SSLSocket.getSession
		// below starts the handshake if verification is on.
		if (SO_TIMEOUT > 0) ((SSLSocket) socket).startHandshake();
		
		if (hnv != null) {
			activator.getLog0().debug("Verify hostname.");

			final SSLSession session = ((SSLSocket) socket).getSession();
			// The check uses the address string the caller passed, which may be a host name or an
			// IP literal, against the peer's session.
			if (!hnv.verify(address, session)) {
				final String msg = "  -> Bad hostname!";
				try {
					activator.getLog0().error(msg, null);
				} catch (final Exception e) {
					// ignore - unlikely
				}
				throw new IOException("Bad hostname!");
			}
			activator.getLog0().debug("  -> Hostname verified.");
		}
		
		log.debug("  -> socket got");
		
		// Resetting to 0 gives an unlimited read timeout, so the 60000 ms limit only covers
		// connection setup, not later websocket reads.
		if (SO_TIMEOUT > 0) 
			((SSLSocket) socket).setSoTimeout(0);
		
		return socket;
	}
	
	private SSLContext getSSLCtx(final boolean client) 
			throws KeyManagementException, NoSuchAlgorithmException {
		if (bc == null)
			return null;
		
		return activator.getSSLUtil().getSSLCtx("wss", client, bc);
	}
	
	/**
	 * The context is created on first use and cached. A failure leaves the field null, so the next
	 * call tries again, and the exception is wrapped in an IOException.
	 */
	private synchronized SSLContext getClientSSLContext() throws IOException {
		if (clientSSLCtx == null) {
			try {
				clientSSLCtx = getSSLCtx(true);
			} catch (final Exception e) {
				throw new IOException(e.toString());
			}
		}
		return clientSSLCtx;
	}
}
