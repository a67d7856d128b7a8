/*
 * Converts FunctionalItemObject instances to and from a creation map with three entries: the class
 * names under "classes", the TypeMetadata.Type under "type" and JSON text under "jsonString". The
 * constructor builds the advertised creation metadata from the helper's bean metadata, swapping
 * the bean's jsonStringValue field for the jsonString creation field. create checks the class
 * name, reads the three properties, resolves the class names through the helper and has the
 * helper's converter parse the JSON into a value. toMap does the reverse through MappingUtil,
 * first reshaping BEAN and ITEM values with the invoker, and writes the same keys that create
 * reads.
 */
package com.zalnoren.mbs.impl.services.fim.core.factory;

import com.zalnoren.mbs.impl.services.fim.core.Activator;
import com.zalnoren.mbs.impl.services.fim.core.Log;
import com.zalnoren.mbs.impl.services.fim.util.FunctionalItemInvokerImpl;
import com.zalnoren.mbs.services.fim.TypeFactory;
import com.zalnoren.mbs.services.fim.data.FunctionalItemObject;
import com.zalnoren.mbs.services.fim.metadata.BeanMetadata;
import com.zalnoren.mbs.services.fim.metadata.CreationMetadata;
import com.zalnoren.mbs.services.fim.metadata.FieldMetadata;
import com.zalnoren.mbs.services.fim.metadata.MetadataUtil;
import com.zalnoren.mbs.services.fim.metadata.TypeMetadata;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;
import com.zalnoren.mbs.services.fim.util.FunctionalItemInvoker;
import com.zalnoren.util.json.MappingUtil;
import com.zalnoren.util.json.SerializationException;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Type factory for {@link FunctionalItemObject} instances, which are stored as
 * a JSON string together with their metadata type and class names.
 * 
 */
public class FunctionalItemObjectTypeFactory implements TypeFactory<FunctionalItemObject> {
	public static final String FACTORY_UID = "fim:object:factory";

	/**
	 * The single class name advertised at registration; create and getCreationMetadata check the
	 * same name directly.
	 */
	private static final Set<String> CLASSES = Collections.singleton(FunctionalItemObject.class
			.getName());

	/**
	 * Key under which create reads and toMap writes the JSON text; the bean field named by
	 * VALUE_JSON_STRING is replaced by it in the creation metadata.
	 */
	private static final String CREATION_JSON_STRING = "jsonString";
	private static final String VALUE_JSON_STRING = "jsonStringValue";

	private static final String CLASSES_NAMES = "classes";
	private static final String TYPE = "type";
	private final CreationMetadata creationMetadata;

	private final FunctionalItemHelper helper;

	/**
	 * @param helper
	 *            is specified by default (mandatory).
	 */
	public FunctionalItemObjectTypeFactory(FunctionalItemHelper helper) {
		this.helper = helper;
		BeanMetadata beanMetadata = helper.getBeanMetadata(FunctionalItemObject.class);
		Map<String, FieldMetadata> fields = new HashMap<String, FieldMetadata>();
		fields.putAll(beanMetadata.getFields());
		// Removing the bean field keeps the metadata from listing both the stored JSON field and
		// the creation key.
		fields.remove(VALUE_JSON_STRING);
		FieldMetadata jsonStringMetadata = FieldMetadata.createGenericFieldMetadata(
				CREATION_JSON_STRING,
				new Class<?>[] { String.class },
				"Creation JSON String or null for null value creation",
				null,
				null, null);
		fields.put(CREATION_JSON_STRING, jsonStringMetadata);
		this.creationMetadata = new CreationMetadata("1.0.1", FACTORY_UID, fields);
	}

	public Set<String> getSupportedClasses() {
		return CLASSES;
	}

	public Dictionary<String, Object> getRegistrationProperties() {
		// Sized for exactly the two entries below; Hashtable rejects null values, which is fine
		// because both are constants.
		Dictionary<String, Object> props = new Hashtable<String, Object>(2, 1);
		props.put("uid", FACTORY_UID);
		props.put("supportedClasses", CLASSES);
		return props;
	}

	public CreationMetadata getCreationMetadata(String className) {
		if (!FunctionalItemObject.class.getName().equals(className)) {
			Activator.throwIllegalArgumentException("The '" + className
					+ "' is not supported by factory '" + FACTORY_UID + '\'', Log.UTIL);
		}
		return creationMetadata;
	}

