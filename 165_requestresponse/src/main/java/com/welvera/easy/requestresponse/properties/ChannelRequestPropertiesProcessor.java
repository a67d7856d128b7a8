/*
 * Converts the properties of a channel request from generic maps into channel model objects:
 * individualAddress, parameter, channel.params and channel entries become typed values, and any
 * other key is copied unchanged. process saves the request's original properties before the base
 * loop starts, so each conversion can read sibling entries such as channel.id. For the converted
 * keys other than channel.params, a value of an unexpected type is stored as null.
 */
package com.welvera.easy.requestresponse.properties;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.LocalizationChannelImpl;
import com.welvera.easy.channel.model.Parameter;
import com.welvera.easy.channel.model.ParameterImpl;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

public class ChannelRequestPropertiesProcessor extends AbstractPropertiesProcessor {
	
	/** The properties of the request being processed, as the request gave them. */
	private Map<String, Object> requestProperties;

	@Override
	public void process(Request request) throws PersistenceException {
		// This must be set before super.process, because processLocalizationChannel reads
		// channel.id from it during the loop.
		requestProperties = request.getProperties();
		super.process(request);
	}

	@Override
	protected void completeNewProperties(Map<String, Object> newProperties, Entry<String, Object> entry) throws PersistenceException {
		String key = entry.getKey();
		Object value = entry.getValue();
	    switch (key){
	    case "individualAddress" :
	    	processIndividualAdress(newProperties, key, value);
	    	break;
	    case "parameter" :
	    	processParameter(newProperties, key, value);
	    	break;
	  
	    case "channel.params" :
	    	processParameters(newProperties, key, value);
	    	break;
	    case "channel" :
	    	processLocalizationChannel(newProperties, key, value);
	    	break;
	    default:
	    	newProperties.put(key,  value);
	    }
	}
	
	/**
	 * A Map value becomes a LocalizationChannelImpl filled by fromMap, a Channel is kept as it is,
	 * and anything else, null included, is stored as null.
	 */
	private void processLocalizationChannel(Map<String, Object> properties, String key, Object value) throws PersistenceException  {
		Channel channel = null;
		if(value instanceof Map){
			// The id is read from the request's own properties, whatever order they are processed
			// in; a missing id gives null.
			channel = new LocalizationChannelImpl((Long)requestProperties.get("channel.id"));
			channel.fromMap((Map<String,Object>) value);
		}else if(value instanceof Channel){
			channel = (Channel) value;
		}
		
		properties.put(key, channel);
	}

	private void processParameters(Map<String, Object> properties, String key, Object value) throws PersistenceException {
		
		Map<String, Parameter> params = new HashMap<>();
		// Only the first value is checked. A non-empty map whose first value is itself a map is
		// read as raw parameter data, while an empty map falls to the copy branch and yields an
		// empty result.
		if (value instanceof Map && !CollectionUtils.isNullOrEmpty(((Map<String,Object>)value).values())  && ((Map<String,Object>)value).values().iterator().next() instanceof Map){
			for(Entry<String, Object> paramEntry : ((Map<String,Object>)value).entrySet()){			
				// Each key is the parameter id, so key "12" gives ParameterImpl(12L), and a
				// non-numeric key makes parseLong throw NumberFormatException.
				Parameter param = new ParameterImpl(Long.parseLong(paramEntry.getKey()));
				param.fromMap((Map<String,Object>) paramEntry.getValue());
				params.put(paramEntry.getKey(), param);
			}
		}else if(value != null){
			// Here the values are taken as Parameter objects and copied into a new map. A null
			// value skips both branches, so an empty map is stored.
			for(Entry<String, Parameter> paramEntry : ((Map<String,Parameter>)value).entrySet()){
				params.put(paramEntry.getKey(), paramEntry.getValue());
			}
		}
		properties.put(key, params);
		
	}

	/**
	 * This follows the same rule as the channel conversion, but a ParameterImpl built from a map
	 * is given no id.
	 */
	private  void processParameter(Map<String, Object> properties, String key, Object value) throws PersistenceException {
		Parameter parameter = null;
    	if( value instanceof Map){
    		parameter = new ParameterImpl();
    	    parameter.fromMap((Map<String, Object>) value);
    	}else if (value instanceof Parameter){
    		parameter = (Parameter)value;
    	}
    	properties.put(key, parameter);
	}

	private  void processIndividualAdress(Map<String, Object> properties, String key, Object value) {
		IndividualAddress individualAddress = null;
		if (value instanceof Map){
    		individualAddress = new IndividualAddress((Map<String, Object>) value);
    	}else if(value instanceof IndividualAddress){
    		individualAddress = (IndividualAddress)value;
    	}
    	properties.put(key, individualAddress);
	}
    
}
