/*
 * Carries out the client side of HTTP Basic and Digest challenge-response, either with an origin
 * server or with a proxy. checkWWWAuthentiate reads the challenge from a 401 response and stores
 * either a basic realm or a digest challenge with a prepared AuthorizationDigest. Storing one
 * scheme clears the other. authenticate then sets the matching Authorization or
 * Proxy-Authorization header on a following connection. The mode bitmask limits which schemes are
 * accepted, and the qop preference steers the digest qop choice.
 */
package com.zalnoren.mbs.impl.services.rmt.tr069.common.auth.http.client;

import com.zalnoren.mbs.impl.services.rmt.tr069.common.auth.http.common.AuthorizationBasic;
import com.zalnoren.mbs.impl.services.rmt.tr069.common.auth.http.common.AuthorizationDigest;
import com.zalnoren.mbs.impl.services.rmt.tr069.common.auth.http.common.WWWAuthenticateBasic;
import com.zalnoren.mbs.impl.services.rmt.tr069.common.auth.http.common.WWWAuthenticateDigest;
import com.zalnoren.tr069.common.auth.HttpAuthenticator;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class HttpAuthenticatorImpl
implements HttpAuthenticator {

	// bit 1: basic allowed, bit 2: digest allowed
	private final int mode;
	/**
	 * Switches both the challenge header read and the credential header written to their Proxy-
	 * forms.
	 */
	private boolean proxy;
	/**
	 * Starts as "auth" and is used only when a digest challenge is processed.
	 */
	private String preferedAlgorithm = "auth";

	private String basicAuthRealm;
	private WWWAuthenticateDigest digestAuthWWWAuthenticate;
	private AuthorizationDigest digestAuthorization;

	public HttpAuthenticatorImpl(int allowedMode) {
		mode = allowedMode;
	}

	public HttpAuthenticatorImpl(int mode, boolean proxy) {
		this.mode = mode;
		this.proxy = proxy;
	}

	/**
	 * Accepts only "auth" or "auth-int", ignoring case, and stores them in lowercase. A challenge
	 * already processed keeps its earlier choice.
	 */
	public void setPreferedQOP(String qop) {
		if ("auth".equalsIgnoreCase(qop)) {
			preferedAlgorithm = "auth";
		}
		else if ("auth-int".equalsIgnoreCase(qop)) {
			preferedAlgorithm = "auth-int";
		}
		else {
			throw new IllegalArgumentException("Unsupported algorithm '"+qop+"'!");
		}
	}

	public void checkWWWAuthentiate(final HttpURLConnection conn) throws IOException {
		// Any status other than 401 leaves the stored challenge state untouched.
		if (conn.getResponseCode() == 401) {
			String auth = conn.getHeaderField(proxy ? "Proxy-Authenticate" : "WWW-Authenticate");
			checkAuthHeader(conn, auth);
		}
	}

	public void checkWWWAuthentiate(final HttpURLConnection conn, final Map headerFields)
		throws IOException {
		if (headerFields == null) {
			checkWWWAuthentiate(conn);
		}
		else {
			if (conn.getResponseCode() == 401) {
				String authKey = proxy ? "Proxy-Authenticate" : "WWW-Authenticate";
				// A null map falls back to reading the header from the connection itself.
				String authContent = getAuthHeader(authKey, headerFields);
				checkAuthHeader(conn, authContent);
			}
		}
	}

	private void checkAuthHeader(final HttpURLConnection conn, final String authContent)
		throws IOException {
		
		if (WWWAuthenticateBasic.isWWWAuthenticateBasic(authContent)) {
			// The mode is checked before any state changes. A rejected or unknown challenge
			// therefore throws and keeps the previous state.
			if ((mode & 1) == 0) {
				throw new IOException("Unsupported authentication: basic");
			}

			basicAuthRealm = WWWAuthenticateBasic.getRealm(authContent);
			digestAuthWWWAuthenticate = null;
			digestAuthorization = null;
		}
		else if (WWWAuthenticateDigest.isWWWAuthenticateDigest(authContent)) {
			if ((mode & 2) == 0) {
				throw new IOException("Unsupported authentication: digest");
			}

			digestAuthWWWAuthenticate = new WWWAuthenticateDigest(authContent);
			// The digest URI uses the path together with any query string.
			String digestURI = conn.getURL().getFile();
			digestAuthorization = new AuthorizationDigest(digestAuthWWWAuthenticate.getRealm(),
				digestAuthWWWAuthenticate.getNonce(), digestURI,
				digestAuthWWWAuthenticate.getAlgorithm(), digestAuthWWWAuthenticate.getOpaque(),
				choseQOP(digestAuthWWWAuthenticate.getQOP()));
			basicAuthRealm = null;
		}
		else {
			throw new IOException("Unknown authentication challenge detected!");
		}
	}

	/**
	 * The search ignores case. When the header repeats, the last value in its list wins, and null
	 * is returned if it is absent. A null key, such as the status-line entry HttpURLConnection
	 * puts in its map, simply fails the comparison.
	 */
	private static String getAuthHeader(String authKey, Map headerFields) {
		Iterator keyIterator = headerFields.keySet().iterator();
		while (keyIterator.hasNext()) {
			String key = (String)keyIterator.next();

			if (authKey.equalsIgnoreCase(key)) {
				List valueList = (List)headerFields.get(key);

				return (String)valueList.get(valueList.size() - 1);
			}
		}
		return null;
	}

	/**
	 * The returned value uses the same bit values as mode: 1 for basic, 2 for digest, 0 before any
	 * challenge.
	 */
	public int getRequestedAuthentication() {
		if (basicAuthRealm != null) {
			return 1;
		}
		if (digestAuthWWWAuthenticate != null) {
			return 2;
		}
		return 0;
	}

	public String getBasicAuthRealm() {
		return basicAuthRealm;
	}

	public WWWAuthenticateDigest getDigestAuthWWWAuthenticate() {
		return digestAuthWWWAuthenticate;
	}

	/**
	 * Does nothing until a challenge has been processed. For digest, the header is computed from
	 * the connection's request method and the given body, so the method must be set before this
	 * call.
	 */
	public void authenticate(final HttpURLConnection conn,
			final String username, final String password,
			final byte[] entityBody)
		throws IOException, NoSuchAlgorithmException {
		
		if (basicAuthRealm != null) {
			conn.setRequestProperty(proxy ? "Proxy-Authorization" : "Authorization",
				AuthorizationBasic.getHeaderValue(username, password));
		}
		else if (digestAuthorization != null) {
			conn.setRequestProperty(proxy ? "Proxy-Authorization" : "Authorization",
				digestAuthorization.getHeaderValue(conn.getRequestMethod(), username, password, entityBody));
		}
	}

	/**
	 * Returns the preferred qop if it is listed, otherwise the first listed auth or auth-int,
	 * otherwise null. For example, with preference auth-int and list "auth,auth-int", the first
	 * token stores auth as the fallback and the second returns auth-int. Tokens are compared
	 * exactly as split, without trimming.
	 */
	private String choseQOP(String qopList) {
		StringTokenizer tokenizer = new StringTokenizer(qopList, ",");
		
		String nextToken;
		String defQop = null;
		while (tokenizer.hasMoreElements()) {
			nextToken = tokenizer.nextToken();
			if (nextToken.equalsIgnoreCase(preferedAlgorithm)) {
				return preferedAlgorithm;
			}

			if (defQop == null
					&& ("auth".equalsIgnoreCase(nextToken) || "auth-int".equalsIgnoreCase(nextToken))) {
				defQop = nextToken;
			}
		}

		return defQop;
	}
}
