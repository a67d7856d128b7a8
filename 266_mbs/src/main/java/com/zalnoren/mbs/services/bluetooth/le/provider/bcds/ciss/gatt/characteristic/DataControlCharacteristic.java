package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.characteristic;

import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.type.DataControl;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.gatt.descriptor.ClientCharacteristicConfigurationDescriptor;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The Data Control Characteristic allows the client to control the data to be stored in or streamed
 * from the server.
 *SFLOAT is an assigned type for 16-bit 'short float' used in Bluetooth SIG specification.
 */
@ProviderType
public interface DataControlCharacteristic extends GattCharacteristic {
	/**
	 * Short 16-bit form of the characteristic UUID, used with ASSIGNED_NAME to identify this
	 * characteristic. Changing it points the interface at a different characteristic on the
	 * device.
	 */
	final static String UUID = "750A";
	/**
	 * Human-readable name kept next to UUID. Keep it in step with the UUID if either one changes.
	 */
	final static String ASSIGNED_NAME = "Data Control Characteristic";

	/**
	 * Returns the read value of Data Control Characteristic.
	 * Format description of Contoller Command Index:
	 * Flag CMD_START: if set, then this command is a prerequisite for other controller based
	 * commands in which it is set. Default value is 1.
	 * Flag CMD_OPTIONAL_EXTENSION_FIELD: If set, then additional octet follows - bits from 7 to 1
	 * are reserved for future use, has default value of 0
	 * Flag CMD_LAST: If set, then the command index has default value of invalid index.
	 * Flag SENSOR_ACCELEROMETER: if set, then the sensor accelerometer is active, otherwise not.
	 * has default value of 0.
	 * Flag SENSOR_GYROSCOPE: if set, then the sensor gyroscope is active, otherwise not. has
	 * default value of 0.
	 * Flag SENSOR_MAGNETOMETER: if set, then the sensor magnetometer is active, otherwise not. has
	 * default value of 0.
	 * Flag SENSOR_ORTHOSENSOR: if set, then the sensor orthosensor is active, otherwise not. has
	 * default value of 0.
	 * Flag SENSOR_SPARE_4: not used.
	 * Flag SENSOR_SPARE_5: not used.
	 * Flag MODE_EXT_ACCELERATION: if set, then the extended acceleration mode is enabled,
	 * otherwise not. has default value of 0.
	 * Flag MODE_EXT_ROTATION: if set, then the rotation mode is enabled, otherwise not. has default
	 * value of 0.
	 * Flag MODE_EXT_MAG_FIELD: if set, then the mag field mode is enabled, otherwise not. has
	 * default value of 0.
	 * Flag MODE_STREAM_VALUE_RAW: if set, then the stream mode is enabled, otherwise not. has
	 * default value of 0.
	 * Flag MODE_STREAM_VALUE_FILTERED: if set, then the stream value filtered mode is enabled,
	 * otherwise not. has default value of 0.
	 * Flag MODE_STREAM_VALUE_ROTATION: if set, then the stream value rotation mode is enabled,
	 * otherwise not. has default value of 0.
	 * Flag MODE_STREAM_VALUE_EULER_ANGLES: if set, then the stream value euler angles mode is
	 * enabled, otherwise not. has default value of 0.
	 * Flag OTHER_EVENT_TAP: if set, then the tap event is set. Its internal default BLE value is 0.
	 * So tap flag is transferred as inverted. has default value of 1.
	 * Flag OTHER_EVENT_SHAKE: if set, then the shake event is set. Its internal default BLE value
	 * is 0. So shake flag is transferred as inverted. has default value of 1.
	 * Flag OTHER_EVENT_SPARE2: Not used.
	 * Flag OTHER_EVENT_SPARE3: Not used.
	 * Flag USE_EXTERNAL_TRIGGERING: Default value is 0
	 * Flag CONTINUOUS_SAMPLING: Default value is 0
	 * Flag SAVE_TO_FLASH: Default value is 0
	 * Flag START_SENSOR: Default value is 1, other sensor flags above shall considered, if are
	 * position (internal BLE value is 0) - all other flags are again invalid
	 * Flag MODE_COMPRISING_STREAMING: Default value is 0
	 * Flag OFFSET_ORIENTATION_ALIGNMENT: If set, then an additional offset for orientation
	 * alignment is included
	 * Additional Orientation Alignment field follows, when OFFSET_ORIENTATION_ALIGNMENT flag is set
	 * @return DataControl  consist following members
	 *                      UINT8 StartOptions - always 0
	 *                      UINT24 ControllerCommandIndex - always 0
	 *                      UINT64 StartDelay - always 0
	 *                      UINT32 maxTransmissionEventDuration - always 0
	 *                      UINT16 maxSamplingPeriod - always 0
	 *                      SFLOAT SDAvoidTimeLimit - always 0
	 *                      SFLOAT SDStreamFrequency - always 0
	 * @throws GattException when codes has been declined:
	 *     0x05 - comprising streaming values for sensors on/off 	disabled
	 *     0x06 - comprising streaming values for stream modes 		disabled
	 *     0x07 - comprising streaming values for event modes 		disabled
	 *     0x08 - comprising streaming values for sampling rate		disabled.
	 */
	public DataControl getDataControl() throws GattException;


