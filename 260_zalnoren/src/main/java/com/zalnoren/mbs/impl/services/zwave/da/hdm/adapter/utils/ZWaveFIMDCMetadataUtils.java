package com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.utils;

import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.EnumConst;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Numeric;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A class that holds FIM DeviceClass metadata shared functionality.
 */
@LogSource
public final class ZWaveFIMDCMetadataUtils {

    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveFIMDCMetadataUtils.class);

    /**
     * A format string for generating metadata keys whose respective values hold information about a method's input
     * argument that is located at a position denoted by the {@code %d} place-holder.
     */
    public static final String OPERATION_METADATA_KEY_PARAM_IN_TEMPLATE = "IN%d"; //$NON-NLS-1$
    /**
     * The message set as a value for a key pertaining to information about an input argument of a operation the in
     * case that no such information is available for that argument.
     */
    public static final String OPERATION_METADATA_KEY_PARAM_IN_NO_INFO_AVAILABLE_MSG = "[No information available.]";

    /**
     * Find the first level inheriting annotated with @Item interfaces for given type.
     * 
     * @param clazz
     *            the clazz to test for annotation
     * @return List of interfaces inheriting this item
     */
    public static final List<Class<?>> getInterfaces(Class<?> clazz) {
        // add the current class if it is also for the interface
        List<Class<?>> result = new ArrayList<Class<?>>();

        // find the interfaces from the item's class on
        if (clazz.isAnnotationPresent(Item.class)) {
            // The class itself counts only when it carries @Item, so a plain implementation class
            // contributes nothing but its @Item interfaces.
            result.add(clazz);
        }

        Class<?>[] infs = clazz.getInterfaces();
        // no interfaces will end it
        if (infs.length == 0) {
            // Early return for a type with no interfaces; the loop below would give the same
            // result.
            return result;
        }

        // only check for the interfaces and recurse
        for (Class<?> n : infs) {
            // Only @Item interfaces are followed; an unannotated interface ends that branch even
            // if it extends @Item interfaces further up. An interface reached by two paths is
            // added twice.
            if (n.isAnnotationPresent(Item.class)) { // recurse
                result.addAll(getInterfaces(n));
            }
        }
        return result;

    }

    /**
     * Finds all the properties declared by the passed DC interfaces. Searches for fields annotated with
     * <tt>Property</tt> and extracts all needed values.
     * 
     * @param interfaces
     *            the interfaces to be searched
     * @return all properties declared in the DC, or <tt>null</tt> if <tt>interfaces</tt> is <tt>null</tt>
     * @throws IllegalAccessException
     * @throws IllegalArgumentException
     */
    public static final Map<String, Map<String, Object>> getProperties(List<Class<?>> interfaces)
        throws IllegalArgumentException,
               IllegalAccessException {
        if (interfaces == null) {
            return null;
        }

        Map<String, Map<String, Object>> prProps = new HashMap<String, Map<String, Object>>();
        for (final Class<?> cl : interfaces) {
            Field[] fields;
            // Under a security manager the reflective lookup runs in a privileged block, so the
            // caller's own permissions are not what decide access to declared members.
            if (System.getSecurityManager() != null) {
                fields = AccessController.doPrivileged(new PrivilegedAction<Field[]>() {

                    public Field[] run() {
                        return cl.getDeclaredFields();
                    }
                });
            } else {
                fields = cl.getDeclaredFields();
            }

            // Handles a null result from getDeclaredFields; there is no such check for methods
            // below.
            if (fields != null) {
                for (Field f : fields) {
                    // Only properties
                    if (f.isAnnotationPresent(Property.class)) {
                        // The property key is the value of the static field, read with a null
                        // receiver; a non-static annotated field or a non-String value makes this
                        // throw. Equal key values across interfaces overwrite, and the last one
                        // wins.
                        prProps.put((String) f.get(null), extractPropertyMetadata(f));
                    }
                }
            }
        }
        return prProps;
    }

    /**
     * Obtain the methods
     */
    public static final Map<String, Map<String, String>> getOperations(List<Class<?>> ifs)
        throws IllegalArgumentException,
               IllegalAccessException {
        Map<String, Map<String, String>> result = new HashMap<String, Map<String, String>>();
        // A null list throws here, unlike getProperties, which returns null.
        for (final Class<?> cl : ifs) {
            Method[] ms;
            if (System.getSecurityManager() != null) {
                ms = AccessController.doPrivileged(new PrivilegedAction<Method[]>() {

                    public Method[] run() {
                        return cl.getDeclaredMethods();
                    }
                });
            } else {
                ms = cl.getDeclaredMethods();
            }

            for (Method f : ms) {
                // Only operations
                if (f.isAnnotationPresent(Operation.class)) {
                    // Keyed by method name, so overloaded operations collapse into one entry and
                    // the last one visited wins. Declared-method order is not specified, so which
                    // one wins is not fixed either.
                    result.put(f.getName(), extractOperationMetadata(f));
                }
            }
        }
        return result;
    }

    /**
     * Contains the property metadata for the property represented by {@code field}.
     * 
     * @param field
     *            the field that represents the property.
     * @return a collection with the property's information.
     */
    public static Map<String, Object> extractPropertyMetadata(Field field) {
        Map<String, Object> metadata = new HashMap<String, Object>();

        // Property data
        Property propertyData = field.getAnnotation(Property.class);
        // Every property gets "access"; the keys below are added only when their annotation is
        // present.
        metadata.put("access", propertyData.access());

        // Description
        Description propertyDescription = field.getAnnotation(Description.class);
        if (propertyDescription != null) {
            metadata.put("description", propertyDescription.value());
        }

        // Enum
        com.zalnoren.mbs.services.fim.annotations.Enum propertyValues = field
                .getAnnotation(com.zalnoren.mbs.services.fim.annotations.Enum.class);

        EnumConst[] values = null;

        // An enum annotation with no constants adds no "enum" key at all, rather than an empty
        // map.
        if (propertyValues != null && (values = propertyValues.value()) != null && values.length > 0) {

            Map<String, String> enums = new HashMap<String, String>();

            for (EnumConst ec : values) {
                // Duplicate constant names keep the last value.
                enums.put(ec.name(), ec.value());
            }

            metadata.put("enum", enums);
        }

        // Numeric
        Numeric propertyNumericData = field.getAnnotation(Numeric.class);
        if (propertyNumericData != null) {
            // An empty string means the bound is unset, so "min", "max" and "step" appear only
            // when the annotation gives them.
            if (!propertyNumericData.min().equals("")) {
                metadata.put("min", propertyNumericData.min());
            }
            if (!propertyNumericData.max().equals("")) {
                metadata.put("max", propertyNumericData.max());
            }
            if (!propertyNumericData.step().equals("")) {
                metadata.put("step", propertyNumericData.step());
            }
        }
        return metadata;
    }

    /**
     * Contains the operation metadata for the method.
     * <p>
     * <b>The value for the key {@code "OUT"} is omitted if the passed {@code method} is has a {@code void} return
     * type.</b>
     * <p>
     * <b>Currently there is no way to retrieve the name of the input parameters. Therefore no information on this topic
     * is currently generated and the corresponding key-value pairs that should have values denoting the name and the
     * index of the input argument are missing.</b>
     * 
     * @param method
     *            the method that represents the operation.
     * @return a collection with the operation's information.
     */
    public static Map<String, String> extractOperationMetadata(Method method) {
        Map<String, String> metadata = new HashMap<String, String>();

        // Description
        Description opDescription = method.getAnnotation(Description.class);
        if (opDescription != null) {
            metadata.put("description", opDescription.value());
        }

        // Comparing against void.class leaves out "OUT" for void methods only. The OUT text reuses
        // the operation description, or the no-information message when there is none.
        if (!method.getReturnType().isAssignableFrom(void.class)) {
            metadata.put("OUT", opDescription != null ? opDescription.value()
                                                      : OPERATION_METADATA_KEY_PARAM_IN_NO_INFO_AVAILABLE_MSG);
        }

        // The metadata of the method's input parameters
        Annotation[][] paramAnnots = method.getParameterAnnotations();
        if (paramAnnots != null) {
            // Parameter keys are 1-based: a method with two parameters gets "IN1" and "IN2".
            int i = 1;
            for (Annotation[] paramAnnotsN : paramAnnots) {
                String inParamKey = String.format(OPERATION_METADATA_KEY_PARAM_IN_TEMPLATE, i++);
                // Set the placeholder first so every parameter has a key, then overwrite it with
                // the first @Description found on that parameter.
                metadata.put(inParamKey, OPERATION_METADATA_KEY_PARAM_IN_NO_INFO_AVAILABLE_MSG);

                for (Annotation annot : paramAnnotsN) {
                    if (annot != null && annot instanceof Description) {
                        Description opINParamDescription = (Description) annot;
                        metadata.put(inParamKey, opINParamDescription.value());
                        break;
                    }
                }
            }
        }
        return metadata;
    }

    /**
     * Convert the keys of a map to String array.
     */
    public static final String[] getKeysToArray(Map<String, ?> map) {
        // An empty or null map gives null rather than an empty array, so callers must check for
        // null.
        if (map == null || map.size() == 0) {
            return null;
        }
        String[] keys = new String[map.size()];
        map.keySet().toArray(keys);
        return keys;
    }
}