	public FunctionalItemObject<?> create(String className, Map<String, ?> properties) {
		if (!FunctionalItemObject.class.getName().equals(className)) {
			Activator.throwIllegalArgumentException("The '" + className
					+ "' is not supported by factory '" + FACTORY_UID + '\'', Log.UTIL);
		}
		// The JSON text is optional and may be null, while type and classes are required and a
		// missing one is reported by readProperty.
		String jsonStringValue = (String) readProperty(properties, CREATION_JSON_STRING, false);
		TypeMetadata.Type type = (TypeMetadata.Type) readProperty(properties, TYPE, true);
		@SuppressWarnings("unchecked")
		List<String> classNames = (List<String>) readProperty(properties, CLASSES_NAMES, true);

		return createJSONObject(jsonStringValue, type, classNames);
	}

	private FunctionalItemObject<?> createJSONObject(String jsonStringValue, TypeMetadata.Type metadataType,
			List<String> classNames) {
		if (classNames.isEmpty()) {
			Activator.throwIllegalArgumentException(createMissingPropertyMessage(CLASSES_NAMES),
					Log.UTIL);
		}
		List<Class<?>> classes = getClassesByName(classNames);

		// The value is parsed and then converted back to JSON, so the stored string comes from the
		// converter's output for the parsed value, not from the caller's text; a null value leaves
		// the stored string null.
		Object value = helper.getConverter().fromJSONString(jsonStringValue, metadataType,
				classes);
		String jsonString = null;
		if (value != null) {
			Object jsonValue = helper.getConverter().toJSON(value, metadataType, classes);
			jsonString = jsonObjectToString(jsonValue);
		}
		return new FunctionalItemObject<Object>(value, jsonString, metadataType, classNames);
	}

	private List<Class<?>> getClassesByName(List<String> classNames) {
		List<Class<?>> classes = new ArrayList<Class<?>>(classNames.size());
		for (String className : classNames) {
			try {
				// Each name passes through MetadataUtil.getClassSignatureName before lookup; the
				// list keeps the order of the names, and the first unresolvable name aborts with
				// an IllegalArgumentException wrapping the ClassNotFoundException.
				classes.add(helper.findClass(MetadataUtil.getClassSignatureName(className)));
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException(e);
			}
		}
		return classes;
	}

	private static Object readProperty(Map<String, ?> properties, String propertyName,
			boolean required) {
		Object value = null;
		// A null map counts as a map lacking every property, so only a required property triggers
		// the error.
		if (properties != null) {
			value = properties.get(propertyName);
		}
		if (required && value == null) {
			Activator
					.throwIllegalArgumentException(createMissingPropertyMessage(propertyName),
							Log.UTIL);
		}
		return value;
	}

	private static String createMissingPropertyMessage(String propertyName) {
		return "Unable to create '" + FunctionalItemObject.class.getSimpleName()
				+ "' instance by factory '" + FACTORY_UID + "'. The required property '"
				+ propertyName + "' is missing (null).";
	}

	public Map<String, ?> toMap(FunctionalItemObject fiObject) {
		if (fiObject == null) {
			throw new IllegalArgumentException("Value is not provided");
		}
		Object convertAsJson = fiObject.value();
		// Only BEAN and ITEM values are reshaped into a creation map by the invoker before
		// serialization; other types are serialized as they are. The cast requires the helper's
		// invoker to be a FunctionalItemInvokerImpl.
		if (fiObject.getType() == TypeMetadata.Type.BEAN || fiObject.getType() == TypeMetadata.Type.ITEM) {
			try {
				List<Class<?>> classes = getClassesByName(fiObject.getClasses());
				FunctionalItemInvoker invoker = helper.getInvoker();
				convertAsJson = ((FunctionalItemInvokerImpl) invoker).containerToCreationMap(
						convertAsJson, classes);
			} catch (InvocationTargetException e) {
				Activator.throwIllegalArgumentException("Unable to store the provided value", e,
						null);
			}
		}
		// Stays null when the value or its reshaped form is null, or when serialization yields
		// JSONObject.NULL.
		String jsonCreationString = null;
		if (convertAsJson != null) {
			try {
				Object jsonObject = MappingUtil.getInstance().serialize(convertAsJson);
				jsonCreationString = jsonObjectToString(jsonObject);
			} catch (SerializationException e) {
				Activator.throwIllegalArgumentException("Unable to create JSON object for '"
						+ fiObject + '\'', e, null);
			}
		}
		// A HashMap is used because the jsonString entry may be null; capacity 3 with load factor
		// 1 holds the three keys without rehashing.
		Map<String, Object> creationMap = new HashMap<String, Object>(3, 1.0f);
		creationMap.put(CLASSES_NAMES, fiObject.getClasses());
		creationMap.put(TYPE, fiObject.getType());
		creationMap.put(CREATION_JSON_STRING, jsonCreationString);
		return creationMap;
	}

	private String jsonObjectToString(Object jsonObject) {
		// Java null and the JSON null marker both map to a null string, so a null value never
		// becomes the text "null".
		return jsonObject == null || JSONObject.NULL.equals(jsonObject) ? null : jsonObject
				.toString();
	}
}
