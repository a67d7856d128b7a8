/*
 * Wraps the raw bytes of the STE Configuration characteristic and exposes them as typed values.
 * The constructor keeps the byte array and has ResolutionUtils parse it into the package-private
 * fields, which the getters then return without further work. The nested Builder works the other
 * way. It starts from a 35-byte buffer or a copy of an existing bean's bytes, and passes that
 * buffer with each new value to a ResolutionUtils call. createBean then parses the buffer again
 * into a fresh bean. Values reach a bean only through those bytes, so the parsing and the
 * per-setter calls must agree on the byte layout.
 */
package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.type;

import java.util.Date;

/**
 * Representation of the STE Configuration characteristic.
 *
 */
public final class SteConfiguration {

	/**
	 * Codes for accelerometerSensorOdr and getAccelerometerSensorOdr, numbered 0 to 4 in the order
	 * of the rates their names carry.
	 */
	public static final int ACCELEROMETER_ODR_400HZ = 0;
	public static final int ACCELEROMETER_ODR_800HZ = 1;
	public static final int ACCELEROMETER_ODR_1600HZ = 2;
	public static final int ACCELEROMETER_ODR_3200HZ = 3;
	public static final int ACCELEROMETER_ODR_6400HZ = 4;

	/**
	 * Codes for lightSensorOdr and getLightSensorOdr; only these two are defined, and they are 0
	 * and 16 rather than consecutive, so they cannot be used as an index.
	 */
	public static final int LIGHT_ODR_100MS = 0;
	public static final int LIGHT_ODR_800MS = 16;

	/**
	 * The array passed to the constructor, held by reference; getBytesData hands out copies so
	 * callers cannot alter it through this bean.
	 */
	private final byte[] data;
	
	// default package-access, filled in by ResolutionUtils
	int unixTime;
	boolean accelerometerSensorEnabled;
	boolean magnetometerSensorEnabled;
	boolean lightSensorEnabled;
	boolean temperatureSensorEnabled;
	int accelerometerSensorOdr;
	int lightSensorOdr;
	/**
	 * The thresholds use boxed types, so unlike the primitive fields they stay null if
	 * initSteConfiguration never assigns them, and their getters pass that null on to the caller.
	 */
	Float thresholdAcceleration;
	Integer thresholdIlluminanceLow;
	Integer thresholdIlluminanceHigh;
	Float thresholdMagneticFieldStrength;
	Float thresholdTemperatureLow;
	Float thresholdTemperatureHigh;
	boolean accelerationToFlashEnabled;
	boolean magneticFieldStrengthToFlashEnabled;
	boolean illuminanceToFlashEnabled;
	boolean temperatureToFlashEnabled;
	/**
	 * Reported by getFreeBytesInSerialFlash and printed by toString as the free flash space.
	 */
	int flashState;

	/**
	 * The fields are filled once here from the bytes as they are at this moment. Later changes to
	 * the same array show up in getBytesData but not in the getters.
	 */
	public SteConfiguration(byte[] data) {
		this.data = data;
		// Preprocess values for quick access
		ResolutionUtils.initSteConfiguration(data, this);
	}
	
	public byte[] getBytesData() {
		// Returns a copy, so a Builder created from this bean edits its own buffer rather than
		// this bean's bytes.
		return data.clone();
	}

	public int getUnixTime() {
		return unixTime;
	}

	public boolean isAccelerometerSensorEnabled() {
		return accelerometerSensorEnabled;
	}

	public boolean isMagnetometerSensorEnabled() {
		return magnetometerSensorEnabled;
	}

	public boolean isLightSensorEnabled() {
		return lightSensorEnabled;
	}

	public boolean isTemperatureSensorEnabled() {
		return temperatureSensorEnabled;
	}

	public int getAccelerometerSensorOdr() {
		return accelerometerSensorOdr;
	}

	public int getLightSensorOdr() {
		return lightSensorOdr;
	}

	public Float getAccelerationThreshold() {
		return thresholdAcceleration;
	}

	public Integer getIlluminanceLowThreshold() {
		return thresholdIlluminanceLow;
	}

	public Integer getIlluminanceHighThreshold() {
		return thresholdIlluminanceHigh;
	}

	public Float getMagneticFieldStrengthThreshold() {
		return thresholdMagneticFieldStrength;
	}

	public Float getTemperatureLowThreshold() {
		return thresholdTemperatureLow;
	}

	public Float getTemperatureHighThreshold() {
		return thresholdTemperatureHigh;
	}

	public boolean isAccelerationToFlashEnabled() {
		return accelerationToFlashEnabled;
	}

	public boolean isMagneticFieldStrengthToFlashEnabled() {
		return magneticFieldStrengthToFlashEnabled;
	}

	public boolean isIlluminanceToFlashEnabled() {
		return illuminanceToFlashEnabled;
	}

	public boolean isTemperatureToFlashEnabled() {
		return temperatureToFlashEnabled;
	}

	public int getFreeBytesInSerialFlash() {
		return flashState;
	}
	
	@Override
	public String toString() {
		// A zero time prints as "undefined". Otherwise the seconds are multiplied by a long 1000
		// to get milliseconds: 1,600,000,000 becomes 1,600,000,000,000, which int arithmetic would
		// overflow. Only the time and the free flash space are printed.
		return new StringBuilder(100)
		.append('[').append("STE Configuration Characteristic").append(']')
		.append("\n\t").append("Reference time: ").append(getUnixTime() == 0 ? "undefined" : new Date(getUnixTime() * 1000l))
		.append("\n\t").append("Free flash space: ").append(getFreeBytesInSerialFlash())
		.toString();
	}
	
