package com.zalnoren.mbs.impl.services.things.agent.connector.mqtt;

import com.zalnoren.mbs.services.things.agent.utils.DittoUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.ditto.json.JsonArray;
import org.eclipse.ditto.json.JsonObject;
import org.eclipse.ditto.json.JsonValue;

/**
 * A collection of shared methods for internal use.
 *
 */
public final class Utils {
	/**
	 * Returns an array of objects referenced in a ditto-protocol JSON.
	 *
	 * @param msg the ditto-protocol input.
	 * @return Returns an array of objects referenced in a ditto-protocol
	 *         JSON.
	 */
	public static Object[] toValues(final JsonObject msg) {
		// Path "0","value" reads member "value" of the object; a top-level array would be indexed
		// by 0 instead.
		final JsonValue value = Utils.value(msg, 0, "value");
		if(value == null)
			return new Object[] {};

		// The order header is itself a JSON array text, e.g. "[\"a\",\"b\"]".
		final String sOrder = Utils.asString(msg, "headers", "x-things-parameter-order");
		if(sOrder == null)
			return new Object[] { DittoUtils.fromJsonValue(value) };

		// A header that is not valid JSON array text makes this throw.
		JsonArray order = JsonArray.of(sOrder);
		// With one parameter the value is passed through whole rather than unpacked by key.
		if(order.getSize() == 1)
			return new Object[] { DittoUtils.fromJsonValue(value) };

		final List<Object> res = new ArrayList<>();
		if(value.isObject()) {
			final JsonObject values = value.asObject();
			// Values are collected in header order; non-string keys and absent keys add nothing,
			// which the size check below then rejects.
			order.forEach(key -> {
				if(key.isString())
					values.getValue(key.asString()).ifPresent(v -> res.add(DittoUtils.fromJsonValue(v)));
			});
		}
		// Also fails when value is not an object, since res stays empty.
		if(order.getSize() == res.size())
			return res.toArray();

		throw new IllegalArgumentException("Parameters mishmash for parameters ("+value+") with order: ("+order+")");
	}

	/**
	 * A helper method to get string reference from an existing JSON tree.
	 *
	 * @param obj the parent reference where object to look for.
	 * @param path an optional parameter that contains json path to value.
	 * @return a string reference with the provided path in passed ditto
	 *         JSON, <code>null</code> otherwise.
	 */
	public static String asString(final JsonObject obj, final String... path) {
		final JsonValue v = Utils.value(obj, 0, path);
		return (v != null && v.isString()) ? v.asString() : null;
	}

	/**
	 * A helper method to get a JSON object reference from an existing JSON
	 * tree.
	 *
	 * @param obj the parent reference where object to look for.
	 * @param path an optional parameter that contains json path to value.
	 * @return a reference to the given object in given JSON path if exsists,
	 *         <code>null</code> otherwise.
	 */
	public static JsonObject asObject(final JsonObject obj, final String... path) {
		final JsonValue v = Utils.value(obj, 0, path);
		return (v != null && v.isObject()) ? v.asObject() : null;
	}

	/**
	 * A helper method to get a JSON array reference from an existing JSON
	 * tree.
	 *
	 * @param obj the parent reference where array to look for.
	 * @param path an optional parameter that contains json path to value.
	 * @return a reference to the given array in given JSON path if exsists,
	 *         <code>null</code> otherwise.
	 */
	public static JsonArray asArray(final JsonObject obj, final String...path) {
		final JsonValue v = Utils.value(obj, 0, path);
		return (v != null && v.isArray()) ? v.asArray() : null;
	}

	/**
	 * Follows the given path from the given level on; array elements are
	 * addressed by their index, object members by their key.
	 */
	private static JsonValue value(final JsonValue obj, int level, final String... path) {
		// A null node or path means no match; an empty path returns obj itself.
		if(obj == null || path == null)
			return null;
		if(level >= path.length)
			return obj;
		if(path[level] != null) {
			if(obj.isArray())
				return Utils.value(
					obj.asArray().get(Integer.parseInt(path[level])).orElse(null),
					level + 1,
					path);
			else if(obj.isObject())
				return Utils.value(obj.asObject().getValue(path[level]).orElse(null), level + 1, path);
		}
		// Reached for a null segment or when a segment points into a scalar.
		return null;
	}

	private Utils() {}
}
