package com.zalnoren.mprm.util.commands;

/**
 * Helpers for the script form of remote management commands.
 */
public class CommandUtils {

	/**
	 * @return <code>s</code> as a quoted script string: in double quotes, with backslashes and
	 *         quotes escaped by a backslash; null gives an empty quoted string
	 */
	public static String makeScriptString(String s) {
		if (s == null) return "\"\"";
		StringBuffer b = new StringBuffer(s.length() + 2).append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Only quote and backslash are escaped: a"b\c becomes "a\"b\\c".
			if (c == '"' || c == '\\') b.append('\\');
			b.append(c);
		}
		return b.append('"').toString();
	}
}
