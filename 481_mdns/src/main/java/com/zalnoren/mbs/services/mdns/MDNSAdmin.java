package com.zalnoren.mbs.services.mdns;

import java.util.List;

/**
 * <p>
 * Provides a common interface to the multicast DNS local service discovery
 * (mDNS/LSD) functionality.
 * <p>
 * Adding and removing services provided by the local machine.<br>
 * Browsing the network for available services.<br>
 * Avoiding name conflicts.<br>
 * Resolving service hostname, port number, and additional service information.
 */
public interface MDNSAdmin {

	/**
	 * Adds a new {@link ServiceInstance} in the local network described by the
	 * given ServiceInstance. The returned reference can be used to remove the
	 * service instance. If a name conflict occurs, the service instances name
	 * is updated according to mDNS standard, but this service instance
	 * reference is not changed.
	 * 
	 * @param serviceInstance
	 * @return the registration of the added service instance
	 */
	public ServiceInstanceRegistration register(
			ServiceInstance serviceInstance) throws MDNSException;

	/**
	 * Returns the known service instances of the given type and domain.
	 * 
	 * @param serviceType
	 * @param domain
	 * @return list of service instances
	 */
	public List<ServiceInstance> list(String serviceType, String domain);

	/**
	 * Starts browsing for service instances of the given type and domain.
	 * 
	 * @param serviceType
	 * @param domain
	 */
	public void browse(String serviceType, String domain);

	/**
	 * 
	 * Synchronous discovery mechanism. <br>
	 * Stops when the whole srv service type list has been returned or the
	 * specified timeout has expired.
	 * 
	 * @param serviceType
	 * @param domain
	 * @param timeout
	 * @return list of srv records
	 */
	public List<ServiceInstance> browse(String serviceType, String domain,
			long timeout);

	/**
	 * Asynchronous counterpart of the timed resolve below; it returns nothing, so a caller has no
	 * direct result and must get the resolved instance some other way, such as the RESOLVED event
	 * topic or a later lookup.
	 */
	public void resolve(String serviceType, String serviceName, String domain);

	/**
	 * Synchronous resolving mechanism. <br>
	 * Stops when the service instance has been returned from the local network
	 * or the specified timeout has expired.
	 * 
	 * @param serviceType
	 * @param serviceInstanceName
	 * @param domain
	 * @param timeout
	 * @return list of srv records
	 */
	public List<ServiceInstance> resolve(String serviceType,
			String serviceInstanceName, String domain, long timeout);

	/**
	 * Returns the service types known to this admin. These are the type strings that list, browse
	 * and resolve take as their serviceType argument.
	 */
	public List<String> getServiceTypes();

	/**
	 * Looks up a single known instance by type, name and domain. Unlike resolve, it is a plain
	 * query and does not say that it waits on the network.
	 */
	public ServiceInstance getServiceInstance(String serviceType,
			String serviceName, String domain);
}
