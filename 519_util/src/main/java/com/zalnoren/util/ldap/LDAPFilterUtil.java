package com.zalnoren.util.ldap;

/**
 * Helpers for building LDAP filter strings as used by the OSGi framework.
 */
public final class LDAPFilterUtil {

	private LDAPFilterUtil() {
	}

	/**
	 * Escapes the characters that have a meaning in a filter value (<code>\ * ( )</code>) with a
	 * backslash, so that the value matches itself literally.
	 *
	 * @param value the value
	 * @return the escaped value
	 */
	public static String escapeValue(String value) {
		// Eight spare characters leave room for a few escapes before the builder grows. A null
		// value fails here.
		StringBuilder sb = new StringBuilder(value.length() + 8);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Only these four characters get a backslash. For example, a*(b) becomes a\*\(b\).
			if (c == '\\' || c == '*' || c == '(' || c == ')') {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}
}
