/*
 * Root JAX-RS resource at /m2m/dm that returns the base and version resources itself and hands the
 * adapters and devices paths to two sub-services built once in the constructor. Before each
 * sub-service is returned it receives the request injected into this resource, because it reads
 * that request rather than having one injected itself.
 */
package com.zalnoren.mbs.impl.services.da.rest.dm;

import com.zalnoren.mbs.services.da.DeviceAdmin;
import com.zalnoren.mbs.services.da.rest.dm.DeviceManagementResource;
import com.zalnoren.mbs.services.da.rest.dm.DeviceManagementService;
import com.zalnoren.mbs.services.da.rest.dm.adapter.AdaptersService;
import com.zalnoren.mbs.services.da.rest.dm.devices.DevicesService;
import com.zalnoren.mbs.services.da.rest.dm.util.BaseResourceFactory;
import com.zalnoren.mbs.services.fim.rest.fm.util.ItemsAccessor;
import com.zalnoren.mbs.services.rest.VersionResource;
import com.zalnoren.mbs.services.rest.pagination.CollectionPageService;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;

@Path("/m2m/dm")
public class DeviceManagementRemoteService implements DeviceManagementService {

    @Context
    private HttpServletRequest request;

    private final AdaptersRemoteService adapters;
    private final DevicesRemoteService devices;
    
    public DeviceManagementRemoteService(
        DeviceAdmin deviceAdmin, CollectionPageService pageService, ItemsAccessor itemAccessor ) {
        
        // Both sub-services share the same DeviceAdmin and page service and are reused across
        // requests rather than created per request.
        adapters = new AdaptersRemoteService(deviceAdmin, pageService);
        devices = new DevicesRemoteService(deviceAdmin, pageService, itemAccessor);
    }

    /**
     * @see com.zalnoren.mbs.services.da.rest.dm.DeviceManagementService#
     *      getDeviceManagementBase()
     */
    @Override
    public DeviceManagementResource getDeviceManagementBase() {

        return BaseResourceFactory.getDeviceManagementResource();
    }

    /**
     * @see com.zalnoren.mbs.services.da.rest.dm.DeviceManagementService#
     *      getDeviceManagementVersion()
     */
    @Override
    public VersionResource getDeviceManagementVersion() {

        return BaseResourceFactory.getVersionResource();
    }

    /**
     * @see com.zalnoren.mbs.services.da.rest.dm.DeviceManagementService#
     *      getAdaptersService()
     */
    @Override
    public AdaptersService getAdaptersService() {

        // Has to happen before returning, since AdaptersRemoteService reads offset, limit, path
        // and session id from the request it was last given.
        adapters.injectRequestContext(request);
        
        return adapters;
    }

    /**
     * @see com.zalnoren.mbs.services.da.rest.dm.DeviceManagementService#
     *      getDevicesService()
     */
    @Override
    public DevicesService getDevicesService() {
        
        devices.injectRequestContext(request);
        
        return devices;
    }
}
