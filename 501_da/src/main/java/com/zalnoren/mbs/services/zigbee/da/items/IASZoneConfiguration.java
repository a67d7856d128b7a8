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
 * The ZigBee IAS zone configuration functional item.
 */
@Item
@Name("IAS Zone Configuration")
@Description("Represents the configuration part of ZigBee IAS Zone cluster.")
@Version("1.0.0")
@ProviderType
public interface IASZoneConfiguration extends FunctionalItem {

	/**
	 * The numberOfZoneSensitivityLevels property name.
	 */
	@Property
	@Numeric(min = "2", max = "255")
	@Description("Represents the number of supported zone sensitivity levels.")
	String PROPERTY_NUMBER_OF_ZONE_SENSITIVITY_LEVELS = "numberOfZoneSensitivityLevels";

	/**
	 * The currentZoneSensitivityLevel property name.
	 */
	@Property(access = "RWE")
	@Numeric(min = "0", max = "255")
	@Description("Represents the current zone sensitivity level.")
	String PROPERTY_CURRENT_ZONE_SENSITIVITY_LEVEL = "currentZoneSensitivityLevel";

	/**
	 * The initiateNormalOperationMode operation name.
	 */
	String OPERATION_INITIATE_NORMAL_OPERATION_MODE = "initiateNormalOperationMode";

	/**
	 * The initiateTestMode operation name.
	 */
	String OPERATION_INITIATE_TEST_MODE = "initiateTestMode";

	/**
	 * Gets the number of supported zone sensitivity levels.
	 *
	 * @return the number of supported zone sensitivity levels
	 * @throws IOException
	 *             if the operation cannot be performed
	 */
	int getNumberOfZoneSensitivityLevels() throws IOException;

	/**
	 * Gets the current zone sensitivity level.
	 *
	 * @return the current zone sensitivity level
	 * @throws IOException
	 *             if the operation cannot be performed
	 */
	int getCurrentZoneSensitivityLevel() throws IOException;

	/**
	 * Sets the current zone sensitivity level.
	 *
	 * @param level
	 *            the current zone sensitivity level
	 * @throws IOException
	 *             if the operation cannot be performed
	 */
	void setCurrentZoneSensitivityLevel(
			@Description("The current zone sensitivity level.")
			int level) throws IOException;

	/**
	 * Operation, which switch IAS Zone server to normal operational mode.
	 *
	 * @throws IOException
	 *             if the operation cannot be performed
	 */
	@Operation
	@Description("Switch IAS Zone server to normal operational mode.")
	void initiateNormalOperationMode() throws IOException;

	/**
	 * Switch IAS Zone server to test mode for the specified duration operation..
	 *
	 * @param duration
	 *            the duration for test mode, in seconds
	 * @param sensitivityLevel
	 *            The sensitivity level to be used while in test mode
	 * @throws IOException
	 *             if the operation cannot be performed
	 */
	@Operation
	@Description("Switch IAS Zone server to test mode for the specified duration.")
	void initiateTestMode(
			@Numeric(min = "0")
			@Description("The duration, in seconds.")
			int duration,
			@Numeric(min = "0", max = "255")
			@Description("The sensitivity level.")
			int sensitivityLevel) throws IOException;
}
