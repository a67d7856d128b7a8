package com.zalnoren.tr069.transport;

import java.util.Map;

/** Factory for creating Transport objects */
public interface TransportFactory {
	/**
	 * Constant describing the key attribute for transport type
	 */
	public final static String TRANSPORT_TYPE = "TYPE";
		
	/**
	 * Creates the Transport object for the input attributes
	 * @param attribs map of attributes to be used for creating the transport
	 * @return instance of Transport class, null if the factory can not handle the input attributes
	 * @throws Exception
	 */
	public Transport createTransport( Map attribs) throws Exception;	
}
