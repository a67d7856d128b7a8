package com.zalnoren.mbs.services.zwave.da.items;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;
import com.zalnoren.mbs.services.zwave.da.items.data.AlarmV2Status;

import java.io.IOException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Provides support for the Z-Wave Alarm Command Class (Version 2 and higher) superseded by
 * the Notification Command Class for Version 3 and higher.
 */
@Item
@Name("Z-Wave Alarm Version 2")
@Version("1.0.1")
@Description("Provides support for the Z-Wave Alarm Command Class (Version 2 and higher) superseded by " +
	"the Notification Command Class for Version 3 and higher.")
@ProviderType
public interface AlarmV2 extends FunctionalItem {

	/**
	 * Determines the status alarm property for the enhanced version of the item
	 *
	 * @see AlarmV2Status
	 */
	@Property(type = AlarmV2Status.class)
	@Description("The current state of the alarm for this specific type.")
	String PROPERTY_STATUS = "status";

	/**
	 * Determines whether the alarm is active or inactive property for the enhanced version of the item
	 */
	@Property
	@Description("Represents whether the alarm is active or inactive. If the device implements pull mode - then only 0x00 may be " +
		"used to clear the chacged reports.")
	String PROPERTY_ACTIVE = "active";

	/**
	 * Reads the status of the alarm.
	 *
	 * @return The status of the alarm.
	 * @throws IOException The operation failed due to Z-Wave network problems.
	 * @see AlarmV2Status
         */
	AlarmV2Status getStatus() throws IOException;

	/**
	 * Gets whether the alarm is active.
	 * If the device implements pull mode, only 0x00 may be used to override the reports.
	 *
	 * @return True if the alarm is on, false otherwise.
	 * @throws IOException The operation failed due to Z-Wave network problems.
	 */
	@Getter("active")
	boolean isActive() throws IOException;

	/**
	 * Activates the current alarm.
	 * For pull mode devices, when setting the property to active a status Get Command
	 * is executed so the changed state of the alarm could be extracted.
	 *
	 * @throws IOException The operation failed due to Z-Wave network problems.
	 * @see #isActive()
	 */
	@Operation
	@Description("Activates the alarm notifications.")
	void activate() throws IOException;

	/**
	 * Deactivates the current alarm.
	 * For pull mode devices, when setting the property to active a status Get Command
	 * is executed so the changed state of the alarm could be extracted.
	 *
	 * @throws IOException The operation failed due to Z-Wave network problems.
	 * @see #isActive()
	 */
	@Operation
	@Description("Deactivates the alarm notifications.")
	void deactivate() throws IOException;

}
