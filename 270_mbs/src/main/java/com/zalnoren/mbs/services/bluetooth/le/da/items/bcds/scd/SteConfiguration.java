package com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.scd;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * Class represents short term experiment configuration which contains the variety of short term experiment (STE) settings.
 * 
 */
@Version("1.0.0")
public class SteConfiguration {

	/** Unix time name */
	private static final String NAME_UNIX_TIME = "unixTime";
	/** Accelerometer sensor enabled name */	
	private static final String NAME_ACCELEROMETER_SENSOR_ENABLED = "accelerometerSensorEnabled";
	/** Magnetometer sensor enabled name */
	private static final String NAME_MAGNETOMETER_SENSOR_ENABLED = "magnetometerSensorEnabled";
	/** Light sensor enabled name */
	private static final String NAME_LIGHT_SENSOR_ENABLED = "lightSensorEnabled";
	/** Temperature sensor enabled name */
	private static final String NAME_TEMPERATURE_SENSOR_ENABLED = "temperatureSensorEnabled";
	/** Accelerometer sensor ODR name */
	private static final String NAME_ACCELEROMETER_SENSOR_ODR = "accelerometerSensorOdr";
	/** Light sensor ODR name */
	private static final String NAME_LIGHT_SENSOR_ODR = "lightSensorOdr";
	/** Acceleration threshold name */
	private static final String NAME_ACCELERATION_THRESHOLD= "accelerationThreshold";
	/** Illuminance low threshold name */
	private static final String NAME_ILLUMINANCE_LOW_THRESHOLD = "illuminanceLowThreshold";
	/** Illuminance high threshold name */
	private static final String NAME_ILLUMINANCE_HIGH_THRESHOLD = "illuminanceHighThreshold";
	/** Magnetic field strength threshold name */
	private static final String NAME_MAGNETIC_FIELD_STRENGTH_THRESHOLD= "magneticFieldStrengthThreshold";
	/** Temperature low threshold name */
	private static final String NAME_TEMPERATURE_LOW_THRESHOLD = "temperatureLowThreshold";
	/** Temperature high threshold name */
	private static final String NAME_TEMPERATURE_HIGH_THRESHOLD = "temperatureHighThreshold";
	/** Acceleration raw values to flash enabled name */
	private static final String NAME_ACCELERATION_TO_FLASH_ENABLED = "accelerationToFlashEnabled";
	/** Magnetic field strength raw values to flash enabled name */
	private static final String NAME_MAGNETIC_FIELD_STRENGTH_TO_FLASH_ENABLED = "magneticFieldStrengthToFlashEnabled";
	/** Illuminance raw values to flash enabled name */
	private static final String NAME_ILLUMINANCE_TO_FLASH_ENABLED = "illuminanceToFlashEnabled";
	/** Temperature raw values to flash enabled name */
	private static final String NAME_TEMPERATURE_TO_FLASH_ENABLED = "temperatureToFlashEnabled";
	/** Serial flash free space name */
	private static final String NAME_FREE_BYTES_IN_SERIAL_FLASH = "freeBytesInSerialFlash";
	
	/**
	 * Possible values for the accelerometer sensor output data rate setting.
	 */
	public static enum AccelerometerSensorOdr {
		
		/**
		 * The constant order fixes the ordinals. New rates should be appended at the end so
		 * existing ordinals keep their meaning.
		 */
		ODR_400HZ,
		ODR_800HZ,
		ODR_1600HZ,
		ODR_3200HZ,
		ODR_6400HZ;
	}

	/**
	 * Possible values for the light sensor output data rate setting.
	 */
	public static enum LightSensorOdr {
		
		/**
		 * Same ordinal rule as AccelerometerSensorOdr: append rather than insert.
		 */
		ODR_100MS,
		ODR_800MS;
	}

	/** The time for STE measurements */
	private final int unixTime;

	/** State of the accelerometer sensor */
	private final boolean accelerometerSensorEnabled;

	/** State of the magnetometer sensor */
	private final boolean magnetometerSensorEnabled;

	/** State of the light sensor */
	private final boolean lightSensorEnabled;

	/** State of the temperature sensor */
	private final boolean temperatureSensorEnabled;

	/** The output data rate of the accelerometer sensor */
	private final AccelerometerSensorOdr accelerometerSensorOdr;

	/** The output data rate of the light sensor */
	private final LightSensorOdr lightSensorOdr;

