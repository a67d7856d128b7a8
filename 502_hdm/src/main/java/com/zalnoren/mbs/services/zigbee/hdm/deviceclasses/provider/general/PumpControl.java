package com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.general;

import com.zalnoren.mbs.services.hdm.Actuator;
import com.zalnoren.mbs.services.hdm.HomeDeviceException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The Pump Control extension represents an interface with a pump control server object.
 * <p>
 *
 * Sample code for using pump control extension:
 *
 * <pre>
 * // Pump control extension obtained.
 * PumpControl pumpControl = (PumpControl) zpse.getExtension(PumpControl.NAME);
 * // Obtain capacity transmitted from the pump control server
 * int capacity = pumpControl.getCapacity();
 * </pre>
 *
 */
@Deprecated
@ProviderType
public interface PumpControl extends Actuator {

	/**
	 * Operation mode values written through setOperationMode and reported by
	 * getEffectiveOperationMode.
	 */
	public static final int OPERATION_MODE_NORMAL     = 0x0;
	public static final int OPERATION_MODE_MINIMUM    = 0x1;
	public static final int OPERATION_MODE_MAXIMUM    = 0x2;
	public static final int OPERATION_MODE_LOCAL      = 0x3;

	/**
	 * Control mode values for setControlMode and getEffectiveControlMode; 0x4 and 0x6 have no
	 * constant here, so the sequence is not contiguous.
	 */
	public static final int CONTROL_MODE_CONSTANT_SPEED        = 0x0;
	public static final int CONTROL_MODE_CONSTANT_PRESSURE     = 0x1;
	public static final int CONTROL_MODE_PROPORTIONAL_PRESSURE = 0x2;
	public static final int CONTROL_MODE_CONSTANT_FLOW         = 0x3;
	public static final int CONTROL_MODE_CONSTANT_TEMPERATURE  = 0x5;
	public static final int CONTROL_MODE_AUTOMATIC             = 0x7;

	/**
	 * Single-bit masks over the 16-bit value from getPumpStatus; test a flag with (status & MASK)
	 * != 0, so several can be set at once, e.g. 0x0021 is device fault plus running.
	 */
	public static final int PUMP_STATUS_DEVICE_FAULT_MASK          = 0x0001;
	public static final int PUMP_STATUS_SUPPLY_FAULT_MASK          = 0x0002;
	public static final int PUMP_STATUS_SPEED_LOW_MASK             = 0x0004;
	public static final int PUMP_STATUS_SPEED_HIGH_MASK            = 0x0008;
	public static final int PUMP_STATUS_LOCAL_OVERRIDE_MASK        = 0x0010;
	public static final int PUMP_STATUS_RUNNING_MASK               = 0x0020;
	public static final int PUMP_STATUS_REMOTE_PRESSURE_MASK       = 0x0040;
	public static final int PUMP_STATUS_REMOTE_FLOW_MASK           = 0x0080;
	/**
	 * Bit 8 of the pump status; unlike the other masks its name has no MASK suffix, but it is used
	 * the same way.
	 */
	public static final int PUMP_STATUS_REMOTE_TEMPERATURE        = 0x0100;

	/**
	 * <b>map16 PROPERTY_PUMPSTATUS</b> 0x0000
	 */
	public static final String PROPERTY_PUMP_STATUS = "pumpStatus";

	/**
	 * <b>enum8read PROPERTY_EFFECTIVE_OPERATION_MODE</b> 0x0001
	 */
	public static final String PROPERTY_EFFECTIVE_OPERATION_MODE = "effectiveOperationMode";

	/**
	 * <b>enum8read PROPERTY_EFFECTIVE_CONTROL_MODE</b> 0x0002
	 */
	public static final String PROPERTY_EFFECTIVE_CONTROL_MODE = "effectiveControlMode";

	/**
	 * <b>int16 PROPERTY_CAPACITY</b> 0x0003
	 */
	public static final String PROPERTY_CAPACITY = "capacity";

	/**
	 * <b>enum8write PROPERTY_OPERATION_MODE</b> 0x0020
	 */
	public static final String PROPERTY_OPERATION_MODE = "operationMode";

