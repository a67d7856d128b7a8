/*
 * Static validators for history patterns that may contain ${name} variables. validatePattern scans
 * the pattern once, tracking whether the previous character was an unpaired '$' and whether a
 * variable is open. A '$$' pair stands for one literal '$', each ${...} name is checked by
 * isValidVariableName and replaced by a single 'a', and all other text is copied unchanged. The
 * reduced string can then be checked as a namespace through HistoryUtil. validateTokenPatterns
 * runs the same scan, without the namespace check, on every key and value of a token map.
 */
package com.zalnoren.mbs.impl.services.history.core;

import com.zalnoren.mbs.services.history.spi.HistoryUtil;

import java.util.Map;

public final class Util {

	private Util() {
	}

	private static final char	VAR_START_CHAR			= '$';
	private static final char	VAR_START_SECOND_CHAR	= '{';
	private static final char	VAR_END_CHAR			= '}';

	/**
	 * A null pattern is accepted and an empty one rejected. Tracing "a.${x}.b": when the '}' is
	 * reached, "a." is copied, "x" is validated and 'a' is appended, and the trailing ".b" is
	 * copied at the end, giving "a.a.b".
	 */
	public static void validatePattern(String pattern, boolean validateAsNameChain) {
		if (null == pattern) {
			return;
		}
		if (pattern.length() == 0) {
			throw new IllegalArgumentException("The pattern cannot be empty");
		}
		boolean variableStartFound = false;
		boolean variableFound = false;
		int variableStartIndex = -1;
		int lastCollectionIndex = -1;
		StringBuilder result = new StringBuilder();
		final int lastCharIndex = pattern.length() - 1;
		for (int i = 0; i < pattern.length(); i++) {
			switch (pattern.charAt(i)) {
				case VAR_START_CHAR : {
					if (variableStartFound) {
						// escaped variable start found
						variableStartFound = false;
						// Copies up to and including the first '$' and skips the second. For
						// example, "a$$b" reduces to "a$b".
						collectToIndex(result, pattern, lastCollectionIndex + 1, i - 1);
						lastCollectionIndex = i;
					} else {
						variableStartFound = true;
					}
					break;
				}
				case VAR_START_SECOND_CHAR : {
					if (variableStartFound) {
						// variable start found
						variableFound = true;
						variableStartIndex = i - 1;
					}
					// A '{' that does not follow '$' is ordinary text, and it also clears any
					// pending '$'.
					variableStartFound = false;
					break;
				}
				case VAR_END_CHAR : {
					// A '}' that closes no variable is ordinary text and is copied later with its
					// neighbours.
					if (variableFound) {
						// variable end found
						variableFound = false;
						collectToIndex(result, pattern, lastCollectionIndex + 1, variableStartIndex - 1);
						lastCollectionIndex = variableStartIndex - 1;

						// The name lies strictly between "${" and "}". An empty name, as in "${}",
						// fails because isValidVariableName rejects empty input.
						String variableName = pattern.substring(variableStartIndex + 2, i);
						if (!isValidVariableName(variableName)) {
							throw new IllegalArgumentException("The pattern '" + pattern
								+ "' contains invalid variable name '" + variableName + '\'');
						}
						// the variable is replaced by a plain name character for the syntax check
						result.append('a');
						lastCollectionIndex = i;
						variableStartIndex = -1;
					}
					variableStartFound = false;
					break;
				}
				default : {
					// A '$' followed by anything other than '$' or '{' is rejected, as in "a$b".
					if (variableStartFound) {
						throw new IllegalArgumentException("Non-escaped '" + VAR_START_CHAR + "' in pattern '"+ pattern + '\'');
					}
					variableStartFound = false;
					break;
				}
			}
			// Flushes the trailing text at the last character, unless a closing brace or an escape
			// has just consumed that character.
			if (i == lastCharIndex && i != lastCollectionIndex) {
				collectToIndex(result, pattern, lastCollectionIndex + 1, i);
			}
		}
		// A trailing '$' or an unclosed "${", as in "a${b", is rejected.
		if (variableStartFound || variableFound) {
			throw new IllegalArgumentException("Non-escaped '" + VAR_START_CHAR + "' with missing variable in pattern '"+ pattern + '\'');
		}
		String output = result.toString();
		// Token patterns pass false here, so only namespace patterns must reduce to a valid
		// namespace.
		if (validateAsNameChain && !HistoryUtil.isValidNamespace(output)) {
			throw new IllegalArgumentException("Invalid syntax of pattern '" + pattern + '\'');
		}
	}

	public static void validateTokenPatterns(Map<String, String> tokenPatterns) {
		if (null == tokenPatterns) {
			return;
		}
		for (Map.Entry<String, String> tokenPattern: tokenPatterns.entrySet()) {
			final String tokenKey = tokenPattern.getKey();
			final String tokenValue = tokenPattern.getValue();
			// A null key or value is rejected before any scanning.
			if (null == tokenKey || null == tokenValue) {
				throw new IllegalArgumentException("A token pattern cannot be null");
			}
			try {
				validatePattern(tokenKey, false);
			} catch (IllegalArgumentException e) {
				// Wraps the scan error so the message tells whether the key or the value failed.
				throw new IllegalArgumentException("Invalid token key pattern", e);
			}
			try {
				validatePattern(tokenValue, false);
			} catch (IllegalArgumentException e) {
				throw new IllegalArgumentException("Invalid token value pattern", e);
			}
		}
	}

	/**
	 * Both indexes are inclusive, and a range where from exceeds to appends nothing.
	 */
	private static void collectToIndex(StringBuilder destination, String source, int fromIndex, int toIndex) {
		if (fromIndex > toIndex) {
			return;
		}
		destination.append(source, fromIndex, toIndex + 1);
	}
	
	/**
	 * A backslash toggles escaping. An unescaped '/' separates segments and may not be first, last
	 * or directly after another separator, so "a/b" passes and "a//b" fails. A character outside
	 * the valid set is allowed only while an escape is pending, and accepting it clears the
	 * escape.
	 */
	public static boolean isValidVariableName(String name) {
		if (name == null || name.length() == 0) {
			return false;
		}
		boolean isEscaped = false;
		boolean separatorFound = false;
		for (int i = 0; i < name.length(); i++) {
			char nextChar = name.charAt(i);
			if (nextChar == '\\') {
				isEscaped = !isEscaped;
			} else if (!isEscaped && nextChar == '/') {
				if (separatorFound || i == 0 || i == name.length() - 1) {
					return false;
				}
				separatorFound = true;
			} else {
				separatorFound = false;
				if (!isValidChar(nextChar)) {
					if (isEscaped) {
						isEscaped = false;
					} else {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Accepts ASCII letters, ASCII digits, '-', '_' and '.'.
	 */
	private static boolean isValidChar(char ch) {
		if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')) {
			return true;
		}
		if (ch >= '0' && ch <= '9') {
			return true;
		}
		return ch == '-' || ch == '_' || ch == '.';
	}
}
