/*
 * Converts Java values to org.json values and back. toJson asks the marshallers, then handles
 * scalars, enums, dates, arrays, collections and maps itself, and otherwise writes a bean's getter
 * values, found by java.beans introspection. Each fromJson overload also asks the marshallers
 * first, then builds a target Type, using Parameterized to carry map and collection element types,
 * and passes it to convert. convert picks a branch by the raw class and calls itself with the
 * element, key, value or setter parameter types. The marshaller array is copied at construction
 * and never changed afterwards.
 */
package com.zalnoren.util.json;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Converts Java values to and from JSON by looking at them: strings, numbers, booleans and
 * characters stay as they are, enums become their names, dates their milliseconds, arrays and
 * collections JSON arrays, maps JSON objects, and any other object (a bean) a JSON object of its
 * readable properties. Back from JSON, values are converted to the requested types, including the
 * element types of arrays, collections and maps, and beans are created with their no-argument
 * constructor and filled through their setters. The given {@link Marshaller}s are asked first, for
 * every value, and take over where they return non-null.
 */
public class Introspector implements Marshaller {

	/**
	 * Shared instance whose marshaller array is empty, so every conversion uses the built-in
	 * rules.
	 */
	private static final Introspector DEFAULT = new Introspector(new Marshaller[0]);

	private final Marshaller[] marshallers;

	/**
	 * @param marshallers the marshallers to ask first, in order
	 */
	public Introspector(Marshaller[] marshallers) {
		// The clone keeps later changes to the caller's array from reaching this instance; null
		// counts as no marshallers.
		this.marshallers = marshallers == null ? new Marshaller[0] : marshallers.clone();
	}

	/**
	 * @return the introspector without marshallers
	 */
	public static Introspector getDefaultInstance() {
		return DEFAULT;
	}

	public Object toJson(Object object) throws SerializationException {
		return toJson(object, null);
	}

