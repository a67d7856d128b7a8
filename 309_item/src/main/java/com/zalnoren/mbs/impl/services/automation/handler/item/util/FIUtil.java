package com.zalnoren.mbs.impl.services.automation.handler.item.util;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.FunctionalItemFactory;
import com.zalnoren.mbs.services.fim.metadata.CreationMetadata;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.fim.metadata.OperationMetadata;
import com.zalnoren.mbs.services.fim.metadata.PropertyMetadata;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;
import com.zalnoren.mbs.services.fim.util.FunctionalItemInvoker;
import com.zalnoren.mbs.services.fim.util.TypeConverter;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;

/**
 * Static holder for services taken from the admin SPI. Every method that uses TYPE_CONVERTER,
 * INVOKER or FI_ADMIN_SPI throws NullPointerException until setFunctionalItemUtilities runs, and
 * again after unsetFunctionalItemUtilities.
 */
public final class FIUtil {

	private static TypeConverter TYPE_CONVERTER;
	private static FunctionalItemAdminSpi FI_ADMIN_SPI;	
	public static FunctionalItemInvoker INVOKER;	
		
	/**
	 * Looks for the creation metadata of the specified FI type.
	 * If found no creation metadata - null is returned.
	 * If exist creation metadata - the properties in creationProps are used to create a new map with 
	 * this properties but with requested type.
	 */
	public static Map<String, ?> convertFICreationPropsToCorrectType(FunctionalItemFactory<?> fiFactory, String fiClassName, Map<String, ?> creationProps) {
		// Stays null when the factory has no creation metadata for this class name, so callers
		// must handle a null result.
		Map<String, ?> fiCreationProps = null;
		CreationMetadata cm = fiFactory.getCreationMetadata(fiClassName);
		if (cm != null) {
			fiCreationProps = TYPE_CONVERTER.convertToBeanParametersTypes(cm, creationProps);
		}
		return fiCreationProps;
	}
	
	/**
	 * Sets a given property to given FI. Must check for the property metadata in order
	 * to find out which type the property value must have and convert the value to 
	 * the required type. 
	 */
	public static void setFIProperty(String moduleType, FunctionalItem fi, String propertyName, Object newPropertyValue) throws InvocationTargetException {
		if (fi == null) {
			throw new IllegalArgumentException("FunctionalItem not available.");
		}
		// Convert property value to correct type
		Object newPropertyValueConverted = convertFIPropertyValueToCorrectType(fi, propertyName, newPropertyValue);
		INVOKER.setProperty(fi, propertyName, newPropertyValueConverted);
	}
	
	/**
	 * Gets a property value of a specific FI
	 */
	public static Object getFIProperty(FunctionalItem fi, String propertyName) throws InvocationTargetException {	
		return INVOKER.getProperty(fi, propertyName);
	}
	
	/**
	 * Converts given value to match FI Property type.
	 * 
	 * @param fi the FI which has property with propertyName
	 * @param fiPropertyName the property name
	 * @param propertyValue the property value used to be converted.
	 * @return the converted <code>propertyValue</code> that matches the property type defined in FI metadata.
	 */
	public static Object convertFIPropertyValueToCorrectType(FunctionalItem fi, String fiPropertyName, Object propertyValue) {
		// The metadata may be null when the item or the property has no metadata. How that null is
		// handled is left to the type converter.
		PropertyMetadata metadata = getPropertyMetadata(fi, fiPropertyName);
		Object newPropertyValue = stringToComplexTypeConvert(propertyValue);
		return TYPE_CONVERTER.convertToPropertyType(metadata, newPropertyValue);
	}
	
	/**
	 * Invokes given FI operation, using invoker service.
	 * 
	 * @param fi the FI that has operation with operationName
	 * @param operationName the name of the required operation
	 * @param operationArguments the list with arguments passed to the operation.
	 */
	public static Object invokeFIOperation(FunctionalItem fi, String operationName, List<Object> operationArguments) throws InvocationTargetException {
		if (fi == null) {
			throw new IllegalArgumentException("FunctionalItem not available.");
		}
		// invoke the operation
		return INVOKER.invokeOperation(fi, operationName, operationArguments.toArray());
	}
	
	/**
	 * Converts the argument objects of a specific FI operation type to the corresponding Operation parameter type defined in operation metadata
	 */
	public static Object[] convertFIOperationArgsToCorrectType(FunctionalItem fi, String operationName, List<String> operationArguments) {
		OperationMetadata operation = getOperationMetadata(fi, operationName);
		// This throws NullPointerException when the operation is unknown, because
		// getOperationMetadata returns null when no metadata is found.
		if (operation.getParametersMetadata().isEmpty()) {
			return new Object[0];
		}
		
		// format the object values depending on the operation parameter types
		List<Object> newOperationArgs = null;
		// A null argument list is passed to the converter as null, not as an empty list.
		if (operationArguments != null) {
			newOperationArgs = new ArrayList<Object>();
			for (Object value : operationArguments) {
				newOperationArgs.add(stringToComplexTypeConvert(value));
			}
		}
		
		return TYPE_CONVERTER.convertToOperationParameterTypes(operation, newOperationArgs);
	}
	
