/*
 * Resets fields of a target object by reflection, choosing the kind of reset from annotations, the
 * current value and the declared type. resetField is the entry point: a ResetToNull field becomes
 * null, and a collection or map is emptied in place. Any other non-null value goes to
 * resetFieldObject, which zeroes primitives, replaces plain arrays and nulls bean fields, array
 * element properties or other objects. A class counts as a bean when one of its constructors
 * carries the external Constructor annotation.
 */
package com.welvera.domovea.devices.utils;

import com.welvera.domovea.devices.annotations.PropertyReset;
import com.welvera.domovea.devices.annotations.ResetToNull;
import com.welvera.domovea.utils.ReflectionUtils;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DeviceUtils {
    
    private DeviceUtils() {}
    
    /**
     * Always returns a new set, so the initial collection is not modified; a null or
     * non-collection initial value adds nothing, and duplicate tags collapse.
     */
    public static Set<String> addTag(Object pInitialSet, String ...pAddedTags) {
        Set<String> result = new HashSet<>();
        if (pInitialSet instanceof Collection<?>) {
            try {
                result.addAll((Collection<String>) pInitialSet);
            } catch (ClassCastException e) {
                // we do not add anything
            }
        }
        for (String addedTag : pAddedTags) {
            result.add(addedTag);
        }
        return result;
    }
    
    /**
     * Field.get and Field.set throw IllegalAccessException when the field is not accessible, so
     * the caller must make it accessible first. An unannotated field whose value is null is left
     * untouched.
     */
    public static void resetField(Field field, Object target) 
            throws IllegalAccessException {
        if (field.getAnnotation(ResetToNull.class) != null) {
            field.set(target, null);
        }
        else {
            Object value = field.get(target);
            // Support scalar Collection (and examine other non annotated Collection types)
            if (value instanceof Collection<?>) {
                ((Collection<?>) value).clear();
            } else if(value instanceof Map<?, ?>) {
                ((Map<?,?>) value).clear();
            }
            // All other objects
            else if(value != null) {
                resetFieldObject(field, value, target);
            }
            // default: value == null, nothing to do
        }
    }

    /**
     * Branches on the declared field type, not on the value's class; a primitive field arrives
     * here as its boxed value.
     */
    private static void resetFieldObject(Field field, Object value, Object target)
            throws IllegalAccessException {
        Class<?> valueClass = field.getType();
        if (valueClass.isArray()) {
            resetFieldArray(field, value, target);
        }
        else if (valueClass.isPrimitive()){
            resetFieldPrimitive(field, target);
        }
        else if (isBeanClass(valueClass)) {
            resetFieldBean(field, target, value);
        }
        else {
            field.set(target, null);
        }
    }

    /**
     * Each cast boxes zero as a wrapper that Field.set can store in that type; an Integer, for
     * example, could not be stored in a short, byte or char field.
     */
    private static void resetFieldPrimitive(Field field, Object target)
            throws IllegalAccessException {
        Class<?> valueClass = field.getType();
        // FIXME : place/remove/factorize treatment for each primitive type
        if (valueClass == boolean.class) {
            field.set(target, false);
        } 
        else if (valueClass == int.class) {
            field.set(target, 0);
        } 
        else if (valueClass == long.class) {
            field.set(target, (long) 0);
        } 
        else if (valueClass == short.class) {
            field.set(target, (short) 0);
        } 
        else if (valueClass == byte.class) {
            field.set(target, (byte) 0);
        } 
        else if (valueClass == float.class) {
            field.set(target, (float) 0); 
        } 
        else if (valueClass == double.class) {
            field.set(target, (double) 0);
        } 
        else if (valueClass == char.class) {
            field.set(target, (char) 0);
        }
    }

    private static void resetFieldArray(Field field, Object array, Object target) 
            throws IllegalAccessException {
        // For bean elements, each PropertyReset field of the element class is nulled on every
        // element. For other elements, the field gets a new array of the same length holding
        // default values, so an int[3] becomes three zeros.
        Class<?> componentType = field.getType().getComponentType();
        if (isBeanClass(componentType)) {
            List<Field> beanPropertyResetFields = 
                    ReflectionUtils.getAllAnnotatedFields(componentType, PropertyReset.class);
            for (Field beanPropertyResetField : beanPropertyResetFields) {
                resetFieldBean(beanPropertyResetField, target, array);
            }
        }
        else {
            if (array != null) {
                field.set(target, Array.newInstance(componentType, Array.getLength(array)));
            }
            else {
                field.set(target, null);
            }
        }
    }
    
    /**
     * For an array value, the given field is nulled on each element, so it must be a reference
     * field of the element type; for other values it is nulled on target. Accessibility is forced
     * and then restored in finally, even when set throws.
     */
    private static void resetFieldBean(Field beanPropertyResetField, Object target, Object value) 
            throws IllegalAccessException {
        boolean accessible = beanPropertyResetField.isAccessible();
        if (!accessible) {
            beanPropertyResetField.setAccessible(true);
        }
        try {
            if (value.getClass().isArray()) {
                // FIXME : Does not handle PropertyReset annotation on singular property
                for (int index = 0; index < Array.getLength(value); index++) {
                    Object arrayValue = Array.get(value, index);
                    beanPropertyResetField.set(arrayValue, null);
                }
            }
            else {
                // All other objects (Use of constraint annotation or none)
                beanPropertyResetField.set(target, null);
            }
        } finally {
            if (!accessible) {
                beanPropertyResetField.setAccessible(accessible);
            }
        }
    }
    
    /**
     * Scans all declared constructors, private ones included, and returns true at the first
     * annotated one.
     */
    private static boolean isBeanClass(Class<?> componentType) {
        // A bean class declares a constructor annotated with the FIM @Constructor annotation
        for (Constructor<?> constructor : componentType.getDeclaredConstructors()) {
            com.zalnoren.mbs.services.fim.annotations.Constructor constructorAnnotation =
                    constructor.getAnnotation(com.zalnoren.mbs.services.fim.annotations.Constructor.class);
            if (constructorAnnotation != null) {
                return true;
            }
        }
        return false;
    }

}
