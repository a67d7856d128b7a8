/*
 * Builds parent and child relationship resources of a group, with URIs under <groups
 * path>/<groupID>/parents or /children as chosen by isParent. Public entry points start an empty
 * list of visited group IDs and pass it to the 0-suffixed variants, which share it through a
 * recursion with GroupResourceFactory: expanding a relationship builds the related group in full,
 * and that group may expand its own parents and children. A group ID already in the list is
 * rendered only as a link, which stops cycles in the group graph and repeated expansion of one
 * group.
 */
package com.zalnoren.mbs.services.fim.rest.gm.util;

import com.zalnoren.mbs.services.fim.groups.Group;
import com.zalnoren.mbs.services.fim.groups.GroupAdmin;
import com.zalnoren.mbs.services.fim.rest.gm.groups.relations.GroupRelationshipCollectionResource;
import com.zalnoren.mbs.services.fim.rest.gm.groups.relations.GroupRelationshipResource;
import com.zalnoren.mbs.services.fim.rest.gm.groups.relations.GroupRelationshipResourceFields;
import com.zalnoren.mbs.services.rest.util.context.RepresentationConstraints;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import javax.ws.rs.core.UriBuilder;

import org.osgi.framework.Constants;

public final class GroupRelationshipResourceFactory {

	private GroupRelationshipResourceFactory() {
	}
	
	/**
	 * LDAP-style filter matching only items whose objectClass is the Group interface name, so only
	 * nested groups count as children.
	 */
	public static final String	CHILDREN_FILTER	= "("  + Constants.OBJECTCLASS + '=' + Group.class.getName() + ')';
	
	/**
	 * Starts an empty visited list for this collection tree.
	 */
	public static GroupRelationshipCollectionResource getGroupRelatioshipCollectionResource(GroupAdmin groupAdmin, String groupID, Collection<Group> groups, boolean isParent, String groupsResourcePath, String componentsResourcePath, RepresentationConstraints constraints) {
		return getGroupRelatioshipCollectionResource0(groupAdmin, groupID, groups, isParent, new LinkedList<String>(), groupsResourcePath, componentsResourcePath, constraints);
	}
	
	/**
	 * Package-private so GroupResourceFactory can pass its visited list through. The href is set
	 * even with no groups, while entries stays null for a null or empty collection. All entries
	 * share one visited list, so a group expanded under an earlier entry appears only as a link
	 * under later ones.
	 */
	static GroupRelationshipCollectionResource getGroupRelatioshipCollectionResource0(GroupAdmin groupAdmin, String groupID, Collection<Group> groups, boolean isParent, Collection<String> cachedRelationships, String groupsResourcePath, String componentsResourcePath, RepresentationConstraints constraints) {
		GroupRelationshipCollectionResource groupParentsResource = new GroupRelationshipCollectionResource();
		groupParentsResource.setHref(getGroupRelationshipCollectionResourceURI(groupID, isParent, groupsResourcePath));
		if (groups != null && !groups.isEmpty()) {
			Collection<GroupRelationshipResource> entries = new ArrayList<GroupRelationshipResource>(groups.size());
			for (Iterator<Group> iterator = groups.iterator(); iterator.hasNext();) {
				Group group = iterator.next();
				entries.add(getGroupRelationshipResource0(groupAdmin, groupID, group, isParent, cachedRelationships, groupsResourcePath, componentsResourcePath, constraints));
			}
			groupParentsResource.setEntries(entries);
		}
		return groupParentsResource;
	}
	
	/**
	 * Single-relationship counterpart of the collection entry point, also with a fresh visited
	 * list.
	 */
	public static GroupRelationshipResource getGroupRelationshipResource(GroupAdmin groupAdmin, String groupID, Group relatedGroup, boolean isParent, String groupsResourcePath, String componentsResourcePath, RepresentationConstraints constraints) {
		return getGroupRelationshipResource0(groupAdmin, groupID, relatedGroup, isParent, new LinkedList<String>(), groupsResourcePath, componentsResourcePath, constraints);
	}
	
	private static GroupRelationshipResource getGroupRelationshipResource0(GroupAdmin groupAdmin, String groupID, Group relatedGroup, boolean isParent, Collection<String> cachedRelationships, String groupsResourcePath, String componentsResourcePath, RepresentationConstraints constraints) {
		GroupRelationshipResource groupRelationship = new GroupRelationshipResource();
		initGroupRelationshipResource0(groupRelationship, groupAdmin, groupID, relatedGroup, isParent, cachedRelationships, groupsResourcePath, componentsResourcePath, constraints);
		return groupRelationship;
	}

