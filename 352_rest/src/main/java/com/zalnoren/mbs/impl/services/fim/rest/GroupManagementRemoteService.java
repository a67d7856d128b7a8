/*
 * Serves the JAX-RS root at m2m/gm. The base and version resources come from BaseResourceFactory,
 * and group requests go to a single GroupsRemoteService that the constructor creates and every
 * call shares.
 */
package com.zalnoren.mbs.impl.services.fim.rest;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.groups.GroupAdmin;
import com.zalnoren.mbs.services.fim.rest.fm.util.ItemsAccessor;
import com.zalnoren.mbs.services.fim.rest.gm.GroupManagementResource;
import com.zalnoren.mbs.services.fim.rest.gm.GroupManagementService;
import com.zalnoren.mbs.services.fim.rest.gm.groups.GroupsService;
import com.zalnoren.mbs.services.fim.rest.gm.util.BaseResourceFactory;
import com.zalnoren.mbs.services.fim.rest.gm.util.GroupsRemoteService;
import com.zalnoren.mbs.services.rest.VersionResource;
import com.zalnoren.mbs.services.rest.pagination.CollectionPageService;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;

@Path("m2m/gm")
public class GroupManagementRemoteService implements GroupManagementService {
	
	/**
	 * The JAX-RS runtime fills this with the current servlet request, and getGroupsService passes
	 * it on.
	 */
	@Context
	private HttpServletRequest request;
  
    private final GroupsRemoteService groupsService;
    
    public GroupManagementRemoteService(CollectionPageService pageService, GroupAdmin groupAdmin, ItemsAccessor itemAccessor) {
    	
    	// The first path sits under this class's own m2m/gm root. The second matches the /m2m/fim
    	// root of ItemManagementRemoteService, and FunctionalItem is the item type.
    	groupsService = new GroupsRemoteService(
    			groupAdmin,
    			pageService,
    			itemAccessor,
    			"/m2m/gm/groups",
    			"/m2m/fim/items",
    			FunctionalItem.class
    		);
    }
    
    public GroupManagementResource getGroupManagementBase() throws WebApplicationException {
    	return BaseResourceFactory.getGroupManagementResource();
    }

	public VersionResource getGroupManagementVersion() throws WebApplicationException {
		return BaseResourceFactory.getVersionResource();
	}

	/**
	 * The request goes to the shared groups service before it is returned, so that instance is
	 * rebound to the request of whichever call reached it.
	 */
	public GroupsService getGroupsService() {
		groupsService.injectRequestContext(request);
		return groupsService;
	}

}
