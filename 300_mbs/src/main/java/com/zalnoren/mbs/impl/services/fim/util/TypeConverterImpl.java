package com.zalnoren.mbs.impl.services.fim.util;

import com.zalnoren.mbs.impl.services.fim.core.Log;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.core.tracker.FunctionaItemTrackerAccess;
import com.zalnoren.mbs.services.fim.data.FunctionalItemObject;
import com.zalnoren.mbs.services.fim.metadata.BeanMetadata;
import com.zalnoren.mbs.services.fim.metadata.FieldMetadata;
import com.zalnoren.mbs.services.fim.metadata.MetadataUtil;
import com.zalnoren.mbs.services.fim.metadata.OperationMetadata;
import com.zalnoren.mbs.services.fim.metadata.PropertyMetadata;
import com.zalnoren.mbs.services.fim.metadata.TypeMetadata;
import com.zalnoren.mbs.services.fim.util.TypeConverter;
import com.zalnoren.util.json.MappingUtil;
import com.zalnoren.util.json.SerializationException;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Default FIM type converter that uses the helper's invoker to instantiate bean entities.
 */
final class TypeConverterImpl extends TypeConverterBase implements TypeConverter {

	private final FunctionalItemHelperImpl helper;
	
	public TypeConverterImpl(FunctionalItemHelperImpl helper) {
		this.helper = helper;
	}

	public Object convertToPropertyType(PropertyMetadata propertyMetadata, Object value) {
		if (propertyMetadata == null) {
			throw new IllegalArgumentException("Property metadata not provided for conversion of '" + value + '\'');
		}
		
		Log log = Log.log;
		if (log != null && log.getDebug()) {
			log.debug("Convert to correct property type: " + value, null);
		}
		
		return getCorrectValue(value, propertyMetadata.getType(), MetadataUtil.getTypeClasses(propertyMetadata));
	}

	public Object[] convertToOperationParameterTypes(
			OperationMetadata operationMetadata, List<?> values) {
		if (operationMetadata == null) {
			throw new IllegalArgumentException("Operation metadata not provided for conversion of " + values);
		}
		
		List<TypeMetadata> paramsMeta = operationMetadata.getParametersMetadata();
		int valuesCount = values == null ? 0 : values.size();
		int paramCount = paramsMeta.size();
		// A null list counts as zero values, so it is accepted only for an operation without
		// parameters.
		if (paramCount != valuesCount) {
			throw new IllegalArgumentException("Incorrect number of operation arguments given: " + valuesCount + "; expected: " + paramCount);
		}
		
		// No parameters gives null rather than an empty array.
		if (paramsMeta.isEmpty()) {
			return null;
		}
		
		Object[] ret = new Object[paramCount];
		if (values != null) {
			Log log = Log.log;
			// The bound on valuesCount is redundant after the size check above but keeps get
			// within range.
			for (int i = 0; i < paramCount && i < valuesCount; i++) {
				if (log != null && log.getDebug()) {
					log.debug("Convert to correct operation argument type: " + values.get(i), null);
				}
				TypeMetadata pmd = paramsMeta.get(i);
				ret[i] = getCorrectValue(MetadataUtil.getTypeClasses(pmd), 0, values.get(i), pmd.getType());
			}
		}
		return ret;
	}

	@Override
	public Map<String, ?> convertToBeanParametersTypes(
			BeanMetadata beanMetadata, Map<String, ?> value) {
		if (value == null) {
			return null;
		}
		
		Map<String, Object> result = new HashMap<String, Object>(value);
		if (beanMetadata != null) {
			Map<String, FieldMetadata> md = beanMetadata.getFields();
			if (md != null) {
				// Entries with no matching field are dropped first, so the loop below always finds
				// field metadata for every remaining key.
				result.keySet().retainAll(md.keySet());
				for (Map.Entry<String, Object> e: result.entrySet()) {
					FieldMetadata fmd = md.get(e.getKey());
					e.setValue(getCorrectValue(MetadataUtil.getTypeClasses(fmd), 0, e.getValue(), fmd.getType()));
				}
			}
		} else { // enum metadata
			// Without field metadata the map is treated as an enum: only the "value" entry is kept
			// and it is forced to a string, so a missing "value" becomes the string "null" rather
			// than being dropped.
			result.keySet().retainAll(Collections.singleton("value"));
			result.put("value", String.valueOf(result.get("value")));
		}
		return result;
	}

