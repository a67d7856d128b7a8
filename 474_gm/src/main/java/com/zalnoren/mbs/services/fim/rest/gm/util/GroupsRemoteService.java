/*
 * Serves the REST resources for groups, their parent and child group relationships and their
 * component memberships, turning each HTTP call into operations on the group admin service, the
 * items accessor and individual Group objects, and mapping failures to error responses with
 * numeric codes. For group and relationship lists, the matching IDs are computed on the first
 * request, cached in the page service under a key built from the session ID and the query, and
 * later requests with the same key slice pages from that cached list, resolving IDs back to items.
 * The servlet request is held in a mutable field set through injectRequestContext, which must
 * happen before any endpoint that reads it. Representation constraints are acquired per request
 * and released in finally blocks.
 */
package com.zalnoren.mbs.services.fim.rest.gm.util;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.groups.Group;
import com.zalnoren.mbs.services.fim.groups.GroupAdmin;
import com.zalnoren.mbs.services.fim.rest.fm.util.ItemsAccessor;
import com.zalnoren.mbs.services.fim.rest.fm.util.ItemsRemoteUtils;
import com.zalnoren.mbs.services.fim.rest.gm.groups.GroupCollectionResource;
import com.zalnoren.mbs.services.fim.rest.gm.groups.GroupResource;
import com.zalnoren.mbs.services.fim.rest.gm.groups.GroupsService;
import com.zalnoren.mbs.services.fim.rest.gm.groups.members.ComponentDescription;
import com.zalnoren.mbs.services.fim.rest.gm.groups.members.GroupMembershipCollectionResource;
import com.zalnoren.mbs.services.fim.rest.gm.groups.members.GroupMembershipResource;
import com.zalnoren.mbs.services.fim.rest.gm.groups.relations.GroupRelationshipCollectionResource;
import com.zalnoren.mbs.services.fim.rest.gm.groups.relations.GroupRelationshipResource;
import com.zalnoren.mbs.services.rest.error.ErrorDescription;
import com.zalnoren.mbs.services.rest.error.ErrorDescriptionUtils;
import com.zalnoren.mbs.services.rest.pagination.CollectionPage;
import com.zalnoren.mbs.services.rest.pagination.CollectionPageAccessor;
import com.zalnoren.mbs.services.rest.pagination.CollectionPageService;
import com.zalnoren.mbs.services.rest.pagination.PaginationUtils;
import com.zalnoren.mbs.services.rest.util.BasicUtils;
import com.zalnoren.mbs.services.rest.util.context.RepresentationConstraints;
import com.zalnoren.mbs.services.rest.util.context.RequestContextUtils;
import com.zalnoren.mbs.services.rest.util.convert.GenericObjectConversionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.PathSegment;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;

/**
 * Implements GroupsService by delegating creation, removal, root and parent lookups to GroupAdmin
 * and lookups by ID or filter to ItemsAccessor, while Group instances add and remove items. Child
 * groups and component members are both stored as items of a group; they are told apart by
 * filtering on item type, Group.class for children and componentsType for members. The request is
 * kept in a single field, so an instance works against one request context at a time.
 */
@SuppressWarnings( {"unchecked", "rawtypes"})
public class GroupsRemoteService implements GroupsService {
    
    // Set only by injectRequestContext; read by all but the three delete endpoints, and by the
    // page builders for query parameters, offsets, limits and the session ID used in cache keys.
    private HttpServletRequest request;
    // Holds cached ID lists per accessor key so successive page requests for the same query reuse
    // one snapshot of the collection.
    private final CollectionPageService pageService;
    private final GroupAdmin groupAdmin;
    private final ItemsAccessor itemsAccessor;
    private final String groupsResourcePath;
    private final String componentsResourcePath;
    // Item class a component must have to count as a group member; used to look up components and
    // to filter a group's items when listing memberships.
    private final Class<?> componentsType;
    
    // Used both as the object class added to list filters and as the class name passed to
    // GroupAdmin.create.
    private final static String GROUP_CLASS_NAME = Group.class.getName();

    // Stores collaborators only; the request is not known yet and must be supplied later through
    // injectRequestContext.
    public GroupsRemoteService(GroupAdmin groupAdmin,
            CollectionPageService pageService,
            ItemsAccessor itemAccessor,
            String groupsResourcePath,
            String componentsResourcePath,
            Class<?> componentsType) {
        this.groupAdmin = groupAdmin;
        this.pageService = pageService;
        this.itemsAccessor = itemAccessor;
        this.groupsResourcePath = groupsResourcePath;
        this.componentsResourcePath = componentsResourcePath;
        this.componentsType = componentsType;
    }

    // Lists groups matching the optional filter, name and tags query parameters, one page at a
    // time. Offset and limit come from the request; the page resource goes into the body and range
    // headers describe which entries were returned.
    @Override
    public Response getGroups() throws WebApplicationException {
        String filter = RequestContextUtils.
                getQueryParameterValueDecoded(request, "filter");
        String name = RequestContextUtils.
                getQueryParameterValueDecoded(request, "name");
        Collection<String> tags = RequestContextUtils.
                getQueryParameterValuesDecoded(request, "tags");
        
        final RepresentationConstraints constraints = GroupsRemoteUtils.
                getRepresentationConstraints(request, "group");
        
        try {
            // Any IllegalArgumentException raised in this block, not only one from parsing offset
            // and limit, ends up as the 400 pagination error below.
            final int offset = RequestContextUtils.getOffset(request);
            final int limit = RequestContextUtils.getLimit(request);
            // The final false selects all matching groups rather than only root groups.
            GroupCollectionResource resource = getGroupCollectionResourcePage(
                    offset, limit, filter, name, tags, constraints, false);
            Response.ResponseBuilder response = Response.ok(resource);
            // Range headers are computed from the entries actually on the page, which can be fewer
            // than limit when cached IDs no longer resolve to groups.
            RequestContextUtils.addResponseRangeHeaders(response, resource.getEntries(), offset);
            return constraints.toHttpHeaders(response).build();
        } catch (IllegalArgumentException e) {
            ErrorDescriptionUtils.throwWebApplicationException(400, 50040, 
                    "Pagination parameters have to be integers.", null,
                    null, -1, e);
        } catch (InvalidSyntaxException ise) {
            // Raised when the combined filter fails OSGi syntax validation in the page builder;
            // the message echoes the raw filter parameter.
            ErrorDescriptionUtils.throwWebApplicationException(400, 50020, 
                    "The LDAP filter passed as query parameter contains invalid syntax : " + filter, null,
                    "filter", -1, ise);
        } finally {
            // Constraints are released on every exit path, including the error paths that throw.
            constraints.release();
        }
        // Needed by the compiler because the errors are raised inside a helper call rather than by
        // a throw statement here.
        return null;
    }
    
