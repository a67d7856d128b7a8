package com.zalnoren.mbs.impl.services.da.common.hdm.convert;

import com.zalnoren.mbs.impl.services.da.common.log.ManagedLogExt;
import com.zalnoren.mbs.impl.services.da.common.log.ManagedLogObject;
import com.zalnoren.mbs.services.hdm.DeviceClassObject;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Utility class to convert object to some java type.
 *
 */
public final class HDMConvert {

	/**
	 * Non instanceable class
	 */
	private HDMConvert() {
		// non instanceable class
	}

	private static final Character DEFAULT_CHARACTER_VALUE = new Character('\u0000');
	private static final Integer DEFAULT_INTEGER_VALUE = new Integer(0);
	private static final Long DEFAULT_LONG_VALUE = new Long(0l);
	private static final Float DEFAULT_FLOAT_VALUE = new Float(0f);
	private static final Double DEFAULT_DOUBLE_VALUE = new Double(0d);
	private static final Short DEFAULT_SHORT_VALUE = new Short((short) 0);
	private static final Byte DEFAULT_BYTE_VALUE = new Byte((byte) 0);

	/**
	 * Converts the specified <code>value</code> to the corresponding java type used for
	 * property the specified <code>property</code>.
	 * This method looks up the setter method corresponding to the specified
	 * <code>property</code>.
	 * If only getter method with name get<property> is available the
	 * return type of that method will be used for the conversion.
	 * Immidiatelly after this method returns a setter method corresponding to the
	 * specified <code>property</code> can be invoked.
	 * @return the correct converted <code>value</code>
	 * @throws          NoSuchMethodException if there is no setter or getter method for the
	 *                  specified <code>property</code> available.
	 * @throws          InstantiationException when the reflection concepts fail
	 */
	public static Object convertToDCOProperty(Class<?> dcInterface, Method[] methods, String property, Object value, ManagedLogExt log, ManagedLogObject logProperty) throws InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {
		Method method = getSetterMethod(methods, property);
		Class<?> parameterType;
		if (method != null) {
			parameterType = method.getParameterTypes()[0];
		} else {
			method = getGetterMethod(methods, property);
			parameterType = method == null ? null : method.getReturnType();
		}
		
		if(method != null){
			return getCorrectValue(null, parameterType, value, false);
		}
		
		String message = "The device class " + dcInterface.getName() + " has no getter or setter method for property " + property;
		if (logProperty.hasDebug()) {
			log.logDebug(logProperty, message, null);
		}
		throw new NoSuchMethodException(message);
	}

	/**
	 * Converts the specified <code>values</code> to the corresponding java types used for
	 * operation with name the specified <code>operation</code>.
	 * This method looks up the method with the name of the specified
	 * <code>operation</code> and uses its parameter types for the conversion.
	 * Immidiatelly after this method returns the method corresponding to the
	 * specified <code>operation</code> can be invoked.
	 * @return the correct converted <code>values</code>
	 */
	public static Object[] convertToDCOOperation(Class<?> dcInterface, Method[] methods, String operation, Object[] values, ManagedLogExt log, ManagedLogObject logPropertyObject) throws InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {
		String dcName = dcInterface.getName();
		Method method = getOperationMethod(methods, operation);
		if (method != null) {
			return getCorrectValues(dcName, method, operation, values, log, logPropertyObject);
		} else {
			String message = "The device class " + dcName + " has no method for operation " + operation;
			if (logPropertyObject.hasDebug()) {
				log.logDebug(logPropertyObject, message, null);
			}
			throw new NoSuchMethodException(message);
		}
	}
	
	/**
	* Gets the getter method for the give <code>property</code>
	* @param dco
	* 	{@link DeviceClassObject} to be searched
	* @param property
	* 	property name for the getter
	* @return Method object if available , <code>null</code> otherwise
	*/
	public static Method getGetterMethod(DeviceClassObject dco, String property){
		Class<?> dcInterface = dco.getClass().getInterfaces()[0];
		return getGetterMethod(dcInterface, property);
	}

	/**
	 * Gets the getter method for the give <code>property</code>
	 * 	the method name will be get + <code>property</code> with first letter capitalized.
	 *  the method should not have any parameters
	 * @param dcInterface
	* 	{@link Class} to be searched
	* @param property
	* 	property name for the getter
	* @return Method object if available , <code>null</code> otherwise
	*/
	public static Method getGetterMethod(Class<?> dcInterface, String property){
		Method[] methods = dcInterface.getMethods();
		return getGetterMethod(methods, property);
	}

