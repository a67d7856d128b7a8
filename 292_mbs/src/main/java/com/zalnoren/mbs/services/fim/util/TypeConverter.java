package com.zalnoren.mbs.services.fim.util;

import com.zalnoren.mbs.services.fim.data.FunctionalItemObject;
import com.zalnoren.mbs.services.fim.metadata.BeanMetadata;
import com.zalnoren.mbs.services.fim.metadata.OperationMetadata;
import com.zalnoren.mbs.services.fim.metadata.PropertyMetadata;
import com.zalnoren.mbs.services.fim.metadata.TypeMetadata;

import java.util.List;
import java.util.Map;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Converts values between FIM model forms, Java parameter types and JSON according to metadata.
 */
@ProviderType
public interface TypeConverter {
    
    /**
     * Converts FIM model value to <code>PropertyMetadata</code> type.
     * If the type can not be resolved, return converted value according to resolved type. 
     * 
     * @param metadata
     * @param value
     * @return the converted value
     * @throws NullPointerException
     */
    public Object convertToPropertyType(PropertyMetadata metadata, Object value);

    /**
     * Convert <code>args</code> to <code>Object[]</code> replicating Java Method.
     * 
     * @param metadata
     * @param args
     * @return <code>Object[]</code> containing converted values
     * @throws NullPointerException
     * @throws IllegalArgumentException
     */
    public Object[] convertToOperationParameterTypes(OperationMetadata metadata,
        List<?> args);

    /**
     * Converts values from <code>params</code> to corresponding types according metadata for beanMetadata parameters
     * 
     * @param beanMetadata
     * @param params
     * @return the converted values
     */
    public Map<String, ?> convertToBeanParametersTypes(BeanMetadata beanMetadata,
        Map<String, ?> params);

    /**
     * Converts <code>value</code> to {@code Object} type using <code>classList</code>
     * 
     * @param value the value to convert
     * @param classList the classes used for converting
     * @return the converted value
     */
    public Object toPrimaryType(Object value, List<Class<?>> classList);
	
	/**
	 * This method returns JSON data declared for the given <code>jsonType</code> from <code>serviceObject</code>
	 * 
	 * @param serviceObject
	 * @param jsonType
     * @param classList form which the methods should be called
 	 * @return the JSON data
 	 * @throws java.lang.IllegalArgumentException
	 * @throws org.json.JSONException which may happen when collection converter is copying
	 */
	public Object toJSON(Object serviceObject, TypeMetadata.Type jsonType,
        List<Class<?>> classList);
    
    /**
     * This method parse the given <code>jsonStringValue</code> depending on the given  <code>jsonType</code>
     * 
     * @param jsonStringValue
     * @param jsonType
     * @param classList
     * @return new parsed object
     */
    public Object fromJSONString(final String jsonStringValue,
        TypeMetadata.Type jsonType, List<Class<?>> classList);
    
    /**
     * Wraps an item whose type is given by metadata, using classList to resolve its classes.
     */
    public <T> FunctionalItemObject<T> toFunctionalItemObject(T item, TypeMetadata.Type itemType, List<Class<?>> classList);
    
    /**
     * Wraps an item; the flag selects whether the item's declared properties are attached to the
     * result.
     */
    public <T> FunctionalItemObject<T> toFunctionalItemObject(Object item, boolean attachDeclaredProperties);
}