    // Same as getGroups except that isRoot is true, so the page builder takes groups from
    // GroupAdmin.getRootGroups instead of the items accessor.
    @Override
    public Response getRootGroups() throws WebApplicationException {
        String filter = RequestContextUtils.
                getQueryParameterValueDecoded(request, "filter");
        String name = RequestContextUtils.
                getQueryParameterValueDecoded(request, "name");
        Collection<String> tags = RequestContextUtils.
                getQueryParameterValuesDecoded(request, "tags");
        
        final RepresentationConstraints constraints = GroupsRemoteUtils.
                getRepresentationConstraints(request, "group");
        
        try {
            final int offset = RequestContextUtils.getOffset(request);
            final int limit = RequestContextUtils.getLimit(request);
            GroupCollectionResource resource = getGroupCollectionResourcePage(
                    offset, limit, filter, name, tags, constraints, true);
            Response.ResponseBuilder response = Response.ok(resource);
            RequestContextUtils.addResponseRangeHeaders(response, resource.getEntries(), offset);
            return constraints.toHttpHeaders(response).build();
        } catch (IllegalArgumentException e) {
            ErrorDescriptionUtils.throwWebApplicationException(400, 50040, 
                    "Pagination parameters have to be integers.", null,
                    null, -1, e);
        } catch (InvalidSyntaxException ise) {
            ErrorDescriptionUtils.throwWebApplicationException(400, 50020, 
                    "The LDAP filter passed as query parameter contains invalid syntax : " + filter, null,
                    "filter", -1, ise);
        } finally {
            constraints.release();
        }
        return null;
    }
    
    // Creates a group from the posted representation and answers 201 with the group's
    // representation as body. The inner createGroupByGroupResource call runs first, validating
    // every referenced parent, child and member before anything is created; initGroupResource then
    // builds the response representation from the posted resource and the new group.
    @Override
    public Response createGroup(GroupResource group) throws WebApplicationException {
        final RepresentationConstraints constraints = GroupsRemoteUtils.
                getRepresentationConstraints(request, "group");
        try {
            final GroupResource groupResource = GroupResourceFactory.initGroupResource(
                    group, groupAdmin, 
                    createGroupByGroupResource(itemsAccessor, groupAdmin, group),
                    groupsResourcePath, componentsResourcePath, constraints);
            // Response.created sets the Location header from the new group's href.
            Response.ResponseBuilder response = Response.created(groupResource.getHref()).entity(groupResource);
            return constraints.toHttpHeaders(response).build();
        } finally {
            constraints.release();
        }
    }

    // Resolves the group by ID before acquiring constraints, then returns its representation
    // shaped by those constraints.
    @Override
    public Response getGroup(String groupID) throws WebApplicationException {
        final Group group = GroupsRemoteUtils.getGroup(itemsAccessor, groupID);
        final RepresentationConstraints constraints = GroupsRemoteUtils.
                getRepresentationConstraints(request, "group");
        
        try {
            return constraints.toHttpHeaders(Response.ok(GroupResourceFactory.
                    getGroupResource(groupAdmin, group, groupsResourcePath,
                    componentsResourcePath, constraints))).build();
        } finally {
            constraints.release();
        }
    }

    // Partially updates a group; only name and tags may change. Fields that can never be updated
    // are rejected first, before any change is made to the group; name and tags are then applied,
    // with their failures gathered and reported together.
    @Override
    public Response updateGroup(String groupID, Map<String, ?> fields)
            throws WebApplicationException {
        final Group group = GroupsRemoteUtils.getGroup(itemsAccessor, groupID);
        final RepresentationConstraints constraints = GroupsRemoteUtils.
                getRepresentationConstraints(request, "group");
        
        try {
            // An absent or empty body has nothing to update and is rejected with 400.
            if (fields == null || fields.isEmpty()) {
                ErrorDescriptionUtils.throwWebApplicationException(400, 50304, 
                        "No group representation is specified for update!" , null,
                        null);
            }

            List<ErrorDescription> errors = new LinkedList();
            
            //if update request contains description or attributes
            checkExcessiveParameters(fields, errors);
            // Rejects description or attributes before touching the group, so such a request
            // changes nothing.
            GroupsRemoteUtils.processCompositeError(errors);              
            // Emptied so the same list can gather the name and tag failures below.
            errors.clear();
            
            //update group name
            if (fields.containsKey("name")) {
                try {
                    // The value may be any object; conversion failures surface as
                    // IllegalArgumentException and are reported as an invalid name.
                    final String name = GenericObjectConversionUtils.
                            convertString(fields.get("name"));
                    group.setName(name);
                } catch (IllegalArgumentException iae) {
                    errors.add(ErrorDescriptionUtils.getErrorDescription(400, 50305, 
                            "The transferred group resource representation contains " +
                            "name which is invalid or not accepted by the underlying service.", 
                            "Set valid group name.",
                            "name"));
                } catch (IllegalStateException ise) {
                    // IllegalStateException from the group is recorded as a server-side 500 entry
                    // for the name field.
                    errors.add(ErrorDescriptionUtils.getErrorDescription(500, 50302, 
                            "Could not update group name.", 
                            "The undelying group is unavailable or in an illegal state.",
                            "name"));
                }
            }
            
            // update group tags
            if (fields.containsKey("tags")) {
                try {
                    // The value must convert to a Set; per the error text, null elements are not
                    // accepted.
                    final Set<String> tags = GenericObjectConversionUtils.
                            convertSet(fields.get("tags"));                
                    group.setTags(tags);
                } catch(IllegalArgumentException iae) {
                    errors.add(ErrorDescriptionUtils.getErrorDescription(400, 50306, 
                            "The transferred group resource representation contains " +
                            "tags which are invalid or not accepted by the underlying service.", 
                            "Items tags must be valid Set instance, containing no null values!",
                            "tags"));
                } catch (IllegalStateException ise) {
                    errors.add(ErrorDescriptionUtils.getErrorDescription(400, 50302, 
                            "Could not update group tags.", 
                            "The undelying group is unavailable or in an illegal state.",
                            "tags"));
                }
            }
            // All name and tag problems are reported together here; the updated representation is
            // built only after this returns.
            GroupsRemoteUtils.processCompositeError(errors);
            return constraints.toHttpHeaders(Response.ok(GroupResourceFactory.
                    getGroupResource(groupAdmin, group, groupsResourcePath, 
                    componentsResourcePath, constraints))).build();
        } finally {
            constraints.release();
        }
    }

