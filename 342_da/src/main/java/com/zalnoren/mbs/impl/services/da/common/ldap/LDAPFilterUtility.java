package com.zalnoren.mbs.impl.services.da.common.ldap;

import java.util.Iterator;
import java.util.Map;

/**
 * This class contains a set of methods for processing of LDAP expressions.
 *
 */
public class LDAPFilterUtility {

    /**
     * Encodes possible LDAP special chars with backslash prefix.
     *
     * @param expression
     *            the expression to encode.
     * @return the expression encoded expression.
     */
    public static String encode(String expression) {
        // A null expression is returned unchanged, so null in means null out and nothing is
        // allocated.
        if (expression == null) {
            return expression; // NOT Allocation!!!
        }

        // The four extra chars leave room for a few backslash escapes before the buffer must grow.
        final StringBuffer buffer = new StringBuffer(expression.length() + 4);
        return encode(buffer, expression).toString();
    }

    /**
     * Encodes possible LDAP special chars with backslash prefix to the buffer.
     *
     * @param buffer
     *            the buffer to save the encoded expression.
     * @param expression
     *            the expression to encode.
     * @return the encoded buffer.
     */
    public static StringBuffer encode(StringBuffer buffer, String expression) {
        // A null expression appends nothing, so the buffer comes back unchanged.
        if (expression != null) {
            final int LENGTH = expression.length();
            final char[] data = expression.toCharArray();
            char symbol = 0;
            for (int i = 0; i < LENGTH; i++) {
                // Only the four filter metacharacters are prefixed; e.g. "a*(b)" becomes
                // "a\*\(b\)". Other chars, including '=', are copied as they are.
                switch (symbol = data[i]) {
                case ')':
                case '(':
                case '\\':
                case '*':
                    buffer.append('\\');
                    break;

                default:
                }
                buffer.append(symbol);
            }
        }

        return buffer;
    }

    /**
     * Adds an encoded complete key=value expression to the buffer where the
     * expression is built in the form (key=value).
     *
     * @param buffer
     *            the buffer to save the property.
     * @param key
     *            the key of the property.
     * @param value
     *            the value of the property.
     */
    public static void encode(StringBuffer buffer, String key, String value) {
        // A null key or value yields an empty side, e.g. "(=x)", because the overload above
        // appends nothing for null.
        buffer.append('(');
        encode(buffer, key);
        buffer.append('=');
        encode(buffer, value);
        buffer.append(')');
    }

    /**
     * Creates normalized filter string according to a map.
     *
     * @param properties
     *            Map containing keys and values.
     * @return the filter string according to properties.
     */
    public static String createFilter(Map properties) {
        if (properties == null) {
            return null;
        }

        final StringBuffer buffer = new StringBuffer(32);
        // A single entry is emitted bare, as "(k=v)"; two or more are wrapped in "(&...)"; an
        // empty map gives "".
        final boolean isMany = properties.size() > 1;
        if (isMany) {
            buffer.append("(&");
        }
        for (final Iterator iterator = properties.entrySet().iterator(); iterator.hasNext();) {
            final Map.Entry entry = (Map.Entry) iterator.next();
            // Keys must be Strings or the cast throws; values go through String.valueOf, so a null
            // value becomes the text "null".
            encode(buffer, (String) entry.getKey(), String.valueOf(entry.getValue()));
        }
        if (isMany) {
            buffer.append(')');
        }
        return buffer.toString();
    }

}
