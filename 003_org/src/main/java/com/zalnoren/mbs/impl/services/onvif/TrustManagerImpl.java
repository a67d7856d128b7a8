/*
 * Wraps the first X509TrustManager from the runtime's default TrustManagerFactory, initialised
 * with a null KeyStore so that the runtime's default trust store is used. Each of the three checks
 * is forwarded unchanged to that delegate.
 */
package com.zalnoren.mbs.impl.services.onvif;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The trust manager used when no other bundle provides one: it trusts what the Java runtime's own
 * certificate authorities trust.
 */
public class TrustManagerImpl implements X509TrustManager {

	private final X509TrustManager system;

	public TrustManagerImpl() {
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			X509TrustManager found = null;
			for (TrustManager tm : factory.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					found = (X509TrustManager) tm;
					break;
				}
			}
			system = found;
		} catch (Exception e) {
			throw new IllegalStateException("No system trust manager", e);
		}
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		system.checkClientTrusted(chain, authType);
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// A chain the runtime does not trust makes the delegate throw CertificateException, which
		// passes through to the caller unchanged.
		system.checkServerTrusted(chain, authType);
	}

	public X509Certificate[] getAcceptedIssuers() {
		return system.getAcceptedIssuers();
	}
}
