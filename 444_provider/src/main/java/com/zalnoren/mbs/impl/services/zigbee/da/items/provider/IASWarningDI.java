/*
 * Drives a ZigBee warning device: it reads and writes the maximum sound duration and sends
 * start-warning and squawk commands. Durations cross the public API in milliseconds and are held
 * on the device in whole seconds, with the two value-mapping overrides converting in each
 * direction. Command arguments are validated first, then modes, strobe flag and level are packed
 * into one bitmap integer per command. prepare caches the device's maximum duration so the next
 * getMaxSoundDuration call can answer without a new read.
 */
package com.zalnoren.mbs.impl.services.zigbee.da.items.provider;

import com.zalnoren.mbs.services.zigbee.da.items.IASWarning;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.AbstractDeviceClassObjectV3;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.AttributeIdentifier;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.CommandIdentifier;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceAdminSpiAccess;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceSpiAccess;
import com.zalnoren.util.ref.Log;

import java.io.IOException;

public class IASWarningDI extends AbstractDeviceClassObjectV3 implements IASWarning {
	/** the max strobe duty cycle */
	private static final int MAX_STROBE_DUTY_CYCLE = 100;
	/** the min strobe duty cycle */
	private static final int MIN_STROBE_DUTY_CYCLE = 0;
	/** the min duration in milliseconds */
	private static final long MIN_DURATION = 0;
	/** the max duration in milliseconds */
	private static final long MAX_DURATION = 65534l * 1000;

	// prop val holders
	private Long maxDuration = null;

	/**
	 * Constructor
	 * 
	 * @param zbHomeDevice
	 * @param spi
	 * @param log
	 */
	public IASWarningDI(HomeDeviceSpiAccess zbHomeDevice, HomeDeviceAdminSpiAccess spi, Log log) {
		super(zbHomeDevice, spi, IASWarning.class.getName(), null, 1282, log);
	}

	/**
	 * Reads the max sound duration of the {@link #zbHomeDevice}.
	 * 
	 * @return boolean
	 */
	public boolean prepare() {
		try {
			AttributeIdentifier id = getAttributeIdentifier(0);
			Object[] values = readPreparedAttributes(null, new AttributeIdentifier[] { id });
			// The attribute value goes through the override below, so a device value of 30 is
			// cached as 30000 ms.
			this.maxDuration = (Long) attributeValueToPropertyValue(id, values[0]);
		} catch (IOException e) {
			// A read failure is only logged; prepare still returns true and the cache stays null,
			// so the next getter call reads the property instead.
			log.error("[IASWarningDI] Could not read max duration of device " + zbHomeDevice.getUID(), e);
		}

		return true;
	}

	// ********************************************************************************************************************
	// **************************** OVERRIDDEN METHODS ************************************************************************
	// ********************************************************************************************************************
	public String[] getPropertyNames() {
		return new String[] { "maxSoundDuration" };
	}

	public String[] getOperationNames() {
		return new String[] { "startWarning", "squawk" };
	}

	protected AttributeIdentifier[] getAttributeIdsForProperty(String property) {
		if ("maxSoundDuration".equals(property)) {
			return getAttributeIdentifiers(0);
		}

		return null;
	}

	protected CommandIdentifier getCommandIdForOperation(String operation) {
		if ("startWarning".equals(operation)) {
			return getCommandIdentifier(0);
		} else if ("squawk".equals(operation)) {
			return getCommandIdentifier(1);
		}

		return null;
	}

	protected Object propertyValueToAttributeValue(String propertyName, Object value) {
		if ("maxSoundDuration".equals(propertyName)) {
			// Integer division truncates milliseconds to whole seconds, so 2500 ms is written as
			// 2.
			return new Integer((int) (((Long) value).longValue() / 1000));
		}

		return super.propertyValueToAttributeValue(propertyName, value);
	}

	protected Object attributeValueToPropertyValue(AttributeIdentifier attributeId, Object value) {
		// Only an Integer for attribute 0 is scaled, e.g. 30 seconds becomes 30000 ms; other ids
		// and types go to the superclass.
		if (attributeId.getId() == 0 && value instanceof Integer) {
			return (long) (((Integer) value).intValue() * 1000);
		}

		return super.attributeValueToPropertyValue(attributeId, value);
	}

