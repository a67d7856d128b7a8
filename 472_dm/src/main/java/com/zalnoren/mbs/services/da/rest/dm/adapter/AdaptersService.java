package com.zalnoren.mbs.services.da.rest.dm.adapter;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

import org.osgi.annotation.versioning.ProviderType;

/** 
 * 
 * Adapter Management REST API.
 */
@ProviderType
public interface AdaptersService {

	/**
     * Provides access to the Adapters resource.
     *
     * @return Adapters resource
     */
	@GET
	Response getAdapters();
	
	/**
	 * Provides access to the Adapter resource by a specified adapter name.
	 * 
	 * @param adapterName the name of the adapter
	 * 
	 * @return Adapter resource
	 */
	@GET
	@Path("{adapterName}")
	Response getAdapter(@PathParam("adapterName") String adapterName);
}