	/**
	 * <b>enum8write PROPERTY_CONTROL_MODE</b> 0x0021
	 */
	public static final String PROPERTY_CONTROL_MODE = "controlMode";

	/**
	 * Current alarms condition of the pump and supply system
	 *
	 * @return the current alarms condition.
	 * @throws HomeDeviceException
	 */
	public int getPumpStatus() throws HomeDeviceException;

	/**
	 * The effective operation mode used by the pump. This value be automatically
	 * changed:
	 * <ul>
	 * <li>The value can be temporary set to local when a local adjustment is made.</li>
	 * <li>The value can be set to max when a certain alarm (supply fault, speed low)
	 * is active.</li>
	 * <li>The value can be set to min when a certain alarm (device fault)
	 * is active.</li>
	 * <li>Some other deviations from the nominal setting can happen.</li>
	 * </ul>
	 *
	 * @return the effective operation mode.
	 * @throws HomeDeviceException
	 */
	public int getEffectiveOperationMode() throws HomeDeviceException;
	/**
	 * The effective control mode used by the pump. This value might be automatically
	 * changed:
	 * <ul>
	 * <li>The value can be temporary set to local when an local adjustment is made.</li>
	 * <li>The value might be set to constant speed when a certain situation (remote
	 * pressure setpoint, remote flow) exists that forces this mode.</li>
	 *
	 * </ul>
	 *
	 * @return the effective control mode.
	 * @throws HomeDeviceException
	 */
	public int getEffectiveControlMode() throws HomeDeviceException;

	/**
	 * Shows the maximum capacity of the actual connected pump.
	 * Expressed in percent from rated Capacity (0%=No Capacity,
	 * 100%=Rated Capacity).
	 *
	 * @return the capacity of the pump.
	 * @throws HomeDeviceException
	 */
	public int getCapacity() throws HomeDeviceException;

	/**
	 * The effective operation mode used by the pump. This value be automatically
	 * changed:
	 * <ul>
	 * <li>The value can be temporary set to local when a local adjustment is made.</li>
	 * <li>The value can be set to max when a certain alarm (supply fault, speed low)
	 * is active.</li>
	 * <li>The value can be set to min when a certain alarm (device fault)
	 * is active.</li>
	 * <li>Some other deviations from the nominal setting can happen.</li>
	 * </ul>
	 *
	 * @return the operation mode of the pump.
	 * @throws HomeDeviceException
	 */
	public int getOperationMode() throws HomeDeviceException;
	/**
	 * The effective operation mode used by the pump. This value be automatically
	 * changed:
	 * <ul>
	 * <li>The value can be temporary set to local when a local adjustment is made.</li>
	 * <li>The value can be set to max when a certain alarm (supply fault, speed low)
	 * is active.</li>
	 * <li>The value can be set to min when a certain alarm (device fault)
	 * is active.</li>
	 * <li>Some other deviations from the nominal setting can happen.</li>
	 * </ul>
	 *
	 * @param operationMode the operation mode of the pump.
	 * @throws HomeDeviceException
	 */
	public void setOperationMode(int operationMode) throws HomeDeviceException;
	/**
	 * The effective control mode used by the pump. This value might be automatically
	 * changed:
	 * <ul>
	 * <li>The value can be temporary set to local when an local adjustment is made.</li>
	 * <li>The value might be set to constant speed when a certain situation (remote
	 * pressure setpoint, remote flow) exists that forces this mode.</li>
	 *
	 * </ul>
	 *
	 * @return the control mode of the pump.
	 * @throws HomeDeviceException
	 */
	public int getControlMode() throws HomeDeviceException;
	/**
	 * The effective control mode used by the pump. This value might be automatically
	 * changed:
	 * <ul>
	 * <li>The value can be temporary set to local when an local adjustment is made.</li>
	 * <li>The value might be set to constant speed when a certain situation (remote
	 * pressure setpoint, remote flow) exists that forces this mode.</li>
	 *
	 * </ul>
	 *
	 * @param controlMode the control mode of the pump.
	 * @throws HomeDeviceException
	 */
	public void setControlMode(int controlMode) throws HomeDeviceException;
}