	/**
	 * Only a String that begins with "{" and ends with "}" or begins with "[" and ends with "]" is
	 * parsed as JSON; other values pass through unchanged. A string with matching brackets but a
	 * malformed body makes the JSONObject or JSONArray constructor throw at runtime.
	 */
	public static Object stringToComplexTypeConvert(Object newPropertyValue) {
		Object result = newPropertyValue;
		// incoming properties are String. We need to convert them to complex types if required and supported.
		// only list and map complex types are supported.
		if (newPropertyValue instanceof String) {
			String newPropertyValueStr = (String) newPropertyValue;
			
			if (newPropertyValueStr.startsWith("{") && newPropertyValueStr.endsWith("}")) {  // is map
				result = toMap(new JSONObject(newPropertyValueStr));
			} else if (newPropertyValueStr.startsWith("[") && newPropertyValueStr.endsWith("]")) { // is list
				result = toList(new JSONArray(newPropertyValueStr));
			} 
		}
		
		return result;
	}
	
	/**
	 * Converts {@link JSONObject} to ordinary {@link Map}.
	 */
	private static Map<String, Object> toMap(JSONObject object) {
		Map<String, Object> map = new HashMap<String, Object>();

		Iterator<String> keysItr = object.keys();
	    while (keysItr.hasNext()) {
	        String key = keysItr.next();
	        Object value = object.get(key);
	        
	        if (value instanceof JSONArray) {
	            value = toList((JSONArray) value);
	        } else if (value instanceof JSONObject) {
	            value = toMap((JSONObject) value);
	        } else if(JSONObject.NULL.equals(value)) {
	        	value = null;
	        }
	       
	        map.put(key, value);
	    }
	    return map;
	}


	/**
	 * Converts {@link JSONArray} to ordinary object array.
	 */
	private static Object[] toList(JSONArray array) {
	    List<Object> list = new ArrayList<Object>();
	    for (int i = 0; i < array.length(); i++) {
	        Object value = array.get(i);

	        if (value instanceof JSONArray) {
	            value = toList((JSONArray) value);
	        } else if (value instanceof JSONObject) {
	            value = toMap((JSONObject) value);
	        }
	        list.add(value);
	    }
	    return list.toArray();
	}

	/**
	 * Metadata held by the item itself wins. The admin SPI, looked up by the item's class, is only
	 * a fallback, so calling this before setFunctionalItemUtilities fails only when the item has
	 * no metadata.
	 */
	private static ItemMetadata getItemMetadata(FunctionalItem fi) {
		ItemMetadata itemMetadata = fi.getItemMetadata();
		if (itemMetadata == null ) {
			itemMetadata = FI_ADMIN_SPI.getItemMetadata(fi.getClass());
		}
		return itemMetadata;
	}
	
	/**
	 * Gets the operation metadata requested by name.
	 */
	public static OperationMetadata getOperationMetadata(FunctionalItem fi, String operationName) {
		ItemMetadata itemMetadata = getItemMetadata(fi);
		if (itemMetadata == null) {
			return null;
		}

		// getting the metadata of the operation depending item metadata
		Map<String, OperationMetadata> operations = itemMetadata.getOperations();
		if (operations == null || operations.isEmpty()) {
			return null;
		}
		
		OperationMetadata operation = operations.get(operationName);
		return operation;
	}

	/**
	 * Gets the property metadata requested by name.
	 */
	public static PropertyMetadata getPropertyMetadata(FunctionalItem fi, String propertyName) {
		ItemMetadata itemMetadata = getItemMetadata(fi);
		if (itemMetadata == null) {
			return null;
		}
		
		// getting the metadata of the property depending item metadata
		Map<String, PropertyMetadata> properties = itemMetadata.getProperties();
		if (properties == null || properties.isEmpty()) {
			return null;
		}
		
		PropertyMetadata property = properties.get(propertyName);
		return property;
	}	
	
	/**
	 * Sets FunctionalItemAdminSpi and takes the TypeConverter and FunctionalItemInvoker from it.
	 * FunctionalItemInvoker is used to invoke FI operations.
	 */
	public static void setFunctionalItemUtilities(FunctionalItemAdminSpi fiAdminSpi, BundleContext bundleContext) {
		// The SPI is stored before the invoker and converter are read from it. The bundleContext
		// parameter is not used.
		FI_ADMIN_SPI = fiAdminSpi;
		INVOKER =  fiAdminSpi.getInvoker();
		TYPE_CONVERTER = fiAdminSpi.getConverter();
	}
	
	/**
	 * Clears all three references so that later calls fail instead of using a released SPI.
	 */
	public static void unsetFunctionalItemUtilities() {
		TYPE_CONVERTER = null;
		FI_ADMIN_SPI = null;	
		INVOKER =  null;
	}
	
}
