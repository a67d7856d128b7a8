/*
 * Builds the REST representation of groups and group collections from Group objects, reading
 * attributes, nested groups, member items and, through GroupAdmin, parent groups as the
 * representation constraints allow. Each group build fills identity fields, then attributes, then
 * children, members and parents. Expanded children and parents call into
 * GroupRelationshipResourceFactory, which builds the related groups back here, so the two classes
 * recurse together. A list of visited group IDs, started empty by each public method, is threaded
 * through that recursion so a group reached through relationships is expanded at most once per
 * call; members do not recurse and do not use it.
 */
package com.zalnoren.mbs.services.fim.rest.gm.util;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.groups.Group;
import com.zalnoren.mbs.services.fim.groups.GroupAdmin;
import com.zalnoren.mbs.services.fim.rest.gm.groups.GroupCollectionResource;
import com.zalnoren.mbs.services.fim.rest.gm.groups.GroupResource;
import com.zalnoren.mbs.services.rest.util.context.RepresentationConstraints;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import javax.ws.rs.core.UriBuilder;

public final class GroupResourceFactory {

	private GroupResourceFactory() {
	}
	
	/**
	 * Fresh visited list per call.
	 */
	public static GroupResource getGroupResource(GroupAdmin groupAdmin, Group group, String groupsResourcePath, String componentsResourcePath, RepresentationConstraints constraints) {
		return getGroupResource0(groupAdmin, group, new LinkedList<String>(), groupsResourcePath, componentsResourcePath, constraints);
	}
	
	
	/**
	 * Package-private so relationship expansion can pass in its shared visited list.
	 */
	static GroupResource getGroupResource0(GroupAdmin groupAdmin, Group group, Collection<String> cachedRelationships, String groupsResourcePath, String componentsResourcePath, RepresentationConstraints constraints) {
		GroupResource resource = new GroupResource();
		initGroupResource0(resource, groupAdmin, group, cachedRelationships, groupsResourcePath, componentsResourcePath, constraints);
		return resource;
	}
	
	/**
	 * Fills a caller-supplied resource, overwriting each field this factory manages.
	 */
	public static GroupResource initGroupResource(GroupResource resource, GroupAdmin groupAdmin, Group group, String groupsResourcePath, String componentsResourcePath, RepresentationConstraints constraints) {
		return initGroupResource0(resource, groupAdmin, group, new LinkedList<String>(), groupsResourcePath, componentsResourcePath, constraints);
	}

	/**
	 * Children are built before parents on the same visited list, so a group expanded under
	 * children is already visited and shows only as a link under parents.
	 */
	static GroupResource initGroupResource0(GroupResource resource, GroupAdmin groupAdmin, Group group, Collection<String> cachedRelationships, String groupsResourcePath, String componentsResourcePath, RepresentationConstraints constraints) {
		// Identity fields are filled by the shared helper, given this group's own URI and the same
		// constraints.
		GroupsRemoteUtils.initIdentifiableResourceFields(resource, getGroupResourceURI(group.getUID(), groupsResourcePath), group, constraints);
		if (constraints.include("attributes")) {
			Map<String, ?> groupAttributes = group.getAttributes();
			// An empty attribute map is reported as null, so the element is left out rather than
			// sent empty.
			if (!groupAttributes.isEmpty()) {
				// Sized to the source with load factor 1.0 so the copy never resizes; as a new
				// map, later changes to the group's map do not show in the resource.
				Map<String, Object> attributes = new HashMap<String, Object>(groupAttributes.size(), 1.0f);
				attributes.putAll(groupAttributes);
				resource.setAttributes(attributes);
			} else {
				resource.setAttributes(null);
			}
		} else {
			resource.setAttributes(null);
		}
		initChildrenField(resource, groupAdmin, group, cachedRelationships, groupsResourcePath, componentsResourcePath, constraints);
		initMembersField(resource, group, groupsResourcePath, componentsResourcePath, constraints);
		initParentsField(resource, groupAdmin, group.getUID(), cachedRelationships, groupsResourcePath, componentsResourcePath, constraints);
		return resource;
	}

	public static GroupCollectionResource getGroupCollectionResource(GroupAdmin groupAdmin, Collection<Group> groups, boolean isRoot, String groupsResourcePath, String componentsResourcePath, RepresentationConstraints constraints) {
		return getGroupCollectionResource0(groupAdmin, groups, isRoot, new LinkedList<String>(), groupsResourcePath, componentsResourcePath, constraints);
	}
	
	/**
	 * Href is <path>/root when isRoot is set, otherwise the plain groups path. Entries is set only
	 * when groups is non-empty, leaving it null otherwise. All groups share one visited list, so a
	 * group expanded as a relation of an earlier entry is a link under later ones.
	 */
	private static GroupCollectionResource getGroupCollectionResource0(GroupAdmin groupAdmin, Collection<Group> groups, boolean isRoot, Collection<String> cachedRelationships, String groupsResourcePath, String componentsResourcePath, RepresentationConstraints constraints) {
		GroupCollectionResource groupCollectionResource = new GroupCollectionResource();
		if (isRoot) {
			groupCollectionResource.setHref(getGroupCollectionResourceRootURI(groupsResourcePath));
		} else {
			groupCollectionResource.setHref(getGroupCollectionResourceURI(groupsResourcePath));
		}
		Collection<GroupResource> entries = new LinkedList<GroupResource>();
		if (groups != null && !groups.isEmpty()) {
			for (Iterator<Group> iterator = groups.iterator(); iterator.hasNext();) {
				Group gr = iterator.next();
				entries.add(getGroupResource0(groupAdmin, gr, cachedRelationships, groupsResourcePath, componentsResourcePath, constraints));
			}
			groupCollectionResource.setEntries(entries);
		}
		return groupCollectionResource;
	}
	
