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
 * Provides support for the Z-Wave Meter Command Class, version 2 and higher.
 */
@Item
@Name("Z-Wave Meter")
@Version("1.0.1")
@Description("Provides support for the Z-Wave Meter Command Class, version 2 and higher.")
@ProviderType
public interface MeterReset extends FunctionalItem {

	/**
	 * Resets all accumulated values of the meter.
	 *
	 * @throws IOException The operation failed due to Z-Wave network problems.
	 */
	@Operation
	@Description("Resets all accumulated values for the devices.")
	void reset() throws IOException;

}
