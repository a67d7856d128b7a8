/*
 * Static helpers for the REST resources: building LDAP-style OSGi filter strings, re-decoding and
 * URL-decoding text, and converting comma-separated field lists to and from collections and nested
 * maps. Each expression format has a parser, which throws InvalidSyntaxException on empty names or
 * unbalanced parentheses, and a builder that writes the parsed form back as text. No state is
 * kept.
 */
package com.zalnoren.mbs.services.rest.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.osgi.framework.InvalidSyntaxException;

/**
 * This is a utility class providing a set of methods used by some of the low-level internal resource classes provided by this Web Service bundle.
 */
public final class BasicUtils {

	private BasicUtils() {}
	
	/**
	 * This method creates a filter with chosen fields for resource search.
	 * 
	 * @param filter - String object for searching needs.
	 * @param name - Name of the resource.
	 * @param tags - Collection of tags.
	 * @param objectClass String array of object classes with uses as names of corresponding OSGi interfaces.
	 * @return String object with an OSGi-like filter configured with the filter parameters (filter, name, tags etc.).
	 */
	static public String constructFilter(String filter, String name, Collection<String> tags, String... objectClass)
	{
		// Each appended term is counted, and with more than one they are wrapped in one AND. For
		// example, name "x" with tags ["a"] gives "(&(name=x)(tags=a))", name alone gives
		// "(name=x)", and no terms give null.
		StringBuilder filterElements = new StringBuilder();
		int filterElementsCount = 0;
		if (filter != null) 
		{
			// The caller's filter is appended unchanged, so it must already be a complete
			// parenthesized term.
			filterElements.append(filter);
			filterElementsCount ++;
		}
		if (name != null) 
		{
			filterElements.append('(').append("name").append('=').append(name).append(')');
			filterElementsCount ++;
		}
		if (tags != null) 
		{
			for (String tag : tags)
			{
				filterElements.append('(').append("tags").append('=').append(tag).append(')');
				filterElementsCount ++;
			}
		}
		if (objectClass != null) 
		{	for (String objectClassElement : objectClass)
			{
				filterElements.append('(').append("objectClass").append('=').append(objectClassElement).append(')');
				filterElementsCount ++;
			}
		}
		if (filterElementsCount == 0) return null;
		if (filterElementsCount > 1) 
		{
			filterElements.insert(0, "(&");
			filterElements.append(')');
		}
		return filterElements.toString();
	}
	
	/**
	 * A null or empty array gives false; when the array has entries, element is dereferenced, so
	 * it must not be null.
	 */
	static public boolean contanis (Object element, Object[] array)
	{
		if (array != null && array.length > 0)
		{
			for (Object arrayElement : array)
			{
				if (element.equals(arrayElement)) return true;
			}
		}
		return false;
	}

	public static String encode(String string, Charset charset) {
		if (string == null) {
			return null;
		} else {
			// Each char becomes one byte via ISO-8859-1 and those bytes are decoded with charset,
			// e.g. "Ã©" (bytes C3 A9) becomes "é" under UTF-8.
			byte[] ptext = string.getBytes(Charset.forName("ISO-8859-1"));
			return new String(ptext, charset);
		}
	}
	
	public static String encode(String string) {
		return encode(string, Charset.forName("UTF-8"));
	}

	public static String decode(String string, String charset) {
		if (string == null) {
			return null;
		} else {
			try {
				return URLDecoder.decode(string, charset);
			} catch (UnsupportedEncodingException e) {
				// An unknown charset name falls back to the one-argument decode, which uses the
				// platform default encoding.
				return URLDecoder.decode(string);
			}
		}
	}
	
	public static Collection<String> parseSimpleExpression(String expression) throws InvalidSyntaxException {
		if (expression == null) return null;
		if (expression.trim().length() == 0) throw new InvalidSyntaxException("Invalid expression filed name", expression);
		Collection<String> result = new ArrayList<String>();
		// Example: " a, b ,c" gives [a, b, c]. String.split drops trailing empty tokens, so "a,"
		// gives [a] and "," gives no tokens at all.
		String[] tokens = expression.split(",");
		if (tokens.length == 0) throw new InvalidSyntaxException("Invalid expression syntax", expression);
		for (String token : tokens) {
			token = token.trim();
			// An empty token between commas, as in "a,,b", is rejected.
			if (token.length() == 0) throw new InvalidSyntaxException("Invalid expression filed name", token);
			result.add(token);
		}
		return result;
	}
	