	/**
	 * Children are the group's Group items matching CHILDREN_FILTER; with none the field is null
	 * rather than an empty link. Expansion passes isParent false and the constraints nested under
	 * children.
	 */
	private static void initChildrenField(GroupResource resource, GroupAdmin groupAdmin, Group group, Collection<String> cachedRelationships, String groupsResourcePath, String componentsResourcePath, RepresentationConstraints constraints) {
		if (constraints.include("children")) {
			Collection<Group> childrenGroups = group.filterItemsByType(Group.class, GroupRelationshipResourceFactory.CHILDREN_FILTER);
			if (childrenGroups != null && !childrenGroups.isEmpty()) {
				if (constraints.expand("children")) {
					resource.setChildren(GroupRelationshipResourceFactory.getGroupRelatioshipCollectionResource0(groupAdmin, group.getUID(), childrenGroups, false, cachedRelationships, groupsResourcePath, componentsResourcePath, constraints.findConstraintsByField("children")));
				} else {
					resource.setChildren(GroupRelationshipResourceFactory.getGroupRelationshipCollectionResourceLink(group.getUID(), false, groupsResourcePath));
				}
			} else {
				resource.setChildren(null);
			}
		} else {
			resource.setChildren(null);
		}
	}
	
	/**
	 * Members are the non-group functional items chosen by MEMBERS_FILTER; they are never expanded
	 * recursively, so no visited list is passed.
	 */
	private static void initMembersField(GroupResource resource, Group group, String groupsResourcePath, String componentsResourcePath, RepresentationConstraints constraints) {
		if (constraints.include("members")) {
			Collection<FunctionalItem> members = group.filterItemsByType(FunctionalItem.class, GroupMembershipResourceFactory.MEMBERS_FILTER);
			if (members != null && !members.isEmpty()) {
				if (constraints.expand("members")) {
					resource.setMembers(GroupMembershipResourceFactory.getGroupMembershipCollectionResource(members, group.getUID(), groupsResourcePath, componentsResourcePath, constraints.getNestedConstraints("members")));
				} else {
					resource.setMembers(GroupMembershipResourceFactory.getGroupMembershipCollectionResourceLink(group.getUID(), groupsResourcePath));
				}
			} else {
				resource.setMembers(null);
			}
		} else {
			resource.setMembers(null);
		}
	}
	
	/**
	 * Parents come from GroupAdmin by ID, not from the group itself, so this lookup is the one
	 * step here that can throw SecurityException.
	 */
	private static void initParentsField(GroupResource resource, GroupAdmin groupAdmin, String groupID, Collection<String> cachedRelationships, String groupsResourcePath, String componentsResourcePath, RepresentationConstraints constraints) {
		if (constraints.include("parents")) {
			Collection<Group> parents = null;
			try {
				parents = groupAdmin.getParentGroups(groupID);
			} catch (SecurityException e) {
				// parents are left out when access is denied
			}
			// A denied lookup and an empty result end alike, with the field set to null.
			if (parents != null && !parents.isEmpty()) {
				if (constraints.expand("parents")) {
					resource.setParents(GroupRelationshipResourceFactory.getGroupRelatioshipCollectionResource0(groupAdmin, groupID, parents, true, cachedRelationships, groupsResourcePath, componentsResourcePath, constraints.findConstraintsByField("parents")));
				} else {
					resource.setParents(GroupRelationshipResourceFactory.getGroupRelationshipCollectionResourceLink(groupID, true, groupsResourcePath));
				}
			} else {
				resource.setParents(null);
			}
		} else {
			resource.setParents(null);
		}
	}
	
	/**
	 * Minimal group carrying only href and id, used for unexpanded relationships and for groups
	 * already visited.
	 */
	public static GroupResource getGroupResourceLink(String groupID, String groupsResourcePath) {
		GroupResource resource = new GroupResource();
		resource.setHref(getGroupResourceURI(groupID, groupsResourcePath));
		resource.setId(groupID);
		return resource;
	}
	
	/**
	 * E.g. /g gives /g/root.
	 */
	public static URI getGroupCollectionResourceRootURI(String groupsResourcePath) {
		return UriBuilder.fromPath(groupsResourcePath).segment("root").build();
	}
	
	/**
	 * E.g. /g and group A give /g/A.
	 */
	public static URI getGroupResourceURI(String groupID, String groupsResourcePath) {
		return UriBuilder.fromPath(groupsResourcePath).segment(groupID).build();
	}
	
	public static URI getGroupCollectionResourceURI(String groupsResourcePath) {
		return UriBuilder.fromPath(groupsResourcePath).build();
	}
	
}
