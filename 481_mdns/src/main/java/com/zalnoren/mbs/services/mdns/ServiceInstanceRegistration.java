package com.zalnoren.mbs.services.mdns;

import java.util.Map;

/**
 * Handle returned by MDNSAdmin.register. It is the only way to update or remove that one
 * registration. After unregister, the handle must not be used for updates. getStatus returns one
 * of the MDNSConstants STATUS values.
 */
public interface ServiceInstanceRegistration {

	/**
	 * Updating the TXT record of the ServiceInstance at runtime. Arbitrary
	 * number of key=value pairs can be set to the value provided by the given
	 * map.
	 * @param properties
	 * @throws MDNSException
	 */
	public void updateTXTRecord(Map<String,String> properties) throws MDNSException;

	/**
	 * Removes the ServiceInstance. This {@link ServiceInstanceRegistration}
	 * instance can not be used to update the ServiceInstance any more.
	 * 
	 * @throws MDNSException
	 */
	public void unregister() throws MDNSException;

	/**
	 * Returns the current status of this registration.
	 * 
	 * @return the registration status
	 */
	public int getStatus();
}
