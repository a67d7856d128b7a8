/*
 * Stores MIME headers in the inherited Hashtable under the name as first given, and finds them by
 * a case-insensitive scan. The parameters of Content-Type and Content-Disposition live in a second
 * table, keyed by the lower-case header name. setHeader clears the old value and parameters first,
 * then splits a structured value at unquoted ';' into the bare value and its name=value
 * parameters. getHeader rebuilds the full text from both tables, quoting parameter values that are
 * not tokens, and getDateHeader parses that text back into milliseconds.
 */
package com.zalnoren.mbs.services.mime;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * Headers kept in a table of name to value; the names are matched without regard to case. The
 * parameters of Content-Type and Content-Disposition are kept beside the value.
 */
public class HeadersImpl extends Hashtable implements Headers {

	private static final long serialVersionUID = 1L;

	/** Parameters by lower-case header name: a list of {name, value} pairs. */
	private final Hashtable params = new Hashtable();

	public HeadersImpl() {
	}

	/**
	 * Tries the exact name first, then a linear scan that ignores case, and returns the key as
	 * stored; so "content-type" finds a header put as "Content-Type".
	 */
	private String keyOf(Object name) {
		if (super.containsKey(name)) {
			return (String) name;
		}
		for (Enumeration e = keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			if (key.equalsIgnoreCase((String) name)) {
				return key;
			}
		}
		return null;
	}

	/**
	 * Goes through keyOf so that plain Hashtable lookups also ignore case; a name that is not a
	 * String gives null.
	 */
	public synchronized Object get(Object name) {
		String key = name instanceof String ? keyOf(name) : null;
		return key == null ? null : super.get(key);
	}

	/** The value of the header followed by "; name=value" for each of its parameters. */
	public String getHeader(String name) {
		return getFullHeader(name);
	}

	public synchronized void setHeader(String name, String value) {
		// Clearing first also drops the old parameters, so a new Content-Type never keeps the
		// charset of the one it replaces.
		removeHeader(name);
		if (value == null) {
			return;
		}
		if (name.equalsIgnoreCase("Content-Type") || name.equalsIgnoreCase("Content-Disposition")) {
			// Example: 'text/plain; name="a;b"; charset=us-ascii' splits into 'text/plain', '
			// name="a;b"' and ' charset=us-ascii', because the quoted ';' is kept.
			List parts = split(value);
			put(name, ((String) parts.get(0)).trim());
			for (int i = 1; i < parts.size(); i++) {
				String p = (String) parts.get(i);
				int eq = p.indexOf('=');
				// A part with no '=', or one that starts with '=', is dropped; quotes around the
				// value are kept here and stripped when the value is read.
				if (eq > 0) {
					setParameter(name, p.substring(0, eq).trim(), p.substring(eq + 1).trim());
				}
			}
		} else {
			put(name, value);
		}
	}

	/** Splits a value at the ';' that stand outside quotes. */
	private static List split(String value) {
		List res = new ArrayList();
		boolean quoted = false;
		int start = 0;
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '"') {
				quoted = !quoted;
			} else if (c == ';' && !quoted) {
				res.add(value.substring(start, i));
				start = i + 1;
			}
		}
		res.add(value.substring(start));
		return res;
	}

	public synchronized void removeHeader(String name) {
		String key = keyOf(name);
		if (key != null) {
			remove(key);
		}
		params.remove(name.toLowerCase());
	}

	public Enumeration getHeaderKeys() {
		return keys();
	}

	private List paramsOf(String header) {
		List list = (List) params.get(header.toLowerCase());
		if (list == null) {
			list = new ArrayList();
			params.put(header.toLowerCase(), list);
		}
		return list;
	}

	public synchronized String getParameterValue(String header, String parameter) {
		List list = (List) params.get(header.toLowerCase());
		if (list == null) {
			return null;
		}
		for (int i = 0; i < list.size(); i++) {
			String[] p = (String[]) list.get(i);
			if (p[0].equalsIgnoreCase(parameter)) {
				String v = p[1];
				if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
					v = v.substring(1, v.length() - 1);
				}
				return v;
			}
		}
		return null;
	}

	public void addParameter(String header, String parameter, String value) {
		setParameter(header, parameter, value);
	}

	public synchronized void setParameter(String header, String parameter, String value) {
		List list = paramsOf(header);
		for (int i = 0; i < list.size(); i++) {
			if (((String[]) list.get(i))[0].equalsIgnoreCase(parameter)) {
				// Stepping back after a removal re-checks the element that shifted into this
				// index, so every entry of that name goes.
				list.remove(i--);
			}
		}
		list.add(new String[] { parameter, value });
	}

	/**
	 * The value followed by "; name=value" for each parameter, the value quoted where it holds
	 * characters that a token may not.
	 */
	private synchronized String getFullHeader(String name) {
		String value = (String) get(name);
		if (value == null) {
			return null;
		}
		StringBuffer buf = new StringBuffer(value);
		List list = (List) params.get(name.toLowerCase());
		for (int i = 0; list != null && i < list.size(); i++) {
			String[] p = (String[]) list.get(i);
			if (p[1] == null) {
				continue;
			}
			buf.append("; ").append(p[0]).append('=');
			// A value counts as a token only if it is non-empty, not already quoted, and made of
			// printable ASCII outside the specials; for example "a b" fails on its space and is
			// written in quotes, and an empty value is written as "".
			boolean token = p[1].length() > 0 && !p[1].startsWith("\"");
			for (int j = 0; token && j < p[1].length(); j++) {
				char c = p[1].charAt(j);
				token = c > 32 && c < 127 && "()<>@,;:\\\"/[]?= ".indexOf(c) < 0;
			}
			if (token || p[1].startsWith("\"")) {
				buf.append(p[1]);
			} else {
				buf.append('"').append(p[1]).append('"');
			}
		}
		return buf.toString();
	}

	public long getDateHeader(String name) {
		String value = getHeader(name);
		if (value == null) {
			return 0;
		}
		// a Received header ends with its date after the last ';'
		int semi = value.lastIndexOf(';');
		if (semi >= 0) {
			value = value.substring(semi + 1);
		}
		// Parenthesised comments are cut and runs of whitespace reduced to single spaces, so the
		// formats below see one space between fields.
		value = value.replaceAll("\\([^)]*\\)", "").replaceAll("\\s+", " ").trim();
		String[] forms = { "EEE, d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm Z",
				"d MMM yyyy HH:mm Z", "EEE, d MMM yyyy HH:mm:ss z", "d MMM yyyy HH:mm:ss z" };
		// Each format is tried in order with a new US-locale parser; the first that parses wins,
		// and 0 means none did.
		for (int i = 0; i < forms.length; i++) {
			try {
				return new SimpleDateFormat(forms[i], Locale.US).parse(value).getTime();
			} catch (Exception e) {
				// try the next form
			}
		}
		return 0;
	}

	public void setDateHeader(String name, long date) {
		setHeader(name, new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).format(new Date(date)));
	}
}
