package com.zalnoren.mbs.services.fim.groups;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.OperationEvent;
import com.zalnoren.mbs.services.fim.annotations.OperationEventProperty;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.List;
import java.util.Set;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The group is a functional item that organizes a set of functional items in 
 * a list or tree structure.
 */
@Item
@Name("Group")
@Description("Groups a set of functional items.")
@Version("1.1.0")
@ProviderType
public interface Group extends FunctionalItem {
	
	/**
	 * Contains the UIDs of the items that are part of the group.
	 */
	@Property
	@Description("The items added to the group.")
	final String ITEMS = "items";

	/** 
	 * Name of the property listing the parent groups of the group.
	 */
	final String PARENTS = "parents";
	/**
	 * Name of the group attributes property.
	 */
	final String ATTRIBUTES = "attributes";
	/**
	 * Indicates a group capable to propagate set/invoke calls to its items.
	 */
	final String ATTRIBUTE_MULTICAST = "multicast";

	/**
	 * Name of the add item operation.
	 */
	final String ADD_ITEM = "addItem";
	/**
	 * Name of the remove item operation.
	 */
	final String REMOVE_ITEM = "removeItem";

	/**
	 * Event property holding the item added to or removed from the group.
	 */
	@OperationEventProperty({"addItem", "removeItem"})
	final String ITEM = "item";
	/**
	 * Event property holding the object classes of the added or removed item.
	 */
	@OperationEventProperty(value = {"addItem", "removeItem"}, type = {List.class, String.class})
	final String ITEM_OBJECTCLASS = "item.objectClass";
	
	/**
	 * Gets a set containing the group items.
	 * 
	 * @return Group items set
	 */
	public Set<FunctionalItem> getItems();

	/**
	 * Gets a set containing
	 *  the group items filtered by the item filter <tt>filter</tt>.
	 * 
	 * @param filter LDAP filter expression.
	 *
	 * @return Group items set
	 */
	@Operation
	@Description("Returns the group items matching to the filter.")
	public Set<FunctionalItem> filterItems(@Description("Items LDAP filter "
				+ "defined by attributes uid, objectClass, name, tags or any "
				+ "item custom"
				+ " attribute.") String filter);
	
	/**
	 * Gets a set containing
	 *  the group items filtered by the item filter <tt>filter</tt>.
	 * 
	 * @param type objectClass filter for the items
	 * @param filter LDAP filter expression.
	 *
	 * @return Group items set
	 */
	public <T> Set<T> filterItemsByType(Class<T> type, String filter);
	
	/**
	 * Adds as item in this group existing {@link 
	 * com.zalnoren.mbs.services.fim.FunctionalItem} with certain UID.
	 * 
	 * @param uid The UID of the item to be added.
	 */
	@Operation
	@OperationEvent
	@Description("Adds existing item to the group.")
	public void addItem(@Description("UID of the item to be added to the group.") String uid);

	/**
	 * Removes the {@link  com.zalnoren.mbs.services.fim.FunctionalItem} 
	 * identified by the given UID from this group.
	 * 
	 * @param uid The UID of the item which is asked to be removed.
	 */
	@Operation
	@OperationEvent
	@Description("Removes an item from the group.")
	public void removeItem(@Description("UID of the item to be removed from the group.") String uid);
	
	/**
	 * Returns this group viewed through the given functional item interface; the bound keeps the
	 * result a FunctionalItem subtype.
	 */
	public <T extends FunctionalItem> T adapt(Class<T> clazz);
	
	/**
	 * Applies one property value to every group item of the named class; the value arrives as a
	 * JSON string and must be parsed per item.
	 */
	@Operation
	@Description("Sets the property value to all group items with the provided class.")
	void set(@Description("Item class.") String clazz,
			@Description("Property name.") String name,
			@Description("JSON string representation of the property value.") String value);

	/**
	 * Invokes the named operation on every group item of the named class; each argument is a
	 * separate JSON string, so an empty varargs means a call with no arguments.
	 */
	@Operation
	@Description("Invokes the operation over all group items with the provided class.")
	void invoke(@Description("Item class.") String clazz,
			@Description("Operation name.") String operation,
			@Description("JSON string representations of the operation arguments.") String... arguments);
}
