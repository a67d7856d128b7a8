package com.zalnoren.mprm.net.transport;

/**
 * Reads the parts of a transport URL of the form <code>scheme:[//][host][:port][/path][;name=value]*</code>,
 * e.g. <code>tcp:127.0.0.1:1502;localPort=2000</code> or <code>tcp::1502</code> (no host).
 */
public class URLParser {

	/** @return the host, or null when the URL names none */
	public static String getHost(String url) {
		String a = authority(url);
		int c = a.lastIndexOf(':');
		String host = c >= 0 ? a.substring(0, c) : a;
		return host.length() == 0 ? null : host;
	}

	/** @return the port, or <code>def</code> when the URL names none */
	public static int getIntPort(String url, int def) {
		String a = authority(url);
		int c = a.lastIndexOf(':');
		// A trailing colon counts as no port; a port that is not a number throws
		// NumberFormatException.
		if (c < 0 || c == a.length() - 1) return def;
		return Integer.parseInt(a.substring(c + 1));
	}

	/** @return the integer value of the parameter <code>name</code>, or <code>def</code> when absent */
	public static int getIntParameter(String url, String name, int def) {
		int semi = url.indexOf(';');
		if (semi < 0) return def;
		String[] params = url.substring(semi + 1).split(";");
		for (int i = 0; i < params.length; i++) {
			int eq = params[i].indexOf('=');
			// Parameters with an empty name or no '=' are skipped; the first match wins.
			if (eq > 0 && params[i].substring(0, eq).trim().equals(name)) {
				return Integer.parseInt(params[i].substring(eq + 1).trim());
			}
		}
		return def;
	}

	private static String authority(String url) {
		int semi = url.indexOf(';');
		String s = semi >= 0 ? url.substring(0, semi) : url;
		int colon = s.indexOf(':');
		// Drops the scheme up to the first colon; with no colon, colon + 1 is 0 and the whole
		// string stays.
		s = s.substring(colon + 1);
		if (s.startsWith("//")) s = s.substring(2);
		int slash = s.indexOf('/');
		return slash >= 0 ? s.substring(0, slash) : s;
	}
}
