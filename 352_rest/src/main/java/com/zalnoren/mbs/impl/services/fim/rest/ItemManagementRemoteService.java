/*
 * Serves the JAX-RS root at /m2m/fim. The base and version resources come from
 * BaseResourceFactory, and item and metadata requests go to two sub-services that the constructor
 * builds once from the same accessor and page service.
 */
package com.zalnoren.mbs.impl.services.fim.rest;

import com.zalnoren.mbs.services.fim.rest.fm.ItemManagementResource;
import com.zalnoren.mbs.services.fim.rest.fm.ItemManagementService;
import com.zalnoren.mbs.services.fim.rest.fm.items.ItemsService;
import com.zalnoren.mbs.services.fim.rest.fm.metadata.ItemsMetadataService;
import com.zalnoren.mbs.services.fim.rest.fm.util.BaseResourceFactory;
import com.zalnoren.mbs.services.fim.rest.fm.util.ItemsAccessor;
import com.zalnoren.mbs.services.rest.VersionResource;
import com.zalnoren.mbs.services.rest.pagination.CollectionPageService;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;

@Path("/m2m/fim")
public class ItemManagementRemoteService implements ItemManagementService {
	
	/**
	 * The JAX-RS runtime sets this to the current servlet request, and both sub-resource getters
	 * forward it.
	 */
	@Context
	private HttpServletRequest request;
  
    private final ItemsRemoteService items;
    private final ItemsMetadataRemoteService metadata;
    
    public ItemManagementRemoteService(ItemsAccessor itemsAccessor, CollectionPageService pageService) {
            
        items = new ItemsRemoteService(itemsAccessor, pageService);
        metadata = new ItemsMetadataRemoteService(itemsAccessor, pageService);
    }
    
    public ItemManagementResource getFunctionalItemManagementBase() throws WebApplicationException {
    	return BaseResourceFactory.getFunctionalItemManagementResource();
    }

	public VersionResource getFunctionalItemManagementVersion() throws WebApplicationException {
		return BaseResourceFactory.getVersionResource();
	}

	/**
	 * The current request goes into the shared metadata service before it is returned, so each
	 * call rebinds it.
	 */
	public ItemsMetadataService getItemsMetadataService() {
		metadata.injectRequestContext(request);
		return metadata;
	}

	/**
	 * This returns the items service, first giving it the current request just as
	 * getItemsMetadataService does.
	 */
	public ItemsService getFunctionalItemFactoriesService() {
		items.injectRequestContext(request);
		return items;
	}

}