	/**
	 * Gets the getter method for the give <code>property</code>
	 * 	the method name will be get + <code>property</code> with first letter capitalized.
	 *  the method should not have any parameters
	 * @param methods
	* 	{@link Method} objects array to be searched
	* @param property
	* 	property name for the getter
	* @return Method object if available , <code>null</code> otherwise
	*/
	public static Method getGetterMethod(Method[] methods, String property){
		if(methods != null){
        	
	        String methodName = "get" +
	        						Character.toUpperCase(property.charAt(0)) +
							        	property.substring(1);
	        
        	Class<?>[] parameterTypes;

        	for(int m = methods.length; m --> 0 ;){
        		if(methods[m].getName().equals(methodName)){
        			parameterTypes = methods[m].getParameterTypes();
        			if(parameterTypes.length == 0 && methods[m].getReturnType() != Void.TYPE){
        				return methods[m];
        		    }
                }
        	}
		}
		return null;
	}
    
	/**
	 * Gets the setter method for the give <code>property</code>
	 * 	the method name will be set + <code>property</code> with first letter capitalized.
	 * 	the return type of the method should be void
	 *  the method should have only one parameter
	 * @param dco
	* 	{@link DeviceClassObject} to be searched
	* @param property
	* 	property name for the setter
	* @return Method object if available , <code>null</code> otherwise
	*/
	public static Method getSetterMethod(DeviceClassObject dco, String property) {
		Class<?> dcInterface = dco.getClass().getInterfaces()[0];
		Method[] methods = dcInterface.getMethods();
		return getSetterMethod(methods, property);
	}

	/**
	 * Gets the setter method for the give <code>property</code>
	 * 	the method name will be set + <code>property</code> with first letter capitalized.
	 * 	the return type of the method should be void
	 *  the method should have only one parameter
	 * @param methods
	* 	{@link Method} objects array to be searched
	* @param property
	* 	property name for the setter
	* @return Method object if available , <code>null</code> otherwise
	*/
	private static Method getSetterMethod(Method[] methods, String property) {
		if(methods != null){
        	
	        String methodName = "set" +
	        						Character.toUpperCase(property.charAt(0)) +
							        	property.substring(1);
	        
        	Class<?>[] parameterTypes;
        	for(int m = methods.length; m --> 0 ;){
        		if(methods[m].getName().equals(methodName)){
        			parameterTypes = methods[m].getParameterTypes();
        			if(parameterTypes.length == 1 && methods[m].getReturnType() == Void.TYPE){
        				return methods[m];
        		    }
                }
        	}
		}
		return null;
	}
	
	/**
	 * Gets the method for the give <code>operation</code>
	 * @param dco
	* 	{@link DeviceClassObject} to be searched
	* @param operation
	* 	method name for the method
	* @return Method object if available , <code>null</code> otherwise
	*/
	public static Method getOperationMethod(DeviceClassObject dco, String operation) {
		Class<?> dcInterface = dco.getClass().getInterfaces()[0];
		Method[] methods = dcInterface.getMethods();
		return getOperationMethod(methods, operation);
	}

	/**
	 * Gets the method for the give <code>operation</code>
	 * @param methods
	* 	{@link Method} objects array to be searched
	* @param operation
	* 	method name for the method
	* @return Method object if available , <code>null</code> otherwise
	*/
	private static Method getOperationMethod(Method[] methods, String operation) {
		if(methods != null){
        	for(int m = methods.length; m --> 0 ;){
        		if(methods[m].getName().equals(operation)){
        			return methods[m];
                }
        	}
		}
		return null;
	}
	
	/**
	* Gets the correct values for the specified <code>operation</code> values
	* @param dco
	* 	{@link DeviceClassObject} to be searched
	* @param method
	* 	{@link Method} object to be used
	* @param values
	* 	values to be converted
	* @return java.util.Object [] correct values if available , <code>null</code> otherwise
	*/
	public static Object [] getCorrectValues(DeviceClassObject dco, Method method, String operation, Object [] values, ManagedLogExt log, ManagedLogObject logPropertyObject) throws InvocationTargetException, IllegalAccessException, InstantiationException, NoSuchMethodException {
		Class<?> dcInterface = dco.getClass().getInterfaces()[0];
		String dcName = dcInterface.getName();
		return getCorrectValues(dcName, method, operation, values, log, logPropertyObject);
	}

