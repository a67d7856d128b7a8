package com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.scd;

import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Version;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Represents the short term experiment results.
 * 
 */
@Version("1.0.0")
@ProviderType
public interface SteResults {

	/**
	 * Returns the arithmetic mean of the X-axis acceleration values.
	 *
	 * @return The arithmetic mean of the X-axis acceleration values
	 */
	@Description("The arithmetic mean of the X-axis acceleration values.")
	public float getAccelerationArithmeticMeanX();

	/**
	 * Returns the arithmetic mean of the Y-axis acceleration values.
	 *
	 * @return The arithmetic mean of the Y-axis acceleration values
	 */
	@Description("The arithmetic mean of the Y-axis acceleration values.")
	public float getAccelerationArithmeticMeanY();

	/**
	 * Returns the arithmetic mean of the Z-axis acceleration values.
	 *
	 * @return The arithmetic mean of the Z-axis acceleration values
	 */
	@Description("The arithmetic mean of the Z-axis acceleration values.")
	public float getAccelerationArithmeticMeanZ();

	/**
	 * Returns the variance of the X-axis acceleration values.
	 *
	 * @return The variance of the X-axis acceleration values
	 */
	@Description("The variance of the X-axis acceleration values.")
	public float getAccelerationVarianceX();

	/**
	 * Returns the variance of the Y-axis acceleration values.
	 *
	 * @return The variance of the Y-axis acceleration values
	 */
	@Description("The variance of the Y-axis acceleration values.")
	public float getAccelerationVarianceY();

	/**
	 * Returns the variance of the Z-axis acceleration values.
	 *
	 * @return The variance of the Z-axis acceleration values
	 */
	@Description("The variance of the Z-axis acceleration values.")
	public float getAccelerationVarianceZ();

	/**
	 * Returns the temperature value.
	 *
	 * @return The temperature value
	 */
	@Description("The temperature value.")
	public float getTemperature();

	/**
	 * Returns the illuminance value.
	 *
	 * @return The illuminance value
	 */
	@Description("The illuminance value.")
	public float getIlluminance();

	/**
	 * Returns the magnetic field strength X-axis value.
	 *
	 * @return The magnetic field strength X-axis value
	 */
	@Description("The magnetic field strength X-axis value.")
	public float getMagneticFieldStrengthX();

	/**
	 * Returns the magnetic field strength Y-axis value.
	 *
	 * @return The magnetic field strength Y-axis value
	 */
	@Description("The magnetic field strength Y-axis value.")
	public float getMagneticFieldStrengthY();

	/**
	 * Returns the magnetic field strength Z-axis value.
	 *
	 * @return The magnetic field strength Z-axis value
	 */
	@Description("The magnetic field strength Z-axis value.")
	public float getMagneticFieldStrengthZ();

	/**
	 * Returns the acceleration violation flag.
	 *
	 * @return {@code true} if an acceleration trigger threshold event occurred, {@code false} otherwise
	 */
	@Getter("accelerationViolation")
	@Description("The acceleration violation flag.")
	public boolean hasAccelerationViolation();

	/**
	 * Returns the high illuminance threshold trigger flag.
	 *
	 * @return {@code true} if a high illuminance trigger threshold event occurred, {@code false} otherwise
	 */
	@Getter("illuminanceHighViolation")
	@Description("The high illuminance threshold violation.")
	public boolean hasIlluminanceHighViolation();

	/**
	 * Returns the low illuminance threshold trigger flag.
	 *
	 * @return {@code true} if a low illuminance trigger threshold event occurred, {@code false} otherwise
	 */
	@Getter("illuminanceLowViolation")
	@Description("The low illuminance threshold violation.")
	public boolean hasIlluminanceLowViolation();

	/**
	 * Returns the magnetic field strength violation flag.
	 * 
	 * @return {@code true} if a magnetic field strength threshold event occurred, {@code false} otherwise
	 */
	@Getter("magneticFieldStrengthViolation")
	@Description("The magnetic field strength threshold violation.")
	public boolean hasMagneticFieldStrengthViolation();

	/**
	 * Returns the high temperature threshold trigger flag.
	 *
	 * @return {@code true} if a high temperature trigger threshold event occurred, {@code false} otherwise
	 */
	@Getter("temperatureHighViolation")
	@Description("The high temperature threshold violation.")
	public boolean hasTemperatureHighViolation();

	/**
	 * Returns the low temperature threshold trigger flag.
	 *
	 * @return {@code true} if a low temperature trigger threshold event occurred, {@code false} otherwise
	 */
	@Getter("temperatureSensorLowViolation")
	@Description("The low temperature threshold violation.")
	public boolean hasTemperatureLowViolation();
	
	/**
	 * Returns the results counter.
	 *
	 * @return The results counter.
	 */
	@Description("The results counter.")
	public int getRollingCounter();
}
