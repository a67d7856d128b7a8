package com.zalnoren.mbs.services.zigbee.da.items;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The ZigBee fan control functional item.
 */
@Item
@Name("Fan Control")
@Description("Specific device class which represents the ZigBee Fan Control cluster.")
@Version("1.0.0")
@ProviderType
public interface FanControl extends FunctionalItem {

	/**
	 * The mode property name.
	 */
	@Property(access = "RWE")
	@Description("Represents fan mode.")
	String PROPERTY_MODE = "mode";

	/**
	 * The modeSequence property name.
	 */
	@Property(access = "RWE")
	@Description("Represents fan mode sequence.")
	String PROPERTY_MODE_SEQUENCE = "modeSequence";

	/**
	 * The fan modes.
	 *
	 */
	enum Mode {
		/**
		 * The order of these constants sets their ordinal values, so new modes belong at the end
		 * to keep existing ordinals stable.
		 */
		OFF,
		LOW,
		MEDIUM,
		HIGH,
		ON,
		AUTO,
		SMART
	}

	/**
	 * The fan mode sequence.
	 *
	 */
	enum ModeSequence {
		/**
		 * Each sequence names the modes a fan accepts; setMode with a mode outside the current
		 * sequence may fail with IOException.
		 */
		LOW_MEDIUM_HIGH,
		LOW_HIGH,
		LOW_MEDIUM_HIGH_AUTO,
		LOW_HIGH_AUTO,
		ON_AUTO
	}

	/**
	 * Gets the fan mode.
	 *
	 * @return the fan mode
	 * @throws IOException
	 *             if the operation cannot be performed
	 */
	Mode getMode() throws IOException;

	/**
	 * Sets the fan mode.
	 *
	 * @param mode
	 *            the fan mode
	 * @throws IOException
	 *             if the operation cannot be performed
	 */
	void setMode(
			@Description("The fan speed.")
			Mode mode) throws IOException;

	/**
	 * Gets the fan mode sequence.
	 *
	 * @return the fan mode sequence
	 * @throws IOException
	 *             if the operation cannot be performed
	 */
	ModeSequence getModeSequence() throws IOException;

	/**
	 * Sets the fan mode sequence.
	 *
	 * @param modeSequence
	 *            the fan mode sequence
	 * @throws IOException
	 *             if the operation cannot be performed
	 */
	void setModeSequence(
			@Description("The possible fan speeds.")
			ModeSequence modeSequence) throws IOException;
}
