/*
 * Builds SSLContext instances and applies protocol, cipher-suite and client-authentication
 * settings to sockets, all driven by system properties. The protocol, cipher-suite and client-auth
 * properties are read into fields once, when an instance is created, so later changes to them need
 * a new instance. getSSLCtx picks its key and trust handling per transport and per client or
 * server role. It uses either the JVM default context, stores loaded from the javax.net.ssl.*
 * properties, or proxies that forward to OSGi services. prepareSocket and prepareServerSocket then
 * configure sockets, and subclasses supply the Log.
 */
package com.zalnoren.mprm.net.impl.tcp.sslutil;

import com.zalnoren.mprm.net.impl.Log;

import java.io.FileInputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.osgi.framework.BundleContext;

public abstract class SSLUtil {
	/**
	 * Comma-separated list, for example "TLSv1.2, TLSv1.3". It is null when the property is unset
	 * or holds only blanks, which leaves the socket's own defaults in place.
	 */
	private final String[] protocols = toStringArray(System
			.getProperty("mprm.ssltcp.protocols"));
	private final String[] cipherSuites = toStringArray(System
			.getProperty("mprm.ssltcp.cipherSuites"));
	/**
	 * Boolean.getBoolean is true only when the property equals "true", ignoring case; an unset
	 * property gives false.
	 */
	private final boolean needClientAuth = Boolean
			.getBoolean("mprm.ssltcp.needClientAuth");

	/**
	 * Returns an SSLContext.
	 * Checks the mbs.&lt;transport&gt;.(client|server).useDefault* properties. If both the
	 * default key manager and the default trust manager are requested, returns the default
	 * context. In other cases creates a new (proxied) SSLContext.
	 * 
	 * @param transport The name of the transport, used in the property names.
	 * @param client Flag is it a client or server that is instantiating the context.
	 * @param bc a bundle context used to track dynamically configurable key and trust managers
	 * @return an SSLContext.
	 */
	public SSLContext getSSLCtx(String transport, boolean client, BundleContext bc) throws KeyManagementException, NoSuchAlgorithmException {
		getLog().debug("getSSLCtx ...");

		// With transport "ssltcp" and client true, this reads
		// mbs.ssltcp.client.useDefaultKeyManager; the context is only taken whole from the JVM
		// when both flags are true.
		boolean defaulKeyManager = Boolean.getBoolean("mbs." + transport + "." +  (client ? "client" : "server") + ".useDefaultKeyManager");
		boolean defaultTrustManager = Boolean.getBoolean("mbs." + transport + "." + (client ? "client" : "server") + ".useDefaultTrustManager");

		if (defaulKeyManager && defaultTrustManager) {
			getLog().debug("-> using default (JVM) SSL context");
			return SSLContext.getDefault();
		} else {
			// The protocol name defaults to "SSL"; an unknown name throws NoSuchAlgorithmException
			// to the caller.
			SSLContext sslCon = SSLContext.getInstance(System.getProperty("mprm.ssltcp.protocol", "SSL"));

			// The proxies put this string into their service filters, so services must be
			// registered under exactly "mPRM TLS Client" or "mPRM TLS Server".
			String domain = "mPRM TLS " + (client ? "Client" : "Server");
			
			KeyManager[] km;
			if (defaulKeyManager) {
				getLog().debug("  -> using default (JVM) key manager");
				KeyManager[] kms = null;
				// Any failure here leaves kms null instead of failing the whole context, for
				// example an unset keyStore property (null path) or an unset keyStorePassword
				// (null password).
				try {
					String provider = System.getProperty("javax.net.ssl.keyStoreProvider");
					KeyStore ks = provider == null ? 
							KeyStore.getInstance(System.getProperty("javax.net.ssl.keyStoreType", "jks")) :
							KeyStore.getInstance(System.getProperty("javax.net.ssl.keyStoreType", "jks"), provider);
					FileInputStream is = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"));
					try {
						// The same password both unlocks the store and, at kmf.init below,
						// recovers the keys in it.
						ks.load(is, System.getProperty("javax.net.ssl.keyStorePassword").toCharArray());
					} finally {
						is.close();
					}
					KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
					kmf.init(ks, System.getProperty("javax.net.ssl.keyStorePassword").toCharArray());
					kms = kmf.getKeyManagers();
				} catch (java.lang.Exception e) {
					getLog().error("Failed to get set with javax.net.ssl.* keystore. Fallback to null!", e);
				}
				km = kms;
			} else {
				getLog().debug("  -> using proxy key manager");
				km = new KeyManager[] { new X509KeyManagerProxy(domain, getLog(), bc) }; 
			}
			
			TrustManager[] tm;
			if (defaultTrustManager) {
				getLog().debug("  -> using default (JVM) trust manager");
				TrustManager[] tms = null;
				try {
					String provider = System.getProperty("javax.net.ssl.trustStoreProvider");
					KeyStore ks = provider == null ? 
							KeyStore.getInstance(System.getProperty("javax.net.ssl.trustStoreType", "jks")) :
							KeyStore.getInstance(System.getProperty("javax.net.ssl.trustStoreType", "jks"), provider);
					FileInputStream is = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"));
					try {
						ks.load(is, System.getProperty("javax.net.ssl.trustStorePassword").toCharArray());
					} finally {
						is.close();
					}
					TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
					// Trust stores need no key password, so only the loaded store is passed.
					tmf.init(ks);
					tms = tmf.getTrustManagers();
				} catch (java.lang.Exception e) {
					getLog().error("Failed to get set with javax.net.ssl.* turststore. Fallback to null!", e);
				}
				tm = tms;
			} else {
				getLog().debug("  -> using proxy trust manager");
				tm = new TrustManager[] { new X509TrustManagerProxy(domain, getLog(), bc) };
			}
			// A null manager array, left by a failed store load above, makes init fall back to the
			// installed providers' default managers. The null SecureRandom likewise selects the
			// default source.
			sslCon.init(km, tm, null);

			return sslCon;
		}
	}

