package com.zalnoren.mbs.services.da.items.maintenance;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;

/**
 * Brings a device back to its factory settings.
 */
@Item
@Name("Factory Reset")
@Version("1.0.0")
@Description("Brings a device back to its factory settings.")
public interface FactoryReset extends FunctionalItem {

	/**
	 * Resets the device to its factory settings.
	 *
	 * @throws IOException if the device cannot be reset
	 */
	@Operation
	@Description("Resets the device to its factory settings.")
	void reset() throws IOException;
}
