package com.ge.dspmicro.httpriver.send.api;

import java.util.UUID;

public interface IHttpRiverConfig {

	/**
	 * Property keys read from the configuration table passed to HttpRiverConfigImpl; river id and
	 * name are required, destination host is optional.
	 */
	static final String PROPKEY_RIVER_ID = "com.ge.dspmicro.httpriver.send.river.uuid";
	static final String PROPKEY_RIVER_NAME = "com.ge.dspmicro.httpriver.send.river.name";
	static final String PROPKEY_DESTINATION_HOST= "com.ge.dspmicro.httpriver.send.destination.host";
	
	/**
	 * Get the river Id for the send component.
	 * @return river id
	 */
	UUID getRiverId();

	
	/**
	 * Get the name of the configured river.
	 */
	String getName();
	
		/** 
	 * Get the destination host of this river  - i.e. the destination to which the content will 
	 * be sent.
	 * 
	 * @return the host
	 */
	
	public String getDestinationHost();
	
}
