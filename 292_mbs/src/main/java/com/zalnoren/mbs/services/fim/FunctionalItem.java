package com.zalnoren.mbs.services.fim;

import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * Represents an entity, such as a physical device, a service, a device driver
 * or any object that has one or more specific functions or behaviors. Functional
 * items have properties- values that describe the entity, that can be read or
 * changed.
 * 
 * @see FunctionalItemFactory
 */
@ConsumerType
public interface FunctionalItem {

	/**
	 * Functional Item UID property key.
	 */
	public static final String UID = "uid";
	
	/**
	 * Functional Item name.
	 */
	public static final String NAME = "name";
	
	/**
	 * Functional Item tags.
	 */
	public static final String TAGS = "tags";
	
	/**
	 * Functional Item object class.
	 */
	public static final String OBJECT_CLASS = "objectClass";

	/**
	 * Returns the functional item's unique identifier.
	 * 
	 * @return The Functional Item UID.
	 */
	public String getUID();

	/**
	 * Returns the functional item's name.
	 * 
	 * @return The Functional Item name.
	 */
	public String getName();
	
	/**
	 * Sets the functional item's name.
	 * 
	 * @param name The Functional Item name.
	 */
	public void setName(String name);

	/**
	 * Returns the functional item's tags.
	 * 
	 * @return The Functional Item tags.
	 */
	public Set<String> getTags();
	
	/**
	 * Sets the functional item's tags.
	 * 
	 * @param tags A set of the Functional Item tags.
	 */
	public void setTags(Set<String> tags);

	/**
	 * Returns a list of qualified interface names of the functional item.
	 * 
	 * @return The Functional Item object class.
	 */
	public List<String> getObjectClass();

	/**
	 * Returns the functional item's properties.
	 * 
	 * @return All properties which describe a specific Functional Item object.
	 */
	public Map<String, ?> getAttributes();

	/**
	 * Returns metadata for the functional item's properties, operations,
	 * initial properties (creation properties) and events.
	 * 
	 * @return Metadata for the extended interface.
	 */
	public ItemMetadata getItemMetadata();

}