    // Deletes a group after confirming it exists through the items accessor, then answers 204.
    // Invalid IDs map to 400 and an unavailable admin service to 503, while any other exception is
    // returned, not thrown, as a 500 response carrying the exception message.
    @Override
    public Response deleteGroup(String groupID) {
        // Result discarded; the call serves only as an existence check before removal.
        GroupsRemoteUtils.getGroup(itemsAccessor, groupID);
        try {
            groupAdmin.remove(groupID);
        } catch (IllegalArgumentException e) {
            ErrorDescriptionUtils.throwWebApplicationException(400, 50303, 
                    "Provided group identifier is not correct", 
                    "Check if the group identifier is correct or if there is existing group with this identifier",
                    null, -1, e);
        } catch (IllegalStateException e) {
            ErrorDescriptionUtils.throwWebApplicationException(503, 50300, 
                    "Group admin service is unregistered or in an illegal state.", null,
                    null, -1, e);
        } catch (Exception e) {
            return ErrorDescriptionUtils.getResponse(500, 50360, 
                e.getMessage(), null, null, -1, e);
        }
        // Reached only when removal succeeded; the body is empty.
        return Response.noContent().build();
    }
    
    // Lists the groups that have this group as a child. No filter query parameter is read, so the
    // page builder gets null and only its built-in children filter is syntax-checked; parents come
    // straight from GroupAdmin.getParentGroups.
    @Override
    public Response getParentGroupRelationships(String groupID) 
            throws WebApplicationException {
        final RepresentationConstraints constraints = GroupsRemoteUtils.
                getRepresentationConstraints(request, "parents");
        
        try {
            final int offset = RequestContextUtils.getOffset(request);
            final int limit = RequestContextUtils.getLimit(request);
            GroupRelationshipCollectionResource resource = getGroupRelationshipCollectionResourcePage(
                    groupID, offset, limit, null, constraints, true);
            Response.ResponseBuilder response = Response.ok(resource);
            RequestContextUtils.addResponseRangeHeaders(response, resource.getEntries(), offset);
            return constraints.toHttpHeaders(response).build();
        }  catch (InvalidSyntaxException ise) {
            ErrorDescriptionUtils.throwWebApplicationException(400, 50020, 
                    "The LDAP filter passed as query parameter contains invalid syntax.", null,
                    "filter", -1, ise);
        } catch (IllegalArgumentException e) {
            ErrorDescriptionUtils.throwWebApplicationException(400, 50040, 
                    "Pagination parameters have to be integers.", null,
                     null, -1, e);
        } finally {
            constraints.release();
        }
        return null;
    }

    // Lists child groups of this group, narrowed by an optional filter query parameter that the
    // page builder combines with the built-in children filter.
    @Override
    public Response getChildGroupRelationships(String groupID) throws WebApplicationException {
        final String filter = RequestContextUtils.
                getQueryParameterValueDecoded(request, "filter");
        final RepresentationConstraints constraints = GroupsRemoteUtils.
                getRepresentationConstraints(request, "children");
        
        try {
            final int offset = RequestContextUtils.getOffset(request);
            final int limit = RequestContextUtils.getLimit(request);
            GroupRelationshipCollectionResource resource = getGroupRelationshipCollectionResourcePage(
                    groupID, offset, limit, filter, constraints, false);
            Response.ResponseBuilder response = Response.ok(resource);
            RequestContextUtils.addResponseRangeHeaders(response, resource.getEntries(), offset);
            return constraints.toHttpHeaders(response).build();
        }  catch (InvalidSyntaxException ise) {
            ErrorDescriptionUtils.throwWebApplicationException(400, 50020, 
                    "The LDAP filter passed as query parameter contains invalid syntax : " + filter, null,
                    "filter", -1, ise);
        } catch (IllegalArgumentException e) {
            ErrorDescriptionUtils.throwWebApplicationException(400, 50040, 
                    "Pagination parameters have to be integers.", null,
                     null, -1, e);
        } finally {
            constraints.release();
        }
        return null;
    }

