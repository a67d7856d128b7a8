package com.zalnoren.mbs.services.zwave.da.items;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Version;
import com.zalnoren.mbs.services.zwave.da.items.data.BasicV2Value;

import java.io.IOException;

/**
 * Provides support for the Z-Wave Basic Command Class Version 2.
 *
 * @see Basic
 */
@Item
@Name("Z-Wave Basic Version 2")
@Version("1.0.0")
@Description("Provides support for the Z-Wave Basic Command Class Version 2.")
public interface BasicV2 extends FunctionalItem {

	/**
	 * Edited version of the method for obtaining the basic value of a node.
	 *
	 * @return The BasicValue of a node.
	 * @throws IOException The operation failed due to Z-Wave network problems.
	 */
	@Operation
	@Description("Executes a Basic Get command on the device.")
	BasicV2Value basicGet() throws IOException;

	/**
	 * Edited setter for the basic value of the node.
	 *
	 * @param value The basic value of the node - an integer for versions below 2, or a byte for the Version 2.
	 * @throws IOException The operation failed due to Z-Wave network problems.
	 * @see Basic#basicSet(int)
	 */
	@Operation
	@Description("Executes a Basic Set command on the device.")
	void basicSet(int value) throws IOException;

}
