package com.zalnoren.mbs.impl.services.fim.util;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.metadata.MetadataUtil;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PrimaryTypeUtil {
    
	private PrimaryTypeUtil() { }

	public static Object convertToBoolean(Object value) {
		if (value instanceof Boolean) {
			return value;
		}
		if (value == null) {
			return Boolean.FALSE;
		}
		if (value instanceof String) {
			value = removeQuotes((String) value);
		}
		// Any text other than "true", ignoring case, gives false, so a failed parse never throws
		// here.
		return Boolean.valueOf(value.toString());
	}
	
	public static Object convertToByte(Object value) {
		if (value instanceof Byte) {
			return value;
		}
		if (value instanceof Number) {
			// Narrowing keeps only the low 8 bits, e.g. 300 becomes 44, while the string "300"
			// below throws NumberFormatException.
			return Byte.valueOf(((Number) value).byteValue());
		}
		if (value instanceof String) {
			value = removeQuotes((String) value);
		}
		return Byte.valueOf(value.toString());
	}
	
	public static Object convertToChar(Object value) {
		if (value instanceof Character) {
			return value;
		}
		if (value instanceof Number) {
			// A number is cut to its low 16 bits, so 65601 (0x10041) also gives 'A'.
			return Character.valueOf((char) ((Number) value).intValue());
		}
		// A null value throws NullPointerException here, unlike convertToBoolean, which maps null
		// to false.
		String str = value.toString();
		// A single character is kept untrimmed so that " " converts to a space; longer text is
		// trimmed and read as a number.
		str = str.length() > 1 ? str.trim() : str;
		if (str.length() == 6 && str.startsWith("\\u")) {
			return Character.valueOf((char) Long.valueOf(str.substring(2), 16).intValue());
		}
		return Character.valueOf(
			str.length() > 1
				? (char) Long.decode(str).intValue()   // Long.decode supports negative numbers and prefix like 0x
				: (str.length() == 1
					? str.charAt(0)
					: 0));
	}

	public static Object convertToShort(Object value) {
		if (value instanceof Short) {
			return value;
		}
		if (value instanceof Number) {
			return Short.valueOf(((Number) value).shortValue());
		}
		if (value instanceof String) {
			value = removeQuotes((String) value);
		}
		return Short.valueOf(value.toString());
	}
	
	public static Object convertToInt(Object value) {
		if (value instanceof Integer) {
			return value;
		}
		if (value instanceof Number) {
			return Integer.valueOf(((Number) value).intValue());
		}
		if (value instanceof String) {
			value = removeQuotes((String) value);
		}
		return Integer.valueOf(value.toString());
	}

	public static Object convertToLong(Object value) {
		if (value instanceof Long) {
			return value;
		}
		if (value instanceof Number) {
			return Long.valueOf(((Number) value).longValue());
		}
		if (value instanceof String) {
			value = removeQuotes((String) value);
		}
		return Long.valueOf(value.toString());
	}
	
	public static Object convertToFloat(Object value) {
		if (value instanceof Float) {
			return value;
		}
		if (value instanceof Number) {
			return Float.valueOf(((Number) value).floatValue());
		}
		if (value instanceof String) {
			value = removeQuotes((String) value);
		}
		return Float.valueOf(value.toString());
	}

	public static Object convertToDouble(Object value) {
		if (value instanceof Double) {
			return value;
		}
		if (value instanceof Number) {
			return Double.valueOf(((Number) value).doubleValue());
		}
		if (value instanceof String) {
			value = removeQuotes((String) value);
		}
		return Double.valueOf(value.toString());
	}
	
	public static Object convertToBigInteger(Object value) {
		if (value instanceof BigInteger) {
			return value;
		}
		if (value instanceof Number) {
			// Every Number goes through longValue, so fractions are dropped and values outside the
			// long range lose their high bits.
			return BigInteger.valueOf(((Number) value).longValue());
		}
		if (value instanceof String) {
			value = removeQuotes((String) value);
		}
		return new BigInteger(value.toString());
	}

	public static Object convertToBigDecimal(Object value) {
		if (value instanceof BigDecimal) {
			return value;
		}
		if (value instanceof Number) {
			// Going through toString keeps the decimal text of a double, e.g. 0.1 gives exactly
			// 0.1 rather than its binary expansion. NaN and infinity throw NumberFormatException.
			return new BigDecimal(value.toString());
		}
		if (value instanceof String) {
			value = removeQuotes((String) value);
		}
		return new BigDecimal(value.toString());
	}

	public static Object convertToString(Object value) {
		if (value == null) {
			return null;
		}
		return value.toString();
	}

	public static Collection<?> createCollection(Class<?> collectionType, int len) {
		// Only Set itself yields a HashSet; every other type, including subtypes of Set, gets an
		// ArrayList.
		if (Set.class == collectionType) {
			return new HashSet<>(len);
		} else {
			return new ArrayList<>(len);
		}
	}

	/**
	 * @param valueClass
	 * @return true if fim property field represents value of type which
	 *         can be used as value in metadata json format
	 */
	public static boolean isPrimarySupportedElementType(Class<?> valueClass) {
		return valueClass.isPrimitive()
			|| MetadataUtil.isGeneric(valueClass)
			|| MetadataUtil.isNumeric(valueClass);
	}

	public static void addArrayClass(List<Class<?>> types, int dims,
			Class<?> componentClass, List<Class<?>> innerTypes) {
		types.add(getMultiArrayType(componentClass, dims));
		if (innerTypes != null) {
			// The first inner type is dropped because the array class built from componentClass
			// stands in for it. This removes from the caller's list.
			innerTypes.remove(0);
			types.addAll(innerTypes);
		}
	}

	/**
	 * @param in collection
	 * @return the type hierarchy to be used for converting to objects in a
	 *         collection.
	 */
	public static List<Class<?>> findCommonElementsHierarchy(Collection<?> in) {
		Set<Class<?>> classes = new LinkedHashSet<>();
		Class<?> type = null;
		boolean isSame = true;
		Iterator<?> iterator = in.iterator();
		while (iterator.hasNext()) {
			Object object = iterator.next();
			if (object != null) {
				Class<?> nextType = object.getClass();
				classes.add(nextType);
				if (type == null) {
					type = nextType;
				}
				if (isSame) {
					// Once one differing class is seen, isSame stays false for the rest of the
					// loop. Nulls are skipped, so an all-null or empty input gives an empty
					// hierarchy.
					isSame = nextType == type;
				}
			}
		}
		return isSame
			? new LinkedList<Class<?>>(getTypeHierarchy(type))
			: findCommonTypeHierarchy(classes);
	}

	/**
	 * @param clazz the class, may be null
	 * @return list of the input class and it's superclasses and interfaces
	 */
	public static Set<Class<?>> getTypeHierarchy(Class<?> clazz) {
		Set<Class<?>> types = new LinkedHashSet<>();
		if (clazz != null) {
			Set<Class<?>> typesNextStep = new LinkedHashSet<>();
			typesNextStep.add(clazz);
			// The hierarchy is walked level by level: each round adds the current classes, then
			// gathers their superclasses and non-java interfaces for the next round. It stops as
			// soon as a superclass turns out to be a container, Map or FunctionalItem, and the
			// marker types are added in its place.
			do {
				Iterator<Class<?>> iterator = typesNextStep.iterator();
				while (iterator.hasNext()) {
					Class<?> superClazz = iterator.next();
					addContainerOrItemTypes(superClazz, types);
				}
				Set<Class<?>> currentTypes = new LinkedHashSet<>(typesNextStep);
				typesNextStep.clear();
				iterator = currentTypes.iterator();
				while (iterator.hasNext()) {
					Class<?> type = iterator.next();
					Class<?> superClass = type.getSuperclass();
					if ((superClass != null) && (superClass != Object.class)) {
						if (addContainerOrItemTypes(superClass, types)) {
							return types;
						} else {
							typesNextStep.add(superClass);
						}
					}
					Class<?>[] interfaces = type.getInterfaces();
					for (Class<?> iInterface : interfaces) {
						String iname = iInterface.getName();
						// Interfaces from java packages are skipped so that Serializable,
						// Comparable and the like never become a common type.
						if (!iname.startsWith("java.")) {
							typesNextStep.add(iInterface);
						}
					}
				}
			} while (!typesNextStep.isEmpty());
		}
		return types;
	}

	/**
	 * Converts hierarchy to the actual type for the elements.
	 * 
	 * @param typeArray - list of types hierarchically ordered
	 * @return the elements type to be used for the container
	 */
	public static Class<?> parseElementType(List<Class<?>> typeArray) {
		if ((typeArray == null) || typeArray.isEmpty()) {
			return Void.TYPE;
		} else {
			// The last entry is the innermost element type, because the list is ordered from
			// container to element.
			Class<?> clazz = typeArray.get(typeArray.size() - 1);
			return MetadataUtil.getComponentType(clazz);
		}
	}

	/**
	 * Create multi-dimensional array class
	 * 
	 * @param cl	type of the array component
	 * @param dims	number of dimensions of the array
	 * @return array class
	 * @throws IllegalArgumentException if cl is void
	 * @throws NullPointerException if the class is null
	 */
	public static Class<?> getMultiArrayType(final Class<?> cl, int dims) {
		// Zero dimensions gives back the class itself, including a null or void class, without the
		// checks below.
		if (dims == 0) { return cl; }
		final StringBuilder className = new StringBuilder(15);
		for (int i = 0; i < dims; i++) {
			className.append('[');
		}

		if (cl.isPrimitive()) {
			if (cl == Integer.TYPE) {
				className.append('I');
			} else if (cl == Boolean.TYPE) {
				className.append('Z');
			} else if (cl == Double.TYPE) {
				className.append('D');
			} else if (cl == Long.TYPE) {
				className.append('J');
			} else if (cl == Character.TYPE) {
				className.append('C');
			} else if (cl == Byte.TYPE) {
				className.append('B');
			} else if (cl == Float.TYPE) {
				className.append('F');
			} else if (cl == Short.TYPE) {
				className.append('S');
			} else {
				// Void is the only primitive left, and it has no array type.
				throw new IllegalArgumentException("Unsupported primitive type " + cl);
			}
		} else {
			className.append('L');
			className.append(cl.getName());
			className.append(';');
		}

		return AccessController.doPrivileged(new PrivilegedAction<Class<?>>() {
			public Class<?> run() {
				try {
					// The array class is loaded through the component's class loader so it
					// resolves to the same component class. A null loader for bootstrap classes
					// still works with Class.forName.
					return Class.forName(className.toString(), true, cl.getClassLoader());
				} catch (Exception e) {
					throw new IllegalArgumentException(e);
				}
			}
		});
	}

	public static void findCommonElementsHierarchyTypes(
		Collection<?> collection,
		List<Class<?>> metadataClasses) {
		List<Class<?>> temp = new ArrayList<>(5);
		findCommonElementsHierarchyTypes0(collection, temp);
		
		int dims = 0;
		for (Class<?> elementType : temp) {
			// Each Array marker adds one dimension for the next concrete type. The counter resets
			// after each array is emitted, so consecutive arrays are handled separately.
			if (elementType == Array.class) {
				dims++;
			} else if (dims == 0) {
				metadataClasses.add(elementType);
			} else {
				Class<?> innerType = elementType.getComponentType();
				if (innerType == null) { // end of recursion
					PrimaryTypeUtil.addArrayClass(metadataClasses, dims, elementType, null);
				} else { // recursion for the arrays
					// The element is itself an array, so its component plus one extra dimension
					// gives the same array class.
					dims++;
					PrimaryTypeUtil.addArrayClass(metadataClasses, dims, innerType, null);
				}
				dims = 0; // zero innerDims and continue with next element
			}
		}
	}

	private static List<Class<?>> findCommonTypeHierarchy(Set<Class<?>> classes) {
		Set<Class<?>> commonTypes = null;
		Iterator<Class<?>> iterator = classes.iterator();
		while (iterator.hasNext()) {
			Class<?> clazz = iterator.next();
			if (commonTypes == null) {
				commonTypes = new LinkedHashSet<>(getTypeHierarchy(clazz));
			} else {
				// Only types present in every element's hierarchy remain, in the order of the
				// first class; with no overlap the result is empty.
				commonTypes.retainAll(getTypeHierarchy(clazz));
			}
		}
		return new LinkedList<>(commonTypes);
	}
	
	private static boolean addContainerOrItemTypes(Class<?> clazz, Set<Class<?>> typesList) {
		if ((clazz != null) && (clazz != Object.class)) {
			if (List.class.isAssignableFrom(clazz)) {
				typesList.add(List.class);
				typesList.add(Collection.class);
				return true;
			}
			if (Set.class.isAssignableFrom(clazz)) {
				typesList.add(Set.class);
				typesList.add(Collection.class);
				return true;
			}					
			if (Collection.class.isAssignableFrom(clazz)) {
				typesList.add(Collection.class);
				return true;
			}
			if (Map.class.isAssignableFrom(clazz)) {
				typesList.add(Map.class);
				return true;
			}
			if (FunctionalItem.class.isAssignableFrom(clazz)) {
				typesList.add(FunctionalItem.class);
				return true;					
			}
			typesList.add(clazz);
		}
		return false;
	}
	
	/**
	 * @param collection the input collection
	 * @param metadataClasses the list in which to put the elements of the path that leads to the element of the collection.
	 * 	The first element in the list is the one highest in the hierarchy
	 */
	private static void findCommonElementsHierarchyTypes0(
		Collection<?> collection,
		List<Class<?>> metadataClasses) {
		//First find the element type of the collection itself.
		List<Class<?>> hierachy = findCommonElementsHierarchy(collection);
		//Elements of these types will be stored in the collection of the nextDepth
		Class<?> typeToConvert = hierachy.isEmpty() ? String.class : hierachy.get(0);
		

		Collection<Object> nextDepth = new ArrayList<>();
		Class<?> elementsType = null;

		if (typeToConvert == Map.class) {
			metadataClasses.add(Map.class);
			Iterator<?> iterator = collection.iterator();
			while (iterator.hasNext()) {
				Object next = iterator.next();
				// Add all elements to an collection which elements will be checked on next step
				elementsType = addNextDepth(nextDepth, next, elementsType);
				// Object.class from addNextDepth means elements of mixed container kinds, so the
				// path stops at the container type already added.
				if (elementsType == Object.class) {
					// break there is no common type
					return;
				}
			}
			findCommonElementsHierarchyTypes0(nextDepth, metadataClasses);
		} else if (typeToConvert == List.class
			|| typeToConvert == Set.class
			|| typeToConvert == Collection.class) {
			
			metadataClasses.add(typeToConvert);
			Iterator<?> iterator = collection.iterator();
			while (iterator.hasNext()) {
				Object next = iterator.next();
				// Add all elements to an collection which elements will be checked on next step
				elementsType = addNextDepth(nextDepth, next, elementsType);
				if (elementsType == Object.class) {
					// break there is no common type
					return;
				}
			}
			findCommonElementsHierarchyTypes0(nextDepth, metadataClasses);
		} else if (typeToConvert.isArray()) {
			metadataClasses.add(Array.class);
			Iterator<?> iterator = collection.iterator();
			while (iterator.hasNext()) {
				Object next = iterator.next();
				if (next != null) { // skip null elements
					// Only the first non-null element decides the element type of an array level;
					// a component type Object (Object[]) is a type, not the mixed-kinds signal.
					elementsType = addNextDepth(nextDepth, next, elementsType);
					break;
				}
			}
			// For a plain array this adds the component type; for nested arrays the recursion
			// adds the inner Array marker and the types below it.
			if (elementsType == Array.class) {
				findCommonElementsHierarchyTypes0(nextDepth, metadataClasses);
			} else {
				metadataClasses.add(elementsType);
			}
		} else {
			// remove all extra paths when FI is present in the path
			if (FunctionalItem.class.isAssignableFrom(typeToConvert)) {
				metadataClasses.add(FunctionalItem.class);
				return;
			}
			metadataClasses.add(typeToConvert);
		}
	}

	/**
	 * Add the next objects to be checked for their classes to the collection of objects.
	 *   If the object is collection/map all it's values are added
	 *   If it is an array of arrays, it's elements are added.
	 *   If it is any other array nothing is added and its component type is returned
	 *   Otherwise the object itself is added and it's class is returned
	 * @param nextDepth - the colection of the objects to be checked
	 * @param next - the next candidate to be added to nextDepth
	 * @param otherElementsClass
	 * @return - the unified elements class with the given otherElementsClass.
	 * 	Object - if no common type is possible
	 */
	private static Class<?> addNextDepth(Collection<Object> nextDepth, Object next,
		Class<?> otherElementsClass) {
		if (next == null) {
			return otherElementsClass;
		}
		if (next instanceof Map) {
			if (otherElementsClass == null || otherElementsClass == Map.class) {
				nextDepth.addAll(((Map<?, ?>) next).values());
				return Map.class;
			} else {
				// A Map mixed with any other element kind has no common type.
				return Object.class; // There is some other element class so no common type can be found
			}
		} else if (next instanceof Collection) {
			if (otherElementsClass == null || otherElementsClass == Collection.class) {
				nextDepth.addAll((Collection<?>) next);
				return Collection.class;
			}
		} else {
			Class<?> compType = next.getClass().getComponentType();
			if (compType != null) { // the next element is an array
				if (otherElementsClass == null || otherElementsClass == Array.class) {
					if (compType.isArray()) {
						// multi - dimensional array
						for (int i = 0, len = Array.getLength(next); i < len; i++) {
							nextDepth.add(Array.get(next, i));
						}
						return Array.class;
					} else {
						// A one-dimensional array adds nothing to nextDepth; only its component
						// type is returned and compared against later arrays.
						return compType;
					}
				} else {
					return Object.class; // Has also other type of element - no common type can be found
				}
			} else { // neither a container nor an array
				nextDepth.add(next);
				return next.getClass();
			}
		}
		// A non-matching container is encountered, return object to break the recursion
		return Object.class;
	}
	
	/**
	 * Remove the quotes of the json string to get the 
	 * value.
	 * @param value for which to remove quotes
	 * @return the value without quotes
	 */
	private static String removeQuotes(String value) {
		value = value.trim();
		if (value.length() > 0) {
			char quote = value.charAt(0);
			boolean hasOpen = quote == '"' || quote == '\'';
			
			quote = value.charAt(value.length() - 1);
			boolean hasClose = hasOpen && (quote == '"' || quote == '\'');
			
			if(hasOpen || hasClose) {
				// When the first char is a quote, exactly one char is cut from each end, and the
				// closing char only has to be a quote of either kind: "'a\"" gives a. A single
				// lone quote is cut to the empty string. Without an opening quote the value is
				// only trimmed, so a trailing quote stays.
				value = value.substring(hasOpen ? 1 : 0, hasClose ? value.length() - 1 : value.length());
			}
		}
		return value;
	}
}