	public static class Builder extends AbstractBuilder<SteConfiguration> {
		
		public Builder() {
			// A new configuration starts from 35 zero bytes, so every getter of the built bean
			// reports whatever a zero encoding parses to until a setter changes those bytes.
			super(new byte[35]);
		}

		public Builder(SteConfiguration obj) {
			// Starts from a copy of the existing bean's bytes, so later setter calls leave that
			// bean untouched.
			super(obj.getBytesData());
		}

		@Override
		protected SteConfiguration createBean() {
			// Parses the builder's current buffer, so the bean reflects every setter call made
			// before this point.
			return new SteConfiguration(getData());
		}
		
		/**
		 * Set unixTime.
		 */
		public Builder unixTime(int newTime) {
			// Each setter hands the current buffer and its value to the matching ResolutionUtils
			// call and returns this for chaining. The Builder has no fields of its own, so the
			// value is kept only in the bytes.
			ResolutionUtils.getSteConfigurationUnixTime(getData(), newTime);
			return this;
		}

		/**
		 * Set accelerometerSensorEnabled.
		 */
		public Builder enableAccelerometerSensor(boolean state) {
			ResolutionUtils.getSteConfigurationEnableAccelerometerSensor(getData(), state);
			return this;
		}

		/**
		 * Set magnetometerSensorEnabled.
		 */
		public Builder enableMagnetometerSensor(boolean state) {
			ResolutionUtils.getSteConfigurationEnableMagnetometerSensor(getData(), state);
			return this;
		}

		/**
		 * Set lightSensorEnabled.
		 */
		public Builder enableLightSensor(boolean state) {
			ResolutionUtils.getSteConfigurationEnableLightSensor(getData(), state);
			return this;
		}

		/**
		 * Set temperatureSensorEnabled.
		 */
		public Builder enableTemperatureSensor(boolean state) {
			ResolutionUtils.getSteConfigurationEnableTemperatureSensor(getData(), state);
			return this;
		}

		/**
		 * Set accelerometerSensorOdr.
		 */
		public Builder accelerometerSensorOdr(int odr) {
			// Expects one of the ACCELEROMETER_ODR codes.
			ResolutionUtils.getSteConfigurationAccelerometerSensorOdr(getData(), odr);
			return this;
		}

		/**
		 * Set lightSensorOdr.
		 */
		public Builder lightSensorOdr(int odr) {
			// Expects LIGHT_ODR_100MS or LIGHT_ODR_800MS.
			ResolutionUtils.getSteConfigurationLightSensorOdr(getData(), odr);
			return this;
		}

		/**
		 * Set accelerationThreshold.
		 */
		public Builder accelerationThreshold(Float threshold) {
			// Takes a boxed Float, matching the nullable field type that getAccelerationThreshold
			// returns.
			ResolutionUtils.getSteConfigurationAccelerationThreshold(getData(), threshold);
			return this;
		}

		/**
		 * Set illuminanceLowThreshold.
		 */
		public Builder illuminanceLowThreshold(Integer threshold) {
			ResolutionUtils.getSteConfigurationIlluminanceLowThreshold(getData(), threshold);
			return this;
		}

		/**
		 * Set illuminanceHighThreshold.
		 */
		public Builder illuminanceHighThreshold(Integer threshold) {
			ResolutionUtils.getSteConfigurationIlluminanceHighThreshold(getData(), threshold);
			return this;
		}

		/**
		 * Set magneticFieldStrengthThreshold.
		 */
		public Builder magneticFieldStrengthThreshold(Float threshold) {
			ResolutionUtils.getSteConfigurationMagneticFieldStrengthThreshold(getData(), threshold);
			return this;
		}

		/**
		 * Set temperatureLowThreshold.
		 */
		public Builder temperatureLowThreshold(Float threshold) {
			ResolutionUtils.getSteConfigurationTemperatureLowThreshold(getData(), threshold);
			return this;
		}

		/**
		 * Set temperatureHighThreshold.
		 */
		public Builder temperatureHighThreshold(Float threshold) {
			ResolutionUtils.getSteConfigurationTemperatureHighThreshold(getData(), threshold);
			return this;
		}

		/**
		 * Set accelerationToFlash.
		 */
		public Builder enableAccelerationToFlash(boolean state) {
			ResolutionUtils.getSteConfigurationEnableAccelerationToFlash(getData(), state);
			return this;
		}

		/**
		 * Set magneticFieldStrengthToFlash.
		 */
		public Builder enableMagneticFieldStrengthToFlash(boolean state) {
			ResolutionUtils.getSteConfigurationEnableMagneticFieldStrengthToFlash(getData(), state);
			return this;
		}

		/**
		 * Set illuminanceToFlash.
		 */
		public Builder enableIlluminanceToFlash(boolean state) {
			ResolutionUtils.getSteConfigurationEnableIlluminanceToFlash(getData(), state);
			return this;
		}

		/**
		 * Set temperatureToFlash.
		 */
		public Builder enableTemperatureToFlash(boolean state) {
			ResolutionUtils.getSteConfigurationEnableTemperatureToFlash(getData(), state);
			return this;
		}

	}

}
