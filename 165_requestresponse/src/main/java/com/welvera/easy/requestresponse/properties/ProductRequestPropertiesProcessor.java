/*
 * Converts a product request's parameter property from a map into a Parameter object and copies
 * every other property unchanged; the base class's process loop calls it once per entry.
 */
package com.welvera.easy.requestresponse.properties;

import com.welvera.easy.channel.model.Parameter;
import com.welvera.easy.channel.model.ParameterImpl;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;

import java.util.Map;
import java.util.Map.Entry;

public class ProductRequestPropertiesProcessor extends AbstractPropertiesProcessor {

	@Override
	protected void completeNewProperties(Map<String, Object> newProperties, Entry<String, Object> entry) throws PersistenceException {
		String key = entry.getKey();
		Object value = entry.getValue();
		switch (key){
		    case "parameter" :
		    	Parameter parameter = null;
		    	// A Map gives a new ParameterImpl filled by fromMap, a Parameter is kept, and any
		    	// other value, null included, is stored as null.
		    	if( value instanceof Map){
		    		parameter = new ParameterImpl();
		    	    parameter.fromMap((Map<String, Object>) value);
		    	}else if (value instanceof Parameter){
		    		parameter = (Parameter)value;
		    	}
		    	newProperties.put(key, parameter);
		    	break;
		   
		    default:
		    	newProperties.put(key,  value);
		}
	}

}