    // Adds an existing group as a child of another. The parent and the child named in the body
    // must both resolve to groups; the child's ID is then added as an item of the parent and a 201
    // with the relationship's href is returned.
    @Override
    public Response createChildGroupRelationship(String groupID,
            GroupRelationshipResource child) throws WebApplicationException {
        final Group parentGroup = GroupsRemoteUtils.getGroup(itemsAccessor, groupID);
        final RepresentationConstraints constraints = GroupsRemoteUtils.
                getRepresentationConstraints(request, 
                "children");

        // A missing body or missing nested group is rejected before any change to the parent.
        if (child == null) {
            ErrorDescriptionUtils.throwWebApplicationException(400, 50312, 
                    "Group resource representation is illegal or is not specified.", null, null);
        }
        
        final GroupResource childGroupResource = child.getGroup();
        if (childGroupResource == null) {
            ErrorDescriptionUtils.throwWebApplicationException(400, 50312, 
                    "No group resource is specified in the relationship representation.", null, null);
        }

        try {
            final String childGroupId = childGroupResource.getId();
            // Looked up before addItem so an unknown child is caught without modifying the parent;
            // the result also feeds the response representation.
            final Group childGroup = GroupsRemoteUtils.getGroup(itemsAccessor, childGroupId);
            parentGroup.addItem(childGroupId);
            final GroupRelationshipResource resource = GroupRelationshipResourceFactory.
                    initGroupRelationshipResource(child, groupAdmin, groupID, childGroup, 
                    false, groupsResourcePath, componentsResourcePath, constraints);
            Response.ResponseBuilder response = Response.created(resource.getHref()).entity(resource);
            return constraints.toHttpHeaders(response).build();
        } catch (IllegalArgumentException e) {
            // The message attributes this to a duplicate item or a cycle between parents and
            // items; both map to 400.
            ErrorDescriptionUtils.throwWebApplicationException(400, 50303, 
                    "Exception while adding new child member to the group." +
                    "The item is already added to the group or recursive hierarchy is found " +
                    "between the group parents and items.", null,
                    null, -1, e);
        } catch (IllegalStateException e) {
            ErrorDescriptionUtils.throwWebApplicationException(500, 50302, 
                    "The undelying group is unavailable or in an illegal state.", null,
                    null, -1, e);
        } finally {
            constraints.release();
        }
        
        return null;
    }

    // Removes a child group from a parent. Both IDs are resolved first, so an unknown child ID is
    // caught at lookup rather than at removal; removing a group that exists but is not a child is
    // reported as 400.
    @Override
    public Response deleteChildGroupRelationship(String groupID,
            String childID) throws WebApplicationException {
        final Group parentGroup = GroupsRemoteUtils.getGroup(itemsAccessor, groupID);
        // Result discarded; only confirms the child exists.
        GroupsRemoteUtils.getGroup(itemsAccessor, childID);

        try {
            parentGroup.removeItem(childID);
        } catch (IllegalArgumentException e) {
            ErrorDescriptionUtils.throwWebApplicationException(400, 50310, 
                    "There is no child group with identifier " + childID + "added in the group.",
                    null, null, -1, e);
        } catch (IllegalStateException e) {
            ErrorDescriptionUtils.throwWebApplicationException(500, 50302, 
                    "The undelying group is unavailable or in an illegal state.", null, null,
                    -1, e);
            return null;
        }

        return Response.noContent().build();
    }
    
    // Lists component members of a group, narrowed by an optional filter combined with the
    // built-in members filter. Constraints are taken from the request without a representation
    // name, unlike the group and relationship endpoints.
    @Override
    public Response getGroupMembeships(String groupID) 
            throws WebApplicationException {
        final String filter = RequestContextUtils.
                getQueryParameterValueDecoded(request, "filter");
        final RepresentationConstraints constraints = GroupsRemoteUtils.
                getRepresentationConstraints(request);
        
        try {
            final int offset = RequestContextUtils.getOffset(request);
            final int limit = RequestContextUtils.getLimit(request);
            GroupMembershipCollectionResource resource = getGroupMembershipCollectionResourcePage(
                    groupID, offset, limit, filter, constraints);
            Response.ResponseBuilder response = Response.ok(resource);
            RequestContextUtils.addResponseRangeHeaders(response, resource.getEntries(), offset);
            return constraints.toHttpHeaders(response).build();
        }  catch (InvalidSyntaxException ise) {
            ErrorDescriptionUtils.throwWebApplicationException(400, 50020, 
                    "The LDAP filter passed as query parameter contains invalid syntax : " + filter, null,
                    "filter", -1, ise);
        } catch (IllegalArgumentException e) {
            ErrorDescriptionUtils.throwWebApplicationException(400, 50040, 
                    "Pagination parameters have to be integers.", null,
                     null, -1, e);
        } finally {
            constraints.release();
        }
        return null;
    }
    
    // Adds an existing component as a member item of a group and answers 201 with the membership's
    // href. The component must resolve as an instance of componentsType and is looked up before
    // addItem, so an unknown component leaves the group unchanged.
    @Override
    public Response createGroupMembership(String groupID,
            GroupMembershipResource member) 
            throws WebApplicationException {
        final RepresentationConstraints constraints = GroupsRemoteUtils.
                getRepresentationConstraints(request);
        
        final Group group = GroupsRemoteUtils.getGroup(itemsAccessor, groupID);

        if (member == null) {
            ErrorDescriptionUtils.throwWebApplicationException(400, 50322, 
                    "Group resource membership representation is illegal or is not specified.", null, null);
        }
        
        final ComponentDescription componentDescription = member.getComponent();
        if (componentDescription == null) {
            ErrorDescriptionUtils.throwWebApplicationException(400, 50322, 
                    "No component description resource is specified in the group membership representation.", 
                    null, null);
        }

        final String componentID = componentDescription.getId();
        // Cast to FunctionalItem so the membership factory can describe the component in the
        // response.
        final FunctionalItem item = (FunctionalItem)GroupsRemoteUtils.
                getComponent(itemsAccessor, componentID, componentsType);

        try {
            // Membership is recorded by adding the component ID to the group's items, the same
            // store that holds child groups.
            group.addItem(componentID);
            final GroupMembershipResource resource = GroupMembershipResourceFactory.
                    initGroupMembershipResource(member, groupID, item, 
                    groupsResourcePath, componentsResourcePath, constraints);
            Response.ResponseBuilder response = Response.created(resource.getHref()).entity(resource);
            return constraints.toHttpHeaders(response).build();
        } catch (IllegalArgumentException e) {
            ErrorDescriptionUtils.throwWebApplicationException(400, 50324, 
                    "Exception while adding new item member to the group. The item is already added to " +
                    "the group, or recursive hierarchy is found between the group parents and items.",
                    null, null, -1, e);
        } catch (IllegalStateException e) {
            ErrorDescriptionUtils.throwWebApplicationException(500, 50302, 
                    "The undelying group is unavailable or in an illegal state.", 
                    null, null, -1, e);
        } finally {
            constraints.release();
        }
        
        return null;
    }


