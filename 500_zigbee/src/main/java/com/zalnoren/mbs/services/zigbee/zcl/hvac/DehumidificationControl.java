package com.zalnoren.mbs.services.zigbee.zcl.hvac;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Dehumidification Control cluster.
 * 
 */
@ProviderType
public interface DehumidificationControl {
	/**
	 * Dehumidification Control cluster id.
	 */
	int ID = 0x0203;
	
	/*
	 * Attribute IDs
	 */

	/**
	 * The current sensed relative humidity in the controlled space in percent.
	 * <p>
	 * Type: Unsigned 8-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int RELATIVE_HUMIDITY = 0x0000;

	/**
	 * The value of how much faster to come to cool the airspace compared to the dehumidification if possible.
	 * For instance when this setting is set to 50% it means that if the dehumidification target is 5% per hour,
	 * the dehumidifications will allow up to 7.5% per hour when not sufficient in time.
	 * The dehumidification controller should however coordinate with the sequence of operation such as cooling
	 * to avoid unnecessary re-heating.
	 * <p>
	 * Type: Unsigned 8-bit integer
	 * <p>
	 * Accessor: Read Only
	 */

	int DEHUMIDIFICATION_COOLING = 0x0001;
	/**
	 * The relative humidity setpoint in absolute percentage.
	 * <p>
	 * Type: Unsigned 8-bit integer
	 * <p>
	 * Accessor: Read Write
	 */
	int RH_DEHUMIDIFICATION_SETPOINT = 0x0010;

	/**
	 * The current mode of operation of this controller.
	 * <p>
	 * Type: Unsigned 8-bit integer
	 * <p>
	 * Accessor: Read Write
	 */
	int RELATIVE_HUMIDITY_MODE = 0x0011;

	/**
	 * The relative humidity difference between setpoint and actual reading of the sensor that has to be reached
	 * and exceeded before the relative humidity can drop below the setpoint again. The enumerated values can be
	 * mapped to absolute percentages.
	 * <p>
	 * Type: Unsigned 8-bit integer
	 * <p>
	 * Accessor: Read Write
	 */
	int DEHUMIDIFICATION_LOCKOUT = 0x0012;

	/**
	 * The relative humidity at which the dehumidification can be relaxed when the actual relative humidity is within
	 * this deadband from the actual relative humidity setpoint, another pending request for dehumidification will be overruled.
	 * The enumerated values can be mapped to absolute values.
	 * <p>
	 * Type: Unsigned 8-bit integer
	 * <p>
	 * Accessor: Read Write
	 */
	int DEHUMIDIFICATION_HYSTERESIS = 0x0013;

	/**
	 * The maximum dehumidification the controller can handle.
	 * <p>
	 * Type: Unsigned 8-bit integer
	 * <p>
	 * Accessor: Read Write
	 */
	int DEHUMIDIFICATION_MAX_COOL = 0x0014;

	/**
	 * The enumerated values as mapped to absolute values can either return the
	 * relative humidity directly (in percent) or 0.5% as per ZigBee HA requirements.
	 * <p>
	 * Type: Unsigned 8-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int RELATIVE_HUMIDITIY_DISPLAY = 0x015;
}