	private static Object[] getCorrectValues(String dcName, Method method, String operation, Object[] values, ManagedLogExt log, ManagedLogObject logPropertyObject) throws InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {
		Class<?>[] types = method.getParameterTypes();
		if(types != null && types.length != 0){
			int valuesCount = values == null ? 0 : values.length;
			if (valuesCount == 0) {
				return new Object[types.length];
			} else if (types.length >= valuesCount) {
				Object[] result = new Object[types.length];
				for (int i = 0; i < valuesCount; i++) {
					result[i] = getCorrectValue(null, types[i], values[i], false);
				}
				return result;
			} else {
				String message = "The device class " + dcName + " has no method for operation " + operation
											+ " with " + valuesCount + " argument(s)";
				if (logPropertyObject.hasDebug()) {
					log.logDebug(logPropertyObject, message, null);
				}
				throw new NoSuchMethodException(message);
			}
		}
		return null;
	}
	
	/**
	* Gets the correct values for the specified object.
	* @param parameter
	* 	parameter {@link Class} type
	* @param value
	* 	value to be converted
	* @param isArray
	* 	is the parameter was arrya element
	* @return java.util.Object
	* 	return the correct object with appropriate type
	*/
	public static Object getCorrectValue(Object outerClassObject, Class<?> parameter, Object value, boolean isArray) throws InvocationTargetException, IllegalAccessException, InstantiationException {
		if (parameter.isArray()) {
			return convertToArray(outerClassObject, parameter, value);
		}

		String name = parameter.getName();
		if (name.equals("boolean") || name.equals(Boolean.class.getName())) {
			return convertToBoolean(value);
		} else if (name.equals("byte") || name.equals(Byte.class.getName())) {
			return convertToByte(value);
		} else if (name.equals("char") || name.equals(Character.class.getName())) {
			return convertToChar(value);
		} else if (name.equals("short") || name.equals(Short.class.getName())) {
			return convertToShort(value);
		} else if (name.equals("int") || name.equals(Integer.class.getName())) {
			return convertToInt(value);
		} else if (name.equals("long") || name.equals(Long.class.getName())) {
			return convertToLong(value);
		} else if (name.equals("float") || name.equals(Float.class.getName())) {
			return convertToFloat(value);
		} else if (name.equals("double") || name.equals(Double.class.getName())) {
			return convertToDouble(value);
		} else if (name.equals(String.class.getName())) {
			return convertToString(value, isArray);
		} else if (name.equals(Dictionary.class.getName())) {
			if (value instanceof Dictionary) {
				return value;
			} else if (value instanceof Map) {
				return new Hashtable<Object,Object>((Map<?,?>)value);
			} else if (value == null) {
				return null;
			} else if (value instanceof String) {
				return stringToHashtable((String)value);
			}
			return value;
		} else if (name.equals(Map.class.getName())) {
			if (value instanceof Map) {
				return value;
			} else if (value == null) {
				return null;
			} else if (value instanceof String) {
				return stringToHashtable((String)value);
			}
			return value;
		} else {
			if (value == null) {
				return null;
			}

			Map<String, Object> data;
			if (parameter == Object.class) {
				return value;
			} else if (value instanceof Map) {
				data = (Map<String, Object>) value;
			} else if (value instanceof String) {
				data = stringToHashtable((String)value);
			} else {
				return value;
			}
			if (data == null) {
				return null;
			}

			Object bean = createBean(outerClassObject, parameter);
			Iterator<Map.Entry<String, Object>> entries = data.entrySet().iterator();
			Map.Entry<String, Object> entry;
			while (entries.hasNext()) {
				entry = entries.next();
				setValue(bean, parameter, entry.getKey(), entry.getValue());
			}
			return bean;
		}
	}

	public static Object createBean(Object outerClassObject, Class<?> cls) throws InvocationTargetException, IllegalAccessException, InstantiationException {
		if (isStatic (cls)) {
			return cls.newInstance ();
		}

		Class<?> declaringClass = cls.getDeclaringClass();
		if (declaringClass == null) {
			return cls.newInstance();
		}

		if (outerClassObject == null || !declaringClass.isAssignableFrom(outerClassObject.getClass())) {
			outerClassObject = createBean(null, declaringClass);
		}

		Constructor<?> constructor;
		try {
			constructor = cls.getConstructor(declaringClass);
		} catch (NoSuchMethodException ex) {
			throw new InstantiationException("No default constructor in " + cls.getName ());
		}

		return constructor.newInstance(outerClassObject);
	}
	
	private static boolean isStatic(Class<?> cls) {
		int modifiers = cls.getModifiers();
		return ((modifiers & Modifier.STATIC) == Modifier.STATIC);
	}

