package com.zalnoren.mbs.services.fim.rest.gm.groups;

import com.zalnoren.mbs.services.fim.rest.gm.groups.members.GroupMembershipResource;
import com.zalnoren.mbs.services.fim.rest.gm.groups.relations.GroupRelationshipResource;

import java.util.List;
import java.util.Map;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.PathSegment;
import javax.ws.rs.core.Response;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface GroupsService {

    /**
     * Gets all the available groups in the system.
     * @return 200 ok
     *         {@link GroupCollectionResource} group collection resource
     * @throws WebApplicationException
     */
    @GET
    public Response getGroups() throws WebApplicationException;
    
    /**
     * Gets only the root groups in the system.
     * @return 200 ok
     *         {@link GroupCollectionResource} group collection resource
     * @throws WebApplicationException
     */
    @GET
    @Path("root")
    public Response getRootGroups() throws WebApplicationException;
    
    /**
     * Creates a new group.
     * @param groupResource group resource
     * @return 200 ok
     *         {@link GroupResource} the group with populated properties
     *         resulting from the creation operation
     * @throws WebApplicationException
     */
    @POST
    public Response createGroup(GroupResource groupResource) throws WebApplicationException;

    /**
     * Gets a specific group by group identifier.
     * @param groupId group identifier
     * @return 200 ok
     *         {@link GroupResource} group resource
     * @throws WebApplicationException
     */
    @GET
    @Path("{groupID}")
    public Response getGroup(@PathParam("groupID") String groupId) throws WebApplicationException;

    /**
     * Updates a specific group with partial set of properties (that is, only
     * the properties that need to be updated).
     * @param groupId group identifier
     * @param updates map containing updated properties of the group and their 
     *        values.
     * @return 200 ok
     *         {@link GroupResource} the group with populated properties
     *         resulting from the update operation
     * @throws WebApplicationException
     */
    @PUT
    @Path("{groupID}")
    public Response updateGroup(@PathParam("groupID") String groupId, 
            Map<String, ?> updates) throws WebApplicationException;

    /**
     * Deletes a group with a given ID. Successful delete requests are 
     * reported by an 204 "No Content" response.
     * @param groupId group identifier
     * @return 204 no content
     * @throws WebApplicationException
     */
    @DELETE
    @Path("{groupID}")
    public Response deleteGroup(@PathParam("groupID") String groupId) throws WebApplicationException;

    /**
     * Gets all groups that are a parent of the group defined by groupId 
     * @param groupId group id
     * @return 200 ok {@link GroupRelationshipCollectionResource}
     * @throws WebApplicationException
     */
    @GET
    @Path("/{groupID}/parents")
    public Response getParentGroupRelationships(@PathParam("groupID") String groupId) throws WebApplicationException;
    
    /**
     * Gets all groups the are a child of the group defined by groupId 
     * @param groupId group id
     * @return 200 ok {@link GroupRelationshipCollectionResource}
     * @throws WebApplicationException
     */
    @GET
    @Path("/{groupID}/children")
    public Response getChildGroupRelationships(@PathParam("groupID") String groupId) throws WebApplicationException;
    
    /**
     * Creates a relationship between two groups, one that is parent and one that is
     * child of the parent group.
     * @param groupId group id
     * @param groupRelationshipResource group relationship resource
     * @return 200 ok
     *         {@link GroupRelationshipResource} the group relationship with populated 
     *         properties resulting from the creation operation 
     * @throws WebApplicationException
     */
    @POST
    @Path("/{groupID}/children")
    public Response createChildGroupRelationship(@PathParam("groupID") String groupId, 
            GroupRelationshipResource groupRelationshipResource) throws WebApplicationException;
    
    /**
     * Deletes a relationship between two groups.
     * @param groupId group id (parent)
     * @param childId child id
     * @return 204 no content
     * @throws WebApplicationException
     */
    @DELETE
    @Path("/{groupID}/children/{childID}")
    public Response deleteChildGroupRelationship(@PathParam("groupID") String groupId,
            @PathParam("childID") String childId) throws WebApplicationException;

    /**
     * Gets all memberships of a specific group by group identifier.
     * @param groupId group identifier
     * @return 200 ok
     *         {@link GroupMembershipCollectionResource} group membership collection resource
     * @throws WebApplicationException
     */
    @GET
    @Path("{groupID}/members")
    public Response getGroupMembeships(@PathParam("groupID") String groupId) throws WebApplicationException;
    
    /**
     * Creates a new group membership.
     * @param groupId group identifier
     * @param groupMembershipResource group membership resource
     * @return 200 ok
     *         {@link GroupMembershipResource} the group with populated properties
     *         resulting from the creation operation
     * @throws WebApplicationException
     */
    @POST
    @Path("{groupID}/members")
    public Response createGroupMembership(@PathParam("groupID") String groupId,
            GroupMembershipResource groupMembershipResource) throws WebApplicationException;

    /**
     * Deletes a group membership regarding a given group and a member component.
     * Successful delete requests are reported by an 204 "No Content" response.
     * @param groupId group identifier
     * @param componentIdAndGatewayId component identifier and gateway id of belonging gateway
     * @return 204 no content
     * @throws WebApplicationException
     */
    @DELETE
    @Path("/{groupID}/members/{componentID: .+}")
    public Response deleteGroupMembership(@PathParam("groupID") String groupId,
            @PathParam("componentID") List<PathSegment> componentIdAndGatewayId) throws WebApplicationException;
    
}
