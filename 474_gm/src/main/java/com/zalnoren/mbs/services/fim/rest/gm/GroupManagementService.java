package com.zalnoren.mbs.services.fim.rest.gm;

import com.zalnoren.mbs.services.fim.rest.gm.groups.GroupsService;
import com.zalnoren.mbs.services.rest.VersionResource;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.WebApplicationException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Sub-paths below resolve relative to BASE_RESOURCE_PATH, so "version" and "groups" must stay in
 * line with VERSION_RESOURCE_PATH and GROUPS_RESOURCE_PATH.
 */
@Path(GroupManagementConstants.BASE_RESOURCE_PATH)
@ProviderType
public interface GroupManagementService {

    /**
     * Returns information about the group management resource
     * @return the group management resource
     * @throws WebApplicationException
     */
    @GET
    public GroupManagementResource getGroupManagementBase() throws WebApplicationException;

    /**
     * Returns version information about the Group Management REST API implementation.
     * @return 200 ok
     *         {@link VersionResource} version information
     * @throws WebApplicationException
     */
    @GET
    @Path("version")
    public VersionResource getGroupManagementVersion() throws WebApplicationException;

    /**
     * Returns the {@link GroupsService} for the RESTful group management.
     * @return The {@link GroupsService}
     */
    @Path("groups")
    public GroupsService getGroupsService();

}
