package com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.general;

import com.zalnoren.mbs.services.hdm.HomeDeviceException;
import com.zalnoren.mbs.services.hdm.Sensor;

import org.osgi.annotation.versioning.ProviderType;

/**
 * MBS internal temperature sensor extension defines additional operations and properties to deal with internal temperature
 * sensor devices. The MBS internal temperature sensor extension operations are
 * invoked when the system needs to perform a specific action on the device
 * or when it needs to retrieve the associated with this extension device properties.
 * <p>
 * State diagram:
 * <p>
 * \image html MbsInternalTemperatureSensor.jpg
 * <p>
 *
 * Code example:
 *
 * <pre>
 * &hellip;
 * Sensor sensor = (Sensor) device.getExtension(Sensor.NAME);
 * if (sensor != null) {
 *     int status = ((Integer) sensor.getProperty(Sensor.PROPERTY_STATUS)).intValue();
 *     if(status == Sensor.PROPERTY_STATUS_OPEN) {
 *          
 *     } else {
 *
 *     }
 * } else {
 * }
 * &hellip;
 * </pre>
 *
 * @see Sensor
 */
@Deprecated
@ProviderType
public interface InternalTemperatureSensor extends Sensor {

	/**
	 * <b>int PROPERTY_TEMPERATURE</b> = "temperature"
	 */
	String PROPERTY_TEMPERATURE = "temperature";

	/**
	 * Using this method it is possible to get the current temperature value of the
	 * sensor.
	 * @return the integer representation of the temperature value.
	 * @throws HomeDeviceException if there is any internal error during operation execution.
	 */
	int getTemperature() throws HomeDeviceException;
}