    // Removes a component from a group's items. The component ID arrives as a list of path
    // segments and validateComponentID reduces it to a single ID string.
    @Override
    public Response deleteGroupMembership(String groupID, 
            List<PathSegment> componentID) 
            throws WebApplicationException {
        final Group group = GroupsRemoteUtils.getGroup(itemsAccessor, groupID);
        final String memberID = GroupsRemoteUtils.validateComponentID(componentID);
        try {
            // Confirms the component exists with the configured type before removal; the result is
            // not used.
            GroupsRemoteUtils.getComponent(itemsAccessor, memberID, componentsType);
            group.removeItem(memberID);
        } catch (IllegalStateException e) {
            ErrorDescriptionUtils.throwWebApplicationException(500, 50302, 
                    "The undelying group is unavailable or in an illegal state.", null,
                     null, -1, e);
            return null;
        } catch (IllegalArgumentException e) {
            // IllegalArgumentException from removeItem, meaning the ID is not among the group's
            // items, maps to 404.
            ErrorDescriptionUtils.throwWebApplicationException(404, 50320, 
                    "Exception while removing item member from the group.", 
                    "Member with identifier " + memberID + " is not member of the group.",
                     null, -1, e);
            return null;
        }
        
        return Response.noContent().build();
    }
    
    // Builds one page of groups, reusing a cached ID list when one exists for this session and
    // query. The cache key is the session ID, a dash and the page path with filter, name and tags
    // appended, so for session S1 it reads S1- followed by that URI; a different filter or session
    // therefore starts a fresh snapshot. On a miss the filter is built and validated, matching
    // groups are fetched, their IDs registered with the page service, and the page is then sliced
    // from that list.
    private GroupCollectionResource getGroupCollectionResourcePage(
            final int offset,
            final int limit,
            final String filter,
            final String name,
            final Collection<String> tags,
            final RepresentationConstraints constraints,
            final boolean isRoot) throws InvalidSyntaxException {
        
        Collection<Group> groups = null;
        Collection<String> groupIDs = null;
        Collection<Group> groupsPage = null;
        GroupCollectionResource resource = null;
        // The URI carries the query parameters so it serves both as part of the cache key and as
        // the base for pagination links.
        final UriBuilder uri = UriBuilder.fromPath(ItemsRemoteUtils.createPagePath(request));
        
        if (filter != null) {
            uri.queryParam("filter", filter);
        }
        if (name != null) {
            uri.queryParam("name", name);
        }
        if (tags != null) {
            // Tags are flattened into a single parameter value so the key reflects the whole tag
            // set.
            uri.queryParam("tags", 
                    BasicUtils.constructSimpleConstraintsString(tags));
        }
        final String accessorID = request.getSession().getId() + "-" + 
                uri.build().toASCIIString();
        
        CollectionPageAccessor<String> pageAccessor = pageService.
                getCollectionPageAccessor(accessorID, String.class);
        
        if (pageAccessor == null) {
            // Combines the raw filter, name and tags with the group object class into one filter
            // string, which is then checked with FrameworkUtil.createFilter before any lookup.
            final String formattedFilter = BasicUtils.constructFilter(
                    filter, name, tags, new String [] {GROUP_CLASS_NAME});
            // throws InvalidSyntaxException if formatted filter is invalid
            FrameworkUtil.createFilter(formattedFilter);    
            // Root listing asks GroupAdmin with the combined filter only; the full listing asks
            // the items accessor, which also receives name and tags separately.
            groups = isRoot ? 
                    groupAdmin.getRootGroups(formattedFilter) :
                        itemsAccessor.getItems(formattedFilter, name, tags, Group.class);
            
            //empty collection when collection contains no entries
            if (groups == null || groups.isEmpty()) {
                // An empty result accepts only offset 0; any other offset is a 400. No page
                // accessor is registered in either case, so the next request queries again.
                if (offset != 0) {
                    ErrorDescriptionUtils.throwWebApplicationException(400, 50040, 
                            "Non zero offset cannot be applied to an empty collection resource.",
                            "Set offset to zero or simply remove the pagination constraints from the request.", 
                            null, -1, null);
                    return null;
                } else {
                    return GroupResourceFactory.getGroupCollectionResource(groupAdmin, groupsPage, isRoot,
                        groupsResourcePath, componentsResourcePath, constraints);
                }                         
            }

            groupIDs = getGroupIDs(groups);
            // Registers the ID snapshot under the session so later pages of the same query skip
            // the lookup; the total passed below comes from this snapshot, not from a fresh count.
            pageAccessor = pageService.addCollectionPageAccessor(groupIDs, 
                    request.getSession().getId(), accessorID);
        }
        // Cached IDs are resolved back to groups here; IDs that no longer resolve to a Group are
        // dropped.
        groupsPage = getGroupsPage(pageAccessor, offset, limit);

        resource = GroupResourceFactory.getGroupCollectionResource(groupAdmin, groupsPage, isRoot,
                groupsResourcePath, componentsResourcePath, constraints);
        // Constraints are written into the URI so pagination links built from it keep the same
        // representation settings.
        constraints.toQueryParameters(uri);
        // For example, with offset 20, limit 10 and a 35-ID snapshot, the resource receives 20, 10
        // and 35 from which to fill its pagination fields.
        PaginationUtils.initPaginationCollectionFields(resource, uri, offset, limit, 
                pageAccessor.getCollection().size());
        return resource;
    }