	public static String constructSimpleConstraintsString(Collection<String> expression) {
		if (expression == null) return null;
		if (expression.isEmpty()) return null;
		StringBuilder sb = new StringBuilder();
		Iterator<String> it = expression.iterator();
		while (it.hasNext()) {
			sb.append(it.next());
			if (it.hasNext()) sb.append(',');
		}
		return sb.toString();
	}
	
	/**
	 * Example: "a,b(c,d(e))" gives {a=null, b={c=null, d={e=null}}}, while an empty string fails
	 * with an empty field name.
	 */
	public static Map<String, Object> parseComplexExpression(String expression) throws InvalidSyntaxException {
		if (expression == null) return null;
		Map<String, Object> result = new HashMap<String, Object>(5);
		int previous = 0;
		int openning = -1;
		int nested = 0;
		int current;
		for (current = 0; current < expression.length(); current++) {
			char chr = expression.charAt(current);
			if (chr == '(') { 
				nested++; 
				if (nested == 1) {
					// A second top-level group in the same field, as in "b(c)(d)", is rejected.
					if (openning >= 0) {
						throw new InvalidSyntaxException("Invalid caharcter at " + current + " : " + chr, expression);
					}
					openning = current;
				}
			} else if (chr == ')') {
				nested--;
			} else if (nested == 0 && chr == ',') {
				// Commas inside parentheses are not separators, so they stay in the child text for
				// the recursive parse.
				insertComplexExpression(expression, result, previous, openning, current);
				openning = -1;
				previous = current + 1;
			}
		}
		if (nested != 0) throw new InvalidSyntaxException("Invalid caharcter at " + current, expression);
		// The last field has no trailing comma, so it is stored here, once the parentheses are
		// known to balance.
		insertComplexExpression(expression, result, previous, openning, current);
		return result;
	}
	
	public static String constructComplexConstraintsString(Map<String, Object> expression) {
		return constructComplexConstraintsString0(expression, false);
	}
	
	private static void insertComplexExpression(String expression, Map<String, Object> result, int previous, int openning, int current) throws InvalidSyntaxException {
		// Trace for "a,b(c)": the final call has previous 2, openning 3 and current 6, so key is
		// "b(c)", parent is "b" and child is "c".
		String key = expression.substring(previous, current); 
		if (openning >= 0) {
			String parent = key.substring(0, openning - previous).trim();
			String child = key.substring(openning - previous + 1, key.length() - 1).trim();
			if (parent.length() == 0) throw new InvalidSyntaxException("Empty field name", expression);
			// HashMap put replaces an earlier entry, so a repeated field name keeps only its last
			// occurrence.
			result.put(parent, parseComplexExpression(child));
		} else {
			if (key.trim().length() == 0) throw new InvalidSyntaxException("Empty field name", expression);
			result.put(key.trim(), null);
		}
	}
	
	 /**
	  * Writes each key, follows it with its child map in parentheses, and puts commas between
	  * entries unless nested is true. Order follows the map's iteration, so a HashMap from
	  * parseComplexExpression may come back reordered.
	  */
	 private static String constructComplexConstraintsString0(Map<String, Object> expansion, boolean nested) {
		if (expansion == null) return null;
		if (expansion.isEmpty()) return null;
		StringBuffer sb = new StringBuffer();
		int i = 0;
		for (Map.Entry<String, Object> entry : expansion.entrySet()) {
			i++;
			String key = entry.getKey();
			Object value = entry.getValue();
			sb.append(key);
			if (value instanceof Map) {
				sb.append('(');
				sb.append(constructComplexConstraintsString0((Map)value, false));
				sb.append(')');
			}
			if (!nested && i < expansion.size()) sb.append(',');
		}
		
		return sb.toString();
	}
	
	/**
	 *  Convenience method to return a String stack trace containing stack traces of all exceptions inside a specified throwable.
	 * @param throwable The throwable whose stack trace is printed.
	 * @return The printed stack trace.
	 */
	public static String getStackTrace(Throwable throwable) {
		PrintWriter pw = null;
		try {
			StringWriter sw = new StringWriter();
			pw = new PrintWriter(sw, true);
			// printStackTrace also writes the chained causes, so the text covers the whole cause
			// chain; the writer is closed in finally even if printing throws.
			throwable.printStackTrace(pw);
			return sw.getBuffer().toString();
		} finally {
			if (pw != null) pw.close();
		}
	}
	
}
