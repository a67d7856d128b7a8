package com.zalnoren.syncml.common.client;

import java.util.Dictionary;

/**
 * Creates SyncML client local services with properties depending on demanded
 * transports, devinf, credentials, protocol version etc. 
 */
public interface SyncMLServiceFactory {
	/**
	 * Creates a SyncMLService instance. The lifecycle of created instances should be 
	 * managed by the user. This method is free of service invoking sideeffects.
	 * The desired service properties in terms of transport, decoder, encoder should be set
	 * care of the User. The default values are used otherwise. 
	 * Note that the service instances cannot be controlled by external service registering 
	 * strategies.
	 * 
	 * @param serviceProps the starting properties of the service
	 * 
	 * @return service properly configured according the user's needs, or 
	 * null if no such service can be managed
	 * 
	 * @exception Exception in cases of any errors
	 */
	public SyncMLService createService(Dictionary serviceProps) throws Exception;
}
