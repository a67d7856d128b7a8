package com.zalnoren.mbs.services.fim.groups;

import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.util.TypeUtil;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * The group descriptor is used to describe a 
 * {@link com.zalnoren.mbs.services.fim.groups.Group} during its creation. 
 * @see GroupAdmin#createGroup(GroupDescriptor)
 * 
 */
public final class GroupDescriptor {
	
	/**
	 * Fields left unset stay null; the no-argument constructor sets nothing, so every getter may
	 * return null until its fluent setter is called.
	 */
	private String name;
	private Set<String> tags;
	private Set<String> parents;
	private Set<String> items;
	private Map<String, String> attributes;
	
	/**
	 * Creates a new group descriptor that can be used to define a group.
	 * The methods provide a fluent interface for each field for convenient 
	 * chaining it with the constructor.
	 * E.g. <br/>
	 * GroupDescriptor descriptor = new GroupDescriptor()<br/>
	 * .name(“mygroup”)<br/>
	 * .tags(“tag1”,”tag2”)<br/>
	 * .items(item);<br/>
	 */
	public GroupDescriptor() {
	}
	
	/**
	 * Creates a new group descriptor that can be used with 
	 * {@link com.zalnoren.mbs.services.fim.groups.GroupAdmin#createGroup(GroupDescriptor) } 
	 * for creation of a {@link Group}. 
	 * 
	 * @param name Group name.
	 * @param tags Group tags.
	 * @param parents The UIDs of the groups in which the newly created group 
	 * is to be added as an item (subgroup).
	 * @param items The UIDs of functional items that will be added to the newly
	 * created group.
	 * @param attributes Custom attributes set to the created group.
	 */
	public GroupDescriptor(String name, String[] tags, String[] parents, 
			String[] items, Map<String, String> attributes) {
		// Unlike the fluent setters, this constructor does not reject null elements in the arrays.
		this.name = name;
		this.tags = TypeUtil.arrayToUnmodifiableSet(tags);
		this.parents = TypeUtil.arrayToUnmodifiableSet(parents);
		this.items = TypeUtil.arrayToUnmodifiableSet(items);
		// A null map leaves attributes null instead of an empty map, so callers of getAttributes
		// must handle null.
		if (attributes != null) {
			// The wrapper is a view, so later changes to the caller's map still show through.
			this.attributes = Collections.unmodifiableMap(attributes);
		}
	}

	/**
	 * Returns the name for the group.
	 * 
	 * @return the name to be set to the group
	 */
	 @Description("Name to be set to the group.")
	public String getName() {
		return name;
	}

	/**
	 * Fluent setter with no validation; null is accepted and replaces any earlier name.
	 */
	public GroupDescriptor name(String name) {
		this.name = name;
		return this;
	}

	/**
	 * Returns the tags set to the group.
	 * 
	 * @return the tags set to the group
	 */
	@Description("Tags to be set to the group.")
	public Set<String> getTags() {
		return tags;
	}

	/**
	 * Sets the given tags to the group.
	 * 
	 * @param tags Tags to set
	 * @return This descriptor
	 */
	public GroupDescriptor tags(String... tags) {
		// Null elements are rejected before the set is built, so a failed call leaves the previous
		// tags unchanged.
		if (TypeUtil.contains(tags, null)) {
			throw new IllegalArgumentException("Tags null elements not " + 
					"allowed on group creation");
		}
		this.tags = TypeUtil.arrayToUnmodifiableSet(tags);
		return this;
	}

	/**
	 * Returns the UIDs of functional items that shall be added to the newly 
	 * created group. 
	 * 
	 * @return The UIDs of functional items added to the newly created group
	 */
	@Description("UIDs of functional items that shall be added to the newly "
			+ "created group.")
	public Set<String> getItems() {
		return items;
	}
	
	/**
	 * Sets the the given functional items uid-s to the group.
	 * 
	 * @param items UIDs to be added as items of the group
	 * @return This descriptor
	 */
	public GroupDescriptor items(String... items) {
		// Rejected before assignment, so the descriptor keeps its earlier items if this throws.
		if (TypeUtil.contains(items, null)) {
			throw new IllegalArgumentException("Items null elements not allowed "
					+ "on group creation");
		}
		this.items = TypeUtil.arrayToUnmodifiableSet(items);
		return this;
	}
	
	/**
	 * Returns the UIDs of the groups in which the newly created group 
	 * shall be added as an item (subgroup).
	 * 
	 * @return The UIDs of the groups in which the newly created group has to be
	 * added as an item.
	 */
	@Description("The UIDs of the groups in which the newly created group "
			+ "shall be added as an item (subgroup).")
	public Set<String> getParents() {
		return parents;
	}
	
	/**
	 * Sets the the given parent UID-s to the group.
	 * 
	 * @param parents List with the parents UID-s
	 * @return This descriptor
	 */
	public GroupDescriptor parents(String... parents) {
		// Rejected before assignment, so the descriptor keeps its earlier parents if this throws.
		if (TypeUtil.contains(parents, null)) {
			throw new IllegalArgumentException("Parents null elements not " + 
					"allowed on group creation");
		}
		this.parents = TypeUtil.arrayToUnmodifiableSet(parents);
		return this;
	}
	
	/**
	 * Retrieves the attributes set to the group as custom properties.
	 * 
	 * @return The custom attributes set to the created group.
	 */
	@Description("Attributes to be set to the group.")
	public Map<String, String> getAttributes() {
		return attributes;
	}

	/**
	 * Sets the the given custom properties as attributes to the group.
	 * A null map leaves the current attributes unchanged.
	 * 
	 * @param attributes Custom properties to be added as attributes to the group.
	 * @return This descriptor
	 */
	public GroupDescriptor attributes(Map<String, String> attributes) {
		// Null is ignored rather than clearing, so attributes once set cannot be reset to null
		// through this method.
		if (attributes != null) {
			this.attributes = Collections.unmodifiableMap(attributes);
		}
		return this;
	}
}