    // Builds one page of parent or child relationships of a group with the same cache-then-slice
    // scheme as the group page builder, keyed by session and page path plus the optional filter.
    // The group is resolved first, before any cache lookup.
    private GroupRelationshipCollectionResource
        getGroupRelationshipCollectionResourcePage(
            final String groupID,
            final int offset,
            final int limit,
            final String filter,
            final RepresentationConstraints constraints,
            final boolean isParent) 
            throws InvalidSyntaxException {
        
        Collection<Group> groups = null;
        Collection<String> groupIDs = null;
        Collection<Group> groupsPage = null;
        GroupRelationshipCollectionResource resource = null;
        final UriBuilder uri = UriBuilder.fromPath(ItemsRemoteUtils.createPagePath(request));
        final Group group = GroupsRemoteUtils.getGroup(itemsAccessor, groupID);
        
        if (filter != null) {
            uri.queryParam("filter", filter);
        }
        
        final String accessorID = request.getSession().getId() + "-" + 
                uri.build().toASCIIString();
        
        CollectionPageAccessor<String> pageAccessor = pageService.
                getCollectionPageAccessor(accessorID, String.class);

        if (pageAccessor == null) {
            // For example, filter (name=x) becomes (&(name=x) followed by CHILDREN_FILTER and a
            // closing parenthesis, so user criteria are ANDed with the built-in children filter.
            final String formattedFilter = filter == null ? 
                    GroupRelationshipResourceFactory.CHILDREN_FILTER :
                    "(&" + filter + GroupRelationshipResourceFactory.CHILDREN_FILTER + ')';
            // throws InvalidSyntaxException if formatted filter is invalid
            FrameworkUtil.createFilter(formattedFilter);
            // Parents come from GroupAdmin and ignore the built filter; children are the group's
            // items of type Group that match it.
            groups = isParent ? groupAdmin.getParentGroups(groupID) :
                    (Collection<Group>)group.filterItemsByType(Group.class, formattedFilter);
            
            //empty relationship collection when collection contains no entries
            if (groups == null || groups.isEmpty()) {
                // Same empty-result rule as the group page builder: offset must be 0 and nothing
                // is cached.
                if (offset != 0) {
                    ErrorDescriptionUtils.throwWebApplicationException(400, 50040, 
                            "Non zero offset cannot be applied to an empty collection resource.",
                            "Set offset to zero or simply remove the pagination constraints from the request.", 
                            null, -1, null);
                    return null;
                } else {
                    return GroupRelationshipResourceFactory.getGroupRelatioshipCollectionResource(groupAdmin, groupID, groups, isParent,
                            groupsResourcePath, componentsResourcePath, constraints);
                }
            }

            groupIDs = getGroupIDs(groups);
            pageAccessor = pageService.addCollectionPageAccessor(groupIDs, 
                    request.getSession().getId(), accessorID);
        }
        // Relationship pages are resolved through getGroupsPage, so entries that no longer resolve
        // to groups are skipped.
        groupsPage = getGroupsPage(pageAccessor, offset, limit);

        resource = GroupRelationshipResourceFactory.getGroupRelatioshipCollectionResource(groupAdmin, groupID, groupsPage,
                isParent, groupsResourcePath, componentsResourcePath, constraints);
        
        constraints.toQueryParameters(uri);
        PaginationUtils.initPaginationCollectionFields(resource, uri, offset, limit, 
            pageAccessor.getCollection().size());
        return resource;
    }
    
    // Builds one page of component members of a group. Members are found by filtering the group's
    // items by componentsType with the combined members filter, their IDs are registered with the
    // page service under the session-and-query key, and the requested page is sliced from that
    // list.
    private GroupMembershipCollectionResource
    getGroupMembershipCollectionResourcePage(
            final String groupID,
            final int offset,
            final int limit,
            final String filter,
            final RepresentationConstraints constraints) 
            throws InvalidSyntaxException {
    
    Collection<FunctionalItem> members = null;
    Collection<String> memberIDs = null;
    Collection<FunctionalItem> membersPage = null;
    GroupMembershipCollectionResource resource = null;
    final UriBuilder uri = UriBuilder.fromPath(ItemsRemoteUtils.createPagePath(request));
    final Group group = GroupsRemoteUtils.getGroup(itemsAccessor, groupID);
    
    if (filter != null) {
        uri.queryParam("filter", filter);
    }
    
    final String accessorID = request.getSession().getId() + "-" + 
            uri.build().toASCIIString();
    
    CollectionPageAccessor<String> pageAccessor = pageService.
            getCollectionPageAccessor(accessorID, String.class);

        // For example, filter (x=1) becomes (&(x=1) followed by MEMBERS_FILTER and a closing
        // parenthesis; with no filter MEMBERS_FILTER is used alone.
        final String formattedFilter = filter == null ? 
                GroupMembershipResourceFactory.MEMBERS_FILTER :
                "(&" + filter + GroupMembershipResourceFactory.MEMBERS_FILTER + ')';
        // throws InvalidSyntaxException if formatted filter is invalid
        FrameworkUtil.createFilter(formattedFilter);
        members = (Collection) group.filterItemsByType(componentsType, formattedFilter);
        
        //empty membership collection when collection contains no entries
        if (members == null || members.isEmpty()) {
            // Empty member lists accept only offset 0; any other offset raises a 400.
            if (offset != 0) {
                ErrorDescriptionUtils.throwWebApplicationException(400, 50040, 
                        "Non zero offset cannot be applied to an empty collection resource.",
                        "Set offset to zero or simply remove the pagination constraints from the request.", 
                        null, -1, null);
                return null;
            } else {
                return GroupMembershipResourceFactory.getGroupMembershipCollectionResource(membersPage, groupID,
                        groupsResourcePath, componentsResourcePath, constraints);
            }
        }

        memberIDs = getMemberIDs(members);
        pageAccessor = pageService.addCollectionPageAccessor(memberIDs, 
                request.getSession().getId(), accessorID);

    // Member IDs are resolved through getMembersPage, which keeps any item that still resolves,
    // whatever its type.
    membersPage = getMembersPage(pageAccessor, offset, limit);

    resource = GroupMembershipResourceFactory.getGroupMembershipCollectionResource(membersPage, groupID,
            groupsResourcePath, componentsResourcePath, constraints);
    
    constraints.toQueryParameters(uri);
    PaginationUtils.initPaginationCollectionFields(resource, uri, offset, limit, 
        pageAccessor.getCollection().size());
    return resource;
}
    
