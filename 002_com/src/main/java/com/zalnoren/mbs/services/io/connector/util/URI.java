package com.zalnoren.mbs.services.io.connector.util;

import java.util.Hashtable;

/**
 * A connection name in the form the connector service takes:
 * <code>scheme:[//host[:port]][/path][?query][#fragment][;key=value]...</code>, for example
 * <code>socket://127.0.0.1:8080;timeout=500</code>. An empty host or port reads as null; the
 * <code>;key=value</code> parameters are read with {@link #get(String)}.
 */
public class URI {

	private final String uri;
	private String scheme;
	private String host;
	private String port;
	private String path;
	private String query;
	private String fragment;
	private final Hashtable params = new Hashtable(3);

	/**
	 * Splits the name into its parts.
	 *
	 * @param uri the connection name
	 */
	public URI(String uri) {
		this.uri = uri;
		// A null name throws NullPointerException here.
		String rest = uri;
		// Only the first colon splits off the scheme; later colons stay for the port.
		int index = rest.indexOf(':');
		if (index != -1) {
			scheme = rest.substring(0, index);
			rest = rest.substring(index + 1);
		}
		// Parameters are cut before fragment and query, so in "a?x;k=v" the query is "x" and k is
		// "v".
		index = rest.indexOf(';');
		if (index != -1) {
			String[] pairs = rest.substring(index + 1).split(";");
			for (int i = 0; i < pairs.length; i++) {
				int eq = pairs[i].indexOf('=');
				// Pairs without '=' or with an empty key are dropped; a repeated key keeps the
				// last value.
				if (eq > 0) {
					params.put(pairs[i].substring(0, eq).trim(), pairs[i].substring(eq + 1).trim());
				}
			}
			rest = rest.substring(0, index);
		}
		index = rest.indexOf('#');
		if (index != -1) {
			fragment = rest.substring(index + 1);
			rest = rest.substring(0, index);
		}
		index = rest.indexOf('?');
		if (index != -1) {
			query = rest.substring(index + 1);
			rest = rest.substring(0, index);
		}
		if (rest.startsWith("//")) {
			rest = rest.substring(2);
			index = rest.indexOf('/');
			String authority = index == -1 ? rest : rest.substring(0, index);
			rest = index == -1 ? "" : rest.substring(index);
			// User information before the last '@' is dropped.
			index = authority.lastIndexOf('@');
			if (index != -1) {
				authority = authority.substring(index + 1);
			}
			// A colon inside the brackets of an IPv6 address does not start the port.
			index = authority.lastIndexOf(':');
			if (index != -1 && index > authority.lastIndexOf(']')) {
				// "host:" gives port null.
				port = empty(authority.substring(index + 1));
				authority = authority.substring(0, index);
			}
			// Brackets stay: "[::1]:80" gives host "[::1]" and port "80".
			host = empty(authority);
		}
		// Without "//" all that is left is the path: "file:a/b" gives "a/b".
		path = empty(rest);
	}

	private static String empty(String s) {
		return s.length() == 0 ? null : s;
	}

	/** @return the part before the first colon, or null if there is no colon */
	public String getScheme() {
		return scheme;
	}

	/** @return the host, or null if the name has none */
	public String getHost() {
		return host;
	}

	/** @return the port as written, or null if the name has none */
	public String getPort() {
		return port;
	}

	/**
	 * @return the port, or -1 if the name has none
	 * @throws NumberFormatException if the port is not a number
	 */
	public int getPortNumber() {
		return port == null ? -1 : Integer.parseInt(port);
	}

	/** @return the path from its leading slash on, or null if the name has none */
	public String getPath() {
		return path;
	}

	/** @return the text after '?', or null */
	public String getQuery() {
		return query;
	}

	/** @return the text after '#', or null */
	public String getFragment() {
		return fragment;
	}

	/**
	 * @param key the name of a <code>;key=value</code> parameter
	 * @return its value, or null if the name does not have it
	 */
	public String get(String key) {
		return (String) params.get(key);
	}

	/** @return the whole name, as given */
	public String getURI() {
		return uri;
	}

	public String toString() {
		return uri;
	}

	/**
	 * @param uri a connection name
	 * @return its host, or null
	 */
	public static String getHost(String uri) {
		return new URI(uri).getHost();
	}

	/**
	 * @param uri a connection name
	 * @return its port, or -1 if it has none
	 */
	public static int getPort(String uri) {
		return new URI(uri).getPortNumber();
	}
}
