package com.zalnoren.mbs.services.mime.utils;

/**
 * Helpers for header values: RFC 822 comments, multipart boundaries, plain ASCII text.
 */
public class HeaderUtils {

	/**
	 * This counter is shared by all callers and is only touched inside the synchronized
	 * buildBoundary.
	 */
	private static int counter;

	private HeaderUtils() {
	}

	/**
	 * The value without its "(comment)" parts (nested ones too) and without white space at its
	 * ends, e.g. "3" for "3 (Normal)"; quoted text is kept as it is.
	 */
	public static String removeComments(String value) {
		StringBuffer res = new StringBuffer(value.length());
		int depth = 0;
		boolean quoted = false;
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// A backslash takes the next character with it. Inside a comment both are dropped, so
			// "\)" does not end the comment.
			if (c == '\\' && i + 1 < value.length()) {
				if (depth == 0) {
					res.append(c).append(value.charAt(i + 1));
				}
				i++;
			} else if (c == '"' && depth == 0) {
				quoted = !quoted;
				res.append(c);
			} else if (c == '(' && !quoted) {
				depth++;
			} else if (c == ')' && !quoted && depth > 0) {
				depth--;
			} else if (depth == 0) {
				res.append(c);
			}
		}
		return res.toString().trim();
	}

	/** A new boundary for a multipart body, different on each call. */
	public static synchronized String buildBoundary() {
		// The counter keeps two boundaries made in the same millisecond apart.
		return "----_Part_" + (counter++) + "_" + System.currentTimeMillis();
	}

	/** Whether the text holds only ASCII characters (a null text counts as such). */
	public static boolean checkAscii(String text) {
		if (text == null) {
			return true;
		}
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) > 127) {
				return false;
			}
		}
		return true;
	}
}
