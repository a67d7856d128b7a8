package com.zalnoren.mbs.impl.services.fim.commands;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.metadata.BeanMetadata;
import com.zalnoren.mbs.services.fim.metadata.FieldMetadata;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.fim.metadata.MetadataUtil;
import com.zalnoren.mbs.services.fim.metadata.PropertyMetadata;
import com.zalnoren.mbs.services.fim.metadata.TypeMetadata;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helper class used to convert between FI commands UI and functional item.
 *
 */
public final class CommandsConverter {
	
	/**
	 * This literal command argument stands for a Java null value, not a string.
	 */
	static final String NULL_VALUE = "\\null"; 
	
	//
	//	FIELDS
	//
	private FunctionalItemHelper helper;
	
	//
	//	PUBLIC
	//

	/**
	 * Sets the used {@link FunctionalItemHelper} instance.
	 *
	 * @param helper the used functional item helper instance.
	 */
	public void setHelper(FunctionalItemHelper helper) {
		this.helper = helper;
	}
	
    /**
     * Converts a given <code>property</code> of the <code>FunctionalItem</code> 
     * into valid property of the required <code>FunctionItem</code>. The <code>fi</code>
     * argument is to be used as source of type information. The input and output 
     * objects are executed and validated.
     * 
     * @param fi a not <tt>null</tt> functional item instance.
     * 
     * @param property a not <tt>null</tt> property of the <code>fi</code>.
     * 
     * @param value the new value to be set.
     * 
     * @return the corresponded value.
     * 
     * @throws IllegalArgumentException if property are not valid according to the item metadata
     * */
	public Object convertToFunctionalItemProperty(FunctionalItem fi,
			String property, String value) throws IllegalArgumentException {

		return convertToFunctionalItemProperty(fi, fi.getClass(), property,
				value);
	}

    /**
     * Converts all <code>parameters</code> of the specified <code>fi.</code>
     * <code>operation</code> to valid operation parameters. The <code>fi</code>.
     * argument is to be used as source of type information. The input and output 
     * objects are executed and validated.
     * 
     * @param fi a not <tt>null</tt> functional item instance;
     * 
     * @param operation a not <tt>null</tt> name of the operation;
     * 
     * @param values the parameters to be set.
     * 
     * @return the corresponded values.
     * 
     * @throws IllegalArgumentException if the values are not valid according to the item metadata.
     * */
	public Object[] convertToFunctionalItemOperation(FunctionalItem fi,
			String operation, Object[] values) throws IllegalArgumentException {

		return convertToFunctionalItemOperation(fi, fi.getClass(), operation,
				values);
	}

 	/**
     * Converts the string representation of the value to valid value object by
     * the corresponds metadata types.
     * 
     * @param parameter the type classes of the property/operation parameter.
     * 
     * @param value the string representation of the value to be set.
     * 
     * @param isArray indicates <tt>true</tt> if the parameter is array, otherwise <tt>false</tt>
     * 
     * @param metadata type metadata to be used as converter
     * 
     * @return value object, which type will be as the defined types in the {@code metadata}.
     * 
     * @throws IllegalArgumentException the given value is not valid according to the metadata.
     */
	public Object getCorrectValue(Class<?>[] parameter, String value, boolean isArray, 
			TypeMetadata metadata) throws IllegalArgumentException {
		
		// The parameter and isArray arguments are not used; conversion depends only on the
		// metadata's type and type classes.
		return helper.getConverter().fromJSONString(value, metadata.getType(),
				MetadataUtil.getTypeClasses(metadata));
	}