	/** The acceleration threshold */
	private final Float accelerationThreshold;

	/** The illuminance low threshold */
	private final Integer illuminanceLowThreshold;

	/** The illuminance high threshold */
	private final Integer illuminanceHighThreshold;

	/** The magnetic field strength threshold */
	private final Float magneticFieldStrengthThreshold;

	/** The temperature low threshold */
	private final Float temperatureLowThreshold;

	/** The temperature high threshold */
	private final Float temperatureHighThreshold;

	/** The state of the acceleration raw values to flash */
	private final boolean accelerationToFlashEnabled;

	/** The state of the magnetic field strength raw values to flash */
	private final boolean magneticFieldStrengthToFlashEnabled;

	/** The state of the illuminance raw values to flash */
	private final boolean illuminanceToFlashEnabled;

	/** The state of the temperature raw values to flash */
	private final boolean temperatureToFlashEnabled;

	/** The number of free flash bytes */
	private final int freeBytesInSerialFlash;

	/**
	 * Creates an instance.
	 * 
	 * @param unixTime The time for STE measurements
	 * @param accelerometerSensorEnabled State of the accelerometer sensor
	 * @param magnetometerSensorEnabled State of the magnetometer sensor
	 * @param lightSensorEnabled State of the light sensor
	 * @param temperatureSensorEnabled State of the temperature sensor
	 * @param accelerometerSensorOdr The output data rate of the accelerometer sensor
	 * @param lightSensorOdr The output data rate of the light sensor
	 * @param accelerationThreshold The acceleration threshold
	 * @param illuminanceLowThreshold The illuminance low threshold
	 * @param illuminanceHighThreshold The illuminance high threshold
	 * @param magneticFieldStrengthThreshold The magnetic field strength threshold
	 * @param temperatureLowThreshold The temperature low threshold
	 * @param temperatureHighThreshold The temperature high threshold
	 * @param accelerationToFlashEnabled The state of the acceleration raw values to flash
	 * @param magneticFieldStrengthToFlashEnabled The state of the magnetic field strength raw values
	 *            to flash
	 * @param illuminanceToFlashEnabled The state of the illuminance raw values to flash
	 * @param temperatureToFlashEnabled The state of the temperature raw values to flash
	 * @param freeBytesInSerialFlash The number of free flash bytes
	 */
	@Constructor({ 
		// The names listed here map positionally onto the constructor parameters. Their order must
		// match the parameter list exactly, or values will bind to the wrong fields.
		NAME_UNIX_TIME,
		NAME_ACCELEROMETER_SENSOR_ENABLED,
		NAME_MAGNETOMETER_SENSOR_ENABLED,
		NAME_LIGHT_SENSOR_ENABLED,
		NAME_TEMPERATURE_SENSOR_ENABLED,
		NAME_ACCELEROMETER_SENSOR_ODR,
		NAME_LIGHT_SENSOR_ODR,
		NAME_ACCELERATION_THRESHOLD,
		NAME_ILLUMINANCE_LOW_THRESHOLD,
		NAME_ILLUMINANCE_HIGH_THRESHOLD,
		NAME_MAGNETIC_FIELD_STRENGTH_THRESHOLD,
		NAME_TEMPERATURE_LOW_THRESHOLD,
		NAME_TEMPERATURE_HIGH_THRESHOLD,
		NAME_ACCELERATION_TO_FLASH_ENABLED,
		NAME_MAGNETIC_FIELD_STRENGTH_TO_FLASH_ENABLED,
		NAME_ILLUMINANCE_TO_FLASH_ENABLED,
		NAME_TEMPERATURE_TO_FLASH_ENABLED,
		NAME_FREE_BYTES_IN_SERIAL_FLASH })
	public SteConfiguration(int unixTime, boolean accelerometerSensorEnabled,
			boolean magnetometerSensorEnabled, boolean lightSensorEnabled, boolean temperatureSensorEnabled,
			AccelerometerSensorOdr accelerometerSensorOdr, LightSensorOdr lightSensorOdr, Float accelerationThreshold,
			Integer illuminanceLowThreshold,
			Integer illuminanceHighThreshold, Float magneticFieldStrengthThreshold,
			Float temperatureLowThreshold, Float temperatureHighThreshold,
			boolean accelerationToFlashEnabled, boolean magneticFieldStrengthToFlashEnabled,
			boolean illuminanceToFlashEnabled, boolean temperatureToFlashEnabled, int freeBytesInSerialFlash) {

		// Fields are stored as given with no validation. The thresholds and the ODR values may be
		// null, while the ints and booleans always carry a value.
		this.unixTime = unixTime;
		this.accelerometerSensorEnabled = accelerometerSensorEnabled;
		this.magnetometerSensorEnabled = magnetometerSensorEnabled;
		this.lightSensorEnabled = lightSensorEnabled;
		this.temperatureSensorEnabled = temperatureSensorEnabled;
		this.accelerometerSensorOdr = accelerometerSensorOdr;
		this.lightSensorOdr = lightSensorOdr;
		this.accelerationThreshold = accelerationThreshold;
		this.illuminanceLowThreshold = illuminanceLowThreshold;
		this.illuminanceHighThreshold = illuminanceHighThreshold;
		this.magneticFieldStrengthThreshold = magneticFieldStrengthThreshold;
		this.temperatureLowThreshold = temperatureLowThreshold;
		this.temperatureHighThreshold = temperatureHighThreshold;
		this.accelerationToFlashEnabled = accelerationToFlashEnabled;
		this.magneticFieldStrengthToFlashEnabled = magneticFieldStrengthToFlashEnabled;
		this.illuminanceToFlashEnabled = illuminanceToFlashEnabled;
		this.temperatureToFlashEnabled = temperatureToFlashEnabled;
		this.freeBytesInSerialFlash = freeBytesInSerialFlash;
	}

