/*
 * Static helpers over the metadata classes. They give access to the package-private reflective
 * members of exact metadata classes and unwrap array types to their component type. They also
 * convert class names from source form, such as int[][], to the JVM descriptor form used for array
 * class names. The isGeneric and isNumeric checks sort a class by its innermost component type.
 */
package com.zalnoren.mbs.services.fim.metadata;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.osgi.framework.Version;

public final class MetadataUtil {

	private MetadataUtil() {
	}

	/**
	 * Used by BeanMetadata and ItemMetadata when no version is given; it is the OSGi empty
	 * version, 0.0.0.
	 */
	public static final String EMPTY_VERSION = Version.emptyVersion.toString();
	public static final String ARRAY_SYMBOL = "[]";
	
	/**
	 * Only exact FieldMetadata or PropertyMetadata instances are accepted, compared with getClass,
	 * so any other subclass throws even though it has the field; null input yields null.
	 */
	public static Method getGetter(FieldMetadata fieldMetadata) {
		if (fieldMetadata == null) {
			return null;
		}
		Class<?> clazz = fieldMetadata.getClass();
		if (clazz != FieldMetadata.class && clazz != PropertyMetadata.class) {
			throw new IllegalArgumentException("Derivative metadata class '" + clazz + "' not supported");
		}
		return fieldMetadata.getter;
	}
	
	public static Method getSetter(FieldMetadata fieldMetadata) {
		if (fieldMetadata == null) {
			return null;
		}
		Class<?> clazz = fieldMetadata.getClass();
		if (clazz != FieldMetadata.class && clazz != PropertyMetadata.class) {
			throw new IllegalArgumentException("Derivative metadata class '" + clazz + "' not supported");
		}
		return fieldMetadata.setter;
	}
	
	/**
	 * The same exact-class rule applies here, with OperationMetadata as the only accepted class.
	 */
	public static Method getOperationMethod(OperationMetadata operationMetadata) {
		if (operationMetadata == null) {
			return null;
		}
		Class<?> clazz = operationMetadata.getClass();
		if (clazz != OperationMetadata.class) {
			throw new IllegalArgumentException("Derivative metadata class '" + clazz + "' not supported");
		}
		return operationMetadata.method;
	}
	
	/**
	 * Reads typeClasses directly; TypeMetadata, FieldMetadata and PropertyMetadata are the only
	 * accepted exact classes.
	 */
	public static List<Class<?>> getTypeClasses(TypeMetadata typeMetadata) {
		if (typeMetadata == null) {
			return null;
		}
		Class<?> clazz = typeMetadata.getClass();
		if (clazz != TypeMetadata.class
				&& clazz != FieldMetadata.class
				&& clazz != PropertyMetadata.class) {
			throw new IllegalArgumentException("Derivative metadata class '" + clazz + "' not supported");
		}
		return typeMetadata.typeClasses;
	}
	
	public static Class<?> getComponentType(TypeMetadata typeMetadata) {
		List<Class<?>> classes = getTypeClasses(typeMetadata);
		if (classes == null) {
			return null;
		}
		// The last class in the list decides the component type.
		return getComponentType(classes.get(classes.size() - 1));
	}
	
	public static Class<?> getComponentType(Class<?> clazz) {
		if (clazz == null) {
			return null;
		}
		Class<?> compType = clazz;
		// Strips every array level, e.g. String[][] gives String; a non-array class is returned as
		// is.
		while(compType.isArray()) {
			compType = compType.getComponentType();
		}
		return compType;
	}

	public static List<String> getClassesFriendlyNames(Class<?>[] classes) {
		if (classes == null || classes.length == 0) {
			return Collections.EMPTY_LIST;
		}
		// A single class gets a singleton list instead of a new array list.
		if (classes.length == 1) {
			return Collections.singletonList(getClassFriendlyName(classes[0]));
		}
		ArrayList<String> list = new ArrayList<String>(classes.length);
        for (Class<?> clazz : classes) {
            list.add(getClassFriendlyName(clazz));
        }
		return Collections.unmodifiableList(list);
	}
	
	public static String getClassFriendlyName(Class<?> clazz) {
		Class<?> compType = clazz.getComponentType();
		if (compType == null) {
			return clazz.getName();
		} else { // is array
			// Example: int[][] starts with [] for the outer level, the loop adds [] for int[],
			// then the name int is prefixed, giving int[][].
			StringBuilder arrayDimension = new StringBuilder(ARRAY_SYMBOL); // first array dimension
			while(compType.isArray()) {
				arrayDimension.append(ARRAY_SYMBOL);
				compType = compType.getComponentType();
			}
			return arrayDimension.insert(0, compType.getName()).toString();
		}
	}
	
	public static String getClassSignatureName(String className) {
		// if not array skip
		if(!className.endsWith(ARRAY_SYMBOL)) {
			return className;
		}
		StringBuilder inBuilder = new StringBuilder(className);
		StringBuilder outBuilder = new StringBuilder();
		int len;
		// process array dimensions
		while((len = inBuilder.length()) > 2 && inBuilder.charAt(len - 1) == ']' && inBuilder.charAt(len - 2) == '[') {
			outBuilder.append('[');
			inBuilder.delete(len - 2, len);
		}
		// process component type
		String compType = inBuilder.toString();
		if (isType(Integer.TYPE, compType)) {
			outBuilder.append('I');
		} else if (isType(Boolean.TYPE, compType)) {
			outBuilder.append('Z');
		} else if (isType(Double.TYPE, compType)) {
			outBuilder.append('D');
		} else if (isType(Long.TYPE, compType)) {
			outBuilder.append('J');
		} else if (isType(Character.TYPE, compType)) {
			outBuilder.append('C');
		} else if (isType(Byte.TYPE, compType)) {
			outBuilder.append('B');
		} else if (isType(Float.TYPE, compType)) {
			outBuilder.append('F');
		} else if (isType(Short.TYPE, compType)) {
			outBuilder.append('S');
		} else {
			outBuilder.append('L').append(compType).append(';');
		}
		return outBuilder.toString();
	}
	
	private static boolean isType(Class<?> type, String componentType) {
		if(type == null) {
			return false;
		}
		return type.getName().equals(componentType);
	}
	
	// character, boolean and string types, including arrays of them
	public static boolean isGeneric(Class<?> clazz) {
		if(clazz == null) {
			return false;
		}
		// char[] and Boolean[] count through their component; both the primitive and the wrapper
		// forms are listed.
		Class<?> typeClazz = getComponentType(clazz);
		if (typeClazz == Character.TYPE || typeClazz == Boolean.TYPE) {
			return true;
		} else if (typeClazz == Character.class || typeClazz == Boolean.class || typeClazz == String.class) {
			return true;
		}
		return false;
	}
	
	// numeric primitives, their wrappers and big numbers, including arrays of them
	public static boolean isNumeric(Class<?> clazz) {
		if(clazz == null) {
			return false;
		}
		// Arrays count by their innermost type, so Integer[][] is numeric while Object is not.
		Class<?> typeClazz = getComponentType(clazz);
		if (typeClazz.isPrimitive()) {
			return typeClazz != Character.TYPE && typeClazz != Boolean.TYPE && typeClazz != Void.TYPE;
		} else if (typeClazz == Integer.class || typeClazz == Long.class
				|| typeClazz == Short.class || typeClazz == Byte.class
				|| typeClazz == Float.class || typeClazz == Double.class
				|| typeClazz == BigDecimal.class || typeClazz == BigInteger.class) {
			return true;
		}
		return false;
	}
}
