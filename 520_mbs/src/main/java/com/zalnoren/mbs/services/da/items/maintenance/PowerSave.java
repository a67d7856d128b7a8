package com.zalnoren.mbs.services.da.items.maintenance;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;

/**
 * Power saving of a sleepy (battery) device: how often it wakes up, in milliseconds, and an
 * operation that sends it back to sleep.
 */
@Item
@Name("Power Save")
@Version("1.0.0")
@Description("Controls how often a sleepy device wakes up.")
public interface PowerSave extends FunctionalItem {

	/** The wake up interval in milliseconds. */
	@Property(access = "RW")
	@Description("The wake up interval in milliseconds.")
	String PROPERTY_WAKE_UP_INTERVAL = "wakeUpInterval";

	/**
	 * @return the wake up interval in milliseconds
	 * @throws IOException if the device cannot be asked
	 */
	long getWakeUpInterval() throws IOException;

	/**
	 * Sets the wake up interval.
	 *
	 * @param interval the interval in milliseconds
	 * @throws IOException if the device cannot be reached
	 */
	void setWakeUpInterval(long interval) throws IOException;

	/**
	 * Sends the awake device back to sleep.
	 *
	 * @throws IOException if the device cannot be reached
	 */
	@Operation
	@Description("Sends the device to sleep.")
	void sleep() throws IOException;
}
