package com.zalnoren.mbs.services.zwave.da.items;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;
import com.zalnoren.mbs.services.zwave.da.items.data.AlarmStatus;

import java.io.IOException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Provides support for the Z-Wave Alarm (Notification) Command Class, Version 1.
 */
@Item
@Name("Z-Wave Alarm Version 1")
@Version("1.0.1")
@Description("Provides support for the Z-Wave Alarm (Notification) Command Class, Version 1.")
@ProviderType
public interface Alarm extends FunctionalItem {

	/**
	 * Defines the alarm severity report property for the enhanced version of the item
	 *
	 * @see AlarmStatus
	 */
	@Property(access = "E", type = AlarmStatus.class)
	@Description("Alarm severity report pushed by the device for a specific type.")
	String PROPERTY_ALARM = "alarm";

	/**
	 * Reads the severity report according to the alarm type.
	 *
	 * @param alarmType Required alarm type.
	 * @return Alarm type with corresponding severity.
	 * @throws IOException The operation failed due to Z-Wave network problems.
	 */
	@Operation
	@Description("Reads the severity report according to the alarm type.")
	AlarmStatus getStatus(@Description("The alarm type to read the severity for.") int alarmType) throws IOException;

}
