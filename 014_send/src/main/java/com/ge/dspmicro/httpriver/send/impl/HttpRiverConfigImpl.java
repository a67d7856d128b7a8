/*
 * Reads a river's settings from a string-keyed table once, in the constructor, and then serves
 * them through getters that have no public setters. The id and name are required: a missing or
 * empty value is logged and raised as a RiverException, which aborts construction. The destination
 * host is optional, and an absent or empty host only logs a warning and leaves the field null.
 */
package com.ge.dspmicro.httpriver.send.impl;

import com.ge.dspmicro.httpriver.send.api.IHttpRiverConfig;
import com.ge.dspmicro.river.api.RiverException;

import java.util.Hashtable;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpRiverConfigImpl  implements IHttpRiverConfig {
	protected static Logger _logger = LoggerFactory.getLogger(HttpRiverConfigImpl.class);
	private static HttpRiverResources _resources = HttpRiverResources.getInstance();

	private UUID riverId;
	private String riverName;
	private String destinationHost;
	
	/**
	 * The setters run in the order id, name, host, so a bad id fails before the name is examined.
	 */
	public HttpRiverConfigImpl(Hashtable<String, String> config) {
		setRiverId(config.get(PROPKEY_RIVER_ID));
		setRiverName(config.get(PROPKEY_RIVER_NAME));
		setDestinationHost(config.get(PROPKEY_DESTINATION_HOST));
		if(_logger.isDebugEnabled())	{
			_logger.debug(this.toString());
		}
	}
	@Override
	public String toString() {
		
		return "HttpRiver Config: \n\t riverId="+riverId+"\n\t riverName=" + riverName + "\n\t destinationHost="+destinationHost;
	}
	
	@Override
	public UUID getRiverId() {
		
		return riverId;
	}

	private void setRiverId(String riverIdStr) {
		if(riverIdStr==null || riverIdStr.length()==0) {
			String message = _resources.getString("HttpRiverConfigImpl.config.empty",PROPKEY_RIVER_ID);
			_logger.error(message);
			throw new RiverException(message);			
		}
		// UUID.fromString throws IllegalArgumentException for text that is not in UUID form, and
		// that exception is not turned into a RiverException.
		riverId = UUID.fromString(riverIdStr);
	}
	
	@Override
	public String getName() {
		return riverName;
	}

	private void setRiverName(String name) {
		if(name==null || name.length()==0) {
			String message = _resources.getString("HttpRiverConfigImpl.config.empty",PROPKEY_RIVER_NAME);
			_logger.error(message);
			throw new RiverException(message);			
		}
		// Emptiness is tested before trimming, so a name of three spaces passes the check and is
		// stored as an empty string.
		riverName=name.trim();
	}
	
	@Override
	public String getDestinationHost() {
		return destinationHost;
	}
	


	protected void setDestinationHost(String host) {
		if(host==null || host.length()==0) {
			String message = _resources.getString("HttpRiverConfigImpl.config.destinationHost.empty",PROPKEY_RIVER_NAME);
			_logger.warn(message);					
		} else {
			// Only a non-empty host is trimmed and stored.
			destinationHost = host.trim();			
		}
		
	}
	
}