	/**
	 * Returns the time for STE measurements.
	 *
	 * @return The time for STE measurements
	 */
	@Description("The time for STE measurements.")
	public int getUnixTime() {

		// Unlike the boolean getters, this getter and the other get-prefixed ones carry no @Getter
		// annotation.
		return unixTime;
	}

	/**
	 * Returns state of the accelerometer sensor.
	 *
	 * @return {@code true} if accelerometer sensor is enabled, {@code false} otherwise
	 */
	@Getter(NAME_ACCELEROMETER_SENSOR_ENABLED)
	@Description("Returns the state of the accelerometer sensor.")
	public boolean isAccelerometerSensorEnabled() {

		return accelerometerSensorEnabled;
	}

	/**
	 * Returns state of the magnetometer sensor.
	 *
	 * @return {@code true} if magnetometer sensor is enabled, {@code false} otherwise
	 */
	@Getter(NAME_MAGNETOMETER_SENSOR_ENABLED)
	@Description("Returns the state of the magnetometer sensor.")
	public boolean isMagnetometerSensorEnabled() {

		return magnetometerSensorEnabled;
	}

	/**
	 * Returns state of the light sensor.
	 *
	 * @return {@code true} if light sensor is enabled, {@code false} otherwise
	 */
	@Getter(NAME_LIGHT_SENSOR_ENABLED)
	@Description("Returns the state of the light sensor.")
	public boolean isLightSensorEnable() {

		// The method name ends in "Enable" rather than "Enabled". The exposed name comes from the
		// @Getter constant.
		return lightSensorEnabled;
	}

	/**
	 * Returns state of the temperature sensor.
	 *
	 * @return {@code true} if temperature sensor is enabled, {@code false} otherwise
	 */
	@Getter(NAME_TEMPERATURE_SENSOR_ENABLED)
	@Description("Returns the state of the temperature sensor.")
	public boolean isTemperatureSensorEnable() {

		// This getter has the same "Enable" naming as isLightSensorEnable; the exposed name again
		// comes from @Getter.
		return temperatureSensorEnabled;
	}

	/**
	 * Returns the output data rate of the accelerometer sensor.
	 *
	 * @return The output data rate of the accelerometer sensor
	 */
	@Description("The output data rates of accelerometer sensor.")
	public AccelerometerSensorOdr getAccelerometerSensorOdr() {

		return accelerometerSensorOdr;
	}

	/**
	 * Returns the output data rate of the light sensor.
	 *
	 * @return The output data rate of the light sensor
	 */
	@Description("The output data rates of light sensor.")
	public LightSensorOdr getLightSensorOdr() {

		return lightSensorOdr;
	}

	/**
	 * Returns the acceleration threshold.
	 *
	 * @return The acceleration threshold, or {@code null} if unavailable
	 */
	@Description("The acceleration threshold.")
	public Float getAccelerationThreshold() {

		return accelerationThreshold;
	}