    // Asks ItemsRemoteUtils for the page of cached IDs at the given offset and limit, then
    // resolves each ID through the items accessor, keeping only items that are Group instances, so
    // a page can hold fewer than limit entries.
    @SuppressWarnings("unchecked")
    private Collection<Group> getGroupsPage(
            final CollectionPageAccessor<String> pageAccessor,
            final int offset,
            final int limit) {
        Collection groupsPage = new ArrayList();
        final CollectionPage<String> page = ItemsRemoteUtils.
                getCollectionPage(pageAccessor, offset, limit, String.class);
        
        for (String groupID : page) {
            final Group group = (itemsAccessor.
                    getItem(groupID) instanceof Group) ? 
                    (Group)itemsAccessor.getItem(groupID) : null;            
            if (group != null) {
                groupsPage.add(group);
            }
        }
        return groupsPage;
    }
    
    // Like getGroupsPage but keeps every non-null item without a type check, so members are known
    // only as FunctionalItem.
    @SuppressWarnings("unchecked")
    private Collection<FunctionalItem> getMembersPage(
            final CollectionPageAccessor<String> pageAccessor,
            final int offset,
            final int limit) {
        Collection membersPage = new ArrayList();
        final CollectionPage<String> page = ItemsRemoteUtils.
                getCollectionPage(pageAccessor, offset, limit, String.class);
        
        for (String memberID : page) {
            FunctionalItem member = itemsAccessor.getItem(memberID);
            if (member != null) {
                membersPage.add(member);
            }
        }
        return membersPage;
    }
    
    // Maps groups to their UIDs in iteration order; these IDs are what the page service caches.
    private static Collection<String> getGroupIDs(Collection<Group> groups) {
        final Collection<String> groupIDs = new ArrayList<String>(groups.size());
        for (Group group : groups) {
            groupIDs.add(group.getUID());
        }
        return groupIDs;
    }
    
    // Member counterpart of getGroupIDs, collecting item UIDs for the page service.
    private static Collection<String> getMemberIDs(Collection<FunctionalItem> members) {
        final Collection<String> memberIDs = new ArrayList<String>(members.size());
        for (FunctionalItem item : members) {
            memberIDs.add(item.getUID());
        }
        return memberIDs;
    }

    // Description and attributes cannot change through an update, so their presence adds one 400
    // entry each under code 50330 without stopping, letting both be reported together.
    private static void checkExcessiveParameters(Map<String, ?> fields, List<ErrorDescription> errors) {
        if (fields.containsKey("description")) {
            errors.add(ErrorDescriptionUtils.getErrorDescription(400, 50330, 
                    "Group resource representation contains description which cannot be updated", 
                    null, "description"));
        }
        if (fields.containsKey("attributes")) {
            errors.add(ErrorDescriptionUtils.getErrorDescription(400, 50330, 
                    "Group resource representation contains atributes which cannot be updated", 
                    null, "attributes"));
        }
    }

    // Validates the posted representation and creates the group through GroupAdmin. Parents,
    // members, children and attributes are each checked into a shared error list that is reported
    // in one processCompositeError call before GroupAdmin.create is reached. Members and children
    // are merged into one items set because a group stores both as items.
    private Group createGroupByGroupResource(ItemsAccessor itemsAccessor, GroupAdmin groupAdmin, 
            GroupResource groupResource) {
        Group group = null;
        if (groupResource == null) {
            ErrorDescriptionUtils.throwWebApplicationException(400, 50304, 
                    "No group resource is specified in the request.", null, null);
        }

        List<ErrorDescription> errors = new LinkedList<ErrorDescription>();
        Set<String> groupResourceParents = getParrents(itemsAccessor, groupResource, errors);
        Set<String> groupResourceMembers = getMembers(itemsAccessor, groupResource, errors);
        Set<String> groupResourceChildren = getChildren(itemsAccessor, groupResource, errors);
        Map<String, String> groupResourceAttributes = getAttributes(groupResource, errors);
        GroupsRemoteUtils.processCompositeError(errors);

        Set<String> groupResourceItems = getGroupItems(groupResourceMembers, groupResourceChildren);
        Map<String, Object> groupProperties = getGroupCreationProperties(groupResource, groupResourceAttributes, 
                groupResourceParents, groupResourceItems);

        try {
            // The group class name selects what GroupAdmin creates; the properties carry name,
            // tags, attributes, parents and items.
            group = groupAdmin.create(GROUP_CLASS_NAME, groupProperties);            
        } catch (IllegalStateException e) {
            ErrorDescriptionUtils.throwWebApplicationException(503, 50300, 
                    "Group admin service is unregistered or in an illegal state.", null, null, -1, e);
        } catch (IllegalArgumentException e) {
            ErrorDescriptionUtils.throwWebApplicationException(400, 50304, 
                    "Error while creating new group.", null, null, -1, e);
        } catch (Exception e) {
            ErrorDescriptionUtils.throwWebApplicationException(500, 50360, 
                e.getMessage(), null, null, -1, e);
        }           

        return group;
    }

    // Packs the five creation properties into a map sized with load factor 1 so all five fit
    // without resizing. Tags are passed as the resource gives them; the other values come from the
    // validated sets and map.
    private static Map<String, Object> getGroupCreationProperties(
            GroupResource groupResource, Map<String, String> groupResourceAttributes, 
            Set<String> groupResourceParents, Set<String> groupResourceItems) {
        HashMap<String, Object> groupProperties = new HashMap<String, Object>(5, 1f);
        groupProperties.put("name",  groupResource.getName());
        groupProperties.put("tags", groupResource.getTags());
        groupProperties.put("attributes", groupResourceAttributes);
        groupProperties.put("parents",  groupResourceParents);
        groupProperties.put("items",  groupResourceItems);
        return groupProperties;
    }

