package com.welvera.domovea.utils;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Copies objects so that callers do not share a mutable value (a list, map, array, ...) with its holder.
 */
public final class ObjectUtils {

	private ObjectUtils() {
	}

	/**
	 * @param object the value to copy (may be null)
	 * @return null for null; a copy of an array or of a {@link Cloneable} object (through its clone method); for
	 *         other lists, sets and maps a new list, set or map holding the same elements; any other object as is
	 */
	@SuppressWarnings("unchecked")
	public static <T> T clone(T object) {
		if (object == null) {
			return null;
		}
		// The copy is shallow: the array is new but its elements are shared. Primitive arrays are
		// copied the same way.
		if (object.getClass().isArray()) {
			int length = Array.getLength(object);
			Object copy = Array.newInstance(object.getClass().getComponentType(), length);
			System.arraycopy(object, 0, copy, 0, length);
			return (T) copy;
		}
		if (object instanceof Cloneable) {
			try {
				// getMethod finds only a public clone. A Cloneable class that keeps Object's
				// protected clone throws here and falls through to the checks below.
				Method method = object.getClass().getMethod("clone");
				return (T) method.invoke(object);
			} catch (ReflectiveOperationException e) {
				// not publicly cloneable: copied below when it is a collection
			}
		}
		// Cloneable collections such as ArrayList were already copied above and keep their own
		// class. Only the others become ArrayList, LinkedHashSet or LinkedHashMap, in their
		// iteration order.
		if (object instanceof List) {
			return (T) new ArrayList<Object>((Collection<?>) object);
		}
		if (object instanceof Set) {
			return (T) new LinkedHashSet<Object>((Collection<?>) object);
		}
		if (object instanceof Map) {
			return (T) new LinkedHashMap<Object, Object>((Map<?, ?>) object);
		}
		// Any other object is returned as is, so it stays shared with its holder.
		return object;
	}
}
