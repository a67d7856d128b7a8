/*
 * Builds the two fixed REST resources for the device management root once, when the class loads.
 * One is a version resource and the other a root resource that links to the adapters and devices
 * URI spaces. The static initializer fills both static fields, and each getter returns that same
 * instance on every call. The discovery links take their URIs from the adapter and device
 * factories, so the root links match the collection paths those factories build.
 */
package com.zalnoren.mbs.services.da.rest.dm.util;

import com.zalnoren.mbs.services.da.rest.dm.DeviceManagementResource;
import com.zalnoren.mbs.services.rest.VersionResource;
import com.zalnoren.mbs.services.rest.link.DiscoveryLink;

import javax.ws.rs.core.UriBuilder;

public final class BaseResourceFactory {


	public static final String SPECIFICATION_VERSION = "2.0.0";

	/**
	 * The empty array lists no other specification versions as compatible.
	 */
	public static final String[] COMPATIBLE_SPECIFICATION_VERSIONS = new String[] {};
	
	public static final String IMPLEMENTATION_VERSION = "2.0.0";

	public static final String[] COMPATIBLE_IMPLEMENTATION_VERSIONS = new String[] {};
	
	private BaseResourceFactory() {
		// prevent instantiation
	}

	/**
	 * Set only by the static initializer below and shared by every caller of the getter.
	 */
	private static VersionResource versionResource;
	
	private static DeviceManagementResource dmResource;
	
	// initialize the version resource and device management resource
	static {
		versionResource = new VersionResource();
		versionResource.setHref(
				UriBuilder
				.fromPath("/m2m/dm/version")
			    .build());
		versionResource.setSpecificationVersion(SPECIFICATION_VERSION);
		versionResource.setImplementationVersion(IMPLEMENTATION_VERSION);
		versionResource.setCompatibleSpecificationVersions(COMPATIBLE_SPECIFICATION_VERSIONS);
		versionResource.setCompatibleImplementationVersions(COMPATIBLE_IMPLEMENTATION_VERSIONS);
		
		// The private link builders are static and use only the other factories, so calling them
		// during class initialization is allowed.
		dmResource = new DeviceManagementResource();
		dmResource.setHref(
				UriBuilder
				.fromPath("/m2m/dm")
			    .build());
		// Both links point at fixed collection paths, /m2m/dm/adapters and /m2m/dm/devices, and
		// carry GET as their method.
		dmResource.setAdapters(getAdaptersDiscoveryLink());
		dmResource.setDevices(getDevicesDiscoveryLink());
	}
	
	 /**
     * Returns the version resource object.
     * 
     * @return the version resource object.
     */
    public static VersionResource getVersionResource() {
    	// No copy is made, so a change a caller makes to this object is seen by all later callers.
    	return versionResource;
    }
 
    /**
     * Returns the device management resource object.
     * 
     * @return the device management resource object.
     */
    public static DeviceManagementResource getDeviceManagementResource() {
    	return dmResource;
    }
    
    private static DiscoveryLink getAdaptersDiscoveryLink() {
    	DiscoveryLink adapters = new DiscoveryLink();
    	adapters.setHref(AdapterResourceFactory.getAdapterCollectionResourceURI());
    	adapters.setDescription("Locates the adapters management service URI space. "
    			+ "Resources that represent registered adapters and their capabilities "
    			+ "are located as sub resources of the adapters resource.");
    	adapters.setMethod(DiscoveryLink.Method.GET);
    	return adapters;
    }
    
    private static DiscoveryLink getDevicesDiscoveryLink() {
    	DiscoveryLink devices = new DiscoveryLink();
    	devices.setHref(DeviceResourceFactory.getDeviceCollectionResourceURI());
    	devices.setDescription("Locates the devices management service URI space. "
    			+ "Resources that represent connected devices and their capabilities "
    			+ "are located as sub resources of the devices resource.");
    	devices.setMethod(DiscoveryLink.Method.GET);
		return devices;
    }
}