	public Object toPrimaryType(Object value, List<Class<?>> classes) {
		Log log = Log.log;
		if (log != null && log.getDebug()) {
			log.debug("Convert '" + value + "' to type classes '" + classes + '\'', null);
		}
		
		if (value == null) {
			return null;
		}
		
		if (classes != null && !classes.isEmpty()) { // do validation of classes
			// The last class is the innermost element type, for example List then Integer for a
			// list of integers; only that one must be a primary type.
			Class<?> valueClass = classes.get(classes.size() - 1);
			if (valueClass.isPrimitive() || MetadataUtil.isGeneric(valueClass) || MetadataUtil.isNumeric(valueClass)) {
				return getCorrectValue(classes, 0, value, null);
			}
		}
		
		// Reached both for a missing class list and for an innermost class that is not primitive,
		// generic or numeric.
		throw new IllegalArgumentException("The provided classes list '" + classes + "' does not match to the FIM primary data types");
	}
	
	@Override
	public Object fromJSONString(String jsonStringValue,
			TypeMetadata.Type metadataType, List<Class<?>> classes) {
		if (classes == null || classes.isEmpty()) {
			throw new IllegalArgumentException("Missing classes for converting from JSON string'" + jsonStringValue + '\'');
		}
		
		// A single String class means the JSON text itself is the value, so nothing is parsed.
		if ((classes.size() == 1) && (classes.get(0) == String.class)) {
			return jsonStringValue;
		}
		
		Class<?>[] classTypes;
		// Beans and items arrive as JSON objects, so they are first read as maps and turned into
		// instances afterwards.
		if ((metadataType == TypeMetadata.Type.BEAN) || (metadataType == TypeMetadata.Type.ITEM)) {
			classTypes = toFIMConverterTypes(Map.class, classes);
		} else {
			classTypes = classes.toArray(new Class<?>[classes.size()]);
		}
		Object fromJSON = null;
		try {
			fromJSON = MappingUtil.getInstance().deserialize(jsonStringValue, classTypes);
		} catch (SerializationException t) {
			List<String> classesFriendlyNames = MetadataUtil.getClassesFriendlyNames(classTypes);
			throw new IllegalArgumentException("Invalid JSON string representation for value of type "
					+ metadataType + " and classes '" + classesFriendlyNames + '\'', t);
		}
		return getCorrectValue(fromJSON, metadataType, classes);
	}

	@Override
	public Object toJSON(Object value, TypeMetadata.Type metadataType, List<Class<?>> classes) {
		if ((metadataType == TypeMetadata.Type.BEAN) || (metadataType == TypeMetadata.Type.ITEM)) {
			if (classes == null || classes.isEmpty()) {
				throw new IllegalArgumentException("Missing classes for creation of JSON Object from '" + value + '\'');
			}
			
			// The value is turned into a map of primary types using the innermost class before it
			// is serialized.
			return toDefaultJSON(helper.containerToMap0(value, metadataType, classes.get(classes.size() - 1), null));
		}
		return toDefaultJSON(value);
	}

	public <T> FunctionalItemObject<T> toFunctionalItemObject(T value,
			TypeMetadata.Type metadataType, List<Class<?>> classes) {
		if (classes == null || classes.isEmpty()) {
			throw new IllegalArgumentException("Missing classes for creation of FunctionalItemObject for '" + value + '\'');
		}
		
		List<String> list;
		// A single class is wrapped directly; several are copied into a read-only list in the same
		// order.
		if (classes.size() == 1) {
			list = Collections.singletonList(MetadataUtil.getClassFriendlyName(classes.get(0)));
		} else {
			list = new ArrayList<String>(classes.size());
			for (Class<?> clazz: classes) {
				list.add(MetadataUtil.getClassFriendlyName(clazz));
			}
			list = Collections.unmodifiableList(list);
		}
		
		return new FunctionalItemObject<T>(value, toJSON(value, metadataType, classes).toString(), metadataType, list);
	}

