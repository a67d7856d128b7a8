package com.zalnoren.mbs.services.cm;

import com.zalnoren.mbs.services.metatype.Util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TypeUtils {
	/**
	 * Type codes are those passed to Util.makeObject and Util.makeArr; wrapper names and primitive
	 * names map to the same code, e.g. "Integer" and "int" both give 3.
	 */
	private static final Map<String, Integer> SUPPORTED_TYPES = new HashMap<>(9);
	private static final Map<String, Integer> SUPPORTED_TYPES_CASE_INSENSITIVE = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	/**
	 * Primitive names appear only as array components, where they select res[1] = 2 so
	 * Util.makeArr builds a primitive array.
	 */
	private static final Map<String, Integer> SUPPORTED_PRIMITIVE_TYPES = new HashMap<>(9); // primitives are case-sensitive
	private static final Map<String, Integer> SUPPORTED_PRIMITIVE_TYPES_CASE_INSENSITIVE = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	static {
		SUPPORTED_TYPES.put(getSimpleName(String.class), new Integer(1));

		SUPPORTED_TYPES.put(getSimpleName(Boolean.class), new Integer(11));
		SUPPORTED_TYPES.put(getSimpleName(Byte.class), new Integer(6));

		SUPPORTED_TYPES.put(getSimpleName(Short.class), new Integer(4));
		SUPPORTED_TYPES.put(getSimpleName(Integer.class), new Integer(3));
		SUPPORTED_TYPES.put(getSimpleName(Long.class), new Integer(2));

		SUPPORTED_TYPES.put(getSimpleName(Float.class), new Integer(8));
		SUPPORTED_TYPES.put(getSimpleName(Double.class), new Integer(7));

		SUPPORTED_TYPES.put(getSimpleName(Character.class), new Integer(5));

		SUPPORTED_TYPES_CASE_INSENSITIVE.putAll(SUPPORTED_TYPES);

		SUPPORTED_PRIMITIVE_TYPES.put(boolean.class.getName(), new Integer(11));
		SUPPORTED_PRIMITIVE_TYPES.put(byte.class.getName(), new Integer(6));

		SUPPORTED_PRIMITIVE_TYPES.put(short.class.getName(), new Integer(4));
		SUPPORTED_PRIMITIVE_TYPES.put(int.class.getName(), new Integer(3));
		SUPPORTED_PRIMITIVE_TYPES.put(long.class.getName(), new Integer(2));

		SUPPORTED_PRIMITIVE_TYPES.put(float.class.getName(), new Integer(8));
		SUPPORTED_PRIMITIVE_TYPES.put(double.class.getName(), new Integer(7));

		SUPPORTED_PRIMITIVE_TYPES.put(char.class.getName(), new Integer(5));
		SUPPORTED_PRIMITIVE_TYPES_CASE_INSENSITIVE.putAll(SUPPORTED_PRIMITIVE_TYPES);
	}

	private static final String getSimpleName(Class<?> clazz) {
		String className = clazz.getName();
		return className.substring(className.lastIndexOf('.') + 1);
	}

	/* 
	 * [0] - type [string,boolean,...], 
	 * [1] - 0 scalar, 1 array, 2 array of primitives, 3 list, 
	 * [2] - 1 if the value is an empty array or list, 0 otherwise 
	 */
	private static Object getValue(String value, int[] types) {
		if(types[1] == 0) { // scalar arguments
			return Util.makeObject(value, types[0]);
		} else {
			// An empty-marked type skips parsing the value, so "integer[0]" yields an empty array
			// whatever text follows.
			Object converted = Util.makeArr(types[2] == 0 ? Util.stringToArray(value, false) : new String[0],
					types[0], types[1] != 2);
			// Only cardinality 3 is turned into a List; both array kinds are returned directly
			// from Util.makeArr.
			if(types[1] != 3) { // return arrays as they are
				return converted;
			} else { // return List
				int len = Array.getLength(converted);
				List<Object> list = new ArrayList<>();
				for(int i = 0; i < len ; i ++) {
					list.add(Array.get(converted, i));
				}
				return list;
			}
		}
	}

	/* 
	 * type is a parameter which denotes the configuration type of the configuration object. 
	 * res[0] - expected type of the config value one of string,boolean,integer...
	 * res[1] - cardinality - 0 scalar, 1 array, 2 array of primitives, 3 list
	 * res[2] - 1 if the type ends with [0] or (0), i.e. the value is empty, 0 otherwise
	 * 
	 */
	private static int[] getTypes(String type) {
		type = type.trim();
		if(type.length() == 0) {
			// An empty type string means String scalar, same code as a "String" type.
			return new int[] { 1, 0, 0 };
		}

		// Bare "List" means a list of strings.
		if("List".equalsIgnoreCase(type)) {
			return new int[] { 1, 3, 0 };
		}
		int[] res = new int[3];
		String componentType = type;
		int indFrom = type.indexOf('<');
		// Only a case-sensitive "List" prefix with a "(0)" suffix marks an empty list, e.g.
		// "List<Integer>(0)"; the suffix is cut before the '<' check.
		if(type.startsWith("List") && type.endsWith("(0)")) {
			res[2] = 1;
			type = type.substring(0, type.length() - 3);
		}
		if(indFrom != -1) {
			// After '<', '>' must be the last character, so "List<Integer>x" is rejected.
			if(!"List".equalsIgnoreCase(type.substring(0, indFrom).trim()) || type.indexOf('>', indFrom) != type.length() - 1) {
				throw new IllegalArgumentException("Invalid type : " + type);
			}
			res[1] = 3;
			componentType = type.substring(indFrom + 1, type.length() - 1).trim();
		} else if(type.length() > 2 && type.charAt(type.length() - 1) == ']') {
			int openArrInd = type.lastIndexOf('[');
			if(openArrInd != -1) {
				String lenS = type.substring(openArrInd + 1, type.length() - 1);
				// Only "[0]" marks an empty array; any other length text such as "[5]" is ignored
				// and the value decides the length.
				if(lenS.length() == 1 && lenS.charAt(0) == '0') {
					res[2] = 1;
				}
				res[1] = 1;
				componentType = type.substring(0, openArrInd).trim();
			}
		}

		// array component types are case-sensitive, all others are case-insensitive
		Integer ctype =  res[1] != 1
				? SUPPORTED_TYPES_CASE_INSENSITIVE.get(componentType) : SUPPORTED_TYPES.get(componentType);
		if(ctype == null) {
			if(res[1] == 1) {
				// An unknown array component is retried as a primitive, e.g. "int[]" gives {3, 2,
				// 0}; "Int[]" fails because array lookups are case-sensitive.
				ctype = SUPPORTED_PRIMITIVE_TYPES.get(componentType);
				res[1] = 2;
			} else {
				// Scalars and list components accept primitive names in any case, so "INT"
				// resolves to code 3 as a scalar.
				ctype = SUPPORTED_PRIMITIVE_TYPES_CASE_INSENSITIVE.get(componentType);
			}
		}
		if(ctype == null) {
			throw new IllegalArgumentException("Invalid type: " + type); 
		}
		res[0] = ctype.intValue();
		return res;
	}

	/**
	 * 
	 * @param type the configuration type of the value or null. If null - simple type String is suggested. 
	 * @param value String representation of the desired config value converted to the assumed type
	 * @return Config value instance of the assumed type
	 */
	public static Object getObject(String type, String value) {		
		return type != null ? getValue(value, getTypes(type)) : value;
	}
}