	/**
	 * Writes a value to the characteristic.
	 * The remote device may optionally respond with a GATT Write Response or send back a GATT
	 * Write Error indicating the char is write only with no response.
	 * Format description of Contoller Command Index:
	 * Flag CMD_START: if set, then this command is a prerequisite for other controller based
	 * commands in which it is set. Default value is 1.
	 * Flag CMD_OPTIONAL_EXTENSION_FIELD: If set, then additional octet follows - bits from 7 to 1
	 * are reserved for future use, has default value of 0
	 * Flag CMD_LAST: If set, then the command index has default value of invalid index.
	 * Flag SENSOR_ACCELEROMETER: if set, then the sensor accelerometer is active, otherwise not.
	 * has default value of 0.
	 * Flag SENSOR_GYROSCOPE: if set, then the sensor gyroscope is active, otherwise not. has
	 * default value of 0.
	 * Flag SENSOR_MAGNETOMETER: if set, then the sensor magnetometer is active, otherwise not. has
	 * default value of 0.
	 * Flag SENSOR_ORTHOSENSOR: if set, then the sensor orthosensor is active, otherwise not. has
	 * default value of 0.
	 * Flag SENSOR_SPARE_4: not used.
	 * Flag SENSOR_SPARE_5: not used.
	 * Flag MODE_EXT_ACCELERATION: if set, then the extended acceleration mode is enabled,
	 * otherwise not. has default value of 0.
	 * Flag MODE_EXT_ROTATION: if set, then the rotation mode is enabled, otherwise not. has default
	 * value of 0.
	 * Flag MODE_EXT_MAG_FIELD: if set, then the mag field mode is enabled, otherwise not. has
	 * default value of 0.
	 * Flag MODE_STREAM_VALUE_RAW: if set, then the stream mode is enabled, otherwise not. has
	 * default value of 0.
	 * Flag MODE_STREAM_VALUE_FILTERED: if set, then the stream value filtered mode is enabled,
	 * otherwise not. has default value of 0.
	 * Flag MODE_STREAM_VALUE_ROTATION: if set, then the stream value rotation mode is enabled,
	 * otherwise not. has default value of 0.
	 * Flag MODE_STREAM_VALUE_EULER_ANGLES: if set, then the stream value euler angles mode is
	 * enabled, otherwise not. has default value of 0.
	 * Flag OTHER_EVENT_TAP: if set, then the tap event is set. Its internal default BLE value is 0.
	 * So tap flag is transferred as inverted. has default value of 1.
	 * Flag OTHER_EVENT_SHAKE: if set, then the shake event is set. Its internal default BLE value
	 * is 0. So shake flag is transferred as inverted. has default value of 1.
	 * Flag OTHER_EVENT_SPARE2: Not used.
	 * Flag OTHER_EVENT_SPARE3: Not used.
	 * Flag USE_EXTERNAL_TRIGGERING: Default value is 0
	 * Flag CONTINUOUS_SAMPLING: Default value is 0
	 * Flag SAVE_TO_FLASH: Default value is 0
	 * Flag START_SENSOR: Default value is 1, other sensor flags above shall considered, if are
	 * position (internal BLE value is 0) - all other flags are again invalid
	 * Flag MODE_COMPRISING_STREAMING: Default value is 0
	 * Flag OFFSET_ORIENTATION_ALIGNMENT: If set, then an additional offset for orientation
	 * alignment is included
	 * Additional Orientation Alignment field follows, when OFFSET_ORIENTATION_ALIGNMENT flag is set
	 * @param dataControl	a member of DataControl which consist following members
	 *                      UINT8 StartOptions - always 0
	 *                      UINT24 ControllerCommandIndex - always 0
	 *                      UINT64 StartDelay - always 0
	 *                      UINT32 maxTransmissionEventDuration - always 0
	 *                      UINT16 maxSamplingPeriod - always 0
	 *                      SFLOAT SDAvoidTimeLimit - always 0
	 *                      SFLOAT SDStreamFrequency - always 0
	 * @throws GattException when codes has been declined:
	 *     0x05 - comprising streaming values for sensors on/off 	disabled
	 *     0x06 - comprising streaming values for stream modes 		disabled
	 *     0x07 - comprising streaming values for event modes 		disabled
	 *     0x08 - comprising streaming values for sampling rate		disabled.
	 */
	public void setDataControl(DataControl dataControl) throws GattException;


	/**
	 * Returns the client characteristic configuration descriptor of Data Control Characteristic.
	 * @return ClientCharacteristicConfigurationDescriptor	the ccc descriptor.
	 */
	public ClientCharacteristicConfigurationDescriptor getClientCharacteristicConfigurationDescriptor();
}
