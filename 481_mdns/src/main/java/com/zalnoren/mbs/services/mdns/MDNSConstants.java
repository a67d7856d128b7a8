package com.zalnoren.mbs.services.mdns;

/**
 * Shared keys, topic names, status codes and location values for mDNS service instances.
 * PROTOCOL_UDP ends in a dot and PROTOCOL_TCP does not, so code that joins these into a service
 * type must not assume one form. The four STATUS values run from 0 to 3 in lifecycle order,
 * registering, registered, unregistering, unregistered. They are the values that
 * ServiceInstanceRegistration.getStatus reports. Changing any number breaks callers that compare
 * against stored or remote values. The three LOCATION values describe where a record came from,
 * and PROP_SERVICE_LOCATION carries them. Event handlers match the TOPIC strings exactly, so
 * renaming one silently stops delivery to existing subscribers.
 */
public interface MDNSConstants {

	/**
	 * The service identifies a TCP service Record.
	 */
	public static final String		PROTOCOL_TCP											= "tcp";

	/**
	 * The service identifies a UDP service Record.
	 */
	public static final String		PROTOCOL_UDP											= "udp.";

	/**
	 * The dns-sd local domain.
	 */
	public static final String		DOMAIN_LOCAL											= "local.";

	/**
	 * An event published by the {@link MDNSAdmin} to the {@link ServiceInstance}
	 * that have been put in the OSGi registry.
	 */
	public final static String		TOPIC_SERVICE_INSTANCE_ADDED							= "com/zalnoren/mbs/services/mdns/ServiceInstance/ADDED";

	/**
	 * An event published by the {@link MDNSAdmin} to the {@link ServiceInstance}
	 * that have been removed from the OSGi registry.
	 */
	public final static String		TOPIC_SERVICE_INSTANCE_REMOVED							= "com/zalnoren/mbs/services/mdns/ServiceInstance/REMOVED";

	/**
	 * An event published by the {@link MDNSAdmin} to the {@link ServiceInstance}
	 * that have been resolved successfully.
	 */
	public final static String		TOPIC_SERVICE_INSTANCE_RESOLVED							= "com/zalnoren/mbs/services/mdns/ServiceInstance/RESOLVED";

	/**
	 * String value specifying the name of the service instance.
	 */
	public final static String		PROP_SERVICE_NAME										= "service.name";

	/**
	 * String value specifying the type of the service instance.
	 */
	public final static String		PROP_SERVICE_TYPE										= "service.type";

	/**
	 * String value specifying the protocol of the service instance e.g. tcp,
	 * udp.
	 */
	public final static String		PROP_SERVICE_PROTOCOL									= "service.protocol";

	/**
	 * Property key for the service instance.
	 */
	public final static String		PROP_SERVICE_INSTANCE									= "service.instance";

	/**
	 * String value specifying the domain name of the service instance.
	 */
	public final static String		PROP_SERVICE_DOMAIN										= "service.domain";

	/**
	 * String value specifying the host of the service instance.
	 */
	public final static String		PROP_SERVICE_HOST										= "service.host";

	/**
	 * Integer value specifying the port of the service instance.
	 */
	public final static String		PROP_SERVICE_PORT										= "service.port";

	/**
	 * String value specifying the location of the service instance
	 */
	public final static String		PROP_SERVICE_LOCATION									= "service.location";

	/**
	 * Integer value specifying the current status of the service instance
	 */
	public final static int			STATUS_REGISTERING										= 0;

	/**
	 * Integer value specifying the current status of the service instance
	 */
	public final static int			STATUS_REGISTERED										= 1;

	/**
	 * Integer value specifying the current status of the service instance
	 */
	public final static int			STATUS_UNREGISTERING									= 2;

	/**
	 * Integer value specifying the current status of the service instance
	 */
	public final static int			STATUS_UNREGISTERED										= 3;

	/**
	 * The service identifies a Service Record discovered through the local
	 * machine.
	 */
	public final static String		LOCATION_LOCAL_MACHINE									= "local_machine";

	/**
	 * The service identifies a Service Record discovered from client
	 * applications in the local process.
	 */
	public final static String		LOCATION_LOCAL_PROCESS									= "local_process";

	/**
	 * The service identifies a Service Record discovered through remote
	 * machine.
	 */
	public final static String		LOCATION_REMOTE_MACHINE									= "remote_machine";
	
	/**
	 * The property used to register an event handler for a particular
	 * service type and service domain.
	 */
	public static final String	REG_PROP_SERVICE_TYPE_AND_DOMAIN	= "reg.type.domain";

	
}
