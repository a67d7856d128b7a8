package com.zalnoren.mbs.services.hdm.deviceclasses;

import com.zalnoren.mbs.services.hdm.HomeDeviceException;
import com.zalnoren.mbs.services.hdm.Sensor;

/**
 * This class represents a meter device.
 */
@Deprecated
public interface Meter extends Sensor {
	
	
	/**
	 * Type of the meter.
	 * Information that specifies the type of use for which this meter is designed, i.e. what kind of flow or volume of which kind of fluid the device can measure.
	 */
	public static final String TYPE_ENERGY 	= "energy";
	
	/**
	 * TYPE_WATER, TYPE_GAS and TYPE_HEAT are the other values of the meter type described above
	 * TYPE_ENERGY.
	 */
	public static final String TYPE_WATER 	= "water";
	
	public static final String TYPE_GAS 	= "gas";
	
	public static final String TYPE_HEAT 	= "heat";
	
	
	/**
	 * Device property that represents the current value measured by the meter.
	 */
	public static final String PROPERTY_CURRENT 	= "current";
	
	
	/**
	 * Device property that represents the total value measured by the meter.
	 */
	public static final String PROPERTY_TOTAL		= "total";
	
	
	/**
	 * An operation that sets the total value of the meter to 0.0.
	 * <p>Implementations MUST publish this method as a Device operation through the Device XML description.
	 */
	public static final String OPERATION_RESET_TOTAL = "resetTotal";
	
	
	
	/**
	 * Reads the current flow /energy/watts, etc. value of this meter.
	 * <p>Implementations MUST publish this method as a Device operation through the Device XML description.
	 * <br>Implementations SHOULD cache the last successfully measured/calculated value and set it as a value to be returned on each method invocation.
	 * @return the current measured value by this meter in units that depend on the type of this meter.
	 * @throws HomeDeviceException if the device encountered a problem while attempting to perform the requested action.
	 */	
	public double getCurrent() throws HomeDeviceException;
	
	
	/**
	 * Reads the total amount of fluid (litres, heat [unit], cubic meters, etc.) that 
	 * <br>have been measured by this meter since the birth of the respective Home Device driver.
	 * <br>If there is a persistence mechanism for the value of the {@link #getTotal()} method then it MUST reflect all measurements that have been done by the meter since the birth of the Home Device as a meter.
	 * <p>Implementations MUST publish this method as a Device operation through the Device XML description.
	 * <br>Implementations SHOULD cache the last successfully measured/calculated value and set it as a value to be returned on each method invocation.
	 * 
	 * @return the total amount of energy in kW/h or liters measured by this meter since the birth of the Home Device that represents it.
	 * @throws HomeDeviceException if the device encountered a problem while attempting to perform the requested action.
	 */
	public double getTotal() throws HomeDeviceException;
	
	
	/**
	 * Resets the total value of the meter to 0.0. This method does not reset the historical value of energy/gas, etc. of the meter because this is a specific feature of the real device hardware or firmware. 
	 * In this sense this method provides a mechanism for resetting the current energy/gas, etc. level.
	 * <p>Implementations MUST publish this method as a Device operation through the Device XML description.
	 * @throws HomeDeviceException if the device encountered a problem while attempting to perform the requested action.
	 */
	public void resetTotal() throws HomeDeviceException;
}
