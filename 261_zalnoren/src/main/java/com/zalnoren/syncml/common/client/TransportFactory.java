package com.zalnoren.syncml.common.client;

import java.util.Dictionary;

/**
 * Transport factory interface. Used for creation of new <code>Transport</code>
 * objects.
 *
 */
public interface TransportFactory {
	/**
	 * The property key that names the transport type.
	 */
	public static final String TRANSPORT_TYPE = "TYPE";
	
	/**
	 * Creates new <code>Transport</code> object.
	 * 
	 *@param properties is Dictionary holding the attributes of the Transport factory service registration.
	 *
	 * @return <code>Transport</code> object.
	 * 
	 * @exception Exception if an error occurs 
	 * 
	 * @see Transport
	 */
	public Transport createTransport(Dictionary properties) throws Exception;
}
