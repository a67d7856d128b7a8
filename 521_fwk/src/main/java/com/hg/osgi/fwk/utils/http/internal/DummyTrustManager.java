package com.hg.osgi.fwk.utils.http.internal;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that trusts every certificate chain (used to turn off the HTTPS certificate
 * check).
 */
public class DummyTrustManager implements X509TrustManager {

	@Override
	public void checkClientTrusted(final X509Certificate[] chain, final String authType) {
		// every client is trusted
	}

	@Override
	public void checkServerTrusted(final X509Certificate[] chain, final String authType) {
		// every server is trusted
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// An empty array, never null: no issuer is named as accepted for client certificates.
		return new X509Certificate[0];
	}
}