	public <T> FunctionalItemObject<T> toFunctionalItemObject(Object value, boolean convertToPrimaryType) {
		// Filled by toSupportedType in outer-to-inner order, for example a list of beans yields
		// the list class followed by the bean class; the last entry is the innermost type.
		List<Class<?>> metadataClasses = new ArrayList<Class<?>>(3);
		try {
			Object convertedObject = toSupportedType(value, metadataClasses, convertToPrimaryType);
			
			Class<?>[] classArr = metadataClasses.toArray(new Class<?>[metadataClasses.size()]);
			Class<?> mainClassType = MetadataUtil.getComponentType(classArr[classArr.length - 1]);
			
			TypeMetadata.Type convertedToType = TypeMetadata.Type.BEAN;
			if (MetadataUtil.isGeneric(mainClassType)) {
				convertedToType = TypeMetadata.Type.GENERIC;
			} else if (MetadataUtil.isNumeric(mainClassType)) {
				convertedToType = TypeMetadata.Type.NUMERIC;
			} else if (convertToPrimaryType) {
				// Converting to primary types replaces the bean with a map, so the class array is
				// rebuilt and the type is taken from the map's value class.
				convertedObject = beanToMap(convertedObject, mainClassType, metadataClasses);
				
				classArr = metadataClasses.toArray(new Class<?>[metadataClasses.size()]);
				convertedToType = MetadataUtil.isGeneric(MetadataUtil.getComponentType(classArr[classArr.length - 1])) ?
						TypeMetadata.Type.GENERIC : TypeMetadata.Type.NUMERIC; // maps values are always generics or numerics (never beans)
			} else if (mainClassType.isEnum()) {
				convertedToType = TypeMetadata.Type.ENUM;
			} else if (mainClassType == FunctionalItem.class) {
				convertedToType = TypeMetadata.Type.ITEM;
			}
			
			Object jsonObject = null;
			if ((convertedToType == TypeMetadata.Type.BEAN) || (convertedToType == TypeMetadata.Type.ITEM)) {
				jsonObject = toJSON(convertedObject, convertedToType, metadataClasses);
			} else {
				jsonObject = toDefaultJSON(convertedObject);
			}
			// An IllegalArgumentException from any step is wrapped so the message names the value
			// and its runtime class.
			return new FunctionalItemObject(convertedObject, jsonObject.toString(), convertedToType, (Class[])classArr);
		} catch (IllegalArgumentException iae) {
			throw new IllegalArgumentException("Unable to retrieve the type classes of '" + value +
					(value == null ? '\'' : "', type '" + value.getClass().getName()) + '\'', iae);
		}
	}

	/**
	 * Retrieves the correctly typed value. When the value is a map and the target class is not a map,
	 * a bean or functional item instance is created from it.
	 */
	@Override
	protected Object getCorrectValue(Class<?> clazz, Object value, TypeMetadata.Type metadataType) throws InvocationTargetException {
		Object primary = super.getCorrectValue(clazz, value, metadataType);
		/* On <tt>Object</tt> instance return directly. */
		if (clazz == Object.class) {
			return primary;
		}
		/* Bean instance should be created because the value is a Map instance and the respective clazz is of bean entity. */
		if (clazz != Map.class && value instanceof Map) {
			return createBean(clazz, metadataType, (Map)value);
		}
		return primary;
	}