	// ********************************************************************************************************************
	// **************************** FROM IASWarning ***************************************************************************
	// ********************************************************************************************************************
	/*
	 * @see com.zalnoren.mbs.services.zigbee.da.items.IASWarning#getMaxSoundDuration()
	 */
	public long getMaxSoundDuration() throws IOException {
		// The cached value is returned once; the finally block clears it after the return value is
		// taken, so later calls fall through to a fresh property read.
		if (maxDuration != null) {
			try {
				return maxDuration.longValue();
			} finally {
				maxDuration = null;
			}
		}

		return ((Long) getProperty("maxSoundDuration")).longValue();
	}

	/*
	 * @see com.zalnoren.mbs.services.zigbee.da.items.IASWarning#setMaxSoundDuration(long)
	 */
	public void setMaxSoundDuration(long maxSoundDuration) throws IOException {
		// The range check works in milliseconds and rejects negatives and anything above
		// 65,534,000 with IllegalArgumentException before the device is written.
		checkDuration(maxSoundDuration);
		setProperty("maxSoundDuration", new Long(maxSoundDuration));
		// Listeners are notified only after setProperty returns without exception, and they
		// receive the millisecond value passed in.
		spi.deviceClassObjectPropertyChanged(zbHomeDevice, this, "maxSoundDuration", maxSoundDuration);
	}

	/*
	 * @see com.zalnoren.mbs.services.zigbee.da.items.IASWarning#startWarning(com.zalnoren.mbs.services.zigbee.da.items.IASWarning.WarningMode, boolean,
	 * com.zalnoren.mbs.services.zigbee.da.items.IASWarning.Level, long, int, com.zalnoren.mbs.services.zigbee.da.items.IASWarning.Level)
	 */
	public void startWarning(WarningMode warningMode, boolean strobe, Level sirenLevel, long duration, int strobeDutyCycle,
			Level strobeLevel) throws IOException {
		// Both checks run before any packing, so a bad duration or duty cycle throws before a
		// command is built; null modes or levels throw from the mapping helpers while the argument
		// array is built, also before executeOperation runs.
		checkDuration(duration);
		checkStrobeDutyCycle(strobeDutyCycle);

		// Arguments in order: packed warning map, duration in whole seconds (truncated, so 1999 ms
		// gives 1), duty cycle in percent, strobe level 0 to 3.
		executeOperation("startWarning", null,
				new Object[] { new Integer(parseToWarningMap(warningMode, strobe, sirenLevel)),
						new Integer((int) (duration / 1000)), new Integer(strobeDutyCycle), new Integer(levelToInt(strobeLevel)) }, true, true);
	}

	/*
	 * @see com.zalnoren.mbs.services.zigbee.da.items.IASWarning#squawk(com.zalnoren.mbs.services.zigbee.da.items.IASWarning.SquawkMode, boolean,
	 * com.zalnoren.mbs.services.zigbee.da.items.IASWarning.Level)
	 */
	public void squawk(SquawkMode squawkMode, boolean strobe, Level squawkLevel) throws IOException {
		// Squawk carries no duration or duty cycle, only the packed map.
		executeOperation("squawk", null, new Object[] { new Integer(parseToSquawkMap(squawkMode, strobe, squawkLevel)) }, true, true);
	}

	// ********************************************************************************************************************
	// **************************** PRIVATES ************************************************************************
	// ********************************************************************************************************************
	/**
	 * Checks the strobe duty cycle
	 * 
	 * @param strobeDutyCycle
	 * @throws IllegalArgumentException
	 *             If not [0,100] or not multiple of 10
	 */
	private static void checkStrobeDutyCycle(int strobeDutyCycle) throws IllegalArgumentException {
		// Accepted values are 0, 10, ..., 100; e.g. 55 passes the range check but fails the step
		// check, while 110 fails the range check.
		if (strobeDutyCycle < MIN_STROBE_DUTY_CYCLE || strobeDutyCycle > MAX_STROBE_DUTY_CYCLE) {
			throw new IllegalArgumentException("The Strobe Duty Cycle is not in range: [" + MIN_STROBE_DUTY_CYCLE + "," + MAX_STROBE_DUTY_CYCLE
					+ "]");
		} else if (strobeDutyCycle % 10 != 0) {
			throw new IllegalArgumentException("The Strobe Duty Cycle step is 10.");
		}
	}

