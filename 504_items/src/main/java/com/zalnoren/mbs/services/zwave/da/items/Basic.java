package com.zalnoren.mbs.services.zwave.da.items;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Provides support for the Z-Wave Basic Command Class.
 */
@Item
@Name("Z-Wave Basic")
@Version("1.0.1")
@Description("Provides support for the Z-Wave Basic Command Class.")
@ProviderType
public interface Basic extends FunctionalItem {

	/**
	 * Returns the basic value of the device.
	 * The Basic value is sent back in a Basic Report command.
	 * The location of the recipient end point is found using the association for group one.
	 *
	 * @throws IOException The operation failed due to Z-Wave network problems.
	 */
	@Operation
	@Description("Executes a Basic Get command on the device.")
	int basicGet() throws IOException;

	/**
	 * Sets the basic value of the node according to the supported by the node functionality.
	 * Issues Basic Set command according to the Z-Wave Application Command Class Specification
	 * Version 2.
	 *
	 * @param value The basic value of the node to set.
	 * @throws IOException The operation failed due to Z-Wave network problems.
	 */
	@Operation
	@Description("Executes a Basic Set command on the device.")
	void basicSet(@Description("The basic value to be set on the device.") int value) throws IOException;

}