    // For example, members {a, b} and children {b, g} give items {a, b, g}, since duplicates
    // collapse in the set. When both are empty a shared immutable empty set is returned instead of
    // a new one.
    private static Set<String> getGroupItems(Set<String> groupResourceMembers, Set<String> groupResourceChildren) {
        if (groupResourceMembers.isEmpty() && groupResourceChildren.isEmpty()) {
            return Collections.EMPTY_SET;
        } else {
            Set<String> groupResourceItems = new HashSet<String>(
                    groupResourceChildren.size() + groupResourceMembers.size());
            groupResourceItems.addAll(groupResourceMembers);
            groupResourceItems.addAll(groupResourceChildren);
            return groupResourceItems;
        }
    }

    // Collects IDs of child groups listed in the resource. Entries without a group record a 400
    // error, and IDs that do not resolve to groups record the error carried by the lookup's
    // exception; valid IDs are still collected so every problem surfaces in one pass.
    private static Set<String> getChildren(ItemsAccessor itemsAccessor, GroupResource groupResource, 
            List<ErrorDescription> errors) {
        Collection<GroupRelationshipResource> children = 
            groupResource.getChildren() != null ? groupResource.getChildren().getEntries() : null;
        if (children == null || children.isEmpty()) {
            return Collections.EMPTY_SET;
        } else {
            Set<String> childrenSet = new HashSet<String>(children.size(), 1f);
            for (GroupRelationshipResource groupRelationshipResource : children) {
                if (groupRelationshipResource.getGroup() == null) {
                    errors.add(ErrorDescriptionUtils.getErrorDescription(400, 
                            50312, 
                            "Group is not present", null, null));
                } else {
                    String childID = groupRelationshipResource.getGroup().getId();
                    try {
                        GroupsRemoteUtils.getGroup(itemsAccessor, childID);
                        childrenSet.add(childID);
                    } catch (WebApplicationException e) {
                        // The exception's response entity is taken as an ErrorDescription and
                        // merged into the composite error instead of aborting the loop.
                        errors.add((ErrorDescription)e.getResponse().getEntity());
                    } 
                }
            }

            return childrenSet;
        }
    }
    
    // Collects component IDs from the resource's memberships, checking each against
    // componentsType; missing components or failed lookups add errors instead of stopping. Not
    // static because it reads componentsType.
    private Set<String> getMembers(ItemsAccessor itemsAccessor, GroupResource groupResource, 
            List<ErrorDescription> errors) {
        Collection<GroupMembershipResource> members = 
            groupResource.getMembers() != null ? 
                    groupResource.getMembers().getEntries() : null;
        if (members == null || members.isEmpty()) {
            return Collections.EMPTY_SET;
        } else {
            Set<String> items = new HashSet<String>(members.size(), 1f);
            for (GroupMembershipResource groupMembershipResource : members) {
                if (groupMembershipResource.getComponent() == null) {
                    errors.add(ErrorDescriptionUtils.getErrorDescription(400, 
                            50322, 
                            "Membership component is not specified", null, null));
                } else {
                    String componentID = groupMembershipResource.getComponent().getId();
                    try {
                        GroupsRemoteUtils.getComponent(itemsAccessor, componentID, componentsType);
                        items.add(componentID);
                    } catch (WebApplicationException e) {
                        errors.add((ErrorDescription)e.getResponse().getEntity());
                    } 
                }
            }
            return items;
        }
    }

    // Copies attributes into a string map, converting each value with convertString. Entries with
    // a null key or value add a 400 error and are left out; a null attribute map yields an
    // immutable empty map.
    private static Map<String, String> getAttributes(GroupResource groupResource,
            List<ErrorDescription> errors) {
        Map<String, String> attributes;
        if (groupResource.getAttributes() == null) {
            return Collections.EMPTY_MAP;
        } else {
            Set<Map.Entry<String, Object>> entries = groupResource.getAttributes().entrySet();
            attributes = new HashMap<String, String>(entries.size(), 1f);
            for (Map.Entry<String, ?> entry : entries) {
                if (entry.getKey() == null || entry.getValue() == null) {
                    errors.add(ErrorDescriptionUtils.getErrorDescription(400, 50308, 
                            "Group attributes key or value is not present", null, null));   
                } else {
                    attributes.put(entry.getKey(), GenericObjectConversionUtils.convertString(entry.getValue()));
                }
            }
            return attributes;
        }
    }
    
    // Collects parent group IDs from the resource, treating a missing relationship collection or
    // empty entries as no parents. Each entry must name a group that resolves; failures are added
    // to the shared error list.
    private static Set<String> getParrents(ItemsAccessor itemsAccessor, GroupResource groupResource, 
            List<ErrorDescription> errors) {
        if (groupResource.getParents() == null ||
                groupResource.getParents().getEntries() == null ||
                groupResource.getParents().getEntries().isEmpty()) {
            return Collections.EMPTY_SET;
        } else {
            Collection<GroupRelationshipResource> parents = groupResource.getParents().getEntries();
            Set<String> parrentsSet = new HashSet<String>(parents.size(), 1f);
            for (GroupRelationshipResource groupRelationshipResource : parents) {
                if (groupRelationshipResource.getGroup() == null) {
                    errors.add(ErrorDescriptionUtils.getErrorDescription(400, 
                            50312, 
                            "Group is not present", null, null));
                } else {
                    String groupID = groupRelationshipResource.getGroup().getId();
                    try {
                        GroupsRemoteUtils.getGroup(itemsAccessor, groupID);
                        parrentsSet.add(groupID);
                    } catch (WebApplicationException e) {
                        errors.add((ErrorDescription)e.getResponse().getEntity());
                    } 
                }
            }

            return parrentsSet;
        }
    }
    
    // Must be called before any endpoint that reads the request; the value replaces any earlier
    // request and is kept until the next call.
    public void injectRequestContext(HttpServletRequest request) {
        this.request = request;        
    }
}
