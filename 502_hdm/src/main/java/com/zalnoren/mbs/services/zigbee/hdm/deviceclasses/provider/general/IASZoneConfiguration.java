package com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.general;

import com.zalnoren.mbs.services.hdm.HomeDeviceException;
import com.zalnoren.mbs.services.hdm.Sensor;

import org.osgi.annotation.versioning.ProviderType;

/**
 * MBS IAS zone configuration extension defines additional operations and properties to deal with IAS zone Configuration
 * devices. The MBS IAS zone configuration extension operations are
 * invoked when the system needs to perform a specific action on the device
 * or when it needs to retrieve the associated with this extension device properties.
 * <p>
 * State diagram:
 * <p>
 * \image html MbsIASZoneConfiguration.jpg
 * <p>
 *
 * Code example:
 *
 * <pre>
 * &hellip;
 * 	Sensor sensor = (Sensor) device.getExtension(Sensor.PROPERTY_STATUS);
 * 	if (sensor != null) {
 * 		int status = ((Integer) sensor.getProperty(Sensor.PROPERTY_STATUS)).intValue();
 * 		if(status == Sensor.PROPERTY_STATUS_OPEN) {
 * 			
 * 		} else {
 *
 *		}
 * 	} else {
 * 	}
 * &hellip;
 * </pre>
 *
 * @see Sensor
 */
@Deprecated
@ProviderType
public interface IASZoneConfiguration extends Sensor {

	/**
	 * representing normal mode or test mode of operation.
	 * <b>bool PROPERTY_TEST</b> 0x0000
	 */
	String PROPERTY_TEST = "test";

	/**
	 * the maximum number of sensitivity level settings to be used.
	 * <b>uint8_t PROPERTY_NUMBER_OF_ZONE_SENSITIVITY_LEVELS</b> 0x0010
	 */
	String PROPERTY_NUMBER_OF_ZONE_SENSITIVITY_LEVELS = "numberOfZoneSensitivityLevels";

	/**
	 * a number between zero and NumberOfZoneSensitivityLevels representing the current sensitivity level.
	 * <b>uint8_t PROPERTY_CURRENT_ZONE_SENSITIVITY_LEVEL</b> 0x0011
	 */
	String PROPERTY_CURRENT_ZONE_SENSITIVITY_LEVEL = "currentZoneSensitivityLevel";

	/**
	 * Resume Normal Operation Mode.
	 */
	String OPERATION_INITIATE_NORMAL_OPERATION_MODE = "initiateNormalOperationMode";

	/**
	 * Initiate Test Mode Start.
	 */
	String OPERATION_INITIATE_TEST_MODE = "initiateTestMode";

	/**
	 * Gets a property value to check the status of the zone sensor object.
	 * A true value indicates that the sensor is in test mode and false value
	 * indicates that the sensor are in normal operation mode.
	 * @return true if the sensor is in test mode.
	 * @throws HomeDeviceException
	 */
	boolean getTest() throws HomeDeviceException;

	/**
	 * Gets a property value to check the number of sensitivity levels supported by this sensor object
	 * @return number of sensitivity levels supported by this sensor.
	 * @throws HomeDeviceException
	 */
	public int getNumberOfZoneSensitivityLevels() throws HomeDeviceException;

	/**
	 * Gets a property value to check the current sensitivity level at which this sensor operates
	 * @return the current sensitivity level at which this sensor operates
	 * @throws HomeDeviceException
	 */
	public int getCurrentZoneSensitivityLevel() throws HomeDeviceException;

	/**
	 * Set the current sensitivity level of this sensor.
	 *
	 * @param level - a number between zero and NumberOfZoneSensitivityLevels representing the new sensitivity level.
	 * @throws HomeDeviceException if there is any internal error in the communication with the device
	 * or if the value passed is not correct.
	 */
	public void setCurrentZoneSensitivityLevel(int level) throws HomeDeviceException;

	/**
	 * Resume normal operation mode of sensor.
	 * @throws HomeDeviceException
	 */
	public void initiateNormalOperationMode() throws HomeDeviceException;

	/**
	 * Initiate test mode of sensor.
	 * @param testDuration - the number of seconds the test mode MUST last.
	 * @param warningDuration - the length of audible warning to be generated
	 * @throws HomeDeviceException
	 */
	public void initiateTestMode(int testDuration, int warningDuration) throws HomeDeviceException;
}
