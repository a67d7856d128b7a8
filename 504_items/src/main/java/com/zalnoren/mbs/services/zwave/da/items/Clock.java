package com.zalnoren.mbs.services.zwave.da.items;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;
import com.zalnoren.mbs.services.zwave.da.items.data.ClockTime;

import java.io.IOException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Provides support for the Z-Wave Clock Command Class.
 */
@Item
@Name("Z-Wave Clock")
@Version("1.0.1")
@Description("Provides support for the Z-Wave Clock Command Class.")
@ProviderType
public interface Clock extends FunctionalItem {

	/**
	 * Property to set/get the clock time from the device.
	 *
	 * @see ClockTime
	 */
	@Property(access = "RWE")
	@Description("Represents the clock time.")
	String PROPERTY_TIME = "time";

	/**
	 * Sets the current time and weekday on the device's clock.
	 *
	 * @param time The time and day of the week.
	 * @throws IOException The operation failed due to Z-Wave network problems.
	 */
	void setTime(ClockTime time) throws IOException;

	/**
	 * Returns the current time from the device's clock.
	 *
	 * @return The time and weekday which the device's clock is currently set to.
	 * @throws IOException The operation failed due to Z-Wave network problems.
	 */
	ClockTime getTime() throws IOException;

}
