/*
 * Wraps a JDK HttpURLConnection opened for a device URL so that an HttpAuthenticator is called
 * once before and once after the first connect. On HTTPS, every step that can start the handshake
 * registers the device on X509TrustManagerWrapper and then runs the device's trust check. The
 * constructor opens the inner connection at once, and most getters and setters delegate to it.
 * Request headers are written both to the wrapper and to the inner connection. The first-call
 * flags and the connected flag are per-instance state shared by connect, getOutputStream and the
 * response methods.
 */
package com.zalnoren.mbs.impl.services.onvif;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketPermission;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

/**
 * Wrapper object to wrap {@link HttpURLConnection}.
 * It's required to implement special behavior on digest authentication.
 * Add logging of some intermediate methods.
 * 
 */
public class HttpURLConnectionWrapper extends HttpURLConnection {

    private final HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };
    private SSLContext sslContext;
    private X509TrustManagerWrapper trustManager;

    private OnvifTLSConfiguration tlsConfiguration;
    
	private URL originUrl;
    private HttpURLConnection origin;
    private HttpAuthenticator httpAuth;
    /**
     * Set by whichever of connect or getOutputStream runs first, so beforeConnect is invoked at
     * most once per wrapper.
     */
    boolean firstBeforeConnect;
    /**
     * Guards afterConnect so it runs at most once, on the first connect attempt.
     */
    boolean firstAfterConnect;
    /**
     * True only when newOriginConnection took the HTTPS branch; every trust-manager registration
     * and trust check depends on it.
     */
    boolean https;
    
	private OnvifDeviceImpl device;
	
	// Constructor
    
    protected HttpURLConnectionWrapper(URL originURL, HttpAuthenticator httpAuth, 
    		SSLContext sslContext, X509TrustManagerWrapper trustManager, OnvifDeviceImpl device) throws IOException {
        super(originURL);
        this.originUrl = originURL;
        this.httpAuth = httpAuth;
        this.sslContext = sslContext;
        this.trustManager = trustManager;
        this.device = device;
        // Must come after the field assignments, because newOriginConnection reads httpAuth,
        // sslContext and device.
        this.origin = newOriginConnection();
    }
    
    private HttpURLConnection newOriginConnection() throws IOException {
        URL url = this.originUrl;
        HttpURLConnection http = (HttpURLConnection)url.openConnection();
        // The HTTPS setup applies only if the opened connection is HTTPS and the property
        // "mbs.onvif.https.default" is true, which is its default. Otherwise https stays false,
        // and no TLS settings or trust checks are applied.
        if (http instanceof HttpsURLConnection && Boolean.parseBoolean(Activator.security.getProperty("mbs.onvif.https.default", "true"))) {
            https = true;
            HttpsURLConnection httpsConn = (HttpsURLConnection) http;
          
            // Configure mutual TLS auth if needed and init the SSLContext to be used in connection if not yet.
            if (httpAuth.isTLSAuth() && !httpAuth.isTlsAuthVerified()) {
            	httpAuth.verifyTLSAuthentication();
            }
            
            httpsConn.setHostnameVerifier(hostnameVerifier);
            // The socket factory from sslContext is wrapped together with the device, so sockets
            // for this connection are created through SSLSocketFactoryWrapper.
            httpsConn.setSSLSocketFactory(new SSLSocketFactoryWrapper(sslContext.getSocketFactory(), device));
        }
        // 120 * 1000 ms gives 120 seconds for both the connect and read timeouts; callers can
        // change them later through the delegating setters.
        http.setConnectTimeout(120 * 1000);
        http.setReadTimeout(120 * 1000);
        return http;
    }
    
    // Override
    
    @Override
	public void disconnect() {
    	Log.debug("HTTP Connection Wrapper: disconnect wrapper:" + hashCode() + ", origin HttpConnection: " + origin.hashCode());
		// Clearing connected lets a later connect call origin.connect again. The first-call flags
		// are not reset, so the authenticator hooks do not run a second time.
		connected = false;
		origin.disconnect();
	}
    
    @Override
	public boolean usingProxy() {
		return origin.usingProxy();
	}
	
	@Override
	public void connect() throws IOException {
		// Makes connect idempotent, so getResponseCode, getResponseMessage and getInputStream can
		// each call it freely.
		if (connected) {
			return;
		}
		
		// only the first triggers the beforeConnect  
		if (!firstBeforeConnect) {
			firstBeforeConnect = true;
			Log.debug("!!! HTTP Connection Wrapper beforeConnect for wrapper: " + hashCode() + " origin: " + origin.hashCode());
			httpAuth.beforeConnect(this);
		}
		
		try {
			if (isHttps()) {
				// The device stays registered only for the duration of origin.connect;
				// removeDevice in the inner finally clears it whether the connect succeeds or
				// fails.
				X509TrustManagerWrapper.setDevice(httpAuth.device);
			}
			try {
				Log.debug("HTTP Connection Wrapper: connecting wrapper:" + hashCode() + ", origin HttpConnection: " + origin.hashCode());
				origin.connect();
			} catch (RuntimeException e) {
				Log.logErrorWithContext("HTTP Connection Wrapper: RuntimeException in connect " + hashCode() + ", origin HttpConnection: " + origin.hashCode(), e);
				throw e;
			} catch (IOException e) {
				Log.logErrorWithContext("HTTP Connection Wrapper: IOException in connect " + hashCode() + ", origin HttpConnection: " + origin.hashCode(), e);
				throw e;
			} finally {
				if (isHttps()) {
					try {
						// Runs even when origin.connect threw. The nested try/finally still
						// removes the device if checkTrusted itself throws.
						httpAuth.device.checkTrusted(this); 
					} finally {
						X509TrustManagerWrapper.removeDevice();
					}
				}
			}
			// Reached only when both origin.connect and the trust check completed without
			// throwing.
			connected = true;
		} finally {
	        // Sits in the outer finally, so afterConnect is called on the first attempt even when
	        // that attempt failed, and never on later attempts.
	        if (!firstAfterConnect) {
	        	Log.debug("HTTP Connection Wrapper: connected " + hashCode() + ", origin: " + origin.hashCode());
	        	firstAfterConnect = true;
	        	httpAuth.afterConnect(this);
	        	Log.debug("HTTP Connection Wrapper: afterConnect " + hashCode() + ", origin: " + origin.hashCode());
	        }
		}
	}
    
	@Override
	public int getResponseCode() throws IOException {
		Log.debug("HTTP Connection Wrapper: getResponseCode from wrapper: " + hashCode());
		// Keeps the device registered around both connect and the status-line read, and runs the
		// trust check afterwards even if either step throws.
		if (isHttps()) {
			X509TrustManagerWrapper.setDevice(httpAuth.device);
		}
		try {
			connect();
			int code = origin.getResponseCode();
			Log.debug("HTTP Connection Wrapper: ResponseCode = " + code + " for wrapper: " + hashCode());
			return code;
		} finally {
			if (isHttps()) {
				try {
					httpAuth.device.checkTrusted(this); 
				} finally {
					X509TrustManagerWrapper.removeDevice();
				}
			}
		}
	}
	
	@Override
	public String getResponseMessage() throws IOException {
		// Same register, connect, read, then check pattern as getResponseCode.
		if (isHttps()) {
			X509TrustManagerWrapper.setDevice(httpAuth.device);
		}
		try {
			connect();
			return origin.getResponseMessage();
		} finally {
			if (isHttps()) {
				try {
					httpAuth.device.checkTrusted(this); 
				} finally {
					X509TrustManagerWrapper.removeDevice();
				}
			}
		}
	}

	@Override
    public OutputStream getOutputStream() throws IOException {
		Log.debug("HTTP Connection Wrapper: getOutputStream " +  hashCode());
		if (isHttps()) {
			X509TrustManagerWrapper.setDevice(httpAuth.device);
		}
		try {
			// only the first triggers the beforeConnect  
			if (!firstBeforeConnect) {
				firstBeforeConnect = true;
				Log.debug("!!! HTTP Connection Wrapper beforeConnect for wrapper: " + hashCode() + " origin: " + origin.hashCode());
				httpAuth.beforeConnect(this);
			}

			return processPrivilegedAction();
		} finally {
			if (isHttps()) {
				try {
					httpAuth.device.checkTrusted(this); 
				} finally {
					X509TrustManagerWrapper.removeDevice();
				}
			}
		}
	}

	private OutputStream processPrivilegedAction() throws IOException {
		OutputStream outputStream = null;
		// PrivilegedAction.run cannot throw a checked exception, so an IOException is carried out
		// in this one-element array and rethrown after doPrivileged returns.
		final IOException[] failure = new IOException[1];
		try {
			// A null context combined with SocketPermission("*", "connect,resolve") limits the
			// privilege raised here to socket connect and resolve.
			outputStream = AccessController.doPrivileged(new PrivilegedAction<OutputStream>() {
				@Override
				public OutputStream run() {
					try {
						return origin.getOutputStream();
					} catch (IOException e) {
						Log.logErrorWithContext("Unable to process the request. Reason: " + e.getMessage(), e);
						failure[0] = e;
						return null;
					}
				}
			}, null 				
			, new SocketPermission("*", "connect,resolve")
			);
			if (failure[0] != null) {
				throw failure[0];
			}
			return outputStream;
		} catch (SecurityException se) {
			// A SecurityException from the access check reaches callers as an IOException,
			// matching the declared contract.
			throw new IOException(se);
		}
	}
	
	@Override
	public InputStream getInputStream() throws IOException {
		// Connecting through the wrapper first ensures the hooks and the trust check run before
		// the body is read.
		connect();
		return origin.getInputStream();
	}	
		
	@Override
	public InputStream getErrorStream() {
		// Unlike the response methods, this neither connects nor runs a trust check.
		return origin.getErrorStream();
	}

	@Override
	public boolean getDoOutput() {
		return origin.getDoOutput();
	}

	@Override
	public void setDoOutput(boolean dooutput) {
		origin.setDoOutput(dooutput);
	}

	@Override
	public boolean getDoInput() {
		return origin.getDoInput();
	}

	@Override
	public void setDoInput(boolean doinput) {
		origin.setDoInput(doinput);
	}

	@Override
    public void setFixedLengthStreamingMode (long contentLength) {
		Log.debug("!!! HTTP Connection Wrapper setFixedLengthStreamingModeMethod " + method + " for wrapper: " + hashCode() + " origin: " +  origin.hashCode());
		origin.setFixedLengthStreamingMode(contentLength);
	}
	
	@Override
    public void setRequestMethod(String method) throws ProtocolException {
		Log.debug("!!! HTTP Connection Wrapper setRequestMethod " + method + " for wrapper: " + hashCode() + " origin: " +  origin.hashCode());
		origin.setRequestMethod(method);
	}
	
	@Override
	public String getRequestMethod() {
		return origin.getRequestMethod();
	}
	
	@Override
	public Map<String, List<String>> getRequestProperties() {
		// Returns the inner connection's headers, which include anything the inner connection
		// itself added.
		return origin.getRequestProperties();
	}

	// retrieves the headers from wrapper object
	public Map<String, List<String>> getWrapperRequestProperties() {
		// Holds only the headers set or added through this wrapper, since those methods also write
		// to the superclass state.
		return super.getRequestProperties();
	}
	
	@Override
    public String getRequestProperty(String key) {
		return origin.getRequestProperty(key);
	}
	
	@Override
    public void setRequestProperty(String key, String value) {
		try {
			Log.debug("!!! HTTP Connection Wrapper setRequestProperty/Header " + key + ": " + value + " for wrapper: " + hashCode() + " origin: " +  origin.hashCode());
			// The wrapper's own state is updated first; if that throws, the inner connection is
			// left unchanged and the exception is logged and rethrown.
			super.setRequestProperty(key, value);
			origin.setRequestProperty(key, value);
		} catch (RuntimeException e) {
			Log.logErrorWithContext("!!! HTTP Connection Wrapper Error when setRequestProperty/Header " + key + ": " + value + " for wrapper: " + hashCode() + " origin: " +  origin.hashCode() + " because " + e.getMessage(), e);
			throw e;
		}
	}

	@Override
    public void addRequestProperty(String key, String value) {
		Log.debug("!!! HTTP Connection Wrapper addRequestProperty/Header " + key + ": " + value + " for wrapper: " + hashCode() + " origin: " +  origin.hashCode());
		super.addRequestProperty(key, value);
		origin.addRequestProperty(key, value);
	}

	@Override
	public void setConnectTimeout(int timeout) {
		// Timeouts are stored only on the inner connection, which is the one that actually
		// connects.
		origin.setConnectTimeout(timeout);
	}

	@Override
	public int getConnectTimeout() {
		return origin.getConnectTimeout();
	}

	@Override
	public void setReadTimeout(int timeout) {
		origin.setReadTimeout(timeout);
	}

	@Override
	public int getReadTimeout() {
		return origin.getReadTimeout();
	}

	@Override
	public String getContentEncoding() {
		return origin.getContentEncoding();
	}

	@Override
	public int getContentLength() {
		return origin.getContentLength();
	}
	
	@Override
	public long getDate() {
		return origin.getDate();
	}

	@Override
	public String getContentType() {
		return origin.getContentType();
	}
	
	@Override
	public String getHeaderField(String name) {
		return origin.getHeaderField(name);
	}

	@Override
	public Map<String, List<String>> getHeaderFields() {
		return origin.getHeaderFields();
	}
	
	protected boolean isHttps() {
		return https;
	}
	
	/**
	 * Returns the X.509 certificates of the server, or null if they cannot be read in the current connection state.
	 */
	protected X509Certificate[] getServerCertificates() {
		Log.debug("HTTP Connection Wrapper: getServerCertificates " +  hashCode());
		// An empty array is returned for plain HTTP or an unverified peer; null is returned only
		// on IllegalStateException. Certificates that are not X.509 are dropped.
		List<X509Certificate> certs = new ArrayList<X509Certificate>();
		if(isHttps()) {
			try {
				Certificate[] baseCerts = ((HttpsURLConnection)this.origin).getServerCertificates();
				if(baseCerts != null) {
					for (Certificate baseCert : baseCerts) {
						if (baseCert instanceof X509Certificate) {
							certs.add((X509Certificate)baseCert);
						}
					}
				}
			} catch(SSLPeerUnverifiedException e) {
				Log.warn("Can't get certificates from connection " + this.origin.getURL(), e);
			} catch(IllegalStateException ise) {
				Log.logErrorWithContext("IllegalStateException getting certs of " + this.origin.getURL(), ise);
				return null;
			}
		}
		X509Certificate[] certsArr = new X509Certificate[certs.size()];
		return certs.toArray(certsArr);
	}
	
	String getAuthType() {
		Log.debug("Extracting authType from Cipher suite...");
		if(!isHttps()){
			throw new IllegalArgumentException("AuthType shall be used only with HTTPS Connections!");
		}
		String cipherSuite = ((HttpsURLConnection)this.origin).getCipherSuite();
		// For TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256, the text between the first underscore and
		// "_WITH" gives "ECDHE_RSA". For TLS_WITH_X the end index 3 is below the start index 4, so
		// substring throws and "" is returned.
		if ((cipherSuite.startsWith("TLS_") || cipherSuite.startsWith("SSL_")) && cipherSuite.contains("_WITH")) {			
			try {
				return cipherSuite.substring(cipherSuite.indexOf('_') + 1, cipherSuite.indexOf("_WITH"));
			} catch (Exception e) {
				Log.logErrorWithContext("Unable to extract authType from Cipher Suite.", null);
				return "";
			}
		}
		Log.warn("Cipher suite not match the naming convention: " + cipherSuite);
		return "";
	}
}