	@Override
	protected Object toSupportedType(Object object, List<Class<?>> metadataClasses, boolean ignoreNonPrimary) {
		Object convertedValue = super.toSupportedType(object, metadataClasses, ignoreNonPrimary);
		if (convertedValue != null) {
			return convertedValue;
		}
		
		// look for bean metadata in the type hierarchy of the object
		BeanMetadata beanMeta = null;
		// Only reached when the base conversion returned null, which requires a non-null object
		// here.
		Class<?> typeToConvert = object.getClass();
		Set<Class<?>> rootTypesToConvert = PrimaryTypeUtil.getTypeHierarchy(typeToConvert);
		// The first type in the hierarchy that has bean metadata decides the result; later types
		// are not consulted.
		for (Class<?> clazz : rootTypesToConvert) {
			beanMeta = helper.getBeanMetadata(clazz);
			if (beanMeta == null) {
				continue;
			}
			// A bean known to have no fields is described as a String and sent as its default JSON
			// form instead of as a bean.
			if (beanMeta.getFields().isEmpty()) {
				metadataClasses.add(String.class);
				return toDefaultJSON(object);
			}
			metadataClasses.add(clazz);
			break;
		}
		
		if (beanMeta == null) {
			throw new IllegalArgumentException("Unable to parse bean metadata of " + object.getClass());
		}
		return object;
	}

	@Override
	protected Object convertElementsToMetadataType(Object object, List<Class<?>> metadataClasses, List<Class<?>> rootTypesToConvert,
			int index, boolean ignoreNonPrimary) {
		// An empty root list means the element is converted to its string form.
		Class<?> typeToConvert = rootTypesToConvert.isEmpty() ? String.class : rootTypesToConvert.get(index);
		
		Object primary = super.convertElementsToMetadataType(object, metadataClasses, rootTypesToConvert, index, ignoreNonPrimary);
		if (primary != null) {
			return primary;
		}
		
		if (typeToConvert == String.class) {
			return beanToJSON(object, metadataClasses);
		} else if (ignoreNonPrimary) {
			return beanToMap(object, typeToConvert, metadataClasses);
		} else {
			// can be a bean or an enum and should check for this metadata
			BeanMetadata beanMeta = helper.getBeanMetadata(typeToConvert);
			if (beanMeta == null) {
				// When the element type itself has no metadata, the first root type with at least
				// one field is used in its place.
				for (Class<?> root : rootTypesToConvert) {
					beanMeta = helper.getBeanMetadata(root);
					if (beanMeta != null && !beanMeta.getFields().isEmpty()) {
						/* Use the different bean root to convert to. */
						typeToConvert = root;
						break;
					}
				}
			}
			
			if (beanMeta == null) {
				// Elements without any bean metadata fall back to their toString form, described
				// as String.
				return beanToString(object, metadataClasses);
			}
			
			metadataClasses.add(typeToConvert);
			return object;
		}
	}
	
	/**
	 * Creates a bean or a functional item of the given {@code clazz} which would be simply a new instance or
	 * the functional item retrieved by UID.
	 * 
	 * @param clazz the class of the expected instance
	 * @param type the metadata type of the expected instance
	 * @param fields the map with values of the expected instance
	 * @return the correctly typed instance
	 * @throws InvocationTargetException if a possible exception is thrown during bean creation
	 */
	private Object createBean(Class<?> clazz, TypeMetadata.Type type, Map<String, ?> fields) throws InvocationTargetException {
		// Without an explicit type, any FunctionalItem subtype is looked up by UID and anything
		// else is built as a new bean.
		if (type == null) {
			type = FunctionalItem.class.isAssignableFrom(clazz) ? TypeMetadata.Type.ITEM : TypeMetadata.Type.BEAN;
		}
		
		if (type == TypeMetadata.Type.ITEM) {
			return getFI(fields);
		}
		
		// Field values are converted to their declared types and unknown fields dropped before the
		// invoker creates the instance.
		fields = convertToBeanParametersTypes(helper.getCreationMetadata(clazz), fields);
		return helper.getInvoker().createInstance(clazz, fields);
	}
	
