/*
 * Rewrites a request's properties in place: process passes every entry to the subclass's
 * completeNewProperties, which puts the converted value into a fresh map, and the request's
 * properties are then replaced by that map.
 */
package com.welvera.easy.requestresponse.properties;

import com.welvera.txa100.requestresponse.common.entity.Request;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

public abstract class AbstractPropertiesProcessor {
	
	public void process(Request request) throws PersistenceException {
		Map<String, Object> newProperties = new HashMap<>();
		Map<String, Object> properties = request.getProperties();
		for ( Entry<String, Object> entry : properties.entrySet() ) {
			completeNewProperties(newProperties, entry);
		}
		// The request's properties are swapped only after the loop, so the map being iterated does
		// not change while it is read.
		request.getProperties().clear();
		request.putProperties(newProperties);

	}
	
	protected abstract void completeNewProperties(Map<String, Object> newProperties, Entry<String, Object> entry) throws PersistenceException;
}
