package com.zalnoren.util.json;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Converts some Java values to and from JSON. Parts register marshallers as OSGi services to
 * convert their own types; an {@link Introspector} asks its marshallers first and converts a value
 * itself when all of them return null. JSON values are {@link JSONObject}, {@link JSONArray},
 * String, Number, Boolean and {@link JSONObject#NULL}.
 */
public interface Marshaller {

	/**
	 * @param object the value
	 * @return its JSON value, or null if this marshaller does not convert it
	 * @throws SerializationException if the value cannot be converted
	 */
	Object toJson(Object object) throws SerializationException;

	/**
	 * @param object the value
	 * @param inputType the type to convert the value as (e.g. an interface it implements), or null
	 *        for its own class
	 * @return its JSON value, or null if this marshaller does not convert it
	 * @throws SerializationException if the value cannot be converted
	 */
	Object toJson(Object object, Class<?> inputType) throws IllegalArgumentException, SerializationException;

	/**
	 * @param data a JSON array
	 * @param outputType the array or collection type to return
	 * @param elementTypes the types of the elements, outermost first: a map or collection element
	 *        type is followed by the type of its own elements (map keys are strings)
	 * @return the Java value, or null if this marshaller does not convert it
	 * @throws SerializationException if the value cannot be converted
	 */
	Object fromJson(JSONArray data, Class<?> outputType, Class<?>... elementTypes) throws SerializationException;

	/**
	 * @param data a JSON object
	 * @param outputType the map or bean type to return
	 * @return the Java value, or null if this marshaller does not convert it
	 * @throws SerializationException if the value cannot be converted
	 */
	Object fromJson(JSONObject data, Class<?> outputType) throws SerializationException;

	/**
	 * @param data a JSON object
	 * @param outputType the map type to return
	 * @param keyType the type of the keys
	 * @param valueType the type of the values
	 * @return the Java value, or null if this marshaller does not convert it
	 * @throws SerializationException if the value cannot be converted
	 */
	Object fromJson(JSONObject data, Class<?> outputType, Class<?> keyType, Class<?> valueType) throws SerializationException;

	/**
	 * @param data a JSON string
	 * @param outputType the type to return
	 * @return the Java value, or null if this marshaller does not convert it
	 * @throws SerializationException if the value cannot be converted
	 */
	Object fromJson(String data, Class<?> outputType) throws SerializationException;

	/**
	 * @param data a JSON number
	 * @param outputType the type to return
	 * @return the Java value, or null if this marshaller does not convert it
	 * @throws SerializationException if the value cannot be converted
	 */
	Object fromJson(Number data, Class<?> outputType) throws SerializationException;

	/**
	 * @param data a JSON boolean
	 * @param outputType the type to return
	 * @return the Java value, or null if this marshaller does not convert it
	 * @throws SerializationException if the value cannot be converted
	 */
	Object fromJson(Boolean data, Class<?> outputType) throws SerializationException;
}
