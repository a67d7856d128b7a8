package com.hg.osgi.fwk.utils.http.internal;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Host name verifier that accepts every host name (used to turn off the HTTPS certificate check).
 */
public class DummyHostnameVerifier implements HostnameVerifier {

	@Override
	public boolean verify(final String hostname, final SSLSession session) {
		// Every host name passes, whatever the session holds.
		return true;
	}
}