	private static Object convertToArray(Object outerClassObject, Class<?> parameter, Object value) throws InvocationTargetException, IllegalAccessException, InstantiationException {
		if (value == null) {
			return null;
		} else if (value instanceof String) {
			String data = ((String) value).trim();
			if (data.length() > 0) {
				char brace = data.charAt(0);
				boolean hasOpen = brace == '(' || brace == '{' || brace == '[';

				brace = data.charAt(data.length() -1);
				boolean hasClose = hasOpen && (brace == ')' || brace == '}' || brace == ']');

				if (hasOpen || hasClose) {
					data = data.substring(hasOpen ? 1 : 0, hasClose ? data.length() - 1 : data.length());
				}
			}

			Class<?> componentType = parameter.getComponentType();
			int n = countTokens(data, ',');
			value = Array.newInstance(componentType, n);
			int[] index = {0};
			for (int i = 0; i < n; i++) {
				Array.set(value, i, getCorrectValue(outerClassObject, componentType, token(data, index, ','), true));
			}
			return value;

		} else if (value instanceof Collection) {
			Collection<?> data = (Collection<?>) value;
			Class<?> componentType = parameter.getComponentType();
			value = Array.newInstance(componentType, data.size());
			int i = 0;
			Iterator<?> it = data.iterator();
			while (it.hasNext()) {
				Array.set(value, i++, getCorrectValue(outerClassObject, componentType, it.next(), false));
			}
			return value;
		}

		return value;
	}

	private static Object convertToBoolean(Object value) {
		if (value instanceof Boolean) {
			return value;
		} else if (value == null) {
			return Boolean.FALSE;
		} else if (value instanceof String) {
			value = removeQuotes((String)value);
		}
		return Boolean.valueOf(value.toString());
	}

	private static Object convertToByte(Object value) {
		if (value instanceof Byte) {
			return value;
		} else if (value instanceof Number) {
			return new Byte(((Number)value).byteValue());
		} else if (value == null) {
			return DEFAULT_BYTE_VALUE;
		} else if (value instanceof String) {
			value = removeQuotes((String)value);
		}
		return new Byte(Integer.decode(value.toString()).byteValue());
	}

	private static Object convertToChar(Object value) {
		if (value instanceof Character) {
			return value;
		} else if (value instanceof Number) {
			return new Character((char)((Number)value).intValue());
		} else if (value == null) {
			return DEFAULT_CHARACTER_VALUE;
		}

		String text = value.toString();
		text = text.length() > 1 ? removeQuotes(text) : text;

		return new Character(text.length() > 1 ? (char)Long.decode(text).intValue()
											: text.length() == 1 ? text.charAt(0) : '\u0000');
	}

	private static Object convertToShort(Object value) {
		if (value instanceof Short) {
			return value;
		} else if (value instanceof Number) {
			return new Short(((Number)value).shortValue());
		} else if (value == null) {
			return DEFAULT_SHORT_VALUE;
		} else if (value instanceof String) {
			value = removeQuotes((String)value);
		}
		return new Short(Integer.decode(value.toString()).shortValue());
	}

	private static Object convertToInt(Object value) {
		if (value instanceof Integer) {
			return value;
		} else if (value instanceof Number) {
			return new Integer(((Number)value).intValue());
		} else if (value == null) {
			return DEFAULT_INTEGER_VALUE;
		} else if (value instanceof String) {
			value = removeQuotes((String)value);
		}
		return new Integer(Long.decode(value.toString()).intValue());
	}

	private static Object convertToLong(Object value) {
		if (value instanceof Long) {
			return value;
		} else if (value instanceof Number) {
			return new Long(((Number)value).longValue());
		} else if (value == null) {
			return DEFAULT_LONG_VALUE;
		} else if (value instanceof String) {
			value = removeQuotes((String)value);
		}
		return Long.decode(value.toString());
	}

	private static Object convertToFloat(Object value) {
		if (value instanceof Float) {
			return value;
		} else if (value instanceof Number) {
			return new Float(((Number)value).floatValue());
		} else if (value == null) {
			return DEFAULT_FLOAT_VALUE;
		} else if (value instanceof String) {
			value = removeQuotes((String)value);
		}
		return Float.valueOf(value.toString());
	}

	private static Object convertToDouble(Object value) {
		if (value instanceof Double) {
			return value;
		} else if (value instanceof Number) {
			return new Double(((Number)value).doubleValue());
		} else if (value == null) {
			return DEFAULT_DOUBLE_VALUE;
		} else if (value instanceof String) {
			value = removeQuotes((String)value);
		}
		return Double.valueOf(value.toString());
	}

