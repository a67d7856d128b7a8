/*
 * Opens URL connections for a device and authenticates them in one of two modes, chosen by whether
 * a non-empty alias was supplied. In HTTP mode, afterConnect turns a 401 challenge into a handler
 * stored under the URL path, and beforeConnect applies that handler's headers with the stored
 * username and password on later connections to the same path. In TLS mode both hooks do nothing,
 * and verifyTLSAuthentication loads the configured key store, checks the alias and re-initializes
 * the shared SSLContext with a client key manager. If that verification fails, the context falls
 * back to trust-only.
 */
package com.zalnoren.mbs.impl.services.onvif;

import com.zalnoren.mbs.impl.services.rmt.tr069.common.auth.http.client.HttpAuthenticatorImpl;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

public class HttpAuthenticator {
	private static final String TLS_VERSION = "TLS";
	private String username;
	private String password;
	/**
	 * Keyed by URL path alone, without host or query, so every request to the same path shares one
	 * handler; a new 401 on that path replaces the entry.
	 */
	private Map<String, HttpAuthenticatorImpl> authImplMap = new HashMap<String, HttpAuthenticatorImpl>();
	protected OnvifDeviceImpl device;
	private SSLContext sslContext;

	private String alias;
	private OnvifTLSConfiguration tlsConfig;
	private KeyManagerFactory keyManagerFactory;
	private KeyStore keyStore;
	/**
	 * Read and written only through the synchronized accessors below.
	 */
	private boolean tlsAuthVerified;
	
	private X509KeyManager origKeyManager;
	private X509KeyManagerWrapper keyManagerWrapper;
	private X509TrustManagerWrapper trustManagerWrapper;
	

	public HttpAuthenticator(String username, String password, OnvifDeviceImpl device) {
		this.username = username;
		this.password = password;
		this.device = device;
		// The trust manager must exist before initializeSSLContext, because the context is
		// initialized with trustManagerWrapper.
		setTrustManager();
		initializeSSLContext();
	}
	
	/**
	 * TLS client-certificate mode. The key manager factory and key store created here are defaults
	 * that verifyTLSAuthentication replaces with the configured types.
	 */
	public HttpAuthenticator(OnvifDeviceImpl device, String alias, OnvifTLSConfiguration tlsConfig) {
		this.device = device;
		this.alias = alias;
		this.tlsConfig = tlsConfig;
		setTrustManager();
		initializeSSLContext();
		initializeKeyManagerFactoryAndStore();
	}
	
	public URLConnection openConnection(String url) throws IOException {
		// Every connection gets the same sslContext object, so which keys it presents depends on
		// whether verifyTLSAuthentication has succeeded.
		return new HttpURLConnectionWrapper(new URL(url), this, sslContext, trustManagerWrapper, device);
	}

	private void initializeSSLContext() {
		try {
			sslContext = SSLContext.getInstance(TLS_VERSION);
			// No key managers are given, so no client certificate is offered until TLS
			// verification succeeds. Errors are only logged, so construction still completes.
			sslContext.init(null, new TrustManager[] { trustManagerWrapper }, new SecureRandom());
		} catch (NoSuchAlgorithmException | KeyManagementException e) {
			Log.error(getLogHeader() + "Cannot get SSLContext instance by giving TLS version: " + TLS_VERSION, e);
		}
	}
	
	private void initializeKeyManagerFactoryAndStore() {
		try { 
			keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		} catch (NoSuchAlgorithmException | KeyStoreException e) {
			Log.error(getLogHeader() + "Cannot initialize defaults for KeyManagerFactory/KeyStore.", e);
		}
	}
	/**
	 * HTTP mode only. Example: after a 401 on /onvif/device_service, a later connection to that
	 * path finds the stored handler and, when its requested authentication is nonzero, gets
	 * authentication headers. A path with no stored handler passes through unchanged.
	 */
	public void beforeConnect(HttpURLConnection conn) throws IOException {
		if (!isTLSAuth()) {
			String uri = conn.getURL().getPath();
			HttpAuthenticatorImpl authImpl = authImplMap.get(uri);
			Log.debug("HttpAuthenticator check for uri path: " + uri + " = " + authImpl);
			if (authImpl == null) {
				return;
			}
			
			if (authImpl.getRequestedAuthentication() != 0) {
				try {
					Log.debug("Apply Authentication headers to connection " + conn.hashCode() + " for uri path: " + uri);
					authImpl.authenticate(conn, this.username, this.password, null);
				} catch (NoSuchAlgorithmException e) {
					// Turns the digest-algorithm failure into an IOException, the only checked
					// type this method declares.
					throw new IOException("NoSuchAlgorithm" + " " + e.getMessage(), e);
				}
			}
		}
	}
	