	/**
	 * Returns the illuminance low threshold.
	 *
	 * @return The illuminance low threshold, or {@code null} if unavailable
	 */
	@Description("The illuminance low threshold.")
	public Integer getIlluminanceLowThreshold() {

		return illuminanceLowThreshold;
	}

	/**
	 * Returns the illuminance high threshold.
	 *
	 * @return The illuminance high threshold, or {@code null} if unavailable
	 */
	@Description("The illuminance high threshold.")
	public Integer getIlluminanceHighThreshold() {

		return illuminanceHighThreshold;
	}

	/**
	 * Returns the magnetic field strength threshold.
	 *
	 * @return The magnetic field strength threshold, or {@code null} if unavailable
	 */
	@Description("The magnetic field strength threshold.")
	public Float getMagneticFieldStrengthThreshold() {

		return magneticFieldStrengthThreshold;
	}

	/**
	 * Returns the temperature low threshold.
	 *
	 * @return The temperature low threshold, or {@code null} if unavailable
	 */
	@Description("The temperature low threshold.")
	public Float getTemperatureLowThreshold() {

		return temperatureLowThreshold;
	}
	
	/**
	 * Returns the temperature high threshold.
	 *
	 * @return The temperature high threshold, or {@code null} if unavailable
	 */
	@Description("The temperature high threshold.")
	public Float getTemperatureHighThreshold() {

		return temperatureHighThreshold;
	}

	/**
	 * Returns the state of the acceleration raw values to flash.
	 *
	 * @return {@code true} if acceleration raw values to flash is enabled, {@code false} otherwise
	 */
	@Getter(NAME_ACCELERATION_TO_FLASH_ENABLED)
	@Description("The state of the acceleration raw values to flash.")
	public boolean isAccelerationToFlashEnabled() {

		return accelerationToFlashEnabled;
	}

	/**
	 * Returns the state of the magnetic field strength raw values to flash.
	 *
	 * @return {@code true} if magnetic field strength raw values to flash is enabled,
	 *         {@code false} otherwise
	 */
	@Getter(NAME_MAGNETIC_FIELD_STRENGTH_TO_FLASH_ENABLED)
	@Description("The state of the magnetic field strength raw values to flash.")
	public boolean isMagneticFieldStrengthToFlashEnabled() {

		return magneticFieldStrengthToFlashEnabled;
	}

	/**
	 * Returns the state of the illuminance raw values to flash.
	 *
	 * @return {@code true} if illuminance raw values to flash is enabled, {@code false} otherwise
	 */
	@Getter(NAME_ILLUMINANCE_TO_FLASH_ENABLED)
	@Description("The state of the illuminance raw values to flash.")
	public boolean isIlluminanceToFlashEnabled() {

		return illuminanceToFlashEnabled;
	}

	/**
	 * Returns the state of the temperature raw values to flash.
	 *
	 * @return {@code true} if temperature raw values to flash is enabled, {@code false} otherwise
	 */
	@Getter(NAME_TEMPERATURE_TO_FLASH_ENABLED)
	@Description("The state of the temperature raw values to flash.")
	public boolean isTemperatureToFlashEnabled() {

		return temperatureToFlashEnabled;
	}

	/**
	 * Returns the number of free flash bytes.
	 *
	 * @return The number of free flash bytes
	 */
	@Description("The number of free flash bytes.")
	public int getFreeBytesInSerialFlash() {

		return freeBytesInSerialFlash;
	}

