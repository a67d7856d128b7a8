/*
 * Converts between the agent's own thing model with plain Java values and Ditto's model and JSON
 * types. toDittoThing turns a thing into a Ditto Thing, handing each feature to toDittoFeature and
 * the attribute map to toDittoAttributes. Map and collection contents go through the recursive
 * toJsonValue, with the generic set and add helpers filling builders. In the other direction,
 * fromJsonValue and its array and object overloads unwrap JSON into Boolean, Integer, Long,
 * Double, String, List and Map, and getArguments uses them to turn a JSON argument object into a
 * positional list.
 */
package com.zalnoren.mbs.services.things.agent.utils;

import com.zalnoren.mbs.services.things.agent.Feature;
import com.zalnoren.mbs.services.things.agent.Type;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.ditto.json.JsonArray;
import org.eclipse.ditto.json.JsonArrayBuilder;
import org.eclipse.ditto.json.JsonFactory;
import org.eclipse.ditto.json.JsonObject;
import org.eclipse.ditto.json.JsonObjectBuilder;
import org.eclipse.ditto.json.JsonValue;
import org.eclipse.ditto.policies.model.PolicyId;
import org.eclipse.ditto.things.model.Attributes;
import org.eclipse.ditto.things.model.FeatureDefinitionBuilder;
import org.eclipse.ditto.things.model.FeatureProperties;
import org.eclipse.ditto.things.model.Thing;
import org.eclipse.ditto.things.model.ThingBuilder;
import org.eclipse.ditto.things.model.ThingId;
import org.eclipse.ditto.things.model.ThingsModelFactory;

/**
 * A Utility class that convert things objects to Ditto objects.
 *
 */
public class DittoUtils {
	private DittoUtils() {
		throw new AssertionError("Utility class cannot be instantiated.");
	}

	/**
	 * thing.attributes() is used without a null check, so it must be non-null, while features may
	 * be null; map keys are ignored and each Ditto feature id comes from feature.id().
	 */
	public static Thing toDittoThing(com.zalnoren.mbs.services.things.agent.Thing thing) {
		final ThingId thingId = ThingId.of(thing.id());
		final ThingBuilder.FromScratch builder = ThingsModelFactory.newThingBuilder().setId(thingId);
		String policyId = thing.policyId();
		// e.g. a thing "ns:dev" with no policy gets policy id "ns:dev".
		policyId = policyId != null ? policyId : thing.id(); // default to the thing id
		builder.setPolicyId(PolicyId.of(policyId));
		// An empty attribute map leaves attributes unset instead of writing an empty object.
		if (thing.attributes().size() > 0) {
			builder.setAttributes(toDittoAttributes(thing.attributes()));
		}
		Map<String, Feature> features = thing.features();
		if (features != null) {
			features.forEach((id, feature) -> builder.setFeature(toDittoFeature(feature)));
		}
		return builder.build();
	}

	/**
	 * A null property map leaves properties unset, while an empty one yields empty properties.
	 */
	public static org.eclipse.ditto.things.model.Feature toDittoFeature(Feature feature) {
		final org.eclipse.ditto.things.model.FeatureBuilder.FromScratchBuildable b = org.eclipse.ditto.things.model.Feature
				.newBuilder();
		Map<String, Object> props = feature.properties();
		if (props != null) {
			b.properties(set(FeatureProperties.newBuilder(), props).build());
		}
		Type[] def = feature.definition();
		// The builder starts from the first entry, so a null first entry drops the whole
		// definition even if later entries exist; later nulls are just skipped.
		if (def != null && def.length > 0 && def[0] != null) {
			final FeatureDefinitionBuilder fdb = ThingsModelFactory.newFeatureDefinitionBuilder(toDefinition(def[0]));
			for (int i = 1; i < def.length; i++) {
				if (def[i] != null) {
					fdb.add(toDefinition(def[i]));
				}
			}
			b.definition(fdb.build());
		}
		return b.withId(feature.id()).build();
	}

	public static Attributes toDittoAttributes(Map<String, Object> attributes) {
		return set(Attributes.newBuilder(), attributes).build();
	}

	private static String toDefinition(Type def) {
		// e.g. id "lamp" and version "2" give "lamp:2".
		return new StringBuilder(def.id()).append(':').append(def.version()).toString();
	}

