/*
 * Holds the REST paths and query parameter names of the device management API, in a local form and
 * a remote form whose second segment is a gatewayID template. Each sub-path is built by appending
 * to its base, so changing a base moves every path beneath it; the local base is where
 * DeviceManagementService is mounted.
 */
package com.zalnoren.mbs.services.da.rest.dm;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface DeviceManagementConstants {
	public static final String BASE_RESOURCE_PATH = "/m2m/dm";
	public static final String VERSION_RESOURCE_PATH = BASE_RESOURCE_PATH + "/version";
	public static final String DEVICES_RESOURCE_PATH = BASE_RESOURCE_PATH + "/devices";
	public static final String ADAPTERS_RESOURCE_PATH = BASE_RESOURCE_PATH + "/adapters";
	
	public static final String PROTOCOLS_RESOURCE_PATH = BASE_RESOURCE_PATH + "/protocols";
			
	
	/**
	 * The braces make gatewayID a JAX-RS template variable that matches any gateway identifier in
	 * that segment.
	 */
	public static final String BASE_RESOURCE_PATH_REMOTE = "/m2m/{gatewayID}/dm";
	public static final String VERSION_RESOURCE_PATH_REMOTE = BASE_RESOURCE_PATH_REMOTE + "/version";
	public static final String DEVICES_RESOURCE_PATH_REMOTE = BASE_RESOURCE_PATH_REMOTE + "/devices";
	public static final String ADAPTERS_RESOURCE_PATH_REMOTE = BASE_RESOURCE_PATH_REMOTE + "/adapters";
	
	public static final String PROTOCOLS_RESOURCE_PATH_REMOTE = BASE_RESOURCE_PATH_REMOTE + "/protocols";
			
	
	public static final String REMOVE_ARGUMENT_QUERY_PARAMETER = "argument";
	public static final String OBJECT_CLASS_QUERY_PARAMETER = "objectClass";

}