	public void afterConnect(HttpURLConnection conn) throws IOException {
		if(!isTLSAuth()) {
			String uri = conn.getURL().getPath();
			Log.debug("check if authentication request is received on connection " + conn.hashCode() + " for uri path: "
					+ uri);
	
			// getResponseCode makes the connection send the request if it has not done so yet.
			if (conn.getResponseCode() == 401) {
				HttpAuthenticatorImpl authImpl = new HttpAuthenticatorImpl(3);
				Log.debug("!! Authentication required for uri path: " + uri + " - WWW-Authenticate="
						+ conn.getHeaderField("WWW-Authenticate"));
				Log.debug("HttpAuthenticator created for uri path: " + uri + " = " + authImpl);
				// Parses the challenge into the new handler before it is stored, so beforeConnect
				// only ever sees handlers that have been through checkWWWAuthentiate.
				authImpl.checkWWWAuthentiate(conn, null);
				this.authImplMap.put(uri, authImpl);
			}
		}
	}
	
	/**
	 * The order matters: the factory and store are created from the configured types, the store is
	 * loaded and its alias checked, and the factory is initialized with the same passphrase. Only
	 * then does its key manager exist to be wrapped for the alias and installed into sslContext.
	 * Configuration and load problems leave as IOException, while security exceptions are logged
	 * and clear the flag.
	 */
	void verifyTLSAuthentication()throws IOException {
		try {
			validateConfigurationSetup();		
			Log.debug("verifying TLS Authentication with props: " + tlsConfig);
			char [] passphrase = tlsConfig.getKeyStorePass().toCharArray();
			initKeyManagerFactory(tlsConfig.getKeyManagerType());
			initKeyStore(tlsConfig.getKeyStoreType());
			loadKeyStore(passphrase);
			keyManagerFactory.init(keyStore, passphrase);
			initOrigKeyManager();
			initKeyManager(alias);
			initSSLContextForTLSAuth();
			setTLSAuthVerified(true);
		} catch (NoSuchAlgorithmException | KeyStoreException | UnrecoverableKeyException | KeyManagementException e) {
			Log.error("Unable to verify TLS Authentication.", e);
			setTLSAuthVerified(false);
		} finally {
			// Runs after either kind of failure, including a propagating IOException, and restores
			// the trust-only context whenever the flag is false.
			if (!isTlsAuthVerified()) {
				Log.debug("Re-initializing the SSLContext for TLS Auth without KeyManager.");
				try {
					sslContext.init(null, new TrustManager[]{trustManagerWrapper}, new SecureRandom());
				} catch (KeyManagementException e) {
					Log.error("Unable to initialize the SSLContext for TLS Auth without KeyManager", e);
				}
			}	
		}
	}

	
	private void initSSLContextForTLSAuth() throws KeyManagementException {
		sslContext.init(new X509KeyManager[]{keyManagerWrapper}, new TrustManager[]{trustManagerWrapper}, new SecureRandom());
	}

	private void initKeyManager(String alias) {
		keyManagerWrapper = new X509KeyManagerWrapper(keyStore, origKeyManager, alias);
	}

	private void initOrigKeyManager() {
		// Only the first key manager the factory returns is used.
		origKeyManager = (X509KeyManager) keyManagerFactory.getKeyManagers()[0];
	}

