package com.zalnoren.mbs.impl.services.history;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * {@link Class} and types utilities.
 */
public final class TypesUtil {

	private TypesUtil() {
		// inaccessible constructor
	}

	/**
	 * Determines if the specified type is a basic object type. The following
	 * types are considered basic: {@link String}, {@link Boolean},
	 * {@link Character}, <code>char[]</code> and <code>boolean[]</code>.
	 * 
	 * @param baseType
	 *            the name of the type to check.
	 * @return true if the specified type is a basic object type, false
	 *         otherwise.
	 */
	public static boolean isGeneric(String baseType) {
		// Matching is by prefix, so "java.lang.String[]" and "java.lang.StringBuilder" also count
		// as basic.
		return baseType.startsWith(String.class.getName()) || baseType.startsWith(Boolean.class.getName())
				|| baseType.startsWith(Character.class.getName()) || baseType.startsWith("char[]")
				|| baseType.startsWith("boolean[]");
	}

	/**
	 * Determines if the specified type is an array.
	 * 
	 * @param baseType
	 *            the name of the type to check.
	 * @return true if the specified type is an array, false otherwise.
	 */
	public static boolean isArray(String baseType) {
		return baseType.endsWith("[]");
	}

	/**
	 * Determines if the specified type is a container, i.e. a {@link List},
	 * {@link Set}, {@link Collection} or {@link Map}.
	 * 
	 * @param baseType
	 *            the name of the type to check.
	 * @return true if the specified class type is a container, false otherwise.
	 */
	public static boolean isContainer(String baseType) {
		// Prefix matching also accepts subtypes named after these, such as "java.util.SetX" or
		// "java.util.Map[]".
		return baseType.startsWith(List.class.getName()) || baseType.startsWith(Set.class.getName())
				|| baseType.startsWith(Collection.class.getName()) || baseType.startsWith(Map.class.getName());
	}

	/**
	 * Checks recursively if the values of the specified maps contain no
	 * non-<code>null</code> elements.
	 * 
	 * @param imagesGroups
	 *            the maps to check.
	 * @return {@code true} if there are no non-empty values in the maps;
	 *         {@code false} otherwise.
	 */
	public static boolean isEmpty(Map<?, ?>... imagesGroups) {
		// No maps, or a null varargs array, counts as empty.
		if (imagesGroups == null || imagesGroups.length == 0) {
			return true;
		}

		for (Map<?, ?> imageBundleGroup : imagesGroups) {
			if (imageBundleGroup == null || imageBundleGroup.isEmpty()) {
				continue;
			}
			// Only the values are inspected; a map whose keys are present but whose values are all
			// null or empty counts as empty.
			if (isEmpty(imageBundleGroup.values())) {
				continue;
			}
			return false;
		}

		return true;
	}

	/**
	 * Checks recursively if the specified collections contain no
	 * non-<code>null</code> elements. Nested collections and maps are checked
	 * as well.
	 * 
	 * @param imagesGroups
	 *            the collections to check.
	 * @return {@code true} if there are no non-empty elements in the
	 *         collections; {@code false} otherwise.
	 */
	public static boolean isEmpty(Collection<?>... imagesGroups) {
		if (imagesGroups == null || imagesGroups.length == 0) {
			return true;
		}

		for (Collection<?> imageBundle : imagesGroups) {
			if (imageBundle == null || imageBundle.isEmpty()) {
				continue;
			}
			for (Object image : imageBundle) {
				if (image == null) {
					continue;
				}
				// Nested containers are checked recursively, so a list holding only null elements
				// and empty lists counts as empty.
				if (image instanceof Collection<?> && isEmpty((Collection<?>) image)) {
					continue;
				}
				if (image instanceof Map<?, ?> && isEmpty(((Map<?, ?>) image).values())) {
					continue;
				}
				return false;
			}
		}

		return true;
	}

	/**
	 * Appends one "[]" pair per dimension, e.g. ("int", 2) gives "int[][]"; zero dimensions
	 * returns the base unchanged.
	 */
	public static String getArrayType(String baseType, int dims) {
		if (dims == 0) {
			return baseType;
		}
		
		StringBuilder result = new StringBuilder(baseType.length() + dims * 2);
		result.append(baseType);
		for (int i = 0; i < dims; i++) {
			result.append("[]");
		}
		return result.toString();
	}

	/**
	 * Counts trailing "[]" pairs, e.g. "int[][]" gives 2; names shorter than 3 characters have
	 * none.
	 */
	public static int getDimsCount(String clazz) {
		if (clazz.length() < 3) {
			return 0;
		}

		int end = 2;
		int dims = 0;
		while (clazz.regionMatches(clazz.length() - end, "[]", 0, 2)) {
			dims++;
			end += 2;

			// A name made only of "[]" pairs has no component type left, so it is rejected rather
			// than counted.
			if (end > clazz.length()) {
				throw new UnsupportedOperationException("Unsupported type: " + clazz);
			}

		}
		return dims;
	}

	public static String getComponentType(String type) {
		int dims = getDimsCount(type);
		// Strips every trailing "[]" pair, e.g. "int[][]" becomes "int".
		return dims == 0 ? type : type.substring(0, type.length() - dims * 2);
	}

	/**
	 * Strips only one dimension, e.g. "int[][]" becomes "int[]"; non-array names are rejected.
	 */
	public static String getArrayComponentType(String clazz) {
		if (!isArray(clazz)) {
			throw new UnsupportedOperationException("Unsupported type: " + clazz);
		}

		return clazz.substring(0, clazz.length() - 2);
	}

	/**
	 * Converts a JVM descriptor-style name to source form, e.g. "[[I" gives "int[][]" and
	 * "[Ljava.lang.String;" gives "java.lang.String[]".
	 */
	public static String getClassFriendlyName(String type) {
		String compType = type;
		int i = 0;
		// Each leading '[' is one array dimension; the loop ends at the first other character.
		for (; type.charAt(i) == '['; i++) {
		}
		switch (type.charAt(i)) {
		case 'I':
			compType = int.class.getName();
			break;
		case 'D':
			compType = double.class.getName();
			break;
		case 'F':
			compType = float.class.getName();
			break;
		case 'Z':
			compType = boolean.class.getName();
			break;
		case 'S':
			compType = short.class.getName();
			break;
		case 'J':
			compType = long.class.getName();
			break;
		case 'B':
			compType = byte.class.getName();
			break;
		case 'C':
			compType = char.class.getName();
			break;
		case 'L':
			// Drops the leading 'L' and the trailing ';' of an object descriptor.
			compType = type.substring(i + 1, type.length() - 1);
		}
		// A name with no leading '[' and no recognised code comes back unchanged.
		return i == 0 ? compType : getArrayType(compType, i);
	}
}