	/**
	 * Converts the bean entity into a map of primary types recursively and adds the respective list of
	 * {@link Class classes} to represent its structure.
	 *
	 * @param object the bean entity
	 * @param beanClass the entity class
	 * @param metadataClasses the list to hold the individual field classes
	 * 
	 * @return the converted map representation or the string representation of the entity
	 */
	private Object beanToMap(Object object, Class<?> beanClass, List<Class<?>> metadataClasses) {
		if (object == null) {
			metadataClasses.add(String.class);
			return null;
		}
		
		// The bean class is removed before its fields are described, so the list ends with the
		// classes of the map representation instead of the bean type.
		metadataClasses.remove(beanClass); // remove the bean type
		BeanMetadata beanMeta = helper.getBeanMetadata(beanClass);
		Map<String, FieldMetadata> fields = beanMeta == null ? null : beanMeta.getFields();
		if (fields == null || fields.isEmpty()) {
			/* Fall back to the string representation. */
			return beanToString(object, metadataClasses);
		}
		
		try {
			Object convertedMaps = ((FunctionalItemInvokerImpl)helper.getInvoker()).containerToMap0(object, beanClass, null);
			// The map produced from the bean is run through the primary conversion again, which
			// appends the map and value classes to metadataClasses.
			return toSupportedType(convertedMaps, metadataClasses, true);
		} catch (InvocationTargetException e) {
			/* Fall back to the string representation. */
			return beanToString(object, metadataClasses);
		}
	}
	
	/**
	 * @param object the bean entity to convert to JSON string
	 * @param metadataClasses the list which will receive the {@link String} class
	 * @return JSON string representation
	 */
	private String beanToJSON(Object object, List<Class<?>> metadataClasses) {
		BeanMetadata beanMeta = helper.getBeanMetadata(object.getClass());
		// Only beans with known fields become maps first; other objects are serialized directly.
		if ((beanMeta != null) && !beanMeta.getFields().isEmpty()) {
			/* Beans with known fields are converted to a map before serialization. */
			object = helper.containerToMap0(object, TypeMetadata.Type.BEAN, object.getClass(), null);
		}
		metadataClasses.add(String.class);
		// A string is returned unchanged rather than serialized again into a quoted JSON string.
		return object instanceof String ? (String)object : toDefaultJSON(object).toString();
	}
	
	/**
	 * Creates a JSON Object instance with the default {@link MappingUtil}. 
	 * 
	 * @param value the bean instance or a map of primary typed values
	 * @return a JSON Object representation of the given map or bean instance
	 * 
	 * @throws IllegalArgumentException if the conversion cannot be executed correctly
	 */
	private static Object toDefaultJSON(Object value) {
		try {
			return MappingUtil.getInstance().serialize(value);
		} catch (SerializationException e) {
			// The cause is not attached; only the value's string form appears in the message.
			throw new IllegalArgumentException("Unable to create JSON object of " + quoteName(String.valueOf(value)));
		}
	}
	
	/**
	 * @param object the bean entity
	 * @param metadataClasses the list which would hold the single entity for its string representation
	 * @return the entity as a simple string by calling {@code #toString()}
	 */
	private static Object beanToString(Object object, List<Class<?>> metadataClasses) {
		metadataClasses.add(String.class);
		return object.toString();
	}

	/**
	 * Provides the {@link FunctionalItem} bean instance by retrieving it with its String UID map value.
	 * 
	 * @param data the serialized instance containing {@code uid} value
	 * @return the retrieved functional item
	 * 
	 * @throws IllegalArgumentException if the {@code uid} parameter missing or has a non-string type or is non-existent UID
	 */
	private static FunctionalItem getFI(Map<String, ?> data) {
		Object uidVal = data.get("uid");
		// A missing, null or non-string uid is rejected before any lookup.
		if (!(uidVal instanceof String)) {
			throw new IllegalArgumentException("No String UID value specified for " + FunctionalItem.class.getSimpleName());
		}
		
		String uid = (String)uidVal;
		// The access check runs before the lookup, so a caller without permission fails on the
		// check rather than learning whether the UID exists.
		FunctionaItemTrackerAccess.checkFIServiceAccess(uid, System.getSecurityManager(), null, true, false);
		FunctionalItem fi = FunctionaItemTrackerAccess.getFunctionalItem((String)uidVal);
		if (fi == null) {
			throw new IllegalArgumentException("No " + FunctionalItem.class.getSimpleName() + " found with UID '" + uid + '\'');
		}
		return fi;
	}
}
