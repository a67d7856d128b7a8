package com.zalnoren.mbs.services.fim.groups;

import com.zalnoren.mbs.services.fim.FunctionalItemFactory;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.OperationEventProperty;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.Set;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Exposes operations for groups administration and creation.
 * 
 */
@Item
@Name("Group Admin")
@Description("Enables groups management and utility methods related to the items grouping.")
@Version("1.0.0")
@ProviderType
public interface GroupAdmin extends FunctionalItemFactory<Group> {

	/**
	 * The UID of this service. The value is "&lt;b&gt;fim:group:admin&lt;&#47;b&gt;".
	 */
	final String GROUP_ADMIN_UID = "fim:group:admin";

	/**
	 * Event property holding the created or removed 
	 * {@link com.zalnoren.mbs.services.fim.FunctionalItem}.
	 */
	@OperationEventProperty({"create", "remove"})
	final String ITEM = "item";

	/**
	 * Creates new group based on the given descriptor. 
	 * The group will contain the items specified in the descriptor 
	 * and will itself be a member of 
	 * each group specified in the descriptor.
	 * 
	 * @param groupDescriptor The group descriptor.
	 * @return The new group 
	 */
	public Group createGroup(GroupDescriptor groupDescriptor);

	/**
	 * Returns the groups that contain a given functional item.
	 * 
	 * @param uid The UID of the functional item.
	 * 
	 * @return All the groups that contain the item.
	 */
	@Operation
	@Description("Returns the groups that contain a given functional item.")
	Set<Group> getParentGroups(@Description("Functional item UID.") String uid);

	/**
	 * Gets a set containing the root groups filtered by the item filter <tt>filter</tt>. 
	 * 
	 * @param filter LDAP filter defined by attributes uid, objectClass, name, tags or any group custom attribute.
	 * @return Group items set.
	 * 
	 */
	@Operation
	@Description("Returns the root groups matching to the filter.")
	Set<Group> getRootGroups(@Description("LDAP filter defined by attributes uid, objectClass, name, tags or any group custom attribute.") String filter);
}
