package com.zalnoren.mbs.services.zigbee.da.items;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Numeric;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The ZigBee identifier functional item.
 */
@Item
@Name("Identifier")
@Description("Provides functionalities to identify the physical device.")
@Version("1.0.0")
@ProviderType
public interface Identifier extends FunctionalItem {

	/**
	 * The remainingTime property name.
	 */
	@Property(access = "R")
	@Numeric(min = "0", max = "65535")
	@Description("Remaining time.")
	String PROPERTY_REMAINING_TIME = "remainingTime";

	/**
	 * The identify operation name.
	 */
	String OPERATION_IDENTIFY = "identify";

	/**
	 * Identifies the physical device.
	 *
	 * @param seconds
	 *            the length in seconds for the device identify operation
	 * @throws IOException
	 *             if the operation cannot be performed
	 */
	@Operation
	@Description("Identify the physical device.")
	void identify(
			@Description("The length in seconds for the device identify operation.")
			int seconds) throws IOException;

	/**
	 * Gets the remaining time.
	 *
	 * @return the remaining time
	 * @throws IOException
	 *             if the operation cannot be performed
	 */
	int getRemainingTime() throws IOException;
}
