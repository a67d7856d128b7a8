package com.zalnoren.util.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The default mapping between Java values and JSON, as done by
 * {@link Introspector#getDefaultInstance()}. Types are given as chains of classes, outermost first:
 * a map or collection class is followed by the classes of its values or elements (map keys are
 * strings), e.g. {@code {Map.class, List.class, Float.class}} for {@code Map<String, List<Float>>}
 * and {@code {int[].class}} for an int array.
 */
public final class MappingUtil {

	/**
	 * The mapping is created eagerly, so the default introspector is fetched once when this class
	 * is first used and shared by all callers.
	 */
	private static final MappingUtil INSTANCE = new MappingUtil();

	private final Introspector introspector = Introspector.getDefaultInstance();

	private MappingUtil() {
	}

	/**
	 * @return the mapping
	 */
	public static MappingUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * @param value a Java value
	 * @return its JSON value ({@link JSONObject}, {@link JSONArray}, String, Number, Boolean or
	 *         {@link JSONObject#NULL})
	 * @throws SerializationException if the value cannot be converted
	 */
	public Object serialize(Object value) throws SerializationException {
		return introspector.toJson(value);
	}

	/**
	 * @param json JSON text
	 * @param classes the type to return, as a chain of classes; empty or null for maps, lists,
	 *        strings, numbers and booleans
	 * @return the Java value
	 * @throws SerializationException if the text is no JSON or does not fit the type
	 */
	public Object deserialize(String json, Class<?>[] classes) throws SerializationException {
		Object value;
		try {
			// A null text is taken as JSON null rather than rejected, so it converts as a JSON
			// null would.
			value = json == null ? JSONObject.NULL : new JSONTokener(json).nextValue();
		} catch (JSONException e) {
			// Malformed text is wrapped so callers only handle SerializationException; the message
			// carries the whole text.
			throw new SerializationException("Invalid JSON text: " + json, e);
		}
		return introspector.convert(value, Introspector.typeOf(classes));
	}

	/**
	 * @param json a JSON object
	 * @param type the map or bean type to return; null for a map of JSON-like Java values
	 * @return the Java value
	 * @throws SerializationException if the object does not fit the type
	 */
	public Object deserialize(JSONObject json, Class<?> type) throws SerializationException {
		// A null type falls back to Object.class, which per the contract gives a map of JSON-like
		// Java values.
		return introspector.convert(json, type != null ? type : Object.class);
	}

	/**
	 * @param json a JSON array
	 * @param type the array or collection type to return; null for a list of JSON-like Java values
	 * @return the Java value
	 * @throws SerializationException if the array does not fit the type
	 */
	public Object deserialize(JSONArray json, Class<?> type) throws SerializationException {
		// Same fallback as for objects: a null type gives a list of JSON-like Java values.
		return introspector.convert(json, type != null ? type : Object.class);
	}

	/**
	 * @param value a JSON string
	 * @return the string
	 */
	public Object deserialize(String value) {
		// A JSON string needs no conversion and takes no type, so it is returned as given.
		return value;
	}

	/**
	 * @param value a JSON number
	 * @param type the type to return
	 * @return the Java value
	 * @throws SerializationException if the number does not fit the type
	 */
	public Object deserialize(Number value, Class<?> type) throws SerializationException {
		// A null type falls back to Object.class, like the other overloads.
		return introspector.convert(value, type != null ? type : Object.class);
	}

	/**
	 * @param value a JSON boolean
	 * @param type the type to return
	 * @return the Java value
	 * @throws SerializationException if the boolean does not fit the type
	 */
	public Object deserialize(Boolean value, Class<?> type) throws SerializationException {
		return introspector.convert(value, type != null ? type : Object.class);
	}
}
