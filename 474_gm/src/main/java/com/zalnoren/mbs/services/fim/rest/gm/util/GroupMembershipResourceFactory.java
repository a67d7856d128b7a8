/*
 * Turns the functional items of a group into membership resources and membership collections, with
 * URIs under <groups path>/<groupID>/members. The collection builder loops over the items and
 * hands each one to the single-resource builder, which fills href and component as the
 * representation constraints allow. Component descriptions point into a separate components URI
 * space. MEMBERS_FILTER is used by the group factory to pick the non-group items of a group.
 */
package com.zalnoren.mbs.services.fim.rest.gm.util;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.groups.Group;
import com.zalnoren.mbs.services.fim.rest.gm.groups.members.ComponentDescription;
import com.zalnoren.mbs.services.fim.rest.gm.groups.members.GroupMembershipCollectionResource;
import com.zalnoren.mbs.services.fim.rest.gm.groups.members.GroupMembershipResource;
import com.zalnoren.mbs.services.rest.util.context.RepresentationConstraints;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.ws.rs.core.UriBuilder;

import org.osgi.framework.Constants;

public final class GroupMembershipResourceFactory {

	private GroupMembershipResourceFactory() {
	}
	
	/**
	 * LDAP-style filter matching items whose objectClass is not the Group interface name, so
	 * nested groups are not reported as members.
	 */
	public static final String	MEMBERS_FILTER = "(!(" + Constants.OBJECTCLASS + '=' + Group.class.getName() + "))";

	public static GroupMembershipResource getGroupMembershipResource(String groupID, FunctionalItem component, String groupsResourcePath, String componentsResourcePath, RepresentationConstraints constraints) {
		GroupMembershipResource resource = new GroupMembershipResource();
		initGroupMembershipResource(resource, groupID, component, groupsResourcePath, componentsResourcePath, constraints);
		return resource;
	}
	
	/**
	 * Overwrites both fields of the given resource; an excluded field is set to null so nothing
	 * stale survives on a reused resource. The component's UID is read first, so a null component
	 * fails here.
	 */
	public static GroupMembershipResource initGroupMembershipResource(GroupMembershipResource resource, String groupID, FunctionalItem component, String groupsResourcePath, String componentsResourcePath, RepresentationConstraints constraints) {
		String componentID = component.getUID();
		if (constraints.include("href")) {
			resource.setHref(getGroupMembershipResourceURI(groupID, componentID, groupsResourcePath));
		} else {
			resource.setHref(null);
		}
		if (constraints.include("component")) {
			resource.setComponent(getComponentDescription(componentID, componentsResourcePath));
		} else {
			resource.setComponent(null);
		}
		return resource;
	}
	
	/**
	 * Gateway id is always null; the href appends the component ID as one path segment, e.g. base
	 * /c with ID x1 gives /c/x1.
	 */
	public static ComponentDescription getComponentDescription(String componentID, String componentsBasePath) {
		ComponentDescription componentDescription = new ComponentDescription();
		componentDescription.setGatewayId(null);
		componentDescription.setId(componentID);
		componentDescription.setHref(UriBuilder.fromPath(componentsBasePath).segment(componentID).build());
		return componentDescription;
	}
	
	/**
	 * The collection href is always set, but entries stays null, not an empty list, when
	 * components is null or empty. Every entry gets the same constraints, so field selection is
	 * uniform across members.
	 */
	public static GroupMembershipCollectionResource getGroupMembershipCollectionResource(Collection<FunctionalItem> components, String groupID, String groupsResourcePath, String componentsResourcePath, RepresentationConstraints constraints) {
		GroupMembershipCollectionResource membersResource = new GroupMembershipCollectionResource();
		membersResource.setHref(getGroupMembershipCollectionResourceURI(groupID, groupsResourcePath));
		if (components != null && !components.isEmpty()) {
			Collection<GroupMembershipResource> entries = new ArrayList<GroupMembershipResource>(components.size());
			for (Iterator<FunctionalItem> iterator = components.iterator(); iterator.hasNext();) {
				FunctionalItem component = iterator.next();
				entries.add(getGroupMembershipResource(groupID, component, groupsResourcePath, componentsResourcePath, constraints));
			}
			membersResource.setEntries(entries);
		}
		return membersResource;
	}
	
	/**
	 * Href-only form, used when members are included but not expanded.
	 */
	public static GroupMembershipCollectionResource getGroupMembershipCollectionResourceLink(String groupID, String groupsResourcePath) {
		GroupMembershipCollectionResource resource = new GroupMembershipCollectionResource();
		resource.setHref(getGroupMembershipCollectionResourceURI(groupID, groupsResourcePath));
		return resource;
	}
	
	/**
	 * E.g. groups path /g, group A and component c1 give /g/A/members/c1.
	 */
	public static URI getGroupMembershipResourceURI(String groupID, String componentID, String groupsResourcePath) {
		return UriBuilder.fromPath(groupsResourcePath).segment(groupID).segment("members").segment(componentID).build();
	}
	
	public static URI getGroupMembershipCollectionResourceURI(String groupID, String groupsResourcePath) {
		return UriBuilder.fromPath(groupsResourcePath).segment(groupID).segment("members").build();
	}
	
}