    /**
     *  Converts the provided key-value pairs into valid bean default constructor
     *  parameters.
     *  <p>
     *  Every not defined key will be skipped. If the bean metadata defines no
     *  fields, only the <tt>value</tt> entry is kept and converted to
     *  <code>java.lang.String</code>.
     *
     * @param bmd a not <tt>null</tt> bean metadata.
     * @param data a not <tt>null</tt> key-value pairs to be used as input.
     *
     * @return the key-value pairs with real parameter values.
     * @throws IllegalArgumentException if values of provided parameters are not valid according
     * to the specified bean meta data.
     *
     * @see com.zalnoren.mbs.services.fim.metadata.BeanMetadata
     */
    public Map convertToBeanParams(BeanMetadata bmd, Map data) throws IllegalArgumentException {
	    if (bmd == null || data == null) {
	        return data;
	    }

	    Map<String, FieldMetadata> md = bmd.getFields();
	    
	    if (md != null) {
	        // This changes the caller's map in place: keys without field metadata are removed
	        // before the values are converted.
	        data.keySet().retainAll(md.keySet());
            
	        Class[] buf = new Class[1];
	        
		    for (Map.Entry e : (Set<Map.Entry>)data.entrySet()) {
		        FieldMetadata fmd = md.get(e.getKey());
		        Class[] classes = getTypeClasses(fmd, buf);
		        
		        if (e.getValue() instanceof String) {
		            e.setValue(getCorrectValue(classes, (String)e.getValue(), false, fmd));
		        } else {
		        	// Values that are not strings are turned into JSON text first, so every value
		        	// goes through the same fromJSONString conversion.
		        	e.setValue(getCorrectValue(classes, helper.getConverter().toJSON(
		        			e.getValue(), TypeMetadata.Type.GENERIC, null).toString(), false, fmd));	
		        }
		    }
	    } else {
	    	// Without field metadata, only "value" is kept. A missing "value" becomes the string
	    	// "null".
	    	data.keySet().retainAll(Collections.singleton("value"));
	    	data.put("value", String.valueOf(data.get("value")));
	    }
	    
	    return data;
	}

	//
	//	PRIVATE
	//
	private Object convertToFunctionalItemProperty(FunctionalItem fi, Class fiClass,
			String property, String value) throws IllegalArgumentException {

		if (value == null || NULL_VALUE.equals(value)) {
			return null;
		}

		ItemMetadata itemMetadata = fi.getItemMetadata();

		if (itemMetadata == null) {
			itemMetadata = helper.getItemMetadata(fiClass);
		}

		// An unknown property name yields a null pmd, which then fails inside the metadata and
		// type-class calls.
		PropertyMetadata pmd = itemMetadata.getProperties().get(property);

		return getCorrectValue(getTypeClasses(pmd, null), value, false, pmd);
	}

	private Object[] convertToFunctionalItemOperation(FunctionalItem fi, Class fiClass,
			String operation, Object[] values) throws IllegalArgumentException {
		
		if (values == null) {
			return null;
		}

		ItemMetadata itemMetadata = fi.getItemMetadata();

		if (itemMetadata == null) {
			itemMetadata = helper.getItemMetadata(fiClass);
		}

		List<TypeMetadata> paramsMeta = itemMetadata.getOperations().get(operation).getParametersMetadata();

		// An operation without parameters yields null, not an empty array.
		if (paramsMeta.isEmpty()) {
			return null;
		}

		Object[] ret = new Object[paramsMeta.size()];
		Class[] typesBuf = new Class[1];

		// Extra values are ignored; when values are fewer than the parameters, the remaining slots
		// stay null.
		for (int i = 0; i < ret.length && i < values.length; i++) {
			TypeMetadata md = paramsMeta.get(i);

			ret[i] = getCorrectValue(getTypeClasses(md, typesBuf), NULL_VALUE
					.equals(values[i]) ? null : values[i].toString(), false, md);
		}

		return ret;
	}
	

    private static Class<?>[] getTypeClasses(TypeMetadata metadata, Class<?>[] buf) {
        List<Class<?>> classes = MetadataUtil.getTypeClasses(metadata);

        // A one-element buf is reused when there is exactly one class, so a returned array can be
        // overwritten by the next call that uses the same buf.
        Class<?>[] classesArr = classes.toArray(classes.size() == 1 && buf != null ? buf
        		: new Class[classes.size()]);
        
        return classesArr;
    }
}