	public Object toJson(Object object, Class<?> inputType) throws IllegalArgumentException, SerializationException {
		// The first non-null result wins and null means "not handled", so a marshaller that wants
		// JSON null must return JSONObject.NULL.
		for (Marshaller marshaller : marshallers) {
			Object json = marshaller.toJson(object, inputType);
			if (json != null) {
				return json;
			}
		}
		if (object == null) {
			return JSONObject.NULL;
		}
		if (object instanceof String || object instanceof Number || object instanceof Boolean
				|| object instanceof JSONObject || object instanceof JSONArray || object == JSONObject.NULL) {
			return object;
		}
		if (object instanceof Character) {
			return object.toString();
		}
		if (object instanceof Enum) {
			return ((Enum<?>) object).name();
		}
		if (object instanceof Date) {
			// Stored as epoch milliseconds, which the Date branch of convertScalar turns back into
			// a Date.
			return Long.valueOf(((Date) object).getTime());
		}
		if (object.getClass().isArray()) {
			JSONArray array = new JSONArray();
			int length = Array.getLength(object);
			for (int i = 0; i < length; i++) {
				// Elements go through toJson without an input type, so each nested bean is
				// described by its own runtime class. Array.get boxes primitive elements.
				array.put(toJson(Array.get(object, i)));
			}
			return array;
		}
		if (object instanceof Collection) {
			JSONArray array = new JSONArray();
			for (Object element : (Collection<?>) object) {
				array.put(toJson(element));
			}
			return array;
		}
		if (object instanceof Map) {
			JSONObject json = new JSONObject();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
				// Keys become String.valueOf(key), so a null key becomes "null". Two keys with the
				// same text collapse into one, and the entry put last wins.
				json.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
			}
			return json;
		}
		// A given input type limits the output to the properties of that type. A bean passed with
		// an interface type shows only that interface's getters.
		return beanToJson(object, inputType != null ? inputType : object.getClass());
	}

	private JSONObject beanToJson(Object bean, Class<?> type) throws SerializationException {
		JSONObject json = new JSONObject();
		for (PropertyDescriptor property : properties(type)) {
			Method getter = property.getReadMethod();
			if (getter == null) {
				continue;
			}
			try {
				// setAccessible lets the getters of non-public classes be called.
				getter.setAccessible(true);
				json.put(property.getName(), toJson(getter.invoke(bean)));
			} catch (IllegalAccessException e) {
				throw new SerializationException("Cannot read property " + property.getName() + " of " + type.getName(), e);
			} catch (InvocationTargetException e) {
				// The getter's own exception, not the reflective wrapper, becomes the cause.
				throw new SerializationException("Cannot read property " + property.getName() + " of " + type.getName(), e.getCause());
			}
		}
		return json;
	}

	private static PropertyDescriptor[] properties(Class<?> type) throws SerializationException {
		try {
			// getBeanInfo with a stop class requires that class to be a superclass, which Object
			// is not for an interface. For classes, stopping at Object leaves out getClass as a
			// property.
			BeanInfo info = type.isInterface() ? java.beans.Introspector.getBeanInfo(type)
					: java.beans.Introspector.getBeanInfo(type, Object.class);
			return info.getPropertyDescriptors();
		} catch (IntrospectionException e) {
			throw new SerializationException("Cannot introspect " + type.getName(), e);
		}
	}

	public Object fromJson(JSONArray data, Class<?> outputType, Class<?>... elementTypes) throws SerializationException {
		for (Marshaller marshaller : marshallers) {
			Object value = marshaller.fromJson(data, outputType, elementTypes);
			if (value != null) {
				return value;
			}
		}
		// Example: fromJson(array, List.class, Map.class, Integer.class) gives the chain {List,
		// Map, Integer}, which typeOf turns into a List of Maps from String to Integer.
		Class<?>[] chain = new Class<?>[1 + (elementTypes == null ? 0 : elementTypes.length)];
		chain[0] = outputType;
		if (elementTypes != null) {
			System.arraycopy(elementTypes, 0, chain, 1, elementTypes.length);
		}
		return convert(data, typeOf(chain));
	}

	public Object fromJson(JSONObject data, Class<?> outputType) throws SerializationException {
		for (Marshaller marshaller : marshallers) {
			Object value = marshaller.fromJson(data, outputType);
			if (value != null) {
				return value;
			}
		}
		return convert(data, outputType);
	}

	public Object fromJson(JSONObject data, Class<?> outputType, Class<?> keyType, Class<?> valueType) throws SerializationException {
		for (Marshaller marshaller : marshallers) {
			Object value = marshaller.fromJson(data, outputType, keyType, valueType);
			if (value != null) {
				return value;
			}
		}
		// Missing types default to Map, String keys and Object values.
		Class<?> mapType = outputType != null ? outputType : Map.class;
		return convert(data, new Parameterized(mapType, keyType != null ? keyType : String.class,
				valueType != null ? valueType : Object.class));
	}

	public Object fromJson(String data, Class<?> outputType) throws SerializationException {
		for (Marshaller marshaller : marshallers) {
			Object value = marshaller.fromJson(data, outputType);
			if (value != null) {
				return value;
			}
		}
		return convert(data, outputType);
	}

	public Object fromJson(Number data, Class<?> outputType) throws SerializationException {
		for (Marshaller marshaller : marshallers) {
			Object value = marshaller.fromJson(data, outputType);
			if (value != null) {
				return value;
			}
		}
		return convert(data, outputType);
	}

	public Object fromJson(Boolean data, Class<?> outputType) throws SerializationException {
		for (Marshaller marshaller : marshallers) {
			Object value = marshaller.fromJson(data, outputType);
			if (value != null) {
				return value;
			}
		}
		return convert(data, outputType);
	}

	/**
	 * Turns a chain of classes, outermost first, into a type: a map or collection class is
	 * parameterized with the type the rest of the chain gives (map keys are strings).
	 *
	 * @param chain the classes; an empty chain or a null first class means any type
	 * @return the type
	 */
	static Type typeOf(Class<?>[] chain) {
		return typeOf(chain, 0);
	}

	/**
	 * Only a map or collection class uses the next class in the chain, so anything after a
	 * non-container class is ignored. A null class or the end of the chain gives Object at that
	 * position.
	 */
	private static Type typeOf(Class<?>[] chain, int index) {
		if (chain == null || index >= chain.length || chain[index] == null) {
			return Object.class;
		}
		Class<?> type = chain[index];
		if (index + 1 < chain.length) {
			if (Map.class.isAssignableFrom(type)) {
				return new Parameterized(type, String.class, typeOf(chain, index + 1));
			}
			if (Collection.class.isAssignableFrom(type)) {
				return new Parameterized(type, typeOf(chain, index + 1));
			}
		}
		return type;
	}

	/**
	 * Converts a JSON value to a Java type.
	 *
	 * @param json the JSON value
	 * @param type the type; Object (or a type variable) gives maps, lists, strings, numbers and
	 *        booleans
	 * @return the Java value
	 * @throws SerializationException if the value does not fit the type
	 */
	Object convert(Object json, Type type) throws SerializationException {
		// rawClass turns type variables and wildcards into Object, so values of those types take
		// the natural branch.
		Class<?> raw = rawClass(type);
		if (json == null || json == JSONObject.NULL) {
			// JSON null becomes null, or for a primitive target its zero value, read from a fresh
			// one-element array: int gives 0, boolean gives false.
			return raw.isPrimitive() ? Array.get(Array.newInstance(raw, 1), 0) : null;
		}
		if (raw == Object.class) {
			return natural(json);
		}
		if (raw.isArray()) {
			JSONArray array = asArray(json, type);
			// A generic array keeps its generic component, so the elements of a List<String>[]
			// convert as List<String>. The array itself is created from the raw component class,
			// because Array.newInstance needs a Class.
			Type componentType = type instanceof GenericArrayType
					? ((GenericArrayType) type).getGenericComponentType() : raw.getComponentType();
			Object result = Array.newInstance(raw.getComponentType(), array.length());
			for (int i = 0; i < array.length(); i++) {
				Array.set(result, i, convert(array.get(i), componentType));
			}
			return result;
		}
		if (Collection.class.isAssignableFrom(raw)) {
			JSONArray array = asArray(json, type);
			// Without a type argument, as for a raw List, elements are converted to Object and so
			// take their natural form.
			Type elementType = typeArgument(type, 0);
			Collection<Object> result = newCollection(raw);
			for (int i = 0; i < array.length(); i++) {
				result.add(convert(array.get(i), elementType));
			}
			return result;
		}
		if (Map.class.isAssignableFrom(raw)) {
			if (!(json instanceof JSONObject)) {
				throw mismatch(json, type);
			}
			JSONObject object = (JSONObject) json;
			Type keyType = typeArgument(type, 0);
			Type valueType = typeArgument(type, 1);
			Map<Object, Object> result = newMap(raw);
			for (Iterator<String> keys = object.keys(); keys.hasNext();) {
				String key = keys.next();
				// JSON keys are always strings and are converted to the key type. For Map<Integer,
				// ?> the key "7" goes through convertScalar, where BigDecimal("7").intValue()
				// gives 7.
				result.put(rawClass(keyType) == Object.class ? key : convert(key, keyType), convert(object.get(key), valueType));
			}
			return result;
		}
		// A value that already has the target type is returned as it is, for example a String for
		// String. An Integer for a Long target is not an instance and goes on to convertScalar.
		if (raw.isInstance(json)) {
			return json;
		}
		// A JSON object bound for a scalar type goes on to convertScalar, where it throws unless
		// the target is String or CharSequence.
		if (json instanceof JSONObject && !isScalar(raw)) {
			return jsonToBean((JSONObject) json, raw);
		}
		return convertScalar(json, raw);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static Object convertScalar(Object json, Class<?> type) throws SerializationException {
		// The text is taken before the JSON array and object check, so a String target accepts any
		// JSON value as its text.
		String text = json.toString();
		if (type == String.class || type == CharSequence.class) {
			return text;
		}
		if (json instanceof JSONArray || json instanceof JSONObject) {
			throw mismatch(json, type);
		}
		try {
			if (type == char.class || type == Character.class) {
				if (text.length() != 1) {
					throw mismatch(json, type);
				}
				return Character.valueOf(text.charAt(0));
			}
			if (type == boolean.class || type == Boolean.class) {
				// Only "true" or "false" in any case is accepted: "TRUE" gives true, and "yes"
				// throws a mismatch.
				if (!"true".equalsIgnoreCase(text) && !"false".equalsIgnoreCase(text)) {
					throw mismatch(json, type);
				}
				return Boolean.valueOf(text);
			}
			if (type.isEnum()) {
				// The enum constant must match the text exactly. An unknown name throws
				// IllegalArgumentException, which is wrapped below.
				return Enum.valueOf((Class<Enum>) type, text);
			}
			if (type == Date.class) {
				return new Date(json instanceof Number ? ((Number) json).longValue() : Long.parseLong(text));
			}
			// Text is trimmed and parsed as a BigDecimal, so " 42 " works for int.
			// NumberFormatException is an IllegalArgumentException and is caught below. Narrowing
			// truncates and wraps: 3.9 becomes the int 3, and 300 becomes the byte 44.
			Number number = json instanceof Number ? (Number) json : new BigDecimal(text.trim());
			if (type == int.class || type == Integer.class) {
				return Integer.valueOf(number.intValue());
			}
			if (type == long.class || type == Long.class) {
				return Long.valueOf(number.longValue());
			}
			if (type == double.class || type == Double.class) {
				return Double.valueOf(number.doubleValue());
			}
			if (type == float.class || type == Float.class) {
				return Float.valueOf(number.floatValue());
			}
			if (type == short.class || type == Short.class) {
				return Short.valueOf(number.shortValue());
			}
			if (type == byte.class || type == Byte.class) {
				return Byte.valueOf(number.byteValue());
			}
			if (type == BigDecimal.class) {
				return number instanceof BigDecimal ? number : new BigDecimal(number.toString());
			}
			if (type == BigInteger.class) {
				// The fraction is dropped: 2.7 becomes 2.
				return number instanceof BigInteger ? number : new BigDecimal(number.toString()).toBigInteger();
			}
			if (type == Number.class) {
				return number;
			}
		} catch (IllegalArgumentException e) {
			throw new SerializationException("Cannot convert '" + text + "' to " + type.getName(), e);
		}
		// Reached by scalar target types not listed above, such as other Number subclasses.
		throw mismatch(json, type);
	}

	private Object jsonToBean(JSONObject json, Class<?> type) throws SerializationException {
		// Interfaces and abstract classes cannot be instantiated, so they cannot be filled as
		// beans.
		if (type.isInterface() || Modifier.isAbstract(type.getModifiers())) {
			throw mismatch(json, type);
		}
		Object bean;
		try {
			// getDeclaredConstructor with setAccessible also allows a private no-argument
			// constructor.
			java.lang.reflect.Constructor<?> constructor = type.getDeclaredConstructor();
			constructor.setAccessible(true);
			bean = constructor.newInstance();
		} catch (NoSuchMethodException e) {
			throw new SerializationException("No constructor without arguments in " + type.getName(), e);
		} catch (InvocationTargetException e) {
			throw new SerializationException("Cannot create " + type.getName(), e.getCause());
		} catch (Exception e) {
			throw new SerializationException("Cannot create " + type.getName(), e);
		}
		for (PropertyDescriptor property : properties(type)) {
			Method setter = property.getWriteMethod();
			// Properties absent from the JSON keep the value the constructor set, and JSON keys
			// without a matching setter are ignored.
			if (setter == null || !json.has(property.getName())) {
				continue;
			}
			// The generic parameter type lets a setter taking List<Foo> receive Foo elements
			// rather than maps.
			Object value = convert(json.get(property.getName()), setter.getGenericParameterTypes()[0]);
			try {
				setter.setAccessible(true);
				setter.invoke(bean, value);
			} catch (IllegalAccessException e) {
				throw new SerializationException("Cannot set property " + property.getName() + " of " + type.getName(), e);
			} catch (InvocationTargetException e) {
				throw new SerializationException("Cannot set property " + property.getName() + " of " + type.getName(), e.getCause());
			}
		}
		return bean;
	}

	/**
	 * @return the JSON value as maps, lists, strings, numbers (decimals as Double) and booleans
	 */
	private static Object natural(Object json) {
		if (json == null || json == JSONObject.NULL) {
			return null;
		}
		if (json instanceof JSONObject) {
			JSONObject object = (JSONObject) json;
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			for (Iterator<String> keys = object.keys(); keys.hasNext();) {
				String key = keys.next();
				map.put(key, natural(object.get(key)));
			}
			return map;
		}
		if (json instanceof JSONArray) {
			JSONArray array = (JSONArray) json;
			List<Object> list = new ArrayList<Object>(array.length());
			for (int i = 0; i < array.length(); i++) {
				list.add(natural(array.get(i)));
			}
			return list;
		}
		if (json instanceof BigDecimal) {
			// A BigDecimal becomes a Double, so digits past double precision are lost. Other
			// numbers are returned as they are.
			return Double.valueOf(((BigDecimal) json).doubleValue());
		}
		return json;
	}

	private static JSONArray asArray(Object json, Type type) throws SerializationException {
		if (json instanceof JSONArray) {
			return (JSONArray) json;
		}
		throw mismatch(json, type);
	}

	/**
	 * @return whether the type is converted from a single JSON string, number or boolean
	 */
	private static boolean isScalar(Class<?> type) {
		// convert uses this to decide that a JSON object bound for one of these types is never
		// built as a bean.
		return type.isPrimitive() || type.isEnum() || type == String.class || type == CharSequence.class
				|| type == Boolean.class || type == Character.class || type == Date.class
				|| Number.class.isAssignableFrom(type);
	}

	@SuppressWarnings("unchecked")
	private static Collection<Object> newCollection(Class<?> type) throws SerializationException {
		// A concrete class is created with its no-argument constructor. For an interface or
		// abstract type the fallbacks are TreeSet for sorted sets, LinkedHashSet for other sets,
		// which keeps the JSON order, and ArrayList for everything else.
		if (!type.isInterface() && !Modifier.isAbstract(type.getModifiers())) {
			try {
				return (Collection<Object>) type.newInstance();
			} catch (Exception e) {
				throw new SerializationException("Cannot create " + type.getName(), e);
			}
		}
		if (SortedSet.class.isAssignableFrom(type)) {
			return new TreeSet<Object>();
		}
		if (Set.class.isAssignableFrom(type)) {
			return new LinkedHashSet<Object>();
		}
		return new ArrayList<Object>();
	}

	@SuppressWarnings("unchecked")
	private static Map<Object, Object> newMap(Class<?> type) throws SerializationException {
		// As with newCollection: a concrete class is instantiated directly, a sorted map type gets
		// a TreeMap, and any other abstract map type gets a LinkedHashMap.
		if (!type.isInterface() && !Modifier.isAbstract(type.getModifiers())) {
			try {
				return (Map<Object, Object>) type.newInstance();
			} catch (Exception e) {
				throw new SerializationException("Cannot create " + type.getName(), e);
			}
		}
		return SortedMap.class.isAssignableFrom(type) ? new TreeMap<Object, Object>() : new LinkedHashMap<Object, Object>();
	}

	private static Class<?> rawClass(Type type) {
		if (type instanceof Class) {
			return (Class<?>) type;
		}
		if (type instanceof ParameterizedType) {
			return rawClass(((ParameterizedType) type).getRawType());
		}
		if (type instanceof GenericArrayType) {
			// A generic array's class comes from a zero-length array of its raw component class.
			return Array.newInstance(rawClass(((GenericArrayType) type).getGenericComponentType()), 0).getClass();
		}
		return Object.class;
	}

	private static Type typeArgument(Type type, int index) {
		if (type instanceof ParameterizedType) {
			Type[] args = ((ParameterizedType) type).getActualTypeArguments();
			if (index < args.length) {
				return args[index];
			}
		}
		// A raw type, or an index past its arguments, gives Object.
		return Object.class;
	}

	private static SerializationException mismatch(Object json, Type type) {
		return new SerializationException("Cannot convert " + json + " to " + type);
	}

	/**
	 * A map or collection type with its type arguments.
	 */
	private static final class Parameterized implements ParameterizedType {
		private final Class<?> raw;
		private final Type[] arguments;

		Parameterized(Class<?> raw, Type... arguments) {
			this.raw = raw;
			this.arguments = arguments;
		}

		public Type[] getActualTypeArguments() {
			// The clone keeps callers from changing the stored arguments.
			return arguments.clone();
		}

		public Type getRawType() {
			return raw;
		}

		public Type getOwnerType() {
			return null;
		}

		@Override
		public String toString() {
			// Example: a List with String as its argument prints as "java.util.List<class
			// java.lang.String>", because Class.toString adds "class "; this text shows up in
			// mismatch messages.
			return raw.getName() + Arrays.toString(arguments).replace('[', '<').replace(']', '>');
		}
	}
}
