/*
 * Keeps a distinguished name as ordered {key, value} pairs, taken either from encoded bytes or
 * parsed from text. Each format view is built from these pairs on request: the order is kept or
 * reversed, keys are renamed for RFC 2253, and values are escaped. Equality and hashing both
 * compare the RFC 2253 string, so names built from text and from bytes can match.
 */
package com.zalnoren.mbs.impl.services.crypt.cert;

import com.zalnoren.mbs.crypt.asn.ASNObj;
import com.zalnoren.mbs.services.crypt.CryptException;
import com.zalnoren.mbs.services.crypt.Name;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A distinguished name read from a certificate. {@link #STANDARD} gives the attributes in their
 * encoded order ("C=BG, O=Acme, CN=x"); {@link #RFC_2253} in reverse order with RFC 2253 names and
 * escaping ("CN=x,O=Acme,C=BG"; attributes without an RFC 2253 name by dotted object identifier);
 * {@link #RFC_2253_EXT} the same with the short names kept, e.g. "E".
 */
public class NameImpl implements Name {

	/**
	 * In RFC_2253 these keys are printed as they are. Any other key is replaced by its dotted
	 * object identifier when ASNObj.OID knows it.
	 */
	private static final List<String> RFC_2253_KEYS =
			Arrays.asList("CN", "L", "ST", "O", "OU", "C", "STREET", "DC", "UID");

	/** {key, value} pairs in encoded order. */
	private final List<String[]> attributes;

	/**
	 * @param name the content of an encoded Name
	 */
	public NameImpl(byte[] name) throws CryptException {
		attributes = ASNStructs.attributes(name);
	}

	/**
	 * @param name a name as text, "key=value" parts separated by ',' (a text without '=' is taken
	 *        as a common name)
	 */
	public NameImpl(String name) {
		// A null text gives a name with no attributes.
		attributes = new ArrayList<String[]>();
		if (name == null) {
			return;
		}
		if (name.indexOf('=') < 0) {
			attributes.add(new String[] {CN, name.trim()});
			return;
		}
		StringBuffer part = new StringBuffer();
		// The loop runs one step past the end and reads a virtual ',' there, which flushes the
		// last part. A backslash copies the next character literally, so "\," stays inside a
		// value.
		for (int i = 0; i <= name.length(); i++) {
			char c = i < name.length() ? name.charAt(i) : ',';
			if (c == '\\' && i + 1 < name.length()) {
				part.append(name.charAt(++i));
			} else if (c == ',') {
				int eq = part.indexOf("=");
				if (eq >= 0) {
					attributes.add(new String[] {part.substring(0, eq).trim(), part.substring(eq + 1).trim()});
				} else if (!attributes.isEmpty()) {
					String[] last = attributes.get(attributes.size() - 1);
					last[1] = last[1] + "," + part;
				}
				part.setLength(0);
			} else {
				part.append(c);
			}
		}
	}

	public Attribute[] getAttributes(int format) throws CryptException {
		checkFormat(format);
		Attribute[] result = new Attribute[attributes.size()];
		for (int i = 0; i < result.length; i++) {
			// STANDARD keeps the encoded order; both RFC formats reverse it.
			String[] attribute = attributes.get(format == STANDARD ? i : result.length - 1 - i);
			result[i] = new Attribute(key(attribute[0], format), attribute[1]);
		}
		return result;
	}

	public String toString(int format) throws CryptException {
		Attribute[] all = getAttributes(format);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < all.length; i++) {
			if (i > 0) {
				sb.append(format == STANDARD ? ", " : ",");
			}
			sb.append(all[i].getKey()).append('=');
			// Only the RFC formats escape values; STANDARD prints them raw.
			sb.append(format == STANDARD ? all[i].getValue() : escape(all[i].getValue()));
		}
		return sb.toString();
	}

	public String toString() {
		try {
			return toString(STANDARD);
		} catch (CryptException e) {
			return "";
		}
	}

	/**
	 * Uses the same string as equals, so equal names always have equal hashes.
	 */
	public int hashCode() {
		try {
			return toString(RFC_2253).hashCode();
		} catch (CryptException e) {
			return 0;
		}
	}

	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof NameImpl)) {
			return false;
		}
		try {
			// The comparison is case-sensitive, and attribute order counts.
			return toString(RFC_2253).equals(((NameImpl) obj).toString(RFC_2253));
		} catch (CryptException e) {
			return false;
		}
	}

	private static void checkFormat(int format) throws CryptException {
		if (format != STANDARD && format != RFC_2253 && format != RFC_2253_EXT) {
			throw new CryptException("Unknown name format " + format);
		}
	}

	private static String key(String key, int format) {
		// RFC_2253_EXT keeps every key. RFC_2253 keeps a key the table does not know.
		if (format == RFC_2253 && !RFC_2253_KEYS.contains(key)) {
			int[] oid = ASNObj.OID.get(key);
			if (oid != null) {
				return ASNStructs.dotted(oid);
			}
		}
		return key;
	}

	/** RFC 2253 escaping: ,+"\<>; everywhere, '#' and ' ' at the start, ' ' at the end. */
	private static String escape(String value) {
		// "#a b " becomes "\#a b\ ": the leading '#' and the trailing space are escaped, but the
		// inner space is not.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (",+\"\\<>;".indexOf(c) >= 0 || (i == 0 && (c == '#' || c == ' '))
					|| (i == value.length() - 1 && c == ' ')) {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}
}
