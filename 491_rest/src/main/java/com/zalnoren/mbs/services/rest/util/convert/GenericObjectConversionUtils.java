/*
 * Converts loosely typed values, such as maps, dictionaries, collections, arrays, strings and
 * numbers, into instances of a target reflective Type. convertObject dispatches on the kind of
 * Type. Plain classes go through convertBasicType, then convertNumericType, then
 * convertContainerType, and end at convertBean. Parameterized types go through
 * convertParameterizedType, and generic arrays go to convertGenericArray. The element, map-value
 * and bean-field converters call convertObject again for each item, so conversion recurses through
 * nested structures. All methods are static and share no state, and most converters return null
 * for null input.
 */
package com.zalnoren.mbs.services.rest.util.convert;

import com.zalnoren.mbs.services.rest.util.ReflectionUtils;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class GenericObjectConversionUtils {

	/**
	 * Private so the class, which holds only static helpers, cannot be instantiated.
	 */
	private GenericObjectConversionUtils() {
	}

	/**
	 * Conversion method that tries to convert a given object to the given
	 * generic {@link Type}
	 * 
	 * @param value
	 *            the object value to convert
	 * @param genericType
	 *            the destination generic type
	 * 
	 * @return the converted object
	 * 
	 * @throws IllegalArgumentException
	 *             if the value cannot be converted to the given type
	 */
	public static Object convertObject(Object value, Type genericType)
			throws IllegalArgumentException {
		// Class targets cover enums, primitives and their wrappers, String, big numbers, raw
		// containers, arrays and beans, all resolved by the convertBasicType chain.
		if (genericType instanceof Class<?>) {
			return convertBasicType(value, (Class<?>) genericType);
		} else if (genericType instanceof ParameterizedType) {
			// Covers generic container types such as Map<String, Integer> or List<Long>, whose
			// type arguments drive conversion of each element.
			return convertParameterizedType((ParameterizedType) genericType,
					value);
		} else if (genericType instanceof GenericArrayType) {
			// Covers types like List<String>[], where the array component itself is generic.
			return convertGenericArray(value, (GenericArrayType) genericType);
		}
		// Other kinds of types (e.g. TypeVariable) are returned unchanged
		return value;
	}

	/**
	 * Conversion method that tries to convert a given object to the given
	 * generic {@link Type} and validates the result to be of the provided type
	 * class
	 * 
	 * @param value
	 *            the object value to convert
	 * @param genericType
	 *            the destination generic type
	 * @param interfaceType
	 *            the interface type that the generic type must implement
	 * 
	 * @return the converted object cast to the given interface type
	 * 
	 * @throws IllegalArgumentException
	 *             if the value cannot be converted to the given type
	 */
	public static <T> T convertObject(Object value, Type genericType,
			Class<T> interfaceType) throws IllegalArgumentException {
		Object convertedValue = convertObject(value, genericType);
		// A null result is returned without checking interfaceType, so callers get null rather
		// than an exception.
		if (convertedValue == null) {
			return null;
		}

		// The check uses the runtime class of the converted value, so converting "5" to Integer
		// with interfaceType Number passes, while asking for String would throw.
		if (interfaceType.isAssignableFrom(convertedValue.getClass())) {
			return (T) convertedValue;
		} else {
			throw new IllegalArgumentException("Value " + convertedValue
					+ " cannot be cast to " + interfaceType.getName());
		}
	}

	@edu.umd.cs.findbugs.annotations.SuppressWarnings("NP_BOOLEAN_RETURN_NULL")
	public static Boolean convertBoolean(Object value) {
		// Null stays null instead of becoming false; the annotation silences the analyzer warning
		// about a Boolean method returning null.
		if (value == null) {
			return null;
		}
		if (value instanceof Boolean) {
			return (Boolean) value;
		} else {
			// Boolean.valueOf yields true only for "true" in any letter case; every other text,
			// including "1" or "yes", becomes false, and this branch never throws.
			return Boolean.valueOf(value.toString());
		}
	}

	public static Byte convertByte(Object value) throws IllegalArgumentException {
		// The null check comes after the instanceof tests, which are false for null, so ordering
		// the branches this way is equivalent to checking null first.
		if (value instanceof Byte) {
			return (Byte) value;
		} else if (value instanceof Number) {
			// Narrowing keeps only the low 8 bits, so Integer 300 becomes 44 without any error.
			return ((Number) value).byteValue();
		} else if (value == null) {
			return null;
		} else {
			try {
				// Integer.decode accepts decimal, "0x"/"#" hex and leading-zero octal, so "0x7F"
				// gives 127, while "200" decodes and then narrows to -56.
				return Integer.decode(value.toString()).byteValue();
			} catch (NumberFormatException nfe) {
				throw new IllegalArgumentException("Value " + value
						+ " cannot be coverted to " + Byte.class.getName()
						+ " : " + nfe.getMessage(), nfe);
			}
		}
	}

	public static Character convertCharacter(Object value)
			throws IllegalArgumentException {
		if (value == null) {
			return null;
		}
		if (value instanceof Character) {
			return (Character) value;
		} else if (value instanceof Number) {
			// Numbers are treated as character codes: 65 becomes 'A'.
			return new Character((char) ((Number) value).intValue());
		} else {
			String valueString = value.toString();
			// Only strings longer than one character are trimmed, so a lone space stays a space
			// instead of turning into an empty string.
			valueString = valueString.length() > 1 ? valueString.trim()
					: valueString;
			try {
				return characterFromString(valueString);
			} catch (NumberFormatException nfe) {
				throw new IllegalArgumentException("Value " + value
						+ " cannot be coverted to "
						+ Character.class.getName() + " : " + nfe.getMessage(),
						nfe);
			}
		}
	}

	@edu.umd.cs.findbugs.annotations.SuppressWarnings("BX_UNBOXED_AND_COERCED_FOR_TERNARY_OPERATOR")
	private static Character characterFromString(String valueString) {
		// Strings longer than one character are decoded as numeric codes, so " 65 " (trimmed to
		// "65") and "0x41" both give 'A', while "ab" throws NumberFormatException for the caller
		// to wrap. A single character is taken literally, so "7" gives '7', not code 7. An empty
		// string gives char 0; the annotation covers the char/int mix in the ternary.
		return new Character(
				valueString.length() > 1 ? (char) Long.decode(valueString)
						.intValue() : (valueString.length() == 1 ? valueString
						.charAt(0) : 0));
	}

	public static Short convertShort(Object value) throws IllegalArgumentException {
		if (value == null) {
			return null;
		}
		if (value instanceof Short) {
			return (Short) value;
		} else if (value instanceof Number) {
			// Other Number types narrow silently, e.g. Integer 70000 becomes 4464.
			return ((Number) value).shortValue();
		} else {
			try {
				// Decoded as an int first, then narrowed, so "70000" also yields 4464 rather than
				// failing.
				return Integer.decode(value.toString()).shortValue();
			} catch (NumberFormatException nfe) {
				throw new IllegalArgumentException("Value " + value
						+ " cannot be coverted to " + Short.class.getName()
						+ " : " + nfe.getMessage(), nfe);
			}
		}
	}

	public static Integer convertInteger(Object value)
			throws IllegalArgumentException {
		if (value instanceof Integer) {
			return (Integer) value;
		} else if (value instanceof Number) {
			// Fractions are truncated and large values wrap: Double 2.9 gives 2.
			return new Integer(((Number) value).intValue());
		} else if (value == null) {
			return null;
		} else {
			try {
				// Decoding as long and casting keeps the low 32 bits, so "4294967297" yields 1;
				// only text outside the long range throws.
				return new Integer((int) (long) Long.decode(value.toString()));
			} catch (NumberFormatException nfe) {
				throw new IllegalArgumentException("Value " + value
						+ " cannot be coverted to " + Integer.class.getName()
						+ " : " + nfe.getMessage(), nfe);
			}
		}
	}

	public static Long convertLong(Object value) throws IllegalArgumentException {
		if (value instanceof Long) {
			return (Long) value;
		} else if (value instanceof Number) {
			return new Long(((Number) value).longValue());
		} else if (value == null) {
			return null;
		} else {
			try {
				// Long.decode accepts signs and radix prefixes, so "-0x10" gives -16.
				return Long.decode(value.toString());
			} catch (NumberFormatException nfe) {
				throw new IllegalArgumentException("Value " + value
						+ " cannot be coverted to " + Long.class.getName()
						+ " : " + nfe.getMessage(), nfe);
			}
		}
	}

	public static Float convertFloat(Object value) throws IllegalArgumentException {
		if (value instanceof Float) {
			return (Float) value;
		} else if (value instanceof Number) {
			// A long or double converted to float may lose precision.
			return new Float(((Number) value).floatValue());
		} else if (value == null) {
			return null;
		} else {
			try {
				// Float.valueOf accepts forms such as "1e3", "NaN", "Infinity" and a trailing "f"
				// or "d" suffix.
				return Float.valueOf(value.toString());
			} catch (NumberFormatException nfe) {
				throw new IllegalArgumentException("Value " + value
						+ " cannot be coverted to " + Float.class.getName()
						+ " : " + nfe.getMessage(), nfe);
			}
		}
	}

	public static Double convertDouble(Object value)
			throws IllegalArgumentException {
		if (value instanceof Double) {
			return (Double) value;
		} else if (value instanceof Number) {
			return new Double(((Number) value).doubleValue());
		} else if (value == null) {
			return null;
		} else {
			try {
				// Accepts the same textual forms as Float.valueOf, at double precision.
				return Double.valueOf(value.toString());
			} catch (NumberFormatException nfe) {
				throw new IllegalArgumentException("Value " + value
						+ " cannot be coverted to " + Double.class.getName()
						+ " : " + nfe.getMessage(), nfe);
			}
		}
	}

	public static BigInteger convertBigInteger(Object value)
			throws IllegalArgumentException {
		if (value == null) {
			return null;
		} else if (value instanceof BigInteger) {
			return (BigInteger) value;
		} else if (value instanceof Number) {
			// Going through longValue drops fractions and range, so Double 2.9 gives 2, and a
			// BigDecimal input is truncated the same way.
			return BigInteger.valueOf(((Number) value).longValue());
		} else {
			try {
				// The BigInteger constructor reads decimal digits only, so "0x10" throws here
				// although convertLong would accept it.
				return new BigInteger(value.toString());
			} catch (NumberFormatException nfe) {
				throw new IllegalArgumentException("Value " + value
						+ " cannot be coverted to "
						+ BigInteger.class.getName() + " : "
						+ nfe.getMessage(), nfe);
			}
		}
	}

	public static BigDecimal convertBigDecimal(Object value)
			throws IllegalArgumentException {
		if (value == null) {
			return null;
		} else if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		} else if (value instanceof Number) {
			// BigDecimal.valueOf(double) uses the double's shortest string form, so Float 0.1f
			// becomes 0.10000000149011612 and longs beyond 2^53 lose digits.
			return BigDecimal.valueOf(((Number) value).doubleValue());
		} else {
			try {
				return new BigDecimal(value.toString());
			} catch (NumberFormatException nfe) {
				throw new IllegalArgumentException("Value " + value
						+ " cannot be coverted to "
						+ BigDecimal.class.getName() + " : "
						+ nfe.getMessage(), nfe);
			}
		}
	}

	/** Enums have to be handled as raw types */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Enum<?> convertEnum(Class type, Object value)
			throws IllegalArgumentException {
		if (value == null) {
			return null;
		} else {
			String enumValue = value.toString();
			// The text must match a constant name exactly, case included; otherwise Enum.valueOf
			// throws IllegalArgumentException.
			return Enum.valueOf(type, enumValue);
		}
	}

	public static String convertString(Object value) {
		if (value == null) {
			return null;
		} else if (value instanceof String) {
			return (String) value;
		} else {
			return value.toString();
		}
	}

	@SuppressWarnings("rawtypes")
	public static Map convertMap(Object value) throws IllegalArgumentException {
		if (value == null) {
			return null;
		}

		if (value instanceof Map) {
			// An existing Map is returned as the same instance, and its keys and values are not
			// checked or converted.
			return (Map) value;
		} else if (value instanceof Dictionary) {
			@SuppressWarnings("unchecked")
			Dictionary<String, Object> input = (Dictionary<String, Object>) value;
			Map<String, Object> output = new HashMap<String, Object>(
					input.size());
			// Keys are read as String; a non-String key makes the assignment in the loop throw
			// ClassCastException.
			Enumeration<String> keys = input.keys();
			String key = null;
			while (keys.hasMoreElements()) {
				key = keys.nextElement();
				output.put(key, input.get(key));
			}
			return output;
		} else {
			throw new IllegalArgumentException("Value of type "
					+ value.getClass().getName() + " cannot be coverted to "
					+ Map.class.getName());
		}
	}

	@SuppressWarnings("rawtypes")
	public static Dictionary convertDictionary(Object value) throws IllegalArgumentException {
		if (value == null) {
			return null;
		}
		if (value instanceof Dictionary) {
			// An existing Dictionary is returned as the same instance, uncopied.
			return (Dictionary) value;
		} else if (value instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<String, Object> input = (Map<String, Object>) value;
			int inputSize = input.size();
			Dictionary<String, Object> output = new Hashtable<String, Object>(
					inputSize);
			for (Map.Entry<String, Object> entry : input.entrySet()) {
				// Hashtable rejects null keys and values, so a source map containing a null value
				// makes this put throw NullPointerException.
				output.put(entry.getKey(), entry.getValue());
			}
			return output;
		} else {
			throw new IllegalArgumentException("Value of type "
					+ value.getClass().getName() + " cannot be coverted to "
					+ Dictionary.class.getName());
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Collection convertCollection(Object value) throws IllegalArgumentException {
		if (value == null) {
			return null;
		} else if (value instanceof Collection) {
			// Even a Collection input is copied into a new ArrayList, so callers never get the
			// source instance back; elements are copied but not converted.
			Collection input = (Collection) value;
			int inputSize = input.size();
			Collection output = new ArrayList(inputSize);
			for (Object inputValue : input) {
				output.add(inputValue);
			}
			return output;
		} else if (value.getClass().isArray()) {
			int inputSize = Array.getLength(value);
			Collection output = new ArrayList(inputSize);
			for (int i = 0; i < inputSize; i++) {
				// Array.get boxes primitive elements, so int[] {1, 2} becomes a list of Integer 1
				// and Integer 2.
				output.add(Array.get(value, i));
			}
			return output;
		} else {
			throw new IllegalArgumentException("Value of type "
					+ value.getClass().getName() + " cannot be coverted to "
					+ Collection.class.getName());
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static List convertList(Object value) throws IllegalArgumentException {
		if (value == null) {
			return null;
		} else if (value instanceof Collection) {
			Collection input = (Collection) value;
			int inputSize = input.size();
			List output = new ArrayList(inputSize);
			for (Object inputValue : input) {
				output.add(inputValue);
			}
			return output;
		} else if (value.getClass().isArray()) {
			int inputSize = Array.getLength(value);
			List output = new ArrayList(inputSize);
			for (int i = 0; i < inputSize; i++) {
				output.add(Array.get(value, i));
			}
			return output;
		} else {
			throw new IllegalArgumentException("Value of type "
					+ value.getClass().getName() + " cannot be coverted to "
					+ List.class.getName());
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Set convertSet(Object value) throws IllegalArgumentException {
		if (value == null) {
			return null;
		} else if (value instanceof Collection) {
			Collection input = (Collection) value;
			int inputSize = input.size();
			// A HashSet removes duplicates and does not keep order: [1, 1, 2] becomes {1, 2}.
			Set output = new HashSet(inputSize);
			for (Object inputValue : input) {
				output.add(inputValue);
			}
			return output;
		} else if (value.getClass().isArray()) {
			int inputSize = Array.getLength(value);
			Set output = new HashSet(inputSize);
			for (int i = 0; i < inputSize; i++) {
				output.add(Array.get(value, i));
			}
			return output;
		} else {
			throw new IllegalArgumentException("Value of type "
					+ value.getClass().getName() + " cannot be coverted to "
					+ Set.class.getName());
		}
	}

	@SuppressWarnings("rawtypes")
	public static Object convertArray(Object value, Class type)
			throws IllegalArgumentException {
		if (value == null) {
			return null;
		}

		// The target must be an array class; its component class drives the per-element
		// conversion.
		Class componentType = type.getComponentType();
		if (value instanceof Collection) {
			Collection input = (Collection) value;
			int inputSize = input.size();
			int i = 0;
			Object output = Array.newInstance(componentType, inputSize);
			for (Object inputValue : input) {
				// Elements are placed in the collection's iteration order. For a primitive
				// component type, Array.set unboxes each value, and a null element makes it throw
				// IllegalArgumentException.
				Array.set(output, i++, convertObject(inputValue, componentType));
			}
			return output;
		} else if (value.getClass().isArray()) {
			int inputSize = Array.getLength(value);
			Object output = Array.newInstance(componentType, inputSize);
			for (int i = 0; i < inputSize; i++) {
				Array.set(output, i, convertObject(Array.get(value, i),
						componentType));
			}
			return output;
		} else {
			throw new IllegalArgumentException("Value of type "
					+ value.getClass().getName() + " cannot be coverted to "
					+ type);
		}
	}

	@SuppressWarnings("rawtypes")
	public static Map convertGenericMap(Object value,
			ParameterizedType parameterizedType) throws IllegalArgumentException {
		if (value == null) {
			return null;
		}

		Type[] actualTypeArguments = parameterizedType.getActualTypeArguments();
		// Only String-keyed maps are accepted, so Map<Integer, X> is rejected; keys are copied as
		// they are, and only the values are converted.
		if (actualTypeArguments.length != 2
				|| !String.class.equals(actualTypeArguments[0])) {
			throw new IllegalArgumentException("Unexpected parameterized type "
					+ parameterizedType);
		}
		Type valuesType = actualTypeArguments[1];

		if (value instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<String, Object> input = (Map<String, Object>) value;
			Map<String, Object> output = new HashMap<String, Object>(
					input.size());

			for (Map.Entry<String, Object> entry : input.entrySet()) {
				// Each value is converted recursively, so Map<String, List<Integer>> also converts
				// nested list elements.
				output.put(entry.getKey(),
						convertObject(entry.getValue(), valuesType));
			}

			return output;
		} else if (value instanceof Dictionary) {
			@SuppressWarnings({ "unchecked" })
			Dictionary<String, Object> input = (Dictionary<String, Object>) value;
			Map<String, Object> output = new HashMap<String, Object>(
					input.size());
			Enumeration<String> keys = input.keys();
			String key = null;
			while (keys.hasMoreElements()) {
				key = keys.nextElement();
				// A Dictionary source is read the same way, through its key enumeration, and the
				// output is a HashMap.
				output.put(key, convertObject(input.get(key), valuesType));
			}
			return output;
		} else {
			throw new IllegalArgumentException("Value of type "
					+ value.getClass().getName() + " cannot be coverted to "
					+ parameterizedType);
		}
	}

	@SuppressWarnings("rawtypes")
	public static Dictionary convertGenericDictionary(Object value,
			ParameterizedType parameterizedType) throws IllegalArgumentException {
		if (value == null) {
			return null;
		}

		Type[] actualTypeArguments = parameterizedType.getActualTypeArguments();
		if (actualTypeArguments.length != 2
				|| !String.class.equals(actualTypeArguments[0])) {
			throw new IllegalArgumentException("Unexpected parameterized type "
					+ parameterizedType);
		}
		Type valuesType = actualTypeArguments[1];

		if (value instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<String, Object> input = (Map<String, Object>) value;
			// The output is a Hashtable, so any value that converts to null makes put throw
			// NullPointerException.
			Dictionary<String, Object> output = new Hashtable<String, Object>(
					input.size());

			for (Map.Entry<String, Object> entry : input.entrySet()) {
				output.put(entry.getKey(),
						convertObject(entry.getValue(), valuesType));
			}

			return output;
		} else if (value instanceof Dictionary) {
			@SuppressWarnings({ "unchecked" })
			Dictionary<String, Object> input = (Dictionary<String, Object>) value;
			Dictionary<String, Object> output = new Hashtable<String, Object>(
					input.size());
			Enumeration<String> keys = input.keys();
			String key = null;
			while (keys.hasMoreElements()) {
				key = keys.nextElement();
				output.put(key, convertObject(input.get(key), valuesType));
			}
			return output;
		} else {
			throw new IllegalArgumentException("Value of type "
					+ value.getClass().getName() + " cannot be coverted to "
					+ parameterizedType);
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Collection convertGenericCollection(Object value,
			ParameterizedType parameterizedType) throws IllegalArgumentException {
		if (value == null) {
			return null;
		}

		Type[] actualTypeArguments = parameterizedType.getActualTypeArguments();
		// Exactly one type argument is required, since it defines the element type.
		if (actualTypeArguments.length != 1) {
			throw new IllegalArgumentException("Unexpected parameterized type "
					+ parameterizedType);
		}
		Type elementsType = actualTypeArguments[0];

		if (value instanceof Collection) {
			Collection input = (Collection) value;
			int inputSize = input.size();
			Collection output = new ArrayList(inputSize);
			for (Object inputValue : input) {
				// Each element is converted on its own, so List<Integer> from ["1", "0x2"] gives
				// [1, 2].
				output.add(convertObject(inputValue, elementsType));
			}
			return output;
		} else if (value.getClass().isArray()) {
			int inputSize = Array.getLength(value);
			Collection output = new ArrayList(inputSize);
			for (int i = 0; i < inputSize; i++) {
				output.add(convertObject(Array.get(value, i), elementsType));
			}
			return output;
		} else {
			throw new IllegalArgumentException("Value of type "
					+ value.getClass().getName() + " cannot be coverted to "
					+ parameterizedType);
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static List convertGenericList(Object value,
			ParameterizedType parameterizedType) throws IllegalArgumentException {
		if (value == null) {
			return null;
		}

		Type[] actualTypeArguments = parameterizedType.getActualTypeArguments();
		if (actualTypeArguments.length != 1) {
			throw new IllegalArgumentException("Unexpected parameterized type "
					+ parameterizedType);
		}
		Type elementsType = actualTypeArguments[0];

		if (value instanceof Collection) {
			Collection input = (Collection) value;
			int inputSize = input.size();
			List output = new ArrayList(inputSize);
			for (Object inputValue : input) {
				output.add(convertObject(inputValue, elementsType));
			}
			return output;
		} else if (value.getClass().isArray()) {
			int inputSize = Array.getLength(value);
			List output = new ArrayList(inputSize);
			for (int i = 0; i < inputSize; i++) {
				output.add(convertObject(Array.get(value, i), elementsType));
			}
			return output;
		} else {
			throw new IllegalArgumentException("Value of type "
					+ value.getClass().getName() + " cannot be coverted to "
					+ parameterizedType);
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Set convertGenericSet(Object value,
			ParameterizedType parameterizedType) throws IllegalArgumentException {
		if (value == null) {
			return null;
		}

		Type[] actualTypeArguments = parameterizedType.getActualTypeArguments();
		if (actualTypeArguments.length != 1) {
			throw new IllegalArgumentException("Unexpected parameterized type "
					+ parameterizedType);
		}
		Type elementsType = actualTypeArguments[0];

		if (value instanceof Collection) {
			Collection input = (Collection) value;
			int inputSize = input.size();
			Set output = new HashSet(inputSize);
			for (Object inputValue : input) {
				// Duplicates are detected after conversion, so Set<Integer> from ["1", "01"]
				// yields {1}, because "01" decodes as octal 1.
				output.add(convertObject(inputValue, elementsType));
			}
			return output;
		} else if (value.getClass().isArray()) {
			int inputSize = Array.getLength(value);
			Set output = new HashSet(inputSize);
			for (int i = 0; i < inputSize; i++) {
				output.add(convertObject(Array.get(value, i), elementsType));
			}
			return output;
		} else {
			throw new IllegalArgumentException("Value of type "
					+ value.getClass().getName() + " cannot be coverted to "
					+ parameterizedType);
		}
	}

	public static Object convertGenericArray(Object value,
			GenericArrayType genericArrayType) throws IllegalArgumentException {
		if (value == null) {
			return null;
		}
		Type genericComponentType = genericArrayType.getGenericComponentType();
		@SuppressWarnings({ "rawtypes", "unchecked" })
		Class componentType = Object.class;
		if (genericComponentType instanceof Class<?>) {
			componentType = (Class<?>) genericComponentType;
		} else if (genericComponentType instanceof ParameterizedType) {
			// For parametrized component type we use the raw underlying type as
			// an array component type
			ParameterizedType parameterizedComponentType = (ParameterizedType) genericComponentType;
			Type rawComponentType = parameterizedComponentType.getRawType();
			if (rawComponentType instanceof Class) {
				componentType = (Class) rawComponentType;
			}
		}
		if (value instanceof Collection) {
			Collection<?> input = (Collection<?>) value;
			int inputSize = input.size();
			int i = 0;
			Object output = Array.newInstance(componentType, inputSize);
			for (Object inputValue : input) {
				// The array's class uses the raw component type, but each element is converted
				// with the full generic component type, so nested type arguments still apply.
				Array.set(output, i++,
						convertObject(inputValue, genericComponentType));
			}
			return output;
		} else if (value.getClass().isArray()) {
			int inputSize = Array.getLength(value);
			Object output = Array.newInstance(componentType, inputSize);
			for (int i = 0; i < inputSize; i++) {
				Array.set(output, i,
						convertObject(Array.get(value, i), genericComponentType));
			}
			return output;
		} else {
			throw new IllegalArgumentException("Value of type "
					+ value.getClass().getName() + " cannot be coverted to "
					+ genericArrayType);
		}
	}

	@SuppressWarnings("rawtypes")
	public static Object convertBean(Object value, Class type)
			throws IllegalArgumentException {
		if (value == null) {
			return null;
		} else {
			// Only a Map of field names to values can become a bean; any other input is rejected
			// at the end.
			if (value instanceof Map) {
				@SuppressWarnings("unchecked")
				Map<String, Object> beanData = (Map<String, Object>) value;
				Map<String, Object> beanFields = new HashMap<>(
						beanData.size());
				Constructor constructor = null;
				try {
					// getConstructor finds only public constructors; when none takes a Map, the
					// exception is swallowed and the setter-based path runs instead.
					constructor = type.getConstructor(Map.class);
				} catch (Exception e) {
					// No constructor with a Map can be used
				}
				if (constructor != null) {
					String fieldName = null;
					Object fieldValue = null;
					Type filedType = null;
					for (Map.Entry<String, Object> fieldData : beanData.entrySet()) {
						fieldName = fieldData.getKey();
						fieldValue = fieldData.getValue();
						// In this path every key must resolve to a bean field, so a single unknown
						// key rejects the whole input.
						filedType = ReflectionUtils.getBeanFieldGenericType(
								type, fieldName);
						if (filedType == null) {
							throw new IllegalArgumentException("Field "
									+ fieldName + " cannot be found for type "
									+ type.getName());
						}
						// The constructor receives a new map holding the converted values, not the
						// caller's map.
						beanFields.put(fieldName,
								convertObject(fieldValue, filedType));
					}
					try {
						return constructor.newInstance(beanFields);
					} catch (Throwable e) {
						throw new IllegalArgumentException("Type "
								+ type.getName()
								+ " cannot be instantiated using "
								+ "constructor with argument " + beanFields, e);
					}
				} else {
					Object bean = null;
					try {
						// Class.newInstance needs an accessible no-argument constructor.
						bean = type.newInstance();
					} catch (Throwable e) {
						throw new IllegalArgumentException("Type "
								+ type.getName()
								+ " cannot be instantiated using "
								+ "constructor with no arguments", e);
					}
					String fieldName = null;
					Object fieldValue = null;
					Method fieldSetter = null;
					for (Map.Entry<String, Object> fieldData : beanData.entrySet()) {
						fieldName = fieldData.getKey();
						fieldValue = fieldData.getValue();
						fieldSetter = ReflectionUtils.getBeanFieldSetter(type,
								fieldName);
						// Unlike the constructor path, keys without a setter are silently skipped
						// here.
						if (fieldSetter != null) {
							// The setter's first generic parameter type drives the conversion, so
							// a setter taking List<Long> gets converted list elements.
							fieldValue = convertObject(fieldValue,
									fieldSetter.getGenericParameterTypes()[0]);
							try {
								fieldSetter.invoke(bean, fieldValue);
							} catch (Exception e) {
								throw new IllegalArgumentException("Field "
										+ fieldName + " cannot be set for type "
										+ type.getName(), e);
							}
						}
					}
					return bean;
				}
			} else {
				throw new IllegalArgumentException("Value of type "
						+ value.getClass().getName()
						+ " cannot be coverted to " + type);
			}
		}
	}

	private static Object convertParameterizedType(
			ParameterizedType parameterizedType, Object value) {
		Type rawType = parameterizedType.getRawType();
		// Raw types are matched by exact equality with the five interfaces, so concrete types such
		// as ArrayList<String> fall through and throw.
		if (Map.class.equals(rawType)) {
			return convertGenericMap(value, parameterizedType);
		} else if (Dictionary.class.equals(rawType)) {
			return convertGenericDictionary(value, parameterizedType);
		} else if (Collection.class.equals(rawType)) {
			return convertGenericCollection(value, parameterizedType);
		} else if (List.class.equals(rawType)) {
			return convertGenericList(value, parameterizedType);
		} else if (Set.class.equals(rawType)) {
			return convertGenericSet(value, parameterizedType);
		} else {
			throw new IllegalArgumentException(
					"Unexpected parameterized type " + parameterizedType);
		}
	}

	@SuppressWarnings("rawtypes")
	private static Object convertBasicType(Object value, Class type) {
		// Enum subclasses are matched first, since any enum class is assignable to Enum.
		if (Enum.class.isAssignableFrom(type)) {
			return convertEnum(type, value);
		} else if (Character.class.equals(type) || char.class.equals(type)) {
			return convertCharacter(value);
		} else if (String.class.equals(type)) {
			return convertString(value);
		} else {
			return convertNumericType(value, type);
		}
	}

	@SuppressWarnings("rawtypes")
	private static Object convertNumericType(Object value, Class type) {
		if (Byte.class.equals(type) || byte.class.equals(type)) {
			return convertByte(value);
		} else if (Short.class.equals(type) || short.class.equals(type)) {
			return convertShort(value);
		} else if (Integer.class.equals(type) || int.class.equals(type)) {
			return convertInteger(value);
		} else if (Long.class.equals(type) || long.class.equals(type)) {
			return convertLong(value);
		} else if (Boolean.class.equals(type) || boolean.class.equals(type)) {
			return convertBoolean(value);
		} else if (Float.class.equals(type) || float.class.equals(type)) {
			return convertFloat(value);
		} else if (Double.class.equals(type) || double.class.equals(type)) {
			return convertDouble(value);
		} else if (BigInteger.class.equals(type)) {
			return convertBigInteger(value);
		} else if (BigDecimal.class.equals(type)) {
			return convertBigDecimal(value);
		} else {
			return convertContainerType(value, type);
		}
	}

	@SuppressWarnings("rawtypes")
	private static Object convertContainerType(Object value, Class type) {
		// Exact class equality means HashMap or ArrayList targets do not match here and fall
		// through to convertBean.
		if (Map.class.equals(type)) {
			return convertMap(value);
		} else if (Dictionary.class.equals(type)) {
			return convertDictionary(value);
		} else if (Collection.class.equals(type)) {
			return convertCollection(value);
		} else if (List.class.equals(type)) {
			return convertList(value);
		} else if (Set.class.equals(type)) {
			return convertSet(value);
		} else if (type.isArray()) {
			return convertArray(value, type);
		} else {
			// Every remaining class is treated as a bean, so for example a String value aimed at
			// such a class makes convertBean throw.
			return convertBean(value, type);
		}
	}
}