	/**
	 * Prepares the socket.
	 * 
	 * @param sslSocket
	 *            the <code>SSLSocket</code> to be prepared.
	 */
	public void prepareSocket(SSLSocket sslSocket) {
		getLog().debug("prepareSocket ...");

		if (protocols != null) {
			try {
				// Errors while building the debug text are swallowed, so the setter below always
				// runs.
				if (getLog().isDebugOn()) {
					getLog().debug("Set socket protocols (" + sslSocket + "): " + Arrays.asList(protocols));
				}
			} catch (java.lang.Exception e) { /* ignore */
			}
			// setEnabledProtocols rejects names the socket does not support with
			// IllegalArgumentException, which is not caught here.
			sslSocket.setEnabledProtocols(protocols);
		}
		if (cipherSuites != null) {
			try {
				if (getLog().isDebugOn()) {
					getLog().debug("Set socket cipherSuites (" + sslSocket + "): " + Arrays.asList(cipherSuites));
				}
			} catch (java.lang.Exception e) { /* ignore */
			}
			sslSocket.setEnabledCipherSuites(cipherSuites);
		}

		// Only sockets in server mode get the client-auth flag, and it is set either way, so a
		// false property also clears any earlier request.
		if (!sslSocket.getUseClientMode()) {
			try {
				if (getLog().isDebugOn()) {
					getLog().debug("Set socket needClientAuth to true (" + sslSocket + ")");
				}
			} catch (java.lang.Exception e) { /* ignore */
			}
			sslSocket.setNeedClientAuth(needClientAuth);
		}
	}

	/**
	 * Prepares the server socket.
	 * 
	 * @param sslServerSocket
	 *            the <code>SSLServerSocket</code> to be prepared.
	 */
	public void prepareServerSocket(SSLServerSocket sslServerSocket) {
		getLog().debug("prepareServerSocket ...");

		if (protocols != null) {
			try {
				if (getLog().isDebugOn()) {
					getLog().debug("Set server socket protocols (" + sslServerSocket	+ "): " + Arrays.asList(protocols));
				}
			} catch (java.lang.Exception e) { /* ignore */
			}
			sslServerSocket.setEnabledProtocols(protocols);
		}
		if (cipherSuites != null) {
			try {
				if (getLog().isDebugOn()) {
					getLog().debug("Set server socket cipherSuites (" + sslServerSocket + "): " + Arrays.asList(cipherSuites));
				}
			} catch (java.lang.Exception e) { /* ignore */
			}
			sslServerSocket.setEnabledCipherSuites(cipherSuites);
		}

		// Unlike prepareSocket, a false flag leaves the server socket's existing client-auth
		// setting untouched.
		if (!sslServerSocket.getUseClientMode() && needClientAuth) {
			try {
				if (getLog().isDebugOn()) {
					getLog().debug("Set server socket needClientAuth to true (" + sslServerSocket + ")");
				}
			} catch (java.lang.Exception e) { /* ignore */
			}
			sslServerSocket.setNeedClientAuth(true);
		}
	}

	protected abstract Log getLog();

	/**
	 * Splits on commas, trims each token and drops empty ones: " a,,b " gives {"a","b"}, and ","
	 * gives null.
	 */
	private static final String[] toStringArray(String str) {
		if (str == null) {
			return null;
		}
		List list = new ArrayList();
		StringTokenizer stringTok = new StringTokenizer(str, ",");
		while (stringTok.hasMoreTokens()) {
			String element = stringTok.nextToken().trim();
			if (element.length() != 0) {
				list.add(element);
			}
		}
		return list.isEmpty() ? null : (String[]) list
				.toArray(new String[list.size()]);
	}

}
