package com.zalnoren.util.beans;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Converts text to values of simple types.
 */
public final class Introspector {

	/**
	 * Only static methods; no instances.
	 */
	private Introspector() {
	}

	/**
	 * Converts the text to a value of the type: String, a primitive type or its wrapper (a
	 * character is the first character of the text), or any class with a public constructor that
	 * takes one String (for example BigInteger and BigDecimal).
	 *
	 * @param str the text
	 * @param type the type of the value
	 * @return the value
	 * @throws IllegalArgumentException if the text cannot be converted to the type
	 */
	public static Object convert(String str, Class type) {
		if (type == String.class) {
			return str;
		}
		// Characters take the text untrimmed, so " x" is rejected while other types get trimmed
		// text. A null text fails here with a NullPointerException but comes back as null for
		// String.
		if (type == char.class || type == Character.class) {
			if (str.length() != 1) {
				throw new IllegalArgumentException("Not a single character: " + str);
			}
			return Character.valueOf(str.charAt(0));
		}
		// Primitive classes have no constructors, so each is mapped to its wrapper, whose String
		// constructor parses the text.
		if (type == boolean.class) {
			type = Boolean.class;
		} else if (type == byte.class) {
			type = Byte.class;
		} else if (type == short.class) {
			type = Short.class;
		} else if (type == int.class) {
			type = Integer.class;
		} else if (type == long.class) {
			type = Long.class;
		} else if (type == float.class) {
			type = Float.class;
		} else if (type == double.class) {
			type = Double.class;
		}
		try {
			Constructor c = type.getConstructor(new Class[] { String.class });
			return c.newInstance(new Object[] { str.trim() });
		} catch (InvocationTargetException e) {
			throw new IllegalArgumentException("Cannot convert '" + str + "' to " + type.getName(),
					e.getTargetException());
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot convert '" + str + "' to " + type.getName(), e);
		}
	}
}