	/**
	 * Numbers are tried as int, then long, then double, so 5 becomes Integer, 5000000000 becomes
	 * Long and 1.5 becomes Double; arrays and objects recurse, and anything left is read as a
	 * string.
	 */
	public static Object fromJsonValue(JsonValue value) {
		if (value == null || value.isNull()) {
			return null;
		}
		if (value.isBoolean()) {
			return value.asBoolean();
		}
		if (value.isNumber()) {
			if (value.isInt()) {
				return value.asInt();
			}
			if (value.isLong()) {
				return value.asLong();
			}
			if (value.isDouble()) {
				return value.asDouble();
			}
		}
		if (value.isArray()) {
			return fromJsonValue(value.asArray());
		}
		if (value.isObject()) {
			return fromJsonValue(value.asObject());
		}
		return value.asString();
	}

	public static List<Object> fromJsonValue(JsonArray array) {
		// Keeps element order; JSON nulls become null entries.
		final List<Object> result = new ArrayList<>(array.getSize());
		array.forEach(element -> result.add(DittoUtils.fromJsonValue(element)));
		return result;
	}

	public static Map<String, Object> fromJsonValue(JsonObject jsonObject) {
		// A HashMap does not keep the JSON key order.
		final Map<String, Object> result = new HashMap<>();
		jsonObject.forEach(pair -> result.put(pair.getKeyName(), DittoUtils.fromJsonValue(pair.getValue())));
		return result;
	}

	/**
	 * Picks arguments in parameter-name order, e.g. names ["b","a"] with args {"a":1,"b":2} give
	 * [2, 1]. Non-string names and names missing from jsonArgs are skipped, so the list can come
	 * out shorter and later values move up a position.
	 */
	public static List<Object> getArguments(JsonObject jsonArgs, JsonArray orderedParams) {
		// Without a name list, values follow the object's own iteration order.
		if (orderedParams == null) {
			return DittoUtils.getArguments(jsonArgs);
		}
		// Null args return null, not an empty list.
		if (jsonArgs == null || jsonArgs.isNull()) {
			return null;
		}
		List<Object> result = new ArrayList<>();
		orderedParams.forEach(key -> {
			if (!key.isString()) {
				return;
			}
			jsonArgs.getValue(key.asString()).ifPresent(value -> result.add(fromJsonValue(value)));
		});
		return result;
	}

	public static List<Object> getArguments(JsonObject jsonArgs) {
		if (jsonArgs == null || jsonArgs.isNull()) {
			return null;
		}
		List<Object> result = new ArrayList<>();
		jsonArgs.forEach(pair -> result.add(fromJsonValue(pair.getValue())));
		return result;
	}

	/**
	 * Recursive Java-to-JSON conversion: null becomes JSON null, arrays and collections become
	 * arrays, maps become objects, and everything else goes to JsonValue.of.
	 */
	@SuppressWarnings("unchecked")
	public static JsonValue toJsonValue(Object value) {
		if (value == null) {
			return JsonFactory.nullObject();
		}
		if (value.getClass().isArray()) {
			// A primitive array can't be cast to Object[], so its elements are boxed one by one
			// through reflection, e.g. int[]{1,2} becomes [1, 2].
			if (value.getClass().getComponentType().isPrimitive()) {
				List<Object> lValue = new ArrayList<>();
				int ln = Array.getLength(value);
				for (int i = 0; i < ln; i++) {
					lValue.add(Array.get(value, i));
				}
				return add(JsonFactory.newArrayBuilder(), lValue).build();
			} else {
				return add(JsonFactory.newArrayBuilder(), Arrays.asList((Object[]) value)).build();
			}
		} else if (value instanceof Collection) {
			return add(JsonFactory.newArrayBuilder(), (Collection<Object>) value).build();
		} else if (value instanceof Map) {
			return set(JsonFactory.newObjectBuilder(), (Map<String, Object>) value).build();
		} else if (value instanceof Character) {
			// A Character becomes a one-letter JSON string.
			return JsonValue.of(value.toString());
		} else {
			return JsonValue.of(value);
		}
	}

	/**
	 * Generic over the builder type, so the same helper fills FeatureProperties, Attributes and
	 * plain object builders and hands back the concrete type for build(); a null map adds nothing.
	 */
	private static <T extends JsonObjectBuilder> T set(T b, Map<String, Object> values) {
		if (values != null) {
			values.forEach((k, v) -> b.set(k, toJsonValue(v)));
		}
		return b;
	}

	/**
	 * Unlike set, this has no null check, so values must be non-null.
	 */
	private static <T extends JsonArrayBuilder> T add(T b, Collection<Object> values) {
		values.forEach(v -> b.add(toJsonValue(v)));
		return b;
	}
}