	private static Object convertToString(Object value, boolean isArray) {
		if (value == null) {
			return null;
		} else if (value instanceof String) {
			if (isArray) {
				value = removeQuotes((String)value);
			}
			return value;
		}
		return value.toString();
	}

	private static Hashtable<String, Object> stringToHashtable(String value) {
		value = value.trim();
		if (value.length() == 0) {
			return null;
		} else if (value.equals("null")) {
			return null;
		}
		char brace = value.charAt(0);
		boolean hasOpen = brace == '(' || brace == '{' || brace == '[';
		brace = value.charAt(value.length() -1);
		boolean hasClose = hasOpen && (brace == ')' || brace == '}' || brace == ']');

		if (hasOpen || hasClose) {
			value = value.substring(hasOpen ? 1 : 0, hasClose ? value.length() - 1 : value.length());
		}

		char separator = value.indexOf('=', value.lastIndexOf(',')) != -1 ? '=' : ':';
		int n = countTokens(value, ',');
		Hashtable<String, Object> result = new Hashtable<String, Object>(n, 1f);

		int[] indexToken = {0};
		for (int i = 0; i < n; i++) {
			String token = token(value, indexToken, ',');
			int index = token.indexOf(separator);
			String key;
			String keyValue;
			if (index == -1) {
				key = removeQuotes(token);
				keyValue = "";
			} else {
				key = removeQuotes(token.substring(0, index));
				keyValue = removeQuotes(token.substring(index + 1));
			}
			result.put(key, keyValue);
		}
		return result;
	}

	private static int countTokens(String value, char separator) {
		int n = value.length();
		if (n == 0) {
			return 0;
		}

		boolean hasQuote = false;
		int braces = 0;
		int count = 1;
		for (int i = 0; i < n; i++) {
			char ch = value.charAt(i);
			switch (ch) {
				case '"':
					hasQuote = !hasQuote;
					break;
				case '(':
				case '{':
				case '[':
					braces += hasQuote ? 0 : 1;
					break;
				case ')':
				case '}':
				case ']':
					braces -= hasQuote ? 0 : 1;
					break;
				default:
					if (!hasQuote && braces == 0 && ch == separator) {
						count++;
					}
			}
		}
		return count;
	}

	private static String token(String value, int[] index, char separator) {
		int n = value.length();
		if (index[0] >= n) {
			return "";
		}

		StringBuffer token = new StringBuffer(n);
		char ch;
		boolean hasQuote = false;
		int braces = 0;
		for (int i = index[0]; i < n; i++, index[0]++) {
			ch = value.charAt(i);
			switch (ch) {
				case '"':
					hasQuote = !hasQuote;
					token.append(ch);
					break;
				case '(':
				case '{':
				case '[':
					braces += hasQuote ? 0 : 1;
					token.append(ch);
					break;
				case ')':
				case '}':
				case ']':
					braces -= hasQuote ? 0 : 1;
					token.append(ch);
				break;
				default:
					if (!hasQuote && braces == 0) {
						if (ch == separator) {
							index[0]++;
							return token.toString();
						} else {
							token.append(ch);
						}
					} else {
						token.append(ch);
					}
			}
		}

		return token.toString();
	}

	private static String removeQuotes(String value) {
		value = value.trim();
		if (value.length() > 0) {
			char quote = value.charAt(0);
			boolean hasOpen = quote == '"' || quote == '\'';

			quote = value.charAt(value.length() -1);
			boolean hasClose = hasOpen && (quote == '"' || quote == '\'');

			if (hasOpen || hasClose) {
				value = value.substring(hasOpen ? 1 : 0, hasClose ? value.length() - 1 : value.length());
			}
		}
		return value;
	}

	private static void setValue(Object obj, Class<?> cls, String property, Object value) throws InvocationTargetException, IllegalAccessException, InstantiationException {
		Method[] methods = cls.getMethods();
		String methodName = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
		for (int t = 0; t < methods.length; t++) {
			if (methods[t].getName().equals(methodName)) {
				Class<?>[] types = methods[t].getParameterTypes();
				if (types != null && types.length == 1) {
					Object[] data = { getCorrectValue(obj, types[0], value, false) };
					invokeMethod(methods[t], obj, data);
				}
			}
		}
	}

	private static Object invokeMethod(final Method method, final Object obj, final Object[] params) throws InvocationTargetException, IllegalAccessException {
		return method.invoke(obj, params);
	}
}
