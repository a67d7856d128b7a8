package com.zalnoren.mbs.services.zwave.da.items;

import com.zalnoren.mbs.services.da.items.maintenance.PowerSave;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;
import com.zalnoren.mbs.services.zwave.da.items.data.WakeUpIntervalCapabilities;

import java.io.IOException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The WakeUp functional item allows devices to be set to Always Listening or a
 * Wakeup Interval can be configured for devices that implement this command
 * class.
 */
@Item
@Name("Z-Wave Wake Up")
@Version("1.0.1")
@Description("Provides support for the Z-Wave Wake Up Command Class ")
@ProviderType
public interface WakeUp extends PowerSave {

	/**
	 * Represents the Wake Up Interval Capabilities values reported by the device
	 */
	@Property(access = "R") 
	@Description("Represents the Wake Up Interval Capabilities values reported by the device")
	public static final String PROPERTY_INTERVAL_CAPABILITIES= "intervalCapabilities";
	/**
	 * Returns the capabilities for the property "intervalCapabilities", which is read-only. An
	 * IOException may be thrown, since the values come from the device rather than from a cached
	 * field.
	 */
	public WakeUpIntervalCapabilities getIntervalCapabilities() throws IOException;
}
