/*
 * Decodes one STE Results characteristic value into per-axis acceleration means and variances,
 * per-axis magnetic field strength, temperature, illuminance, six threshold-violation flags and a
 * rolling counter. The constructor hands the bytes to ResolutionUtils, which fills the
 * package-private fields. The getters and toString only read those fields. Unlike
 * SteConfiguration, it keeps no reference to the bytes and has no builder, so code outside this
 * package can only read an instance.
 */
package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.type;

/**
 * Representation of the STE Results characteristic.
 *
 */
public final class SteResults {

	// default package-access, filled in by ResolutionUtils
	float accelerationArithmeticMeanX;
	/**
	 * All fields are primitives, so any that initSteResults does not set read as 0, 0.0 or false
	 * rather than null.
	 */
	float accelerationArithmeticMeanY;
	float accelerationArithmeticMeanZ;
	float accelerationVarianceX;
	float accelerationVarianceY;
	float accelerationVarianceZ;
	float temperature;
	float illuminance;
	float magneticFieldStrengthX;
	float magneticFieldStrengthY;
	float magneticFieldStrengthZ;
	boolean accelerationViolation;
	boolean magneticFieldStrengthViolation;
	boolean illuminanceHighViolation;
	boolean illuminanceLowViolation;
	boolean temperatureHighViolation;
	boolean temperatureLowViolation;
	int rollingCounter;

	/**
	 * The array is used only during this call and is not kept, so this bean cannot hand its bytes
	 * back.
	 */
	public SteResults(byte[] data) {
		// Preprocess values for quick access
		ResolutionUtils.initSteResults(data, this);
	}

	public float getAccelerationArithmeticMeanX() {
		return accelerationArithmeticMeanX;
	}

	public float getAccelerationArithmeticMeanY() {
		return accelerationArithmeticMeanY;
	}

	public float getAccelerationArithmeticMeanZ() {
		return accelerationArithmeticMeanZ;
	}

	public float getAccelerationVarianceX() {
		return accelerationVarianceX;
	}

	public float getAccelerationVarianceY() {
		return accelerationVarianceY;
	}

	public float getAccelerationVarianceZ() {
		return accelerationVarianceZ;
	}

	public float getTemperature() {
		return temperature;
	}

	public float getIlluminance() {
		return illuminance;
	}

	public float getMagneticFieldStrengthX() {
		return magneticFieldStrengthX;
	}

	public float getMagneticFieldStrengthY() {
		return magneticFieldStrengthY;
	}

	public float getMagneticFieldStrengthZ() {
		return magneticFieldStrengthZ;
	}

	/**
	 * Each violation getter reports one flag as parsed. Illuminance and temperature have separate
	 * high and low flags, so a caller must check both to know whether either limit was crossed.
	 */
	public boolean hasAccelerationViolation() {
		return accelerationViolation;
	}

	public boolean hasMagneticFieldStrengthViolation() {
		return magneticFieldStrengthViolation;
	}

	public boolean hasIlluminanceHighViolation() {
		return illuminanceHighViolation;
	}

	public boolean hasIlluminanceLowViolation() {
		return illuminanceLowViolation;
	}

	public boolean hasTemperatureHighViolation() {
		return temperatureHighViolation;
	}

	public boolean hasTemperatureLowViolation() {
		return temperatureLowViolation;
	}

	/**
	 * Returned as the int that initSteResults stored, with no wrapping or range handling applied
	 * here.
	 */
	public int getRollingCounter() {
		return rollingCounter;
	}	
	
	@Override
	public String toString() {
		// Prints every value, listing magnetic field strength before temperature and illuminance
		// although the fields are declared in the other order. The capacity of 100 is only a
		// starting size, and the builder grows past it for this longer text.
		return new StringBuilder(100)
		.append('[').append("STE Results Characteristic").append(']')
		.append("\n\t").append("Acceleration arithmetic mean X: ").append(getAccelerationArithmeticMeanX())
		.append("\n\t").append("Acceleration arithmetic mean Y: ").append(getAccelerationArithmeticMeanY())
		.append("\n\t").append("Acceleration arithmetic mean Z: ").append(getAccelerationArithmeticMeanZ())
		.append("\n\t").append("Acceleration variance X: ").append(getAccelerationVarianceX())
		.append("\n\t").append("Acceleration variance Y: ").append(getAccelerationVarianceY())
		.append("\n\t").append("Acceleration variance Z: ").append(getAccelerationVarianceZ())
		.append("\n\t").append("Magnetic field strength X: ").append(getMagneticFieldStrengthX())
		.append("\n\t").append("Magnetic field strength Y: ").append(getMagneticFieldStrengthY())
		.append("\n\t").append("Magnetic field strength Z: ").append(getMagneticFieldStrengthZ())
		.append("\n\t").append("Temperature: ").append(getTemperature())
		.append("\n\t").append("Illuminance: ").append(getIlluminance())
		.append("\n\t").append("Acceleration violation: ").append(hasAccelerationViolation())
		.append("\n\t").append("Magnetic field strength violation: ").append(hasMagneticFieldStrengthViolation())
		.append("\n\t").append("High illuminance violation: ").append(hasIlluminanceHighViolation())
		.append("\n\t").append("Low illuminance violation: ").append(hasIlluminanceLowViolation())
		.append("\n\t").append("High temperature violation: ").append(hasTemperatureHighViolation())
		.append("\n\t").append("Low temperature violation: ").append(hasTemperatureLowViolation())
		.append("\n\t").append("Rolling counter: ").append(getRollingCounter())
		.toString();
	}
}
