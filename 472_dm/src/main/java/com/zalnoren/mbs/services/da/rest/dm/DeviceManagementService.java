package com.zalnoren.mbs.services.da.rest.dm;

import com.zalnoren.mbs.services.da.rest.dm.adapter.AdaptersService;
import com.zalnoren.mbs.services.da.rest.dm.devices.DevicesService;
import com.zalnoren.mbs.services.rest.VersionResource;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

import org.osgi.annotation.versioning.ProviderType;

/** 
 * 
 * Device Management REST API.
 */
@Path(DeviceManagementConstants.BASE_RESOURCE_PATH)
@ProviderType
public interface DeviceManagementService {

	/**
     * Returns the base DeviceManagement REST resource.
     * @return DeviceManagementResource resource
     */
	@GET
	DeviceManagementResource getDeviceManagementBase();
	
	/**
	 * This answers GET on "/m2m/dm/version", which is the same path as VERSION_RESOURCE_PATH.
	 */
	@GET
	@Path("version")
	VersionResource getDeviceManagementVersion();
	
	/**
     * Returns the DevicesService REST resource.
     * @return DevicesService resource
     */
	@Path("devices")
	DevicesService getDevicesService();
	
	/**
     * Returns the AdaptersService REST resource.
     * @return AdaptersService resource
     */
	@Path("adapters")
	AdaptersService getAdaptersService();
}