	/**
	 * Fills a caller-supplied resource, starting a fresh visited list.
	 */
	public static GroupRelationshipResource initGroupRelationshipResource(GroupRelationshipResource resource, GroupAdmin groupAdmin, String groupID, Group relatedGroup, boolean isParent, String groupsResourcePath, String componentsResourcePath, RepresentationConstraints constraints) {
		return initGroupRelationshipResource0(resource, groupAdmin, groupID, relatedGroup, isParent, new LinkedList<String>(), groupsResourcePath, componentsResourcePath, constraints);
	}

	private static GroupRelationshipResource initGroupRelationshipResource0(GroupRelationshipResource resource, GroupAdmin groupAdmin, String groupID, Group relatedGroup, boolean isParent, Collection<String> cachedRelationships, String groupsResourcePath, String componentsResourcePath, RepresentationConstraints constraints) {
		// A group already on the resource takes precedence over relatedGroup for the ID used in
		// the href and the visited list; relatedGroup must then be non-null only when the resource
		// holds no group, though expansion still reads relatedGroup.
		String relationshipGroupID = resource.getGroup() == null ? relatedGroup.getUID() : resource.getGroup().getId();
		if (constraints.include("href")) {
			resource.setHref(getGroupRelationshipResourceURI(groupID, relationshipGroupID, isParent, groupsResourcePath));
		} else {
			resource.setHref(null);
		}
		if (constraints.include(GroupRelationshipResourceFields.GROUP)) {
			// An included group ends up in one of three ways: not expanded gives a link, expanded
			// but already visited gives a link, and expanded but unvisited is recorded and then
			// built in full.
			if (constraints.expand(GroupRelationshipResourceFields.GROUP)) {
				if (isGroupCached(cachedRelationships, relationshipGroupID)) {
					resource.setGroup(GroupResourceFactory.getGroupResourceLink(relationshipGroupID, groupsResourcePath));
				} else {
					// Recorded before the recursive build so that a cycle back to this group, e.g.
					// A parent of B and B parent of A, ends in a link instead of unbounded
					// recursion.
					cacheGroup(cachedRelationships, relationshipGroupID);
					// An existing group object is refilled in place, otherwise a new one is made;
					// the nested constraints for the group field decide what the related group
					// shows.
					resource.setGroup(resource.getGroup() != null ? GroupResourceFactory.initGroupResource0(resource.getGroup(), groupAdmin, relatedGroup, cachedRelationships, groupsResourcePath, componentsResourcePath, constraints.findConstraintsByField(GroupRelationshipResourceFields.GROUP)) : GroupResourceFactory.getGroupResource0(groupAdmin, relatedGroup, cachedRelationships, groupsResourcePath, componentsResourcePath, constraints.findConstraintsByField(GroupRelationshipResourceFields.GROUP)));
				}
			} else {
				resource.setGroup(GroupResourceFactory.getGroupResourceLink(relationshipGroupID, groupsResourcePath));
			}
		} else {
			// Null clears any group left on a reused resource.
			resource.setGroup(null);
		}
		return resource;
	}
	
	/**
	 * Href-only collection, used when children or parents are included but not expanded.
	 */
	public static GroupRelationshipCollectionResource getGroupRelationshipCollectionResourceLink(String groupID, boolean isParent, String groupsResourcePath) {
		GroupRelationshipCollectionResource resource = new GroupRelationshipCollectionResource();
		resource.setHref(getGroupRelationshipCollectionResourceURI(groupID, isParent, groupsResourcePath));
		return resource;
	}
	
	/**
	 * E.g. path /g, group A, related B: isParent true gives /g/A/parents/B, false gives
	 * /g/A/children/B.
	 */
	public static URI getGroupRelationshipResourceURI(String groupID, String relatedGroupID, boolean isParent, String groupsResourcePath) {
		return UriBuilder.fromPath(groupsResourcePath).segment(groupID).segment(isParent ? "parents" : "children").segment(relatedGroupID).build();
	}
	
	public static URI getGroupRelationshipCollectionResourceURI(String groupID, boolean isParent, String groupsResourcePath) {
		return UriBuilder.fromPath(groupsResourcePath).segment(groupID).segment(isParent ? "parents" : "children").build();
	}
	
	/**
	 * With a null list nothing counts as visited, so expansion is never cut short.
	 */
	private static boolean isGroupCached(Collection<String> cachedRelationships, String relatedGroupID) {
		return cachedRelationships != null && cachedRelationships.contains(relatedGroupID);
	}

	/**
	 * Ignores a null list, matching isGroupCached.
	 */
	private static void cacheGroup(Collection<String> cachedRelationships, String relatedGroupID) {
		if (cachedRelationships != null) {
			cachedRelationships.add(relatedGroupID);
		}
	}
	
}