	private void initKeyStore(String keystoreType) throws KeyStoreException {
		// A null or empty configured type falls back to the platform default store type.
		if (keystoreType == null || keystoreType.isEmpty()) {
			keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			Log.debug("[ONVIF TLS] Using default keyStore type: " + keystoreType);
		} else {
			keyStore = KeyStore.getInstance(keystoreType);
			Log.debug("[ONVIF TLS] Using keyStore type: " + keystoreType);
		}		
	}

	private void initKeyManagerFactory(String keyManagerType) throws NoSuchAlgorithmException {
		// A null or empty configured type falls back to the platform default algorithm.
		if (keyManagerType == null || keyManagerType.isEmpty()) {
			keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			Log.debug("[ONVIF TLS] Using default Key Manager Factory Type: " + keyManagerFactory.getAlgorithm());
		} else {
			keyManagerFactory = KeyManagerFactory.getInstance(keyManagerType);
			Log.debug("[ONVIF TLS] Key Manager Factory type will be used: " + keyManagerFactory.getAlgorithm());
		}	
	}

	private void loadKeyStore(char[] passphrase) throws IOException{
		try {
			keyStore.load(getKeyStorePath(), passphrase);
			if (!isAliasValid(keyStore, alias)) {
				throw new IOException("Invalid alias provided.");
			}			
		} catch (Exception e) {
			setTLSAuthVerified(false);
			throw new IOException(e);
		}
	}

	/**
	 * Both path and passphrase must be non-empty, so the key store is always loaded from a file.
	 */
	private void validateConfigurationSetup() throws IOException {
		if (tlsConfig.getKeyStorePath() == null || tlsConfig.getKeyStorePath().isEmpty()) {
			throw new IOException("Key Store Path in ONVIF TLS Configuration is not set.", null);
		}
		if (tlsConfig.getKeyStorePass() == null || tlsConfig.getKeyStorePass().isEmpty()) {
			throw new IOException("Key Store Pass in ONVIF TLS Configuration is not set.", null);
		}	
	}

	/**
	 * Returns an open file stream for the configured path, or null when the path is empty.
	 */
	private InputStream getKeyStorePath() throws FileNotFoundException {
		if (tlsConfig.getKeyStorePath() == null || tlsConfig.getKeyStorePath().isEmpty()) {
			return null;
		} else {
			return new FileInputStream(tlsConfig.getKeyStorePath());
		}
	}

	/**
	 * Compares each stored alias with exact, case-sensitive equality. An empty store or a null
	 * alias yields false.
	 */
	private boolean isAliasValid(KeyStore keyStore, String alias) throws KeyStoreException {
		Log.debug("Validating the provided alias for TLS authentication...");
		Enumeration <String> aliases = keyStore.aliases();
		String keyAlias = "";

		while (aliases.hasMoreElements()) {
			keyAlias = aliases.nextElement();
			if (keyAlias.equals(alias)) {
				Log.debug("The provided alias is valid.");
				return true;
			}
		}
		Log.debug("Unable to find a valid match for the provided alias: " + alias);
		return false;
	}
	
	boolean isTLSAuth() {
		// The username/password constructor never sets alias, so such instances always use HTTP
		// mode.
		return alias != null && !alias.isEmpty();
	}
		
	synchronized void setTLSAuthVerified(boolean tlsAuthVerified) {
		this.tlsAuthVerified = tlsAuthVerified;
	}
	
	synchronized boolean isTlsAuthVerified() {
		return tlsAuthVerified;
	}

	private void setTrustManager() {
		// Either the trust manager supplied through Activator or a TrustManagerImpl, always behind
		// the same wrapper type.
		trustManagerWrapper = new X509TrustManagerWrapper(Activator.useProvidedTrustManager ? 
				Activator.getProvidedTrustManager() : new TrustManagerImpl());
	}
	
	/**
	 * <p>
	 * Obtains the set trust manager.
	 * </p>
	 */
	X509TrustManager getTrustManagerWrapper() {
		return trustManagerWrapper;
	}
	private String getLogHeader() {
		return "[ONVIF Core][HttpAuthenticator][" + device.optID() + "] ";
	}
}
