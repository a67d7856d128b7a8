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
 * Provides functionalities to control the warning device.
 *
 */
@Item
@Name("IAS Warning")
@Description("Specific device class which represents the ZigBee IAS WD cluster.")
@Version("1.0.0")
@ProviderType
public interface IASWarning extends FunctionalItem {
	
	/**
	 * The maxSoundDuration property name.
	 */
	@Property(access = "RW")
	@Description("Represents max sound duration.")
	@Numeric(min = "0", max = "65534000")
	String PROPERTY_MAX_SOUND_DURATION = "maxSoundDuration";
	
	/**
	 * The Warning Mode.
	 *
	 */
	enum WarningMode {

		/** No warning. */
		STOP,

		/** Burglar. */
		BURGLAR,

		/** Fire. */
		FIRE,

		/** Emergency. */
		EMERGENCY,

		/** Police panic. */
		POLICE_PANIC,

		/** Fire panic. */
		FIRE_PANIC,

		/** Emergency panic. */
		EMERGENCY_PANIC
	}

	/**
	 * The Squawk Mode.
	 *
	 */
	enum SquawkMode {

		/** System is armed. */
		ARMED,

		/** System is not armed. */
		DISARMED,

		/** Reserved. */
		RESERVED1,

		/** Reserved. */
		RESERVED2
	}

	/**
	 * The siren level and strobe brightness.
	 *
	 */
	enum Level {

		/** Low. */
		LOW,

		/** Medium. */
		MEDIUM,

		/** High. */
		HIGH,

		/** Very high. */
		VERY_HIGH
	}

	/**
	 * The startWarning operation name.
	 */
	String OPERATION_START_WARNING = "startWarning";

	/**
	 * The squawk operation name.
	 */
	String OPERATION_SQUAWK = "squawk";

	/**
	 * Gets the maximum sound duration.
	 *
	 * @return the maximum sound duration
	 * @throws IOException
	 *             if the operation cannot be performed
	 */
	long getMaxSoundDuration() throws IOException;

	/**
	 * Sets the maximum sound duration
	 *
	 * @param maxSoundDuration
	 *            the maximum sound duration
	 * @throws IOException
	 *             if the operation cannot be performed
	 * @throws IllegalArgumentException
	 *             if the specified duration is illegal
	 */
	void setMaxSoundDuration(
			@Description("The maximum sound duration.")
			long maxSoundDuration) throws IllegalArgumentException, IOException;

	/**
	 * Activates the warning device operation.  
	 * 
	 * @param warningMode
	 *            the warning mode
	 * @param visualIndicationRequired
	 *            the visual indication required
	 * @param sirenLevel
	 *            the siren level
	 * @param duration
	 *            the duration
	 * @param flashCycleLength
	 *            the flash cycle length
	 * @param strobeBrightness
	 *            the strobe brightness
	 * @throws IllegalArgumentException
	 *             if any of the supplied arguments is illegal
	 * @throws IOException
	 *             if the operation cannot be performed
	 */
	@Operation
	@Description("The warning device alerts the surrounding area by audible (siren) and visual (strobe) signals.")
	void startWarning(
			@Description("The warning mode.")
			WarningMode warningMode,
			@Description("Determines if the visual indication is required in addition to the audible siren.")
			boolean visualIndicationRequired,
			@Description("The siren level.")
			Level sirenLevel,
			@Numeric(min = "0", max = "65534000")
			@Description("The duration of warning, in milliseconds.")
			long duration,
			@Numeric(min = "0", max = "100", step = "10")
			@Description("The length of the flash cycle.")
			int flashCycleLength,
			@Description("The strobe brightness.")
			Level strobeBrightness) throws IllegalArgumentException, IOException;

	/**
	 * Activates a squawk operation.
	 *
	 * @param squawkMode
	 *            the squawk mode
	 * @param visualIndicationRequired
	 *            the visual indication required
	 * @param squawkLevel
	 *            the squawk level
	 * @throws IllegalArgumentException
	 *             If any of the supplied arguments is illegal
	 * @throws IOException
	 *             if the operation cannot be performed
	 */
	@Operation
	@Description("Emit a quick audible/visible pulse called a squawk.")
	void squawk(
			@Description("The squawk mode.")
			SquawkMode squawkMode,
			@Description("Determines if the visual indication is required in addition to the audible squawk.")
			boolean visualIndicationRequired,
			@Description("The intensity of audible squawk sound.")
			Level squawkLevel) throws IllegalArgumentException, IOException;
}
