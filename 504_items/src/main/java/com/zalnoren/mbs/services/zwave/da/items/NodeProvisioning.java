package com.zalnoren.mbs.services.zwave.da.items;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Version;
import com.zalnoren.mbs.services.zwave.da.items.data.provisioning.NodeEntry;

import java.io.IOException;
import java.util.Collection;

/**
 * Provides support for the Z-Wave Node Provisioning Command Class.
 *
 * @see NodeEntry
 */
@Item
@Name("Z-Wave Node Provisioning")
@Version("1.0.0")
@Description("Provides support for the Z-Wave Node Provisioning Command Class.")
public interface NodeProvisioning extends FunctionalItem {

	/**
	 * Saves a new or updates a provisioning entry.
	 * An entry is saved in the list only if the DSK contained in the list has a value.
	 *
	 * @param entry The node entry containing the data to be saved in the list.
	 * @throws IOException The operation failed due to Z-Wave network problems.
	 */
	@Operation
	@Description("Creates a new or updates an existing provisioning entry in the provisioning list of the Z-Wave controller.")
	void setProvisioningEntry(
		@Description("The provisioning entry data.") NodeEntry entry) throws IOException;

	/**
	 * Removes an entry from the provisioning list invalidating the DSK key specified.
	 *
	 * @param dsk The Public Key of the node that should be removed from the list.
	 * @throws IOException The operation failed due to Z-Wave network problems.
	 */
	@Operation
	@Description("Deletes a provisioning entry from the provisioning list by the DSK.")
	void deleteProvisioningEntry(@Description("The device DSK in 5-digit integer array format.") int[] dsk) throws IOException;

	/**
	 * Gets a provisioning list entry corresponding to the DSK specified.
	 *
	 * @param dsk The Public Key of the requested entry.
	 * @return A node entry if one is found using the DSK identifier or null for no results.
	 * @throws IOException The operation failed due to Z-Wave network problems.
	 */
	@Operation
	@Description("Gets a provisioning entry from the provisioning list by the DSK.")
	NodeEntry getProvisioningEntry(@Description("The device DSK.") int[] dsk) throws IOException;

	/**
	 * Returns the list nodes added to the Z-Wave provisioning list that are not yet
	 * joined to the corresponding controller.
	 *
	 * @return A collection of NodeEntry objects containing the data of each entry in the provisioning list.
	 *  The collection contains elements for the entries with Public Key set.
	 * @throws IOException The operation failed due to Z-Wave network problems.
	 */
	@Operation
	@Description("Gets the full node provisioning list.")
	Collection<? extends NodeEntry> getProvisioningEntries() throws IOException;

}
