package com.zalnoren.mbs.services.zwave.da.items;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;
import java.util.Set;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Provides support for the Z-Wave Association Command Class, Version 1.
 */
@Item
@Name("Z-Wave Association Version 1")
@Version("1.0.1")
@Description("Provides support for the Z-Wave Association Command Class, Version 1.")
@ProviderType
public interface Association extends FunctionalItem {

	/**
	 * Defines the supported groupings number property
	 */
	@Property(access = "R")
	@Description("The number of association groupings that the device supports.")
	String PROPERTY_SUPPORTED_GROUPINGS_NUMBER = "supportedGroupingsNumber";

	/**
	 * Creates a new association between a supported group identifier and the specified node.
	 *
	 * @param group    The association group identifier.
	 * @param nodeId   The node identifier to associate.
	 * @throws IOException The operation failed due to Z-Wave network problems.
	 */
	@Operation
	@Description("Creates association between two devices.")
	void create(@Description("The group to use for the association.") int group,
		@Description("The target device node id.") int nodeId) throws IOException;

	/**
	 * Removes the specified node from the association group.
	 *
	 * @param group    The association group identifier.
	 * @param nodeId   The node identifier to remove from the group identifier specified.
	 * @throws IOException The operation failed due to Z-Wave network problems.
	 */
	@Operation
	@Description("Removes the listed node ids from the specified group's endpoints.")
	void remove(@Description("The group identifier.") int group, @Description("The target device node id to remove from the association group.") int nodeId) throws IOException;

	/**
	 * Gets the node identifiers which are associated with the specified group.
	 *
	 * @param group    The group identifier.
	 * @return The nodes identifiers set associated with the specified group.
	 * @throws IOException The operation failed due to Z-Wave network problems.
	 */
	@Operation
	@Description("Retrieves the current destinations of the given association group specified by the provided identifier.")
	Set<Integer> get(@Description("The group identifier.") int group) throws IOException;

	/**
	 * Gets a maximum number of nodes that could grouped to a specific group.
	 *
	 * @param group    The group identifier.
	 * @return Max nodes supported for the provided group.
	 * @throws IOException The operation failed due to Z-Wave network problems.
	 */
	@Operation
	@Description("Retrieves the maximum number of supported endpoints for the specified by the id association group.")
	int getMaxSupportedNodesNumber(@Description("The group identifier.") int group) throws IOException;

	/**
	 * Gets the number of supported association groups.
	 *
	 * @return The number of supported association groups.
	 * @throws IOException The operation failed due to Z-Wave network problems.
	 */
	int getSupportedGroupingsNumber() throws IOException;

}