	/**
	 * Combines every field that equals compares, so equal objects always give equal hash codes. It
	 * follows the usual 31-multiplier scheme, and int overflow simply wraps.
	 */
	@Override
	public int hashCode() {

		int hashCodeMultiplier = 31;

		// Seeds the hash with 31 plus unixTime. For example, unixTime 1 gives a starting value of
		// 32.
		int hashCode = hashCodeMultiplier + unixTime;

		// Each boolean adds 1 or 0 after the running value is multiplied by 31.
		hashCode = hashCodeMultiplier * hashCode + (accelerometerSensorEnabled ? 1 : 0);

		hashCode = hashCodeMultiplier * hashCode + (magnetometerSensorEnabled ? 1 : 0);

		hashCode = hashCodeMultiplier * hashCode + (lightSensorEnabled ? 1 : 0);

		hashCode = hashCodeMultiplier * hashCode + (temperatureSensorEnabled ? 1 : 0);

		// A null field is skipped entirely instead of adding 0. Two objects that differ only in
		// which fields are null can therefore collide, which is allowed but weakens hashing.
		if (accelerometerSensorOdr != null)
			hashCode = hashCodeMultiplier * hashCode + accelerometerSensorOdr.hashCode();

		if (lightSensorOdr != null)
			hashCode = hashCodeMultiplier * hashCode + lightSensorOdr.hashCode();

		if (accelerationThreshold != null)
			hashCode = hashCodeMultiplier * hashCode + accelerationThreshold.hashCode();

		if (illuminanceLowThreshold != null)
			hashCode = hashCodeMultiplier * hashCode + illuminanceLowThreshold.hashCode();
		
		if (illuminanceHighThreshold != null)
			hashCode = hashCodeMultiplier * hashCode + illuminanceHighThreshold.hashCode();

		if (magneticFieldStrengthThreshold != null)
			hashCode = hashCodeMultiplier * hashCode + magneticFieldStrengthThreshold.hashCode();
		
		if (temperatureLowThreshold != null)
			hashCode = hashCodeMultiplier * hashCode + temperatureLowThreshold.hashCode();

		if (temperatureHighThreshold != null)
			hashCode = hashCodeMultiplier * hashCode + temperatureHighThreshold.hashCode();

		hashCode = hashCodeMultiplier * hashCode + (accelerationToFlashEnabled ? 1 : 0);

		hashCode = hashCodeMultiplier * hashCode + (magneticFieldStrengthToFlashEnabled ? 1 : 0);

		hashCode = hashCodeMultiplier * hashCode + (illuminanceToFlashEnabled ? 1 : 0);

		hashCode = hashCodeMultiplier * hashCode + (temperatureToFlashEnabled ? 1 : 0);

		// freeBytesInSerialFlash takes part in both hashCode and equals, so two configurations
		// that differ only in free space are treated as different.
		hashCode = hashCodeMultiplier * hashCode + freeBytesInSerialFlash;

		return hashCode;
	}

	/**
	 * Two configurations are equal only if all primitive fields match and every nullable field
	 * matches under compareObjects. Objects of any other type are never equal.
	 */
	@Override
	public boolean equals(Object obj) {

		if (this == obj) {

			return true;

		} else if (obj instanceof SteConfiguration) {

			final SteConfiguration another = (SteConfiguration) obj;

			// The primitive fields are compared first, since those checks are cheap, before the
			// object fields are compared.
			return unixTime == another.unixTime
					&& accelerometerSensorEnabled == another.accelerometerSensorEnabled
					&& magnetometerSensorEnabled == another.magnetometerSensorEnabled
					&& lightSensorEnabled == another.lightSensorEnabled
					&& temperatureSensorEnabled == another.temperatureSensorEnabled
					&& accelerationToFlashEnabled == another.accelerationToFlashEnabled
					&& temperatureSensorEnabled == another.temperatureSensorEnabled
					&& magneticFieldStrengthToFlashEnabled == another.magneticFieldStrengthToFlashEnabled
					&& illuminanceToFlashEnabled == another.illuminanceToFlashEnabled
					&& temperatureToFlashEnabled == another.temperatureToFlashEnabled
					&& freeBytesInSerialFlash == another.freeBytesInSerialFlash
					&& compareObjects(accelerometerSensorOdr, another.accelerometerSensorOdr)
					&& compareObjects(lightSensorOdr, another.lightSensorOdr)
					&& compareObjects(accelerationThreshold, another.accelerationThreshold)
					&& compareObjects(illuminanceLowThreshold, another.illuminanceLowThreshold)
					&& compareObjects(illuminanceHighThreshold, another.illuminanceHighThreshold)
					&& compareObjects(magneticFieldStrengthThreshold, another.magneticFieldStrengthThreshold)
					&& compareObjects(temperatureLowThreshold, another.temperatureLowThreshold)
					&& compareObjects(temperatureHighThreshold, another.temperatureHighThreshold);

		} else {

			return false;
		}
	}
	
	/**
	 * Null-tolerant equality: two nulls are equal, null against non-null is unequal, and otherwise
	 * the first object's equals decides. For example, (null, null) gives true and (null, 1f) gives
	 * false.
	 */
	private boolean compareObjects(Object obj1, Object obj2) {
		
		if (obj1 == obj2) {
			
			return true;
			
		} else if (obj1 != null) {
			
			// obj1 is non-null here, so calling equals on it cannot throw. A null obj2 yields
			// false.
			return obj1.equals(obj2);
		}
		
		return false;
	}
}
