/*
 * Turns the JSON text held as constant input bindings into typed Java values guided by parameter
 * metadata. Public entry points go through deserializeConstant, which first parses the text
 * without a target type (org.json for bracketed arrays and braced objects, Gson for scalars) and
 * then coerces the result to the classes named in the metadata via TypeConverter. Nested values
 * are walked recursively by deserializeAnyType, deserializeArray, deserializeMap and
 * deserializeCollection, where a one-key object whose key is "@" plus a class name becomes a bean
 * of that class. The only shared state is the immutable Gson instance and wrapper table, and no
 * call order is needed.
 */
package com.zalnoren.mbs.impl.services.automation.core.util;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.zalnoren.mbs.impl.services.automation.util.ReferenceUtil;
import com.zalnoren.mbs.impl.services.automation.util.TypeConverter;
import com.zalnoren.mbs.impl.services.automation.util.ValidationUtil;
import com.zalnoren.mbs.services.automation.InputBinding;
import com.zalnoren.mbs.services.automation.ParameterMetadata;
import com.zalnoren.mbs.services.fim.metadata.MetadataUtil;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;
import com.zalnoren.util.json.MappingUtil;
import com.zalnoren.util.json.SerializationException;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to deserialize automation tasks static data
 */
public final class ConstantBindingUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConstantBindingUtil.class.getName());

    private static final Gson GSON = new Gson();

    /**
     * Maps each primitive class to its wrapper so isTypeAsExpected can accept, for example, a
     * boxed Integer where int is expected.
     */
    private static final Map<Class<?>, Class<?>> PRIMITIVE_TYPES;

    static {
        // Capacity 14 with load factor 1.0 holds the eight entries without a rehash.
        final Map<Class<?>, Class<?>> primitives = new HashMap<>(14, 1.0f);
        primitives.put(boolean.class, Boolean.class);
        primitives.put(char.class, Character.class);
        primitives.put(byte.class, Byte.class);
        primitives.put(short.class, Short.class);
        primitives.put(int.class, Integer.class);
        primitives.put(long.class, Long.class);
        primitives.put(float.class, Float.class);
        primitives.put(double.class, Double.class);
        PRIMITIVE_TYPES = Collections.unmodifiableMap(primitives);
    }

    private ConstantBindingUtil() {
    }

    /**
     * Deserializes the static data of the automation tasks. The json formatted value, the source property of the {@link com.zalnoren.mbs.services.automation.InputBinding},
     * is converted to the expected type which is resolved from the input metadata.
     *
     * @param fiHelper An instance of the {@link FunctionalItemHelper}
     * @param bindings all input bindings of the {@code task}
     * @param inputsMetadata metadata for all automation tasks inputs
     * @return A {@link Map} having as a key the id of each input binding of {@code type} {@link InputBinding.Type#CONSTANT}, and as a value
     * the value of its {@code source} property deserialized according to the resolved type from the input metadata.
     * The map is empty if there are no such bindings.
     */
    public static Map<String, Object> deserializeConstantBindings(final FunctionalItemHelper fiHelper, final Set<InputBinding> bindings,
                                                                  final List<ParameterMetadata> inputsMetadata) throws ClassNotFoundException {
        // A LinkedHashMap keeps results in the iteration order of the bindings set, and
        // non-constant bindings get no entry at all.
        final Map<String, Object> res = new LinkedHashMap<>();
        for (final InputBinding binding : bindings) {
            if (binding.getType() == InputBinding.Type.CONSTANT) {
                String id = binding.getId();
                res.put(id, deserializeConstant(binding, fiHelper, BindingUtil.getMetadataById(id, true, inputsMetadata)));
            }
        }
        return res;
    }

    /**
     * Deserializes and validates a variable's JSON, then returns the caller's text unchanged
     * unless the value or the declared type is a string. In that case the text is re-encoded from
     * the deserialized value by ReferenceUtil.toJson.
     */
    public static String getResolvedVariableJsonValue(final FunctionalItemHelper fiHelper, final String variableJsonValue, final ParameterMetadata variableMetadata) throws ClassNotFoundException {
        final Object deserializedValue = deserializeConstant(fiHelper, variableJsonValue, variableMetadata);
        ValidationUtil.validateAgainstMetadata(variableMetadata, deserializedValue);
        // Both conditions must fail for the raw input to be returned. A String result, or string
        // metadata such as "java.lang.String[]", forces re-serialization.
        if (!(deserializedValue instanceof String) && !isStringMetadata(variableMetadata.getClasses())) {
            return variableJsonValue;
        } else {
            return ReferenceUtil.toJson(deserializedValue);
        }
    }

    /**
     * Attempts to create a typed value for an automation task {@link com.zalnoren.mbs.services.automation.InputBinding} {@code source} property of
     * {@link com.zalnoren.mbs.services.automation.InputBinding.Type#CONSTANT} type.
     *
     * @param binding The binding which value is being deserialized.
     * @param inputMetadata Metadata of the binded field.
     * @param fiHelper An instance of the {@link FunctionalItemHelper}
     * @return typed object for the constant value of the binding.
     * @throws IllegalArgumentException If the constant value cannot be deserialized
     */
    public static Object deserializeConstant(final InputBinding binding, final FunctionalItemHelper fiHelper,
            final ParameterMetadata inputMetadata) throws ClassNotFoundException {
        final String value = binding.getSource();
        // A missing source is allowed, except for single primitive types. An int input with a null
        // source throws, while an Integer input yields null.
        if (value == null) {
            if (isPrimitiveType(inputMetadata)) {
                throw new IllegalArgumentException("Input '" + binding.getId() + "' type does not accept 'null' values");
            }
            return null;
        }
        return deserializeConstant(fiHelper, value, inputMetadata);
    }

    /**
     * Reports a primitive only when exactly one class is declared and the metadata type is GENERIC
     * or NUMERIC. The inner class then must name a primitive, so ["int"] with NUMERIC gives true,
     * and ["int","long"] gives false.
     */
    private static boolean isPrimitiveType(final ParameterMetadata metadata) {
        final List<String> classes = metadata.getClasses();
        if (classes.size() > 1) {
            return false;
        }
        final ParameterMetadata.Type type = metadata.getType();
        switch (type) {
            case GENERIC: return isPrimitiveGeneric(ValidationUtil.getInnerClass(metadata));
            case NUMERIC: return isPrimitiveNumeric(ValidationUtil.getInnerClass(metadata));
            default: return false;
        }
    }

    /**
     * True only for the names "boolean" and "char", the non-numeric primitives.
     */
    @SuppressWarnings("SimplifiableIfStatement")
    static boolean isPrimitiveGeneric(final String className) {
        return boolean.class.getName().equals(className)
                || char.class.getName().equals(className);
    }

    /**
     * True for the six numeric primitive names; wrapper names such as "java.lang.Integer" do not
     * match.
     */
    @SuppressWarnings("SimplifiableIfStatement")
    static boolean isPrimitiveNumeric(final String className) {
        return byte.class.getName().equals(className)
                || int.class.getName().equals(className)
                || short.class.getName().equals(className)
                || long.class.getName().equals(className)
                || float.class.getName().equals(className)
                || double.class.getName().equals(className);
    }

    /**
     * Attempts to create a typed value for an automation task {@link com.zalnoren.mbs.services.automation.InputBinding} {@code source} property of
     * {@link com.zalnoren.mbs.services.automation.InputBinding.Type#CONSTANT} type.
     * The type is read from the classes property of the input metadata.
     *
     *
     * @param fiHelper An instance of the {@link FunctionalItemHelper}
     * @param value json formatted string representation of the typed object.
     * @param inputMetadata Metadata of the binded field.
     * @return typed object for the constant value of the binding.
     * @throws IllegalArgumentException If the constant value cannot be deserialized
     */
    public static Object deserializeConstant(final FunctionalItemHelper fiHelper, final String value,
                                             final ParameterMetadata inputMetadata) throws ClassNotFoundException {
        // The metadata's class list is copied so the loop below never touches the metadata object.
        final List<String> classNames = new ArrayList<>(inputMetadata.getClasses());
        Object deserializedValue = null;
        try {
            // Parsing happens before any type is known, so the value is built from the JSON shape
            // alone and coerced afterwards.
            deserializedValue = deserializeJson(fiHelper, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Unable to create value from json string '" + value + '\'', e);
        }

        // A single "*" class means any type, so the untyped parse result is returned without
        // conversion.
        if (classNames.size() == 1 && "*".equals(classNames.get(0))) {
            return deserializedValue;
        }

        try {
            final List<Class<?>> classes = new ArrayList<>();
            for (String className : classNames) {
                // A leading "*" is rewritten textually to java.lang.Object, so "*[]" becomes
                // "java.lang.Object[]" before lookup.
                if (className.startsWith("*")) {
                    className = Object.class.getName() + className.substring(1);
                }
                // A ClassNotFoundException from the lookup is not caught here and reaches the
                // caller unwrapped.
                classes.add(fiHelper.findClass(className));
            }
            return TypeConverter.getCorrectValue(deserializedValue, classes);
        } catch (IllegalArgumentException | JSONException iae) {
            throw new IllegalArgumentException("Unable to create value of type '" + classNames + "' from json string '" + value + '\'', iae);
        }
    }

    /**
     * An empty string is returned as is; the check must come first because the bracket tests call
     * charAt(0). Text whose first and last characters are brackets or braces goes to org.json;
     * everything else goes to Gson.
     */
    private static Object deserializeJson(final FunctionalItemHelper fiHelper, final String value) throws ClassNotFoundException {
        if (value.isEmpty()) {
            return value;
        }
        try {
            if (isArrayRepresentation(value)) {
                return deserializeArray(fiHelper, new JSONArray(value), Object.class);
            } else if (isMapRepresentation(value)) {
                final JSONObject valueObj = new JSONObject(value);
                return deserializeMap(fiHelper, valueObj, Map.class);
            }
        } catch (JSONException e) {
            LOGGER.debug("Unable to create array or map of json string value '{}'. Will be used as string. Parsing error: {}", value, e.getMessage());
            return value;
        }
        return deserializeJSON(value);
    }

    /**
     * Gson turns scalars into strings, booleans and generic Numbers. Numbers are then reparsed
     * from the original text by TypeConverter.parseNumber. If that throws NumberFormatException,
     * the Gson number is kept, and text Gson cannot parse comes back unchanged.
     */
    private static Object deserializeJSON(final String value) {
        try {
            final Object result = GSON.fromJson(value, Object.class);
            if (!(result instanceof Number)) {
                return result;
            }
            try {
                return TypeConverter.parseNumber(value);
            } catch (NumberFormatException e) {
                return result;
            }
        } catch (JsonSyntaxException ex) {
            return value;
        }
    }

    /**
     * Recursive step for any nested JSON value. JSONObject.NULL becomes null, arrays go to
     * deserializeArray with the target class, and objects become maps or beans. A remaining
     * mismatch against a concrete target is reparsed with MappingUtil.
     */
    private static Object deserializeAnyType(final FunctionalItemHelper fiHelper, Object object, final Class<?> clazz) throws ClassNotFoundException {
        if (JSONObject.NULL.equals(object)) {
            return null;
        }

        if (object instanceof JSONArray) {
            return deserializeArray(fiHelper, (JSONArray)object, clazz);
        }


        // A null target or java.lang.Object means no type is requested, so no bean creation or
        // reparsing is attempted.
        final boolean isTypeDefined = clazz != null && !Object.class.getName().equals(clazz.getName());
        if (object instanceof JSONObject) {
            final Object result = deserializeMap(fiHelper, (JSONObject ) object, Map.class);
            // A bean is attempted only when the object became a Map and the target is not itself a
            // Map type. A failed attempt is only logged, and the plain map continues to the checks
            // below.
            if (isTypeDefined && result instanceof Map && !Map.class.isAssignableFrom(clazz)) {
                try {
                    return createBean(clazz, (Map ) result, fiHelper, (JSONObject )object);
                } catch (Exception ex) {
                    LOGGER.debug("Bean of type '{}' cannot be created of {} ", clazz.getName(), object);
                }
            }
            object = result;
        }

        // Values already of the target type, or boxed forms of a primitive target, pass through.
        // Others are reparsed from their toString() text, and a SerializationException becomes an
        // IllegalArgumentException carrying the type's friendly name.
        if (object != null && isTypeDefined && !isTypeAsExpected(object.getClass(), clazz)) {
            try {
                return MappingUtil.getInstance().deserialize(object.toString(), new Class[]{clazz});
            } catch (SerializationException se) {
                throw new IllegalArgumentException("Invalid JSON string representation for value of type " + MetadataUtil.getClassFriendlyName(clazz) + " and source '" + ReferenceUtil.toJson(object) + '\'', se.getCause());
            }
        }
        return object;
    }

    private static Class<?> findBeanClass(final String key, final FunctionalItemHelper fiHelper) {
        Class<?> clazz = null;
        if (!key.isEmpty() && key.charAt(0) == '@') {
            try {
                clazz = fiHelper.findClass(key.substring(1));
            } catch (ClassNotFoundException cnfe) {
                LOGGER.debug("Key '{}' cannot be loaded as a class", key, cnfe);
            }
        }
        return clazz;
    }

    private static Object createBean(final Class<?> clazz, final Map creationFields, final FunctionalItemHelper fiHelper, final JSONObject json) throws InvocationTargetException {
        // The parsed map is converted to the parameter types of the class's creation metadata
        // before the invoker builds the instance.
        final Map<String, ?> fields = fiHelper.getConverter().convertToBeanParametersTypes(fiHelper.getCreationMetadata(clazz), creationFields);
        return fiHelper.getInvoker().createInstance(clazz, fields);
    }

    @SuppressWarnings("null")
    private static Object deserializeMap(final FunctionalItemHelper fiHelper, final JSONObject value, final Class<? extends Map> clazz) throws ClassNotFoundException, JSONException {
        // Dispatches on key count. Zero keys always give an empty LinkedHashMap, one key may be a
        // typed "@class" wrapper, and more keys give a generic map.
        if (value.length() == 0) {
            return new LinkedHashMap();
        } else if (value.length() == 1) {
            return deserializeSingletonMap(fiHelper, value);
        } else {
            return deserializeAnyMap(fiHelper, value, clazz);
        }
    }

    static Object deserializeSingletonMap(final FunctionalItemHelper fiHelper, final JSONObject jsonObject) throws ClassNotFoundException {
        // The object has exactly one key here, since deserializeMap routes only length-1 objects
        // to this method.
        final String key = jsonObject.keySet().iterator().next();
        final Class<?> clazz = findBeanClass(key, fiHelper);
        if (clazz == null) {
            return deserializeAnyMap(fiHelper, jsonObject, Map.class);
        } else {
            // For {"@com.x.Point":{"x":1,"y":2}}, the inner object becomes a two-entry map.
            // deserializeAnyType then tries to build a Point from it, because Point is a concrete
            // non-Map target.
            final Object result = deserializeAnyType(fiHelper, jsonObject.get(key), clazz);
            return result;
        }
    }

    @SuppressWarnings("unchecked")
    private static Object deserializeAnyMap(final FunctionalItemHelper fiHelper, final JSONObject value, final Class<? extends Map> clazz) throws ClassNotFoundException {
        // Map.class is an interface, so newContainer yields a LinkedHashMap that keeps the JSON
        // key order.
        final Map<String, Object> map = (Map)newContainer(clazz);
        final Set<String> keys = value.keySet();
        for (final String mapKey : keys) {
            // Values get Object as target, so only nested "@class" wrappers produce typed values
            // inside a plain map.
            map.put(mapKey, deserializeAnyType(fiHelper, value.get(mapKey), Object.class));
        }
        return map;
    }

    @SuppressWarnings("null")
    private static Object deserializeArray(final FunctionalItemHelper fiHelper, final JSONArray valueArr, final Class<?> clazz) throws ClassNotFoundException {
        // An array target gives a typed component array and a Collection target is delegated. Any
        // other target, including Object at top level, gives an Object[] sized to the JSON array.
        Class<?> componentType = Object.class;
        if (clazz != null) {
            if (clazz.isArray()) {
                componentType = clazz.getComponentType();
            } else if (Collection.class.isAssignableFrom(clazz)) {
                return deserializeCollection(fiHelper, valueArr, clazz);
            }
        }

        final Object out = Array.newInstance(componentType, valueArr.length());
        for (int i = 0; i < valueArr.length(); i++) {
            try {
                Array.set(out, i, deserializeAnyType(fiHelper, valueArr.get(i), componentType));
            } catch (Exception e) {
                throw new IllegalArgumentException("Unexpected array element type resolved from '" + valueArr.get(i) + "'", e);
            }
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Object deserializeCollection(final FunctionalItemHelper fiHelper, final JSONArray value, final Class<?> clazz)
            throws ClassNotFoundException, JSONException {
        final Collection<Object> collection = (Collection)newContainer(clazz);
        for (int i = 0; i < value.length(); i++) {
            // Elements get a null target, so they keep their untyped JSON shape.
            final Object o = deserializeAnyType(fiHelper, value.get(i), null);
            // Sets reject repeats instead of silently dropping them, so [1,1] for a Set target
            // throws.
            if (Set.class.isAssignableFrom(clazz) && collection.contains(o)) {
                throw new IllegalArgumentException("Duplicated elements are not permitted for " + clazz.getName());
            }

            collection.add(o);
        }
        return collection;
    }

    /**
     * Only the first and last characters are checked, and callers must pass non-empty text.
     */
    static boolean isArrayRepresentation(final String value) {
        return value.charAt(0) == '[' && value.charAt(value.length() - 1) == ']';
    }

    static boolean isMapRepresentation(final String value) {
        return value.charAt(0) == '{' && value.charAt(value.length() - 1) == '}';
    }

    /**
     * Interfaces get a default implementation at once. Concrete classes are created through their
     * no-argument constructor inside doPrivileged, and on any failure fall back to the same
     * defaults.
     */
    private static Object newContainer(final Class<?> clazz) {
        if (clazz.isInterface()) {
            return newContainer0(clazz);
        }
        return AccessController.doPrivileged(new PrivilegedAction<Object>() {

            @Override
            public Object run() {
                try {
                    return clazz.newInstance();
                } catch (final Exception e) {
                    LOGGER.debug("Unable to create the class instance. {}", e.toString(), e);
                    return newContainer0(clazz);
                }
            }
        });
    }

    /**
     * Sets become LinkedHashSet and maps LinkedHashMap, keeping insertion order. Anything else,
     * including non-collection classes, becomes an ArrayList.
     */
    private static Object newContainer0(final Class<?> clazz) {
        if (Set.class.isAssignableFrom(clazz)) {
            return new LinkedHashSet();
        } else if (Map.class.isAssignableFrom(clazz)) {
            return new LinkedHashMap();
        } else {
            return new ArrayList();
        }
    }

    private static boolean isTypeAsExpected(final Class<?> objectClass, final Class<?> expectedClass) {
        if (expectedClass.isAssignableFrom(objectClass)) {
            return true;
        }
        // Covers primitive targets, which no object class is assignable to: for expected int and
        // an Integer object, the wrapper lookup returns Integer and the check passes.
        final Class<?> primitiveType = PRIMITIVE_TYPES.get(expectedClass);
        return primitiveType != null && primitiveType.isAssignableFrom(objectClass);
    }

    private static boolean isStringMetadata(final List<String> classes) {
        // Only the last declared class counts. Array suffixes are stripped repeatedly, so
        // "java.lang.String[][]" is treated as String.
        String className = classes.get(classes.size() - 1);
        while (className.endsWith("[]")) {
            className = className.substring(0, className.length() - 2);
        }

        return String.class.getName().equals(className);
    }

}