	/**
	 * Checks the duration
	 * 
	 * @param duration
	 * @throws IllegalArgumentException
	 *             If not [0,max]
	 */
	private static void checkDuration(long duration) throws IllegalArgumentException {
		if (duration < MIN_DURATION || duration > MAX_DURATION) {
			throw new IllegalArgumentException("The Duration is not in range: [" + MIN_DURATION + "," + MAX_DURATION + "]");
		}
	}

	/**
	 * Parses the provided data to WD configuration map
	 * 
	 * @param warningMode
	 * @param strobe
	 * @param sirenLevel
	 * @return warning map
	 */
	private static int parseToWarningMap(WarningMode warningMode, boolean strobe, Level sirenLevel) {
		// Bits 0 to 3 hold the mode, bit 4 the strobe flag and bits 6 and 7 the level; e.g.
		// BURGLAR (1), strobe on (16) and HIGH (2 << 6 = 128) give 145. The additions never
		// overlap because the mode is at most 6 and the level at most 3.
		int warningMap = warningModeToInt(warningMode);
		warningMap += (strobe ? 1 : 0) << 4;
		warningMap += levelToInt(sirenLevel) << 6;
		return warningMap;
	}

	/**
	 * Parses the provided data to WD configuration map
	 * 
	 * @param squawkMode
	 * @param strobe
	 * @param squawkLevel
	 * @return squawk map
	 */
	private static int parseToSquawkMap(SquawkMode squawkMode, boolean strobe, Level squawkLevel) {
		// Same layout as the warning map: e.g. DISARMED (1), strobe off and MEDIUM (1 << 6 = 64)
		// give 65.
		int squawkMap = squawkModeToInt(squawkMode);
		squawkMap += (strobe ? 1 : 0) << 4;
		squawkMap += levelToInt(squawkLevel) << 6;
		return squawkMap;
	}

	/**
	 * Maps the provided warning mode to its integer representation.
	 * 
	 * @param warningMode
	 * @return integer representation
	 */
	private static int warningModeToInt(WarningMode warningMode) {
		// Null is rejected explicitly because switching on a null enum would throw
		// NullPointerException; the default branch throws for any constant not listed.
		if (warningMode != null) {
			switch (warningMode) {
			case STOP:
				return 0;
			case BURGLAR:
				return 1;
			case FIRE:
				return 2;
			case EMERGENCY:
				return 3;
			case POLICE_PANIC:
				return 4;
			case FIRE_PANIC:
				return 5;
			case EMERGENCY_PANIC:
				return 6;
			default:
				throw new IllegalArgumentException("Unknown Warning Mode: " + warningMode);
			}
		} else {
			throw new IllegalArgumentException("The Warning Mode could not be null.");
		}
	}

	/**
	 * Maps the provided squawk mode to its integer representation.
	 * 
	 * @param squawkMode
	 * @return integer representation
	 */
	private static int squawkModeToInt(SquawkMode squawkMode) {
		if (squawkMode != null) {
			switch (squawkMode) {
			case ARMED:
				return 0;
			case DISARMED:
				return 1;
			case RESERVED1:
				return 2;
			case RESERVED2:
				return 3;
			default:
				throw new IllegalArgumentException("Unknown Squawk Mode: " + squawkMode);
			}
		} else {
			throw new IllegalArgumentException("The Squawk Mode could not be null.");
		}
	}

	/**
	 * Maps the provided level to its integer representation.
	 * 
	 * @param level
	 * @return integer representation
	 */
	private static int levelToInt(Level level) {
		// Levels map to 0 to 3 so they fit two bits, used both shifted into the bitmaps and as the
		// standalone strobe level argument of startWarning.
		if (level != null) {
			switch (level) {
			case LOW:
				return 0;
			case MEDIUM:
				return 1;
			case HIGH:
				return 2;
			case VERY_HIGH:
				return 3;
			default:
				throw new IllegalArgumentException("Unknown Level: " + level);
			}
		} else {
			throw new IllegalArgumentException("The Level could not be null.");
		}
	}
}
