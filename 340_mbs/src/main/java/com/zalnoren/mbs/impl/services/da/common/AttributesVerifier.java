/*
 * Base for verifiers that fill the shared attributes map and, on the first bad value, record a
 * readable reason in errorMessage instead of throwing. Subclasses call isErrorValue on each value.
 * It rejects null and otherwise walks the value recursively: arrays and collections element by
 * element, and maps by requiring String keys and checking each value. At the leaves it accepts
 * classes that MetadataUtil reports as numeric or generic.
 */
package com.zalnoren.mbs.impl.services.da.common;

import com.zalnoren.mbs.services.fim.metadata.MetadataUtil;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public abstract class AttributesVerifier {
    protected HashMap<String, Object> attributes;
    protected String errorMessage;

    public final String getErrorMessage() {
	return errorMessage;
    }

    public final HashMap<String, Object> getAttributes() {
	return attributes;
    }

    /**
     * Returns true and sets errorMessage when the value is null or fails the recursive type check;
     * message supplies the kind of attribute for the text, for example "device attribute". Null is
     * rejected only here at the top level: nested nulls pass, because isPrimaryTypeValue accepts
     * null.
     */
    protected final boolean isErrorValue(String attribute, Object value,
	    String message) {
	if (value == null) {
	    errorMessage = "The value of " + message + " '" + attribute
		    + "' must not be null";
	    return true;
	} else if (!isPrimaryType(value)) {
	    errorMessage = "The value of " + message + " '" + attribute
		    + "' must be primary type";
	    return true;
	}
	return false;
    }

    private static boolean isPrimaryType(Object value) {
	if (value != null) {
	    Class<?> cls = value.getClass();
	    // For an array, the declared leaf component type is checked before any element is visited;
	    // a String[][] is first judged by String.
	    if (cls.isArray() && !isPrimaryTypeArray(cls.getComponentType())) {
		return false;
	    }
	}

	return isPrimaryTypeValue(value);
    }

    private static boolean isPrimaryTypeArray(Class<?> cls) {
	while (cls.isArray()) {
	    cls = cls.getComponentType();
	}
	return MetadataUtil.isNumeric(cls) || MetadataUtil.isGeneric(cls)
		|| Map.class.isAssignableFrom(cls)
		|| Collection.class.isAssignableFrom(cls);
    }

    private static boolean isPrimaryTypeValue(Object value) {
	if (value == null) {
	    return true;
	} else {
	    final Class<?> cls = value.getClass();
	    if (cls.isArray()) {
		return isPrimaryTypeArray(value);
	    } else if (Map.class.isAssignableFrom(cls)) {
		return isPrimaryTypeMap((Map<?, ?>) value);
	    } else if (Collection.class.isAssignableFrom(cls)) {
		return isPrimaryTypeCollection((Collection<?>) value);
	    } else {
		return MetadataUtil.isGeneric(cls) || MetadataUtil.isNumeric(cls);
	    }
	}
    }

    /**
     * This overload is picked from isPrimaryTypeValue because the argument there is typed Object;
     * Array.get boxes primitive elements before each is checked.
     */
    private static <T> boolean isPrimaryTypeArray(T value) {
	for (int length = Array.getLength(value); length-- > 0;) {
	    if (!isPrimaryTypeValue(Array.get(value, length))) {
		return false;
	    }
	}
	return true;
    }

    private static boolean isPrimaryTypeMap(Map<?, ?> map) {
	for (Map.Entry<?, ?> entry : map.entrySet()) {
	    if (!(entry.getKey() instanceof String)
		    || !isPrimaryType(entry.getValue())) {
		return false;
	    }
	}
	return true;
    }

    private static boolean isPrimaryTypeCollection(Collection<?> collection) {
	for (Object element : collection) {
	    if (!isPrimaryType(element)) {
		return false;
	    }
	}
	return true;
    }
}
